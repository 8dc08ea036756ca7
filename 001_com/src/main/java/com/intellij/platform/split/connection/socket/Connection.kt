package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.property.ConnectionState
import com.jetbrains.rd.util.reactive.IPropertyView
import java.nio.channels.ByteChannel

/** A transport's byte connection: the bytes go through [byteChannel], [connected] tells its state. */
interface Connection : SplitChannel {
  val connected: IPropertyView<ConnectionState>
  val byteChannel: ByteChannel
}
