/*
 * Lets callers write without waiting on a slower channel: write copies the caller's remaining
 * bytes into a queue and returns at once, while a daemon writer thread started in the constructor
 * takes from that queue, sleeps writeDelay so more data can gather, then drains everything and
 * sends it with gathering writes. Reads, isOpen and close go straight to the wrapped channel. An
 * unexpected write failure is stored in the shared error reference, which ends the writer loop and
 * makes later write calls rethrow it. When the lifetime terminates, a pooled task waits for the
 * writer, interrupts it and waits again.
 */
package com.intellij.platform.split.connection.shutdown.tasks

import com.intellij.platform.split.connection.socket.FrameSink
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit
import tlschannel.NeedsWriteException

/**
 * T must be both a ByteChannel and a GatheringByteChannel so that drainAndWrite can hand a whole
 * array of buffers to one write call.
 */
internal class BufferedChannel<T>(private val lifetime: Lifetime, private val label: String, private val channel: T, private val writeDelay: Duration) : ByteChannel, FrameSink where T : ByteChannel, T : GatheringByteChannel {
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds the first stored write failure; once it is non-null the writer loop stops and write
   * rethrows it.
   */
  private val error : AtomicReference<Throwable> = AtomicReference()

  override val name: String = "Buffered Channel ${label}"

  init {
    val writerThread = thread(
      isDaemon = true,
      name = "Buffered Channel Writer ${label}",
      priority = Thread.MAX_PRIORITY
    ) {
      LOG.debug("Start writing for buffered channel for ${label}")

      try {
        while (error.get() == null && !Thread.currentThread().isInterrupted) {
          LOG.takeIf { it.isTraceEnabled() }?.trace("$name Waiting for write...")
          // Returns null after one second with nothing queued, so the loop rechecks error and
          // interruption regularly; drainAndWrite then returns without writing if the queue is
          // still empty.
          val firstElement = queue.poll(1000, TimeUnit.MILLISECONDS)
          LOG.takeIf { it.isTraceEnabled() }?.trace("$name Wait finished, queue size = ${queue.size}")

          // wait the configured delay before writing what has been gathered so far
          Thread.sleep(writeDelay.toLong(DurationUnit.MILLISECONDS))
          drainAndWrite(firstElement)

          // drain the remaining queue and flush/write it in one go
          while(!queue.isEmpty() && error.get() == null){
            drainAndWrite()
          }
        }
      } catch (e: InterruptedException) {
        LOG.takeIf { it.isDebugEnabled() }?.debug("$name Write loop interrupted")
      } catch (e: Throwable) {
        LOG.error("$name Caught error in write loop, abort. Message: ${e.message}", e)
      }

      LOG.takeIf { it.isDebugEnabled() }?.debug("$name Write loop stopped")
    }

    // The writer loop only ends through an error or an interrupt, so lifetime termination is what
    // stops it in the normal case.
    lifetime.onTerminationIfAlive { scheduleFlush(writerThread) }
  }

  override fun isOpen(): Boolean {
    return channel.isOpen
  }

  override fun close() {
    LOG.takeIf { it.isTraceEnabled() }?.trace("$name Closing...")
    channel.close()
  }

  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  override fun write(src: ByteBuffer): Int {
    if (!isOpen || lifetime.isNotAlive) {
      LOG.takeIf { it.isTraceEnabled() }?.trace("$name Channel not open anymore ($isOpen) or lifetime abort (${lifetime.isAlive})")
      throw ClosedChannelException()
    }

    error.get()?.let {
      LOG.takeIf { it.isTraceEnabled() }?.trace("$name Timer throw previous error")
      throw it
    }

    // The returned count means bytes accepted, not sent: a buffer with position 10 and limit 50
    // returns 40 before any of it reaches the channel.
    var written = src.remaining()
    if (written <= 0) {
      return 0 // this is a noop, it will never write any bytes
    }

    // src may be reused by the caller before it is sent out, so copy out the remaining bytes and keep them
    queue.put(ByteBuffer.wrap(src.copyRemaining()))
    LOG.takeIf { it.isTraceEnabled() }?.trace("$name  Enqueue buffer with size $written ...")
    return written
  }

  private fun drainAndWrite(firstElement: ByteBuffer? = null) {
    val current: MutableList<ByteBuffer> = mutableListOf()
    firstElement?.let { current.add(it) }

    queue.drainTo(current)
    if (current.isEmpty()) {
      return
    }

    try {
      // write all gathered buffers until nothing remains in them
      val buffers = current.toTypedArray()
      LOG.takeIf { it.isTraceEnabled() }?.trace("$name  Write ${current.sumOf { it.remaining() }} bytes ...")
      // A gathering write may take only part of the data, so it repeats until every buffer has
      // been fully consumed.
      while(current.any { it.hasRemaining() }){
        channel.write(buffers)
      }
    } // there are many things that could go wrong here, but it's already too late for us in this case
    catch (e: ClosedByInterruptException) {
      handleWriteFailure(e, current)
    } catch (e: InterruptedException) {
      handleWriteFailure(e, current)
    } catch (e: ClosedChannelException) {
      handleWriteFailure(e, current)
    } catch (e: NeedsWriteException) {
      handleWriteFailure(e, current)
    } catch (e: Throwable) {
      handleError(e)
      handleWriteFailure(e, current)
    }
  }

  private fun scheduleFlush(writerThread: Thread) {
    LOG.takeIf { it.isTraceEnabled() }?.trace("$name Lifetime is terminated, flush and exit thread")

    // the termination is awaited on a separate thread, not on the one that terminates the lifetime
    AppExecutorUtil.getAppExecutorService().execute {
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger

      try {
        // The first join gives the writer up to 500 ms to send what is pending; the interrupt then
        // breaks its poll or sleep, and the second join waits for it to exit.
        writerThread.join(500)
        writerThread.interrupt()
        writerThread.join(500)
        if (writerThread.isAlive)
          LOG.warn("${name} Flush thread failed to stop")
      } catch (e: Throwable) {
        errorLogger.error("Thrown while waiting for Pipe Flush Thread Termination: ${e.javaClass.name} ${e.message}", e)
      }
    }
  }

  private fun handleWriteFailure(t: Throwable, buffers: List<ByteBuffer>) {
    LOG.warn("$name Stop buffered write thread", t)
    // Any buffer with bytes left means this batch was only partly sent; the rest of the batch is
    // dropped, not put back on the queue.
    if (buffers.any { it.hasRemaining() }) {
      LOG.warn("$name Queued data will get lost, nothing we can do about it now...")
    }
    if (isOpen) {
      LOG.info("$name Just close the channel, nothing we can do to recover from this failure")
      close()
    }
  }

  private fun handleError(t: Throwable) {
    // A message containing "Invalid MAC", matched ignoring case, is logged but not stored, so
    // write keeps accepting data until the channel is seen as closed.
    if (t.message?.contains("Invalid MAC", true) == true) {
      LOG.warn("$name There's a bug in the JDK TLS9 engine that gets triggered here, channel open: $isOpen")
      return
    }
    LOG.warn("$name Caught error while writing bytes to buffered input stream", t)
    this.error.set(t)
  }
}
