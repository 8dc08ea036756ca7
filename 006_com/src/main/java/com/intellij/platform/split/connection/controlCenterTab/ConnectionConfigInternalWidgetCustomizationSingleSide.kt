package com.intellij.platform.split.connection.controlCenterTab

import com.jetbrains.rd.platform.codeWithMe.controlCenter.ControlCenterSingleSideTabsCustomization

/** The connection-settings tab as a control-center tab of one side (registered under the single-side extension point). */
interface ConnectionConfigInternalWidgetCustomizationSingleSide : ControlCenterSingleSideTabsCustomization
