/*
 * Supplies SessionSerializer as a KSerializer<Session> through one shared holder.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

class SessionSerializers private constructor() {
  companion object {
    /**
     * Sole instance, since the constructor is private.
     */
    val instance: SessionSerializers = SessionSerializers()
  }

  fun serializer(): KSerializer<Session> {
    return SessionSerializer as KSerializer<Session>
  }
}
