package com.jetbrains.codeWithMe.linkage

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

// This file shows part of the class CompatibilityInfo. This part holds the helper functions that
// fetch or create cached call sites for the linked calls and run them, and it uses these members
// declared elsewhere in the class:
//   private fun bootstrapHandle(): MethodHandle
//   private fun stringSiteType(): MethodType
//   private fun exceptionSiteType(): MethodType
//   private class CallSiteLinkage
@Serializable
class CompatibilityInfo(private val text: String?) {

  companion object {

    /**
     * Reads cell 73, one above the number in this helper's name; every helper here keeps that
     * offset, so renumbering one means moving its index too.
     */
    private fun site72(owner: Any?, first: Long, second: Long): MissingFieldException {
      // The link step runs only when this lookup returns null. Nothing here locks, so two threads
      // may both reach the link step for the same index, and keep decides what the cell ends up
      // holding.
      val site = CallSiteLinkage.cells.get(73)
                 ?: try {
                   // The call site is passed as the second argument and no error as the third. The
                   // lookup is made here, so it carries the access rights of the class where this
                   // call sits.
                   CallSiteLinkage.keep(73,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", exceptionSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   // A LinkageError is not thrown from here. It is passed to keep in place of a
                   // call site, and the record keep returns is what get() is called on below.
                   CallSiteLinkage.keep(73, null, error)
                 }
      // The cast and the call share one try, so a failure in either one goes through pass.
      try {
        // invokeExact takes its type from this call's static types: an Any? and two Longs in, and
        // MissingFieldException from the cast. If any of these differs from the call site's type,
        // the call throws WrongMethodTypeException, so parameter types and the cast must change
        // along with exceptionSiteType().
        return (site.get() as CallSite).target.invokeExact(owner, first,
                                                           second) as MissingFieldException
      }
      catch (thrown: Throwable) {
        // Every Throwable, including errors from the target, is handed to pass, and whatever pass
        // returns is what is thrown to the caller.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Uses cell 72 and follows the same steps as site72: look up, link once on a miss, then invoke
     * exactly.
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
     * Uses cell 74. Same shape as site72, so the invokeExact type rule applies here too.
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
     * Uses cell 75, with the same lookup, link and invoke steps.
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
     * Uses cell 76. A LinkageError is passed to keep here as well.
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
     * Uses cell 77, with the same (Any?, Long, Long) to MissingFieldException shape.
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
     * Uses cell 78, linked with exceptionSiteType() like its neighbours.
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
     * Uses cell 79. On a miss, linking is attempted again on each call until a cell is found.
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
     * Uses cell 80, with the same invoke and rethrow path through pass.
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
     * Uses cell 81. The argument order owner, first, second must match the call site type.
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
     * Uses cell 82, with the same steps as site72.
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
     * Uses cell 83, with the same steps as site72.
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
     * Uses cell 84. The cast to MissingFieldException sets the return type for invokeExact.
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
     * Uses cell 85, with the same steps as site72.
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
     * Uses cell 86, with the same steps as site72.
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
     * Uses cell 87, with the same steps as site72.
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
     * Uses cell 88, with the same steps as site72.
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
     * Uses cell 89, with the same steps as site72.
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
     * Uses cell 90, with the same steps as site72.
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
     * Uses cell 91, with the same steps as site72.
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
     * Uses cell 92, with the same steps as site72.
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
     * The only helper here with no owner argument and a String result. It uses cell 93 and is
     * linked with stringSiteType() instead of exceptionSiteType().
     */
    private fun site92(first: Long, second: Long): String {
      val site = CallSiteLinkage.cells.get(93)
                 ?: try {
                   // This site is linked against stringSiteType(), so its target takes two Longs
                   // and returns a String.
                   CallSiteLinkage.keep(93,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "õ", stringSiteType()),
                        null)
                 }
                 catch (error: LinkageError) {
                   CallSiteLinkage.keep(93, null, error)
                 }
      try {
        // Exactly two Longs and a String cast. Adding an owner argument or dropping the cast
        // changes the call type and breaks invokeExact.
        return (site.get() as CallSite).target.invokeExact(first, second) as String
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Uses cell 94. After site92, helpers go back to the exception shape.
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
     * Uses cell 95, with the same steps as site72.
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
     * Uses cell 96, with the same steps as site72.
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
     * Uses cell 97, with the same steps as site72.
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
     * Uses cell 98, with the same steps as site72.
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
     * Uses cell 99, with the same steps as site72.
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
     * Uses cell 100, with the same steps as site72.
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
     * Uses cell 101, with the same steps as site72.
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
     * Uses cell 102, with the same steps as site72.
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
     * Uses cell 103, the highest index in this part, with the same steps as site72.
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
