/*
 * Converts between AWT clipboard contents and the ClipboardContent model, which holds text plus
 * file addresses tagged with the side they came from. Wrapping reads the string flavor, then takes
 * file entries from remoteFileListDataFlavor or, failing that, the local file list. Unwrapping
 * keeps only files from one origin and combines them with the text.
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

internal fun wrapClipboardTransferableIntoModel(content: Transferable?, internal: Boolean): ClipboardContent {
    val rawText = if (content != null && content.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        val result = try {
            val any = content.getTransferData(DataFlavor.stringFlavor)
            any as? String
        } catch (_: UnsupportedFlavorException) {
            null
        } catch (_: IOException) {
            null
        }
        result
    }
    else null

    // Absent or unreadable text becomes an empty string, so the model's text is never null.
    val text = rawText ?: ""
    val remoteFiles = chooseUploadingCandidates(content)
    return ClipboardContent(text, remoteFiles, internal)
}

private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
    val explicitList: List<RemoteFileAddress>? = extractTransferDataOfType(content, remoteFileListDataFlavor)
    // An empty explicit list counts as absent, so the local file list is tried next.
    if (explicitList != null && explicitList.isNotEmpty()) {
        return explicitList
    }
    val files: List<File> = extractTransferDataOfType(content, DataFlavor.javaFileListFlavor) ?: emptyList()
    return files.map { file ->  toRemoteFileAddress(file.absolutePath) }
}

internal fun toRemoteFileAddress(localFilePath: String): RemoteFileAddress {
    // Local paths are tagged with this process's side: Host in remote-dev host mode, otherwise
    // Client.
    val currentEnd = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client
    return RemoteFileAddress(localFilePath, currentEnd)
}

internal fun extractClipboardTransferableFromModel(model: ClipboardContent, acceptableOrigin: SplitIde): Transferable  {
    val stringContent = StringSelection(model.text)
    // For example, with acceptableOrigin Host, entries tagged Client are dropped.
    val acceptableFileList = model.remoteFiles.filter { it.origin == acceptableOrigin }
    // With no matching files, only plain text is offered.
    if (acceptableFileList.isEmpty()) {
        return stringContent
    }
    return CompoundTransferable(stringContent, RemoteFileListTransferable(acceptableFileList))
}

@RequiresEdt
internal inline fun <reified T> extractTransferDataOfType(content: Transferable?, flavor: DataFlavor): T?
{
    if (content != null && content.isDataFlavorSupported(flavor)) {
        val result = try {
            val any = content.getTransferData(flavor)
            // A value of another type, or a read failure below, yields null instead of throwing.
            any as? T
        } catch (_: UnsupportedFlavorException) {
            null
        } catch (_: IOException) {
            null
        }
        return result
    }
    return null
}
