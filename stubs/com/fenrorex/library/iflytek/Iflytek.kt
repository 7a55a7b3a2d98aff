/* Stand-in for the iFlytek speech SDK (its native engine and servers can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.library.iflytek

import android.content.Context
import com.fenrorex.stubs.StandInRecognition
import com.fenrorex.stubs.StandInSynthesis

object Iflytek {
    @Volatile
    var isInitialised = false
        private set

    fun initIflytek(context: Context) {
        isInitialised = true
    }
}

class IflytekRecognition(context: Context) : StandInRecognition(ready = { Iflytek.isInitialised })

class IflytekSynthesis(context: Context) : StandInSynthesis(context, ready = { Iflytek.isInitialised })
