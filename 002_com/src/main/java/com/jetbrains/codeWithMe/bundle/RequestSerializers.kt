package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

object RequestSerializers {
  /**
   * Returns the ClientDownloadInfo serializer, which RequestHolder supplies rather than this
   * object.
   */
  fun serializer(): KSerializer<ClientDownloadInfo> = RequestHolder.serializer
}
