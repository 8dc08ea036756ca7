// Stand-in for the host platform's collection factory (the host platform is not served by any registry).
package com.intellij.util.containers

import java.util.concurrent.CopyOnWriteArrayList

object ContainerUtil {
    @JvmStatic
    fun <T> createConcurrentList(): ConcurrentList<T> = CopyOnWriteConcurrentList()

    private class CopyOnWriteConcurrentList<T>(
        private val list: CopyOnWriteArrayList<T> = CopyOnWriteArrayList(),
    ) : ConcurrentList<T>, MutableList<T> by list
}
