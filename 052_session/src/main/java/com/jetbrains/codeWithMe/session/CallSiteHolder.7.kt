package com.jetbrains.codeWithMe.session

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

@Serializable
class CallSiteHolder {
  /**
   * Sites 12 to 47 each own one cell index, and the index appears three times in its method. A
   * copied site must change all three, or two sites will share one cell and one linked target.
   */
  companion object {
    // Each site links its call site once into its linkage cell, keeping a linkage error
    // in the cell instead, and then invokes the linked target.

    @JvmStatic
    private fun exceptionSite12(value: Any?, first: Long, second: Long): MissingFieldException {
      // Linking runs only while the cell is empty. The read and the keep are separate steps, so
      // two threads making the first call together can both run the bootstrap for the same index.
      val linked = CallSiteLinkage.cells.get(12) ?: try {
        // Every exception site passes the same bootstrap, name and type. Only the cell index keeps
        // their links apart.
        CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", exceptionSiteType()), null)
      } catch (error: LinkageError) {
        // Only a LinkageError raised while linking is caught here. Any other exception from the
        // bootstrap escapes this method, and the cell stays empty, so the next call tries to link
        // again.
        CallSiteLinkage.keep(12, null, error)
      }
      // The cast and the invocation share one try. If the cell yields something other than a
      // CallSite, the ClassCastException goes through pass like a failure of the target.
      try {
        // invokeExact takes its type from this call's arguments and cast: Any? as the object
        // reference, two primitive longs and the cast result. That type must equal
        // exceptionSiteType() exactly, or the call throws WrongMethodTypeException before the
        // target runs.
        return (linked.get() as CallSite).target.invokeExact(value, first, second) as MissingFieldException
      } catch (thrown: Throwable) {
        // Every Throwable, including the target's own exceptions, goes through pass, and its
        // result is what gets thrown. This method never returns normally after a failure.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite13(value: Any?, first: Long, second: Long): MissingFieldException {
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

    @JvmStatic
    private fun stringSite17(first: Long, second: Long): String {
      // This site links with stringSiteType(), not exceptionSiteType(), so its cell must not be
      // shared with an exception site even though the name is the same.
      val linked = CallSiteLinkage.cells.get(17) ?: try {
        CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", stringSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(17, null, error)
      }
      try {
        // Only two longs go in here, with no leading object, and the result is cast to String. The
        // two must match stringSiteType() for the exact invocation to succeed.
        return (linked.get() as CallSite).target.invokeExact(first, second) as String
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun exceptionSite18(value: Any?, first: Long, second: Long): MissingFieldException {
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

    @JvmStatic
    private fun booleanSite40(first: Long, second: Long): Boolean {
      // This site links with booleanSiteType(), whose type differs from every other site here. Its
      // index must stay unique.
      val linked = CallSiteLinkage.cells.get(40) ?: try {
        CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", booleanSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(40, null, error)
      }
      try {
        // The cast to Boolean fixes the return type of the exact invocation, which
        // booleanSiteType() declares as primitive boolean.
        return (linked.get() as CallSite).target.invokeExact(first, second) as Boolean
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * This builds a new MethodType on each call, but it only runs while cell 40 is empty.
     */
    @JvmStatic
    private fun booleanSiteType(): MethodType {
      // This gives two primitive longs and a boolean result, (long, long) -> boolean. Using boxed
      // java.lang.Long or java.lang.Boolean would give a different type and break the exact
      // invocation.
      val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(java.lang.Boolean.TYPE, parameters)
    }

    @JvmStatic
    private fun exceptionSite41(value: Any?, first: Long, second: Long): MissingFieldException {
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

    @JvmStatic
    private fun voidSite43(flag: Boolean, first: Long, second: Long) {
      // This is the only site that links with voidSiteType(). Its first argument is a primitive
      // boolean rather than an object reference.
      val linked = CallSiteLinkage.cells.get(43) ?: try {
        CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c8", voidSiteType()), null)
      } catch (error: LinkageError) {
        CallSiteLinkage.keep(43, null, error)
      }
      try {
        (linked.get() as CallSite).target.invokeExact(flag, first, second)
      } catch (thrown: Throwable) {
        // As in the other sites, a failure from the target is rethrown through pass and nothing is
        // returned.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * This is built only while cell 43 is empty, and it is rebuilt if linking throws something
     * other than a LinkageError.
     */
    @JvmStatic
    private fun voidSiteType(): MethodType {
      // The order is boolean, long, long, matching voidSite43(flag, first, second). Swapping the
      // flag to another position changes the type the bootstrap receives.
      val parameters = arrayOf<Class<*>>(java.lang.Boolean.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE)
      // Void.TYPE is the primitive void class, so the linked target has no return value.
      // Void::class.java would be the boxed class and a different type.
      return MethodType.methodType(Void.TYPE, parameters)
    }

    @JvmStatic
    private fun stringSite44(first: Long, second: Long): String {
      // This index, like 17, links with stringSiteType(). Two string sites still need two cells,
      // since each keeps its own link.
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
      // From here to 47 the exception sites repeat the pattern of site 12. Only the index differs.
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
  }
}
