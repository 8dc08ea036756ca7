package com.jetbrains.codeWithMe.config

/**
 * A value with an optional label shown for it, as [LabeledValue] carries it.
 */
interface LabelHolder {
    val value: String
    val label: String?
}
