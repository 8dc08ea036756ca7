// Stand-in for the UI description model's popups and hints (the host's UI description types are not served
// by any registry). Both are abstract bindable entities; their values are written polymorphically.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase

abstract class BeAbstractPopup : RdBindableBase() {
    companion object : IAbstractDeclaration<BeAbstractPopup>, ISerializer<BeAbstractPopup> {
        /**
         * A popup or hint kind with no serializer registered makes this stub throw, whereas the
         * rd-generated model reads such a value into a placeholder unknown-kind instance instead.
         */
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): BeAbstractPopup =
            throw IllegalStateException("popup kind $unknownId is not known here")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeAbstractPopup = ctx.serializers.readPolymorphic(ctx, buffer, this)
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeAbstractPopup) = ctx.serializers.writePolymorphic(ctx, buffer, value)
    }
}

abstract class BeHint : RdBindableBase() {
    companion object : IAbstractDeclaration<BeHint>, ISerializer<BeHint> {
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): BeHint =
            throw IllegalStateException("hint kind $unknownId is not known here")

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeHint = ctx.serializers.readPolymorphic(ctx, buffer, this)
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeHint) = ctx.serializers.writePolymorphic(ctx, buffer, value)
    }
}
