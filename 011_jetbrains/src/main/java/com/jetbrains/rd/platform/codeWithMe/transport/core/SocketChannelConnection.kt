/*
 * Wraps an already opened SocketChannel as a ConnectionEndpoint whose byteChannel is the socket
 * itself, and drives the connected state from a background coroutine. The constructor checks the
 * channel is open, logs each state change and launches runLoop on Dispatchers.IO under the given
 * lifetime, passing a handler that cancels the job and closes the channel. runLoop finishes a
 * pending connect, publishes ConnectionEstablished, polls until the socket is closed and then
 * publishes ConnectionClosed, or a terminal ConnectionFailed on errors. Most log texts and the
 * endpoint name are built from strings decoded on demand by the companion's decryptString, which
 * caches each result.
 */
package com.jetbrains.rd.platform.codeWithMe.transport.core

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.platform.codeWithMe.settings.registry.TransportRegistry
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionClosed
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionEstablished
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionFailed
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionStateProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

class SocketChannelConnection(lifetime: Lifetime, name: String, private val channel: SocketChannel) : ConnectionEndpoint {
  /**
   * A decoded prefix joined to the caller's name; runLoop puts it in front of every message it
   * logs.
   */
  override val name: String = decryptString(-13631280 - -13575, -13631280 - -6796, 51818766798731L.toInt()) + name
  override val connected: ConnectionStateProperty = ConnectionStateProperty()

  /**
   * Consumers read and write the same socket whose isOpen and isConnected flags runLoop watches.
   */
  override val byteChannel: ByteChannel = channel

  init {
    val stringKey = 51818766798731L.toInt()
    // Fails with IllegalArgumentException before any listener or coroutine is set up, so a closed
    // channel never gets a state loop.
    require(channel.isOpen) {
      "${this.name}${decryptString(-13631280 - -13568, 13631280 - 31875, stringKey)}${javaClass.simpleName}${decryptString(-13631280 - -13569, -13631280 - -22965, stringKey)}"
    }
    // Each change of connected is logged together with the value it replaced, for as long as
    // lifetime lives.
    connected.adviseWithPrev(lifetime) { prev, current ->
      LOG.info(describeStateChange(prev.asNullable, current))
    }
    // The lambda that receives the Job cancels it and closes the channel; closing is what makes
    // the polling loops in runLoop see a closed or disconnected socket and stop.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(
      decryptString(-13631280 - -13570, -13631280 - -10575, stringKey),
      TransportRegistry.softCancellationTimeout.value,
      { job: Job ->
        job.cancel()
        // The isOpen check skips a second close; close errors other than cancellation are logged
        // and swallowed, while cancellation exceptions propagate unchanged.
        if (channel.isOpen) {
          val logger = LOG
          try {
            channel.close()
          } catch (e: ProcessCanceledException) {
            throw e
          } catch (e: CancellationException) {
            throw e
          } catch (e: Throwable) {
            logger.warn(null, e)
          }
        }
      },
      Dispatchers.IO
    ) {
      runLoop()
    }
  }

  /**
   * Sets connected to Established only after the socket is both connected and open, and ends in
   * Closed, or in a terminal Failed if connecting or polling throws anything other than
   * cancellation.
   */
  private suspend fun runLoop() {
    val stringKey = 19797728463187L.toInt()
    // A closed socket is noticed within about 50 ms of isConnected turning false; the connect wait
    // checks every 10 ms.
    val connectRetryDelay = 10.milliseconds
    val pollInterval = 50.milliseconds
    try {
      LOG.debug { "$name${decryptString(-2070774930 - -14237, 2070774930 - 25876, stringKey)}" }
      try {
        LOG.trace { "$name${decryptString(-2070774930 - -14230, 2070774930 - 16805, stringKey)}" }
        // runInterruptible lets coroutine cancellation interrupt a blocking finishConnect; in NIO,
        // interrupting a thread blocked on a channel closes that channel.
        runInterruptible { channel.finishConnect() }
      } catch (t: Throwable) {
        LOG.warn("$name${decryptString(-2070774930 - -14231, 2070774930 - 21450, stringKey)}", t)
        connected.setTerminal(ConnectionFailed(t))
        return
      }
      LOG.trace { "$name${decryptString(-2070774930 - -14232, 2070774930 - 33647, stringKey)}" }

      // wait until the pending connect completes or the channel gets closed
      while (!channel.isConnected && channel.isOpen) {
        delay(connectRetryDelay)
      }
      // The wait loop also ends when the channel is closed, for example by the termination
      // handler, and that case is reported as a failure with a new IOException.
      if (!channel.isOpen) {
        LOG.trace { "$name${decryptString(-2070774930 - -14233, -2070774930 - -28515, stringKey)}" }
        connected.setTerminal(ConnectionFailed(IOException(decryptString(-2070774930 - -14226, -2070774930 - -9746, stringKey))))
        return
      }
      LOG.debug { "$name${decryptString(-2070774930 - -14227, -2070774930 - -32532, stringKey)}" }
      connected.set(ConnectionEstablished)
      LOG.debug { "$name${decryptString(-2070774930 - -14228, 2070774930 - 30507, stringKey)}" }

      try {
        // SocketChannel.isConnected turns false once the channel is closed, so this loop ends when
        // the channel is closed here or by a user of byteChannel.
        while (channel.isConnected) {
          delay(pollInterval)
        }
      } catch (t: Throwable) {
        LOG.debug { "$name${decryptString(-2070774930 - -14254, 2070774930 - 3071, stringKey)}" }
        connected.set(ConnectionClosed)
        throw t
      }
      LOG.debug { "$name${decryptString(-2070774930 - -14229, 2070774930 - 18008, stringKey)}" }
      connected.set(ConnectionClosed)
      LOG.debug { "$name${decryptString(-2070774930 - -14255, -2070774930 - -30510, stringKey)}" }
    } catch (e: CancellationException) {
      LOG.debug { "$name${decryptString(-2070774930 - -14256, -2070774930 - -6844, stringKey)}" }
      throw e
    } catch (t: Throwable) {
      LOG.warn(name + decryptString(-2070774930 - -14257, -2070774930 - -23508, stringKey) + t.message, t)
      connected.setTerminal(ConnectionFailed(t))
    }
  }

  companion object {
    // Strings are kept encrypted and decoded on first use.
    private val encryptedStrings: Array<String?>
    /**
     * Cache parallel to encryptedStrings, filled one slot at a time by decryptString.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Two passes each split a packed string into segments: every segment's chars are XORed with
     * key xor a mask cycling through seven values, and the char just after a segment gives the
     * next segment's length. The second pass uses key 43 and a first length of 7.
     */
    init {
      val strings = arrayOfNulls<String>(24)
      var count = 0
      var data = ""
      var length = data.length
      var segmentLength = 8
      var position = -1
      var key = 47
      var lastPart = false
      while (true) {
        position++
        val chars = data.substring(position, position + segmentLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 4
            1 -> 44
            2 -> 20
            3 -> 90
            4 -> 9
            5 -> 16
            else -> 98
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        // One slot is used per segment, so both passes together may produce at most 24 segments
        // before the array overflows.
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < length) {
          segmentLength = data[position].code
          continue
        }
        if (lastPart) break
        data = ""
        length = data.length
        segmentLength = 7
        position = -1
        key = 43
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(24)
    }

    /**
     * The slot is (id xor key xor 0x3a5f) masked to 16 bits; for example, id 5 with key 0x3a5f
     * gives slot 5.
     */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      val index = (id xor key xor 0x3a5f) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first stored char selects a shift from this table; 255 falls through
        // to else.
        val shift = when (chars[0].code and 0xff) {
          0 -> 70; 1 -> 157; 2 -> 236; 3 -> 165; 4 -> 247; 5 -> 209; 6 -> 110; 7 -> 115
          8 -> 63; 9 -> 36; 10 -> 194; 11 -> 43; 12 -> 11; 13 -> 193; 14 -> 188; 15 -> 136
          16 -> 213; 17 -> 74; 18 -> 26; 19 -> 223; 20 -> 20; 21 -> 55; 22 -> 116; 23 -> 73
          24 -> 148; 25 -> 234; 26 -> 75; 27 -> 198; 28 -> 174; 29 -> 31; 30 -> 217; 31 -> 192
          32 -> 95; 33 -> 51; 34 -> 56; 35 -> 184; 36 -> 120; 37 -> 218; 38 -> 144; 39 -> 17
          40 -> 146; 41 -> 238; 42 -> 94; 43 -> 202; 44 -> 128; 45 -> 32; 46 -> 195; 47 -> 28
          48 -> 158; 49 -> 119; 50 -> 21; 51 -> 252; 52 -> 250; 53 -> 58; 54 -> 153; 55 -> 216
          56 -> 45; 57 -> 96; 58 -> 68; 59 -> 53; 60 -> 210; 61 -> 248; 62 -> 245; 63 -> 181
          64 -> 48; 65 -> 191; 66 -> 167; 67 -> 185; 68 -> 124; 69 -> 130; 70 -> 19; 71 -> 46
          72 -> 99; 73 -> 160; 74 -> 71; 75 -> 232; 76 -> 122; 77 -> 13; 78 -> 2; 79 -> 118
          80 -> 203; 81 -> 224; 82 -> 230; 83 -> 175; 84 -> 189; 85 -> 254; 86 -> 5; 87 -> 169
          88 -> 25; 89 -> 89; 90 -> 152; 91 -> 243; 92 -> 176; 93 -> 64; 94 -> 227; 95 -> 47
          96 -> 100; 97 -> 171; 98 -> 79; 99 -> 237; 100 -> 129; 101 -> 161; 102 -> 107; 103 -> 84
          104 -> 222; 105 -> 178; 106 -> 170; 107 -> 132; 108 -> 109; 109 -> 40; 110 -> 34; 111 -> 147
          112 -> 251; 113 -> 76; 114 -> 112; 115 -> 14; 116 -> 199; 117 -> 27; 118 -> 233; 119 -> 62
          120 -> 101; 121 -> 212; 122 -> 141; 123 -> 166; 124 -> 38; 125 -> 44; 126 -> 33; 127 -> 155
          128 -> 111; 129 -> 228; 130 -> 208; 131 -> 142; 132 -> 54; 133 -> 22; 134 -> 206; 135 -> 121
          136 -> 201; 137 -> 207; 138 -> 49; 139 -> 61; 140 -> 16; 141 -> 18; 142 -> 177; 143 -> 82
          144 -> 72; 145 -> 197; 146 -> 12; 147 -> 57; 148 -> 24; 149 -> 3; 150 -> 179; 151 -> 200
          152 -> 65; 153 -> 226; 154 -> 104; 155 -> 83; 156 -> 156; 157 -> 173; 158 -> 149; 159 -> 240
          160 -> 180; 161 -> 59; 162 -> 86; 163 -> 151; 164 -> 91; 165 -> 143; 166 -> 87; 167 -> 15
          168 -> 242; 169 -> 105; 170 -> 98; 171 -> 220; 172 -> 225; 173 -> 182; 174 -> 190; 175 -> 9
          176 -> 135; 177 -> 92; 178 -> 229; 179 -> 221; 180 -> 77; 181 -> 159; 182 -> 246; 183 -> 85
          184 -> 241; 185 -> 215; 186 -> 88; 187 -> 133; 188 -> 29; 189 -> 131; 190 -> 4; 191 -> 253
          192 -> 41; 193 -> 205; 194 -> 117; 195 -> 69; 196 -> 163; 197 -> 183; 198 -> 108; 199 -> 106
          200 -> 214; 201 -> 0; 202 -> 39; 203 -> 35; 204 -> 145; 205 -> 137; 206 -> 60; 207 -> 168
          208 -> 10; 209 -> 8; 210 -> 81; 211 -> 150; 212 -> 204; 213 -> 125; 214 -> 30; 215 -> 80
          216 -> 97; 217 -> 231; 218 -> 127; 219 -> 123; 220 -> 154; 221 -> 114; 222 -> 187; 223 -> 102
          224 -> 219; 225 -> 113; 226 -> 78; 227 -> 52; 228 -> 164; 229 -> 50; 230 -> 186; 231 -> 103
          232 -> 235; 233 -> 93; 234 -> 1; 235 -> 211; 236 -> 138; 237 -> 66; 238 -> 42; 239 -> 139
          240 -> 37; 241 -> 162; 242 -> 255; 243 -> 249; 244 -> 239; 245 -> 67; 246 -> 196; 247 -> 90
          248 -> 134; 249 -> 23; 250 -> 172; 251 -> 7; 252 -> 244; 253 -> 126; 254 -> 6
          else -> 140
        }
        // The low byte of seed xor key seeds even positions and bits 8 to 15 seed odd positions,
        // each reduced by shift and wrapped into 0..255; a byte of 10 with shift 20 gives -10 +
        // 256 = 246.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each char, its parity's key is rotated right by 3 within 8 bits and XORed with the
        // decoded char, so every char depends on the decoded chars before it at the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls with the same slot return the cached, interned string without decoding
        // again.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
