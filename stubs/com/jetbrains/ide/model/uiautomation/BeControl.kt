// Stand-in for the UI description model's base control (the host's UI description types are not served by
// any registry). A control is a bindable entity; its concrete kinds are written polymorphically.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase

abstract class BeControl : RdBindableBase() {
    companion object : IAbstractDeclaration<BeControl> {
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): BeControl =
            throw IllegalStateException("control kind $unknownId is not known here")
    }
}
