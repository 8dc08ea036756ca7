// Stand-in for the UI description model's concrete controls (the host's UI description types are not served by
// any registry). Each control holds what it shows and the properties it edits; a grid holds rows of children.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

enum class BeFontStyle { REGULAR, MONOSPACE }
enum class BeScrollbarPolicy { VERTICAL, HORIZONTAL, BOTH }
enum class BeSizingType { Fit, Fill }
enum class ValidationStates { validationPassed, validationError }

class BeLabel(val text: IPropertyView<String>) : BeControl() {
    override fun deepClone() = BeLabel(text)
}
class BeButton(val text: String, val action: () -> Unit) : BeControl() {
    override fun deepClone() = BeButton(text, action)
}
class BeLink(val text: String, val action: () -> Unit) : BeControl() {
    override fun deepClone() = BeLink(text, action)
}
class BeCheckbox(val text: String, val checked: IProperty<Boolean>) : BeControl() {
    override fun deepClone() = BeCheckbox(text, checked)
}
class BeTextBox(val text: IProperty<String>) : BeControl() {
    /** The result of the validation rule for the current text, if a rule is set. */
    val validation: IProperty<ValidationStates?> = Property(null)
    override fun deepClone() = BeTextBox(text)
}
class BeComboBox<T>(val selected: IProperty<T>, val items: List<T>, val itemControls: List<BeControl>) : BeControl() {
    override fun deepClone() = BeComboBox(selected, items, itemControls)
}

/** A cell of a grid row: the child and how it is sized. */
class BeGridCell(val control: BeControl, val sizing: BeSizingType, val span: Int, val isDisabled: Boolean)

class BeGrid(val rows: List<List<BeGridCell>>) : BeControl() {
    override fun deepClone() = BeGrid(rows)
}
class BeScrollablePanel(val content: BeControl, val scrollbarPolicy: BeScrollbarPolicy) : BeControl() {
    override fun deepClone() = BeScrollablePanel(content, scrollbarPolicy)
}
class BeCollapsiblePanel(val title: String, val content: BeControl, expanded: Boolean) : BeControl() {
    val isExpanded: IProperty<Boolean> = Property(expanded)
    override fun deepClone() = BeCollapsiblePanel(title, content, isExpanded.value)
}
