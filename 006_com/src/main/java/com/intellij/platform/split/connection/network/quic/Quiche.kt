package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.quiche.stubs.PlainQuiche
import com.jetbrains.quiche.stubs.QuicheLibrary
import com.sun.jna.Native

private val logger = Logger.getInstance(Quiche::class.java)

/** The native quiche library, loaded on first use; where none is installed, its plain stand-in. */
object Quiche {
  val library: QuicheLibrary by lazy {
    try {
      Native.load("quiche", QuicheLibrary::class.java).also { logger.info("QUIC runs on the native quiche library") }
    }
    catch (e: UnsatisfiedLinkError) {
      logger.info("QUIC runs on the plain quiche stand-in, as no native quiche library is here: ${e.message?.lineSequence()?.first()}")
      PlainQuiche()
    }
  }
}
