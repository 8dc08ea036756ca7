package com.jetbrains.codeWithMe.session

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

// Excerpt: the last part of a class that links call sites on demand. This part holds
// the linkage helpers that cache each call site and invoke it, and the cell store behind them.
// Members used here but declared elsewhere in the class:
//   private fun bootstrapHandle(): MethodHandle
//   private fun callSiteType(): MethodType
@Serializable
class CallSiteHolder {

  /**
   * Links the site in cell 122 on first use, then invokes it. The argument types (Any?, Long,
   * Long) and the MissingFieldException cast together form the exact type passed to invokeExact.
   * Changing either one makes the call throw WrongMethodTypeException.
   */
  private fun linkSite121(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
    // A null cell means no thread has finished linking this site yet.
    val link = CallSiteLinkage.cells.get(122) ?: run {
      try {
        val bootstrap = bootstrapHandle()
        val lookup = MethodHandles.lookup()
        val type = callSiteType()
        return@run CallSiteLinkage.keep(122, CallSiteLinkage.site(bootstrap, lookup, "\u00c8", type), null)
      } catch (error: LinkageError) {
        return@run CallSiteLinkage.keep(122, null, error)
      }
    }
    // link.get() is inside this try, so a cached linkage error is rethrown here unchanged.
    try {
      return (link.get() as CallSite).target.invokeExact(arg0, arg1, arg2) as MissingFieldException
    } catch (error: Throwable) {
      // pass rethrows the target's throwable as it is, checked exceptions included, without
      // wrapping.
      throw CallSiteLinkage.pass<Throwable>(error)
    }
  }

  /**
   * Same pattern as linkSite121, using cell 123.
   */
  private fun linkSite122(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 124.
   */
  private fun linkSite123(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 125.
   */
  private fun linkSite124(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 126.
   */
  private fun linkSite125(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 127.
   */
  private fun linkSite126(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 128.
   */
  private fun linkSite127(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 129.
   */
  private fun linkSite128(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 130.
   */
  private fun linkSite129(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 131.
   */
  private fun linkSite130(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 132.
   */
  private fun linkSite131(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 133.
   */
  private fun linkSite132(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 134.
   */
  private fun linkSite133(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 135.
   */
  private fun linkSite134(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 136.
   */
  private fun linkSite135(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 137.
   */
  private fun linkSite136(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 138.
   */
  private fun linkSite137(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 139.
   */
  private fun linkSite138(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 140.
   */
  private fun linkSite139(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 141.
   */
  private fun linkSite140(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 142.
   */
  private fun linkSite141(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 143.
   */
  private fun linkSite142(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 144.
   */
  private fun linkSite143(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 145.
   */
  private fun linkSite144(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 146.
   */
  private fun linkSite145(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 147.
   */
  private fun linkSite146(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 148.
   */
  private fun linkSite147(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 149.
   */
  private fun linkSite148(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 150.
   */
  private fun linkSite149(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 151.
   */
  private fun linkSite150(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 152.
   */
  private fun linkSite151(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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

  /**
   * Same pattern, using cell 153, the highest index the array holds.
   */
  private fun linkSite152(arg0: Any?, arg1: Long, arg2: Long): MissingFieldException {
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
   * An immutable result of one linkage attempt: either the linked value or the error, never read
   * through anything but get().
   */
  private class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {
    /**
     * A failed linkage is kept as an entry holding the error, so every later call through that
     * cell throws the same LinkageError instance again instead of bootstrapping again.
     */
    fun get(): Any? {
      error?.let { throw it }
      return value
    }

    companion object {
      /**
       * Cells are indexed by site number, 0 through 153. Each linkSiteN uses cell N + 1, so
       * linkSite152 uses cell 153, the last valid index. A new site past that would need a larger
       * array.
       */
      val cells = AtomicReferenceArray<CallSiteLinkage?>(154)
      /**
       * The bootstrap must take a Lookup first and at least two parameters. The
       * BootstrapMethodError thrown for a bad shape is an Error, so the catch below rethrows it
       * unwrapped.
       */
      fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
          // The identity handle for args[2], the expected Class, checks that the bootstrap result
          // is of that class before it is returned.
          return MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } catch (error: Error) {
          throw error
        } catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      /**
       * The arguments are (lookup, name, type), so args[2] is the MethodType the caller expects.
       * The target's type must equal it exactly, because the caller links with invokeExact.
       */
      fun site(bootstrap: MethodHandle, vararg args: Any?): Any? {
        try {
          val value = bootstrap.invokeWithArguments(*args)
          if (value !is CallSite) throw ClassCastException()
          if (value.target.type() != args[2]) throw WrongMethodTypeException()
          return value
        } catch (error: Error) {
          throw error
        } catch (error: Throwable) {
          throw BootstrapMethodError(error)
        }
      }

      /**
       * Converts a reflective exception into the matching LinkageError. A cause that is already a
       * LinkageError is returned as it is. Otherwise the three subclass checks below are mutually
       * exclusive, and any other exception type becomes IncompatibleClassChangeError.
       */
      fun failure(error: ReflectiveOperationException): LinkageError {
        val cause = error.cause
        if (cause is LinkageError) return cause
        var result: LinkageError = IncompatibleClassChangeError(error.message)
        if (error is IllegalAccessException) result = IllegalAccessError(error.message)
        if (error is NoSuchMethodException) result = NoSuchMethodError(error.message)
        if (error is NoSuchFieldException) result = NoSuchFieldError(error.message)
        // The original cause is attached when there is one; otherwise the reflective exception
        // itself becomes the cause, so the chain is never empty.
        return result.also { it.initCause(cause ?: error) }
      }

      // Rethrows any throwable without declaring it; the return type only lets callers write `throw pass(...)`.
      @Suppress("UNCHECKED_CAST")
      fun <T : Throwable> pass(error: Throwable): RuntimeException {
        throw error as T
      }

      /**
       * First writer wins: compareAndSet installs only into an empty cell, so when threads race to
       * link the same site, each may run the bootstrap, but all of them return the one entry that
       * landed first. The read that follows never sees null, because no code shown here clears a
       * cell.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells.get(cell)!!
      }
    }
  }
}
