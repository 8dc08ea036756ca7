/*
 * Reads the attributes that TurnClient needs from decoded TURN/STUN messages: addresses, lifetime,
 * data, error code, realm and nonce. Each reader goes through one generic lookup, so an absent
 * attribute, or one of another class, fails as a TurnError instead of returning null.
 */
package com.intellij.platform.split.connection.network.turn.attribute

import com.intellij.platform.split.connection.network.turn.TurnError
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.DataAttribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.attribute.XorPeerAddressAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message

/** Reads the attributes of TURN/STUN messages; a missing attribute is a [TurnError]. */
object TurnAttributeCollector {
  /** The LIFETIME granted by the server, in seconds. */
  fun getLifetime(message: Message): Int = get<LifetimeAttribute>(message, Attribute.LIFETIME).lifetime

  /**
   * XOR-encoded addresses are decoded with the message's own transaction ID, so the message must
   * be the one the attribute came in.
   */
  fun getMappedAddress(message: Message): TransportAddress =
    get<XorMappedAddressAttribute>(message, Attribute.XOR_MAPPED_ADDRESS).getAddress(message.transactionID)

  fun getRelayedAddress(message: Message): TransportAddress =
    get<XorRelayedAddressAttribute>(message, Attribute.XOR_RELAYED_ADDRESS).getAddress(message.transactionID)

  fun getPeerAddress(message: Message): TransportAddress =
    get<XorPeerAddressAttribute>(message, Attribute.XOR_PEER_ADDRESS).getAddress(message.transactionID)

  fun getData(message: Message): ByteArray = get<DataAttribute>(message, Attribute.DATA).data

  /** The error code of an error response, e.g. 401 or 438. */
  fun getErrorCode(message: Message): Int =
    get<ErrorCodeAttribute>(message, Attribute.ERROR_CODE).let { it.errorClass * 100 + it.errorNumber }

  fun getRealm(message: Message): ByteArray = get<RealmAttribute>(message, Attribute.REALM).realm

  fun getNonce(message: Message): ByteArray = get<NonceAttribute>(message, Attribute.NONCE).nonce

  private inline fun <reified T : Attribute> get(message: Message, type: Char): T =
    message.getAttribute(type) as? T ?: throw TurnError("${message.name} has no ${T::class.java.simpleName}")
}
