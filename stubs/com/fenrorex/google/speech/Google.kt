/* Stand-in for Google's speech services (can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.google.speech

import android.content.Context
import com.fenrorex.stubs.StandInRecognition
import com.fenrorex.stubs.StandInSynthesis

class GoogleRecognition(context: Context) : StandInRecognition()

class GoogleSynthesis(context: Context) : StandInSynthesis(context, mp3 = true)

class GoogleSynthesisV2(context: Context) : StandInSynthesis(context, mp3 = true)
