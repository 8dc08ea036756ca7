package com.intellij.platform.split.connection

/**
 * Kind of a transport (the way a connection is made); creators of one kind share it, and logs name it by [stringId].
 */
data class TransportType(val stringId: String)
