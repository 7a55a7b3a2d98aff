/* Stand-in for the local GGFree recognition engine (native, can't be had here), which captures the microphone itself: see com.fenrorex.stubs. */
package com.fenrorex.ai.local.asr

import android.content.Context
import com.fenrorex.stubs.StandInRecognition

class GGFreeRecognize(context: Context) : StandInRecognition(useMic = true)
