package com.fenrorex.model.ai

import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

/** The device's microphone under Robolectric: silence until play(), then the PCM once, then silence. */
class PcmMicrophone(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
    private val played = CountDownLatch(1)
    @Volatile
    private var playing = false
    private var offset = 0

    init {
        // Each instance replaces the source provider, so recorders read from the one built last.
        ShadowAudioRecord.setSourceProvider { this }
    }

    /** Plays the PCM and waits until the recorder has read all of it. */
    fun play(): Boolean {
        playing = true
        return played.await(10, TimeUnit.SECONDS)
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(1)
        // Unread space is zeroed and the full size is returned, so the recorder sees silence and
        // never an end of stream.
        audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
        val size = if (playing) minOf(sizeInBytes, pcm.size - offset) else 0
        System.arraycopy(pcm, offset, audioData, offsetInBytes, size)
        offset += size
        // With an empty pcm this fires on the first read after play().
        if (playing && offset == pcm.size) played.countDown()
        return sizeInBytes
    }

    companion object {
        /** A 440 Hz tone, 16 kHz mono 16-bit PCM. */
        fun tone(ms: Int): ByteArray {
            // 16 kHz × 2 bytes gives 32 bytes per ms. tone(1000) is 32000 bytes with amplitude
            // 8000 of 32767.
            val pcm = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until ms * 16) pcm.putShort((8000 * sin(2 * PI * 440 * i / 16000)).toInt().toShort())
            return pcm.array()
        }
    }
}
