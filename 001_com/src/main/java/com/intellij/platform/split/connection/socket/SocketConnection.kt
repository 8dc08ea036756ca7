/*
 * Wraps an already open SocketChannel as a Connection whose connected property reports its
 * lifecycle. The constructor checks that the channel is open, logs every state change, and
 * launches runConnection on the IO dispatcher under the given lifetime. When the lifetime ends,
 * closeChannel cancels that coroutine and closes the socket. runConnection finishes the connect,
 * publishes the active state, polls until the socket disconnects, and then publishes a closed or
 * failed state. Log texts and the name prefix come from decrypt in the companion, which decodes
 * entries of a table built once in its init and caches each result.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.platform.split.connection.creators.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.property.ConnectedState as Active
import com.intellij.platform.split.connection.property.ClosedState as Cancelled
import com.intellij.platform.split.connection.property.FailedState as FailedConnectionState
import com.intellij.platform.split.connection.property.ObservableProperty
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.io.IOException
import java.nio.channels.ByteChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible
import kotlin.time.Duration.Companion.milliseconds

/**
 * A connection over a socket channel.
 *
 * Connection is established asynchronously as soon as it's created.
 *
 * @constructor Creates a connection over an open socket channel.
 */
class SocketConnection(lifetime: Lifetime,
                       name: String,
                       private val channel: SocketChannel) : Connection {

    /**
     * The display name is a fixed prefix returned by decrypt followed by the caller's name;
     * decrypt caches its result, so every instance shares the same interned prefix.
     */
    override val name: String = decrypt(-1272889324, -1272891129, 131669539492538L.toInt()) + name

    /**
     * Starts with no value; runConnection is the only code here that writes it, moving it to
     * active, closed or failed.
     */
    override val connected: ObservableProperty = ObservableProperty()

    /**
     * Exposes the same socket object as a plain ByteChannel, so callers read and write the very
     * socket that closeChannel closes when the lifetime ends.
     */
    override val byteChannel: ByteChannel = channel

    init {
        // The same key is passed to each decrypt call in this block; decrypt combines it with each
        // selector to pick the table entry.
        val key = 131669539492538L.toInt()
        // Fails construction with IllegalArgumentException if the channel is already closed; the
        // message lambda runs only in that case.
        require(channel.isOpen) {
            this.name + decrypt(-1272889325, 1272874414, key) + this.javaClass.simpleName +
                decrypt(-1272889326, -1272885207, key)
        }

        // Logs each transition together with the previous value, which is absent for the first
        // one; the subscription ends with the lifetime.
        connected.adviseWithPrev(lifetime) { prevState, nextState ->
            logger().info(
                describeStateChange(prevState.asNullable, nextState)
            )
        }

        // Runs runConnection on Dispatchers.IO under the lifetime; on termination the lifetime
        // hands the launched job to closeChannel, and the configured close timeout is passed along
        // with it.
        lifetime.launchAndJoinOnTerminationWithSoftCancellation(
            decrypt(-1272889327, 1272898159, key),
            ConnectionTimeouts.ConnectionSettings.closeTimeout().get(),
            { coroutine -> closeChannel(coroutine) },
            Dispatchers.IO
        ) { runConnection() }
    }

    /**
     * Cancelling first ends the polling delays in runConnection, so it records the closed state
     * and rethrows; closing is skipped when the channel is already closed.
     */
    private fun closeChannel(job: Job) {
        job.cancel()
        if (channel.isOpen) {
            val logger = logger()
            try {
                channel.close()
            } catch (ex: ProcessCanceledException) {
                throw ex
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Throwable) {
                logger.warn(null, ex)
            }
        }
    }

    private suspend fun runConnection() {
        // One key for every decrypt call in this method; it differs from the one in init, so each
        // call site pairs its selectors with its own key.
        val key = 82444137017698L.toInt()
        // Interval for waiting on the connect to complete: a connect that finishes after 35 ms is
        // seen on the fourth check, at about 40 ms.
        val connectPollInterval = 10.milliseconds
        // Interval for noticing a disconnect once active, so a drop is seen up to about 50 ms
        // late.
        val connectedPollInterval = 50.milliseconds
        try {
            logger().debug { name + decrypt(-2055183416, -2055193744, key) }
            try {
                logger().trace { name + decrypt(-2055183417, -2055206983, key) }
                // finishConnect() blocks, so it runs interruptibly
                runInterruptible {
                    // Its boolean result is ignored; the polling loop below decides whether the
                    // connect has completed.
                    channel.finishConnect()
                }
            } catch (ex: Throwable) {
                logger().warn(name + decrypt(-2055183418, 2055186077, key), ex)
                // Stores the exception itself in the failed state, so observers can read the
                // cause; the method then returns without publishing active.
                connected.trySetValue(FailedConnectionState(ex))
                return
            }
            logger().trace { name + decrypt(-2055183419, 2055193329, key) }

            // Poll the connected state until it becomes true or the channel is closed:
            while (!channel.isConnected && channel.isOpen) {
                // delay is a cancellation point, so ending the lifetime also stops this wait.
                delay(connectPollInterval)
            }

            // Reached when the channel was closed while waiting, for example by closeChannel;
            // since nothing was thrown, a new IOException serves as the recorded cause.
            if (!channel.isOpen) {
                logger().trace { name + decrypt(-2055183420, -2055186197, key) }
                connected.trySetValue(FailedConnectionState(IOException(decrypt(-2055183421, 2055183630, key))))
                return
            }

            logger().debug { name + decrypt(-2055183422, 2055182543, key) }
            // Published only after isConnected turned true while the channel was still open.
            connected.set(Active)
            logger().debug { name + decrypt(-2055183423, 2055205175, key) }

            // Wait while the socket stays connected
            try {
                // Returns when the socket no longer reports itself connected; the 50 ms delay is
                // also where cancellation arrives.
                while (channel.isConnected) {
                    delay(connectedPollInterval)
                }
            } catch (ex: Throwable) {
                // On cancellation or any error during the wait, the state still moves to closed
                // before the exception is rethrown to the outer handlers.
                logger().debug { name + decrypt(-2055183393, 2055177792, key) }
                connected.set(Cancelled)
                throw ex
            }
            logger().debug { name + decrypt(-2055183424, -2055188770, key) }
            // A disconnect found by polling ends the connection as closed, not failed.
            connected.set(Cancelled)
            logger().debug { name + decrypt(-2055183394, -2055199450, key) }
        } catch (ex: CancellationException) {
            // Checked before the general catch, so cancellation is logged at debug level and
            // rethrown instead of being recorded as a failure.
            logger().debug { name + decrypt(-2055183395, -2055205325, key) }
            throw ex
        } catch (ex: Throwable) {
            // Any other exception, including one rethrown from the wait loop, is logged with its
            // message and stored as the failed state; the method then returns normally.
            val message = ex.message
            logger().warn(name + decrypt(-2055183396, -2055181630, key) + message, ex)
            connected.trySetValue(FailedConnectionState(ex))
        }
    }

    /**
     * Holds the string table shared by all instances: init fills encryptedStrings once per class
     * load, and decrypt fills decryptedStrings lazily.
     */
    private companion object {
        /**
         * Raw entries in 24 slots, indexed the same way as decryptedStrings.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache of decoded entries; a null slot means that entry has not been decoded yet.
         */
        private val decryptedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(24)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 8
            var position = -1
            // The first pack uses key 110 and begins with a chunk of 8 characters; the second pack
            // switches to 38 and 7 further down.
            var packKey = 110
            var lastPack = false
            while (packedLength > 0) { // an empty table leaves the entries empty
                // position starts at -1 and is incremented here, so the first chunk starts at 0
                // and each later chunk starts just after its length character.
                position++
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                for (i in chars.indices) {
                    // Each character is XORed with the pack key combined with a mask that repeats
                    // every 7 characters.
                    chars[i] = (chars[i].code xor (packKey xor chunkMask(i))).toChar()
                }
                // Slots are filled in chunk order across both packs; interning makes equal entries
                // share one instance.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // position now points just past the chunk; if it is still inside the pack, the
                // character there gives the next chunk's length.
                if (position < packedLength) {
                    // each further chunk is preceded by its length
                    chunkLength = packed[position].code
                    continue
                }
                // The loop stops once the second pack ends; the flag keeps it from switching packs
                // a second time.
                if (lastPack) {
                    break
                }
                // the second pack uses another key and first chunk length
                lastPack = true
                packed = ""
                packedLength = packed.length
                chunkLength = 7
                position = -1
                packKey = 38
            }
            // Both arrays have 24 slots, so decrypt only accepts indices 0 to 23.
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(24)
        }

        /**
         * Returns the string selected by [selector] and [key], decrypting it with [seed] on first use.
         */
        fun decrypt(selector: Int, seed: Int, key: Int): String {
            // The selector, the call site's key and a fixed constant are XORed and cut to 16 bits
            // to form the slot index; an index of 24 or more throws
            // ArrayIndexOutOfBoundsException.
            val index = (selector xor key xor 0x52ad) and 0xffff
            // Any later call with the same index returns the cached string, whatever seed it
            // passes.
            decryptedStrings[index]?.let { return it }
            // A slot with no raw entry yields an empty string, which is not cached.
            val chars = (encryptedStrings[index] ?: return "").toCharArray()
            // The low byte of the first raw character, passed through substitution, lowers both
            // starting keys.
            val shift = substitution(chars[0].code and 0xff)
            val mixed = seed xor key
            // evenKey is the low byte of seed XOR key minus the shift, wrapped into 0..255: a low
            // byte of 10 with a shift of 30 gives -20, which becomes 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // oddKey does the same with the second byte of seed XOR key.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Characters alternate between two running keys: even positions use evenKey and odd
            // positions use oddKey.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by 3 bits within a byte and XORed with the
                    // character just decoded, so each output depends on all earlier ones of the
                    // same parity; for example, key 1 rotates to 32.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // Caches the interned result for later calls with this index.
            decryptedStrings[index] = result
            return result
        }

        /** XOR mask applied to the packed strings, by position in the chunk. */
        fun chunkMask(position: Int): Int = when (position % 7) {
            // The position modulo 7 selects the mask, so position 8 uses the same mask as position
            // 1.
            0 -> 124
            1 -> 120
            2 -> 62
            3 -> 107
            4 -> 12
            5 -> 84
            else -> 19
        }

        /** Substitution applied to the first character of an encrypted string. */
        fun substitution(value: Int): Int = when (value) {
            // decrypt masks its input to 0..255; values 0 to 254 are listed here, and the
            // remaining value, 255, falls through to else and maps to 228.
            0 -> 49
            1 -> 186
            2 -> 159
            3 -> 213
            4 -> 12
            5 -> 164
            6 -> 244
            7 -> 4
            8 -> 155
            9 -> 131
            10 -> 234
            11 -> 132
            12 -> 197
            13 -> 73
            14 -> 31
            15 -> 140
            16 -> 124
            17 -> 208
            18 -> 88
            19 -> 224
            20 -> 120
            21 -> 92
            22 -> 78
            23 -> 139
            24 -> 172
            25 -> 189
            26 -> 79
            27 -> 54
            28 -> 26
            29 -> 163
            30 -> 14
            31 -> 60
            32 -> 247
            33 -> 255
            34 -> 34
            35 -> 156
            36 -> 179
            37 -> 74
            38 -> 122
            39 -> 66
            40 -> 177
            41 -> 146
            42 -> 58
            43 -> 128
            44 -> 37
            45 -> 212
            46 -> 112
            47 -> 106
            48 -> 216
            49 -> 207
            50 -> 50
            51 -> 226
            52 -> 221
            53 -> 198
            54 -> 165
            55 -> 233
            56 -> 119
            57 -> 64
            58 -> 170
            59 -> 69
            60 -> 17
            61 -> 67
            62 -> 241
            63 -> 21
            64 -> 229
            65 -> 98
            66 -> 137
            67 -> 51
            68 -> 185
            69 -> 173
            70 -> 195
            71 -> 220
            72 -> 200
            73 -> 152
            74 -> 41
            75 -> 181
            76 -> 147
            77 -> 116
            78 -> 35
            79 -> 18
            80 -> 225
            81 -> 144
            82 -> 87
            83 -> 24
            84 -> 52
            85 -> 71
            86 -> 38
            87 -> 47
            88 -> 150
            89 -> 125
            90 -> 86
            91 -> 183
            92 -> 214
            93 -> 72
            94 -> 199
            95 -> 190
            96 -> 202
            97 -> 5
            98 -> 217
            99 -> 129
            100 -> 82
            101 -> 53
            102 -> 33
            103 -> 20
            104 -> 252
            105 -> 176
            106 -> 11
            107 -> 56
            108 -> 157
            109 -> 68
            110 -> 89
            111 -> 3
            112 -> 9
            113 -> 168
            114 -> 30
            115 -> 188
            116 -> 248
            117 -> 249
            118 -> 236
            119 -> 153
            120 -> 28
            121 -> 133
            122 -> 19
            123 -> 204
            124 -> 167
            125 -> 210
            126 -> 162
            127 -> 250
            128 -> 237
            129 -> 222
            130 -> 40
            131 -> 94
            132 -> 175
            133 -> 178
            134 -> 70
            135 -> 134
            136 -> 65
            137 -> 15
            138 -> 8
            139 -> 136
            140 -> 113
            141 -> 95
            142 -> 63
            143 -> 201
            144 -> 57
            145 -> 103
            146 -> 84
            147 -> 104
            148 -> 127
            149 -> 215
            150 -> 7
            151 -> 169
            152 -> 211
            153 -> 61
            154 -> 209
            155 -> 45
            156 -> 22
            157 -> 148
            158 -> 223
            159 -> 43
            160 -> 100
            161 -> 0
            162 -> 160
            163 -> 101
            164 -> 13
            165 -> 149
            166 -> 191
            167 -> 80
            168 -> 205
            169 -> 242
            170 -> 218
            171 -> 25
            172 -> 27
            173 -> 135
            174 -> 2
            175 -> 117
            176 -> 121
            177 -> 154
            178 -> 145
            179 -> 203
            180 -> 62
            181 -> 235
            182 -> 243
            183 -> 83
            184 -> 96
            185 -> 55
            186 -> 253
            187 -> 111
            188 -> 180
            189 -> 231
            190 -> 245
            191 -> 126
            192 -> 171
            193 -> 59
            194 -> 36
            195 -> 81
            196 -> 194
            197 -> 232
            198 -> 142
            199 -> 219
            200 -> 1
            201 -> 123
            202 -> 10
            203 -> 158
            204 -> 193
            205 -> 44
            206 -> 182
            207 -> 109
            208 -> 114
            209 -> 23
            210 -> 161
            211 -> 32
            212 -> 93
            213 -> 102
            214 -> 246
            215 -> 130
            216 -> 85
            217 -> 75
            218 -> 192
            219 -> 196
            220 -> 46
            221 -> 118
            222 -> 90
            223 -> 166
            224 -> 99
            225 -> 240
            226 -> 184
            227 -> 187
            228 -> 227
            229 -> 6
            230 -> 143
            231 -> 238
            232 -> 42
            233 -> 29
            234 -> 108
            235 -> 97
            236 -> 110
            237 -> 254
            238 -> 105
            239 -> 48
            240 -> 251
            241 -> 138
            242 -> 206
            243 -> 141
            244 -> 91
            245 -> 16
            246 -> 239
            247 -> 230
            248 -> 39
            249 -> 107
            250 -> 151
            251 -> 115
            252 -> 76
            253 -> 174
            254 -> 77
            else -> 228
        }
    }

}
