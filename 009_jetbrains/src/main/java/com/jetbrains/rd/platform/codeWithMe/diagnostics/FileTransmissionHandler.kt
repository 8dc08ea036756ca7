/*
 * Moves files between the two sides of a protocol connection. Each entry that appears in the
 * model's session map is matched against a future waiting to receive or to send, and the matching
 * handler streams the file as chunk signals. The model's experimental flag, read per session,
 * picks one of two modes. The classic mode sends one chunk per acknowledgment. The experimental
 * mode sends packets from a single worker thread and pauses while too many bytes are
 * unacknowledged. Pending work lives in two concurrent maps keyed by request, which must be filled
 * before the matching session is seen; otherwise the session is only logged as an error. Received
 * data goes to a temporary file whose future completes on the end marker and fails on an error
 * text or when the session ends early.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.remoteDev.util.onTerminationOrNowSafe
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.FileTransmissionChunk
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.FileTransmissionSession
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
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
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.ranges.coerceIn

private val LOG: Logger = Logger.getInstance(FileTransmissionHandler::class.java)

/**
 * Handles the exchange of [FileTransmissionRequest] messages by orchestrating the sending and receiving of files requested as needed.
 * Sending and receiving are equipped with basic flow control and error handling.
 *
 * [fetchFile] can be used to request a file from the remote side to be downloaded locally.
 * Use [sendFileAsync] to push files directly to the other side.
 */
class FileTransmissionHandler(private val lifetime: Lifetime, private val transmissionModel: FileTransmissionModel) :
  FileTransmission {
  // Futures waiting for an incoming file, keyed by request. receiveFileAsync adds an entry on the
  // protocol scheduler, and the session view or cleanUpTransmissionMetadata removes it, so a
  // future is handed to one handler at most.
  private val filesToReceive = ConcurrentHashMap<FileTransmissionRequest, CompletableFuture<File>>()
  // Files registered by sendFileAsync, each with the future to complete when sending ends. An
  // entry is taken out when a session with an equal request appears, and a second registration of
  // an equal request before then replaces the first pair.
  private val filesToSend = ConcurrentHashMap<FileTransmissionRequest, Pair<File, CompletableFuture<Unit>>>()
  // Created on first use with zero core threads and at most one thread, whose idle thread ends
  // after one minute. Wrapped as a sequential scheduler, it runs experimental packet reads and
  // chunk writes in queue order, one task at a time.
  private val ioScheduler: IScheduler by lazy {
    ThreadPoolExecutor(
      0, 1,
      1L, TimeUnit.MINUTES,
      LinkedBlockingQueue()
    ).asRdScheduler(ExecutionOrder.Sequential)
  }


  // Read anew on every access, so the mode is fixed when a session appears. An unset value counts
  // as false.
  private val isExperimentalMode: Boolean
    get() = transmissionModel.experimentalMode.valueOrNull == true

  // Bytes read per chunk in classic sending, derived from the model value in kilobytes. Unset
  // gives 512 KB = 524288 bytes. Values are clamped to 1..1024 KB, so 0 becomes 1024 bytes and
  // 4096 becomes 1048576 bytes.
  private val chunkSize: Int
    get() {
      val chunkSizeKB: Int? = transmissionModel.chunkSizeKB.valueOrNull
      val sizeKB: Int = chunkSizeKB ?: 512
      val boundedSizeKB: Int = sizeKB.coerceIn(1, 1024)
      return boundedSizeKB * 1024 // in bytes
    }

  // Payload of one experimental packet, which is also the size of the read buffer. Unset gives 16
  // KB = 16384 bytes, clamped to 1..1024 KB in the same way as chunkSize.
  private val packetSize: Int
    get() {
      val packetSizeKB: Int? = transmissionModel.packetSizeKB.valueOrNull
      val sizeKB: Int = packetSizeKB ?: 16
      val boundedSizeKB: Int = sizeKB.coerceIn(1, 1024)
      return boundedSizeKB * 1024 // in bytes
    }

  // Ack window for experimental mode. Unset gives 1024 KB = 1048576 bytes, and values are clamped
  // to 128..16384 KB. The product is a Long so it compares directly with the Long byte counters.
  private val ackSize: Long
    get() {
      val ackSizeKB: Int? = transmissionModel.ackSizeKB.valueOrNull
      val sizeKB: Int = ackSizeKB ?: 1024 // in kb
      val boundedSizeKB: Int = sizeKB.coerceIn(128, 16384)
      return boundedSizeKB.toLong() * 1024 // in bytes
    }


  // Subscribes to the session map for the handler's lifetime. The callback runs for each session
  // and receives a lifetime that ends when that entry is removed from the map.
  init {
    // Each new session is matched against a pending receive or send request.
    transmissionModel.sessions.view(lifetime) { sessionLt: Lifetime, request: FileTransmissionRequest, session: FileTransmissionSession ->
      val filesToReceive = filesToReceive.remove(request)
      // Receive is checked first and the callback returns right after, so a request registered in
      // both maps is handled as a receive and its send entry stays in place.
      if (filesToReceive != null) {
        if (isExperimentalMode) {
          handleReceiveExperimental(sessionLt, session, request, filesToReceive)
        }
        else {
          handleReceive(sessionLt, session, request, filesToReceive)
        }
        return@view
      }
      val filesToSend = filesToSend.remove(request)
      if (filesToSend != null) {
        val (fileToSend, onFileSent) = filesToSend
        if (isExperimentalMode) {
          handleSendExperimental(sessionLt, session, fileToSend, onFileSent)
        }
        else {
          // Only the classic send takes the request, which it uses for its termination log.
          handleSend(sessionLt, session, request, fileToSend, onFileSent)
        }
        return@view
      }
      // No pending entry matched on this side, so the session is left in the map and only the
      // request's name and uuid are logged.
      LOG.error("${decryptString(-2095285020 - 5457, 2095285020 + 10459, 12955821026898L.toInt())}${request.name}" +
                "${decryptString(-2095285020 - 5460, -2095285020 - 12240, 12955821026898L.toInt())}${request.uuid}")
    }
  }

  // Classic receive. Each chunk is written to a temporary file as it arrives, and every non-final
  // chunk is answered with one ack signal, which lets the sender read its next chunk. A final
  // chunk completes the future with the file; if the chunk carries an error text, the file is
  // deleted and the future fails instead. In both cases the session is removed, which ends
  // sessionLt and closes the stream. The termination handler's cancellation matters only if no
  // final chunk arrived, since a completed future ignores later completion.
  private fun handleReceive(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    request: FileTransmissionRequest,
    onFileReceived: CompletableFuture<File>,
  ) {
    // The name is split and sanitised before it is used as the prefix, and the last argument marks
    // the file for deletion when the JVM exits.
    val tempFile = FileUtil.createTempFile(sanitiseFileName(request.name),
                                           decryptString(961136310 - 26580, -961136310 + 41478, 98759439095608L.toInt()),
                                           true)
    // Opened before subscribing and closed only by the termination handler below, so the stream
    // stays open for every chunk callback of this session.
    val os = FileOutputStream(tempFile)
    // Chunks are handled on the background scheduler of the protocol's dispatcher rather than on
    // the protocol scheduler itself.
    session.chunk.adviseOn(sessionLt, session.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) { chunk: FileTransmissionChunk ->
      os.write(chunk.bytes)
      // The final chunk's bytes are written before the eof check, so a final chunk with a payload
      // still lands in the file.
      if (chunk.eof) {
        val error = chunk.error
        LOG.debug("${decryptString(-591781050 - 57549, -591781050 - 64695, 85559451650946L.toInt())}$error")
        if (error != null) {
          // Deletion runs asynchronously, so the chunk callback fails the future without waiting
          // for the file system.
          CompletableFuture.runAsync {
            try {
              tempFile.delete()
            }
            catch (e: Throwable) {
              RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
                "${decryptString(-910543290 - 20124, 910543290 + 41688, 99178474221164L.toInt())}${e.javaClass.name} ${e.message}", e)
            }
          }
          onFileReceived.completeExceptionally(
            IllegalStateException("${decryptString(-591781050 - 57544, 591781050 + 44315, 85559451650946L.toInt())}$error"))
        }
        else {
          onFileReceived.complete(tempFile)
        }
        // The receiver removes the session once the transmission is finished.
        transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
          transmissionModel.sessions.remove(request)
        }
      } else {
        // One ack per received chunk. handleSend reads its next chunk only on this signal, so one
        // chunk is in flight at a time.
        session.ack.fire(Unit)
      }
    }
    // Runs when the session ends, or at once if it has already ended.
    sessionLt.onTerminationOrNowSafe {
      LOG.debug("${decryptString(1205188650 - 15024, -1205188650 + 31485, 38832004478087L.toInt())}$request")
      try {
        os.close()
      } catch (e: Throwable) {
        RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
          "${decryptString(1205188650 - 15081, -1205188650 + 44707, 38832004478087L.toInt())}${e.javaClass.name} ${e.message}", e)
      }
      // Has no effect if the final chunk already completed the future. Otherwise the waiting
      // caller sees a cancellation.
      onFileReceived.completeExceptionally(CancellationException())
    }
  }

  // Classic send. The file is opened, the first chunk is fired at once, and one more chunk follows
  // per ack from the receiver, reusing a single buffer of chunkSize bytes. End of file fires an
  // empty chunk with eof set and completes the future. Any failure, including opening the file,
  // fires a final chunk carrying the exception text and fails the future.
  private fun handleSend(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    request: FileTransmissionRequest,
    fileToSend: File,
    onFileSent: CompletableFuture<Unit>,
  ) {
    // If opening fails there is no stream yet, so closeStream does nothing and the method returns
    // before any subscription.
    val stream = handleSendCatchAndTerminateSession(session, onFileSent, {
      val stream = FileInputStream(fileToSend)
      // Ties the stream to the session, so it is also closed if the session ends mid-transfer.
      sessionLt.onTermination(stream)
      stream
    }, { }) ?: return
    val buffer = ByteArray(chunkSize)
    // Acks are subscribed to only if the first chunk did not already end the file. For an empty
    // file the first read returns -1, and no ack handler is installed.
    if (handleSendNext(stream, buffer, session, onFileSent)) {
      session.ack.advise(sessionLt) {
        handleSendNext(stream, buffer, session, onFileSent)
      }
    }
    // Logs the request and the file when the session ends, whatever the outcome.
    sessionLt.onTermination {
      LOG.debug("${decryptString(258207900 + 17381, -258207900 - 16598, 16372673576313L.toInt())}$request" +
                "${decryptString(258207900 + 17380, -258207900 - 23325, 16372673576313L.toInt())}$fileToSend")
    }
  }

  // Registers the file and returns at once. Nothing is read until a session with an equal request
  // appears in the model, and this method does not add one. The returned future completes when the
  // last chunk has been fired, not when the receiver has stored it.
  override fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
    LOG.info("${decryptString(170653140 - 47652, -170653140 + 42997, 106622733742702L.toInt())}${request.name} ${request.uuid}" +
             "${decryptString(170653140 - 47651, -170653140 + 61656, 106622733742702L.toInt())}$file" +
             decryptString(170653140 - 47638, -170653140 + 44091, 106622733742702L.toInt()))
    val onFileSent: CompletableFuture<Unit> = CompletableFuture<Unit>()
    // The logging stage runs after completion and its result is discarded, so callers hold the
    // original future with its original outcome.
    onFileSent.handleAsync { _, throwable ->
      throwable?.let {
        LOG.warn("${decryptString(1910083110 - 34631, -1910083110 + 14932, 90874828115745L.toInt())}${request.name} ${request.uuid}" +
                 "${decryptString(1910083110 - 34632, -1910083110 + 18579, 90874828115745L.toInt())}${throwable.message}", throwable)
      } ?: LOG.info("${decryptString(1910083110 - 34645, -1910083110 + 4858, 90874828115745L.toInt())}${request.name} ${request.uuid}" +
                    decryptString(1910083110 - 34646, 1910083110 - 15320, 90874828115745L.toInt()))
    }
    // A plain put from the caller's thread. The concurrent map lets the session view take the
    // entry from another thread.
    filesToSend[request] = Pair(file, onFileSent)
    return onFileSent
  }

  // Registers a future for the incoming file and adds a new session for the request, which the
  // other side can observe. Both steps run in one task on the protocol scheduler. The map entry is
  // put first so the session view, triggered by the new session, already finds the future.
  override fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
    LOG.info("${decryptString(1526834430 - 23860, 1526834430 - 39109, 46936929406488L.toInt())}${request.name}" +
             decryptString(1526834430 - 23859, -1526834430 + 27714, 46936929406488L.toInt()))
    val onFileReceived = CompletableFuture<File>()
    onFileReceived.handleAsync { _, exception ->
      if (exception != null) {
        LOG.warn("${decryptString(-262926420 - 56849, 262926420 + 50402, 88579142547561L.toInt())}${request.name} ${request.uuid}" +
                 "${decryptString(-262926420 - 56850, 263057490 - 61654, 88579142547561L.toInt())}${exception.message}", exception)
      } else {
        LOG.info("${decryptString(-262926420 - 56847, -262926420 - 56298, 88579142547561L.toInt())}${request.name} ${request.uuid}")
      }
    }
    // Start a file transmission session so that the counterpart is aware of the file request.
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      filesToReceive[request] = onFileReceived
      // Replaces any session already stored under an equal request.
      transmissionModel.sessions[request] = FileTransmissionSession()
    }
    return onFileReceived
  }

  /**
   * Cancellable [receiveFileAsync].
   * On cancellation the transmission metadata is cleaned up and null is returned.
   */
  suspend fun receiveFileAsyncCancellable(request: FileTransmissionRequest): File? {
    // Catches only CancellationException. A transfer that ends with an error text still throws
    // IllegalStateException to the caller. Cancellation here covers both a session that ended
    // early and cancellation of the awaiting coroutine.
    return try {
      receiveFileAsync(request).await()
    }
    catch (e: CancellationException) {
      // Removes the session, which ends its lifetime, and drops the future if the session view had
      // not taken it yet.
      cleanUpTransmissionMetadata(request)
      null
    }
  }

  // Asks the remote side, through the model's fetchFile call, for a request describing the file at
  // the given path, then receives it as receiveFileAsync does. Returns null when no request comes
  // back or the transfer fails in any way. runCatching also catches the cancellation of the
  // awaiting coroutine. Once a request was obtained, the session and pending entry are cleaned up
  // on every outcome.
  override suspend fun fetchFile(remoteFileSystemIndependentPath: String): File? {
    val request = transmissionModel.fetchFile.startSuspending(lifetime, remoteFileSystemIndependentPath)
    return if (request == null) {
      logger<FileTransmissionHandler>().warn(
        "${decryptString(1500096150 + 23606, 1500096150 + 41497, 31595279567622L.toInt())}$remoteFileSystemIndependentPath" +
        decryptString(1500096150 + 23607, -1500096150 - 48942, 31595279567622L.toInt()))
      null
    }
    else {
      runCatching {
        receiveFileAsync(request).await()
      }
        .onFailure {
          logger<FileTransmissionHandler>().debug(
            "${decryptString(1500096150 + 23610, -1500096150 - 24240, 31595279567622L.toInt())}$remoteFileSystemIndependentPath", it)
          cleanUpTransmissionMetadata(request)
        }
        .onSuccess {
          logger<FileTransmissionHandler>().debug(
            "${decryptString(1500096150 + 23608, -1500096150 - 55320, 31595279567622L.toInt())}$remoteFileSystemIndependentPath" +
            "${decryptString(1500096150 + 23609, -1500096150 - 40150, 31595279567622L.toInt())}$it")
          // Cleanup also runs on success. In classic mode the receiver has already queued the
          // session's removal, so removing it again finds no entry.
          cleanUpTransmissionMetadata(request)
        }.getOrNull()
    }
  }

  // The session map is changed only on the protocol scheduler, while the concurrent future map is
  // cleared directly on the calling thread, so the two removals may happen in either order.
  private fun cleanUpTransmissionMetadata(request: FileTransmissionRequest) {
    transmissionModel.protocolOrThrow.scheduler.invokeOrQueue {
      transmissionModel.sessions.remove(request)
    }
    filesToReceive.remove(request)
  }

  // Experimental send. Packets of packetSize bytes are read on the single IO thread and fired as
  // non-final chunks, and sentLength counts the bytes sent. After each packet the next attempt is
  // posted to the Swing event thread, which checks the window again. When more than ackSize bytes
  // are unacknowledged, sending pauses with ackPending set, and the ackLength subscription resumes
  // it. End of file is sent as an empty chunk.
  private fun handleSendExperimental(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    fileToSend: File,
    onFileSent: CompletableFuture<Unit>,
  ) {
    val inputStream = handleSendExperimentalCatchAndTerminateSession(session, onFileSent) {
      val inputStream = FileInputStream(fileToSend)
      inputStream
    } ?: return
    // Registered only after a successful open. The stream is also closed at end of file or after a
    // read error.
    sessionLt.onTermination(inputStream)
    // Besides holding packets, this array is the monitor guarding ackPending for the sending path
    // and the ack subscription.
    val buffer = ByteArray(packetSize) // size of the maximum payload for a single signal

    // Total bytes fired so far. It is compared with the receiver's ackLength to measure the
    // unacknowledged amount.
    var sentLength = 0L
    // True while sending is paused for lack of acknowledgment. The ack subscription resumes only
    // in this state, so acks during normal flow queue no extra work.
    var ackPending = false

    // Reads the next packet and fires it; an empty packet marks the end of the file.
    fun sendPacket(): Boolean {
      // The end marker is an empty non-final chunk, unlike classic mode, which sets the eof flag.
      // A read error becomes null and hence false, which stops the loop.
      return handleSendExperimentalCatchAndTerminateSession(session, onFileSent) {
        val read = inputStream.read(buffer)
        if (read < 0) {
          session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, null))
          // Completes as soon as the marker is fired, before the receiver has written anything.
          onFileSent.complete(Unit)
          false
        }
        else {
          // Copies only the bytes read, because the buffer is reused for the next packet.
          session.chunk.fire(FileTransmissionChunk(buffer.copyOf(read), false, null))
          sentLength += read
          true
        }
      } ?: false
    }

    // Keeps sending while the unacknowledged amount stays within the ack window.
    fun sendPacketIfPossible(): Unit = synchronized(buffer) {
      // Example with the defaults: 64 packets of 16384 bytes give 1048576, which is not above
      // 1048576, so a 65th packet goes out. After it, 1064960 exceeds the window while ackLength
      // is still 0, so sending pauses. An unset ackLength counts as 0.
      ackPending = sentLength - (session.ackLength.valueOrDefault(0L)) > ackSize
      if (!ackPending) {
        // The read runs on the IO thread. The follow-up passes through the Swing event thread
        // before the next read is queued, so each packet costs one hop between the two threads.
        ioScheduler.queue {
          val sendNext = sendPacket()
          if (sendNext) {
            SwingUtilities.invokeLater {
              sendPacketIfPossible()
            }
          }
          else {
            // Reached at end of file or after a read error. A FileInputStream may also be closed
            // again when the session ends.
            try {
              inputStream.close()
            }
            catch (e: Throwable) {
              RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
                "${decryptString(746050440 - 11908, -746050440 + 452, 107898914467010L.toInt())}${e.javaClass.name} ${e.message}", e)
            }
          }
        }
      }
    }

    // The receiver raises ackLength as it writes. Each change is checked against the pause flag
    // under the buffer lock.
    session.ackLength.advise(sessionLt) {
      // Resume sending once the receiver has acknowledged enough data.
      if (synchronized(buffer) { ackPending }) {
        sendPacketIfPossible()
      }
    }
    // Sends the first packet. ackLength counts as 0 until the receiver reports progress.
    sendPacketIfPossible()
  }

  // Wraps one step of experimental sending. An IOException fires an empty non-final chunk carrying
  // the exception text, which the experimental receiver treats as the end with an error, and then
  // fails the future. Other throwables pass through unchanged.
  private fun <R> handleSendExperimentalCatchAndTerminateSession(
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>,
    block: () -> R
  ): R? {
    return try {
      block()
    } catch (exception: IOException) {
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), false, exception.toString()))
      onFileSent.completeExceptionally(exception)
      null
    }
  }

  // Classic counterpart of the wrapper above. It catches every Throwable, runs closeStream, and
  // fires a chunk with eof set whose error holds the exception class name and message. It then
  // fails the future and returns null.
  private fun <R> handleSendCatchAndTerminateSession(
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>,
    block: () -> R,
    closeStream: () -> Unit
  ): R? {
    return try {
      block()
    } catch (exception: Throwable) {
      closeStream()
      session.chunk.fire(FileTransmissionChunk(ByteArray(0), true,
                                               "${exception::class.java.name}${decryptString(-996263070 + 38936, 996263070 - 49773, 119034022369977L.toInt())}${exception.message}"))
      onFileSent.completeExceptionally(exception)
      null
    }
  }

  // Reads one chunk into the shared buffer and fires a copy of it, returning true while more data
  // may follow. At end of file it fires an empty chunk with eof set, closes the stream, completes
  // the future and returns false. A read failure goes through the catch wrapper, which closes the
  // stream and also yields false.
  private fun handleSendNext(
    stream: FileInputStream,
    buffer: ByteArray,
    session: FileTransmissionSession,
    onFileSent: CompletableFuture<Unit>,
  ): Boolean {
    return handleSendCatchAndTerminateSession(session, onFileSent, {
      val read = stream.read(buffer)
      if (read < 0) {
        session.chunk.fire(FileTransmissionChunk(ByteArray(0), true, null))
        try {
          stream.close()
        }
        catch (e: Throwable) {
          RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
            "${decryptString(-1242543600 - 49718, -1242543600 - 45728, 116229162389022L.toInt())}${e.javaClass.name} ${e.message}", e)
        }
        // Completed after the close, so a close failure is only logged and does not fail the send.
        onFileSent.complete(Unit)
        false
      }
      else {
        session.chunk.fire(FileTransmissionChunk(buffer.copyOf(read), false, null))
        true
      }
    }, {
      try {
        stream.close()
      }
      catch (e: Throwable) {
        RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
          "${decryptString(-1849790910 - 16574, 1849790910 + 5374, 27086508942402L.toInt())}${e.javaClass.name} ${e.message}", e)
      }
    }) ?: false
  }

  // Experimental receive. The temporary file and its stream are created under the IOException
  // wrapper, then chunks are written in arrival order on the single IO thread. An empty chunk ends
  // the transfer: the stream is closed and the session's removal is queued. If the chunk carries
  // an error, the file is deleted and the future fails; otherwise the future completes with the
  // file. Progress goes back to the sender through ackLength.
  private fun handleReceiveExperimental(
    sessionLt: Lifetime,
    session: FileTransmissionSession,
    request: FileTransmissionRequest,
    onFileReceived: CompletableFuture<File>,
  ) {
    val tempFile = handleReceiveExperimentalCatchAndReportFailure(onFileReceived, request) {
      FileUtil.createTempFile(sanitiseFileName(request.name),
                              decryptString(-1188935970 + 17254, 1188935970 - 26906, 95905430815666L.toInt()),
                              true)
    } ?: return
    val stream = handleReceiveExperimentalCatchAndReportFailure(onFileReceived, request) {
      FileOutputStream(tempFile)
    } ?: return

    // Counts only the bytes written on this side. It is read and changed only on the IO thread.
    var bytesWritten = 0L // for batching ack reports
    session.chunk.adviseOn(sessionLt, ioScheduler) { chunk: FileTransmissionChunk ->
      val bytes = chunk.bytes
      // The eof flag is not consulted here. An empty payload is the only end marker in this mode.
      if (bytes.isEmpty()) {
        handleReceiveExperimentalCatchAndReportFailure(onFileReceived, request) {
          stream.close()
        } ?: return@adviseOn
        // Removal is queued before the future completes, so the session may still exist when the
        // caller resumes.
        handleReceiveExperimentalTerminateSession(request)

        chunk.error?.let{ error ->
          try {
            tempFile.delete()
          }
          catch (e: Throwable) {
            RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
              "${decryptString(1162721970 + 28205, -1162721970 - 41319, 64206628872473L.toInt())}${e.javaClass.name} ${e.message}", e)
          }

          onFileReceived.completeExceptionally(
            IllegalStateException("${decryptString(1162721970 + 28223, -1162721970 - 46856, 64206628872473L.toInt())}$error"))
        } ?: onFileReceived.complete(tempFile)

        return@adviseOn
      }
      handleReceiveExperimentalCatchAndReportFailure(onFileReceived, request) {
        stream.write(bytes)
      } ?: return@adviseOn

      bytesWritten += bytes.size

      // With the default window of 1048576 bytes, the threshold is 524288. After 32 packets of
      // 16384 bytes, ackLength becomes 524288, and the next report comes at 1048576. Setting the
      // value wakes the sender's ackLength subscription.
      if (bytesWritten - (session.ackLength.valueOrDefault(0L)) >= this.ackSize / 2) { // acknowledge once half of the ack window is received
        session.ackLength.set(bytesWritten)
      }
    }
    // queued behind the chunks, so a file completed by the last chunk stays completed
    sessionLt.onTerminationOrNowSafe {
      // Runs in the same single-thread queue as the chunk callbacks, so this close does not
      // overlap a write. The cancellation affects only a future that is not yet complete.
      ioScheduler.queue {
        try {
          stream.close()
        } catch (e: Throwable) {
          RdDefaultErrorLoggerHolder.defaultErrorLogger.error(
            "${decryptString(1205188650 - 15081, -1205188650 + 44707, 38832004478087L.toInt())}${e.javaClass.name} ${e.message}", e)
        }
        onFileReceived.completeExceptionally(CancellationException())
      }
    }
  }

  // Runs block and turns an IOException into a failed future plus a queued session removal,
  // returning null so callers can stop with an elvis return. Other throwables propagate. Since
  // Unit is non-null, those elvis returns trigger only on failure.
  private fun <R> handleReceiveExperimentalCatchAndReportFailure(onFileReceived: CompletableFuture<File>,
                                                                 request: FileTransmissionRequest,
                                                                 block: () -> R): R? {
    val result: R? = try {
      block()
    }
    catch (e: IOException) {
      handleReceiveExperimentalTerminateSession(request)
      onFileReceived.completeExceptionally(e)
      null
    }
    return result
  }

  // Uses queue rather than invokeOrQueue, so the removal is deferred to a later task on the
  // protocol scheduler even when the caller is already on it.
  private fun handleReceiveExperimentalTerminateSession(request: FileTransmissionRequest) {
    transmissionModel.protocolOrThrow.scheduler.queue {
      transmissionModel.sessions.remove(request)
    }
  }

  // Sanitises the base name and the extension separately and joins them with an empty string, so
  // no dot is placed between them. For a name such as a.b, the segments a and b are sanitised and
  // concatenated directly.
  private fun sanitiseFileName(receivedFileName: String): String {
    return sanitiseRemoteFileNameSegment(FileUtilRt.getNameWithoutExtension(receivedFileName)) +
           "" + sanitiseRemoteFileNameSegment(FileUtilRt.getExtension(receivedFileName))
  }

  // Holds the string table shared by every handler instance. The messages above call decryptString
  // with three integers that select an entry and derive its keys.
  private companion object {
    // Offsets used to derive the per-string keys in [decryptString].
    private val KEY_OFFSETS = intArrayOf(
      223, 100, 206, 120, 41, 95, 113, 48, 96, 250,
      130, 207, 219, 92, 104, 169, 183, 107, 154, 54,
      167, 1, 204, 193, 118, 159, 180, 186, 218, 242,
      45, 215, 156, 47, 9, 2, 126, 97, 149, 198,
      35, 139, 60, 144, 241, 84, 62, 182, 61, 82,
      56, 31, 34, 145, 143, 43, 254, 163, 160, 246,
      148, 106, 88, 69, 63, 32, 64, 14, 75, 123,
      173, 237, 132, 22, 245, 73, 114, 247, 184, 51,
      38, 49, 239, 155, 103, 11, 147, 185, 59, 194,
      5, 249, 80, 76, 131, 140, 196, 136, 40, 226,
      93, 15, 65, 112, 208, 225, 188, 13, 36, 213,
      55, 238, 217, 81, 161, 105, 209, 8, 134, 24,
      189, 90, 153, 28, 228, 168, 135, 240, 128, 50,
      66, 94, 19, 233, 33, 235, 27, 152, 231, 179,
      229, 216, 220, 234, 110, 37, 46, 138, 10, 244,
      210, 115, 127, 85, 170, 7, 255, 67, 222, 166,
      252, 172, 23, 146, 6, 197, 12, 3, 39, 16,
      201, 253, 171, 174, 30, 195, 202, 91, 87, 4,
      129, 77, 102, 251, 101, 79, 212, 151, 164, 142,
      214, 68, 25, 203, 121, 205, 108, 227, 230, 21,
      86, 157, 111, 52, 133, 162, 243, 199, 150, 200,
      192, 236, 187, 176, 44, 181, 18, 125, 137, 117,
      141, 191, 83, 29, 42, 177, 74, 26, 224, 78,
      211, 190, 158, 89, 0, 53, 17, 116, 20, 58,
      70, 109, 221, 72, 165, 119, 71, 124, 98, 57,
      248, 99, 232, 178, 122, 175
    )

    /**
     * Raw entries in table order, filled once by the init block below.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Decoded text per index, filled on first use and sized like the raw table.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Walks the packed data one entry at a time, starting with a fixed length. Every char is XORed
     * with the part key combined with a mask that repeats every seven chars, and the char after an
     * entry gives the next entry's length. When a part is used up, the loop switches once to the
     * second part, with its own key and starting length, and stops after it.
     */
    init {
      // The string table is packed as length-prefixed entries in two parts with different keys.
      val strings = arrayOfNulls<String>(49)
      var count = 0
      var data = ""
      var dataLength = data.length
      var partLength = 8
      var position = -1
      var key = 101
      var lastPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + partLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 83
            1 -> 83
            2 -> 69
            3 -> 2
            4 -> 37
            5 -> 41
            else -> 27
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Interning lets equal entries share one instance.
        strings[count++] = String(chars).intern()
        position += partLength
        if (position < dataLength) {
          partLength = data[position].code
          continue
        }
        if (lastPart) {
          break
        }
        data = ""
        dataLength = data.length
        partLength = 5
        position = -1
        key = 85
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(49)
    }

    /**
     * Maps id and seed to a 16-bit index and returns the cached text if present. Otherwise two
     * byte keys are derived from key xor seed, each lowered by an offset picked by the entry's
     * first char and wrapped into 0..255. Even and odd positions are XORed with their own running
     * key. After each char, that key is rotated right by three within 8 bits and mixed with the
     * decoded char. The result is interned and cached.
     */
    private fun decryptString(id: Int, key: Int, seed: Int): String {
      val index = (id xor seed xor 0x49d8) and 0xffff
      decryptedStrings[index]?.let { return it }
      // The non-null assertion expects a raw entry at every index an id and seed can select.
      val chars = encryptedStrings[index]!!.toCharArray()
      val offset = KEY_OFFSETS[chars[0].code and 0xff]
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - offset
      // Wraps into byte range. For example, a low byte of 50 with an offset of 200 gives -150,
      // which becomes 106.
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd key uses the second byte of the mixed value, that is bits 8..15 shifted down.
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      decryptedStrings[index] = decrypted
      return decrypted
    }
  }
}
