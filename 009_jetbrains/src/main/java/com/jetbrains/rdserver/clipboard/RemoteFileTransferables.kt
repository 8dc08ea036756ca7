package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.RemoteFileAddress
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** Flavor of a clipboard entry that carries a list of [RemoteFileAddress]. */
val remoteFileListDataFlavor: DataFlavor =
  DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Remote file list")

/** Clipboard entry holding remote files. */
class RemoteFileListTransferable(private val files: List<RemoteFileAddress>) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(remoteFileListDataFlavor)

  override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean = remoteFileListDataFlavor == flavor

  override fun getTransferData(flavor: DataFlavor?): Any {
    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
    return files
  }
}

/** Clipboard entry offering the flavors of all [parts]; the first part that supports a flavor answers it. */
class CompoundTransferable(private val parts: Array<Transferable>) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> = parts.flatMap { it.transferDataFlavors.asList() }.distinct().toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean = parts.any { it.isDataFlavorSupported(flavor) }

  override fun getTransferData(flavor: DataFlavor?): Any {
    val part = parts.firstOrNull { it.isDataFlavorSupported(flavor) } ?: throw UnsupportedFlavorException(flavor)
    return part.getTransferData(flavor)
  }
}

private val forbiddenFileNameChars = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")

/** Makes a file name segment received from the other end safe to use locally: no separators, no "." or "..". */
fun sanitiseRemoteFileNameSegment(segment: String): String {
  val cleaned = segment.replace(forbiddenFileNameChars, "_")
  return if (cleaned == "." || cleaned == "..") cleaned.replace('.', '_') else cleaned
}
