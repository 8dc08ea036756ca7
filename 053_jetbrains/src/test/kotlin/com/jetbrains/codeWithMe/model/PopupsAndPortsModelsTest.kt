/*
 * Tests rd marshalling of popup, balloon, port and branding models by writing each to an
 * UnsafeBuffer, rewinding, and reading it back. The balloon-settings cases first register types
 * through PopupsModel.create or IdeRoot.register. Unknown-color and unknown-icon instances serve
 * as field values because their bytes round-trip unchanged.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.ide.model.AbstractColor_Unknown
import com.jetbrains.rd.ide.model.IconModel_Unknown
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PopupsAndPortsModelsTest {
    /**
     * Every constructor argument is fixed except the title and the layer, so the two round-trip
     * cases differ only in those nullable fields.
     */
    private fun settings(title: String?, layer: BeBalloonLayer?) = BeBalloonSettings(
        AbstractColor_Unknown(RdId(1), byteArrayOf(1)), AbstractColor_Unknown(RdId(2), byteArrayOf(2)),
        true, false, 5000L, true, false, true, false, true, 3, 4, 5, 6, false, true, false,
        title, true, false, layer, true, false
    )

    @Test
    fun `popups model registers balloon settings so they travel polymorphically`() {
        val lifetime = LifetimeDefinition()
        val protocol = Protocol("test", Serializers(), Identities(IdKind.Server), lifetime)
        PopupsModel.create(lifetime, protocol)
        val ctx = SerializationCtx(protocol.serializers)
        // Runs once with both nullable fields set and once with both null.
        for (value in listOf(settings("Tip", BeBalloonLayer.TOP), settings(null, null))) {
            val buffer = UnsafeBuffer()
            ctx.serializers.writePolymorphic(ctx, buffer, value)
            // Moves the position back to the start so that the read sees what was just written.
            buffer.rewind()
            assertEquals(value, ctx.serializers.readPolymorphic<BeBalloonSettings>(ctx, buffer))
        }
        lifetime.terminate()
    }

    /**
     * A minimal control whose marshaller writes nothing, registered so that the balloon's control
     * can be written and read.
     */
    private class Label : BeControl() {
        override fun deepClone() = Label()

        companion object : IMarshaller<Label> {
            override val _type = Label::class
            override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = Label()
            override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: Label) {}
        }
    }

    @Test
    fun `balloon read back keeps its id and settings and reports its hide result`() {
        // IdeRoot registers the unknown-color marshaller that the colors in the settings need.
        val serializers = Serializers().apply { register(Label); com.jetbrains.rd.ide.model.IdeRoot.register(this) }
        val ctx = SerializationCtx(serializers)
        val balloon = BeBalloon(Label(), settings("Tip", null)).withId(RdId(11))
        val buffer = UnsafeBuffer()
        BeBalloon.write(ctx, buffer, balloon)
        buffer.rewind()
        val back = BeBalloon.read(ctx, buffer)
        val results = mutableListOf<Boolean>()
        // The hide signal of the balloon that was read back must still deliver values locally: one
        // fire with true yields exactly [true].
        back.hideWithResult.advise(LifetimeDefinition()) { results += it }
        back.hideWithResult.fire(true)
        assertEquals(listOf<Any?>(RdId(11), balloon.settings, listOf(true)), listOf(back.rdid, back.settings, results))
    }

    @Test
    fun `port info keeps its id, type, host port and client port`() {
        val ctx = SerializationCtx(Serializers())
        val info = RdPortInfo(RdPortType.UDP, 8080).withId(RdId(77))
        // The client port is a property set after construction, so the test checks that its
        // current value travels with the info.
        info.clientPort.set(18080)
        val buffer = UnsafeBuffer()
        RdPortInfo.write(ctx, buffer, info)
        // A Port is written right after the info in the same buffer, so reading it back also
        // checks that RdPortInfo consumes exactly its own bytes.
        Port.write(ctx, buffer, Port(22, RdPortType.TCP))
        buffer.rewind()
        val back = RdPortInfo.read(ctx, buffer)
        assertEquals(listOf<Any?>(RdId(77), RdPortType.UDP, 8080, 18080), listOf(back.rdid, back.type, back.hostPort, back.clientPort.valueOrNull))
        assertEquals(Port(22, RdPortType.TCP), Port.read(ctx, buffer))
        assertNull(RdPortInfo(RdPortType.TCP, 1).deepClone().clientPort.valueOrNull)
    }

    @Test
    fun `client branding carries its icon through the root registrations`() {
        val serializers = Serializers()
        // The branding's icon is an unknown-icon instance, whose marshaller IdeRoot registers.
        com.jetbrains.rd.ide.model.IdeRoot.register(serializers)
        val ctx = SerializationCtx(serializers)
        val branding = GatewayClientBranding("Client", IconModel_Unknown(RdId(3), byteArrayOf(7)), true)
        val buffer = UnsafeBuffer()
        GatewayClientBranding.write(ctx, buffer, branding)
        buffer.rewind()
        assertEquals(branding, GatewayClientBranding.read(ctx, buffer))
    }
}
