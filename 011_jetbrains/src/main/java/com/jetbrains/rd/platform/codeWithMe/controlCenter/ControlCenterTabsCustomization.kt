package com.jetbrains.rd.platform.codeWithMe.controlCenter

// Marks a customization of the control-center tabs; the single-side customization registers
// its implementations under its own extension point.
interface ControlCenterTabsCustomization
