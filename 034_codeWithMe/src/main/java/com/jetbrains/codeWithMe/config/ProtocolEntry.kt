/*
 * Defines a serializable record pairing required title, subtitle, kind and two items with optional
 * fields.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires title, subtitle, kind, primary and secondary when decoding,
 * while omitted optional fields fall back to null or false.
 */
@Serializable
data class ProtocolEntry(
    val title: String,
    val subtitle: String,
    val kind: ProtocolKind,
    val alias: String? = null,
    val hint: String? = null,
    val primary: ProtocolItem,
    val secondary: ProtocolItem,
    val flagged: Boolean = false,
    val items: List<ProtocolItem>? = null,
    val parent: ProtocolItem? = null,
    val meta: ProtocolMeta? = null,
    val tags: Set<ProtocolTag>? = null,
    val enabled: Boolean? = null,
    val label: String? = null,
    val extras: Map<String, String>? = null,
    val note: String? = null,
    val visible: Boolean? = null,
) {
}
