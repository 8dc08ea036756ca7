// Stand-in for the UI description DSL's builders (the host's UI description DSL is not served by any registry).
// Builders collect rows of controls into a grid; control functions bind controls to the properties they show or edit.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeGridCell
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

/**
 * Controls are built as plain descriptions bound straight to the given properties. checkbox,
 * textBox and combobox take a lifetime but ignore it, so their binding is not ended with that
 * lifetime as in the DSL. newRowChild ignores its height argument.
 */
open class VerticalGridBuilder {
    internal val rows = ArrayList<MutableList<BeGridCell>>()

    fun row(control: () -> BeControl) {
        rows.add(mutableListOf(BeGridCell(control(), BeSizingType.Fill, 1, false)))
    }
}

/** A grid whose rows hold several cells: a new row is started by [newRowChild], extended by [existingRowChild]. */
class SpanGridBuilder(val id: String) : VerticalGridBuilder() {
    fun newRowChild(width: BeSizingType, height: BeSizingType, span: Int, isDisabled: Boolean, control: () -> BeControl) {
        rows.add(mutableListOf(BeGridCell(control(), width, span, isDisabled)))
    }

    fun existingRowChild(width: BeSizingType, span: Int, isDisabled: Boolean, control: () -> BeControl) {
        rows.last().add(BeGridCell(control(), width, span, isDisabled))
    }
}

fun verticalGrid(init: VerticalGridBuilder.() -> Unit): BeGrid = BeGrid(VerticalGridBuilder().apply(init).rows)

fun verticalGrid(id: String, init: SpanGridBuilder.() -> Unit): BeGrid = BeGrid(SpanGridBuilder(id).apply(init).rows)

fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy, controlFactory: () -> BeControl): BeScrollablePanel =
    BeScrollablePanel(controlFactory(), scrollbarPolicy)

fun label(text: String): BeLabel = BeLabel(Property(text))

fun label(text: IPropertyView<String>, lifetime: Lifetime): BeLabel = BeLabel(Property(text.value).also { shown ->
    text.advise(lifetime) { shown.value = it }
})

fun checkbox(text: String, checked: IProperty<Boolean>, lifetime: Lifetime): BeCheckbox = BeCheckbox(text, checked)

fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)

fun <T> combobox(selected: IProperty<T>, lifetime: Lifetime, items: List<T>, labelFactory: (T) -> BeControl): BeComboBox<T> =
    BeComboBox(selected, items, items.map(labelFactory))

fun <T : BeControl> T.withMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): T = apply { margin = listOf(left, top, right, bottom) }

fun <T : BeControl> T.withCustomTextStyle(style: BeFontStyle): T = apply { fontStyle = style }

fun <T : BeControl> T.withMinSize(width: Int): T = apply { minWidth = width }

fun <T : BeControl> T.withMaxSize(width: Int): T = apply { maxWidth = width }

/** Checks the text with [rule] on every change while [lifetime] lives. */
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
    text.advise(lifetime) { validation.value = rule(it).validationState }
}
