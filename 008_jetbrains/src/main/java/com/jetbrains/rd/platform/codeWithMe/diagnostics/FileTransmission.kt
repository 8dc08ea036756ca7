package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.ide.model.FileTransmissionRequest
import java.io.File
import java.util.concurrent.CompletableFuture

/** Moves files between the two sides of a session. */
interface FileTransmission {
    /** Offers [file] under [request]; completes when the other side has received it. */
    fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit>

    /** Asks for the file offered under [request]; completes with a local temp copy. */
    fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File>

    /** Fetches the file at [remoteFileSystemIndependentPath] on the other side; null if it cannot. */
    suspend fun fetchFile(remoteFileSystemIndependentPath: String): File?
}
