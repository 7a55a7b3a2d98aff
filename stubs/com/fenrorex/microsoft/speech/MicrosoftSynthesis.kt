/* Stand-in for Microsoft's speech synthesis service (can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.microsoft.speech

import android.content.Context
import com.fenrorex.stubs.StandInSynthesis

class MicrosoftSynthesis(context: Context) : StandInSynthesis(context, mp3 = true)
