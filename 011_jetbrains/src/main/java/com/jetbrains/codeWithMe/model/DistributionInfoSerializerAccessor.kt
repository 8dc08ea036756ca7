/*
 * Returns the shared DistributionInfoSerializer object, typed as a KSerializer for
 * DistributionInfo, through a plain function call.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

object DistributionInfoSerializerAccessor {
  fun serializer(): KSerializer<DistributionInfo> = DistributionInfoSerializer
}
