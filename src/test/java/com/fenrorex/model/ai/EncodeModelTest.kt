/*
 * Checks the audio encoders under Robolectric on a 100 ms test tone, writing into the app's cache
 * directory. pcmToWav must put a 44-byte WAV header in front of the unchanged PCM. The AAC encoder
 * must frame its output with ADTS headers, and the AMR encoder must start its file with the AMR-WB
 * magic.
 */
package com.fenrorex.model.ai

import com.fenrorex.library.codec.Encoder
import com.fenrorex.model.ai.encode.EncodeModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class EncodeModelTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 100 ms at 32 bytes per millisecond gives 3200 bytes.
     */
    private val pcm = PcmMicrophone.tone(100)

    @Test
    fun pcmToWavWritesTheHeaderAndData() {
        val input = File(context.cacheDir, "in.pcm").apply { writeBytes(pcm) }
        val output = File(context.cacheDir, "wav/out.wav")
        EncodeModel.pcmToWav(context, input.path, output.path)
        val wav = ByteBuffer.wrap(output.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(output.readBytes(), 0, 4))
        // The RIFF size is the file length minus 8: 36 header bytes plus the data, so 3236 for
        // this tone.
        assertEquals(36 + pcm.size, wav.getInt(4))
        // Offset 22 holds the channel count, 24 the sample rate and 40 the size of the data chunk.
        assertEquals(1, wav.getShort(22).toInt())
        assertEquals(16000, wav.getInt(24))
        assertEquals(pcm.size, wav.getInt(40))
        assertArrayEquals(pcm, output.readBytes().copyOfRange(44, 44 + pcm.size))
    }

    private fun encode(format: Int): ByteArray {
        val file = File(context.cacheDir, "out$format")
        val encoder = Encoder.build(context, format).fileSavePath(file.path)
        // start() returns 0 on success. The file is read only after destroy().
        assertEquals(0, encoder.start())
        encoder.putAudio(pcm)
        encoder.destroy()
        return file.readBytes()
    }

    @Test
    fun aacFramesCarryAdtsHeadersAndAmrItsFileHeader() {
        val aac = encode(Encoder.AUDIO_FORMAT_AAC)
        // An ADTS header opens with the 12-bit sync word, then MPEG-4, layer 0 and no CRC, which
        // together give 0xFFF1.
        assertEquals(0xFFF1, (aac[0].toInt() and 0xFF shl 8) or (aac[1].toInt() and 0xFF))
        // The 13-bit frame length, header included, is made of the low 2 bits of byte 3, all of
        // byte 4 and the top 3 bits of byte 5. The next frame must begin exactly there.
        val frameLength = (aac[3].toInt() and 3 shl 11) or (aac[4].toInt() and 0xFF shl 3) or (aac[5].toInt() and 0xFF shr 5)
        assertEquals(0xFFF1, (aac[frameLength].toInt() and 0xFF shl 8) or (aac[frameLength + 1].toInt() and 0xFF))
        assertEquals("#!AMR-WB\n", String(encode(Encoder.AUDIO_FORMAT_AMR), 0, 9))
    }
}
