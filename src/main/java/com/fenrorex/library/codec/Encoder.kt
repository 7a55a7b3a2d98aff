/*
 * Turns a stream of little-endian PCM chunks into one output file along the path chosen by the
 * format code. Callers set options with the chained setters, call start once, feed chunks to
 * putAudio and end with destroy; start sets up the encoder from sampleRate and channel, so set
 * those first. output is the shared state: it is null before start and after destroy, and while it
 * is null putAudio and destroy do nothing. WAV is written raw, MP3 goes to lame through encodeMp3,
 * and AAC or AMR go to MediaCodec through encodeCodec and drainCodec.
 */
package com.fenrorex.library.codec

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.fenrorex.logger.Logger
import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Encodes 16-bit PCM into a WAV, MP3, AAC (ADTS) or AMR-WB file. */
class Encoder private constructor(private val format: Int) {

    interface Callback {
        fun onError(errorCode: Int)
    }

    companion object {
        /**
         * build accepts only the range from AUDIO_FORMAT_MP3 to AUDIO_FORMAT_AMR, so these codes
         * must stay the contiguous values 0 to 3.
         */
        val AUDIO_FORMAT_MP3 = 0
        val AUDIO_FORMAT_WAV = 1
        val AUDIO_FORMAT_AAC = 2
        val AUDIO_FORMAT_AMR = 3
        val CHANNEL_ONE = 1
        val SAMPLE_RATE_16K = 16000

        const val ERROR_FILE = 3001
        const val ERROR_CODEC = 3002
        /**
         * Space that start reserves at the top of a WAV file and wavHeader later fills: 12 bytes
         * of RIFF header, 24 of fmt chunk and 8 of data chunk header.
         */
        private const val WAV_HEADER_SIZE = 44
        private val ADTS_SAMPLE_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

        fun build(context: Context, format: Int): Encoder {
            if (format !in AUDIO_FORMAT_MP3..AUDIO_FORMAT_AMR) throw IllegalArgumentException("unknown audio format $format")
            return Encoder(format)
        }
    }

    private var sampleRate = SAMPLE_RATE_16K
    private var channel = CHANNEL_ONE
    private var path: String? = null
    private var callback: Callback? = null
    private var output: RandomAccessFile? = null
    private var dataSize = 0L
    private var lame: Lame? = null
    private var lameFlags: LameGlobalFlags? = null
    private var codec: MediaCodec? = null

    fun sampleRate(sampleRate: Int): Encoder {
        this.sampleRate = sampleRate
        return this
    }

    fun channel(channel: Int): Encoder {
        this.channel = channel
        return this
    }

    fun fileSavePath(path: String): Encoder {
        this.path = path
        return this
    }

    fun callback(callback: Callback): Encoder {
        this.callback = callback
        return this
    }

    /** Opens the output; returns 0 when ready, else the error code, which also goes to the callback. */
    fun start(): Int {
        val state = try {
            val file = File(path ?: throw IOException("no file path"))
            file.parentFile?.mkdirs()
            // Truncates any earlier file at this path so a shorter recording leaves no old bytes
            // at its end.
            output = RandomAccessFile(file, "rw").apply { setLength(0) }
            when (format) {
                AUDIO_FORMAT_WAV -> output!!.write(ByteArray(WAV_HEADER_SIZE))
                AUDIO_FORMAT_MP3 -> startLame()
                AUDIO_FORMAT_AAC -> startCodec(MediaFormat.MIMETYPE_AUDIO_AAC, 32000)
                else -> {
                    // This text header opens the AMR file; drainCodec then writes the frames after
                    // it with no header of their own.
                    output!!.write("#!AMR-WB\n".toByteArray())
                    startCodec(MediaFormat.MIMETYPE_AUDIO_AMR_WB, 23850)
                }
            }
            0
        } catch (e: IOException) {
            Logger.e("open encoder file failure: $e")
            ERROR_FILE
        } catch (e: RuntimeException) {
            Logger.e("start encoder failure: $e")
            ERROR_CODEC
        }
        if (state != 0) {
            // Closes and releases whatever was opened before the failure; destroy returns at once
            // if output was never set.
            destroy()
            callback?.onError(state)
        }
        return state
    }

    fun putAudio(audio: ByteArray) {
        val out = output ?: return
        try {
            when (format) {
                AUDIO_FORMAT_WAV -> out.write(audio)
                AUDIO_FORMAT_MP3 -> encodeMp3(audio)
                else -> encodeCodec(out, audio, false)
            }
            dataSize += audio.size
        } catch (e: IOException) {
            Logger.e("write encoder file failure: $e")
            callback?.onError(ERROR_FILE)
        }
    }

    /** Finishes the file and closes it. */
    fun destroy() {
        val out = output ?: return
        // Cleared first so a second destroy or a later putAudio does nothing.
        output = null
        try {
            when (format) {
                AUDIO_FORMAT_WAV -> {
                    out.seek(0)
                    out.write(wavHeader())
                }
                AUDIO_FORMAT_MP3 -> lame?.let { lame ->
                    val buffer = ByteArray(7200)
                    // Writes what lame still buffers; a negative result is clamped to 0 so nothing
                    // is written.
                    out.write(buffer, 0, maxOf(lame.lame_encode_flush(lameFlags, buffer, 0, buffer.size), 0))
                    lame.lame_close(lameFlags)
                }
                else -> encodeCodec(out, ByteArray(0), true)
            }
        } catch (e: IOException) {
            Logger.e("finish encoder file failure: $e")
            callback?.onError(ERROR_FILE)
        } finally {
            codec?.release()
            codec = null
            lame = null
            out.close()
        }
    }

    /**
     * Example: one second of 16 kHz mono gives dataSize 32000, so the RIFF size is 32036, the byte
     * rate 32000 and the block align 2; both sizes are written as 32-bit ints.
     */
    private fun wavHeader(): ByteArray = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt((dataSize + 36).toInt()).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(channel.toShort()).putInt(sampleRate)
        .putInt(sampleRate * channel * 2).putShort((channel * 2).toShort()).putShort(16)
        .put("data".toByteArray()).putInt(dataSize.toInt()).array()

    /**
     * Connects the jump3r modules to one another through setModules before lame_init runs.
     */
    private fun startLame() {
        val lame = Lame()
        val bitStream = BitStream()
        val presets = Presets()
        val quantizePVT = QuantizePVT()
        val quantize = Quantize()
        val vbrTag = VBRTag()
        val version = Version()
        val id3Tag = ID3Tag()
        val reservoir = Reservoir()
        val takehiro = Takehiro()
        val mpgLib = MPGLib()
        val common = Common()
        val gainAnalysis = GainAnalysis()
        lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib)
        bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag)
        id3Tag.setModules(bitStream, version)
        presets.setModules(lame)
        quantize.setModules(bitStream, reservoir, quantizePVT, takehiro)
        quantizePVT.setModules(takehiro, reservoir, lame.enc.psy)
        reservoir.setModules(bitStream)
        takehiro.setModules(quantizePVT)
        vbrTag.setModules(lame, bitStream, version)
        mpgLib.setModules(Interface().apply { setModules(vbrTag, common) }, common)
        val flags = lame.lame_init()
        flags.num_channels = channel
        flags.in_samplerate = sampleRate
        flags.write_id3tag_automatic = false
        flags.bWriteVbrTag = false
        // A negative result means lame rejected the settings; the exception reaches start, which
        // returns ERROR_CODEC.
        if (lame.lame_init_params(flags) < 0) throw IllegalStateException("lame refused $sampleRate Hz, $channel channels")
        this.lame = lame
        lameFlags = flags
    }

    private fun encodeMp3(audio: ByteArray) {
        val lame = lame ?: return
        val pcm = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Example: a 1280-byte mono chunk gives 640 shorts and 640 frames; in stereo the same
        // chunk would give 320 frames.
        val frames = pcm.remaining() / channel
        // lame takes each sample in the upper 16 bits of an int
        val left = IntArray(frames) { pcm.get(it * channel).toInt() shl 16 }
        // For mono, channel - 1 is 0, so right repeats left; for stereo it takes the second sample
        // of each frame.
        val right = IntArray(frames) { pcm.get(it * channel + channel - 1).toInt() shl 16 }
        // 1.25 bytes per frame plus 7200; 640 frames give 8000 bytes.
        val buffer = ByteArray(frames * 5 / 4 + 7200)
        val size = lame.lame_encode_buffer_int(lameFlags, left, right, frames, buffer, 0, buffer.size)
        if (size > 0) output?.write(buffer, 0, size)
    }

    private fun startCodec(mime: String, bitRate: Int) {
        val mediaFormat = MediaFormat.createAudioFormat(mime, sampleRate, channel)
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        if (format == AUDIO_FORMAT_AAC) {
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        }
        codec = MediaCodec.createEncoderByType(mime).apply {
            configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    private fun encodeCodec(out: RandomAccessFile, audio: ByteArray, end: Boolean) {
        val codec = codec ?: return
        var offset = 0
        // The do-while runs once even for an empty array, which is how destroy queues the
        // end-of-stream buffer.
        do {
            // Waits up to 10 ms for an input buffer; on a timeout nothing is queued, and the loop
            // drains and retries.
            val index = codec.dequeueInputBuffer(10000)
            if (index >= 0) {
                val input = codec.getInputBuffer(index)!!
                input.clear()
                val size = minOf(input.remaining(), audio.size - offset)
                input.put(audio, offset, size)
                offset += size
                // The end flag goes only on the buffer holding the last bytes of the final call.
                val flags = if (end && offset == audio.size) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                codec.queueInputBuffer(index, 0, size, 0, flags)
            }
            drainCodec(codec, out, end && offset == audio.size)
        } while (offset < audio.size)
    }

    private fun drainCodec(codec: MediaCodec, out: RandomAccessFile, untilEnd: Boolean) {
        val info = MediaCodec.BufferInfo()
        var tries = 0
        // tries counts only empty polls; with untilEnd it allows 100 of them, about a second at 10
        // ms each, before giving up.
        while (tries < 100) {
            val index = codec.dequeueOutputBuffer(info, 10000)
            if (index < 0) {
                // Mid-stream, the first timeout means no more output is ready yet; format or
                // buffer change notices still count as a try and poll again.
                if (!untilEnd && index == MediaCodec.INFO_TRY_AGAIN_LATER) return
                tries++
                continue
            }
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val frame = ByteArray(info.size)
                codec.getOutputBuffer(index)!!.apply { position(info.offset) }.get(frame)
                // Each AAC frame gets its own 7-byte ADTS header; AMR frames are written bare.
                if (format == AUDIO_FORMAT_AAC) out.write(adtsHeader(frame.size))
                out.write(frame)
            }
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
        }
        Logger.w("encoder did not end its stream")
    }

    /**
     * The length counts the 7 header bytes and is spread over 13 bits across bytes 3 to 5.
     * Example: a 200-byte frame at 16 kHz mono gives length 207 and rate index 8, so bytes 2 to 5
     * are 0x60, 0x40, 0x19 and 0xFF.
     */
    private fun adtsHeader(frameSize: Int): ByteArray {
        val length = frameSize + 7
        val rate = ADTS_SAMPLE_RATES.indexOf(sampleRate)
        // AAC LC (profile 1), no CRC
        return byteArrayOf(0xFF.toByte(), 0xF1.toByte(), ((1 shl 6) or (rate shl 2) or (channel shr 2)).toByte(),
            (((channel and 3) shl 6) or (length shr 11)).toByte(), ((length shr 3) and 0xFF).toByte(),
            (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte())
    }
}
