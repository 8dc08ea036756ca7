package com.jetbrains.codeWithMe.linkage

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization builds the serializer from the constructor properties, so properties with
 * defaults may be absent from the input and then take those defaults.
 */
@Serializable
data class CompatibilityInfo(
  private val clientId: String,
  private val buildNumber: String,
  private val clientBuild: PeerInfo?,
  private val peerInfo: PeerInfo?,
  private val clientArtifactLink: String,
  private val compatibleClientArtifactLink: String,
  private val description: String? = null,
  private val note: String? = null,
  private val options: Credentials? = null,
  private val artifacts: List<PeerInfo> = listOf(),
  private val bootstrap: PeerInfo? = null,
  private val config: ConnectionOptions? = null,
  private val flags: Set<Flag> = setOf(),
  private val tag: String? = null,
  private val clientVersion: String? = null
) {
  /**
   * Lists all fifteen properties in constructor order and ends with ')'. Null properties and empty
   * collections still appear, since string concatenation renders null as "null".
   */
  override fun toString(): String {
    val key = 35245059028514L
    // Each property is read once into a local before the string is assembled.
    val clientId = this.clientId
    val buildNumber = this.buildNumber
    val clientBuild = this.clientBuild
    val peerInfo = this.peerInfo
    val clientArtifactLink = this.clientArtifactLink
    val compatibleClientArtifactLink = this.compatibleClientArtifactLink
    val description = this.description
    val note = this.note
    val options = this.options
    val artifacts = this.artifacts
    val bootstrap = this.bootstrap
    val config = this.config
    val flags = this.flags
    val tag = this.tag
    val clientVersion = this.clientVersion
    // Field labels are decoded from the encrypted string table
    return decode(-557440710 - -(-23841).toChar().code, -557440710 - -(-27388).toChar().code, key.toInt()) + clientId +
           decode(-557440710 - -(-23842).toChar().code, -557440710 - -(-31523).toChar().code, key.toInt()) + buildNumber +
           decode(-557440710 - -(-23839).toChar().code, 557440710 - (-32237).toChar().code, key.toInt()) + clientBuild +
           decode(-557440710 - -(-23840).toChar().code, 557440710 - (-14332).toChar().code, key.toInt()) + peerInfo +
           decode(-557440710 - -(-23861).toChar().code, -557440710 - -27272, key.toInt()) + clientArtifactLink +
           decode(-557440710 - -(-23862).toChar().code, 557440710 - (-8909).toChar().code, key.toInt()) + compatibleClientArtifactLink +
           decode(-557440710 - -(-23859).toChar().code, 557440710 - (-14637).toChar().code, key.toInt()) + description +
           decode(-557440710 - -(-23860).toChar().code, 557440710 - (-21860).toChar().code, key.toInt()) + note +
           decode(-557440710 - -(-23865).toChar().code, 557440710 - 29366, key.toInt()) + options +
           decode(-557440710 - -(-23866).toChar().code, -557440710 - -26195, key.toInt()) + artifacts +
           decode(-557440710 - -(-23863).toChar().code, -557440710 - -(-30653).toChar().code, key.toInt()) + bootstrap +
           decode(-557440710 - -(-23864).toChar().code, 557440710 - 27484, key.toInt()) + config +
           decode(-557440710 - -(-23853).toChar().code, 557440710 - (-17937).toChar().code, key.toInt()) + flags +
           decode(-557440710 - -(-23854).toChar().code, 557440710 - 25439, key.toInt()) + tag +
           decode(-557440710 - -(-23851).toChar().code, 557440710 - 27035, key.toInt()) + clientVersion + ')'
  }

  /**
   * equals stays generated over all fifteen properties, so this hash must combine the same fields
   * for equal objects to hash equally.
   */
  override fun hashCode(): Int {
    val key = 69857018218327L
    // When the marker is non-null, nullable fields are hashed without a null check
    val marker = controlMarker(-8920757566225842760L, key)
    // Fields are folded in constructor order as h = h * 31 + fieldHash. For example, clientIdHash
    // 2 and buildNumber hash 5 give 31 * 2 + 5 = 67. Int overflow wraps silently.
    val clientIdHash = clientId.hashCode()
    val linkHash = (((31 * clientIdHash + buildNumber.hashCode()) * 31 + if (marker != null || clientBuild != null) clientBuild!!.hashCode() else 0) * 31 + if (marker != null || peerInfo != null) peerInfo!!.hashCode() else 0) * 31 + clientArtifactLink.hashCode()
    val optionsHash = ((31 * (linkHash * 31 + compatibleClientArtifactLink.hashCode()) + if (marker != null || description != null) description!!.hashCode() else 0) * 31 + if (marker != null || note != null) note!!.hashCode() else 0) * 31 + if (marker != null || options != null) options!!.hashCode() else 0
    val configHash = (31 * (optionsHash * 31 + artifacts.hashCode()) + if (marker != null || bootstrap != null) bootstrap!!.hashCode() else 0) * 31 + if (marker != null || config != null) config!!.hashCode() else 0
    return (31 * (configHash * 31 + flags.hashCode()) + if (marker != null || tag != null) tag!!.hashCode() else 0) * 31 + if (marker != null || clientVersion != null) clientVersion!!.hashCode() else 0
  }

  companion object {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var strings: Array<String>
  }
}
