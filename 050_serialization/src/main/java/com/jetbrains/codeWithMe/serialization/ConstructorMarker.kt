/*
 * Declares a type whose only usable constructor takes a DefaultConstructorMarker and ignores it.
 */
package com.jetbrains.codeWithMe.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class ConstructorMarker private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
