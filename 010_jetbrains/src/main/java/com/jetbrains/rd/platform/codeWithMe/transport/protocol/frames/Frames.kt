package com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames

import java.nio.ByteBuffer

/** A unit of the framed protocol; [buffer] is a fresh encoding: one type byte, then the frame's fields. */
sealed class Frame(private val type: Byte) {
  val buffer: ByteBuffer
    get() = ByteBuffer.allocate(1 + payloadSize()).put(type).also { writePayload(it) }.rewind()

  protected abstract fun payloadSize(): Int
  protected abstract fun writePayload(target: ByteBuffer)
}

/** Application bytes, numbered by the sender and carrying the last number the sender has received. */
class DataFrame(val number: Int, val confirmedNumber: Int, val bytes: ByteArray) : Frame(DATA) {
  val size: Int get() = bytes.size
  override fun payloadSize() = 8 + bytes.size
  override fun writePayload(target: ByteBuffer) {
    target.putInt(number).putInt(confirmedNumber).put(bytes)
  }
  override fun toString() = "DataFrame(number=$number, confirmedNumber=$confirmedNumber, size=$size)"
}

/** Frames of the resume handshake; each carries the last data frame number its sender has received. */
sealed class ControlFrame(type: Byte, val lastReceivedNumber: Int) : Frame(type) {
  override fun payloadSize() = 4
  override fun writePayload(target: ByteBuffer) {
    target.putInt(lastReceivedNumber)
  }
  override fun toString() = "${javaClass.simpleName}(lastReceivedNumber=$lastReceivedNumber)"
}

class ResumeFrame(lastReceivedNumber: Int) : ControlFrame(RESUME, lastReceivedNumber) {
  companion object {
    fun create(lastReceivedNumber: Int) = ResumeFrame(lastReceivedNumber)
  }
}

class ResumeAckFrame(lastReceivedNumber: Int) : ControlFrame(RESUME_ACK, lastReceivedNumber)

/** Keep-alive frame carrying the sender's time stamp. */
class HeartbeatFrame(val timestamp: Long) : Frame(HEARTBEAT) {
  override fun payloadSize() = 8
  override fun writePayload(target: ByteBuffer) {
    target.putLong(timestamp)
  }
  override fun toString() = "HeartbeatFrame(timestamp=$timestamp)"
}

class FrameTypeException(expected: Class<*>, frame: Frame) :
  IllegalStateException("Expected ${expected.simpleName} but received $frame")

private const val DATA: Byte = 0
private const val RESUME: Byte = 1
private const val RESUME_ACK: Byte = 2
private const val HEARTBEAT: Byte = 3

object FrameFactory {
  /** Decodes one frame from the remaining bytes of [data]. */
  fun create(data: ByteBuffer): Frame = when (val type = data.get()) {
    DATA -> DataFrame(data.getInt(), data.getInt(), ByteArray(data.remaining()).also { data.get(it) })
    RESUME -> ResumeFrame(data.getInt())
    RESUME_ACK -> ResumeAckFrame(data.getInt())
    HEARTBEAT -> HeartbeatFrame(data.getLong())
    else -> throw IllegalArgumentException("Unknown frame type $type")
  }
}
