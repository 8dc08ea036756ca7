package com.jetbrains.codeWithMe.connection

/**
 * A named entry with an optional version, as [ClientInfo] carries it.
 */
interface KeyValue {
    val name: String
    val version: String?
}
