/*
 * Serializable pair of a name and an optional value, defaulting to null.
 */
package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.Serializable

@Serializable
public data class StringPair(override val name: String, override val value: String? = null) : Keyed
{
	// The serialization plugin adds the generated serializer() to this companion.
	public companion object
}
