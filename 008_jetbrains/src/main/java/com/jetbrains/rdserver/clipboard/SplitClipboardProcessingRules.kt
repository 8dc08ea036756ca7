/*
 * Converts between AWT Transferables and the ClipboardContent model in both directions. Outgoing,
 * text and file addresses are read through extractTransferDataOfType. Incoming, text comes back
 * together with only those files whose origin matches the caller.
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
  // Missing or unreadable text becomes an empty string, so the model always carries text.
  val text = extractTransferDataOfType<String>(content, DataFlavor.stringFlavor) ?: ""
  val paths = chooseUploadingCandidates(content)
  return ClipboardContent(text, paths, internal)
}

private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
  val sent = extractTransferDataOfType<List<RemoteFileAddress>>(content, remoteFileListDataFlavor)
  // A non-empty remote file list takes priority over local files, so forwarded content keeps its
  // existing origins.
  if (!(sent.isNullOrEmpty())) return sent

  val files = extractTransferDataOfType<List<File>>(content, DataFlavor.javaFileListFlavor) ?: emptyList()
  return files.map { toRemoteFileAddress(it.absolutePath) }
}

fun toRemoteFileAddress(localFilePath: String): RemoteFileAddress = RemoteFileAddress(localFilePath, if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client)

fun extractClipboardTransferableFromModel(model: ClipboardContent, acceptableOrigin: SplitIde): Transferable {
  val textTransferable = StringSelection(model.text)
  val filesToTransfer = model.remoteFiles.filter { it.origin == acceptableOrigin }

  // When no file matches the origin, only plain text is offered.
  if (filesToTransfer.isEmpty()) {
    return textTransferable
  }

  val fileTransferable = RemoteFileListTransferable(filesToTransfer)
  return CompoundTransferable(textTransferable, fileTransferable)
}

@RequiresEdt
inline fun <reified T> extractTransferDataOfType(content: Transferable?, flavor: DataFlavor): T? {
  return try {
    // Null content, an unsupported flavor or data of the wrong type all yield null rather than
    // throwing.
    if (content == null || !content.isDataFlavorSupported(flavor)) null else content.getTransferData(flavor) as? T
  }
  catch (_: UnsupportedFlavorException) {
    null
  }
  catch (_: IOException) {
    null
  }
}
