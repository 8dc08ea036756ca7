package com.jetbrains.codeWithMe.session

import kotlinx.serialization.KSerializer

/**
 * The alias lets callers write ActionSerializers.serializer() on Action's companion object.
 */
public typealias ActionSerializers = Action.Companion

// The serializer is created lazily and cached on first access.
public fun ActionSerializers.serializer(): KSerializer<Action> = _serializer.value
