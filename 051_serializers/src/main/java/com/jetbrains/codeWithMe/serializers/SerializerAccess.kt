package com.jetbrains.codeWithMe.serializers

import kotlinx.serialization.KSerializer

object SerializerAccess {

    fun getSerializer(): KSerializer<Role> {
        return RoleSerializer
    }

}
