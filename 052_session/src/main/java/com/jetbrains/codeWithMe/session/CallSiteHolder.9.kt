package com.jetbrains.codeWithMe.session

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

/**
 * The class itself declares no properties. All of its behavior lives in the companion's linkers.
 */
@Serializable
class CallSiteHolder {
  /**
   * Every linker is private to this companion. Its cell index, the name passed to site and the
   * method type together select which call site it gets.
   */
  companion object {
    // Each function links its call site once, caches it under its index and passes failures through CallSiteLinkage.pass.
    private fun linkMissingField85(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // Each index belongs to exactly one function here. Cells 85 through 121 are used, 37 in all.
      // Reusing an index in a new function would hand it a call site linked for a different method
      // type.
      var linked = CallSiteLinkage.cells.get(85)
      // A non-null cell means an earlier call has already linked or failed. Nothing here locks
      // between this check and keep, so two first calls at once can both reach keep for the same
      // index.
      if (linked == null) {
        linked = try {
          // MethodHandles.lookup() is evaluated inside this companion, so the call site is linked
          // with this class's access rights. Moving this line into a helper in another class would
          // change what the link can reach.
          CallSiteLinkage.keep(85, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", missingFieldType()), null)
        }
        catch (error: LinkageError) {
          // The LinkageError is not rethrown here. It goes to keep in place of a site, and what
          // get returns for that holder decides what the invoke below sees.
          CallSiteLinkage.keep(85, null, error)
        }
      }
      // The try also covers the cast of get to CallSite, so a holder without a usable site fails
      // through pass like any error raised by the target.
      try {
        // invokeExact needs the call-site type to match exactly: receiver typed as Object, two
        // primitive longs, and a MissingFieldException result taken from the cast. Changing an
        // argument type, boxing a Long or dropping the cast makes the call fail with
        // WrongMethodTypeException, and that exception is also routed through pass.
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        // pass returns the throwable that is thrown, so every path visibly ends in return or throw
        // and no value has to be invented after the catch.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Same shape as linkMissingField85, with its own cell at 86. Indices 86 through 115 differ
     * only in the number, and each number appears three times in its function, which must all
     * agree.
     */
    private fun linkMissingField86(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
      // The index here must equal the ones passed to keep below. A mismatch would cache the site
      // under one index while this function keeps reading another and linking again on every call.
      var linked = CallSiteLinkage.cells.get(86)
      if (linked == null) {
        linked = try {
          // Linking passes missingFieldType(), so every MissingFieldException linker in this
          // companion must be invoked with that same shape.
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

    /**
     * This is the only linker with no receiver. Its exact call type is two primitive longs
     * returning boolean, so flagType must declare that. The non-null Boolean cast is what gives
     * the invoke its primitive boolean result.
     */
    private fun linkFlag116(minimum: Long, actual: Long): Boolean {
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
        // The cast to non-null Boolean must stay. Casting to Boolean? would ask for a boxed result
        // and no longer match flagType.
        return (linked.get() as CallSite).target.invokeExact(minimum, actual) as Boolean
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * This is the only linker with no result. Its shape is exactly the one actionType builds:
     * Object receiver, two longs, void return.
     */
    private fun linkAction117(receiver: Any?, minimum: Long, actual: Long) {
      var linked = CallSiteLinkage.cells.get(117)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(117, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "\u00c8", actionType()), null)
        }
        catch (error: LinkageError) {
          CallSiteLinkage.keep(117, null, error)
        }
      }
      // No cast is applied to this invoke because actionType returns void. Adding a cast would ask
      // the target for a value it does not declare.
      try {
        (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual)
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Long::class.javaPrimitiveType is the primitive long class, matching the unboxed minimum and
     * actual passed in linkAction117. The !! cannot fail for Long.
     */
    private fun actionType(): MethodType {
      // Parameter order must follow the invoke in linkAction117: receiver first, then minimum,
      // then actual.
      val parameters = arrayOf<Class<*>>(
        Any::class.java,
        Long::class.javaPrimitiveType!!,
        Long::class.javaPrimitiveType!!,
      )
      // Void.TYPE is the primitive void class, not the boxed Void type. A call site of this type
      // returns nothing to linkAction117.
      return MethodType.methodType(Void.TYPE, parameters)
    }

    /**
     * Index 118 sits between the action and text linkers but has the same shape as 85 through 115.
     */
    private fun linkMissingField118(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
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

    /**
     * The call type has two primitive longs and a String result with no receiver, so textType must
     * match that shape exactly.
     */
    private fun linkText119(minimum: Long, actual: Long): String {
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
        // The String cast sets the return type of the invoke, so a null or non-String result would
        // not be accepted here.
        return (linked.get() as CallSite).target.invokeExact(minimum, actual) as String
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Indices 120 and 121 close the range. A new linker must take a number not used above, or it
     * will share a cell.
     */
    private fun linkMissingField120(receiver: Any?, minimum: Long, actual: Long): MissingFieldException {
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
        return (linked.get() as CallSite).target.invokeExact(receiver, minimum, actual) as MissingFieldException
      }
      catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
  }
}
