/*
 * Hands the context to Iflytek.initIflytek to initialize that library.
 */
package com.fenrorex.model.ai

import android.content.Context

import com.fenrorex.library.iflytek.Iflytek

object AIModel {

    fun initModel(context: Context) {
        Iflytek.initIflytek(context)
    }
}
