/*
 * Checks three things: that FontMetrics can be written and read back through one buffer, that a
 * pane of an unknown kind round-trips through the registered polymorphic serializers, and that
 * ProjectViewModel delivers its signal and gives a deep clone its own pane property.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.UnsafeBuffer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class ProjectViewAndFontModelsTest {
    @Test
    fun `font metrics round-trip through a buffer`() {
        val ctx = SerializationCtx(Serializers())
        val metrics = FontMetrics(FontType.UI, 13f, 1.5f, 2, CharacterAdvances(listOf(7.5f, 8f)))
        val buffer = UnsafeBuffer()
        FontMetrics.write(ctx, buffer, metrics)
        // rewind sets the position back to the start, so reading sees what was just written.
        buffer.rewind()
        assertEquals(metrics, FontMetrics.read(ctx, buffer))
    }

    @Test
    fun `registered pane serializers carry a pane of an unknown kind unchanged`() {
        val serializers = Serializers()
        // register adds the model's serializers. RdId(42) is expected to match none of them, so
        // reading goes through readUnknownInstance.
        ProjectViewModel.register(serializers)
        val ctx = SerializationCtx(serializers)
        val panes = AbstractPolymorphic(RdProjectViewPaneBase)
        val buffer = UnsafeBuffer()
        panes.write(ctx, buffer, RdProjectViewPaneBase_Unknown(RdId(42), byteArrayOf(1, 2, 3)))
        buffer.rewind()
        val back = panes.read(ctx, buffer) as RdProjectViewPaneBase_Unknown
        assertEquals(RdId(42), back.unknownId)
        assertContentEquals(byteArrayOf(1, 2, 3), back.unknownBytes)
    }

    @Test
    fun `project view state is delivered and a deep clone keeps its own`() {
        val model = ProjectViewModel()
        val activated = mutableListOf<String?>()
        // The LifetimeDefinition is never terminated, so the listener stays attached for the whole
        // test.
        model.activate.advise(LifetimeDefinition()) { activated += it }
        model.activate.fire("ProjectPane")
        model.currentPane.set("ProjectPane")

        val clone = model.deepClone()
        clone.currentPane.set("Scope")
        // Only the one fire reaches the listener; setting either pane property does not fire
        // activate.
        assertEquals(listOf<String?>("ProjectPane"), activated)
        assertEquals("ProjectPane", model.currentPane.value)
        assertEquals("Scope", clone.currentPane.value)
    }
}
