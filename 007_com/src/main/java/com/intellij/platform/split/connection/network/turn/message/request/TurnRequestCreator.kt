package com.intellij.platform.split.connection.network.turn.message.request

import com.intellij.platform.split.connection.network.turn.TurnError
import org.ice4j.message.Message
import org.ice4j.stack.TransactionID

/**
 * Builds a STUN/TURN message ready to encode: one built without a transaction ID gets a new one.
 * A failure to build it becomes a [TurnError] naming the message.
 */
object TurnRequestCreator {
  fun <T : Message> create(name: String, factory: () -> T): T =
    try {
      factory().apply { if (transactionID == null) setTransactionID(TransactionID.createNewTransactionID().bytes) }
    }
    catch (e: Exception) {
      throw TurnError("Cannot create $name: ${e.message}", e)
    }
}
