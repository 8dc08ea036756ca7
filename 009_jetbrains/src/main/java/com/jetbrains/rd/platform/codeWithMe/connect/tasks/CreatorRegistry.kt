/*
 * Declares a registry of TransportConnector creators that callers add one at a time or in bulk,
 * list in full, filter by transport endpoint, or await under a Lifetime.
 */
package com.jetbrains.rd.platform.codeWithMe.connect.tasks

import com.jetbrains.rd.platform.codeWithMe.transport.TransportEndpoint
import com.jetbrains.rd.util.lifetime.Lifetime

interface CreatorRegistry {
  fun getCreatorsFor(transportType: TransportEndpoint): List<TransportConnector>
  public val creators: List<TransportConnector>
  /**
   * The result is nullable, so callers must handle a null TransportInfo.
   */
  public suspend  fun awaitCreators(lifetime: Lifetime): TransportInfo?
  public fun addCreators(creators: List<TransportConnector>)
  fun addCreator(creator: TransportConnector)
}
