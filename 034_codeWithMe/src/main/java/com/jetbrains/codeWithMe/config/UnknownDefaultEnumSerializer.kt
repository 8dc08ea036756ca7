/*
 * Specializes FallbackEnumSerializer for Kind, passing it every Kind value and Kind.Unknown.
 */
package com.jetbrains.codeWithMe.config

class UnknownDefaultEnumSerializer : FallbackEnumSerializer<Kind>(Kind.values(), Kind.Unknown)
