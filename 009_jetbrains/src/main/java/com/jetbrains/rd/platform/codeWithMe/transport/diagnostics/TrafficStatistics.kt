/*
 * Accumulates byte counts in atomic totals, and each refresh turns the change since the previous
 * refresh into write and read rates. Timestamps come from methods resolved through MethodResolver
 * and invoked reflectively. The companion marker gates read counting, timestamp advancing and
 * trace logging.
 */
package com.jetbrains.rd.platform.codeWithMe.transport.diagnostics

import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.rd.platform.codeWithMe.property.ChannelUtils
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.atomic.AtomicLong

class TrafficStatistics {
    /**
     * The totals are atomic so the adders may run on several threads, and refresh reads them
     * without resetting them.
     */
    val bytesWritten: AtomicLong = AtomicLong(0L)
    val bytesRead: AtomicLong = AtomicLong(0L)
    var writeRate: Long = 0L
        private set
    var readRate: Long = 0L
        private set
    /**
     * These hold the totals from the previous refresh, which are subtracted to get each interval's
     * change.
     */
    private var lastWritten: Long = 0L
    private var lastRead: Long = 0L
    private var lastTimestamp: Long

    init {
        // the timestamp source is resolved and invoked reflectively
        val args = MethodResolver.arguments()
        val method = MethodResolver.resolve(-1298047543482818928L, 88224117943386L)
        lastTimestamp = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        if (ChannelUtils.snapshot() == null) {
            marker = ""
        }
    }

    /**
     * Any value is added here, including zero or negative values, unlike in addRead.
     */
    fun addWritten(bytes: Long) {
        bytesWritten.addAndGet(bytes)
    }

    fun addRead(bytes: Long) {
        if (marker != null) {
            // Non-positive counts are dropped, so addRead never lowers the read total.
            if (bytes > 0) {
                bytesRead.addAndGet(bytes)
            }
        }
    }

    fun refresh() {
        val guard = marker
        if (guard != null && logger.isTraceEnabled) {
            logger.trace(traceMessage)
        }
        val args = MethodResolver.arguments()
        val method = MethodResolver.resolve(-1032098454738615615L, 8193892020235L)
        val now = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // The elapsed time is divided by one million, and the rates below are per 1000 of these
        // units.
        var dt = (now - lastTimestamp) / 1000000
        val ww: Long
        if (guard != null) {
            if (dt <= 0) {
                // Clamping dt to 1 avoids dividing by zero when two refreshes land within one
                // unit.
                dt = 1
            }
            lastTimestamp = now
            ww = bytesWritten.get()
        } else {
            ww = dt
        }
        // For example, a total rising from 2000 to 7000 with dt 500 gives 5000*1000/500 = 10000.
        writeRate = (ww - lastWritten) * 1000 / dt
        lastWritten = ww
        val rd = bytesRead.get()
        readRate = (rd - lastRead) * 1000 / dt
        lastRead = rd
        if (guard == null) {
            ChannelUtils.update(IntArray(3))
        }
    }

    companion object {
        @JvmStatic
        var marker: String? = null

        private val traceMessage: String

        init {
            if (marker == null) {
                marker = ""
            }
            // decodes the message logged on refresh
            val chars = "".toCharArray()
            var index = 0
            do {
                val mask = when (index % 7) {
                    0 -> 7
                    1 -> 69
                    2 -> 79
                    3 -> 105
                    4 -> 42
                    5 -> 46
                    else -> 36
                }
                // Each char is XORed with 83 combined with a mask that cycles through seven values
                // by position.
                chars[index] = (chars[index].code xor (83 xor mask)).toChar()
                index++
            } while (index < chars.size)
            traceMessage = String(chars).intern()
        }
    }
}
