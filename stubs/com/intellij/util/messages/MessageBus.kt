// Stand-in for the host platform's message bus (the host platform is not served by any registry).
// A topic names a listener interface; a publisher of a topic calls every listener connected to it.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
  private val listeners = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  /** Connects [handler] to [topic]; the returned action disconnects it. */
  fun <L : Any> connect(topic: Topic<L>, handler: L): () -> Unit {
    val entry = topic to handler
    listeners.add(entry)
    return { listeners.remove(entry) }
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      for ((t, handler) in listeners) if (t === topic) method.invoke(handler, *(args ?: emptyArray()))
      null
    })
}
