package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

object RequestSerializers {
  /**
   * Returns the serializer that ClientDownloadInfo itself declares.
   */
  fun serializer(): KSerializer<ClientDownloadInfo> = ClientDownloadInfo.serializer()
}
