/*
 * Moves files in chunks over an rd protocol model. The side that wants a file stores a future and
 * adds a session keyed by the request, and the side holding the file streams its bytes into that
 * session once the session shows up. Every session added to the model's map goes through
 * onSessionAdded, which matches it against the pending receive or send futures. It then picks the
 * ack-per-chunk path or the experimental windowed path, based on the model's experimentalMode flag
 * at that moment. Callers' futures complete when the last chunk arrives, or fail on errors or when
 * the session ends. A companion string table supplies the log and error texts.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdserver.clipboard.sanitiseRemoteFileNameSegment
import kotlinx.coroutines.future.await
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * Callers fill both maps before a session exists, and onSessionAdded drains them; the constructor
 * lifetime bounds the sessions view and the remote fetch calls.
 */
class FileTransmissionHandler(private val lifetime: Lifetime, private val transmissionModel: FileTransmissionModel) : FileTransmission {
    // Pending transfers keyed by request; an entry is consumed when the matching session appears.
    private val filesToReceive = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>>()
    /**
     * Holds the source file and the caller's future for each outgoing request until a session for
     * that request appears; a session found in neither map is logged as an error and ignored.
     */
    private val filesToSend = ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>>()

    /**
     * Read anew each time a session starts, so a change on the model affects only sessions started
     * afterwards; a null or unset value selects the classic path.
     */
    private val isExperimentalMode: Boolean
        get() = transmissionModel.experimentalMode.valueOrNull == true

    /**
     * Size in bytes of the classic read buffer, and so of the largest chunk: the KB value defaults
     * to 512 and is clamped to 1..1024, so 512 gives 524,288 bytes and 4096 is cut to 1024, giving
     * 1,048,576.
     */
    private val chunkSize: Int
        get() = (transmissionModel.chunkSizeKB.valueOrNull ?: 512)
                .coerceIn(1, 1024) * 1024

    /**
     * Experimental packet size in bytes, with the same clamp as chunkSize and a default of 16 KB,
     * which is 16,384 bytes.
     */
    private val packetSize: Int
        get() = (transmissionModel.packetSizeKB.valueOrNull ?: 16)
                .coerceIn(1, 1024) * 1024

    /**
     * Flow-control window in bytes for the experimental path: the KB value defaults to 1024, is
     * clamped to 128..16384 and multiplied as a Long, so the default is 1,048,576 and a value of
     * 64 becomes 131,072. The sender pauses once more than this is unacknowledged, and the
     * receiver acks after half of it.
     */
    private val ackSize: Long
        get() = (transmissionModel.ackSizeKB.valueOrNull ?: 1024)
                .coerceIn(128, 16 * 1024) * 1024L

    /**
     * Created on first use and shared by every experimental send and receive of this handler: core
     * size 0, at most one thread that exits after one idle minute, and an unbounded queue. Tasks
     * therefore run one at a time in submission order, which keeps chunk writes, packet reads and
     * the final close in sequence.
     */
    private val ioScheduler: IScheduler by lazy {
        ThreadPoolExecutor(
            0, 1, 1, TimeUnit.MINUTES, LinkedBlockingQueue()
        ).asRdScheduler(ExecutionOrder.Sequential)
    }

    init {
        // Calls onSessionAdded for each session entry, both those this side adds in
        // receiveFileAsync and those added for files this side sends; each callback gets a
        // lifetime bound to that entry.
        transmissionModel.sessions.view(lifetime) { sessionLt, request, session ->
            onSessionAdded(sessionLt, request, session)
        }
    }

    /**
     * Only registers the file: no session is created here, and the transfer starts when a session
     * for the same request appears in the model, since onSessionAdded matches sessions only
     * against entries already stored.
     */
    override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
        // toInt keeps the low 32 bits of the literal; this one key is passed to every decodeString
        // call in the method.
        val key = 115307221253813L.toInt()
        LOG.info("${decodeString(-234222090 - 28038, -234222090 - 28174, key)}${request.name} ${request.uuid}${decodeString(-234222090 - 28037, 234222090 + 7612, key)}$file${decodeString(-234222090 - 28024, -234222090 - 17052, key)}")
        // handleAsync attaches logging that runs asynchronously after completion and whose own
        // future is discarded; the caller gets the original future, which the send path completes
        // or fails.
        return CompletableFuture<Unit>().also { future ->
            future.handleAsync { _, exception ->
                val handlerKey = 112577500259520L.toInt()
                // exception is non-null both for failures and for cancellation of the future.
                if (exception != null) {
                    LOG.warn("${decodeString(-2112455190 - 965, -2112455190 - 24914, handlerKey)}${request.name} ${request.uuid}${decodeString(-2112455190 - 966, -2112455190 - 17651, handlerKey)}${exception.message}", exception)
                } else {
                    LOG.info("${decodeString(-2112455190 - 959, -2112455190 - 28428, handlerKey)}${request.name} ${request.uuid}${decodeString(-2112455190 - 960, -2112455190 - 3869, handlerKey)}")
                }
            }
            filesToSend[request] = Pair(file, future)
        }
    }

    /**
     * Unlike sending, the receiving side creates the session itself, and adding it is what lets a
     * handler holding this request in filesToSend begin streaming.
     */
    override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
        val key = 4497420696662L.toInt()
        LOG.info("${decodeString(-589946070 - -16245, -589946070 - 1881, key)}${request.name}${decodeString(-589946070 - -16244, 589946070 + 1642, key)}")
        return CompletableFuture<File>().also { future ->
            future.handleAsync { file, exception ->
                val handlerKey = 124746606467049L.toInt()
                if (exception != null) {
                    LOG.warn("${decodeString(718656810 - 19498, -718656810 - -1712, handlerKey)}${request.name} ${request.uuid}${decodeString(718656810 - 19497, 718656810 - 14538, handlerKey)}${exception.message}", exception)
                } else {
                    LOG.info("${decodeString(718656810 - 19492, 718656810 + 7386, handlerKey)}${request.name} ${request.uuid}")
                }
            }

            // Both writes run on the protocol scheduler, and the future is stored before the
            // session is added, so the sessions view, firing onSessionAdded for the new entry,
            // already finds it in filesToReceive.
            transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
                filesToReceive[request] = future
                transmissionModel.sessions[request] = FileTransmissionSession()
            }
        }
    }

    /**
     * Turns cancellation of the wait into a null result after clearing the session and the pending
     * future; any other failure from receiveFileAsync propagates to the caller.
     */
    suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
        return try {
            receiveFileAsync(request).await()
        }
        catch (cancellationException: CancellationException) {
            cleanUpTransmissionMetadata(request)
            null
        }
    }

    /**
     * Asks the peer through the fetchFile call to prepare the path, then waits for the file on the
     * returned request. Returns null when no request comes back or the transfer fails; on both
     * success and failure the session entry and pending future are cleared.
     */
    override suspend fun fetchFile(remoteFileSystemIndependentPath: String): File? {
        val key = 84237583465351L.toInt()
        val request = transmissionModel.fetchFile.startSuspending(lifetime, remoteFileSystemIndependentPath)
        // A null request means no transfer was set up, so there is nothing to clean.
        if (request == null) {
            Logger.getInstance(FileTransmissionHandler::class.java).warn(decodeString(-389880490, 389896911, key) + remoteFileSystemIndependentPath + decodeString(-389880489, -389875713, key))
            return null
        }

        // runCatching also catches cancellation of this coroutine, so a cancelled fetch ends in
        // cleanup and a null result instead of propagating.
        val result = runCatching { receiveFileAsync(request).await() }

        result.onFailure { exception ->
            // cleanup transmission data upon failure
            Logger.getInstance(FileTransmissionHandler::class.java).debug(decodeString(-389880502, -389891044, key) + remoteFileSystemIndependentPath, exception)
            cleanUpTransmissionMetadata(request)
        }

        // onSuccess returns the same Result, so getOrNull yields the file or null after whichever
        // handler applies has run.
        return result.onSuccess { f ->
            Logger.getInstance(FileTransmissionHandler::class.java).debug(decodeString(-389880492, -389889247, key) + remoteFileSystemIndependentPath + decodeString(-389880491, 389900436, key) + f)
            // cleanup transmission data upon success
            cleanUpTransmissionMetadata(request)
        }.getOrNull()
    }

    /**
     * The sessions map entry is removed through the protocol scheduler, while the pending future
     * is dropped at once from the calling thread; removing an absent request changes nothing.
     */
    private fun cleanUpTransmissionMetadata(request: FileTransmissionRequest) {
        transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
            transmissionModel.sessions.remove(request)
        }
        filesToReceive.remove(request)
    }

    /**
     * Dispatch point for every new session: a pending receive is checked first, then a pending
     * send, and both maps are consumed with remove, so each request is handled by at most one
     * session callback.
     */
    private fun onSessionAdded(sessionLt: Lifetime, request: FileTransmissionRequest, session: FileTransmissionSession) {
        val onFileReceived = filesToReceive.remove(request)
        if (onFileReceived != null) {
            // Both sides need the same experimentalMode, because the classic receiver waits for an
            // eof flag while the experimental sender marks the end with an empty chunk whose eof
            // is false.
            if (isExperimentalMode) {
                handleReceiveExperimental(sessionLt, session, request, onFileReceived)
            } else {
                handleReceive(sessionLt, session, request, onFileReceived)
            }
            return
        }

        // Neither map knows the request, for example after it was already cleaned up; the session
        // is logged and left alone.
        val (fileToSend, onFileSent) = filesToSend.remove(request) ?: run {
            val key = 27982816507762L.toInt()
            LOG.error(decodeString(-1104565848, 1104576399, key) + request.name + decodeString(-1104565845, -1104574986, key) + request.uuid)
            return
        }

        if (isExperimentalMode) {
            handleSendExperimental(sessionLt, session, fileToSend, onFileSent)
        } else {
            handleSend(sessionLt, session, request, fileToSend, onFileSent)
        }
    }

    /**
     * Classic stop-and-wait sending: one chunk is fired now and one more for each ack from the
     * receiver, so at most one chunk is outstanding. The input stream is tied to the session
     * lifetime and is closed when the session ends, even if the file was not fully read.
     */
    private fun handleSend(sessionLt: Lifetime, session: FileTransmissionSession, request: FileTransmissionRequest, fileToSend: File, onFileSent: CompletableFuture<Unit>) {
        // A failure to open the file is reported into the session as an eof chunk carrying the
        // error and fails onFileSent; no stream exists yet, hence the empty cleanup.
        val inputStream = catchAndTerminateSession(session, onFileSent, {
            FileInputStream(fileToSend).also { sessionLt.onTermination(it) }
        }) { // nop cleanup for case when opening a stream itself has failed
        } ?: return  // error occurred
        // The buffer is reused for every read, and sendNext copies out only the bytes read, so no
        // chunk shares this array.
        val buffer = ByteArray(chunkSize)

        // If the first read already hit the end or failed, no ack listener is installed.
        val morePending = sendNext(inputStream, buffer, session, onFileSent)
        if (morePending) {
            // The receiver acks every non-eof chunk but not the eof chunk, so after sendNext
            // reports the end no further ack arrives to call it again.
            session.ack.advise(sessionLt) {
                sendNext(inputStream, buffer, session, onFileSent)
            }
        }

        // Debug trace for the end of the session, whatever the outcome.
        sessionLt.onTermination {
            val key = 67735304930758L.toInt()
            LOG.debug(decodeString(624286410 + 91, -624286410 - -21586, key) + request + decodeString(624286410 + 90, -624286410 - -19435, key) + fileToSend)
        }
    }

    /**
     * Classic receiving: each chunk is appended to a temp file on the protocol's background
     * scheduler. A non-eof chunk is answered with an ack that makes the sender read the next one,
     * and the eof chunk completes or fails the caller's future and removes the session.
     */
    private fun handleReceive(sessionLt: Lifetime, session: FileTransmissionSession, request: FileTransmissionRequest, onFileReceived: CompletableFuture<File>) {
        // The sanitised remote name becomes the temp-file prefix; the last argument true asks
        // FileUtil to delete the file when the JVM exits.
        val tempFile: File = FileUtil.createTempFile(sanitiseFileName(request.name), decodeString(-1534504402, 1534512564, 76907218898159L.toInt()), true)
        val os = FileOutputStream(tempFile)
        session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) { chunk ->
            val key = 133921031218315L.toInt()
            // The eof chunk's bytes are written too; the senders in this class put an empty array
            // in it.
            os.write(chunk.bytes)
            if (chunk.eof) {
                val error = chunk.error
                LOG.debug(decodeString(344058750 - 12563, -344058750 - -13466, key) + error)
                // Error text on the eof chunk means the sender failed: the partial file is deleted
                // and the future fails with that text.
                if (error == null) {
                    onFileReceived.complete(tempFile)
                }
                else {
                    // Deletion is handed to a separate async task, and any exception it throws is
                    // swallowed by catch.
                    CompletableFuture.runAsync {
                        catch { tempFile.delete() }
                    }
                    onFileReceived.completeExceptionally(IllegalStateException(decodeString(344058750 - 12562, -344058750 - -228, key) + error))
                }

                // Drops the session from the model map whether the file arrived or failed.
                transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
                    transmissionModel.sessions.remove(request)
                }
            }
            else {
                // This ack is what drives the classic sender's next read.
                session.ack.fire(Unit)
            }
        }

        // Runs when the session ends, including after a normal finish; completeExceptionally has
        // no effect on a future that already completed, so only unfinished transfers end up
        // cancelled.
        sessionLt.onTerminationOrNowSafe {
            LOG.debug(decodeString(-598989900 - -10954, 598989900 + 3839, 56488008847512L.toInt()) + request)
            catch { os.close() }
            onFileReceived.completeExceptionally(CancellationException())
        }
    }

    /**
     * Sanitises the base name and the extension separately and joins them with nothing in between;
     * FileUtilRt.getExtension returns the text after the last dot without the dot.
     */
    private fun sanitiseFileName(receivedFileName: String): String {
        val (name, extension) = FileUtilRt.getNameWithoutExtension(receivedFileName) to FileUtilRt.getExtension(receivedFileName)
        return sanitiseRemoteFileNameSegment(name) + sanitiseRemoteFileNameSegment(extension)
    }

    /**
     * Windowed sending: packets are read and fired on ioScheduler without waiting for per-packet
     * acks. Sending pauses while more than ackSize bytes are unacknowledged and resumes when the
     * receiver raises ackLength. Only an IOException from opening the file is reported into the
     * session.
     */
    private fun handleSendExperimental(sessionLt: Lifetime, session: FileTransmissionSession, fileToSend: File, onFileSent: CompletableFuture<Unit>) {
        val inputStream = catchAndTerminateSessionExperimental(session, onFileSent) {
            FileInputStream(fileToSend)
        } ?: return  // error occurred

        // The stream is closed when the session lifetime ends, so an abandoned transfer releases
        // the file.
        sessionLt.onTermination(inputStream)
        val buffer = ByteArray(packetSize)
        // sentLength counts the bytes fired so far; ackPending records that sending stopped at the
        // window limit, and it is also the lock that guards that decision.
        val sentLength = LongRefHolder()
        val ackPending = BooleanRefHolder()
        // The receiver sets ackLength. A new value restarts sending only if sending had paused;
        // otherwise the invokeLater loop is already scheduling packets, and calling again would
        // start a second chain running alongside it.
        session.ackLength.advise(sessionLt) {
            if (synchronized(ackPending) { ackPending.value }) {
                sendPacketIfPossible(ackPending, sentLength, session, this, inputStream, buffer, onFileSent)
            }
        }
        // First window check: with sentLength at 0 nothing is unacknowledged, so a packet is
        // queued at once.
        sendPacketIfPossible(ackPending, sentLength, session, this, inputStream, buffer, onFileSent)
    }

    /**
     * Experimental receiving on ioScheduler: bytes are appended to a temp file and counted, and
     * ackLength is raised once half the window has arrived since the last ack. An empty chunk
     * marks the end; its error text, if any, decides between completing with the file and failing
     * after deleting it.
     */
    private fun handleReceiveExperimental(sessionLt: Lifetime, session: FileTransmissionSession, request: FileTransmissionRequest, onFileReceived: CompletableFuture<File>) {
        // An IOException from creating the temp file or opening its stream removes the session and
        // fails the future, and the return stops setup before any listener is installed.
        val tempFile: File = catchAndReportFailure(onFileReceived, this, request) {
            FileUtil.createTempFile(sanitiseFileName(request.name), decodeString(755487480 + 593, -755487480 - -4711, 24106895936420L.toInt()), true)
        } ?: return
        val os = catchAndReportFailure(onFileReceived, this, request) {
            FileOutputStream(tempFile)
        } ?: return
        val receivedLength = LongRefHolder()

        session.chunk.adviseOn(sessionLt, ioScheduler) { chunk ->
            val bytes = chunk.bytes
            // An empty chunk ends the transfer whatever its eof flag, matching sendPacket and
            // catchAndTerminateSessionExperimental, which both fire an empty chunk with eof false.
            if (bytes.isEmpty()) {
                // The stream is closed before the file is handed out; if closing fails, the future
                // has already been failed and the session removal queued.
                catchAndReportFailure(onFileReceived, this, request) {
                    os.close()
                } ?: return@adviseOn

                // This only queues the removal onto the protocol scheduler, so the entry may still
                // be present when the future completes below.
                terminateSession(this, request)

                val error = chunk.error
                if (error == null) {
                    onFileReceived.complete(tempFile)
                } else {
                    catch { tempFile.delete() }
                    onFileReceived.completeExceptionally(IllegalStateException(decodeString(365685300 - 675, -365685300 - -18428, 125567298189666L.toInt()) + error))
                }
                return@adviseOn
            }

            catchAndReportFailure(onFileReceived, this, request) {
                os.write(bytes)
            } ?: return@adviseOn
            receivedLength.value += bytes.size.toLong()

            // Acks once at least half the window is unacknowledged. With the default ackSize of
            // 1,048,576 and 16,384-byte packets, the 32nd packet brings receivedLength to 524,288
            // and sets ackLength, and the next ack follows at 1,048,576. An unset ackLength counts
            // as 0.
            if (receivedLength.value - session.ackLength.valueOrDefault(0L) >= ackSize / 2) {
                session.ackLength.set(receivedLength.value)
            }
        }

        // queued behind the chunks, so a file completed by the last chunk stays completed
        sessionLt.onTerminationOrNowSafe {
            ioScheduler.queue {
                catch { os.close() }
                onFileReceived.completeExceptionally(CancellationException())
            }
        }
    }

    /**
     * Mutable boxes that let the listener and the scheduled tasks of one transfer share a counter
     * or flag; BooleanRefHolder also serves as the monitor for the send-window check.
     */
    private class LongRefHolder { var value: Long = 0 }

    private class BooleanRefHolder { var value: Boolean = false }

    /**
     * Calls [block]; if it throws, calls [closeStream], terminates the session, completes [onFileSent] exceptionally and returns `null`.
     */
    private inline fun <T> catchAndTerminateSession(session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>, block: () -> T, closeStream: () -> Unit): T? {
        try {
            return block()
        }
        catch (exception: Throwable) {
            // closeStream runs first, so the file handle is released before the session is told
            // about the failure.
            closeStream()
            // The error text sent is the exception class name, a table string and the message; eof
            // true lets a classic receiver finish and fail its future.
            session.chunk.fire(FileTransmissionChunk(ByteArray(0), eof = true, "${exception.javaClass.name}${decodeString(-300635427, -300629910, 27062889575429L.toInt())}${exception.message}"))
            onFileSent.completeExceptionally(exception)
            return null
        }
    }

    /**
     * Experimental counterpart: only IOException is caught, so other throwables propagate. The
     * failure goes out as an empty chunk with eof false, which the experimental receiver treats as
     * the end and fails on its error text. Closing any stream is left to the callers.
     */
    private inline fun <T> catchAndTerminateSessionExperimental(session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>, block: () -> T): T? {
        try {
            return block()
        } catch (ioException: IOException) {
            session.chunk.fire(FileTransmissionChunk(ByteArray(0), eof = false, ioException.toString()))
            onFileSent.completeExceptionally(ioException)
            return null
        }
    }

    /**
     * Sends the next chunk.
     * @return true if the file has more data to send, false if nothing else should be sent.
     */
    private fun sendNext(inputStream: FileInputStream, buffer: ByteArray, session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>): Boolean {
        // Returns false on failure as well, since a null from catchAndTerminateSession maps to
        // false; the cleanup lambda then closes the stream.
        return catchAndTerminateSession(session, onFileSent, {
            val read = inputStream.read(buffer)
            // A negative read means end of file: an empty eof chunk tells the receiver to finish,
            // the stream is closed and the send future completes.
            if (read < 0) {
                session.chunk.fire(FileTransmissionChunk(ByteArray(0), eof = true, error = null))
                catch { inputStream.close() }
                onFileSent.complete(Unit)
                return@catchAndTerminateSession false
            }

            // Arrays.copyOf trims to the bytes read, so a final 1,000-byte read into a
            // 524,288-byte buffer gives a 1,000-byte chunk, and it gives the chunk its own array
            // because the next read refills the buffer.
            session.chunk.fire(FileTransmissionChunk(Arrays.copyOf(buffer, read), eof = false, error = null))
            true
        }) {
            catch { inputStream.close() }
        } ?: false
    }

    /**
     * Reads and fires one packet and adds its size to sentLength. At end of file it fires the
     * empty end marker and completes onFileSent, leaving the stream for sendPacketIfPossible to
     * close. An IOException makes it return false after the failure chunk has gone out.
     */
    private fun sendPacket(inputStream: FileInputStream, buffer: ByteArray, session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>, sentLength: LongRefHolder): Boolean {
        return catchAndTerminateSessionExperimental(session, onFileSent) {
            val read = inputStream.read(buffer)
            if (read < 0) {
                session.chunk.fire(FileTransmissionChunk(ByteArray(0), eof = false, null))
                onFileSent.complete(Unit)
                return@catchAndTerminateSessionExperimental false
            }
            session.chunk.fire(FileTransmissionChunk(Arrays.copyOf(buffer, read), eof = false, null))
            sentLength.value += read.toLong()
            true
        } ?: false
    }

    /**
     * Checks the window, then queues one packet read on ioScheduler; when data remains, the check
     * is repeated from a later EDT task, so each step re-reads ackLength. Example with defaults:
     * after 64 packets sentLength is 1,048,576, which equals ackSize and is not greater, so a 65th
     * is sent. At 1,064,960 with ackLength still 0, ackPending is set and sending stops until an
     * ack arrives.
     */
    private fun sendPacketIfPossible(ackPending: BooleanRefHolder, sentLength: LongRefHolder, session: FileTransmissionSession, handler: FileTransmissionHandler, inputStream: FileInputStream, buffer: ByteArray, onFileSent: CompletableFuture<Unit>) {
        // The flag is written under the same lock the ackLength listener reads it with, so an ack
        // arriving right after a pause sees pending true and restarts sending.
        synchronized(ackPending) {
            val unackedLength = sentLength.value - session.ackLength.valueOrDefault(0L)
            ackPending.value = unackedLength > handler.ackSize
            if (ackPending.value) return
        }
        handler.ioScheduler.queue {
            val morePending = sendPacket(inputStream, buffer, session, onFileSent, sentLength)
            if (morePending) {
                // the next packet is scheduled as a separate task
                SwingUtilities.invokeLater {
                    sendPacketIfPossible(ackPending, sentLength, session, handler, inputStream, buffer, onFileSent)
                }
            } else {
                catch { inputStream.close() }
            }
        }
    }

    /**
     * queue defers the removal onto the protocol scheduler even when the caller is already on it;
     * the callers here run on ioScheduler.
     */
    private fun terminateSession(handler: FileTransmissionHandler, request: FileTransmissionRequest) {
        handler.transmissionModel.protocolOrThrow.scheduler.queue {
            handler.transmissionModel.sessions.remove(request)
        }
    }

    /**
     * Receive-side guard: an IOException from block removes the session and fails onFileReceived,
     * and the null result makes callers stop; other exceptions are not caught.
     */
    private inline fun <R> catchAndReportFailure(onFileReceived: CompletableFuture<File>, handler: FileTransmissionHandler, request: FileTransmissionRequest, block: () -> R): R? {
        return try {
            block()
        } catch (ioException: IOException) {
            terminateSession(handler, request)

            onFileReceived.completeExceptionally(ioException)
            null
        }
    }

    /**
     * Holds the string table for log and error messages: init unpacks the entries, and
     * decodeString turns one into text on first request and caches it.
     */
    private companion object {
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        // Unpacks the encoded string table from two blocks of length-prefixed segments.
        init {
            // 49 slots are filled in order by the loop; any slot it does not reach stays null, and
            // decodeString handles null slots.
            val strings = arrayOfNulls<String>(49)
            var count = 0
            var data = ""
            var dataLength = data.length
            // A block's first segment has a fixed length, 8 in the first block and 5 in the
            // second; each later segment's length is the char code stored just before it, which
            // the offset++ at the top of the loop steps over.
            var segmentLength = 8
            var offset = -1
            var mask = 97
            var secondBlock = false
            while (dataLength > 0) { // an empty table leaves the entries empty
                offset++
                val chars = data.substring(offset, offset + segmentLength).toCharArray()
                var position = 0
                do {
                    // Each char is XORed with mask xor a salt that cycles through seven values by
                    // position, so position 7 reuses the salt of position 0.
                    val salt = when (position % 7) {
                        0 -> 69
                        1 -> 35
                        2 -> 88
                        3 -> 119
                        4 -> 116
                        5 -> 118
                        else -> 64
                    }
                    chars[position] = (chars[position].code xor (mask xor salt)).toChar()
                    position++
                } while (position < chars.size)
                strings[count++] = String(chars).intern()
                offset += segmentLength
                // If the block has more data, read the next length and continue; otherwise switch
                // once to the second block with its own data, starting length and mask, and stop
                // after that block.
                if (offset < dataLength) {
                    segmentLength = data[offset].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                dataLength = data.length
                segmentLength = 5
                offset = -1
                mask = 107
                secondBlock = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(49)
        }

        // Decodes the table entry selected by id and key, caching the result.
        private fun decodeString(id: Int, seed: Int, key: Int): String {
            // The slot index is id xor key xor a fixed constant, keeping the low 16 bits; each
            // slot is computed once and cached in decodedStrings.
            val index = (id xor key xor 0xffffdec3.toInt()) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                // The low byte of the first char selects a shift from this 256-case table.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 226
                    1 -> 216
                    2 -> 42
                    3 -> 22
                    4 -> 188
                    5 -> 134
                    6 -> 163
                    7 -> 245
                    8 -> 181
                    9 -> 44
                    10 -> 167
                    11 -> 241
                    12 -> 98
                    13 -> 211
                    14 -> 217
                    15 -> 242
                    16 -> 221
                    17 -> 9
                    18 -> 72
                    19 -> 159
                    20 -> 124
                    21 -> 129
                    22 -> 185
                    23 -> 79
                    24 -> 206
                    25 -> 54
                    26 -> 80
                    27 -> 121
                    28 -> 71
                    29 -> 20
                    30 -> 15
                    31 -> 64
                    32 -> 139
                    33 -> 175
                    34 -> 41
                    35 -> 218
                    36 -> 138
                    37 -> 189
                    38 -> 111
                    39 -> 247
                    40 -> 66
                    41 -> 202
                    42 -> 47
                    43 -> 117
                    44 -> 233
                    45 -> 46
                    46 -> 169
                    47 -> 1
                    48 -> 30
                    49 -> 40
                    50 -> 225
                    51 -> 101
                    52 -> 36
                    53 -> 39
                    54 -> 113
                    55 -> 148
                    56 -> 252
                    57 -> 128
                    58 -> 21
                    59 -> 131
                    60 -> 192
                    61 -> 136
                    62 -> 240
                    63 -> 126
                    64 -> 99
                    65 -> 50
                    66 -> 199
                    67 -> 238
                    68 -> 194
                    69 -> 120
                    70 -> 70
                    71 -> 32
                    72 -> 237
                    73 -> 140
                    74 -> 207
                    75 -> 62
                    76 -> 28
                    77 -> 6
                    78 -> 49
                    79 -> 236
                    80 -> 201
                    81 -> 110
                    82 -> 97
                    83 -> 195
                    84 -> 85
                    85 -> 214
                    86 -> 170
                    87 -> 197
                    88 -> 10
                    89 -> 100
                    90 -> 186
                    91 -> 229
                    92 -> 81
                    93 -> 172
                    94 -> 210
                    95 -> 254
                    96 -> 200
                    97 -> 146
                    98 -> 116
                    99 -> 33
                    100 -> 45
                    101 -> 118
                    102 -> 96
                    103 -> 27
                    104 -> 37
                    105 -> 132
                    106 -> 141
                    107 -> 87
                    108 -> 25
                    109 -> 8
                    110 -> 205
                    111 -> 4
                    112 -> 122
                    113 -> 16
                    114 -> 190
                    115 -> 165
                    116 -> 250
                    117 -> 11
                    118 -> 178
                    119 -> 58
                    120 -> 215
                    121 -> 92
                    122 -> 123
                    123 -> 24
                    124 -> 59
                    125 -> 109
                    126 -> 107
                    127 -> 153
                    128 -> 184
                    129 -> 231
                    130 -> 105
                    131 -> 19
                    132 -> 209
                    133 -> 176
                    134 -> 243
                    135 -> 104
                    136 -> 177
                    137 -> 137
                    138 -> 222
                    139 -> 103
                    140 -> 93
                    141 -> 187
                    142 -> 65
                    143 -> 166
                    144 -> 51
                    145 -> 17
                    146 -> 251
                    147 -> 161
                    148 -> 61
                    149 -> 162
                    150 -> 227
                    151 -> 144
                    152 -> 213
                    153 -> 193
                    154 -> 147
                    155 -> 168
                    156 -> 75
                    157 -> 102
                    158 -> 95
                    159 -> 142
                    160 -> 179
                    161 -> 224
                    162 -> 212
                    163 -> 78
                    164 -> 88
                    165 -> 191
                    166 -> 35
                    167 -> 244
                    168 -> 0
                    169 -> 223
                    170 -> 2
                    171 -> 130
                    172 -> 3
                    173 -> 220
                    174 -> 84
                    175 -> 112
                    176 -> 230
                    177 -> 239
                    178 -> 56
                    179 -> 249
                    180 -> 151
                    181 -> 68
                    182 -> 149
                    183 -> 106
                    184 -> 208
                    185 -> 171
                    186 -> 60
                    187 -> 76
                    188 -> 82
                    189 -> 48
                    190 -> 180
                    191 -> 52
                    192 -> 127
                    193 -> 203
                    194 -> 145
                    195 -> 248
                    196 -> 34
                    197 -> 235
                    198 -> 156
                    199 -> 108
                    200 -> 89
                    201 -> 133
                    202 -> 154
                    203 -> 86
                    204 -> 150
                    205 -> 5
                    206 -> 57
                    207 -> 198
                    208 -> 183
                    209 -> 219
                    210 -> 74
                    211 -> 69
                    212 -> 253
                    213 -> 63
                    214 -> 255
                    215 -> 14
                    216 -> 158
                    217 -> 234
                    218 -> 164
                    219 -> 173
                    220 -> 182
                    221 -> 23
                    222 -> 204
                    223 -> 228
                    224 -> 143
                    225 -> 26
                    226 -> 196
                    227 -> 12
                    228 -> 114
                    229 -> 53
                    230 -> 31
                    231 -> 115
                    232 -> 91
                    233 -> 232
                    234 -> 43
                    235 -> 38
                    236 -> 125
                    237 -> 7
                    238 -> 94
                    239 -> 83
                    240 -> 160
                    241 -> 157
                    242 -> 29
                    243 -> 152
                    244 -> 13
                    245 -> 77
                    246 -> 155
                    247 -> 119
                    248 -> 55
                    249 -> 67
                    250 -> 135
                    251 -> 246
                    252 -> 174
                    253 -> 18
                    254 -> 90
                    else -> 73
                }
                // Two 8-bit starting keys come from seed xor key, one from its low byte and one
                // from its second byte, each minus the shift and wrapped into 0..255; for example,
                // a byte of 10 with a shift of 30 gives -20 and then 236.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each char is XORed, its
                // key is rotated right by 3 within 8 bits and XORed with the new char, so each
                // char depends on all earlier chars of the same parity.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // Interned and cached, so later calls for the same index return the same instance
                // without decoding again.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
