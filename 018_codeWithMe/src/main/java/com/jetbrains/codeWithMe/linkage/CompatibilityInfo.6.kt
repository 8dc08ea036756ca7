package com.jetbrains.codeWithMe.linkage

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

/**
 * The class is serializable through a single nullable text property. The helpers keep their state
 * in CallSiteLinkage.cells, not in instance fields, so linked sites are shared by all instances.
 */
@Serializable
class CompatibilityInfo(private val text: String?) {

    // Each helper links its call site on first use and caches it, or the linkage error, in its slot.
    private fun site7(owner: Any?, key: Long, value: Long): MissingFieldException {
        // The slot index is the helper's number plus one: site7 uses slot 8 and site38 uses slot
        // 39. Each helper owns a distinct slot. If two helpers shared an index, one would receive
        // a site linked for the other's type, and invokeExact would reject it.
        val cell = CallSiteLinkage.cells[8] ?: try {
            // MethodHandles.lookup() is called inside each helper because it captures the calling
            // class. Linking therefore runs with the access rights of CompatibilityInfo, and
            // moving the call into a shared helper elsewhere would change that class.
            CallSiteLinkage.keep(8, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            // Only LinkageError is recorded. Any other exception from site() skips keep and
            // reaches the caller unchanged.
            CallSiteLinkage.keep(8, null, error)
        }
        try {
            // invokeExact needs the exact call type. The arguments (Any?, Long, Long) and the cast
            // to MissingFieldException together form the invocation type, and it must equal the
            // type the site was linked with through objectType(). Turning a Long into an Int, or
            // dropping the cast, fails at runtime with WrongMethodTypeException rather than at
            // compile time.
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            // Every throwable from get() or from the target goes through pass, including
            // exceptions the target raises on purpose. The caller sees whatever pass returns,
            // never the raw throwable.
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * This helper has the same shape as site7, using slot 9. The MissingFieldException helpers
     * differ from one another only in their slot index.
     */
    private fun site8(owner: Any?, key: Long, value: Long): MissingFieldException {
        // The slot is read before anything else, and linking happens only while it is still null.
        // Once a slot holds a value, handle(), the name and the type are not consulted again for
        // it.
        val cell = CallSiteLinkage.cells[9] ?: try {
            // All helpers pass the same name. Only the slot index and the type from objectType()
            // or stringType() tell their sites apart.
            CallSiteLinkage.keep(9, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", objectType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(9, null, error)
        }
        try {
            // owner is passed through as Any?, so a null owner is not rejected at this layer.
            // Whether the target accepts it depends on the linked site.
            return (cell.get() as CallSite).target.invokeExact(owner, key, value) as MissingFieldException
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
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
     * This is one of two helpers without an owner argument. It links with stringType() and invokes
     * with (Long, Long) returning String, so the type and the cast below must change together.
     */
    private fun site15(key: Long, value: Long): String {
        val cell = CallSiteLinkage.cells[16] ?: try {
            CallSiteLinkage.keep(16, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", stringType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(16, null, error)
        }
        try {
            // The String cast is part of the exact invocation type. If it disagrees with
            // stringType(), the mismatch surfaces here as WrongMethodTypeException.
            return (cell.get() as CallSite).target.invokeExact(key, value) as String
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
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
     * Like site15, this helper takes no owner and returns String. Its slot 35 lies among the
     * MissingFieldException slots, so any renumbering must keep slot 35 paired with stringType().
     */
    private fun site34(key: Long, value: Long): String {
        val cell = CallSiteLinkage.cells[35] ?: try {
            CallSiteLinkage.keep(35, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", stringType()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(35, null, error)
        }
        try {
            return (cell.get() as CallSite).target.invokeExact(key, value) as String
        } catch (error: Throwable) {
            throw CallSiteLinkage.pass(error)
        }
    }
    /**
     * This helper returns to the (Any?, Long, Long) MissingFieldException shape after site34. Its
     * slot 36 follows directly on site34's slot 35, leaving no gap.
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
     * Slot 39 is the highest index used in this class. CallSiteLinkage.cells must hold at least 40
     * entries, or the read above throws before any linking happens.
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
}
