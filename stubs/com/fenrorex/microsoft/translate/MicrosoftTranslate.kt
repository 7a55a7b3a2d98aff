/* Stand-in for Microsoft's translation service (can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.microsoft.translate

import android.content.Context
import com.fenrorex.stubs.StandInTranslate

class MicrosoftTranslate(context: Context) : StandInTranslate()
