/*
 * Binds a message-bus subscription to a lifetime.
 */
package com.jetbrains.rd.platform.util

import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

/** Connects [handler] to [topic] while [lifetime] lives. */
fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  val disconnect = connect(topic, handler)
  // If the lifetime has already ended, the handler is disconnected right away rather than left
  // connected.
  if (!lifetime.onTerminationIfAlive(disconnect)) disconnect()
}
