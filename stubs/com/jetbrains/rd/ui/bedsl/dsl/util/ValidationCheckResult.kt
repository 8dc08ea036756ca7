// Stand-in for the UI description DSL's validation result (the host's UI description DSL is not served by any registry).
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

data class ValidationCheckResult(val message: String = "", val validationState: ValidationStates = ValidationStates.validationError)
