package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * A named capability (platform, component, feature, permission or tag) that session and connection
 * descriptors list in their sets; written as its name.
 */
@Serializable
@JvmInline
value class Capability(val name: String)
