package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.session.HostAddress
import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.session.Endpoint
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

/**
 * Equality covers every constructor field in declaration order and stops at the first mismatch.
 * Nullable fields compare equal when both are null.
 */
@Serializable
class CallSiteHolder(private val toolId: String,
                     private val clientId: String,
                     private val endpoint: HostAddress,
                     private val connectionId: String?,
                     private val sessionId: String?,
                     private val hostName: String,
                     private val userName: String,
                     private val flag: Boolean,
                     private val capabilities: List<String>?,
                     private val notificationText: String?,
                     private val endpointDetails: Endpoint?,
                     private val capabilities2: Set<Capability>?,
                     private val needTrustCertificate: Boolean?,
                     private val iconPath: String?,
                     private val attributes: Map<String, String>?,
                     private val iconName: String?) {
  companion object {
    private lateinit var stringTable: Array<String>
  }

  override fun equals(other: Any?): Boolean {
    val key = 1712265253237L
    val exceptionKey = 5908856830890284025L
    // A null token makes the checks run against this object itself,
    // and the result is then taken from the connectionId comparison.
    val token = equalityToken(5909262380319487276L, key)

    // Each check's failures are passed through that check's exception wrappers.
    var candidate: Any? = this
    try {
      if (token != null) {
        if (this === other) return true
        candidate = other
      }
    } catch (e: MissingFieldException) {
      // The check wrapper's result is thrown at once. If it is a MissingFieldException it is
      // caught and passed on to the return wrapper; any other throwable escapes directly.
      val wrapped = try {
        throw identityCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw identityReturnFailure(wrapped, exceptionKey, key)
    }

    try {
      if (token != null) {
        if (other !is CallSiteHolder) return false
        candidate = other
      }
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw typeCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw typeReturnFailure(wrapped, exceptionKey, key)
    }
    // The cast cannot fail: the candidate is either this object or an `other` already shown to be
    // a CallSiteHolder.
    val that = candidate as CallSiteHolder

    // This holds the last comparison result. With a null token it still holds the toolId result
    // when the clientId step tests it.
    var equal: Boolean
    try {
      equal = toolId == that.toolId
      if (token != null && !equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw toolIdCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw toolIdReturnFailure(wrapped, exceptionKey, key)
    }

    // With a null token clientId is never read, and the test below falls back to the toolId
    // result.
    if (token != null) {
      try {
        equal = clientId == that.clientId
      } catch (e: MissingFieldException) {
        // The clientId read has a single wrapper stage, unlike the other checks.
        throw clientIdReadFailure(e, exceptionKey, key)
      }
    }
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      throw clientIdCheckFailure(e, exceptionKey, key)
    }

    if (token != null) {
      try {
        if (endpoint !== that.endpoint) return false
      } catch (e: MissingFieldException) {
        val wrapped = try {
          throw endpointCheckFailure(e, exceptionKey, key)
        } catch (inner: MissingFieldException) {
          inner
        }
        throw endpointReturnFailure(wrapped, exceptionKey, key)
      }
    }

    try {
      equal = connectionId == that.connectionId
      // This is the only exit on the null-token path, so the fields below are compared only when a
      // token exists.
      if (token == null) return equal
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw connectionIdCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw connectionIdReturnFailure(wrapped, exceptionKey, key)
    }

    // The comparison is outside the try, so only the early return is wrapped. The same holds for
    // every later field.
    equal = sessionId == that.sessionId
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw sessionIdCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw sessionIdReturnFailure(wrapped, exceptionKey, key)
    }

    equal = hostName == that.hostName
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw hostNameCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw hostNameReturnFailure(wrapped, exceptionKey, key)
    }

    equal = userName == that.userName
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw userNameCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw userNameReturnFailure(wrapped, exceptionKey, key)
    }

    // Here `equal` briefly holds the flag value itself, not a comparison result.
    equal = flag
    try {
      if (equal != that.flag) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw flagCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw flagReturnFailure(wrapped, exceptionKey, key)
    }

    // List equality depends on element order, so the same capabilities in another order make the
    // holders unequal.
    equal = capabilities == that.capabilities
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw capabilitiesCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw capabilitiesReturnFailure(wrapped, exceptionKey, key)
    }

    equal = notificationText == that.notificationText
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw notificationTextCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw notificationTextReturnFailure(wrapped, exceptionKey, key)
    }

    equal = endpointDetails == that.endpointDetails
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw endpointDetailsCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw endpointDetailsReturnFailure(wrapped, exceptionKey, key)
    }

    // Set equality ignores element order, unlike the list above.
    equal = capabilities2 == that.capabilities2
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw capabilities2CheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw capabilities2ReturnFailure(wrapped, exceptionKey, key)
    }

    equal = needTrustCertificate == that.needTrustCertificate
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw needTrustCertificateCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw needTrustCertificateReturnFailure(wrapped, exceptionKey, key)
    }

    equal = iconPath == that.iconPath
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw iconPathCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw iconPathReturnFailure(wrapped, exceptionKey, key)
    }

    // Map equality compares entries and ignores insertion order.
    equal = attributes == that.attributes
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw attributesCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw attributesReturnFailure(wrapped, exceptionKey, key)
    }

    equal = iconName == that.iconName
    try {
      // The method returns true only here, or at the identity shortcut, after every earlier field
      // has matched.
      if (equal) return true
    } catch (e: MissingFieldException) {
      val wrapped = try {
        throw iconNameCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw iconNameReturnFailure(wrapped, exceptionKey, key)
    }
    return false
  }
}
