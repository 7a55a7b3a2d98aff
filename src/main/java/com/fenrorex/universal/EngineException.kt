package com.fenrorex.universal

/** Thrown by an engine that refuses a task, with the engine's error code. */
class EngineException(val code: Int) : Exception("engine error $code") {
    companion object {
        // no engine is registered for the language
        const val NO_ENGINE = 5007
    }
}
