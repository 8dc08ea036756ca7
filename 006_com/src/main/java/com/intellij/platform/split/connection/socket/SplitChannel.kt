package com.intellij.platform.split.connection.socket

/** Something of the split connection that logs and views show under a name. */
interface SplitChannel {
  val name: String
}
