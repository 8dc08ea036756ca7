// Stand-in for the native quiche library (no registry serves it), taken where none is installed.
// It speaks the QUIC calls over plain datagrams, the same at both ends, with no encryption and no loss recovery:
// a datagram holds frames, each its kind (open, stream data, close), then for stream data the stream id, the fin flag,
// the length and the bytes, so datagrams that an echo joins still read.
package com.jetbrains.quiche.stubs

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

@Suppress("FunctionName")
class PlainQuiche : QuicheLibrary {
  private class Config : PointerByReference() {
    var idleTimeoutMillis = 0L
  }

  private class StreamPiece(val bytes: ByteArray, val fin: Boolean)

  private class Connection(val idleTimeoutMillis: Long) : PointerByReference() {
    val toSend = ArrayDeque<ByteArray>()
    val received = LinkedHashMap<Long, ArrayDeque<StreamPiece>>()
    var lastReceived = System.nanoTime()
    var established = false
    var closed = false

    fun close() {
      toSend.clear()
      closed = true
    }
  }

  private class StreamIter(ids: Collection<Long>) : PointerByReference() {
    val ids = ArrayDeque(ids)
  }

  override fun quiche_config_new(version: Int): PointerByReference = Config()

  /**
   * The protocols are ignored and 0 is returned, unlike quiche, which keeps them for negotiation.
   */
  override fun quiche_config_set_application_protos(config: PointerByReference, protos: ByteArray, protosLen: NativeSize): Int = 0

  override fun quiche_config_set_max_idle_timeout(config: PointerByReference, millis: Long) {
    (config as Config).idleTimeoutMillis = millis
  }

  // no flow control here: the limits are taken and not kept
  override fun quiche_config_set_initial_max_data(config: PointerByReference, value: Long) {}
  override fun quiche_config_set_initial_max_stream_data_bidi_local(config: PointerByReference, value: Long) {}
  override fun quiche_config_set_initial_max_stream_data_bidi_remote(config: PointerByReference, value: Long) {}
  override fun quiche_config_set_initial_max_streams_bidi(config: PointerByReference, value: Long) {}

  /**
   * Only an OPEN frame is queued here and serverName goes unused, unlike quiche, which starts a
   * TLS handshake.
   */
  override fun quiche_connect(serverName: String, scid: ByteArray, scidLen: NativeSize, local: Pointer, localLen: NativeSize,
                              peer: Pointer, peerLen: NativeSize, config: PointerByReference): PointerByReference =
    Connection((config as Config).idleTimeoutMillis).apply { toSend.add(byteArrayOf(OPEN)) }

  override fun quiche_conn_recv(conn: PointerByReference, buf: ByteBuffer, bufLen: NativeSize, info: quiche_recv_info): NativeSize {
    val c = conn as Connection
    val frames = ByteBuffer.wrap(ByteArray(bufLen.toInt()).also { buf.get(0, it) })
    if (!frames.hasRemaining()) return NativeSize(INVALID_PACKET)
    while (frames.hasRemaining()) {
      when (frames.get()) {
        // The peer's OPEN alone marks the connection established, where quiche waits for the TLS
        // handshake to finish.
        OPEN -> c.established = true
        STREAM -> {
          if (frames.remaining() < STREAM_HEADER - 1) return NativeSize(INVALID_PACKET)
          val streamId = frames.long
          val fin = frames.get() != 0.toByte()
          val bytes = ByteArray(frames.short.toInt() and 0xffff)
          if (frames.remaining() < bytes.size) return NativeSize(INVALID_PACKET)
          frames.get(bytes)
          c.received.getOrPut(streamId) { ArrayDeque() }.add(StreamPiece(bytes, fin))
        }
        CLOSE -> c.close()
        else -> return NativeSize(INVALID_PACKET)
      }
    }
    c.lastReceived = System.nanoTime()
    return bufLen
  }

  override fun quiche_conn_send(conn: PointerByReference, out: ByteBuffer, outLen: NativeSize, info: quiche_send_info): NativeSize {
    val c = conn as Connection
    val datagram = c.toSend.firstOrNull() ?: return NativeSize(DONE)
    if (datagram.size > outLen.toInt()) return NativeSize(BUFFER_TOO_SHORT)
    out.put(0, c.toSend.removeFirst())
    return NativeSize(datagram.size.toLong())
  }

  /** As much of the stream's queued data as [out] takes, from index 0; fin once its last byte is read. */
  override fun quiche_conn_stream_recv(conn: PointerByReference, streamId: Long, out: ByteBuffer, bufLen: NativeSize, fin: ByteBuffer): NativeSize {
    val c = conn as Connection
    val pieces = c.received[streamId] ?: return NativeSize(DONE)
    var read = 0
    var finished = false
    while (read < bufLen.toInt() && !finished) {
      val piece = pieces.removeFirstOrNull() ?: break
      val taken = minOf(piece.bytes.size, bufLen.toInt() - read)
      out.put(read, piece.bytes, 0, taken)
      read += taken
      if (taken < piece.bytes.size) pieces.addFirst(StreamPiece(piece.bytes.copyOfRange(taken, piece.bytes.size), piece.fin))
      else finished = piece.fin
    }
    fin.put(0, (if (finished) 1 else 0).toByte())
    if (pieces.isEmpty()) c.received.remove(streamId)
    return NativeSize(read.toLong())
  }

  /**
   * All of buf is taken at once, cut into frames of at most 1200 bytes, where quiche writes only
   * what flow control allows and may return DONE.
   */
  override fun quiche_conn_stream_send(conn: PointerByReference, streamId: Long, buf: ByteArray, bufLen: NativeSize, fin: Byte): NativeSize {
    val c = conn as Connection
    if (c.closed) return NativeSize(INVALID_STATE)
    val length = bufLen.toInt()
    var offset = 0
    do {
      val end = minOf(length, offset + MAX_STREAM_BYTES)
      val last = end == length
      c.toSend.add(ByteBuffer.allocate(STREAM_HEADER + end - offset).put(STREAM).putLong(streamId)
                     .put(if (last) fin else 0.toByte()).putShort((end - offset).toShort()).put(buf, offset, end - offset).array())
      offset = end
    } while (!last)
    return bufLen
  }

  /** What is left of the idle timeout in nanoseconds, or -1 (quiche's largest value) where none runs. */
  override fun quiche_conn_timeout_as_nanos(conn: PointerByReference): Long {
    val c = conn as Connection
    if (c.closed || c.idleTimeoutMillis <= 0) return -1
    return maxOf(0, c.idleTimeoutMillis * 1_000_000 - (System.nanoTime() - c.lastReceived))
  }

  override fun quiche_conn_timeout_as_millis(conn: PointerByReference): Long =
    quiche_conn_timeout_as_nanos(conn).let { if (it < 0) it else it / 1_000_000 }

  /**
   * Only the idle timeout is handled here, while quiche also runs its loss-recovery timers.
   */
  override fun quiche_conn_on_timeout(conn: PointerByReference) {
    if (quiche_conn_timeout_as_nanos(conn) == 0L) (conn as Connection).close()
  }

  override fun quiche_conn_is_established(conn: PointerByReference): Byte = if ((conn as Connection).established) 1 else 0

  /**
   * Always 0 in this stub, unlike quiche, which reports whether 0-RTT data is in use.
   */
  override fun quiche_conn_is_in_early_data(conn: PointerByReference): Byte = 0

  override fun quiche_conn_is_closed(conn: PointerByReference): Byte = if ((conn as Connection).closed) 1 else 0

  override fun quiche_conn_readable(conn: PointerByReference): PointerByReference = StreamIter((conn as Connection).received.keys)

  override fun quiche_stream_iter_next(iter: PointerByReference, streamId: LongByReference): Byte {
    streamId.value = (iter as StreamIter).ids.removeFirstOrNull() ?: return 0
    return 1
  }

  /**
   * Does nothing here, unlike quiche, which frees the iterator.
   */
  override fun quiche_stream_iter_free(iter: PointerByReference) {}

  override fun quiche_conn_close(conn: PointerByReference, app: Byte, err: Long, reason: Pointer?, reasonLen: NativeSize): Int {
    val c = conn as Connection
    if (c.closed) return DONE.toInt()
    c.close()
    c.toSend.add(byteArrayOf(CLOSE))
    return 0
  }

  // the connection's state goes with its handle
  override fun quiche_conn_free(conn: PointerByReference) {}

  private companion object {
    const val OPEN: Byte = 1
    const val STREAM: Byte = 2
    const val CLOSE: Byte = 3
    const val STREAM_HEADER = 12 // kind, stream id, fin, length
    const val MAX_STREAM_BYTES = 1200

    const val DONE = -1L
    const val BUFFER_TOO_SHORT = -2L
    const val INVALID_PACKET = -5L
    const val INVALID_STATE = -6L
  }
}
