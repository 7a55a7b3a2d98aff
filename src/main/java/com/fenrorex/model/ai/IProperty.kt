/*
 * A marker interface with no members, used as the bound on IModel's property type.
 */
package com.fenrorex.model.ai

interface IProperty
