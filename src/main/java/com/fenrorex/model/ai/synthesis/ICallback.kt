/*
 * Per-session listener for synthesis lifecycle events and copied audio replies.
 */
package com.fenrorex.model.ai.synthesis

interface ICallback {

    fun onAudio(reply: SynthesisReply?)

    fun onStarted(session: Int)

    fun onFinished(session: Int)

    fun onError(state: Int, session: Int)

}
