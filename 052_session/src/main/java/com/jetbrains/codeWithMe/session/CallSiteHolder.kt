/*
 * Holds a client's connection and session fields as a serializable data value and gives it a
 * hand-written equality that walks the constructor fields in declaration order. Each guarded step
 * of that walk hands any MissingFieldException to a pair of wrapper helpers and throws what they
 * produce. The rest of the class links JVM call sites through one shared 154-cell
 * CallSiteLinkage.cells array. Each linker owns one index: its first call resolves a bootstrap
 * handle, asks it for a CallSite of a fixed MethodType, and stores either the site or the
 * LinkageError. Later calls reuse that stored outcome and invoke the site's target. decodeString
 * turns an entry of encodedStrings into a cached, interned String, so both string tables must be
 * assigned before it runs.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.rd.ide.model.Bootstrap
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless clientId, projectName, endpoint, hostName and userName are present; other
 * keys may be missing and take their defaults. Java overloads only drop defaults from active onward.
 *
 * Equality covers every constructor field in declaration order and stops at the first mismatch.
 * Nullable fields compare equal when both are null.
 */
@Serializable
data class CallSiteHolder @JvmOverloads constructor(
    val clientId: String,
    val projectName: String,
    val endpoint: HostAddress,
    val token: String? = null,
    val refreshToken: String? = null,
    val hostName: String,
    val userName: String,
    val active: Boolean = false,
    val capabilities: List<String>? = null,
    val iconPath: String? = null,
    val options: AuthInfo? = null,
    val capabilities2: Set<Capability>? = null,
    val enabled: Boolean? = null,
    val description2: String? = null,
    val properties: Map<String, String>? = null,
    val description: String? = null,
) {
  /**
   * Returns the result of the last comparison it reaches. The two Long constants below go
   * unchanged to every wrapper helper, exceptionKey first and key second, so every failure path
   * receives the same pair.
   */
  override fun equals(other: Any?): Boolean {
    val key = 1712265253237L
    val exceptionKey = 5908856830890284025L
    // A null token makes the checks run against this object itself,
    // and the result is then taken from the token field comparison.
    val token = equalityToken(5909262380319487276L, key)

    // Each check's failures are passed through that check's exception wrappers.
    var candidate: Any? = this
    // The identity test runs only when token is non-null. A reference-equal argument returns true
    // here before any field is read.
    try {
      if (token != null) {
        if (this === other) return true
        // From here candidate points at the argument, so the field reads below compare this
        // against other rather than against itself.
        candidate = other
      }
    } catch (e: MissingFieldException) {
      // The first wrapper's result is thrown and caught straight back. wrapped holds it only when
      // it is a MissingFieldException; any other throwable leaves equals from this point.
      val wrapped = try {
        throw identityCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      // The second wrapper receives the first one's result with the same two keys, and its result
      // is what equals finally throws.
      throw identityReturnFailure(wrapped, exceptionKey, key)
    }

    // With a non-null token, a null argument or one of another type returns false here, before the
    // cast below could be reached.
    try {
      if (token != null) {
        if (other !is CallSiteHolder) return false
        candidate = other
      }
    } catch (e: MissingFieldException) {
      // Same two-stage wrapping as the identity step, this time through the type-check helper
      // pair.
      val wrapped = try {
        throw typeCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw typeReturnFailure(wrapped, exceptionKey, key)
    }
    // The cast cannot fail. With a non-null token, other has passed the is-check; with a null
    // token, candidate is still this.
    val that = candidate as CallSiteHolder

    // This holds the last comparison result. With a null token it still holds the clientId result
    // when the projectName step tests it.
    var equal: Boolean
    try {
      // String == compares content, so two distinct String objects with the same characters count
      // as equal.
      equal = clientId == that.clientId
      // Only the non-null-token path stops early on a clientId mismatch. The other path keeps this
      // result in equal for the shared test further down.
      if (token != null && !equal) return false
    } catch (e: MissingFieldException) {
      // A MissingFieldException from the clientId step goes through its own check and return
      // wrapper pair, the same pattern as every two-stage step here.
      val wrapped = try {
        throw toolIdCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw toolIdReturnFailure(wrapped, exceptionKey, key)
    }

    // With a null token projectName is never read, and the test below falls back to the clientId
    // result.
    if (token != null) {
      try {
        // The projectName result overwrites the clientId result in equal just before the shared
        // test reads it.
        equal = projectName == that.projectName
      } catch (e: MissingFieldException) {
        // The projectName read has a single wrapper stage, unlike the other checks.
        throw clientIdReadFailure(e, exceptionKey, key)
      }
    }
    try {
      // This single test serves both paths: with a token it sees the projectName result, without
      // one it sees the clientId result.
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // Unlike most steps, this test uses one wrapper helper, so its thrown value is whatever that
      // helper returns.
      throw clientIdCheckFailure(e, exceptionKey, key)
    }

    // endpoint is compared through HostAddress equality, and the null-token path skips this step
    // entirely.
    if (token != null) {
      try {
        if (endpoint != that.endpoint) return false
      } catch (e: MissingFieldException) {
        // Failures in the endpoint comparison, including any thrown by HostAddress.equals if it is
        // a MissingFieldException, pass through the endpoint wrapper pair.
        val wrapped = try {
          throw endpointCheckFailure(e, exceptionKey, key)
        } catch (inner: MissingFieldException) {
          inner
        }
        throw endpointReturnFailure(wrapped, exceptionKey, key)
      }
    }

    try {
      // The local token shadows the property, hence this.token. Both sides are nullable, so two
      // nulls compare equal.
      equal = this.token == that.token
      // This is the last step the null-token path reaches, and it returns the token comparison; no
      // later field is read on that path.
      if (token == null) return equal
      // From here on only the non-null-token path continues, returning false at the first field
      // that differs.
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // The token step's failures go through the connection-id wrapper pair, whatever the helpers'
      // names suggest.
      val wrapped = try {
        throw connectionIdCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw connectionIdReturnFailure(wrapped, exceptionKey, key)
    }

    // The refreshToken comparison sits outside the try, so only the boolean test below is guarded.
    equal = refreshToken == that.refreshToken
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // Any MissingFieldException raised in the refreshToken test is rewrapped by the session-id
      // helper pair with the shared keys.
      val wrapped = try {
        throw sessionIdCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw sessionIdReturnFailure(wrapped, exceptionKey, key)
    }

    // hostName is non-null, so this is a plain content comparison, and a mismatch returns false at
    // once.
    equal = hostName == that.hostName
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // hostName failures use the hostName wrapper pair, keeping the two-stage shape of the
      // earlier steps.
      val wrapped = try {
        throw hostNameCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw hostNameReturnFailure(wrapped, exceptionKey, key)
    }

    // userName is the last required string field; a mismatch ends the walk here.
    equal = userName == that.userName
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // userName failures pass through the userName check and return wrappers in that order.
      val wrapped = try {
        throw userNameCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw userNameReturnFailure(wrapped, exceptionKey, key)
    }

    // Here `equal` briefly holds the active value itself, not a comparison result.
    equal = active
    try {
      // Comparing the saved active value with that.active gives the same result as comparing the
      // two fields directly.
      if (equal != that.active) return false
    } catch (e: MissingFieldException) {
      // The flag wrapper pair handles failures in the active comparison.
      val wrapped = try {
        throw flagCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw flagReturnFailure(wrapped, exceptionKey, key)
    }

    // List equality is element-wise and order-sensitive. Two null lists match, but a null list and
    // an empty list do not.
    equal = capabilities == that.capabilities
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // The capabilities wrapper pair receives failures from the list test.
      val wrapped = try {
        throw capabilitiesCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw capabilitiesReturnFailure(wrapped, exceptionKey, key)
    }

    // iconPath is nullable, so null on both sides counts as equal and null on one side as a
    // mismatch.
    equal = iconPath == that.iconPath
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // The iconPath step reports failures through the notification-text wrapper pair.
      val wrapped = try {
        throw notificationTextCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw notificationTextReturnFailure(wrapped, exceptionKey, key)
    }

    // options is compared through AuthInfo's own equals; a null on one side only is a mismatch.
    equal = options == that.options
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // The options step's failures go through the endpoint-details wrapper pair.
      val wrapped = try {
        throw endpointDetailsCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw endpointDetailsReturnFailure(wrapped, exceptionKey, key)
    }

    // Set equality ignores order, so two capabilities2 sets with the same members match whatever
    // their iteration order.
    equal = capabilities2 == that.capabilities2
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // The capabilities2 wrapper pair handles this step.
      val wrapped = try {
        throw capabilities2CheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw capabilities2ReturnFailure(wrapped, exceptionKey, key)
    }

    // enabled is a nullable Boolean, so null, false and true are three distinct values here.
    equal = enabled == that.enabled
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // The enabled step's failures pass through the trust-certificate wrapper pair.
      val wrapped = try {
        throw needTrustCertificateCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw needTrustCertificateReturnFailure(wrapped, exceptionKey, key)
    }

    // description2 is compared by content, with null matching only null.
    equal = description2 == that.description2
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // The description2 step uses the iconPath wrapper pair.
      val wrapped = try {
        throw iconPathCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw iconPathReturnFailure(wrapped, exceptionKey, key)
    }

    // Map equality compares key-value pairs and ignores insertion order; a null map matches only
    // null.
    equal = properties == that.properties
    try {
      if (!equal) return false
    } catch (e: MissingFieldException) {
      // The properties step's failures go through the attributes wrapper pair.
      val wrapped = try {
        throw attributesCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw attributesReturnFailure(wrapped, exceptionKey, key)
    }

    // description is the last constructor field, so its comparison decides the outcome once every
    // earlier field has matched.
    equal = description == that.description
    try {
      // Unlike the earlier steps, this test returns true on a match; a mismatch falls through to
      // return false below.
      if (equal) return true
    } catch (e: MissingFieldException) {
      // The description step's failures use the icon-name wrapper pair, the last of the two-stage
      // handlers.
      val wrapped = try {
        throw iconNameCheckFailure(e, exceptionKey, key)
      } catch (inner: MissingFieldException) {
        inner
      }
      throw iconNameReturnFailure(wrapped, exceptionKey, key)
    }
    return false
  }

  // The linkage helpers that cache each call site and invoke it, and the cell store behind them.
  // Members used here that no piece of this class declares:
  //   private fun bootstrapHandle(): MethodHandle
  //   private fun callSiteType(): MethodType

  private fun linkSite121(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite121 owns cell 122, one above its suffix. When the cell is empty, the run block links
    // the site once, and each later call reads the stored outcome instead.
    val link = CallSiteLinkage.cells.get(122) ?: run {
      try {
        // The bootstrap handle is requested only on the first call. After that the cell holds the
        // site or the error, and neither bootstrapHandle nor callSiteType runs again.
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        // site invokes the bootstrap with lookup, name and type and checks that the returned
        // target has exactly that type. keep then stores the site unless another thread filled the
        // cell first.
        return@run CallSiteLinkage.keep(122, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        // Any LinkageError from linking, including the BootstrapMethodError that site raises, is
        // stored in the cell. Every later call then rethrows it from get() without trying to link
        // again.
        return@run CallSiteLinkage.keep(122, null, error)
      }
    }
    try {
      // get() either rethrows a stored error or returns the site. invokeExact needs the argument
      // and cast types to match the linked type exactly, or it throws WrongMethodTypeException.
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      // pass rethrows whatever the target or get() threw, checked or not, so callers see the
      // original throwable rather than a wrapper.
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite122(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite122 reads cell 123, the slot next to linkSite121's. Keeping each index distinct
    // keeps each method's linked target separate.
    val link = CallSiteLinkage.cells.get(123) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(123, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(123, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite123(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite123 links into cell 124 on first use and reuses that entry, success or stored error,
    // on every call after.
    val link = CallSiteLinkage.cells.get(124) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(124, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(124, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite124(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite124 owns cell 125. The three arguments go to the target unchanged, with the receiver
    // allowed to be null.
    val link = CallSiteLinkage.cells.get(125) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(125, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(125, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite125(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite125 uses cell 126. keep's compare-and-set means concurrent first calls all end up
    // with the same stored outcome.
    val link = CallSiteLinkage.cells.get(126) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(126, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(126, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite126(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite126 is bound to cell 127; a failed first link makes every later call fail with that
    // same LinkageError.
    val link = CallSiteLinkage.cells.get(127) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(127, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(127, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite127(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite127 caches in cell 128, one above its suffix, like every linkSite method.
    val link = CallSiteLinkage.cells.get(128) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(128, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(128, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite128(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite128 reads cell 129. The site's target type is fixed by callSiteType, so the Long
    // pair must reach invokeExact as primitive longs.
    val link = CallSiteLinkage.cells.get(129) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(129, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(129, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite129(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite129 owns cell 130 and links through the same bootstrapHandle as its neighbours.
    val link = CallSiteLinkage.cells.get(130) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(130, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(130, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite130(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite130 uses cell 131; the CallSite cast below holds because a successful link stores
    // only what site returned.
    val link = CallSiteLinkage.cells.get(131) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(131, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(131, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite131(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite131 stores its site in cell 132 and invokes the site's current target on each call.
    val link = CallSiteLinkage.cells.get(132) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(132, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(132, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite132(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite132 is tied to cell 133; the stored outcome never changes once the cell is set.
    val link = CallSiteLinkage.cells.get(133) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(133, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(133, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite133(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite133 uses cell 134. A throwable from the target itself is not cached and escapes
    // through pass on that call only.
    val link = CallSiteLinkage.cells.get(134) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(134, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(134, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite134(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite134 caches in cell 135, keeping the one-above-suffix numbering of this group.
    val link = CallSiteLinkage.cells.get(135) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(135, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(135, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite135(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite135 reads cell 136 and links it on first use with the shared name string and
    // callSiteType.
    val link = CallSiteLinkage.cells.get(136) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(136, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(136, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite136(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite136 owns cell 137; its result is cast to MissingFieldException, matching the return
    // type of the requested site type.
    val link = CallSiteLinkage.cells.get(137) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(137, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(137, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite137(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite137 uses cell 138. The first caller to fill the cell fixes the outcome for every
    // later caller.
    val link = CallSiteLinkage.cells.get(138) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(138, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(138, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite138(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite138 is bound to cell 139 and reuses its stored site on every call after the first.
    val link = CallSiteLinkage.cells.get(139) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(139, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(139, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite139(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite139 reads cell 140; a stored LinkageError is rethrown by get() before any invocation
    // happens.
    val link = CallSiteLinkage.cells.get(140) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(140, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(140, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite140(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite140 caches in cell 141. The arguments reach the target in the order receiver, then
    // the two longs.
    val link = CallSiteLinkage.cells.get(141) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(141, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(141, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite141(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite141 owns cell 142 and follows the same link-once, invoke-always sequence.
    val link = CallSiteLinkage.cells.get(142) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(142, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(142, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite142(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite142 uses cell 143; changing its MethodType without changing the cast or argument
    // types here would make invokeExact throw.
    val link = CallSiteLinkage.cells.get(143) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(143, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(143, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite143(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite143 stores its outcome in cell 144, the index one past linkSite142's.
    val link = CallSiteLinkage.cells.get(144) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(144, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(144, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite144(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite144 is tied to cell 145 and rethrows any target failure unchanged through pass.
    val link = CallSiteLinkage.cells.get(145) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(145, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(145, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite145(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite145 reads cell 146, linking through bootstrapHandle only while the cell is still
    // empty.
    val link = CallSiteLinkage.cells.get(146) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(146, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(146, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite146(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite146 owns cell 147; once set, the cell is never cleared, so relinking cannot happen
    // for the life of the class.
    val link = CallSiteLinkage.cells.get(147) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(147, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(147, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite147(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite147 uses cell 148 and invokes the target with the same three arguments it receives.
    val link = CallSiteLinkage.cells.get(148) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(148, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(148, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite148(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite148 caches in cell 149; the compare-and-set in keep discards a second thread's
    // freshly linked site.
    val link = CallSiteLinkage.cells.get(149) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(149, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(149, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite149(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite149 is bound to cell 150 and shares its bootstrap, name and type with every other
    // linkSite method.
    val link = CallSiteLinkage.cells.get(150) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(150, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(150, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite150(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite150 reads cell 151; only its index sets it apart from its neighbours.
    val link = CallSiteLinkage.cells.get(151) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(151, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(151, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite151(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite151 owns cell 152, the second-to-last index of the 154-cell array.
    val link = CallSiteLinkage.cells.get(152) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(152, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(152, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  private fun linkSite152(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // linkSite152 uses cell 153, the last valid index; a higher index would make
    // AtomicReferenceArray throw IndexOutOfBoundsException.
    val link = CallSiteLinkage.cells.get(153) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(153, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(153, null, error)
      }
    }
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  /**
   * A cell holds exactly one outcome of linking: a value, or the LinkageError raised while
   * producing it. keep always passes one of the two as null.
   */
  private class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
    fun get(): Any? {
      // A stored error is rethrown on every call, so a failed link keeps failing the same way
      // without another attempt.
      error?.let { throw it }
      return value
    }

    companion object {
      /**
       * Its 154 cells, indices 0 to 153, start null and each is filled at most once. Each index is
       * read and written by exactly one linker method in this class, from site0 at 0 to
       * linkSite152 at 153.
       */
      val cells = AtomicReferenceArray<CallSiteLinkage?>(154)
      /**
       * Calls a bootstrap method and checks its result against the class passed as args[2],
       * returning the converted value.
       */
      fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? {
        try {
          // Rejects a handle with fewer than two parameters or whose first parameter is not
          // MethodHandles.Lookup by throwing BootstrapMethodError.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
          // args[2] must be a Class. invoke on the identity handle converts the bootstrap result
          // to that class, and a result of the wrong type raises ClassCastException there.
          return MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } catch (error: Error) {
          // Errors, including the BootstrapMethodError thrown just above, pass through unchanged.
          throw error
        } catch (error: Throwable) {
          // Any other throwable, such as a ClassCastException from the conversion, becomes the
          // cause of a BootstrapMethodError.
          throw BootstrapMethodError(error)
        }
      }

      fun site(bootstrap: MethodHandle, vararg args: Any?): Any? {
        try {
          // args are the lookup, the site name and the requested MethodType, in the order the
          // bootstrap signature built by lookupType expects.
          val value = bootstrap.invokeWithArguments(*args)
          // A non-CallSite result raises ClassCastException. That is not an Error, so the catch
          // below wraps it in BootstrapMethodError, a LinkageError the linkers store.
          if (value !is CallSite) throw ClassCastException()
          // The target type must equal the requested type exactly. For example, a target returning
          // Object does not match a request returning MissingFieldException, and the resulting
          // WrongMethodTypeException is likewise wrapped.
          if (value.target.type() != args[2]) throw WrongMethodTypeException()
          return value
        } catch (error: Error) {
          // LinkageErrors and other Errors from the bootstrap reach the caller unwrapped, where
          // the linkers' catch stores them.
          throw error
        } catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      /**
       * Maps a reflective failure to a LinkageError so lookupHandle can store it in a cell
       * alongside linking errors.
       */
      fun failure(error: ReflectiveOperationException): LinkageError {
        val cause = error.cause
        // If the reflective exception already carries a LinkageError as its cause, that error is
        // returned as is.
        if (cause is LinkageError) return cause
        // IncompatibleClassChangeError is the fallback for reflective failures that none of the
        // checks below match.
        var result: LinkageError = IncompatibleClassChangeError(error.message)
        if (error is IllegalAccessException) result = IllegalAccessError(error.message)
        if (error is NoSuchMethodException) result = NoSuchMethodError(error.message)
        if (error is NoSuchFieldException) result = NoSuchFieldError(error.message)
        // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
        // cause is that exception; otherwise the original cause is kept.
        return result.also { it.initCause(cause ?: error) }
      }

      // Rethrows any throwable without declaring it; the return type only lets callers write `throw pass(...)`.
      @Suppress("UNCHECKED_CAST")
      fun <T : Throwable> pass(error: Throwable): RuntimeException {
        // T is erased, so the cast is unchecked at run time and the original throwable is thrown
        // as is, including checked exceptions that Kotlin does not declare.
        throw error as T
      }

      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        // compareAndSet only fills an empty cell. When two threads link the same index, the first
        // stored outcome wins and the other is dropped.
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        // Reading the cell back, rather than returning the new object, keeps every caller on the
        // stored outcome. The !! holds because the cell was either just filled or already set.
        return cells.get(cell)!!
      }
    }
  }

  companion object {
        /**
         * serializer is a public lateinit property; reading it before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var serializer: Serializer

        /**
         * encodedStrings holds the encoded entries and stringTable their decoded cache at the same
         * index. Both must be assigned, and be large enough for every index used, before
         * decodeString runs.
         */
        private lateinit var encodedStrings: Array<String>
        private lateinit var stringTable: Array<String?>

        // Decodes an entry of the encoded string table once and caches the interned result.
        private fun decodeString(value: Int, secret: Int, selector: Int): String? {
            // xor and and share one precedence level and group left to right, giving ((value xor
            // selector) xor 0xeeb6) and 0xffff in 0..65535. For example, value 0x1234 with
            // selector 0 gives 0xFC82.
            val index = value xor selector xor 0xeeb6 and 0xffff
            // A null slot means the entry has not been decoded yet. After the first decode, later
            // calls return the cached String without reading encodedStrings.
            if (stringTable[index] == null) {
                // toCharArray gives a fresh copy, so decoding in place leaves encodedStrings
                // unchanged. An empty entry fails at chars[0] with an index exception.
                val chars = encodedStrings[index].toCharArray()
                // The selector is the low byte of the encoded first char, read before the loop
                // rewrites it. The branches list 0 to 254 and else takes 255, so every byte gets a
                // value.
                val rotation = when (chars[0].code and 0xff) {
                    0 -> 117
                    1 -> 196
                    2 -> 217
                    3 -> 200
                    4 -> 126
                    5 -> 213
                    6 -> 165
                    7 -> 202
                    8 -> 88
                    9 -> 239
                    10 -> 86
                    11 -> 20
                    12 -> 4
                    13 -> 25
                    14 -> 124
                    15 -> 144
                    16 -> 251
                    17 -> 180
                    18 -> 246
                    19 -> 10
                    20 -> 106
                    21 -> 47
                    22 -> 189
                    23 -> 129
                    24 -> 34
                    25 -> 203
                    26 -> 45
                    27 -> 103
                    28 -> 164
                    29 -> 209
                    30 -> 236
                    31 -> 153
                    32 -> 56
                    33 -> 152
                    34 -> 39
                    35 -> 28
                    36 -> 92
                    37 -> 242
                    38 -> 21
                    39 -> 85
                    40 -> 69
                    41 -> 32
                    42 -> 132
                    43 -> 186
                    44 -> 102
                    45 -> 138
                    46 -> 26
                    47 -> 133
                    48 -> 49
                    49 -> 99
                    50 -> 252
                    51 -> 115
                    52 -> 131
                    53 -> 98
                    54 -> 212
                    55 -> 41
                    56 -> 128
                    57 -> 156
                    58 -> 139
                    59 -> 78
                    60 -> 167
                    61 -> 185
                    62 -> 216
                    63 -> 222
                    64 -> 219
                    65 -> 50
                    66 -> 33
                    67 -> 134
                    68 -> 136
                    69 -> 218
                    70 -> 182
                    71 -> 223
                    72 -> 43
                    73 -> 146
                    74 -> 125
                    75 -> 15
                    76 -> 187
                    77 -> 160
                    78 -> 254
                    79 -> 228
                    80 -> 51
                    81 -> 214
                    82 -> 141
                    83 -> 172
                    84 -> 70
                    85 -> 57
                    86 -> 175
                    87 -> 80
                    88 -> 53
                    89 -> 215
                    90 -> 30
                    91 -> 127
                    92 -> 61
                    93 -> 142
                    94 -> 74
                    95 -> 171
                    96 -> 249
                    97 -> 177
                    98 -> 22
                    99 -> 46
                    100 -> 181
                    101 -> 104
                    102 -> 221
                    103 -> 59
                    104 -> 17
                    105 -> 207
                    106 -> 224
                    107 -> 24
                    108 -> 227
                    109 -> 94
                    110 -> 8
                    111 -> 116
                    112 -> 73
                    113 -> 137
                    114 -> 31
                    115 -> 72
                    116 -> 91
                    117 -> 93
                    118 -> 66
                    119 -> 230
                    120 -> 84
                    121 -> 205
                    122 -> 148
                    123 -> 111
                    124 -> 229
                    125 -> 145
                    126 -> 234
                    127 -> 195
                    128 -> 60
                    129 -> 147
                    130 -> 44
                    131 -> 255
                    132 -> 183
                    133 -> 52
                    134 -> 37
                    135 -> 13
                    136 -> 9
                    137 -> 208
                    138 -> 79
                    139 -> 101
                    140 -> 194
                    141 -> 120
                    142 -> 118
                    143 -> 163
                    144 -> 77
                    145 -> 206
                    146 -> 82
                    147 -> 204
                    148 -> 161
                    149 -> 38
                    150 -> 241
                    151 -> 155
                    152 -> 7
                    153 -> 42
                    154 -> 248
                    155 -> 23
                    156 -> 220
                    157 -> 76
                    158 -> 184
                    159 -> 199
                    160 -> 225
                    161 -> 89
                    162 -> 174
                    163 -> 119
                    164 -> 97
                    165 -> 18
                    166 -> 169
                    167 -> 65
                    168 -> 121
                    169 -> 107
                    170 -> 154
                    171 -> 112
                    172 -> 244
                    173 -> 243
                    174 -> 68
                    175 -> 176
                    176 -> 179
                    177 -> 162
                    178 -> 12
                    179 -> 168
                    180 -> 158
                    181 -> 36
                    182 -> 29
                    183 -> 16
                    184 -> 105
                    185 -> 75
                    186 -> 109
                    187 -> 96
                    188 -> 140
                    189 -> 135
                    190 -> 54
                    191 -> 0
                    192 -> 150
                    193 -> 110
                    194 -> 113
                    195 -> 151
                    196 -> 170
                    197 -> 211
                    198 -> 123
                    199 -> 178
                    200 -> 62
                    201 -> 193
                    202 -> 210
                    203 -> 232
                    204 -> 143
                    205 -> 81
                    206 -> 40
                    207 -> 201
                    208 -> 233
                    209 -> 100
                    210 -> 35
                    211 -> 2
                    212 -> 240
                    213 -> 1
                    214 -> 3
                    215 -> 108
                    216 -> 19
                    217 -> 87
                    218 -> 247
                    219 -> 190
                    220 -> 235
                    221 -> 159
                    222 -> 245
                    223 -> 90
                    224 -> 192
                    225 -> 253
                    226 -> 122
                    227 -> 63
                    228 -> 231
                    229 -> 166
                    230 -> 6
                    231 -> 188
                    232 -> 226
                    233 -> 83
                    234 -> 5
                    235 -> 11
                    236 -> 64
                    237 -> 237
                    238 -> 238
                    239 -> 55
                    240 -> 58
                    241 -> 71
                    242 -> 173
                    243 -> 67
                    244 -> 198
                    245 -> 191
                    246 -> 14
                    247 -> 48
                    248 -> 197
                    249 -> 250
                    250 -> 95
                    251 -> 130
                    252 -> 27
                    253 -> 149
                    254 -> 157
                    else -> 114
                }
                // secret xor selector is masked to its low byte and then reduced by rotation,
                // which can go negative. For example, a low byte of 10 and rotation 20 give -10.
                val secretLow = (secret xor selector and 0xff) - rotation
                // Adding 256 to a negative difference brings the starting state into 0..255, so
                // -10 becomes 246.
                var lowState = if (secretLow < 0) secretLow + 256 else secretLow
                // The same adjustment applies to bits 8 to 15 of secret xor selector, giving the
                // starting state for odd positions.
                val secretHigh = (secret xor selector and 0xffff).ushr(8) - rotation
                var highState = if (secretHigh < 0) secretHigh + 256 else secretHigh
                // Even positions use lowState and odd positions highState, so two independent
                // streams alternate char by char.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        // The XOR uses the whole char code, but the state is below 256, so only
                        // the low byte of each char changes.
                        chars[i] = (chars[i].code xor lowState).toChar()
                        // Rotates the state left by five bits within a byte, then mixes in the
                        // just-decoded char. For example, state 1 becomes 32, and decoded code 65
                        // then gives 97. Each state depends on earlier output, so order matters.
                        lowState = (lowState shl 5 or lowState.ushr(3) xor chars[i].code) and 255
                    } else {
                        chars[i] = (chars[i].code xor highState).toChar()
                        // The odd-position stream updates the same way from its own state,
                        // independent of lowState.
                        highState = (highState shl 5 or highState.ushr(3) xor chars[i].code) and 255
                    }
                }
                // intern returns the canonical instance, so equal decoded strings share one
                // object. The slot is written once per index, after which the check above skips
                // decoding.
                stringTable[index] = String(chars).intern()
            }
            // The return type is nullable only because the cache array is; after the branch above,
            // this slot holds the decoded string.
            return stringTable[index]
        }

        // Links the call site once and caches it, or caches the linkage error.
        private fun site0(arg0: Long, arg1: Long): String {
            // site0 owns cell 0. Its bootstrap handle comes from lookupHandle, which caches its
            // own result in cell 1.
            val linked = CallSiteLinkage.cells[0] ?: try {
                CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", stringCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(0, null, error)
            }
            try {
                // site checked that the target type is (long, long) -> String, so the two Long
                // arguments and the String cast must stay as they are for invokeExact to match.
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1) as String
            } catch (thrown: Throwable) {
                // pass always throws, so the throw keyword only satisfies the compiler; the caller
                // sees the target's own throwable.
                throw CallSiteLinkage.pass(thrown)
            }
        }

        // Resolves the bootstrap method once and caches it, or caches the resolution error.
        private fun lookupHandle(): MethodHandle {
            // Cell 1 caches the bootstrap MethodHandle shared by every lookupHandle-based linker,
            // so a failure stored here surfaces in all of them.
            val linked = CallSiteLinkage.cells[1] ?: try {
                // Looks up a static method named a on Bootstrap with the (Lookup, String,
                // MethodType) -> CallSite shape built by lookupType.
                CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap::class.java, "a", lookupType()), null)
            } catch (error: ReflectiveOperationException) {
                // findStatic reports missing or inaccessible methods as
                // ReflectiveOperationException, and failure converts them to the matching
                // LinkageError before storing.
                CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
            } catch (error: LinkageError) {
                // A LinkageError raised while resolving Bootstrap itself is stored directly,
                // without conversion.
                CallSiteLinkage.keep(1, null, error)
            }
            // The cast holds because cell 1 only ever stores a MethodHandle or an error, and get()
            // throws the error first.
            return linked.get() as MethodHandle
        }

        private fun lookupType(): MethodType {
            // The parameter list is the standard bootstrap shape: the caller's lookup, the site
            // name and the site type.
            val parameterTypes: Array<Class<*>> = arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, *parameterTypes)
        }

        private fun stringCallType(): MethodType {
            // Two primitive longs in and a String out; this is the type site0 requests and the
            // type its invokeExact call must match.
            val parameterTypes: Array<Class<*>> = arrayOf(java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(String::class.java, *parameterTypes)
        }

        private fun missingFieldLink1(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink1 owns cell 2. Cells 2 to 11 belong to missingFieldLink1 to
            // missingFieldLink10, one above each suffix.
            val linked = CallSiteLinkage.cells[2] ?: try {
                CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(2, null, error)
            }
            try {
                // arg0 is a non-null Any and maps to Object in the requested type, so any object
                // fits without an exact-type mismatch.
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldCallType(): MethodType {
            // Object followed by two primitive longs, returning MissingFieldException; all the
            // missingFieldLink methods share this type.
            val parameterTypes: Array<Class<*>> = arrayOf(java.lang.Object::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(MissingFieldException::class.java, *parameterTypes)
        }

        private fun missingFieldLink2(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink2 uses cell 3 and links through lookupHandle on first use only.
            val linked = CallSiteLinkage.cells[3] ?: try {
                CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(3, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldLink3(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink3 caches in cell 4; a stored error there is rethrown on each call
            // without relinking.
            val linked = CallSiteLinkage.cells[4] ?: try {
                CallSiteLinkage.keep(4, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(4, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldLink4(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink4 owns cell 5, and its site type comes from missingFieldCallType
            // like the rest of this group.
            val linked = CallSiteLinkage.cells[5] ?: try {
                CallSiteLinkage.keep(5, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(5, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldLink5(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink5 reads cell 6. A failure resolving the bootstrap in cell 1 is
            // caught here and stored in cell 6 too.
            val linked = CallSiteLinkage.cells[6] ?: try {
                CallSiteLinkage.keep(6, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(6, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldLink6(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink6 uses cell 7; its arguments reach the target unchanged and in the
            // same order.
            val linked = CallSiteLinkage.cells[7] ?: try {
                CallSiteLinkage.keep(7, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(7, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldLink7(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink7 is bound to cell 8, and concurrent first calls settle on one
            // stored outcome through keep.
            val linked = CallSiteLinkage.cells[8] ?: try {
                CallSiteLinkage.keep(8, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(8, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldLink8(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink8 caches in cell 9 and invokes the linked target with invokeExact on
            // every call.
            val linked = CallSiteLinkage.cells[9] ?: try {
                CallSiteLinkage.keep(9, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(9, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldLink9(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink9 owns cell 10; the MissingFieldException cast matches the return
            // type of missingFieldCallType.
            val linked = CallSiteLinkage.cells[10] ?: try {
                CallSiteLinkage.keep(10, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(10, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        private fun missingFieldLink10(arg0: Any, arg1: Long, arg2: Long): MissingFieldException {
            // missingFieldLink10 uses cell 11, the last of this group; the next index, 12, belongs
            // to exceptionSite12.
            val linked = CallSiteLinkage.cells[11] ?: try {
                CallSiteLinkage.keep(11, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldCallType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(11, null, error)
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

  /**
   * Sites 12 to 47 each own one cell index, and the index appears three times in its method. A
   * copied site must change all three, or two sites will share one cell and one linked target.
   */
    // Each site links its call site once into its linkage cell, keeping a linkage error
    // in the cell instead, and then invokes the linked target.

    @JvmStatic
    private fun exceptionSite12(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite12 owns cell 12 and links through bootstrapHandle with exceptionSiteType on
      // first use.
      val linked = CallSiteLinkage.cells.get(12) ?: try {
        CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(12, null, error)
      }
      try {
        // value may be null because the parameter is Any?, and the two longs are forwarded
        // unchanged.
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite13(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite13 uses cell 13, matching its suffix as this group requires.
      val linked = CallSiteLinkage.cells.get(13) ?: try {
        CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(13, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite14(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite14 caches in cell 14; once a LinkageError is stored, get() rethrows it on
      // every call.
      val linked = CallSiteLinkage.cells.get(14) ?: try {
        CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(14, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite15(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite15 reads cell 15, linking only while the cell is still null.
      val linked = CallSiteLinkage.cells.get(15) ?: try {
        CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(15, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite16(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite16 is bound to cell 16; the keep compare-and-set picks one outcome when
      // threads race.
      val linked = CallSiteLinkage.cells.get(16) ?: try {
        CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(16, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * stringSite17 keeps the cell-equals-suffix rule but requests stringSiteType, takes no
     * receiver and returns a String.
     */
    @JvmStatic
    private fun stringSite17(first: Long, second: Long): String {
      val linked = CallSiteLinkage.cells.get(17) ?: try {
        CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", stringSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(17, null, error)
      }
      try {
        // The String cast must match the return type of stringSiteType, since site already
        // required the target to have exactly that type.
        return (linked.get() as CallSite).target.invokeExact(first, second) as String
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite18(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite18 owns cell 18 and resumes the exception-returning pattern after
      // stringSite17.
      val linked = CallSiteLinkage.cells.get(18) ?: try {
        CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(18, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite19(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite19 uses cell 19; a target failure is not stored and is rethrown only for that
      // call.
      val linked = CallSiteLinkage.cells.get(19) ?: try {
        CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(19, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite20(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite20 caches in cell 20 and invokes the site's current target each time.
      val linked = CallSiteLinkage.cells.get(20) ?: try {
        CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(20, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite21(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite21 reads cell 21, linked once through bootstrapHandle.
      val linked = CallSiteLinkage.cells.get(21) ?: try {
        CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(21, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite22(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite22 owns cell 22; changing its argument types would break the exact match with
      // exceptionSiteType.
      val linked = CallSiteLinkage.cells.get(22) ?: try {
        CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(22, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite23(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite23 uses cell 23, and its stored outcome never changes after the first call.
      val linked = CallSiteLinkage.cells.get(23) ?: try {
        CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(23, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite24(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite24 is bound to cell 24 and shares the name string and type with its
      // neighbours.
      val linked = CallSiteLinkage.cells.get(24) ?: try {
        CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(24, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite25(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite25 caches in cell 25; only the index distinguishes it from exceptionSite24.
      val linked = CallSiteLinkage.cells.get(25) ?: try {
        CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(25, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite26(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite26 reads cell 26 and passes target throwables through unchanged.
      val linked = CallSiteLinkage.cells.get(26) ?: try {
        CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(26, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite27(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite27 owns cell 27, linked on first use and reused afterwards.
      val linked = CallSiteLinkage.cells.get(27) ?: try {
        CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(27, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite28(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite28 uses cell 28; a stored LinkageError blocks every later call before
      // invocation.
      val linked = CallSiteLinkage.cells.get(28) ?: try {
        CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(28, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite29(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite29 caches in cell 29 and forwards value, first and second to the target in
      // that order.
      val linked = CallSiteLinkage.cells.get(29) ?: try {
        CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(29, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite30(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite30 is bound to cell 30 and follows the same link-once rule.
      val linked = CallSiteLinkage.cells.get(30) ?: try {
        CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(30, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite31(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite31 reads cell 31; the CallSite cast holds because site verified the bootstrap
      // result.
      val linked = CallSiteLinkage.cells.get(31) ?: try {
        CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(31, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite32(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite32 owns cell 32 and returns whatever MissingFieldException the target
      // produces.
      val linked = CallSiteLinkage.cells.get(32) ?: try {
        CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(32, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite33(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite33 uses cell 33, filled by the first caller to win keep's compare-and-set.
      val linked = CallSiteLinkage.cells.get(33) ?: try {
        CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(33, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite34(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite34 caches in cell 34; nothing in this class clears a cell, so the link is
      // permanent.
      val linked = CallSiteLinkage.cells.get(34) ?: try {
        CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(34, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite35(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite35 reads cell 35 and links with exceptionSiteType on first use.
      val linked = CallSiteLinkage.cells.get(35) ?: try {
        CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(35, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite36(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite36 is bound to cell 36 and rethrows target failures through pass.
      val linked = CallSiteLinkage.cells.get(36) ?: try {
        CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(36, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite37(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite37 owns cell 37, keeping the suffix and index equal.
      val linked = CallSiteLinkage.cells.get(37) ?: try {
        CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(37, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite38(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite38 uses cell 38; a null value argument is passed through as is.
      val linked = CallSiteLinkage.cells.get(38) ?: try {
        CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(38, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite39(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite39 caches in cell 39, the last exception site before booleanSite40.
      val linked = CallSiteLinkage.cells.get(39) ?: try {
        CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(39, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * booleanSite40 owns cell 40 and requests booleanSiteType, so its target takes two longs and
     * yields a boolean.
     */
    @JvmStatic
    private fun booleanSite40(first: Long, second: Long): Boolean {
      val linked = CallSiteLinkage.cells.get(40) ?: try {
        CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", booleanSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(40, null, error)
      }
      try {
        // The Boolean cast fixes the call's return type, which must match the boolean return of
        // booleanSiteType for invokeExact to succeed.
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun booleanSiteType(): MethodType {
      // Two primitive longs, matching the two Long arguments booleanSite40 passes.
      val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(java.lang.Boolean.TYPE, parameters)
    }

    @JvmStatic
    private fun exceptionSite41(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite41 uses cell 41 and returns to the exception-returning shape.
      val linked = CallSiteLinkage.cells.get(41) ?: try {
        CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(41, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite42(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite42 caches in cell 42, linked once through bootstrapHandle.
      val linked = CallSiteLinkage.cells.get(42) ?: try {
        CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(42, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * voidSite43 owns cell 43. Its site type returns void, so the target is invoked as a statement
     * with no cast.
     */
    @JvmStatic
    private fun voidSite43(flag: Boolean, first: Long, second: Long) {
      val linked = CallSiteLinkage.cells.get(43) ?: try {
        CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", voidSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(43, null, error)
      }
      try {
        (linked.get() as CallSite).target.invokeExact(flag, first, second)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun voidSiteType(): MethodType {
      // A primitive boolean followed by two primitive longs, matching voidSite43's flag, first and
      // second parameters.
      val parameters = arrayOf<Class<*>>(java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(Void.TYPE, parameters)
    }

    @JvmStatic
    private fun stringSite44(first: Long, second: Long): String {
      // stringSite44 uses cell 44 and, like stringSite17, requests stringSiteType and returns the
      // target's String.
      val linked = CallSiteLinkage.cells.get(44) ?: try {
        CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", stringSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(44, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as String
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite45(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite45 caches in cell 45 under the same link-once rule.
      val linked = CallSiteLinkage.cells.get(45) ?: try {
        CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(45, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite46(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite46 reads cell 46; its outcome is shared by every caller once stored.
      val linked = CallSiteLinkage.cells.get(46) ?: try {
        CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(46, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite47(value: Any?, first: Long, second: Long): MissingFieldException {
      // exceptionSite47 owns cell 47, the last of the suffix-equals-index group.
      val linked = CallSiteLinkage.cells.get(47) ?: try {
        CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(47, null, error)
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSiteSlot48(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // Slot 48 is used only by this method, whose name gives its slot. After it the slots run from
      // 49 to 84, always one above the method's numeric suffix, with no gaps and no repeats.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        48,
      )
      // The explicit null check replaces the elvis form used above; the method still links once
      // and reuses the stored outcome.
      if (linked == null) {
        linked = try {
          // The bootstrap handle here comes from methodHandle, not bootstrapHandle or
          // lookupHandle, as in every method from this one to exceptionSite83.
          CallSiteLinkage.keep(
            48,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          // A linking failure is stored in cell 48 in place of a site, and get() rethrows it on
          // later calls.
          CallSiteLinkage.keep(
            48,
            null,
            error,
          )
        }
      }
      try {
        // p0 is a non-null Any here, unlike the Any? receivers of the earlier groups; the types
        // still match exceptionSiteType's Object parameter.
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite48(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite48 uses cell 49, one above its suffix as the slot comment describes.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        49,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            49,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            49,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite49(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite49 caches in cell 50 and links through methodHandle on first use.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        50,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            50,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            50,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite50(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite50 reads cell 51; a stored error rethrows on each call without relinking.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        51,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            51,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            51,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite51(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite51 owns cell 52, linked with exceptionSiteType.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        52,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            52,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            52,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite52(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite52 uses cell 53 and rethrows target failures unchanged through pass.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        53,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            53,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            53,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite53(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite53 caches in cell 54; concurrent first calls all keep the first stored
      // outcome.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        54,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            54,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            54,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite54(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite54 reads cell 55, the index one above its suffix.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        55,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            55,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            55,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite55(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite55 is bound to cell 56 and forwards p0, p1 and p2 unchanged.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        56,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            56,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            56,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite56(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite56 owns cell 57, filled once and never cleared.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        57,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            57,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            57,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite57(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite57 uses cell 58; the CallSite cast holds because only site's verified result
      // is stored.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        58,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            58,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            58,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite58(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite58 caches in cell 59 and invokes the linked target each call.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        59,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            59,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            59,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite59(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite59 reads cell 60, linking only while the cell is null.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        60,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            60,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            60,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite60(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite60 owns cell 61 and shares its bootstrap, name and type with this group.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        61,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            61,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            61,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite61(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite61 uses cell 62; a stored LinkageError stops every later call before
      // invocation.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        62,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            62,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            62,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite62(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite62 caches in cell 63, keeping the one-above-suffix numbering.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        63,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            63,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            63,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite63(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite63 reads cell 64 and returns the target's MissingFieldException.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        64,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            64,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            64,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite64(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite64 is bound to cell 65 and follows the same link-once sequence.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        65,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            65,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            65,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite65(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite65 owns cell 66; altering its argument types would break invokeExact's exact
      // match.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        66,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            66,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            66,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite66(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite66 uses cell 67, linked through methodHandle on first use.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        67,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            67,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            67,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite67(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite67 caches in cell 68, and its outcome is fixed after the first call.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        68,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            68,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            68,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite68(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite68 reads cell 69 and passes target throwables through pass.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        69,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            69,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            69,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite69(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite69 owns cell 70, one above its suffix.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        70,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            70,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            70,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite70(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite70 uses cell 71; keep's compare-and-set resolves concurrent first links.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        71,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            71,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            71,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite71(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite71 caches in cell 72 and invokes with the three arguments in order.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        72,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            72,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            72,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite72(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite72 reads cell 73, linked once and then reused.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        73,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            73,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            73,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite73(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite73 is bound to cell 74; a linking failure is stored and rethrown from then
      // on.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        74,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            74,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            74,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite74(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite74 owns cell 75 and requests exceptionSiteType like its neighbours.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        75,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            75,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            75,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite75(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite75 uses cell 76, with only the index setting it apart.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        76,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            76,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            76,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite76(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite76 caches in cell 77, filled by whichever call links first.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        77,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            77,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            77,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite77(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite77 reads cell 78 and returns the target's result cast to
      // MissingFieldException.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        78,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            78,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            78,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite78(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite78 owns cell 79 and rethrows target failures unchanged.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        79,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            79,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            79,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite79(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite79 uses cell 80, the last exception site before stringSite80.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        80,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            80,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            80,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun stringSite80(p0: Long, p1: Long): String {
      // stringSite80 reads cell 81 and requests stringSiteType, so it takes two longs and returns
      // the target's String.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        81,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            81,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              stringSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            81,
            null,
            error,
          )
        }
      }
      try {
        // The String cast must agree with stringSiteType's return type for invokeExact to accept
        // the call.
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
        ) as String)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite81(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite81 uses cell 82 and returns to exceptionSiteType after stringSite80.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        82,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            82,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            82,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite82(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite82 caches in cell 83 and links through methodHandle on first use.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        83,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            83,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            83,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun exceptionSite83(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // exceptionSite83 owns cell 84, the last cell linked through methodHandle; from cell 85 on,
      // the linkers use lookupHandle.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        84,
      )
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(
            84,
            CallSiteLinkage.site(
              methodHandle(),
              MethodHandles.lookup(),
              "È",
              exceptionSiteType(),
            ),
            null,
          )
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(
            84,
            null,
            error,
          )
        }
      }
      try {
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }


  /**
   * Every linker is private to this companion. Its cell index, the name passed to site and the
   * method type together select which call site it gets.
   */
    // Each function links its call site once, caches it under its index and passes failures through CallSiteLinkage.pass.
    private fun linkMissingField85(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField85 owns cell 85, and from here the index equals the suffix again. Its
      // bootstrap comes from lookupHandle, so a failure stored in cell 1 reaches it.
      var linked = CallSiteLinkage.cells.get(85)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(85, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          // The stored error replaces any future linking attempt for cell 85; get() rethrows it on
          // each call.
          CallSiteLinkage.keep(85, null, error)
        }
      }
      try {
        // receiver may be null; minimum and actual are forwarded as primitive longs to match
        // missingFieldType.
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField86(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField86 uses cell 86 and links once through lookupHandle.
      var linked = CallSiteLinkage.cells.get(86)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(86, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(86, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField87(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField87 caches in cell 87; concurrent first calls end on one stored outcome.
      var linked = CallSiteLinkage.cells.get(87)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(87, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(87, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField88(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField88 reads cell 88 and rethrows target failures unchanged.
      var linked = CallSiteLinkage.cells.get(88)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(88, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(88, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField89(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField89 owns cell 89, linked with missingFieldType on first use.
      var linked = CallSiteLinkage.cells.get(89)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(89, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(89, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField90(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField90 uses cell 90; a stored LinkageError stops every later call.
      var linked = CallSiteLinkage.cells.get(90)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(90, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(90, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField91(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField91 caches in cell 91 and reuses the stored site afterwards.
      var linked = CallSiteLinkage.cells.get(91)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(91, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(91, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField92(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField92 reads cell 92; only the index sets it apart from its neighbours.
      var linked = CallSiteLinkage.cells.get(92)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(92, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(92, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField93(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField93 owns cell 93 and passes receiver, minimum and actual through unchanged.
      var linked = CallSiteLinkage.cells.get(93)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(93, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(93, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField94(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField94 uses cell 94, filled at most once by keep.
      var linked = CallSiteLinkage.cells.get(94)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(94, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(94, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField95(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField95 caches in cell 95; the CallSite cast holds because site verified the
      // bootstrap result.
      var linked = CallSiteLinkage.cells.get(95)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(95, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(95, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField96(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField96 reads cell 96 and invokes the site's target on each call.
      var linked = CallSiteLinkage.cells.get(96)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(96, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(96, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField97(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField97 owns cell 97, linked through lookupHandle while the cell is empty.
      var linked = CallSiteLinkage.cells.get(97)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(97, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(97, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField98(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField98 uses cell 98; changing its parameter types would break the exact match
      // with missingFieldType.
      var linked = CallSiteLinkage.cells.get(98)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(98, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(98, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField99(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField99 caches in cell 99 and rethrows through pass.
      var linked = CallSiteLinkage.cells.get(99)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(99, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(99, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField100(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField100 reads cell 100, whose outcome never changes once set.
      var linked = CallSiteLinkage.cells.get(100)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(100, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(100, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField101(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField101 owns cell 101 and follows the link-once, invoke-always sequence.
      var linked = CallSiteLinkage.cells.get(101)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(101, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(101, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField102(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField102 uses cell 102; a target failure is not stored and affects only that
      // call.
      var linked = CallSiteLinkage.cells.get(102)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(102, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(102, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField103(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField103 caches in cell 103 with the shared name string and missingFieldType.
      var linked = CallSiteLinkage.cells.get(103)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(103, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(103, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField104(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField104 reads cell 104, linked by the first caller to win keep's
      // compare-and-set.
      var linked = CallSiteLinkage.cells.get(104)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(104, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(104, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField105(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField105 owns cell 105 and returns the target's MissingFieldException.
      var linked = CallSiteLinkage.cells.get(105)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(105, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(105, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField106(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField106 uses cell 106, linked once and reused.
      var linked = CallSiteLinkage.cells.get(106)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(106, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(106, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField107(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField107 caches in cell 107; a linking failure is stored and rethrown
      // afterwards.
      var linked = CallSiteLinkage.cells.get(107)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(107, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(107, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField108(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField108 reads cell 108 and forwards its arguments in order.
      var linked = CallSiteLinkage.cells.get(108)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(108, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(108, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField109(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField109 owns cell 109 and shares the lookupHandle bootstrap with this group.
      var linked = CallSiteLinkage.cells.get(109)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(109, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(109, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField110(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField110 uses cell 110, filled at most once.
      var linked = CallSiteLinkage.cells.get(110)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(110, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(110, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField111(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField111 caches in cell 111; get() rethrows any stored error before invocation.
      var linked = CallSiteLinkage.cells.get(111)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(111, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(111, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField112(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField112 reads cell 112 and invokes the site's target each call.
      var linked = CallSiteLinkage.cells.get(112)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(112, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(112, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField113(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField113 owns cell 113, with the index matching its suffix.
      var linked = CallSiteLinkage.cells.get(113)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(113, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(113, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField114(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField114 uses cell 114 and rethrows target failures unchanged.
      var linked = CallSiteLinkage.cells.get(114)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(114, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(114, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField115(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField115 caches in cell 115, the last MissingFieldException site before
      // linkFlag116.
      var linked = CallSiteLinkage.cells.get(115)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(115, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(115, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkFlag116(minimum: Long, actual: Long): Boolean {
      // linkFlag116 owns cell 116 and requests flagType; it takes only the two longs and returns
      // the target's Boolean.
      var linked = CallSiteLinkage.cells.get(116)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(116, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", flagType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(116, null, error)
        }
      }
      try {
        // The Boolean cast sets the call's return type, which must equal flagType's return type
        // for invokeExact to succeed.
        return (linked.get() as CallSite).target.invokeExact(minimum, actual) as Boolean
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkAction117(receiver: Any?, minimum: Long, actual: Long) {
      // linkAction117 owns cell 117 and requests actionType, whose void return means the target's
      // result is not used.
      var linked = CallSiteLinkage.cells.get(117)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(117, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", actionType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(117, null, error)
        }
      }
      try {
        (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun actionType(): MethodType {
      // Object, then two primitive longs, matching the receiver, minimum and actual parameters of
      // linkAction117.
      val parameters = arrayOf<Class<*>>(
        Any::class.java,
        Long::class.javaPrimitiveType!!,
        Long::class.javaPrimitiveType!!,
      )
      // The void return lets linkAction117 call invokeExact as a statement without a cast.
      return MethodType.methodType(Void.TYPE, parameters)
    }

    private fun linkMissingField118(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField118 uses cell 118 and returns to missingFieldType after linkAction117.
      var linked = CallSiteLinkage.cells.get(118)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(118, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(118, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkText119(minimum: Long, actual: Long): String {
      // linkText119 owns cell 119 and requests textType, returning the target's String from the
      // two longs.
      var linked = CallSiteLinkage.cells.get(119)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(119, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", textType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(119, null, error)
        }
      }
      try {
        // The String cast must match textType's return type, since site already required the
        // target to have exactly that type.
        return (linked.get() as CallSite).target.invokeExact(minimum, actual) as String
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField120(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField120 caches in cell 120, linked once through lookupHandle.
      var linked = CallSiteLinkage.cells.get(120)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(120, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(120, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    private fun linkMissingField121(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // linkMissingField121 owns cell 121, the last lookupHandle-based cell; cells 122 to 153
      // belong to the linkSite methods.
      var linked = CallSiteLinkage.cells.get(121)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(121, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(121, null, error)
        }
      }
      try {
        // As with every linker here, target throwables pass through unchanged and a stored linking
        // error is rethrown before invocation.
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
  }
}
