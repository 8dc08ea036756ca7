// Stand-in for the host platform's "show file in the file manager" action (the host platform is not served by any registry).
package com.intellij.ide.actions

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import java.io.File

class RevealFileAction {
    companion object {
        /** Opens the folder holding [file] in the system file manager, where the desktop allows it. */
        @JvmStatic
        fun openFile(file: File) {
            val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
            if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) desktop.open(file.absoluteFile.parentFile)
            else Logger.getInstance(RevealFileAction::class.java).info("Cannot open a file manager; file is at $file")
        }
    }
}
