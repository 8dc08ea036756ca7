package com.jetbrains.rd.platform.codeWithMe.net.channel

/** A connection end known by the name used in log messages. */
interface Connection {
  val name: String
}
