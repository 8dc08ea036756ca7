/*
 * Exposes the Event serializer held by EventHolder through one accessor.
 */
package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

object EventSerializers {
  fun serializer(): KSerializer<Event> = EventHolder.serializer
}
