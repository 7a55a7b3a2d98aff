/*
 * Builds a mono 16 kHz WAV encoder whose error callback ignores every error, then starts and
 * destroys it straight away without feeding it any audio.
 */
package com.fenrorex.model.ai;

import android.content.Context;

import com.fenrorex.library.codec.Encoder;

public class SynthesisTest {


    private void encode(Context context, String audioPath){
        Encoder encoder=
                Encoder.Companion.build(context,Encoder.Companion.getAUDIO_FORMAT_WAV())
                        .channel(Encoder.Companion.getCHANNEL_ONE())
                        .sampleRate(Encoder.Companion.getSAMPLE_RATE_16K())
                        .fileSavePath("xxx")
                        .callback(new Encoder.Callback() {
                            @Override
                            public void onError(int error) {

                            }
                        });
        // start runs before destroy, and putAudio is never called between the two.
        encoder.start();
        encoder.destroy();
    }
}
