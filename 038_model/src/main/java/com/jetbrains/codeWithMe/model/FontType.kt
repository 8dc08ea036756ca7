package com.jetbrains.codeWithMe.model

/**
 * Which font a [FontMetrics] measures. Sent as its ordinal, so the order of the constants is part of
 * the wire format.
 */
enum class FontType {
    Editor,
    UI
}
