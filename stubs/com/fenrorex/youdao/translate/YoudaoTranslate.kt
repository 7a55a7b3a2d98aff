/* Stand-in for Youdao's translation service (can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.youdao.translate

import android.content.Context
import com.fenrorex.stubs.StandInTranslate

class YoudaoTranslate(context: Context) : StandInTranslate()
