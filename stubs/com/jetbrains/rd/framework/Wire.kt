// Stand-in for the protocol framework's wire (the host framework is not served by any registry).
// A wire carries a protocol's messages; [connected] tells whether its transport is up.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

interface IWire {
    val connected: IProperty<Boolean>
}

/** A wire whose transport sets [connected]; not connected at first. */
class Wire : IWire {
    override val connected: IProperty<Boolean> = Property(false)
}
