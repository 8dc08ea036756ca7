/*
 * Holds a serializable set of client and runtime compatibility values, and gives it a custom
 * toString and hashCode. toString builds its text by joining labels with the current property
 * values. Each label comes from the companion's decode, which unpacks one entry of an encoded
 * table and caches it. hashCode folds the fifteen constructor properties with the usual
 * multiply-by-31 chain, after first asking controlMarker how nullable properties are treated. The
 * many private helpers each read one slot of the shared CallSiteLinkage.cells table, link a call
 * site on first use, then call its target with invokeExact. No two helpers here read the same
 * slot, so each slot's content matches the one signature that reads it.
 */
package com.jetbrains.codeWithMe.linkage

import com.jetbrains.rd.ide.model.BootstrapHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

/**
 * Serializable data holder for client and JRE compatibility details.
 *
 * Decoding fails if a field without a default is absent, even nullable compatibleJreUrl;
 * null-defaulted fields may be omitted.
 *
 * The call-site helpers keep their state in CallSiteLinkage.cells, not in instance fields, so
 * linked sites are shared by all instances. They use these members, which no piece of the class holds:
 * handle(), objectType(), stringSiteType(), exceptionSiteType(), missingFieldSiteType(),
 * controlMarker() and the class CallSiteLinkage.
 */
@Serializable
data class CompatibilityInfo(
  val clientId: String,
  val buildNumber: String,
  val clientBuild: PeerInfo? = null,
  val backupAddress: PeerInfo? = null,
  val compatibleClientUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val compatibleJreUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val options: Credentials? = null,
  val artifacts: List<PeerInfo>,
  val bootstrap: PeerInfo? = null,
  val config: ConnectionOptions? = null,
  val flags: Set<Flag>,
  val clientVersion: String? = null,
  val jreId: String? = null
) {
  /**
   * Reading clientUrl and jreUrl, which are deprecated at ERROR level, is a compile error unless
   * this suppression is present. Removing it breaks the build, not the runtime behaviour.
   */
  @Suppress("DEPRECATION_ERROR")
  override fun toString(): String {
    // Only the low 32 bits of this constant reach decode, through key.toInt(). The same mask goes
    // to every label lookup below, so changing the constant moves every label index at once.
    val key = 35245059028514L
    // Each property is read once into a local of the same name, and the concatenation below uses
    // these locals. The explicit this. prefix is what makes each right-hand side read the property
    // rather than the local being declared.
    val clientId = this.clientId
    val buildNumber = this.buildNumber
    val clientBuild = this.clientBuild
    val backupAddress = this.backupAddress
    val compatibleClientUrl = this.compatibleClientUrl
    // clientUrl is one of the two ERROR-deprecated properties, yet it still appears in the text
    // with its own label.
    val clientUrl = this.clientUrl
    // Nullable locals such as this one print as the word null. Kotlin's string concatenation turns
    // a null operand into that text rather than failing.
    val compatibleJreUrl = this.compatibleJreUrl
    val jreUrl = this.jreUrl
    val options = this.options
    // artifacts prints through List.toString, so its element order in the output follows the list
    // order.
    val artifacts = this.artifacts
    val bootstrap = this.bootstrap
    val config = this.config
    // flags prints through the set's own toString, so its element order follows that set's
    // iteration order.
    val flags = this.flags
    val clientVersion = this.clientVersion
    // The labels are joined in constructor order, clientId first and jreId last, and a closing ')'
    // ends the text. In each slot argument, Int.toChar() keeps only the low 16 bits, so
    // toChar().code always lands in 0..65535 before the subtraction.
    val jreId = this.jreId
    // Field labels are decoded from the encrypted string table
    return decode(-557440710 - -(-23841).toChar().code, -557440710 - -(-27388).toChar().code, key.toInt()) + clientId +
           decode(-557440710 - -(-23842).toChar().code, -557440710 - -(-31523).toChar().code, key.toInt()) + buildNumber +
           decode(-557440710 - -(-23839).toChar().code, 557440710 - (-32237).toChar().code, key.toInt()) + clientBuild +
           decode(-557440710 - -(-23840).toChar().code, 557440710 - (-14332).toChar().code, key.toInt()) + backupAddress +
           decode(-557440710 - -(-23861).toChar().code, -557440710 - -27272, key.toInt()) + compatibleClientUrl +
           decode(-557440710 - -(-23862).toChar().code, 557440710 - (-8909).toChar().code, key.toInt()) + clientUrl +
           decode(-557440710 - -(-23859).toChar().code, 557440710 - (-14637).toChar().code, key.toInt()) + compatibleJreUrl +
           decode(-557440710 - -(-23860).toChar().code, 557440710 - (-21860).toChar().code, key.toInt()) + jreUrl +
           decode(-557440710 - -(-23865).toChar().code, 557440710 - 29366, key.toInt()) + options +
           decode(-557440710 - -(-23866).toChar().code, -557440710 - -26195, key.toInt()) + artifacts +
           decode(-557440710 - -(-23863).toChar().code, -557440710 - -(-30653).toChar().code, key.toInt()) + bootstrap +
           decode(-557440710 - -(-23864).toChar().code, 557440710 - 27484, key.toInt()) + config +
           decode(-557440710 - -(-23853).toChar().code, 557440710 - (-17937).toChar().code, key.toInt()) + flags +
           decode(-557440710 - -(-23854).toChar().code, 557440710 - 25439, key.toInt()) + clientVersion +
           decode(-557440710 - -(-23851).toChar().code, 557440710 - 27035, key.toInt()) + jreId + ')'
  }

  /**
   * The suppression is needed for the same reason as in toString: clientUrl and jreUrl are read
   * here for their hashes.
   */
  @Suppress("DEPRECATION_ERROR")
  override fun hashCode(): Int {
    // This constant and the long beside it are passed only to controlMarker. hashCode does not use
    // key anywhere else.
    val key = 69857018218327L
    // When the marker is non-null, nullable fields are hashed without a null check
    val marker = controlMarker(-8920757566225842760L, key)
    // clientId is non-null, so its hash seeds the chain directly. Each later step computes h = 31
    // * h + fieldHash over the same properties that the data class's generated equals compares.
    val clientIdHash = clientId.hashCode()
    // With marker null, a null property adds 0 and a non-null one adds its own hash. Example:
    // clientIdHash 1 and buildNumber hash 2 give 31 * 1 + 2 = 33. A null clientBuild gives 33 * 31
    // + 0 = 1023, and a null backupAddress then gives 1023 * 31 = 31713, before
    // compatibleClientUrl is added.
    val linkHash = (((31 * clientIdHash + buildNumber.hashCode()) * 31 + if (marker != null || clientBuild != null) clientBuild!!.hashCode() else 0) * 31 + if (marker != null || backupAddress != null) backupAddress!!.hashCode() else 0) * 31 + compatibleClientUrl.hashCode()
    // 31 * (linkHash * 31 + clientUrl.hashCode()) expands to linkHash * 961 + 31 *
    // clientUrl.hashCode(), so the chain is unbroken. clientUrl is one step, followed by
    // compatibleJreUrl, jreUrl and options. Int overflow wraps silently, which is normal for hash
    // arithmetic.
    val optionsHash = ((31 * (linkHash * 31 + clientUrl.hashCode()) + if (marker != null || compatibleJreUrl != null) compatibleJreUrl!!.hashCode() else 0) * 31 + if (marker != null || jreUrl != null) jreUrl!!.hashCode() else 0) * 31 + if (marker != null || options != null) options!!.hashCode() else 0
    // artifacts hashes by content through List.hashCode, so two instances with equal lists agree
    // even if the list objects differ. bootstrap and config add the next two steps under the same
    // null rule.
    val configHash = (31 * (optionsHash * 31 + artifacts.hashCode()) + if (marker != null || bootstrap != null) bootstrap!!.hashCode() else 0) * 31 + if (marker != null || config != null) config!!.hashCode() else 0
    // The last steps add flags, which hashes by content through Set.hashCode, then clientVersion
    // and jreId. All fifteen constructor properties take part, in declaration order. Instances the
    // generated equals calls equal therefore get equal hashes.
    return (31 * (configHash * 31 + flags.hashCode()) + if (marker != null || clientVersion != null) clientVersion!!.hashCode() else 0) * 31 + if (marker != null || jreId != null) jreId!!.hashCode() else 0
  }


    // Each helper links its call site on first use and caches it, or the linkage error, in its slot.
    private fun site7(owner: Any?, key: Long, value: Long): MissingFieldException {
        // Slot 8 of the shared table backs this helper. A non-null slot is reused as it is.
        // Otherwise the site is linked now and the result stored, so the cost of linking is paid
        // on the first call only.
        val cell = CallSiteLinkage.cells[8] ?: try {
            // The site is built from the handle returned by handle(), a lookup made in this class,
            // the one-character name that all helpers here share, and objectType(). For the
            // invokeExact below to succeed, objectType() has to describe (Object, long, long)
            // returning MissingFieldException.
            CallSiteLinkage.keep(8, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            // Only LinkageError is caught and kept. Any other exception thrown during linking
            // escapes and leaves slot 8 empty, so the next call tries to link again.
            CallSiteLinkage.keep(8, null, error)
        }
        try {
            // invokeExact demands that argument and return types match the site's type exactly; a
            // mismatch raises WrongMethodTypeException instead of converting. The cast of get()
            // also assumes slot 8 holds a CallSite.
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            // Every Throwable, whether from get() or from the target itself, is handed to
            // CallSiteLinkage.pass, and whatever pass returns is thrown. Kotlin has no checked
            // exceptions, so catching Throwable needs no declaration.
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 9, same pattern. For every helper from site7 to site38, the number in the name is one
     * below the slot it reads.
     */
    private fun site8(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[9] ?: try {
            CallSiteLinkage.keep(9, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(9, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 10. The helper neither inspects owner nor checks key or value. The result comes back
     * typed as MissingFieldException, and only the target decides what that object holds.
     */
    private fun site9(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[10] ?: try {
            CallSiteLinkage.keep(10, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(10, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 11. owner is passed as Object, so any reference, or null, passes the type check at the
     * call. The target alone decides what it accepts.
     */
    private fun site10(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[11] ?: try {
            CallSiteLinkage.keep(11, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(11, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 12. If linking failed earlier, what get() does with the kept error is decided by
     * CallSiteLinkage. Anything get() throws still goes through pass, because the call sits inside
     * the try.
     */
    private fun site11(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[12] ?: try {
            CallSiteLinkage.keep(12, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(12, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 13. The read index and the two keep indices must stay equal. Otherwise the lookup and
     * the store disagree about where the site lives, and the read slot stays empty.
     */
    private fun site12(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[13] ?: try {
            CallSiteLinkage.keep(13, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(13, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 14. objectType() and handle() are called only while linking, so their cost is not paid
     * again once the slot is filled.
     */
    private fun site13(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[14] ?: try {
            CallSiteLinkage.keep(14, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(14, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 15, the last three-argument helper before the first two-argument one.
     */
    private fun site14(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[15] ?: try {
            CallSiteLinkage.keep(15, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(15, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 16 is the first string-typed site among the instance helpers. It takes two longs and no
     * owner. It links with stringType(), which describes (long, long) returning String, so
     * invokeExact must receive exactly two primitive longs.
     */
    private fun site15(key: Long, value: Long): String {
        val cell = CallSiteLinkage.cells[16] ?: try {
            CallSiteLinkage.keep(16, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", stringType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(16, null, error)
        }
        try {
            // The cast to String fixes the return type that invokeExact is called with. It has to
            // stay String to match stringType().
            return (cell.get() as CallSite).target.invokeExact(key, value) as String
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 17, back to the three-argument shape described by objectType().
     */
    private fun site16(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[17] ?: try {
            CallSiteLinkage.keep(17, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(17, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 18. A failure kept during linking is never cleared by this helper. Once a LinkageError
     * fills the slot, the non-null check reuses it and there is no retry path.
     */
    private fun site17(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[18] ?: try {
            CallSiteLinkage.keep(18, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(18, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 19. handle() is called inside the try, so a LinkageError raised while obtaining the
     * handle is kept in this slot as well.
     */
    private fun site18(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[19] ?: try {
            CallSiteLinkage.keep(19, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(19, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 20. key and value are forwarded unchanged and in that order, after owner.
     */
    private fun site19(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[20] ?: try {
            CallSiteLinkage.keep(20, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(20, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 21. The exception object is returned rather than thrown, which leaves the decision to
     * throw to the caller.
     */
    private fun site20(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[21] ?: try {
            CallSiteLinkage.keep(21, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(21, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 22. MethodHandles.lookup() captures the calling class, so the lookup handed to linking
     * carries this class's access rights. Moving the helper to another class would change what the
     * linked site can reach.
     */
    private fun site21(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[22] ?: try {
            CallSiteLinkage.keep(22, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(22, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 23. Apart from the slot number, this body matches its neighbours, so a change to the
     * pattern has to be repeated in every copy.
     */
    private fun site22(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[23] ?: try {
            CallSiteLinkage.keep(23, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(23, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 24. Passing null as owner still matches the (Object, long, long) type, so invokeExact
     * accepts it.
     */
    private fun site23(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[24] ?: try {
            CallSiteLinkage.keep(24, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(24, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 25. Numbering stays contiguous from 8 to 39 across the instance helpers.
     */
    private fun site24(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[25] ?: try {
            CallSiteLinkage.keep(25, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(25, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 26. MethodHandles.lookup() is evaluated only on a first-link attempt, not on later
     * calls.
     */
    private fun site25(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[26] ?: try {
            CallSiteLinkage.keep(26, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(26, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 27. pass receives the raw Throwable, including any Error raised inside the target.
     */
    private fun site26(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[27] ?: try {
            CallSiteLinkage.keep(27, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(27, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 28. target is read from the CallSite on every call, so if the site is mutable, the
     * helper always uses the current target rather than one captured at link time.
     */
    private fun site27(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[28] ?: try {
            CallSiteLinkage.keep(28, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(28, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 29. The Long parameters compile to primitive longs, which matches the long parameters
     * of the site type without boxing.
     */
    private fun site28(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[29] ?: try {
            CallSiteLinkage.keep(29, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(29, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 30, same three-argument shape and same single-slot caching.
     */
    private fun site29(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[30] ?: try {
            CallSiteLinkage.keep(30, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(30, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 31. As everywhere in this run, the site is fetched and cast on every call, never held
     * in a local between calls.
     */
    private fun site30(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[31] ?: try {
            CallSiteLinkage.keep(31, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(31, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 32. A kept failure and a linked site both make the slot non-null, so neither case
     * relinks.
     */
    private fun site31(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[32] ?: try {
            CallSiteLinkage.keep(32, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(32, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 33, linked through handle() and objectType() like the rest of this run.
     */
    private fun site32(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[33] ?: try {
            CallSiteLinkage.keep(33, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(33, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 34, the last three-argument helper before the second string-typed one.
     */
    private fun site33(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[34] ?: try {
            CallSiteLinkage.keep(34, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(34, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 35 is the second string-typed site among the instance helpers. It is built like site15,
     * with stringType(), and takes two longs with no owner.
     */
    private fun site34(key: Long, value: Long): String {
        val cell = CallSiteLinkage.cells[35] ?: try {
            CallSiteLinkage.keep(35, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", stringType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(35, null, error)
        }
        try {
            // Exactly two primitive longs and a String result, or invokeExact rejects the call.
            return (cell.get() as CallSite).target.invokeExact(key, value) as String
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 36, returning to the owner-plus-two-longs shape.
     */
    private fun site35(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[36] ?: try {
            CallSiteLinkage.keep(36, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(36, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 37. Errors from linking and from the call take the same two routes as in every helper
     * here: keep while linking, pass while calling.
     */
    private fun site36(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[37] ?: try {
            CallSiteLinkage.keep(37, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(37, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 38, the second-to-last instance helper.
     */
    private fun site37(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[38] ?: try {
            CallSiteLinkage.keep(38, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(38, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * Slot 39 closes the instance run. The companion's helpers claim 0 through 7 and continue from
     * 40.
     */
    private fun site38(owner: Any?, key: Long, value: Long): MissingFieldException {
        val cell = CallSiteLinkage.cells[39] ?: try {
            CallSiteLinkage.keep(39, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(39, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }


  /**
   * The members below are static to the class. The string tables and the helpers for slots 0 to 7
   * and 40 upward belong to the class rather than to any instance. Every member is private, so all
   * callers are inside this class.
   */
  companion object {
    private lateinit var strings: Array<String>
    // Encoded string table and its lazily filled cache of decoded strings.
    private val encodedStrings: Array<String>
    /**
     * Indexed the same way as encodedStrings. A null entry marks an index that has not been
     * decoded yet.
     */
    private val decodedStrings: Array<String?>

    // Decodes the string at the slot selected by the keys and caches it.
    private fun decode(slot: Int, seed: Int, mask: Int): String {
      // slot, mask and a fixed constant are xored and then cut to the low 16 bits, so index always
      // falls in 0..65535 whatever the inputs. Both arrays must be long enough for any index a
      // caller can produce, or an ArrayIndexOutOfBoundsException follows. toString passes the same
      // mask for every label, so labels differ only through slot.
      val index = (slot xor mask xor 0xfffff237.toInt()) and 0xffff
      // Once an entry is filled, later calls skip straight to the return. In a single-threaded
      // run, the work below therefore happens at most once per index.
      if (decodedStrings[index] == null) {
        // toCharArray gives a fresh array, so the in-place xor below never changes the encoded
        // table. The entry must be non-empty, because chars[0] is read next.
        val chars = encodedStrings[index].toCharArray()
        // Only the low byte of the first char's code selects the shift. Cases 0 to 254 are listed,
        // so 255 is the only value that reaches else. The first char is still decoded by the loop
        // like every other char.
        val shift = when (chars[0].code and 0xff) {
          0 -> 126
          1 -> 26
          2 -> 162
          3 -> 191
          4 -> 31
          5 -> 72
          6 -> 68
          7 -> 157
          8 -> 77
          9 -> 202
          10 -> 171
          11 -> 61
          12 -> 249
          13 -> 247
          14 -> 130
          15 -> 224
          16 -> 149
          17 -> 122
          18 -> 11
          19 -> 51
          20 -> 227
          21 -> 116
          22 -> 253
          23 -> 192
          24 -> 173
          25 -> 21
          26 -> 23
          27 -> 39
          28 -> 128
          29 -> 1
          30 -> 163
          31 -> 124
          32 -> 100
          33 -> 117
          34 -> 82
          35 -> 241
          36 -> 222
          37 -> 75
          38 -> 135
          39 -> 196
          40 -> 180
          41 -> 74
          42 -> 17
          43 -> 32
          44 -> 59
          45 -> 57
          46 -> 94
          47 -> 42
          48 -> 41
          49 -> 254
          50 -> 174
          51 -> 195
          52 -> 148
          53 -> 67
          54 -> 45
          55 -> 217
          56 -> 140
          57 -> 29
          58 -> 19
          59 -> 106
          60 -> 214
          61 -> 121
          62 -> 243
          63 -> 83
          64 -> 132
          65 -> 207
          66 -> 208
          67 -> 28
          68 -> 198
          69 -> 223
          70 -> 209
          71 -> 125
          72 -> 204
          73 -> 230
          74 -> 147
          75 -> 104
          76 -> 189
          77 -> 3
          78 -> 205
          79 -> 47
          80 -> 12
          81 -> 60
          82 -> 168
          83 -> 203
          84 -> 84
          85 -> 154
          86 -> 183
          87 -> 13
          88 -> 190
          89 -> 156
          90 -> 87
          91 -> 71
          92 -> 80
          93 -> 215
          94 -> 150
          95 -> 22
          96 -> 33
          97 -> 49
          98 -> 134
          99 -> 101
          100 -> 138
          101 -> 113
          102 -> 220
          103 -> 175
          104 -> 70
          105 -> 169
          106 -> 109
          107 -> 96
          108 -> 153
          109 -> 86
          110 -> 115
          111 -> 197
          112 -> 255
          113 -> 62
          114 -> 212
          115 -> 73
          116 -> 20
          117 -> 236
          118 -> 119
          119 -> 105
          120 -> 145
          121 -> 231
          122 -> 90
          123 -> 187
          124 -> 48
          125 -> 98
          126 -> 200
          127 -> 170
          128 -> 37
          129 -> 252
          130 -> 107
          131 -> 219
          132 -> 137
          133 -> 179
          134 -> 159
          135 -> 40
          136 -> 9
          137 -> 89
          138 -> 120
          139 -> 152
          140 -> 15
          141 -> 194
          142 -> 91
          143 -> 92
          144 -> 30
          145 -> 97
          146 -> 218
          147 -> 81
          148 -> 10
          149 -> 64
          150 -> 199
          151 -> 146
          152 -> 129
          153 -> 229
          154 -> 36
          155 -> 216
          156 -> 185
          157 -> 27
          158 -> 251
          159 -> 2
          160 -> 43
          161 -> 54
          162 -> 56
          163 -> 136
          164 -> 44
          165 -> 188
          166 -> 193
          167 -> 102
          168 -> 76
          169 -> 24
          170 -> 177
          171 -> 240
          172 -> 63
          173 -> 213
          174 -> 172
          175 -> 93
          176 -> 8
          177 -> 210
          178 -> 158
          179 -> 58
          180 -> 79
          181 -> 38
          182 -> 232
          183 -> 165
          184 -> 65
          185 -> 237
          186 -> 184
          187 -> 66
          188 -> 0
          189 -> 53
          190 -> 123
          191 -> 142
          192 -> 164
          193 -> 103
          194 -> 211
          195 -> 139
          196 -> 248
          197 -> 242
          198 -> 34
          199 -> 141
          200 -> 239
          201 -> 78
          202 -> 7
          203 -> 69
          204 -> 50
          205 -> 110
          206 -> 55
          207 -> 234
          208 -> 88
          209 -> 118
          210 -> 178
          211 -> 246
          212 -> 161
          213 -> 108
          214 -> 127
          215 -> 14
          216 -> 225
          217 -> 245
          218 -> 112
          219 -> 244
          220 -> 226
          221 -> 133
          222 -> 18
          223 -> 235
          224 -> 5
          225 -> 52
          226 -> 238
          227 -> 6
          228 -> 151
          229 -> 4
          230 -> 85
          231 -> 111
          232 -> 201
          233 -> 16
          234 -> 181
          235 -> 144
          236 -> 114
          237 -> 233
          238 -> 143
          239 -> 95
          240 -> 25
          241 -> 206
          242 -> 167
          243 -> 228
          244 -> 186
          245 -> 99
          246 -> 166
          247 -> 176
          248 -> 221
          249 -> 160
          250 -> 155
          251 -> 131
          252 -> 250
          253 -> 35
          254 -> 46
          else -> 182
        }
        // seed and mask are merged into one key. Its low byte starts the even positions and its
        // second byte starts the odd ones; the upper 16 bits are never used.
        val key = seed xor mask
        // Subtracting the shift can go negative, and adding 256 brings the result back into
        // 0..255. Example: low byte 10 with shift 30 gives -20, then 236. Low byte 200 with shift
        // 30 gives 170 and needs no wrap.
        var evenKey = (key and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // and 0xffff followed by ushr 8 isolates bits 8 to 15 as a value in 0..255. That value is
        // reduced by the same shift and wrapped the same way.
        var oddKey = ((key and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each index is visited exactly once, alternating between the two keys, so even and odd
        // positions form two separate streams.
        for (i in chars.indices) {
          val c = chars[i]
          // i % 2 == 0 selects the even stream, which starts at index 0.
          if (i % 2 == 0) {
            // evenKey never exceeds 255, so the xor changes only the low 8 bits of a char. The
            // upper byte of every code unit passes through unchanged.
            chars[i] = (c.code xor evenKey).toChar()
            // (k ushr 3) or (k shl 5), masked to 8 bits, rotates k right by 3 within a byte: 1
            // becomes 32, and 8 becomes 1. The xor uses the just-decoded char, not the encoded
            // one. Each key thus depends on all earlier output of the same parity, so decoding
            // must start at the first char and go in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            // Odd positions use oddKey in the same way, starting at index 1.
            chars[i] = (c.code xor oddKey).toChar()
            // The rotation and feedback match the even stream, but the two keys are updated
            // separately and never mix.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // intern() returns the JVM's canonical String for this text, so equal labels share one
        // object. The cache entry is written only after the whole array has been decoded.
        decodedStrings[index] = String(chars).intern()
      }
      // On a single thread, the branch above fills the entry whenever it was null, so the !! holds
      // here.
      return decodedStrings[index]!!
    }

    /**
     * Links slot 0 with bootstrapHandle() and stringType(), then calls it with two longs and
     * returns the String the target produces. Besides site92, it is the only string-typed helper
     * that links through bootstrapHandle().
     */
    private fun linkString(first: Long, second: Long): String {
      // A slot holding anything, whether a linked site or a kept failure, is used as it is.
      var linked = CallSiteLinkage.cells.get(0)
      if (linked == null) {
        linked = try {
          // bootstrapHandle() runs inside the try, so a LinkageError it raises is kept in slot 0
          // instead of escaping.
          CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", stringType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(0, null, error)
        }
      }
      try {
        // The arguments must be two primitive longs to meet stringType() exactly under
        // invokeExact.
        return (linked.get() as CallSite).target.invokeExact(first, second) as String
      } catch (thrown: Throwable) {
        // Failures from get() and from the target both leave through pass, as in the instance
        // helpers.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Supplies the MethodHandle used to link slot 0, slots 2 to 7 and slots 72 to 103, and caches
     * it in slot 1. Slot 1 therefore holds a MethodHandle, while every other slot read here is
     * cast to CallSite.
     */
    private fun bootstrapHandle(): MethodHandle {
      // Once slot 1 is filled, with either the handle or a failure, the reflective lookup is not
      // repeated.
      var linked = CallSiteLinkage.cells.get(1)
      if (linked == null) {
        linked = try {
          // findStatic looks for a static method on BootstrapHost with exactly the name given and
          // the shape from bootstrapType(). Any difference in parameter or return types makes it
          // fail rather than pick a near match.
          CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(BootstrapHost::class.java, "a", bootstrapType()), null)
        } catch (error: ReflectiveOperationException) {
          // NoSuchMethodException and IllegalAccessException are ReflectiveOperationExceptions.
          // They are converted through CallSiteLinkage.failure before being kept.
          CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
          // A LinkageError, such as one raised while resolving BootstrapHost, is kept as it is,
          // without conversion.
          CallSiteLinkage.keep(1, null, error)
        }
      }
      // The cast expects slot 1 to hold a MethodHandle. What get() does for a kept failure is left
      // to CallSiteLinkage.
      return linked.get() as MethodHandle
    }

    /**
     * Builds (Lookup, String, MethodType) returning CallSite, the parameter list that JVM
     * bootstrap methods take. A new MethodType is made on each call, but only the first link of
     * slot 1 asks for one.
     */
    private fun bootstrapType(): MethodType {
      // Order matters, because MethodType compares parameter lists position by position.
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * Describes sites that take two longs and return a String. linkString, site15 and site34 link
     * with it.
     */
    private fun stringType(): MethodType {
      // Long::class.java is the primitive long class, not java.lang.Long. That is what invokeExact
      // needs when callers pass Kotlin Long values, which compile to primitives.
      val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
      return MethodType.methodType(String::class.java, parameters)
    }

    /**
     * Slot 2. This run, linkMissingField1 to 6 on slots 2 to 7, links through bootstrapHandle()
     * with missingFieldType(). Each helper forwards an optional argument plus two longs.
     */
    private fun linkMissingField1(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(2)
      if (linked == null) {
        linked = try {
          // If bootstrapHandle() fails with a LinkageError, that error is kept in slot 2 as well
          // as wherever bootstrapHandle stored it.
          CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(2, null, error)
        }
      }
      try {
        // argument is typed Any? to match the Object first parameter of missingFieldType(), so
        // null passes the type check.
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Describes (Object, long, long) returning MissingFieldException, the shape every
     * linkMissingField helper calls with.
     */
    private fun missingFieldType(): MethodType {
      // Any::class.java maps to java.lang.Object, while the two Long entries are primitives.
      val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
      return MethodType.methodType(MissingFieldException::class.java, parameters)
    }

    /**
     * Slot 3, same shape and bootstrap as linkMissingField1.
     */
    private fun linkMissingField2(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(3)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(3, null, error)
        }
      }
      try {
        // Arguments must stay Object, long, long in that order for the exact match.
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 4. The slot number appears three times in the body, and all three must agree.
     */
    private fun linkMissingField3(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(4)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(4, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 5. A kept failure in this slot is returned by the same non-null check that reuses a
     * linked site.
     */
    private fun linkMissingField4(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(5)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(5, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 6. Linking is attempted only while the slot is null.
     */
    private fun linkMissingField5(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(6)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(6, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 7, the last of this run. The instance helpers begin at slot 8.
     */
    private fun linkMissingField6(argument: Any?, first: Long, second: Long): MissingFieldException {
      var linked = CallSiteLinkage.cells.get(7)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00f5", missingFieldType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(7, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

        /**
         * Slot 40 opens a run whose names match their slots exactly, 40 to 71. The run links
         * through handle(), like the instance helpers, but describes sites with
         * missingFieldSiteType(). That type must be (Object, long, long) returning
         * MissingFieldException for invokeExact to succeed.
         */
        private fun missingFieldFromCell40(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[40]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(40, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    // As elsewhere, only LinkageError is kept; other exceptions from linking leave
                    // slot 40 empty for a later retry.
                    CallSiteLinkage.keep(40, null, exception)
                }
            }
            try {
                // getTarget() is the Java accessor behind the target property used by the other
                // helpers, so the two spellings behave the same.
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 41, same shape as slot 40.
         */
        private fun missingFieldFromCell41(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[41]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(41, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(41, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 42. value is forwarded as the Object parameter, and codeA and codeB as the two
         * longs.
         */
        private fun missingFieldFromCell42(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[42]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(42, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(42, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 43. The lookup is taken inside the companion, which shares the enclosing class's
         * private access.
         */
        private fun missingFieldFromCell43(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[43]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(43, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(43, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 44. The result is returned, not thrown.
         */
        private fun missingFieldFromCell44(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[44]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(44, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(44, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 45. A mismatch between the arguments and missingFieldSiteType() would surface as
         * WrongMethodTypeException, routed through pass.
         */
        private fun missingFieldFromCell45(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[45]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(45, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(45, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 46, linked once and then reused on every call.
         */
        private fun missingFieldFromCell46(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[46]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(46, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(46, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 47. Any failure during linking other than a LinkageError propagates from this
         * helper uncaught.
         */
        private fun missingFieldFromCell47(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[47]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(47, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(47, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 48. The single-slot cache is shared by all callers, since the companion exists once
         * per class.
         */
        private fun missingFieldFromCell48(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[48]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(48, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(48, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 49, same pattern.
         */
        private fun missingFieldFromCell49(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[49]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(49, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(49, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 50. handle() is evaluated inside the try, so its LinkageError is kept here.
         */
        private fun missingFieldFromCell50(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[50]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(50, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(50, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 51. getTarget() is read on each call rather than cached in a local.
         */
        private fun missingFieldFromCell51(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[51]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(51, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(51, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 52. The name and slot number match throughout this run, which makes a slot easy to
         * locate by name.
         */
        private fun missingFieldFromCell52(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[52]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(52, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(52, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 53, three-argument shape.
         */
        private fun missingFieldFromCell53(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[53]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(53, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(53, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 54. The slot holds whatever keep returned, so the CallSite cast assumes keep wraps
         * the linked site.
         */
        private fun missingFieldFromCell54(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[54]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(54, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(54, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 55, same caching and error routing as its neighbours.
         */
        private fun missingFieldFromCell55(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[55]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(55, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(55, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 56. Passing null for value is allowed by the Object parameter type.
         */
        private fun missingFieldFromCell56(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[56]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(56, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(56, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 57, one of the thirty-one MissingFieldException helpers in the run from 40 to 71.
         */
        private fun missingFieldFromCell57(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[57]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(57, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(57, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 58, same pattern.
         */
        private fun missingFieldFromCell58(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[58]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(58, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(58, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 59. Once linked, each call costs a slot read, a cast and one invokeExact.
         */
        private fun missingFieldFromCell59(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[59]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(59, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(59, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 60, three-argument shape.
         */
        private fun missingFieldFromCell60(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[60]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(60, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(60, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 61, linked through handle() and missingFieldSiteType().
         */
        private fun missingFieldFromCell61(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[61]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(61, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(61, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 62, same pattern.
         */
        private fun missingFieldFromCell62(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[62]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(62, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(62, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 63. A kept error stays in place, so every later call takes the same failing route
         * through get().
         */
        private fun missingFieldFromCell63(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[63]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(63, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(63, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 64, same pattern.
         */
        private fun missingFieldFromCell64(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[64]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(64, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(64, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 65, three-argument shape.
         */
        private fun missingFieldFromCell65(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[65]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(65, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(65, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 66, same caching and error routing.
         */
        private fun missingFieldFromCell66(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[66]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(66, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(66, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 67, same pattern.
         */
        private fun missingFieldFromCell67(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[67]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(67, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(67, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 68, same pattern.
         */
        private fun missingFieldFromCell68(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[68]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(68, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(68, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 69, the last three-argument helper before the string-typed slot 70.
         */
        private fun missingFieldFromCell69(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[69]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(69, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(69, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 70 is the only string-typed helper in this run. It uses stringSiteType(), which
         * must therefore describe (long, long) returning String, and it takes no Object argument.
         */
        private fun stringFromCell70(codeA: Long, codeB: Long): String {
            var linkage = CallSiteLinkage.cells[70]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(70, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", stringSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(70, null, exception)
                }
            }
            try {
                // The call passes exactly two longs and expects a String, matching
                // stringSiteType().
                return (linkage.get() as CallSite).getTarget().invokeExact(codeA, codeB) as String
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Slot 71 ends the run whose names equal their slots.
         */
        private fun missingFieldFromCell71(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            var linkage = CallSiteLinkage.cells[71]
            if (linkage == null) {
                linkage = try {
                    CallSiteLinkage.keep(71, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(71, null, exception)
                }
            }
            try {
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

    /**
     * Slot 73. From here on, each name is one below its slot, and site72 is declared before
     * site71. These helpers link through bootstrapHandle(), cached in slot 1, with
     * exceptionSiteType(). That type must be (Object, long, long) returning MissingFieldException
     * for invokeExact to succeed.
     */
    private fun site72(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(73)
                 ?: try {
                   // Calling bootstrapHandle() here may trigger the reflective lookup for slot 1
                   // if no earlier helper has done so.
                   CallSiteLinkage.keep(73,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   // A LinkageError from either bootstrapHandle() or linking is kept in slot 73.
                   CallSiteLinkage.keep(73, null, error)
                 }
      try {
        // The call must pass exactly an Object and two longs, and expects a MissingFieldException
        // back.
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 72, declared after site72 but read by this helper alone.
     */
    private fun site71(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(72)
                 ?: try {
                   CallSiteLinkage.keep(72,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(72, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 74, same shape as site72.
     */
    private fun site73(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(74)
                 ?: try {
                   CallSiteLinkage.keep(74,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(74, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 75. The lookup is made in the companion, as with every helper in this run.
     */
    private fun site74(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(75)
                 ?: try {
                   CallSiteLinkage.keep(75,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(75, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 76, same pattern.
     */
    private fun site75(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(76)
                 ?: try {
                   CallSiteLinkage.keep(76,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(76, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 77. A non-null slot is never relinked.
     */
    private fun site76(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(77)
                 ?: try {
                   CallSiteLinkage.keep(77,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(77, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 78, three-argument shape.
     */
    private fun site77(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(78)
                 ?: try {
                   CallSiteLinkage.keep(78,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(78, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 79. owner is forwarded as the Object parameter, with first and second as the longs.
     */
    private fun site78(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(79)
                 ?: try {
                   CallSiteLinkage.keep(79,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(79, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 80, same caching and error routing.
     */
    private fun site79(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(80)
                 ?: try {
                   CallSiteLinkage.keep(80,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(80, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 81, same pattern.
     */
    private fun site80(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(81)
                 ?: try {
                   CallSiteLinkage.keep(81,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(81, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 82. target is read afresh from the CallSite on each call.
     */
    private fun site81(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(82)
                 ?: try {
                   CallSiteLinkage.keep(82,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(82, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 83, same pattern.
     */
    private fun site82(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(83)
                 ?: try {
                   CallSiteLinkage.keep(83,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(83, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 84. Failures from the call leave through pass.
     */
    private fun site83(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(84)
                 ?: try {
                   CallSiteLinkage.keep(84,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(84, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 85, three-argument shape.
     */
    private fun site84(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(85)
                 ?: try {
                   CallSiteLinkage.keep(85,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(85, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 86, same pattern.
     */
    private fun site85(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(86)
                 ?: try {
                   CallSiteLinkage.keep(86,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(86, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 87. The slot number appears three times in the body, and all three must stay equal.
     */
    private fun site86(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(87)
                 ?: try {
                   CallSiteLinkage.keep(87,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(87, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 88, same pattern.
     */
    private fun site87(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(88)
                 ?: try {
                   CallSiteLinkage.keep(88,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(88, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 89, same caching and error routing.
     */
    private fun site88(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(89)
                 ?: try {
                   CallSiteLinkage.keep(89,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(89, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 90, same pattern.
     */
    private fun site89(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(90)
                 ?: try {
                   CallSiteLinkage.keep(90,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(90, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 91, same pattern.
     */
    private fun site90(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(91)
                 ?: try {
                   CallSiteLinkage.keep(91,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(91, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 92, the last three-argument helper before the string-typed slot 93.
     */
    private fun site91(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(92)
                 ?: try {
                   CallSiteLinkage.keep(92,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(92, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 93 is the only string-typed helper after slot 70. It links through bootstrapHandle()
     * with stringSiteType() and takes two longs with no owner.
     */
    private fun site92(first: Long, second: Long): String {
      val site = CallSiteLinkage.cells.get(93)
                 ?: try {
                   CallSiteLinkage.keep(93,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", stringSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(93, null, error)
                 }
      try {
        // Exactly two longs in and a String out, matching stringSiteType().
        return (site.get() as CallSite).target.invokeExact(first, second) as String
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 94, back to exceptionSiteType().
     */
    private fun site93(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(94)
                 ?: try {
                   CallSiteLinkage.keep(94,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(94, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 95, same pattern.
     */
    private fun site94(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(95)
                 ?: try {
                   CallSiteLinkage.keep(95,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(95, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 96. A kept failure is reused by the non-null check.
     */
    private fun site95(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(96)
                 ?: try {
                   CallSiteLinkage.keep(96,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(96, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 97, same pattern.
     */
    private fun site96(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(97)
                 ?: try {
                   CallSiteLinkage.keep(97,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(97, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 98, three-argument shape.
     */
    private fun site97(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(98)
                 ?: try {
                   CallSiteLinkage.keep(98,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(98, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 99, same caching and error routing.
     */
    private fun site98(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(99)
                 ?: try {
                   CallSiteLinkage.keep(99,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(99, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 100, same pattern.
     */
    private fun site99(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(100)
                 ?: try {
                   CallSiteLinkage.keep(100,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(100, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 101, same pattern.
     */
    private fun site100(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(101)
                 ?: try {
                   CallSiteLinkage.keep(101,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(101, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 102, the second-to-last slot in use.
     */
    private fun site101(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(102)
                 ?: try {
                   CallSiteLinkage.keep(102,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(102, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 103 is the highest index any helper in this class reads, so CallSiteLinkage.cells must
     * accept at least 104 entries.
     */
    private fun site102(owner: Any?, first: Long, second: Long): MissingFieldException {
      val site = CallSiteLinkage.cells.get(103)
                 ?: try {
                   CallSiteLinkage.keep(103,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(103, null, error)
                 }
      try {
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

  }
}
