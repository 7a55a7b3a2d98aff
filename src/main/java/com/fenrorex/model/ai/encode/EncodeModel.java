/*
 * Converts a raw PCM file into WAV by streaming it through a mono 16 kHz WAV encoder. The input is
 * read in 1024-byte chunks, and each chunk is passed to putAudio. Read and close errors are
 * printed, not rethrown. destroy still runs afterwards, and it produces the output file.
 */
package com.fenrorex.model.ai.encode;

import android.content.Context;
import android.util.Log;

import com.fenrorex.library.codec.Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@Deprecated
public class EncodeModel {
    public static void pcmToWav(Context context, String inAudio, String outAudio) {
        //配置编码器参数
        Encoder encoder=
                Encoder.Companion.build(context,Encoder.Companion.getAUDIO_FORMAT_WAV())
                .channel(Encoder.Companion.getCHANNEL_ONE())
                .sampleRate(Encoder.Companion.getSAMPLE_RATE_16K())
                .fileSavePath(outAudio)
                .callback(new Encoder.Callback() {
                    @Override
                    public void onError(int error) {
                        Log.i("LogUtils", "onError:" + error);
                    }
                });
        //初始化编码器
        encoder.start();

        InputStream is = null;
        try {
            is = new FileInputStream(new File(inAudio));
            int len = -1;
            final byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) != -1) {
                //转换音频流
                encoder.putAudio(len == buffer.length ? buffer : Arrays.copyOf(buffer, len));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //释放编码器，生成文件
        encoder.destroy();
    }
}
