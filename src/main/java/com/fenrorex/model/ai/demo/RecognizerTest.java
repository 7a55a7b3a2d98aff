/*
 * Wraps a recognizer model for demos. start builds a model for the given language in session 0 and
 * recognizer mode 0, saves the recording as MP3 to a fixed path, and starts it. The shared
 * callback logs results, saved file paths and errors. It hands each result to the subclass through
 * onRecognizerResult. stop and destroy do nothing until start has run.
 */
package com.fenrorex.model.ai.demo;

import android.content.Context;
import android.os.Environment;

import com.fenrorex.logger.Logger;
import com.fenrorex.model.ai.AIConstants;
import com.fenrorex.model.ai.recognizer.ICallback;
import com.fenrorex.model.ai.recognizer.RecognizerModel;
import com.fenrorex.model.ai.recognizer.RecognizerReply;

import org.jetbrains.annotations.Nullable;

public abstract class RecognizerTest {
    /**
     * Resolved once, when the class loads, from the external storage root.
     */
    private static final String AUDIO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/fenrorex/stt.mp3";

    private Context mContext;
    private RecognizerModel mModel;

    public RecognizerTest(Context context){
        mContext = context;
    }


    public void start(int langId) throws Throwable{
        mModel = RecognizerModel.Companion.creator(mContext)
                .session(0)
                .langId(langId)
                .recognizerMode(0)
                .saveFile(true)
                .encodeWay(AIConstants.INSTANCE.getAUDIO_ENCODE_MP3())
                .filePath(AUDIO_PATH)
                .callback(recognizerCallback)
                .build();
        mModel.start();
    }

    public void stop(){
        // mModel stays null until start has built it.
        if(mModel != null){
            mModel.stop();
        }
    }

    public void destroy(){
        if(mModel != null){
            mModel.destroy();
        }
    }


    private ICallback recognizerCallback = new ICallback() {

        @Override
        public void onResult(@Nullable RecognizerReply recognizerReply) {
            Logger.i("recognizer result : "+recognizerReply);
            // Reached for every reply, so a subclass may receive null.
            onRecognizerResult(recognizerReply);
        }

        @Override
        public void onEncodeFile(@Nullable String path) {
            Logger.i("recognizer file : "+path);
        }

        @Override
        public void onError(int state) {
            Logger.w("recognizer error : "+state);
        }

    };


    public abstract void onRecognizerResult(RecognizerReply recognizerReply);

}
