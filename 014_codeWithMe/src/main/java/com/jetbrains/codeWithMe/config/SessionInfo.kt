/*
 * Holds a serializable session record made of a name and two optional endpoints, compared and
 * hashed over all three fields.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.lobby.HideableString as Endpoint

import kotlinx.serialization.Serializable

@Serializable
public data class SessionInfo(
    val name: String,
    val primary: Endpoint? = null,
    val secondary: Endpoint? = null
) {
    /**
     * Folds the fields with multiplier 31, counting a null endpoint as 0, so records equal under
     * equals always hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = result * 31 + (primary?.hashCode() ?: 0)
        result = result * 31 + (secondary?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        return this === other
                || other is SessionInfo
                && (this.name == other.name
                && this.primary == other.primary
                && this.secondary == other.secondary)
    }
}
