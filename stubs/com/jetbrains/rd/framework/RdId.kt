// Stand-in for the protocol framework's entity ids (the host framework is not served by any registry).
// An id is a 64-bit hash; mix() derives a child id from a name, so both sides that mix the same names get
// the same ids. Identities hand out fresh ids, odd or even by side so the two sides never collide.
package com.jetbrains.rd.framework

data class RdId(val hash: Long) {
    val isNull: Boolean get() = hash == 0L

    fun mix(tail: String): RdId {
        var h = hash
        for (c in tail) h = h * 31 + c.code
        return RdId(h)
    }

    fun mix(tail: Long): RdId = RdId(hash * 31 + tail)

    fun write(buffer: AbstractBuffer) = buffer.writeLong(hash)

    override fun toString(): String = hash.toString()

    companion object {
        val Null = RdId(0L)

        fun read(buffer: AbstractBuffer): RdId = RdId(buffer.readLong())
    }
}

enum class IdKind { Client, Server }

interface IIdentities {
    fun next(parent: RdId): RdId
}

class Identities(val kind: IdKind) : IIdentities {
    private val counter = java.util.concurrent.atomic.AtomicLong(if (kind == IdKind.Client) 1 else 2)

    override fun next(parent: RdId): RdId = parent.mix(counter.getAndAdd(2))
}
