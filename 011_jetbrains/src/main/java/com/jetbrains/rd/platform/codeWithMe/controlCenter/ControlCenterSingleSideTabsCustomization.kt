/*
 * Declares a single-side variant of the control center tab customization, with its own extension
 * point for registering implementations.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter

import com.intellij.openapi.extensions.ExtensionPointName
import kotlin.jvm.JvmStatic

interface ControlCenterSingleSideTabsCustomization : ControlCenterTabsCustomization {
  companion object {
    @JvmStatic
    val EP_NAME: ExtensionPointName<ControlCenterSingleSideTabsCustomization> = ExtensionPointName("")
  }
}
