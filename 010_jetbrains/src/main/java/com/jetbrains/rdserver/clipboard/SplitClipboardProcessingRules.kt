/*
 * Converts between AWT clipboard Transferables and the ClipboardContent model passed between the
 * split IDE's host and client. Outgoing content carries its text plus file addresses, taken from a
 * remote file list if present or else from local files tagged with the current side. Incoming
 * models become a plain text selection, combined with a remote file list when addresses from the
 * accepted origin exist. Every read goes through extractTransferDataOfType, which turns absent,
 * unsupported or failing data into null.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.idea.AppMode
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException

fun wrapClipboardTransferableIntoModel(content: Transferable?, internal: Boolean): ClipboardContent {
    // Missing or non-string text becomes an empty string, so the model always has text.
    val text = extractTransferDataOfType<String>(content, DataFlavor.stringFlavor) ?: ""
    return ClipboardContent(text, chooseUploadingCandidates(content), internal)
}

private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
    val remoteFiles = extractTransferDataOfType<List<RemoteFileAddress>>(content, remoteFileListDataFlavor)
    // An empty remote list is treated like none and falls through to local files.
    if (!remoteFiles.isNullOrEmpty()) {
        return remoteFiles
    }

    // No remote file list in the clipboard: fall back to local files
    val files = extractTransferDataOfType<List<File>>(content, DataFlavor.javaFileListFlavor) ?: emptyList()
    return files.map { toRemoteFileAddress(it.absolutePath) }
}

fun toRemoteFileAddress(localFilePath: String): RemoteFileAddress {
    // Tags the path with the side this process runs on: Host in remote-dev host mode, otherwise
    // Client.
    val ide = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client
    return RemoteFileAddress(localFilePath, ide)
}

fun extractClipboardTransferableFromModel(model: ClipboardContent, acceptableOrigin: SplitIde): Transferable {
    val selection = StringSelection(model.text)
    // Keeps only addresses from acceptableOrigin; with none left, only the text selection is
    // returned.
    val remoteFiles = model.remoteFiles
        .filter { it.origin == acceptableOrigin }
        .takeIf { it.isNotEmpty() }
        ?: return selection
    val transferable = RemoteFileListTransferable(remoteFiles)
    return CompoundTransferable(arrayOf(selection, transferable))
}

@RequiresEdt
inline fun <reified T> extractTransferDataOfType(content: Transferable?, flavor: DataFlavor): T? {
    if (content == null || !content.isDataFlavorSupported(flavor)) {
        return null
    }
    return try {
        // Because of erasure, as? checks only the outer type, such as List, not its elements.
        content.getTransferData(flavor) as? T
    }
    catch (e: UnsupportedFlavorException) {
        null
    }
    catch (e: IOException) {
        null
    }
}
