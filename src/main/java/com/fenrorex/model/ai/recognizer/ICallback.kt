/*
 * Receives the final recognizer reply, an encoded file path, and error codes.
 */
package com.fenrorex.model.ai.recognizer

interface ICallback {

    fun onResult(reply: RecognizerReply?)

    fun onEncodeFile(path: String?)

    fun onError(state: Int)
}
