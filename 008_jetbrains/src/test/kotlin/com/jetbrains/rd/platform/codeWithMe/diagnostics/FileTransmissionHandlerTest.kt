/*
 * Runs FileTransmissionHandler as both sender and receiver over one FileTransmissionModel, whose
 * protocol delivers on a single-threaded scheduler. The tests cover a chunked transfer that
 * succeeds, a sender whose file does not exist, and an experimental receive whose session is
 * removed before the last chunk. Each test uses its own request uuid. cleanUp ends the shared
 * lifetime and deletes the temp directory.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class FileTransmissionHandlerTest {
    private val lifetime = LifetimeDefinition()
    private val dir = Files.createTempDirectory("transmission").toFile()
    // Both sides share one model, as the protocol mirrors it; its signals deliver on the protocol's thread.
    private val model = FileTransmissionModel.create(lifetime, Protocol("test", Serializers(), Identities(IdKind.Client), lifetime,
                                                                        SingleThreadScheduler(lifetime, "protocol")))
    private val receiver = FileTransmissionHandler(lifetime, model)
    private val sender = FileTransmissionHandler(lifetime, model)

    @AfterTest
    fun cleanUp() {
        lifetime.terminate()
        dir.deleteRecursively()
    }

    @Test
    fun `a file sent in chunks arrives with the same bytes`() {
        // At 1 KB per chunk, the 3000 bytes take three chunks, so the receiver must join several
        // of them.
        model.chunkSizeKB.set(1)
        // A fixed seed gives the same bytes on every run.
        val bytes = Random(7).nextBytes(3000)
        val file = File(dir, "idea.log.zip").apply { writeBytes(bytes) }
        val request = FileTransmissionRequest("idea.log.zip", "1")

        // The send starts first; the receive then waits up to ten seconds for the whole file.
        val sent = sender.sendFileAsync(file, request)
        val received = receiver.receiveFileAsync(request).get(10, TimeUnit.SECONDS)

        // The sender's future is checked only after the receiver has the file.
        sent.get(10, TimeUnit.SECONDS)
        assertContentEquals(bytes, received.readBytes())
        received.delete()
    }

    @Test
    fun `a file the sender cannot read fails both sides`() {
        val request = FileTransmissionRequest("missing.txt", "2")

        val sent = sender.sendFileAsync(File(dir, "missing.txt"), request)
        val received = receiver.receiveFileAsync(request)

        // The receiver's failure must carry an IllegalStateException as its cause. The sender only
        // has to fail in some way.
        assertIs<IllegalStateException>(assertFailsWith<ExecutionException> { received.get(10, TimeUnit.SECONDS) }.cause)
        assertFailsWith<ExecutionException> { sent.get(10, TimeUnit.SECONDS) }
    }

    @Test
    fun `an experimental receive fails when its session ends before the last chunk`() {
        // Turns on the mode whose receive is cut short when its session disappears.
        model.experimentalMode.set(true)
        val request = FileTransmissionRequest("idea.log.zip", "3")

        val received = receiver.receiveFileAsync(request)
        // The session is removed on the protocol's scheduler thread, where the model's signals are
        // delivered. The pending receive is then expected to end cancelled.
        model.protocolOrThrow.scheduler.queue { model.sessions.remove(request) }

        assertFailsWith<CancellationException> { received.get(10, TimeUnit.SECONDS) }
    }
}
