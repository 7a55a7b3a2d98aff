/* Stand-in for Baidu's translation service (can't be had here): see com.fenrorex.stubs. */
package com.fenrorex.baidu.translate

import android.content.Context
import com.fenrorex.stubs.StandInTranslate

class BaiduTranslate(context: Context) : StandInTranslate()
