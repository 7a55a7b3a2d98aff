/* Stand-in for Google's translation service (can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.google.translate

import android.content.Context
import com.fenrorex.stubs.StandInTranslate

class GoogleTranslate(context: Context) : StandInTranslate()
