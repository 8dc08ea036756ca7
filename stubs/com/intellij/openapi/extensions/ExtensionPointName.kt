// Stand-in for the host platform's extension point name (the host platform is not served by any registry).
// Names the extension point through which implementations of T are registered; it keeps the extensions
// that the host registered under it (from the plug-ins' descriptors), in order.
package com.intellij.openapi.extensions

import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
    private val extensions = CopyOnWriteArrayList<T>()

    val extensionList: List<T> get() = extensions

    fun registerExtension(extension: T) {
        extensions.add(extension)
    }
}
