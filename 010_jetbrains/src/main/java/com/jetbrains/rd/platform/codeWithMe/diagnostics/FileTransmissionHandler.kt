/*
 * Moves files between the two ends of an rd protocol connection through FileTransmissionModel
 * sessions. Transfers run either chunk by chunk with one ack per chunk or, when experimentalMode
 * is true, as a packet stream limited by an acknowledged byte count. A caller registers first:
 * sendFileAsync parks a file and its future in filesToSend, and receiveFileAsync parks a future in
 * filesToReceive and adds a session to the model's sessions map. The sessions view in init matches
 * each new session against those two maps and starts the matching send or receive handler, which
 * stops when the session is removed and its lifetime ends. Futures carry the outcome, and a
 * companion object decodes and caches the log and error texts.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.platform.codeWithMe.transport.ActiveCounter
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rdserver.clipboard.sanitiseRemoteFileNameSegment
import kotlinx.coroutines.future.await
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref

private val LOG = logger<FileTransmissionHandler>()

/**
 * The sessions view and fetchFile calls are bound to lifetime. Both maps are keyed by request, so
 * registering an equal request again replaces the earlier entry.
 */
class FileTransmissionHandler(private val lifetime: Lifetime, private val transmissionModel: FileTransmissionModel) : FileTransmission {
  // Futures waiting for an incoming file. The sessions view removes an entry when its session
  // appears; cleanUpTransmissionMetadata removes any entry the view has not yet consumed.
  private val filesToReceive = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>>()
  // Files parked by sendFileAsync, each with the future to complete once the file is sent. The
  // first session for a request consumes its entry.
  private val filesToSend = ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>>()
  // Runs at most one worker thread, which exits after a minute idle, and executes tasks one at a
  // time in queue order. Experimental sending reads on it and experimental receiving writes on it,
  // so writes and the final close never overlap. Created on first use.
  private val ioScheduler by lazy {
    ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, LinkedBlockingQueue<Runnable>()).asRdScheduler(ExecutionOrder.Sequential)
  }

  // Read when each session starts, so a change affects only later sessions. Both ends must agree,
  // because the two modes mark the end of a file differently.
  private fun isExperimentalMode() = transmissionModel.experimentalMode.valueOrNull == true
  // Sizes are read from the model on every access and clamped in KB before scaling. An unset
  // chunkSizeKB gives 512 * 1024 = 524288 bytes, and 5000 is clamped to 1024, giving 1048576.
  private val chunkSize get() = (transmissionModel.chunkSizeKB.valueOrNull ?: 512).coerceIn(1, 1024) * 1024
  private val packetSize get() = (transmissionModel.packetSizeKB.valueOrNull ?: 16).coerceIn(1, 1024) * 1024
  // Long, to match the Long byte counters it is compared with. A value of 64 is raised to the 128
  // KB floor, giving 131072 bytes.
  private val ackSize get() = (transmissionModel.ackSizeKB.valueOrNull ?: 1024).coerceIn(128, 16384) * 1024L

  init {
    val token = FileTransmissionService.token()

    // view calls back for each session already in the map and for each one added later, with a
    // lifetime that ends when the entry is removed. A request found in neither map is logged and
    // ignored.
    transmissionModel.sessions.view(lifetime) { sessionLt, request, session ->
      filesToReceive.remove(request)?.let {
        if (isExperimentalMode()) {
          handleReceiveExperimental(sessionLt, session, request, it)
        } else {
          handleReceive(sessionLt, session, request, it)
        }
        return@view
      }

      // Any other session must be one the remote side opened for a file parked by sendFileAsync.
      // Removing the entry makes each parked file go out at most once.
      val (fileToSend, onFileSent) = filesToSend.remove(request) ?: run {
        LOG.error(decryptString(11538826, 11548531, 140286528350890L.toInt()) + request.name +
                  decryptString(11538825, -11564403, 140286528350890L.toInt()) + request.uuid)
        return@view
      }

      if (isExperimentalMode()) {
        handleSendExperimental(sessionLt, session, fileToSend, onFileSent)
      } else {
        handleSend(sessionLt, session, request, fileToSend, onFileSent)
      }
    }

    // Counts this handler in ActiveCounter only when the service had no token at construction;
    // fetchFile reads that count afterwards.
    if (token == null) {
      var count = ActiveCounter.getCount()
      count++
      ActiveCounter.setCount(count)
    }
  }

  // Stop-and-wait sending: one chunk of up to chunkSize bytes goes out, and each ack from the
  // receiver triggers the next read, so at most one chunk is unacknowledged. The stream is closed
  // at end of file and also when the session lifetime ends.
  private fun handleSend(sessionLt: Lifetime, session: FileTransmissionSession,
                         request: FileTransmissionRequest, fileToSend: File, onFileSent: CompletableFuture<Unit>) {
    // A failure to open is reported to the receiver as an error chunk and fails onFileSent. The
    // close lambda is empty because no stream exists yet.
    val inputStream = handleSendCatchAndTerminateSession(session, onFileSent, { FileInputStream(fileToSend).also { sessionLt.onTermination(it) } }) { }
                      ?: return

    // One buffer is reused for every read; handleSendSendNext copies out only the bytes read.
    val buffer = ByteArray(chunkSize)
    val hasMoreToTransfer = handleSendSendNext(inputStream, buffer, session, onFileSent)
    // An empty file ends on the first read, so no ack handler is added.
    if (hasMoreToTransfer) {
      session.ack.advise(sessionLt) {
        handleSendSendNext(inputStream, buffer, session, onFileSent)
      }
    }

    sessionLt.onTermination {
      LOG.debug(decryptString(1917484889, -1917470031, 51859352585280L.toInt()) + request +
                decryptString(1917484888, -1917460830, 51859352585280L.toInt()) + fileToSend)
    }
  }

  // Receiving side of the stop-and-wait mode. Each non-final chunk is appended to a temp file and
  // answered with an ack, and the chunk with eof set ends the transfer.
  private fun handleReceive(sessionLt: Lifetime, session: FileTransmissionSession, request: FileTransmissionRequest, onFileReceived: CompletableFuture<File>) {
    val temporaryFile = FileUtil.createTempFile(sanitiseFileName(request.name),
                                                decryptString(-1536916873, 1536897226, 40774882621772L.toInt()), true)
    val temporaryFileOutputStream = FileOutputStream(temporaryFile)

    // Chunks are handled on the protocol's background scheduler rather than the protocol thread.
    session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) {
      // The eof chunk's bytes are written too, although the senders here always send that chunk
      // empty.
      temporaryFileOutputStream.write(it.bytes)
      if (it.eof) {
        val error = it.error
        LOG.debug(decryptString(1866092978, 1866092579, 104906442287784L.toInt()) + error)
        // An error text means the sender failed. The partial file is deleted on a pool thread and
        // the future fails with that text.
        if (error != null) {
          CompletableFuture.runAsync {
            try {
              temporaryFile.delete()
            } catch (e: Throwable) {
              RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
                decryptString(-1439912138, -1439924018, 28813495686161L.toInt()) + "${e::class.java.name} ${e.message}", e)
            }
          }
          onFileReceived.completeExceptionally(
            IllegalStateException(decryptString(1866092981, 1866082964, 104906442287784L.toInt()) + error))
        } else {
          onFileReceived.complete(temporaryFile)
        }
        // Removing the session ends sessionLt, which closes the output stream. The
        // CancellationException completion registered below then has no effect, because the future
        // is already done.
        transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
          transmissionModel.sessions.remove(request)
        }
      } else {
        // Asks the sender for the next chunk.
        session.ack.fire(Unit)
      }
    }

    // Runs however the session ends. If the transfer already finished, the future keeps its
    // result; otherwise the waiter sees CancellationException.
    sessionLt.onTerminationOrNowSafe {
      LOG.debug(decryptString(855142278, -855132297, 5859190510746L.toInt()) + request)
      try {
        temporaryFileOutputStream.close()
      } catch (e: Throwable) {
        RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
          decryptString(855142333, 855130181, 5859190510746L.toInt()) + "${e::class.java.name} ${e.message}", e)
      }
      onFileReceived.completeExceptionally(CancellationException())
    }
  }

  // Only registers the file. Nothing is sent until a session for an equal request reaches the
  // sessions view, and that must happen after this call or the session is logged and dropped.
  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
    LOG.info(decryptString(180127274, 180127284, 99669191228693L.toInt()) + request.name + " " + request.uuid +
             decryptString(180127275, -180126632, 99669191228693L.toInt()) + file +
             decryptString(180127268, 180144022, 99669191228693L.toInt()))

    val onFileSent = CompletableFuture<Unit>()

    // Logging only. handleAsync runs it after completion, and its returned stage is ignored, so
    // callers still see the original outcome.
    onFileSent.handleAsync { _, throwable ->
      if (throwable != null)
        LOG.warn(decryptString(-939377761, -939374783, 49751961780352L.toInt()) + request.name + " " + request.uuid +
                 decryptString(-939377762, 939377666, 49751961780352L.toInt()) + throwable.message, throwable)
      else
        LOG.info(decryptString(-939377775, -939388861, 49751961780352L.toInt()) + request.name + " " + request.uuid +
                 decryptString(-939377776, 939363564, 49751961780352L.toInt()))
    }

    filesToSend[request] = file to onFileSent

    return onFileSent
  }

  // This side creates the session itself; the sessions view then finds the future in
  // filesToReceive and starts the receive handler.
  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
    LOG.info(decryptString(330628019, 330625669, 43370910351488L.toInt()) + request.name +
             decryptString(330628018, 330624724, 43370910351488L.toInt()))

    val receivedUuid = CompletableFuture<File>()
    receivedUuid.handleAsync { _, throwable ->
      LOG.run {
        if (throwable != null) {
          warn(decryptString(-974086591, -974088395, 126365553714514L.toInt()) + request.name + " " + request.uuid +
               decryptString(-974086592, 974064002, 126365553714514L.toInt()) + throwable.message, throwable)
        } else {
          info(decryptString(-974086585, 974068130, 126365553714514L.toInt()) + request.name + " " + request.uuid)
        }
      }
    }

    // Both writes run on the protocol scheduler in this order. The future must be in
    // filesToReceive before the session is added, because adding it can run the view callback,
    // which would otherwise log the request as unknown.
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      filesToReceive[request] = receivedUuid
      transmissionModel.sessions[request] = FileTransmissionSession()
    }
    return receivedUuid
  }

  // Turns a cancelled transfer into null and removes the leftover session and future. Cancellation
  // covers a session that ended early and, since Kotlin's CancellationException is this type, a
  // cancelled awaiting coroutine. Other failures propagate.
  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
    return try {
      receiveFileAsync(request).await()
    } catch (e: CancellationException) {
      cleanUpTransmissionMetadata(request)
      null
    }
  }

  // Asks the remote side for a file by path. The remote answers with a request or null, and the
  // file then arrives through the normal receive path. runCatching turns every failure, including
  // cancellation, into null after cleanup.
  override suspend fun fetchFile(remoteFileSystemIndependentPath: String): File? {
    val request = transmissionModel.fetchFile.startSuspending(lifetime, remoteFileSystemIndependentPath)
    var result: File? = null
    if (request != null) {
      result = runCatching { receiveFileAsync(request).await() }
        .onSuccess { file ->
          thisLogger().debug(decryptString(2132099782, 2132112653, 88938019895791L.toInt()) + remoteFileSystemIndependentPath +
                             decryptString(2132099783, -2132088196, 88938019895791L.toInt()) + file)
          cleanUpTransmissionMetadata(request)
        }.onFailure { error ->
          thisLogger().debug(decryptString(2132099800, -2132092174, 88938019895791L.toInt()) + remoteFileSystemIndependentPath, error)
          cleanUpTransmissionMetadata(request)
        }.getOrNull()
    } else {
      thisLogger().warn(decryptString(2132099780, 2132086177, 88938019895791L.toInt()) + remoteFileSystemIndependentPath +
                        decryptString(2132099781, 2132084424, 88938019895791L.toInt()))
    }

    if (ActiveCounter.getCount() == 0) FileTransmissionService.setToken("")

    return result
  }

  // Removing the session ends its lifetime, which closes the receive stream. The map removal
  // covers a future the view has not yet consumed.
  private fun cleanUpTransmissionMetadata(request: FileTransmissionRequest) {
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue { transmissionModel.sessions.remove(request) }
    filesToReceive.remove(request)
  }

  // Returns true while more data may follow. It returns false at end of file or after a failure,
  // which handleSendCatchAndTerminateSession has already reported.
  private fun handleSendSendNext(inputStream: FileInputStream, buffer: ByteArray,
                                 session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>): Boolean {
    return handleSendCatchAndTerminateSession(session, onFileSent, {
      val bytesRead = inputStream.read(buffer)
      // End of file: an empty chunk with eof set tells the receiver to finish.
      if (bytesRead < 0) {
        session.chunk.fire(FileTransmissionChunk(ByteArray(0), true, null))
        try {
          inputStream.close()
        } catch (e: Throwable) {
          RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
            decryptString(-1627932633, 1627943092, 5405735895810L.toInt()) + "${e::class.java.name} ${e.message}", e)
        }
        onFileSent.complete(Unit)
        return@handleSendCatchAndTerminateSession false
      } else {
        // The buffer is reused by the next read, so each chunk gets its own array of exactly
        // bytesRead bytes. A 1300-byte file with 512 KB chunks goes out as one 1300-byte chunk
        // followed by the empty eof chunk.
        session.chunk.fire(FileTransmissionChunk(buffer.copyOf(bytesRead), false, null))
        return@handleSendCatchAndTerminateSession true
      }
    }) {
      try {
        inputStream.close()
      } catch (e: Throwable) {
        RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
          decryptString(1481241353, 1481235697, 2526921984046L.toInt()) + "${e::class.java.name} ${e.message}", e)
      }
    } ?: false
  }

  // Wraps one send step. On any Throwable it closes the stream, sends the receiver an empty eof
  // chunk carrying the exception class and message, fails onFileSent and returns null, which
  // callers treat as an ended transfer.
  private fun <R> handleSendCatchAndTerminateSession(session: FileTransmissionSession, onFileSent: CompletableFuture<Unit>,
                                                     block: () -> R, closeStream: () -> Unit): R? {
    return try {
      block()
    } catch (e: Throwable) {
      closeStream()
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), true,
                                               e::class.java.name + decryptString(1436163298, -1436178280, 125285632206784L.toInt()) + e.message))

      onFileSent.completeExceptionally(e)
      null
    }
  }

  // Splits the name at the extension and sanitises each part separately. The two parts are joined
  // with no separator between them.
  private fun sanitiseFileName(receivedFileName: String): String {
    val receivedNameWithoutExt = FileUtilRt.getNameWithoutExtension(receivedFileName)
    val receivedExt = FileUtilRt.getExtension(receivedFileName)

    return "${sanitiseRemoteFileNameSegment(receivedNameWithoutExt)}${sanitiseRemoteFileNameSegment(receivedExt)}"
  }

  // Windowed sending: packets of packetSize bytes are read on ioScheduler while the bytes sent
  // beyond the receiver's ackLength stay within ackSize. Each ackLength change can resume a
  // stalled sender.
  private fun handleSendExperimental(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    fileToSend: File,
    onFileSent: CompletableFuture<Unit>
  ) {
    val inputStream =
      handleSendExperimentalCatchAndTerminateSession(session, onFileSent) { FileInputStream(fileToSend) } ?: return
    sessionLt.onTermination(inputStream)

    val buffer = ByteArray(packetSize)
    // Per-session mutable state. ackPending also serves as the lock around the window check.
    val sentLength = Ref.LongRef()
    val ackPending = Ref.BooleanRef()

    // Acts only if the sender had stopped; while it is still running, the send loop reads the new
    // ackLength on its next check.
    session.ackLength.advise(sessionLt) { _ ->
      if (synchronized(ackPending) { ackPending.element })
        handleSendExperimentalSendPacketIfPossible(ackPending, sentLength, session, this, inputStream, buffer, onFileSent)
    }

    // Sends the first packet.
    handleSendExperimentalSendPacketIfPossible(ackPending, sentLength, session, this, inputStream, buffer, onFileSent)
  }

  // Checks under the lock whether the window has room. If it does, one read-and-send is queued on
  // ioScheduler, and a successful send schedules the next check on the Swing event thread. With
  // defaults of 16384-byte packets and ackSize 1048576 and no ack, sending continues while sent
  // minus acked is at most 1048576, so 65 packets (1064960 bytes) go out before ackPending becomes
  // true.
  private fun handleSendExperimentalSendPacketIfPossible(
    ackPending: Ref.BooleanRef,
    sentLength: Ref.LongRef,
    session: FileTransmissionSession,
    this0: FileTransmissionHandler,
    inputStream: FileInputStream,
    buffer: ByteArray,
    onFileSent: CompletableFuture<Unit>
  ): Unit = synchronized(ackPending) {
    ackPending.element =
      sentLength.element - (session.ackLength.valueOrDefault(0L)) > this0.ackSize
    if (!ackPending.element) {
      this0.ioScheduler.queue {
        if (handleSendExperimentalSendPacket(inputStream, buffer, session, onFileSent, sentLength)) {
          SwingUtilities.invokeLater {
            handleSendExperimentalSendPacketIfPossible(
              ackPending,
              sentLength,
              session,
              this0,
              inputStream,
              buffer,
              onFileSent
            )
          }
        } else {
          // Reached at end of file and after an IOException; in both cases the stream is no longer
          // needed.
          try {
            inputStream.close()
          } catch (e: Throwable) {
            RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
              decryptString(1107067692, 1107078356, 118898686752779L.toInt()) + "${e::class.java.name} ${e.message}", e)
          }
        }
      }
    }
  }

  // Returns true after sending a packet, and false at end of file or after an IOException.
  // sentLength grows only by bytes actually sent.
  private fun handleSendExperimentalSendPacket(
    inputStream: FileInputStream,
    buffer: ByteArray,
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>,
    sentLength: Ref.LongRef
  ): Boolean =
    handleSendExperimentalCatchAndTerminateSession(session, onFileSent, {
      val bytesRead = inputStream.read(buffer)
      if (bytesRead < 0) {
        // In this mode end of file is an empty chunk with eof left false; the receiver checks only
        // that the bytes are empty.
        session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, null))
        onFileSent.complete(Unit)
        false
      } else {
        session.chunk.fire(FileTransmissionChunk(buffer.copyOf(bytesRead), false, null))
        sentLength.element += bytesRead
        true
      }
    }) ?: false

  // Catches only IOException, unlike the stop-and-wait helper. The error chunk is empty with eof
  // false, which the receiver treats as the end while reading its error text. Other exceptions
  // propagate to the caller.
  private fun <R> handleSendExperimentalCatchAndTerminateSession(
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>,
    block: () -> R
  ): R? =
    try {
      block()
    } catch (e: IOException) {
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, e.toString()))
      onFileSent.completeExceptionally(e)
      null
    }

  // Receiving side of the windowed mode. Chunks are written on ioScheduler in arrival order, the
  // received length is reported back to the sender through ackLength, and an empty chunk ends the
  // transfer.
  private fun handleReceiveExperimental(
    sessionLt: Lifetime, session: FileTransmissionSession,
    request: FileTransmissionRequest, onFileReceived: CompletableFuture<File>
  ) {
    // An IOException while creating the file or opening the stream removes the session and fails
    // the future, and the method returns without subscribing.
    val tempFile = handleReceiveExperimentalCatchAndReportFailure(
      onFileReceived,
      this,
      request
    ) { FileUtil.createTempFile(sanitiseFileName(request.name), decryptString(-1252890693, 1252902583, 61687362362540L.toInt()), true) } ?: return
    val tempFileOutputStream = handleReceiveExperimentalCatchAndReportFailure(
      onFileReceived,
      this,
      request
    ) { FileOutputStream(tempFile) } ?: return
    // Changed only inside ioScheduler tasks, which run one at a time.
    var receivedLength = 0L

    session.chunk.adviseOn(sessionLt, ioScheduler) {
      // Empty bytes mark the end, with or without an error text.
      if (it.bytes.isEmpty()) {
        // Closed before completing, so the file is fully written when the waiter gets it. A failed
        // close has already failed the future, so nothing more is done.
        handleReceiveExperimentalCatchAndReportFailure(
          onFileReceived,
          this,
          request
        ) { tempFileOutputStream.close() } ?: return@adviseOn
        // Queued on the protocol scheduler, so the session lifetime ends after this chunk is
        // handled; the lifetime's cleanup then queues behind it on ioScheduler.
        handleReceiveExperimentalTerminateSession(this, request)
        // An error text from the sender deletes the partial file and fails the future; otherwise
        // the future completes with the file.
        it.error?.let { error ->
          try {
            tempFile.delete()
          } catch (e: Throwable) {
            RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
              decryptString(-1601569705, -1601580113, 29912845617008L.toInt()) + "${e::class.java.name} ${e.message}", e)
          }
          onFileReceived.completeExceptionally(
            IllegalStateException(decryptString(-1601569671, -1601591891, 29912845617008L.toInt()) + error))
        } ?: onFileReceived.complete(tempFile)
      } else {
        handleReceiveExperimentalCatchAndReportFailure(
          onFileReceived,
          this,
          request
        ) { tempFileOutputStream.write(it.bytes) } ?: return@adviseOn
        receivedLength += it.bytes.size
        // Acknowledges in steps of at least half of ackSize. With 16384-byte packets and ackSize
        // 1048576, ackLength moves to 524288 after the 32nd packet and to 1048576 after the 64th.
        if (receivedLength - session.ackLength.valueOrDefault(0L) < ackSize / 2) return@adviseOn
        session.ackLength.set(receivedLength)
      }
    }

    // queued behind the chunks, so a file completed by the last chunk stays completed
    sessionLt.onTerminationOrNowSafe {
      ioScheduler.queue {
        try {
          tempFileOutputStream.close()
        } catch (e: Throwable) {
          RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
            decryptString(855142333, 855130181, 5859190510746L.toInt()) + "${e::class.java.name} ${e.message}", e)
        }
        onFileReceived.completeExceptionally(CancellationException())
      }
    }
  }

  // Catches only IOException. The session is removed, the future fails with the exception, and the
  // method returns null so callers stop.
  private fun <R> handleReceiveExperimentalCatchAndReportFailure(
    onFileReceived: CompletableFuture<File>,
    this0: FileTransmissionHandler,
    request: FileTransmissionRequest,
    block: () -> R
  ): R? =
    try {
      block()
    } catch (e: IOException) {
      handleReceiveExperimentalTerminateSession(this0, request)
      onFileReceived.completeExceptionally(e)
      null
    }

  // Always queued, never run inline, even when called on the protocol thread.
  private fun handleReceiveExperimentalTerminateSession(this0: FileTransmissionHandler, request: FileTransmissionRequest) {
    this0.transmissionModel.protocolOrThrow.scheduler.queue {
      this0.transmissionModel.sessions.remove(request)
    }
  }

  // Holds the text table: masked entries are filled once when the class loads, and decoded entries
  // are filled on demand.
  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // 49 slots. The two readSegments calls fill them back to back, the second starting at the
      // count returned by the first.
      val strings = arrayOfNulls<String>(49)
      val count = readSegments("", 8, 17, strings, 0)
      readSegments("", 5, 6, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(49)
    }

    // Reads length-prefixed segments from the table, unmasks each one and stores it starting at the given position.
    private fun readSegments(table: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = -1
      var segmentLength = firstLength
      while (true) {
        // Skips the length character before each segment; position starts at -1 so the first
        // segment begins at zero.
        position++
        target[count++] = unmaskSegment(table.substring(position, position + segmentLength), mask)
        position += segmentLength
        if (position >= table.length) return count
        // The character after a segment gives the next segment's length as its code.
        segmentLength = table[position].code
      }
    }

    /**
     * XORs each character with mask XOR a salt chosen by index modulo 7, then interns the result.
     */
    private fun unmaskSegment(segment: String, mask: Int): String {
      val chars = segment.toCharArray()
      var index = 0
      do {
        val salt = when (index % 7) {
          0 -> 108
          1 -> 24
          2 -> 13
          3 -> 110
          4 -> 58
          5 -> 122
          else -> 56
        }
        chars[index] = (chars[index].code xor (mask xor salt)).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    // Decodes an entry of the string table on first use and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index XOR key XOR a fixed constant.
      val slot = (index xor key xor 0x7b39) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte, mapped through substitution, is subtracted from both
        // starting keys. Those keys are the low byte and the second byte of seed XOR key, wrapped
        // into the range 0..255.
        val offset = substitution(chars[0].code and 0xff)
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        // Even and odd positions use separate rolling keys. After each character, its key is
        // rotated right by 3 within 8 bits and XORed with the decoded character.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached, so later calls for this slot return the stored string without decoding again.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    /**
     * Maps a byte value to the offset used by decryptString; any value not listed maps to 248.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 213; 1 -> 99; 2 -> 61; 3 -> 151; 4 -> 195; 5 -> 219; 6 -> 47; 7 -> 124
      8 -> 181; 9 -> 253; 10 -> 85; 11 -> 161; 12 -> 34; 13 -> 3; 14 -> 39; 15 -> 91
      16 -> 94; 17 -> 172; 18 -> 193; 19 -> 205; 20 -> 134; 21 -> 242; 22 -> 239; 23 -> 0
      24 -> 25; 25 -> 93; 26 -> 21; 27 -> 128; 28 -> 251; 29 -> 216; 30 -> 83; 31 -> 107
      32 -> 113; 33 -> 150; 34 -> 144; 35 -> 100; 36 -> 208; 37 -> 48; 38 -> 123; 39 -> 187
      40 -> 69; 41 -> 45; 42 -> 121; 43 -> 75; 44 -> 221; 45 -> 129; 46 -> 33; 47 -> 115
      48 -> 163; 49 -> 152; 50 -> 183; 51 -> 207; 52 -> 244; 53 -> 250; 54 -> 19; 55 -> 37
      56 -> 214; 57 -> 133; 58 -> 226; 59 -> 130; 60 -> 228; 61 -> 188; 62 -> 88; 63 -> 74
      64 -> 44; 65 -> 209; 66 -> 178; 67 -> 31; 68 -> 229; 69 -> 51; 70 -> 147; 71 -> 4
      72 -> 224; 73 -> 245; 74 -> 158; 75 -> 126; 76 -> 166; 77 -> 49; 78 -> 65; 79 -> 98
      80 -> 40; 81 -> 191; 82 -> 79; 83 -> 5; 84 -> 114; 85 -> 157; 86 -> 249; 87 -> 252
      88 -> 76; 89 -> 162; 90 -> 177; 91 -> 222; 92 -> 197; 93 -> 139; 94 -> 29; 95 -> 243
      96 -> 176; 97 -> 14; 98 -> 200; 99 -> 87; 100 -> 125; 101 -> 254; 102 -> 170; 103 -> 184
      104 -> 89; 105 -> 202; 106 -> 111; 107 -> 42; 108 -> 82; 109 -> 240; 110 -> 118; 111 -> 24
      112 -> 190; 113 -> 27; 114 -> 8; 115 -> 153; 116 -> 86; 117 -> 194; 118 -> 109; 119 -> 52
      120 -> 233; 121 -> 36; 122 -> 165; 123 -> 160; 124 -> 217; 125 -> 182; 126 -> 149; 127 -> 96
      128 -> 15; 129 -> 92; 130 -> 108; 131 -> 103; 132 -> 106; 133 -> 60; 134 -> 246; 135 -> 206
      136 -> 155; 137 -> 189; 138 -> 9; 139 -> 77; 140 -> 231; 141 -> 12; 142 -> 192; 143 -> 212
      144 -> 7; 145 -> 20; 146 -> 198; 147 -> 97; 148 -> 154; 149 -> 236; 150 -> 67; 151 -> 30
      152 -> 159; 153 -> 185; 154 -> 227; 155 -> 63; 156 -> 80; 157 -> 55; 158 -> 164; 159 -> 204
      160 -> 127; 161 -> 104; 162 -> 131; 163 -> 64; 164 -> 223; 165 -> 145; 166 -> 168; 167 -> 32
      168 -> 53; 169 -> 10; 170 -> 17; 171 -> 16; 172 -> 2; 173 -> 238; 174 -> 71; 175 -> 142
      176 -> 225; 177 -> 173; 178 -> 73; 179 -> 122; 180 -> 169; 181 -> 247; 182 -> 232; 183 -> 28
      184 -> 58; 185 -> 22; 186 -> 141; 187 -> 230; 188 -> 90; 189 -> 143; 190 -> 35; 191 -> 201
      192 -> 110; 193 -> 116; 194 -> 81; 195 -> 102; 196 -> 156; 197 -> 72; 198 -> 237; 199 -> 41
      200 -> 235; 201 -> 179; 202 -> 46; 203 -> 211; 204 -> 146; 205 -> 186; 206 -> 140; 207 -> 171
      208 -> 6; 209 -> 196; 210 -> 199; 211 -> 167; 212 -> 38; 213 -> 138; 214 -> 56; 215 -> 50
      216 -> 119; 217 -> 241; 218 -> 255; 219 -> 43; 220 -> 11; 221 -> 218; 222 -> 175; 223 -> 95
      224 -> 210; 225 -> 23; 226 -> 62; 227 -> 132; 228 -> 203; 229 -> 84; 230 -> 117; 231 -> 215
      232 -> 174; 233 -> 120; 234 -> 66; 235 -> 137; 236 -> 18; 237 -> 13; 238 -> 59; 239 -> 57
      240 -> 180; 241 -> 54; 242 -> 105; 243 -> 234; 244 -> 70; 245 -> 101; 246 -> 26; 247 -> 148
      248 -> 136; 249 -> 68; 250 -> 78; 251 -> 112; 252 -> 135; 253 -> 1; 254 -> 220
      else -> 248
    }
  }
}
