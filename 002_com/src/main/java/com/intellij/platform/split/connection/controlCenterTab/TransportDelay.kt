package com.intellij.platform.split.connection.controlCenterTab

import kotlin.time.Duration

/** Only this side's connection holds its frames back, so it takes the whole ping delay typed into the tab. */
internal fun Duration.toTransportDelay(): Duration = this
