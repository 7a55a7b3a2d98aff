package com.fenrorex.universal.speech

/** A synthesis engine. */
interface ISynthesis {
    /**
     * Renders the text into an audio file and returns its audio type (1 = MP3, 2 = 16 kHz mono PCM)
     * and path; throws EngineException when the engine refuses.
     */
    fun synthesize(data: SynthesisData): Pair<Int, String>
}
