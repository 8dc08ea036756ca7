/*
 * Tests the conversion between clipboard transferables and ClipboardContent in both directions,
 * plus the cleaning of remote file name segments. Wrapping takes the text and the files: local
 * files become Client addresses, and remote files already on the clipboard take precedence.
 * Unwrapping keeps only the files of the origin passed in, and offers the remote file flavor only
 * when some file is kept.
 */
package com.jetbrains.rdserver.clipboard

import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.RemoteFileAddress
import com.jetbrains.rd.ide.model.SplitIde
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SplitClipboardProcessingRulesTest {
  /**
   * Offers a Java file list and a string, answering "copied" for the string flavor and the files
   * for every other flavor.
   */
  private class FileListTransferable(private val files: List<File>) : Transferable {
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor?) = flavor in transferDataFlavors
    override fun getTransferData(flavor: DataFlavor?): Any =
      if (flavor == DataFlavor.stringFlavor) "copied" else files
  }

  @Test
  fun `copied text and local files are wrapped into the model`() {
    val file = File("/tmp/some/a.txt")
    val model = wrapClipboardTransferableIntoModel(FileListTransferable(listOf(file)), internal = true)
    assertEquals("copied", model.text)
    // A local java.io.File becomes an address with its absolute path and the Client origin.
    assertEquals(listOf(RemoteFileAddress(file.absolutePath, SplitIde.Client)), model.remoteFiles)
    assertTrue(model.internal)
  }

  @Test
  fun `remote files already on the clipboard win over local files`() {
    val remote = listOf(RemoteFileAddress("/host/b.txt", SplitIde.Host))
    // The local file list comes first in the compound, yet the remote list is expected in the
    // model.
    val content = CompoundTransferable(arrayOf(FileListTransferable(listOf(File("/tmp/a"))), RemoteFileListTransferable(remote)))
    assertEquals(remote, wrapClipboardTransferableIntoModel(content, internal = false).remoteFiles)
  }

  @Test
  fun `null or text-only clipboard gives empty text or no files`() {
    val empty = wrapClipboardTransferableIntoModel(null, internal = false)
    // A null transferable yields empty text and no files.
    assertEquals("", empty.text)
    assertTrue(empty.remoteFiles.isEmpty())
    assertTrue(wrapClipboardTransferableIntoModel(StringSelection("x"), false).remoteFiles.isEmpty())
  }

  @Test
  fun `model is unpacked with only the files of the accepted origin`() {
    val host = RemoteFileAddress("/host/b.txt", SplitIde.Host)
    val model = ClipboardContent("t", listOf(host, RemoteFileAddress("/client/c.txt", SplitIde.Client)), false)
    val transferable = extractClipboardTransferableFromModel(model, SplitIde.Host)
    assertEquals("t", transferable.getTransferData(DataFlavor.stringFlavor))
    // The Client entry is dropped because only Host files were accepted.
    assertEquals(listOf(host), transferable.getTransferData(remoteFileListDataFlavor))

    val textOnly = extractClipboardTransferableFromModel(ClipboardContent("t", listOf(host), false), SplitIde.Client)
    // No file matches the Client origin, so the remote file flavor is left out.
    assertFalse(textOnly.isDataFlavorSupported(remoteFileListDataFlavor))
  }

  @Test
  fun `remote file name segments lose separators and dot names`() {
    // Both slashes become underscores; the result is not exactly "..", so its dots stay.
    assertEquals(".._etc_passwd", sanitiseRemoteFileNameSegment("../etc/passwd"))
    // A lone "." has each dot replaced, giving "_".
    assertEquals("_", sanitiseRemoteFileNameSegment(".").let { it })
    // A backslash counts as a separator and becomes an underscore.
    assertEquals("a_b", sanitiseRemoteFileNameSegment("a\\b"))
    assertEquals("report", sanitiseRemoteFileNameSegment("report"))
  }
}
