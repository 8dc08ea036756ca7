package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

object StateSerializers {
  /**
   * Returns the SessionInfo serializer, which SessionInfoDescriptors supplies rather than this
   * object.
   */
  fun serializer(): KSerializer<SessionInfo> = SessionInfoDescriptors.serializer
}
