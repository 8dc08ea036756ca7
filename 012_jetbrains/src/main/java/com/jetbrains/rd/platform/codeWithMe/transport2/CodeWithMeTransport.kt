/*
 * Wraps an existing connection in a transport whose byte channel is a ChannelEndpoint over that
 * connection's channel, and keeps its own connection-state property that logs each change and
 * sorts failures into session timeouts and other errors. When the environment check marks the
 * transport as local, a failure of the wrapped connection is copied into this transport's state.
 * In that case start also launches a background heartbeat. The heartbeat polls the endpoint's tick
 * counter once per second and fails the connection with a SessionTimeoutException once the counter
 * stops advancing for longer than the timeout. Log texts and one reflective lookup use strings
 * resolved at run time through the companion's table and decode.
 */
package com.jetbrains.rd.platform.codeWithMe.transport2

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.rd.util.launchBackground
import com.jetbrains.codeWithMe.model.ArgPacker
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings as Settings
import com.jetbrains.rd.platform.codeWithMe.channel.ChannelEndpoint
import com.intellij.platform.split.connection.property.ObservableProperty as ConnectionProperty
import com.intellij.platform.split.connection.socket.Connection as Transport
import com.intellij.platform.split.connection.property.ConnectionState
import com.intellij.platform.split.connection.property.FailedState
import com.jetbrains.rd.platform.codeWithMe.transport.multiplex.errors.SessionTimeoutException
import com.jetbrains.rd.platform.codeWithMe.transport.multiplex.info.ChannelInfo2
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.adviseWithPrev
import java.lang.reflect.InvocationTargetException
import java.nio.channels.ByteChannel
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Implements the same Transport interface it wraps, so it can be used wherever the wrapped
 * connection is used. The lifetime passed here bounds every subscription made in init.
 */
class CodeWithMeTransport(lifetime: Lifetime, id: String, underlyingTransport: Transport) : Transport {


    /**
     * Display name used as the prefix of every log line: a table string followed by the id.
     */
    override val name = decode(335408130 + 26809, -335408130 - 22779, 69062738676406L.toInt()) + id + ""

    /**
     * All reads and writes go through this endpoint, which wraps the underlying byte channel. Its
     * channelInfo tick counter is what the heartbeat watches for activity.
     */
    private val endpoint = ChannelEndpoint(id, underlyingTransport.byteChannel)

    override val byteChannel: ByteChannel get() = endpoint

    /**
     * Computed once during construction as the negation of checkLocalEnvironment. It decides
     * whether underlying failures are mirrored and whether start launches a heartbeat. The check
     * logs name, which is initialized above it, so the declaration order matters.
     */
    private val isLocal = !checkLocalEnvironment()

    /**
     * Set by start after launching the loop. It is cleared when the loop exits and when the start
     * lifetime ends, so a later start call can launch a new loop.
     */
    private var started = false
    private val isStarted: Boolean get() = started

    // Heartbeat bookkeeping: number of idle checks and the last seen tick count
    private var idleTicks = 0L
    /**
     * Compared against the endpoint's tick count on each idle check. It only moves forward and is
     * kept across heartbeat runs.
     */
    private var lastTicks = 0L

    /**
     * This transport's own state, separate from the wrapped connection's. It is written with
     * trySetValue by the heartbeat, by start and by the underlying-failure handler.
     */
    private val connectedState = ConnectionProperty()
    override val connected: IPropertyView<ConnectionState> get() = connectedState

    /**
     * Exposes the endpoint's channel statistics, including the ticks counter the heartbeat polls.
     */
    val channelInfo: ChannelInfo2 get() = endpoint.channelInfo

    init {
        // Logs every new state at info level; the previous value is ignored.
        connectedState.adviseWithPrev(lifetime) { _, connected ->
            Log.logger().info("$name connected=$connected")
        }

        // Registered only while the lifetime is alive; at termination it dumps the flags at debug
        // level.
        lifetime.onTerminationIfAlive {
            Log.logger().debug {
                "$name termination isLocal=$isLocal started=$started connected=${connectedState.value}"
            }
        }

        connectedState.advise(lifetime) {
            if (it is FailedState) {
                // Timeouts, such as the one raised by the heartbeat, are logged at info level
                // without a stack trace. Any other failure is logged as a warning with the
                // exception attached.
                when (val exception = it.exception) {
                    is SessionTimeoutException -> {
                        Log.logger().info("Session timeout due to ${exception.message}")
                    }
                    else -> {
                        Log.logger().warn("Transport $name error ${exception.message}", exception)
                    }
                }
            }
        }

        // Watches the wrapped connection for the whole lifetime. Only failures cause action; every
        // other state is just traced.
        underlyingTransport.connected.advise(lifetime) {
            Log.logger().trace { "$name underlying transport is connected=$it" }
            if (it is FailedState) {
                Log.logger().warn("Underlying transport unexpectedly disconnected: ${it.exception}", it.exception)
                // a local transport has to report the failure of the underlying transport itself
                if (isLocal && connectedState.value !is FailedState) {
                    connectedState.trySetValue(it)
                }
            }
        }
    }

    // Fails the connection once no traffic was seen for longer than the timeout
    private suspend fun heartbeatLoop(timeout: Duration, delayInterval: Duration) {
        // stringKey only selects table strings for the log text. The loop condition is tested
        // before every delay, so once the state leaves connected the loop ends at the next
        // iteration. This includes the state change made by the loop's own timeout branch.
        val stringKey = 79844138057406L.toInt()
        while (ConnectionState.isConnected(connectedState.value)) {
            // Waiting first means the first tick sample is taken one interval after start. delay
            // is also a suspension point where cancelling the coroutine stops the loop.
            delay(delayInterval)
            val currentTicks = endpoint.channelInfo.ticks.get()
            Log.logger().trace {
                name + decode(-695981700 + -(-30527).toChar().code, -695981700 - 16693, stringKey) + endpoint.hashCode() +
                    decode(-695981700 + -(-30528).toChar().code, 695981700 + 28177, stringKey)
            }
            // Any growth in ticks counts as activity and clears the idle count. Example: with
            // lastTicks 40 and currentTicks 41, idleTicks is reset to 0 and 41 is stored.
            if (currentTicks > lastTicks) {
                idleTicks = 0L
                lastTicks = currentTicks
            } else {
                Log.logger().trace {
                    name + decode(-695981700 + -(-30529).toChar().code, -695981700 - 23104, stringKey) + endpoint.hashCode() +
                        decode(-695981700 + -(-30530).toChar().code, 695981700 + (-22980).toChar().code, stringKey) + idleTicks +
                        decode(-695981700 + -(-30531).toChar().code, 695981700 + 21735, stringKey) +
                        timeout.toLong(DurationUnit.SECONDS) + ""
                }
                // The post-increment compares the old count with the timeout truncated to whole
                // seconds; because the interval is 1 second, the count approximates idle seconds.
                // Example: with a 30s timeout the test first passes when the old value is 31, on
                // the 32nd idle check in a row. A timeout under one second truncates to 0, so the
                // second idle check fails.
                if (idleTicks++ > timeout.toLong(DurationUnit.SECONDS)) {
                    Log.logger().info(
                        name + decode(-695981700 + -(-30500).toChar().code, 695981700 + (-28889).toChar().code, stringKey) +
                            timeout.toString() + decode(-695981700 + -(-30501).toChar().code, 695981700 + 27503, stringKey)
                    )
                    // The failure is set before the endpoint is closed, so the init handler logs
                    // it as a session timeout with the timeout value in its message.
                    connectedState.trySetValue(
                        FailedState(
                            SessionTimeoutException(
                                decode(-695981700 + -(-30502).toChar().code, -695981700 + -(-25682).toChar().code, stringKey) +
                                    timeout.toString() + ""
                            )
                        )
                    )
                    // Closing may block, so it runs on the IO dispatcher instead of the background
                    // context the loop was launched in.
                    withContext(Dispatchers.IO) {
                        endpoint.close()
                    }
                }
            }
        }

        // Reached only when the loop condition fails. If the coroutine is cancelled instead, this
        // line is skipped and the onTermination handler registered in start clears the flag.
        started = false
    }

    // Only a local transport drives the heartbeat
    fun start(lifetime: Lifetime, timeout: Duration = Settings.heartbeatTimeout.value) {
        // The default timeout is read from Settings.heartbeatTimeout at each call. The first log
        // line records the timeout and the started flag before any guard runs.
        val stringKey = 96786326673048L.toInt()
        Log.logger().info(
            name + decode(761385630 - (-13813).toChar().code, 761385630 - (-22623).toChar().code, stringKey) + timeout.toString() +
                decode(761385630 - (-13810).toChar().code, 761385630 - (-11730).toChar().code, stringKey) + isStarted
        )

        // The guards run in a fixed order: non-local transports return first, then a running loop
        // returns, then a connection that is not connected is failed.
        if (!isLocal) {
            Log.logger().info(name + decode(761385630 - (-13811).toChar().code, -761385630 - -(-15916).toChar().code, stringKey))
            return
        }

        // Prevents a second loop from running on the same shared counters.
        if (isStarted) {
            Log.logger().info(name + decode(761385630 - (-13824).toChar().code, -761385630 - -24583, stringKey))
            return
        }

        // Starting while not connected is treated as an error. The state becomes a FailedState
        // wrapping an IllegalStateException, which the init handler logs as a warning, and no loop
        // is launched.
        if (!ConnectionState.isConnected(connectedState.value)) {
            connectedState.trySetValue(
                FailedState(
                    IllegalStateException(
                        name + decode(761385630 - (-13825).toChar().code, -761385630 - -(-24731).toChar().code, stringKey)
                    )
                )
            )
            return
        }

        Log.logger().trace {
            name + decode(761385630 - (-13822).toChar().code, 761385630 - (-29758).toChar().code, stringKey)
        }

        // The fixed 1-second polling interval is what makes the idle count comparable to the
        // timeout in seconds.
        val delayInterval = 1.toDuration(DurationUnit.SECONDS)
        // The loop is launched in the lifetime's background scope, so it is tied to the given
        // lifetime rather than the constructor's.
        lifetime.launchBackground {
            heartbeatLoop(timeout, delayInterval)
        }

        started = true

        // Clears the flag even when the loop is cancelled before its own exit path runs.
        lifetime.onTermination {
            started = false
        }
    }

    /**
     * Invokes a method resolved by ArgPacker reflectively as a static call (null receiver), with
     * arguments packed from a table string. It reduces the String result to a Boolean: null or
     * empty gives false, otherwise the lowercased result must equal another table string.
     */
    private fun checkLocalEnvironment(): Boolean {
        val stringKey = 35282087875448L.toInt()
        val arguments = ArgPacker.packArgs(decode(1068482640 - 29422, -1068482640 - -31057, stringKey))
        val method = ArgPacker.resolveMethod(-7992385847650427269L, 35282087875448L)

        val value = try {
            method.invoke(null, *arguments) as String?
        } catch (e: InvocationTargetException) {
            // Rethrows the exception raised inside the invoked method instead of the reflective
            // wrapper, so callers of the constructor see the real cause.
            throw e.targetException
        }

        Log.logger().debug { name + decode(1068482640 - 29421, -1068482640 - -21798, stringKey) + value }

        if (value.isNullOrEmpty()) {
            return false
        }
        if (value == "") {
            return true
        }
        // Only the returned value is lowercased; the table string it is compared with is used as
        // is.
        return value.lowercase() == decode(1068482640 - 29423, -1068482640 - -(-17643).toChar().code, stringKey)
    }

    private companion object {
        /**
         * Raw table filled once in init. Its positions are the slots that decode computes.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of resolved strings, the same size as the raw table. A slot stays null until its
         * first lookup.
         */
        private val decodedStrings: Array<String?>

        // Builds the encoded string table
        init {
            // Reads data as chunks. The first chunk's length comes from chunkLength, and every
            // later chunk is preceded by a length char that the next index++ skips. Each char is
            // XORed with key xor a salt, and the interned result goes into the next slot. When the
            // first string is used up, a second pass repeats this on another string with a
            // different starting length and key.
            val strings = arrayOfNulls<String>(24)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 8
            var key = 31
            var index = -1
            var secondPass = false
            while (length > 0) {
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                var position = 0
                do {
                    // The salt cycles with period 7 over the chunk position. Example: position 9
                    // gives 9 % 7 = 2, so the char is XORed with key xor 49.
                    val salt = when (position % 7) {
                        0 -> 11
                        1 -> 125
                        2 -> 49
                        3 -> 122
                        4 -> 59
                        5 -> 37
                        else -> 107
                    }
                    chars[position] = (chars[position].code xor (key xor salt)).toChar()
                    position++
                } while (position < chars.size)
                // count is shared by both passes, so the second pass fills the slots after the
                // first pass. Both passes together fit in the 24 slots.
                strings[count++] = String(chars).intern()
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPass) {
                    break
                }
                secondPass = true
                data = ""
                length = data.length
                chunkLength = 16
                key = 23
                index = -1
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(24)
        }

        // Resolves an entry of the encoded string table
        private fun decode(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of index xor key xor the constant select the slot. getOrNull
            // yields null for slots past the 24 entries, and a missing raw entry returns an empty
            // string without filling the cache.
            val slot = (index xor key xor 0xffffde0e.toInt()) and 0xffff
            if (decodedStrings.getOrNull(slot) == null) {
                val chars = (encodedStrings.getOrNull(slot) ?: return "").toCharArray()
                // The low byte of the first char selects an offset from this fixed lookup. That
                // offset is subtracted from both starting keys below.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 63
                    1 -> 68
                    2 -> 172
                    3 -> 221
                    4 -> 44
                    5 -> 20
                    6 -> 160
                    7 -> 143
                    8 -> 165
                    9 -> 93
                    10 -> 111
                    11 -> 190
                    12 -> 155
                    13 -> 42
                    14 -> 236
                    15 -> 7
                    16 -> 33
                    17 -> 21
                    18 -> 151
                    19 -> 189
                    20 -> 162
                    21 -> 107
                    22 -> 28
                    23 -> 186
                    24 -> 243
                    25 -> 174
                    26 -> 135
                    27 -> 65
                    28 -> 5
                    29 -> 142
                    30 -> 132
                    31 -> 152
                    32 -> 22
                    33 -> 195
                    34 -> 32
                    35 -> 113
                    36 -> 102
                    37 -> 57
                    38 -> 217
                    39 -> 83
                    40 -> 117
                    41 -> 78
                    42 -> 180
                    43 -> 158
                    44 -> 247
                    45 -> 39
                    46 -> 54
                    47 -> 154
                    48 -> 213
                    49 -> 103
                    50 -> 205
                    51 -> 181
                    52 -> 229
                    53 -> 130
                    54 -> 234
                    55 -> 137
                    56 -> 94
                    57 -> 26
                    58 -> 35
                    59 -> 34
                    60 -> 246
                    61 -> 248
                    62 -> 53
                    63 -> 87
                    64 -> 161
                    65 -> 239
                    66 -> 169
                    67 -> 49
                    68 -> 157
                    69 -> 252
                    70 -> 56
                    71 -> 13
                    72 -> 116
                    73 -> 40
                    74 -> 237
                    75 -> 31
                    76 -> 183
                    77 -> 75
                    78 -> 138
                    79 -> 126
                    80 -> 16
                    81 -> 114
                    82 -> 122
                    83 -> 61
                    84 -> 141
                    85 -> 124
                    86 -> 10
                    87 -> 251
                    88 -> 175
                    89 -> 98
                    90 -> 106
                    91 -> 66
                    92 -> 210
                    93 -> 1
                    94 -> 196
                    95 -> 85
                    96 -> 176
                    97 -> 59
                    98 -> 123
                    99 -> 228
                    100 -> 73
                    101 -> 89
                    102 -> 69
                    103 -> 245
                    104 -> 225
                    105 -> 203
                    106 -> 3
                    107 -> 50
                    108 -> 79
                    109 -> 133
                    110 -> 52
                    111 -> 197
                    112 -> 168
                    113 -> 101
                    114 -> 131
                    115 -> 149
                    116 -> 140
                    117 -> 193
                    118 -> 207
                    119 -> 64
                    120 -> 249
                    121 -> 30
                    122 -> 199
                    123 -> 15
                    124 -> 100
                    125 -> 17
                    126 -> 80
                    127 -> 18
                    128 -> 224
                    129 -> 179
                    130 -> 241
                    131 -> 24
                    132 -> 46
                    133 -> 125
                    134 -> 47
                    135 -> 121
                    136 -> 96
                    137 -> 11
                    138 -> 92
                    139 -> 201
                    140 -> 209
                    141 -> 82
                    142 -> 223
                    143 -> 177
                    144 -> 74
                    145 -> 23
                    146 -> 145
                    147 -> 14
                    148 -> 58
                    149 -> 9
                    150 -> 48
                    151 -> 112
                    152 -> 240
                    153 -> 41
                    154 -> 254
                    155 -> 0
                    156 -> 211
                    157 -> 153
                    158 -> 250
                    159 -> 164
                    160 -> 156
                    161 -> 12
                    162 -> 150
                    163 -> 173
                    164 -> 230
                    165 -> 109
                    166 -> 88
                    167 -> 91
                    168 -> 219
                    169 -> 45
                    170 -> 253
                    171 -> 144
                    172 -> 182
                    173 -> 29
                    174 -> 72
                    175 -> 192
                    176 -> 184
                    177 -> 4
                    178 -> 25
                    179 -> 170
                    180 -> 159
                    181 -> 118
                    182 -> 104
                    183 -> 212
                    184 -> 76
                    185 -> 60
                    186 -> 178
                    187 -> 200
                    188 -> 84
                    189 -> 235
                    190 -> 67
                    191 -> 77
                    192 -> 188
                    193 -> 191
                    194 -> 38
                    195 -> 255
                    196 -> 19
                    197 -> 146
                    198 -> 55
                    199 -> 187
                    200 -> 220
                    201 -> 8
                    202 -> 163
                    203 -> 244
                    204 -> 198
                    205 -> 167
                    206 -> 238
                    207 -> 2
                    208 -> 115
                    209 -> 148
                    210 -> 204
                    211 -> 27
                    212 -> 97
                    213 -> 185
                    214 -> 231
                    215 -> 208
                    216 -> 120
                    217 -> 242
                    218 -> 233
                    219 -> 110
                    220 -> 99
                    221 -> 128
                    222 -> 86
                    223 -> 105
                    224 -> 37
                    225 -> 147
                    226 -> 202
                    227 -> 206
                    228 -> 194
                    229 -> 95
                    230 -> 62
                    231 -> 71
                    232 -> 129
                    233 -> 127
                    234 -> 134
                    235 -> 218
                    236 -> 108
                    237 -> 70
                    238 -> 166
                    239 -> 90
                    240 -> 136
                    241 -> 81
                    242 -> 216
                    243 -> 214
                    244 -> 36
                    245 -> 51
                    246 -> 119
                    247 -> 232
                    248 -> 215
                    249 -> 139
                    250 -> 43
                    251 -> 226
                    252 -> 227
                    253 -> 222
                    254 -> 171
                    else -> 6
                }
                // Both rolling keys start from a byte of seed xor key minus the offset, wrapped
                // into 0..255. Example: with seed xor key 0x1234 and offset 0x40, evenKey = 0x34 -
                // 0x40 + 256 = 0xF4 and oddKey = 0x12 - 0x40 + 256 = 0xD2.
                val mixed = seed xor key
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys. After a char is XORed, its key is
                // rotated right by 3 within 8 bits and XORed with the new char, so each output
                // depends on all earlier chars of the same parity.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // The string is interned and cached, so later calls for the same slot return the
                // same instance without recomputing. Once a slot is cached, seed and key no longer
                // affect its result.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
