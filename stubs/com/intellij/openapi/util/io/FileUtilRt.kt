// Stand-in for the host platform's file-name helpers (the host platform is not served by any registry).
package com.intellij.openapi.util.io

object FileUtilRt {
    /** The name without the part from its last dot on. */
    @JvmStatic
    fun getNameWithoutExtension(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot < 0) name else name.substring(0, dot)
    }

    /** The part after the last dot of [fileName], or "" when it has none. */
    @JvmStatic
    fun getExtension(fileName: String): String {
        val dot = fileName.lastIndexOf('.')
        return if (dot < 0) "" else fileName.substring(dot + 1)
    }
}
