package com.jetbrains.rd.ide.model

/** Which end of a split session a file lives on. */
enum class SplitIde { Host, Client }

/** A file path on the file system of the [origin] end. */
data class RemoteFileAddress(val path: String, val origin: SplitIde)

/** Clipboard text plus the files copied with it; [internal] tells whether it was copied inside this IDE. */
data class ClipboardContent(val text: String, val remoteFiles: List<RemoteFileAddress>, val internal: Boolean)
