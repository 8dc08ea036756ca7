/*
 * Serializable session connection settings: host, credentials, database, schema, capability roles
 * and optional tags.
 */
package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.session.Capability as Role
import com.jetbrains.codeWithMe.session.Capability as Tag
import kotlinx.serialization.Serializable

/**
 * Role and Tag both alias Capability; tags may be omitted and then defaults to null.
 */
@Serializable
data class SessionConfig(val host: String, val username: String, val password: String, val database: String, val schema: String, val roles: Set<Role>, val tags: List<Tag>? = null)
