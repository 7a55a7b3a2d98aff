package com.fenrorex.universal.translate

import com.fenrorex.universal.entity.translate.TransRequest
import com.fenrorex.universal.entity.translate.TransRespone

/** A translation engine; throws EngineException when it refuses a request. */
interface ITranslate {
    fun translate(request: TransRequest): TransRespone
}
