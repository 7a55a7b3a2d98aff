/* Stand-in for the Nuance speech SDK (can't be had here), which captures the microphone itself: see com.fenrorex.stubs. */
package com.fenrorex.nuance

import android.content.Context
import com.fenrorex.stubs.StandInRecognition
import com.fenrorex.stubs.StandInSynthesis

class NuanceRecognition(context: Context) : StandInRecognition(useMic = true)

class NuanceSynthesis(context: Context) : StandInSynthesis(context)
