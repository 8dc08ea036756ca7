package com.jetbrains.rd.platform.codeWithMe.settings.registry.keys
import kotlin.time.Duration.Companion.seconds
class V<T>(val value: T)
object ClientSettings { fun maxCheckInInterval() = V(1.seconds); fun expirationThreshold() = V(100L) }
