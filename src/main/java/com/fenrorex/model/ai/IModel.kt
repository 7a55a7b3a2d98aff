/*
 * A start, stop, cancel and destroy lifecycle for models configured through an IProperty type.
 */
package com.fenrorex.model.ai

interface IModel<in T: IProperty> {

    fun start(): Boolean

    fun stop(): Boolean

    fun cancel():Boolean

    fun destroy()
}
