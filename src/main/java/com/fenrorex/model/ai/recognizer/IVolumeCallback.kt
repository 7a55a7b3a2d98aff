/*
 * Receives volume levels that the recognition callback forwards.
 */
package com.fenrorex.model.ai.recognizer

interface IVolumeCallback {
    fun onVolume(volume: Int)
}
