// Stand-in for the UI description DSL's control extensions (the host's UI description DSL is not served by any registry).
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl

fun BeControl.inCollapsiblePanel(title: String, isExpanded: Boolean): BeCollapsiblePanel = BeCollapsiblePanel(title, this, isExpanded)

fun BeControl.setVisibility(visible: Boolean) {
    this.visible.value = visible
}
