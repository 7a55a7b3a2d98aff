/*
 * Stand-in for the vendor translation services (Baidu, Youdao, Microsoft, Google, Mono cloud), whose servers
 * can't be had here. It holds no phrase book: its answer is the request's text marked with both languages' codes.
 */
package com.fenrorex.stubs

import com.fenrorex.universal.entity.translate.TransRequest
import com.fenrorex.universal.entity.translate.TransRespone
import com.fenrorex.universal.translate.ITranslate

open class StandInTranslate : ITranslate {
    override fun translate(request: TransRequest) = TransRespone(request.session, request.srcLang, request.dstLang,
        "[${request.srcLang.code}>${request.dstLang.code}] ${request.text}")
}
