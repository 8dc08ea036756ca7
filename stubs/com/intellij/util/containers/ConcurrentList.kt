// Stand-in for the host platform's concurrent list type (the host platform is not served by any registry).
package com.intellij.util.containers

interface ConcurrentList<E> : MutableList<E>
