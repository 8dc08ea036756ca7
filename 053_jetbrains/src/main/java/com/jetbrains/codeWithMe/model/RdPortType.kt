package com.jetbrains.codeWithMe.model

/**
 * Transport of a forwarded port. Sent as its ordinal, so the order of the constants is part of the
 * wire format.
 */
enum class RdPortType {
    TCP,
    UDP
}
