package com.jetbrains.codeWithMe.session

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

// Call-site dispatch helpers: each links its slot once through CallSiteLinkage
// (a linkage failure is cached as well) and then invokes the linked target.
@Serializable
public class CallSiteHolder {

  /**
   * Every dispatcher is private to this companion, and each one reads only its own slot. Copying a
   * method without giving it a new index would make two sites share one link.
   */
  public companion object {
    /**
     * Every method here has the same shape and passes the same name and the same methodHandle().
     * The slot index and the type factory are the only differences, so the index alone decides
     * which cached link a call reuses.
     */
    private fun exceptionSite47(p0: Any, p1: Long, p2: Long): MissingFieldException {
      // Slot 48 is used only by this method. Across the companion the slots run from 48 to 84,
      // always one above the method's numeric suffix, with no gaps and no repeats.
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        48,
      )
      // No lock covers this null check and the keep call that follows. Two threads making a first
      // call can both link slot 48, and which result stays in place is up to keep.
      if (linked == null) {
        // The assignment keeps the value returned by keep, not the raw site. From here on, get()
        // on that value is the single way to reach the CallSite.
        linked = try {
          // Only a LinkageError is caught. Any other throwable from methodHandle(),
          // exceptionSiteType() or site() escapes before keep runs, so the cell stays null and the
          // next call tries to link again.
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
          // keep receives the error with a null site instead of it being thrown here, so this call
          // continues to get() below. The result of a failed link shows up only when the slot is
          // used.
          CallSiteLinkage.keep(
            48,
            null,
            error,
          )
        }
      }
      // get() is inside this try, so a stored linkage failure also goes through pass.
      try {
        // invokeExact does not convert anything. The static call shape (Any, Long, Long) with its
        // result cast to MissingFieldException must match exceptionSiteType() exactly. Changing a
        // parameter type, passing a boxed Long or dropping the cast causes a
        // WrongMethodTypeException at run time.
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
          p2,
        ) as MissingFieldException)
      } catch (thrown: Throwable) {
        // Every throwable from this try block passes through pass, including one from get(), the
        // CallSite cast or the target itself. Callers see whatever pass returns, not necessarily
        // the original throwable.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Uses slot 49, one above the suffix 48. No other method here reads that slot.
     */
    private fun exceptionSite48(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 50, one above the suffix 49. No other method here reads that slot.
     */
    private fun exceptionSite49(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 51, one above the suffix 50. No other method here reads that slot.
     */
    private fun exceptionSite50(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 52, one above the suffix 51. No other method here reads that slot.
     */
    private fun exceptionSite51(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 53, one above the suffix 52. No other method here reads that slot.
     */
    private fun exceptionSite52(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 54, one above the suffix 53. No other method here reads that slot.
     */
    private fun exceptionSite53(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 55, one above the suffix 54. No other method here reads that slot.
     */
    private fun exceptionSite54(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 56, one above the suffix 55. No other method here reads that slot.
     */
    private fun exceptionSite55(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 57, one above the suffix 56. No other method here reads that slot.
     */
    private fun exceptionSite56(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 58, one above the suffix 57. No other method here reads that slot.
     */
    private fun exceptionSite57(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 59, one above the suffix 58. No other method here reads that slot.
     */
    private fun exceptionSite58(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 60, one above the suffix 59. No other method here reads that slot.
     */
    private fun exceptionSite59(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 61, one above the suffix 60. No other method here reads that slot.
     */
    private fun exceptionSite60(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 62, one above the suffix 61. No other method here reads that slot.
     */
    private fun exceptionSite61(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 63, one above the suffix 62. No other method here reads that slot.
     */
    private fun exceptionSite62(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 64, one above the suffix 63. No other method here reads that slot.
     */
    private fun exceptionSite63(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 65, one above the suffix 64. No other method here reads that slot.
     */
    private fun exceptionSite64(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 66, one above the suffix 65. No other method here reads that slot.
     */
    private fun exceptionSite65(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 67, one above the suffix 66. No other method here reads that slot.
     */
    private fun exceptionSite66(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 68, one above the suffix 67. No other method here reads that slot.
     */
    private fun exceptionSite67(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 69, one above the suffix 68. No other method here reads that slot.
     */
    private fun exceptionSite68(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 70, one above the suffix 69. No other method here reads that slot.
     */
    private fun exceptionSite69(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 71, one above the suffix 70. No other method here reads that slot.
     */
    private fun exceptionSite70(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 72, one above the suffix 71. No other method here reads that slot.
     */
    private fun exceptionSite71(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 73, one above the suffix 72. No other method here reads that slot.
     */
    private fun exceptionSite72(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 74, one above the suffix 73. No other method here reads that slot.
     */
    private fun exceptionSite73(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 75, one above the suffix 74. No other method here reads that slot.
     */
    private fun exceptionSite74(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 76, one above the suffix 75. No other method here reads that slot.
     */
    private fun exceptionSite75(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 77, one above the suffix 76. No other method here reads that slot.
     */
    private fun exceptionSite76(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 78, one above the suffix 77. No other method here reads that slot.
     */
    private fun exceptionSite77(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 79, one above the suffix 78. No other method here reads that slot.
     */
    private fun exceptionSite78(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 80, one above the suffix 79. The next slot, 81, belongs to the String site.
     */
    private fun exceptionSite79(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * This is the only site here with a two-Long, String-returning shape. It still uses the same
     * numbering, slot 81, so no later exception site can reuse that index.
     */
    private fun stringSite80(p0: Long, p1: Long): String {
      var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(
        81,
      )
      // A null cell means slot 81 has not been linked yet. Once keep has run, a null cell is not
      // seen again and this block is skipped.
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
          // A LinkageError while linking the String site is stored under slot 81 and is not thrown
          // here.
          CallSiteLinkage.keep(
            81,
            null,
            error,
          )
        }
      }
      try {
        // Here the exact shape is (Long, Long) returning String and must match stringSiteType().
        // Reusing the three-argument exception form would fail with a WrongMethodTypeException.
        return ((linked.get() as CallSite).target.`invokeExact`(
          p0,
          p1,
        ) as String)
      } catch (thrown: Throwable) {
        // A failure from the String target goes through pass, the same as in the exception sites.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Uses slot 82, one above the suffix 81. The numbering continues past the String site without
     * a gap.
     */
    private fun exceptionSite81(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 83, one above the suffix 82. No other method here reads that slot.
     */
    private fun exceptionSite82(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

    /**
     * Uses slot 84, the highest index here. Any new site needs a number that is not yet taken.
     */
    private fun exceptionSite83(p0: Any, p1: Long, p2: Long): MissingFieldException {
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

  }
}
