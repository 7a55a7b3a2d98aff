/* Stand-in for the Mono cloud's recognition, synthesis and translation services (can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.library.cloud

import android.content.Context
import com.fenrorex.stubs.StandInRecognition
import com.fenrorex.stubs.StandInSynthesis
import com.fenrorex.stubs.StandInTranslate

class MonoRecognition(context: Context) : StandInRecognition()

class MonoSynthesis(context: Context) : StandInSynthesis(context, mp3 = true)

class MonoTranslate : StandInTranslate()
