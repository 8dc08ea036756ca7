package com.intellij.platform.split.connection.controlCenterTab

import kotlin.time.Duration

/** One side of the direct connection gets half of the round-trip ping delay. */
internal fun Duration.toTransportDelay(): Duration = this / 2
