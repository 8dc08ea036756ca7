// Stand-in for the protocol framework's call entity (the host framework is not served by any registry).
// A call is answered by the handler set on the answering side; here both sides share the one entity.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.util.lifetime.Lifetime

class RdCall<TReq, TRes>(val requestSzr: ISerializer<TReq>, val responseSzr: ISerializer<TRes>) : RdReactiveBase() {
    @Volatile
    private var handler: (suspend (Lifetime, TReq) -> TRes)? = null

    fun set(handler: suspend (Lifetime, TReq) -> TRes) {
        this.handler = handler
    }

    /** Sends [request] and waits for the answer; fails when no side answers this call. */
    suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
        val answer = handler ?: throw IllegalStateException("No handler for call $rdid")
        return answer(lifetime, request)
    }

    override fun deepClone(): RdCall<TReq, TRes> = RdCall(requestSzr, responseSzr)
}
