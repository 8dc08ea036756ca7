package com.intellij.platform.split.connection.network.turn.data

/** State of a TURN channel binding: requested but not confirmed yet, or confirmed by the server. */
enum class ChannelState { BINDING, ACTIVE }
