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

/**
 * Loads clipboard data into CWM model, adds remote files
 * (files pointing to the local file system of the IDE that initiated the copy-paste)
 * @param internal If clipboard content copied from the current JBclient/IDE
 */
fun wrapClipboardTransferableIntoModel(content: Transferable?, internal: Boolean): ClipboardContent {
  val text =
    extractTransferDataOfType<String>(content, DataFlavor.stringFlavor)

  val files = chooseUploadingCandidates(content)

  return ClipboardContent(text ?: "", files, internal)
}

/**
 * Gets Remote/Local file path from clipboard data.
 * Priority: remote > local
 */
private fun chooseUploadingCandidates(content: Transferable?): List<RemoteFileAddress> {
  @Suppress("UNCHECKED_CAST")
  val rawRemoteFiles =
    extractTransferDataOfType<List<RemoteFileAddress>>(content, remoteFileListDataFlavor)

  if (!rawRemoteFiles.isNullOrEmpty()) {
    return rawRemoteFiles
  }

  @Suppress("UNCHECKED_CAST")
  val localFiles =
    extractTransferDataOfType<List<File>>(content, DataFlavor.javaFileListFlavor)

  return (localFiles ?: emptyList()).map { toRemoteFileAddress(it.absolutePath) }
}

fun extractClipboardTransferableFromModel(model: ClipboardContent, acceptableOrigin: SplitIde): Transferable {
  val textTransferable = StringSelection(model.text)

  val fileTransferable = model.remoteFiles.filter { it.origin == acceptableOrigin }.run {
    if (isEmpty()) {
      return@run null
    }
    RemoteFileListTransferable(this)
  }

  if (fileTransferable == null) {
    return textTransferable
  }

  return CompoundTransferable(arrayOf(textTransferable, fileTransferable))
}

/**
 * Returns the clipboard data for [flavor] if it is present and of type [T], otherwise null.
 */
@RequiresEdt
inline fun <reified T> extractTransferDataOfType(content: Transferable?, flavor: DataFlavor): T? {
  if (content == null || !content.isDataFlavorSupported(flavor)) {
    return null
  }

  return try {
    content.getTransferData(flavor) as? T
  }
  catch (e: UnsupportedFlavorException) {
    null
  }
  catch (e: IOException) {
    null
  }
}

fun toRemoteFileAddress(localFilePath: String): RemoteFileAddress {
  val origin = if (AppMode.isRemoteDevHost()) SplitIde.Host else SplitIde.Client

  return RemoteFileAddress(localFilePath, origin)
}
