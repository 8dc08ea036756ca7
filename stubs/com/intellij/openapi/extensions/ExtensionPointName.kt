// Stand-in for the host platform's extension point name (the host platform is not served by any registry).
// Names the extension point through which implementations of T are registered.
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(val name: String)
