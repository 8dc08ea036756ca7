// Stand-in for the host platform's file helpers (the host platform is not served by any registry).
package com.intellij.openapi.util.io

import java.io.File

object FileUtil {
    /** A new empty file in the temp directory, deleted when the VM exits if [deleteOnExit]. */
    @JvmStatic
    fun createTempFile(prefix: String, suffix: String?, deleteOnExit: Boolean): File {
        val file = File.createTempFile(prefix.padEnd(3, '_'), suffix)
        if (deleteOnExit) file.deleteOnExit()
        return file
    }
}
