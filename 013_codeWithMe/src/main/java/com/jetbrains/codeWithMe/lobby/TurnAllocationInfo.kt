package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * The address that a host's TURN allocation relays, which the lobby hands on to guests.
 */
@Serializable
data class TurnAllocationInfo(val relayedAddress: HideableString)
