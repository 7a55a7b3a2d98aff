/*
 * Receives translation results, and per-session refusals through onError or failures through
 * onException.
 */
package com.fenrorex.universal.translate

import com.fenrorex.universal.entity.translate.TransRespone

interface ITranslateCallback {

    fun onResult(result: TransRespone)

    fun onError(session: Int, code: Int)

    fun onException(session: Int, code: Int)
}
