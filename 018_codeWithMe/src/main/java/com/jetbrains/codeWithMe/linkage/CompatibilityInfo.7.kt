package com.jetbrains.codeWithMe.linkage

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable

// Call-site helpers that look up cached linked call sites by cell number and invoke them.
@Serializable
class CompatibilityInfo (private val text: String?) {

    /**
     * Each helper below owns one cell number, 40 to 71. That number must be the same in the cells
     * read and in both keep calls, or the method reads one cell and fills another.
     */
    companion object {

        /**
         * Resolves cell 40 on first use, then calls its target with value, codeA and codeB. Every
         * other MissingFieldException helper here follows this same pattern with its own cell.
         */
        private fun missingFieldFromCell40(value: Any?, codeA: Long, codeB: Long): MissingFieldException {
            // A non-null entry means an earlier call already resolved this cell. Because of that,
            // a site() that failed once is not retried here.
            var linkage = CallSiteLinkage.cells[40]
            // This check and the build below are not locked. Two threads making the first call
            // together can both run site() for cell 40, and each uses whatever its own keep call
            // returns.
            if (linkage == null) {
                linkage = try {
                    // MethodHandles.lookup() is caller-sensitive. It carries the access rights of
                    // this class, so moving this call to another class changes what the site can
                    // reach.
                    CallSiteLinkage.keep(40, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", missingFieldSiteType()), null)
                } catch (exception: LinkageError) {
                    // Only LinkageError is turned into a kept entry with no site. Any other
                    // exception from site() reaches the caller directly, and no entry is kept for
                    // it.
                    CallSiteLinkage.keep(40, null, exception)
                }
            }
            // The cast and invokeExact share one try. A kept entry with no CallSite fails here as
            // well, and is routed through pass like a failure from the target.
            try {
                // invokeExact needs the argument types (Any?, Long, Long) and the
                // MissingFieldException cast to match the site type exactly. Boxing codeA to Long?
                // or changing the cast gives a WrongMethodTypeException instead of a call.
                return (linkage.get() as CallSite).getTarget().invokeExact(value, codeA, codeB) as MissingFieldException
            } catch (throwable: Throwable) {
                // invokeExact declares Throwable, so everything is caught, including exceptions
                // thrown by the target itself. The throw ends the method, which keeps the compiler
                // from needing a return after the catch.
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Same as the cell 40 helper, for cell 41.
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
         * Same as the cell 40 helper, for cell 42.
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
         * Same as the cell 40 helper, for cell 43.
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
         * Same as the cell 40 helper, for cell 44.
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
         * Same as the cell 40 helper, for cell 45.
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
         * Same as the cell 40 helper, for cell 46.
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
         * Same as the cell 40 helper, for cell 47.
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
         * Same as the cell 40 helper, for cell 48.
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
         * Same as the cell 40 helper, for cell 49.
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
         * Same as the cell 40 helper, for cell 50.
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
         * Same as the cell 40 helper, for cell 51.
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
         * Same as the cell 40 helper, for cell 52.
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
         * Same as the cell 40 helper, for cell 53.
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
         * Same as the cell 40 helper, for cell 54.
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
         * Same as the cell 40 helper, for cell 55.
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
         * Same as the cell 40 helper, for cell 56.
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
         * Same as the cell 40 helper, for cell 57.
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
         * Same as the cell 40 helper, for cell 58.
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
         * Same as the cell 40 helper, for cell 59.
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
         * Same as the cell 40 helper, for cell 60.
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
         * Same as the cell 40 helper, for cell 61.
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
         * Same as the cell 40 helper, for cell 62.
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
         * Same as the cell 40 helper, for cell 63.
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
         * Same as the cell 40 helper, for cell 64.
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
         * Same as the cell 40 helper, for cell 65.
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
         * Same as the cell 40 helper, for cell 66.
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
         * Same as the cell 40 helper, for cell 67.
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
         * Same as the cell 40 helper, for cell 68.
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
         * Same as the cell 40 helper, for cell 69.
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
         * This is the only helper here with no value argument and a String result. Cell 70
         * therefore sits between the MissingFieldException cells 69 and 71, and it is built from
         * stringSiteType() rather than missingFieldSiteType().
         */
        private fun stringFromCell70(codeA: Long, codeB: Long): String {
            var linkage = CallSiteLinkage.cells[70]
            if (linkage == null) {
                linkage = try {
                    // The site type passed here must describe (Long, Long) returning String. If it
                    // did, the exact call below would fail on every use, not just the first.
                    CallSiteLinkage.keep(70, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "\u00f5", stringSiteType()), null)
                } catch (exception: LinkageError) {
                    CallSiteLinkage.keep(70, null, exception)
                }
            }
            try {
                // The String cast fixes the return type that invokeExact checks. A target
                // returning any other type fails the call; the value is not converted afterwards.
                return (linkage.get() as CallSite).getTarget().invokeExact(codeA, codeB) as String
            } catch (throwable: Throwable) {
                throw CallSiteLinkage.pass(throwable)
            }
        }

        /**
         * Same as the cell 40 helper, for cell 71. It resumes the MissingFieldException form after
         * the String helper on cell 70.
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
    }

}
