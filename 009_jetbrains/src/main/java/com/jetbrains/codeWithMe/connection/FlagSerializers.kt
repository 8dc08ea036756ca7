/*
 * Hands out the ArtifactSpec serializer and forwards an enabled flag to ArtifactSpec.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object FlagSerializers {
  /**
   * Stores nothing itself; each read and write goes straight to ArtifactSpec.
   */
  var isEnabled: Boolean
    get() = ArtifactSpec.getEnabled()
    set(value) {
      ArtifactSpec.setEnabled(value)
    }

  fun serializer(): KSerializer<ArtifactSpec> {
    return ArtifactSerializer.serializer
  }
}
