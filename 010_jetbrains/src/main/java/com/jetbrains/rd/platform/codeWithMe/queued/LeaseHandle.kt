/*
 * Pairs a Transport.Frame source with a Long timeout in one file-private immutable holder.
 */
package com.jetbrains.rd.platform.codeWithMe.queued

private class LeaseHandle(val source: Transport.Frame, val timeout: Long)
