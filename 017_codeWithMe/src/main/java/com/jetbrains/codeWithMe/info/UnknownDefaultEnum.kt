/*
 * Serializes UnknownEnum by passing the base class every UnknownEnum value plus
 * UnknownEnum.Unknown.
 */
package com.jetbrains.codeWithMe.info

class UnknownDefaultEnum : EnumSerializerBase<UnknownEnum>(UnknownEnum.values(), UnknownEnum.Unknown)
