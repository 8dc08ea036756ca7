package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

object StateSerializers {
  /**
   * Returns the serializer that SessionInfo itself declares.
   */
  fun serializer(): KSerializer<SessionInfo> = SessionInfo.serializer()
}
