/*
 * Runs one handshake for a client connection and drives the owning handshake object through its
 * outcome. It waits for a status, and on acceptance it starts the session, replays messages
 * already queued on the channel, publishes Connected, attaches the transport and installs an
 * Active state. Rejection, cancellation, a closed channel and any other failure each lead to a
 * different reply or owner callback, and a final log line is written on every exit. Log texts come
 * from the companion, which fills its packed slots once in its initializer and decodes each slot
 * on first use, caching the result.
 */
package com.jetbrains.rd.platform.codeWithMe.session.connection

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.platform.codeWithMe.session.Connected
import com.jetbrains.rd.platform.codeWithMe.session.DisconnectReason
import com.jetbrains.rd.platform.codeWithMe.session.Disconnected
import com.jetbrains.rd.platform.codeWithMe.session.HandshakeRejectedException
import com.jetbrains.rd.platform.codeWithMe.session.HandshakeResult
import com.jetbrains.rd.platform.codeWithMe.session.protocol.messages.CancelMessage
import com.jetbrains.rd.platform.codeWithMe.session.protocol.messages.HandshakeResponse
import com.jetbrains.rd.platform.codeWithMe.session.protocol.messages.StatusReply
import com.jetbrains.rd.platform.codeWithMe.session.transport.channel.ClientConnection
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException

/**
 * Each call of invoke negotiates this one transport connection on behalf of owner, whose session,
 * status channel and connection state it changes.
 */
internal class ConnectionHandshake(private val owner: Handshake, private val transportInfo: ClientConnection) {
    suspend operator fun invoke() {
        // Only the low 32 bits of the literal survive toInt, and every decode call below passes
        // this same key, so the index and seed arguments alone choose the message.
        val stringKey = 52933002981469L.toInt()
        // Set only when the status is not accepted, so the finally block can choose the rejected
        // log text over the other one.
        var rejected = false
        try {
            LOG.info(owner.name + decode(-1826025220, 1826013802, stringKey))
            val status = owner.awaitHandshakeStatus()
            LOG.info(owner.name + decode(-1826025219, 1825998567, stringKey) + status)
            if (!owner.isAccepted(status)) {
                LOG.info(owner.name + decode(-1826025218, 1826023694, stringKey) + status)
                rejected = true
                // Returning inside try still runs finally, which logs with rejected set to true;
                // this path sends no reply and publishes no status.
                return
            }
            LOG.debug { owner.name + decode(-1826025224, 1826003112, stringKey) }
            // The queued messages are read before startSession and handed to replayPending right
            // after it, with the same secureMode passed to both calls.
            val pending = transportInfo.channel.pendingMessages()
            LOG.debug { owner.name + decode(-1826025223, 1826005590, stringKey) }
            LOG.debug { owner.name + decode(-1826025222, 1826008893, stringKey) }
            owner.startSession(owner.secureMode)
            owner.replayPending(owner.secureMode, pending)
            owner.ensureStarted()
            owner.applySecureMode(owner.secureMode)
            // Connected is published only after the session was started, pending traffic replayed,
            // ensureStarted called and secure mode applied; the transport is attached after that.
            owner.statusChannel.publish(Connected)
            owner.requireTransport().attachTransport(transportInfo)
            // Install the connection as the active state; if the state is already terminated, close it instead.
            while (true) {
                // compareAndExchange returns the value it found, so if another thread changed the
                // state between get and the exchange, the loop rereads and tries again. Terminated
                // is checked on every pass, so a concurrent termination ends with the channel
                // closed rather than an Active state holding it.
                val current = owner.connectionState.get()
                if (current == Terminated) {
                    transportInfo.channel.close()
                    break
                }
                if (owner.connectionState.compareAndExchange(current, Active(transportInfo)) == current) {
                    break
                }
            }
            LOG.info(owner.name + decode(-1826025221, 1826021564, stringKey))
        }
        catch (e: HandshakeRejectedException) {
            LOG.info(owner.name + decode(-1826025227, -1826013999, stringKey) + e.result +
                     decode(-1826025226, -1826026733, stringKey) + e.message)
            // A rejection that carries ACCEPTED contradicts itself and becomes an
            // IllegalStateException; that exception leaves invoke without reaching the Throwable
            // clause, because sibling catch clauses do not catch each other's throws, though
            // finally still runs.
            if (e.result == HandshakeResult.ACCEPTED) {
                throw IllegalStateException(decode(-1826025225, 1826021673, stringKey))
            }
            try {
                // PASSWORD_REQUIRED is answered with a CancelMessage; every other result is sent
                // back in a StatusReply with an empty payload.
                val response: HandshakeResponse =
                    if (e.result == HandshakeResult.PASSWORD_REQUIRED) CancelMessage() else StatusReply(e.result, ByteArray(0))
                owner.requireTransport().send(response)
            }
            catch (closed: ClosedChannelException) {
                // A channel closed while replying is only logged, so the status handling below
                // still runs.
                LOG.warn(owner.name + decode(-1826025232, -1826000777, stringKey) + closed.message, closed)
            }
            // Only USER_DECLINED and GUEST_LIMIT_REACHED become a Disconnected status with their
            // own reason; any other result goes to handleFailure along with the exception.
            when (e.result) {
                HandshakeResult.USER_DECLINED -> owner.statusChannel.publish(Disconnected(DisconnectReason.UserDeclined))
                HandshakeResult.GUEST_LIMIT_REACHED -> owner.statusChannel.publish(Disconnected(DisconnectReason.GuestLimitReached))
                else -> owner.handleFailure(e)
            }
        }
        catch (e: CancellationException) {
            // The cancel notice is best effort, and rethrowing keeps coroutine cancellation
            // propagating to the caller instead of ending the handshake as if it had completed.
            LOG.info(owner.name + decode(-1826025231, 1826001023, stringKey) + e.message)
            try {
                owner.requireTransport().send(CancelMessage())
            }
            catch (ignored: ClosedChannelException) {
                // the transport is already closed, nothing to notify
            }
            throw e
        }
        catch (e: ClosedChannelException) {
            LOG.warn(owner.name + decode(-1826025230, -1826019732, stringKey) + e.message, e)
            owner.handleClosed()
        }
        catch (e: Throwable) {
            // This clause must stay last: placed earlier it would swallow the rejection,
            // cancellation and closed-channel cases, including coroutine cancellation.
            LOG.warn(owner.name + decode(-1826025229, 1826002891, stringKey) + e.message, e)
            owner.handleFailure(e)
        }
        finally {
            val doneMessage =
                if (rejected) decode(-1826025217, 1826003518, stringKey) else decode(-1826025228, -1826013230, stringKey)
            // Runs on every exit, including the early return, the rethrown cancellation and the
            // IllegalStateException, and logs the owner's connected value as it is at that moment.
            LOG.info(owner.name + doneMessage + owner.connected.value)
        }
    }

    /**
     * packed holds the masked strings written once by init, and cache holds decoded results; both
     * have 17 slots, and decode reads a packed slot only after unpack has filled it.
     */
    private companion object {
        private val packed = arrayOfNulls<String>(17)
        private val cache = arrayOfNulls<String>(17)

        init {
            val count = unpack("", 27, 17, 0)
            // The second call starts at the slot count returned by the first, so the two blobs
            // fill consecutive slots of packed.
            unpack("", 39, 83, count)
        }

        // Splits a length-prefixed blob into chunks, unmasks each chunk and stores it from the given slot on.
        private fun unpack(blob: String, firstLength: Int, key: Int, start: Int): Int {
            var count = start
            var position = 0
            var length = firstLength
            while (true) {
                // After the first chunk, each chunk length is read from the char just before it,
                // and position then steps past that length char; every char is XORed with the key
                // combined with a mask that repeats every seven positions, so i = 8 uses the same
                // mask as i = 1.
                val chars = blob.substring(position, position + length).toCharArray()
                var i = 0
                do {
                    chars[i] = (chars[i].code xor (key xor chunkMask(i % 7))).toChar()
                    i++
                } while (i < chars.size)
                packed[count++] = String(chars).intern()
                position += length
                // The loop ends only once position reaches or passes the end of the blob, and the
                // returned count is the next free slot.
                if (position >= blob.length) {
                    return count
                }
                length = blob[position].code
                position++
            }
        }

        /**
         * Positions 0 to 5 have their own values and anything else falls to the else branch;
         * unpack passes only 0 to 6.
         */
        private fun chunkMask(position: Int): Int = when (position) {
            0 -> 80
            1 -> 85
            2 -> 18
            3 -> 47
            4 -> 117
            5 -> 94
            else -> 20
        }

        // Decodes a packed string constant on first use and caches it.
        fun decode(index: Int, seed: Int, key: Int): String {
            // The slot is the index XOR the shared key XOR a constant, cut to 16 bits; it must
            // fall within the 17 slots, or the array access throws.
            val slot = (index xor key xor 0xffffe0a1.toInt()) and 0xffff
            cache[slot]?.let { return it }
            val chars = packed[slot]!!.toCharArray()
            // The first masked char, cut to 8 bits, selects an offset, and seed XOR key supplies
            // two start bytes: the low byte for even positions and the next byte for odd ones.
            // Each is reduced by the offset and wrapped into 0 to 255, so a byte of 10 with an
            // offset of 30 gives 10 - 30 + 256 = 236.
            val offset = keyOffset(chars[0].code and 0xff)
            val mixed = seed xor key
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions run two separate key streams; after a char is unmasked, its
            // stream key is rotated right by three within eight bits and XORed with the decoded
            // char, so each output char depends on the earlier decoded chars of the same parity.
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
            // Interning and caching make later calls for the same slot return the same instance
            // without decoding again; two first calls racing on one slot compute equal strings
            // from the same inputs.
            val result = String(chars).intern()
            cache[slot] = result
            return result
        }

        /**
         * Values 0 to 254 each have their own entry, and 255 or anything else falls to the else
         * branch; decode passes only values already masked to 0 to 255.
         */
        private fun keyOffset(first: Int): Int = when (first) {
            0 -> 210; 1 -> 242; 2 -> 108; 3 -> 117
            4 -> 175; 5 -> 41; 6 -> 25; 7 -> 105
            8 -> 115; 9 -> 106; 10 -> 82; 11 -> 112
            12 -> 118; 13 -> 179; 14 -> 126; 15 -> 243
            16 -> 20; 17 -> 32; 18 -> 86; 19 -> 31
            20 -> 160; 21 -> 147; 22 -> 159; 23 -> 226
            24 -> 56; 25 -> 142; 26 -> 78; 27 -> 97
            28 -> 60; 29 -> 166; 30 -> 13; 31 -> 75
            32 -> 24; 33 -> 244; 34 -> 1; 35 -> 30
            36 -> 184; 37 -> 157; 38 -> 53; 39 -> 5
            40 -> 128; 41 -> 167; 42 -> 206; 43 -> 103
            44 -> 84; 45 -> 72; 46 -> 245; 47 -> 178
            48 -> 93; 49 -> 237; 50 -> 18; 51 -> 110
            52 -> 216; 53 -> 122; 54 -> 58; 55 -> 222
            56 -> 201; 57 -> 85; 58 -> 35; 59 -> 198
            60 -> 232; 61 -> 89; 62 -> 21; 63 -> 155
            64 -> 8; 65 -> 240; 66 -> 27; 67 -> 67
            68 -> 42; 69 -> 248; 70 -> 251; 71 -> 192
            72 -> 225; 73 -> 255; 74 -> 189; 75 -> 70
            76 -> 162; 77 -> 51; 78 -> 156; 79 -> 50
            80 -> 127; 81 -> 181; 82 -> 190; 83 -> 224
            84 -> 23; 85 -> 217; 86 -> 150; 87 -> 133
            88 -> 9; 89 -> 55; 90 -> 185; 91 -> 215
            92 -> 144; 93 -> 64; 94 -> 74; 95 -> 253
            96 -> 88; 97 -> 241; 98 -> 114; 99 -> 131
            100 -> 165; 101 -> 254; 102 -> 148; 103 -> 136
            104 -> 107; 105 -> 28; 106 -> 236; 107 -> 100
            108 -> 99; 109 -> 44; 110 -> 239; 111 -> 101
            112 -> 14; 113 -> 69; 114 -> 187; 115 -> 153
            116 -> 220; 117 -> 194; 118 -> 91; 119 -> 104
            120 -> 2; 121 -> 146; 122 -> 3; 123 -> 90
            124 -> 73; 125 -> 119; 126 -> 121; 127 -> 57
            128 -> 169; 129 -> 36; 130 -> 180; 131 -> 132
            132 -> 61; 133 -> 154; 134 -> 96; 135 -> 102
            136 -> 123; 137 -> 109; 138 -> 34; 139 -> 145
            140 -> 33; 141 -> 223; 142 -> 170; 143 -> 143
            144 -> 135; 145 -> 124; 146 -> 250; 147 -> 140
            148 -> 218; 149 -> 49; 150 -> 113; 151 -> 191
            152 -> 83; 153 -> 172; 154 -> 47; 155 -> 59
            156 -> 171; 157 -> 188; 158 -> 16; 159 -> 98
            160 -> 66; 161 -> 182; 162 -> 149; 163 -> 134
            164 -> 199; 165 -> 227; 166 -> 76; 167 -> 173
            168 -> 17; 169 -> 138; 170 -> 249; 171 -> 92
            172 -> 168; 173 -> 68; 174 -> 130; 175 -> 63
            176 -> 65; 177 -> 38; 178 -> 211; 179 -> 29
            180 -> 80; 181 -> 45; 182 -> 213; 183 -> 54
            184 -> 6; 185 -> 137; 186 -> 164; 187 -> 230
            188 -> 152; 189 -> 7; 190 -> 81; 191 -> 204
            192 -> 151; 193 -> 0; 194 -> 71; 195 -> 183
            196 -> 176; 197 -> 120; 198 -> 125; 199 -> 238
            200 -> 209; 201 -> 212; 202 -> 233; 203 -> 43
            204 -> 203; 205 -> 11; 206 -> 62; 207 -> 221
            208 -> 40; 209 -> 4; 210 -> 177; 211 -> 214
            212 -> 111; 213 -> 195; 214 -> 141; 215 -> 205
            216 -> 202; 217 -> 197; 218 -> 208; 219 -> 39
            220 -> 234; 221 -> 246; 222 -> 22; 223 -> 12
            224 -> 19; 225 -> 193; 226 -> 26; 227 -> 52
            228 -> 139; 229 -> 77; 230 -> 37; 231 -> 252
            232 -> 174; 233 -> 219; 234 -> 129; 235 -> 196
            236 -> 229; 237 -> 207; 238 -> 95; 239 -> 186
            240 -> 116; 241 -> 10; 242 -> 163; 243 -> 94
            244 -> 48; 245 -> 228; 246 -> 158; 247 -> 235
            248 -> 46; 249 -> 200; 250 -> 15; 251 -> 79
            252 -> 247; 253 -> 231; 254 -> 161
            else -> 87
        }
    }
}
