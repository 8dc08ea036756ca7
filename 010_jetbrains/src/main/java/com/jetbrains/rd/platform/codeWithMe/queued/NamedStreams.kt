package com.jetbrains.rd.platform.codeWithMe.queued

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

/** A shared flow with the name used in log messages. */
class NamedFlow<T>(val name: String, val flow: MutableSharedFlow<T>)

/** A channel with the name used in log messages. */
class NamedChannel<T>(val name: String, val channel: Channel<T>)
