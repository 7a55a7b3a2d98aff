/* Stand-in for the local GGFree synthesis engine (native, can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.ai.local.tts

import android.content.Context
import com.fenrorex.stubs.StandInSynthesis

class GGFreeSynthesis(context: Context) : StandInSynthesis(context)
