/*
 * Supplies EventSerializer as a KSerializer<Event> through one shared holder.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

class EventSerializers private constructor() {
  companion object {
    /**
     * Sole instance, since the constructor is private.
     */
    val instance: EventSerializers = EventSerializers()
  }

  fun serializer(): KSerializer<Event> {
    return EventSerializer as KSerializer<Event>
  }
}
