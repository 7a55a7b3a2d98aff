/*
 * Receives a queued translation's reply, or its error code and session.
 */
package com.fenrorex.model.ai.translate

interface ICallback {
    fun onResult(result: TranslateReply?)
    fun onError(state: Int, session: Int)
}
