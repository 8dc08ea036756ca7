/*
 * Declares a registry that collects transport creators, filters them by TransportType, and has
 * them build transports within a caller-supplied Lifetime.
 */
package com.intellij.platform.split.connection.impl.transport.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.creators.TransportConnector as TransportCreator
import com.intellij.platform.split.connection.creators.TransportInfo as ConnectionHandle
import com.jetbrains.rd.util.lifetime.Lifetime

interface CreatorRegistry {
  /**
   * Suspends while building. The result type is nullable, and ConnectionHandle is the local alias
   * for TransportInfo.
   */
  suspend fun createTransports(lifetime: Lifetime): ConnectionHandle?

  fun addCreator(creator: TransportCreator)
  fun addCreators(creators: List<TransportCreator>)
  fun getCreatorsByType(transportType: TransportType): List<TransportCreator>
  fun getCreators(): List<TransportCreator>
}
