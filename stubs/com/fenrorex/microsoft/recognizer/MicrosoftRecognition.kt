/* Stand-in for Microsoft's speech recognition service (can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.microsoft.recognizer

import android.content.Context
import com.fenrorex.stubs.StandInRecognition

class MicrosoftRecognition(context: Context) : StandInRecognition()
