/*
 * Returns the kotlinx.serialization serializer for Capability, imported here as Role.
 */
package com.jetbrains.codeWithMe.serializers

import com.jetbrains.codeWithMe.session.Capability as Role
import kotlinx.serialization.KSerializer

object SerializerAccess {

    fun getSerializer(): KSerializer<Role> {
        return Role.serializer()
    }

}
