package com.jetbrains.codeWithMe.lobby

/**
 * Content type for the lobby protocol.
 */
const val LOBBY_REPLY_CMS_CONTENT_TYPE = "application/pkcs7-mime"

/**
 * The CMS signing nonce for JetBrains Client lobby protocol. The server is expected to parse it from http
 * header and pass to CMS signing.
 */
const val LOBBY_REPLY_NONCE_HEADER = "X-Lobby-Reply-Signing-Nonce"

/**
 * The read-only unique id of anonymized installation of the current JetBrains product
 */
const val LOBBY_ANONYMIZED_INSTALL_ID_HEADER = "X-Anonymized-Install-Id"

const val LOBBY_MESSAGE_ID = "messageId"
const val LOBBY_LEARN_MORE_LINK = "learnMoreLink"
const val LOBBY_FORBIDDEN_REASON_TEXT = "forbiddenReasonText"

/**
 * The user has reached the limit of concurrent sessions (can be shared or personal)
 */
const val LOBBY_MAXIMUM_NUMBER_OF_CONCURRENT_SESSIONS_REACHED = "MAXIMUM_NUMBER_OF_CONCURRENT_SESSIONS_REACHED"

/**
 * The access to lobby is forbidden by geographical restriction
 */
const val LOBBY_FORBIDDEN_BY_REGION_RESTRICTION = "FORBIDDEN_BY_REGION_RESTRICTION"

/**
 * The license of currently used product is expired
 */
const val LOBBY_LICENSE_EXPIRED = "LICENSE_EXPIRED"

const val SESSION_ID_NONCE_PADDING = "X_POTATO_X"

/**
 * Each byte becomes two lowercase hex digits with no separator, so the result is twice the array
 * length. Negative bytes format as unsigned, e.g. [0x0a, -1] gives "0aff".
 */
fun ByteArray.toHexString(): String =
  joinToString("") { "%02x".format(it) }
