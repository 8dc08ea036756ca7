// Stand-in for the UI description model's base control (the host's UI description types are not served by
// any registry). A control is a bindable entity; its concrete kinds are written polymorphically.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

abstract class BeControl : RdBindableBase() {
    /** Whether the control is shown. */
    val visible: IProperty<Boolean> = Property(true)
    /** Margins: left, top, right, bottom. */
    var margin: List<Int> = listOf(0, 0, 0, 0)
    var fontStyle: BeFontStyle = BeFontStyle.REGULAR
    var minWidth: Int? = null
    var maxWidth: Int? = null

    companion object : IAbstractDeclaration<BeControl> {
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): BeControl =
            throw IllegalStateException("control kind $unknownId is not known here")
    }
}
