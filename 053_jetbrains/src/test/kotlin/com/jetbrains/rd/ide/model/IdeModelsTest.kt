/*
 * Tests IDE models on the rd protocol: the deferred icons model attached to a protocol,
 * polymorphic travel of an icon request, and direct marshaller round trips of a browser request
 * and an exit customization.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class IdeModelsTest {
    @Test
    fun `deferred icons model is made once per protocol and lets icon requests travel`() {
        val lifetime = LifetimeDefinition()
        val protocol = Protocol("test", Serializers(), Identities(IdKind.Client), lifetime)
        val model = protocol.deferredIconsModel
        // The extension property must return the same model instance on every access for one
        // protocol.
        assertSame(model, protocol.deferredIconsModel)
        model.deferredIcons[5] = DeferredIconResult(null)
        assertEquals(DeferredIconResult(null), model.deferredIcons[5])

        val ctx = SerializationCtx(protocol.serializers)
        val request = DeferredIconRequest(5, DeferredIconResult(IconModel_Unknown(RdId(9), byteArrayOf(4, 2))))
        val buffer = UnsafeBuffer()
        // The protocol's serializers start out empty, so this polymorphic write relies on
        // registrations made when the model was created above.
        ctx.serializers.writePolymorphic(ctx, buffer, request)
        buffer.rewind()
        assertEquals(request, ctx.serializers.readPolymorphic(ctx, buffer, IconModel))
        lifetime.terminate()
    }

    @Test
    fun `browser request round-trips with its headers and body`() {
        val ctx = SerializationCtx(Serializers())
        // Covers a header list and a byte body in one value.
        val request = RdCefRequest(1, "http://localhost/", "POST", listOf(RdCefHeader("Accept", "*/*")), byteArrayOf(1, 2))
        val buffer = UnsafeBuffer()
        RdCefRequest.write(ctx, buffer, request)
        buffer.rewind()
        assertEquals(request, RdCefRequest.read(ctx, buffer))
    }

    @Test
    fun `exit customization keeps a missing secondary button text as null`() {
        val ctx = SerializationCtx(Serializers())
        // The last argument is null, which checks that a missing secondary button text is kept as
        // null after reading.
        val exit = GatewayExitCustomization("k", "Leave?", "Really leave", "Leave", null)
        val buffer = UnsafeBuffer()
        GatewayExitCustomization.write(ctx, buffer, exit)
        buffer.rewind()
        assertEquals(exit, GatewayExitCustomization.read(ctx, buffer))
    }
}
