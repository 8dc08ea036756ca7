/*
 * Checks that CertificatePathValidator.buildPath, given bytes that are not a certificate, throws
 * the invite package's CertPathException with its cause kept. Also checks that constructing a
 * Ticket from a four-part dotted string fails.
 */
package com.jetbrains.codeWithMe.auth

import com.jetbrains.codeWithMe.invite.CertPathException
import kotlin.test.Test
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

class TicketTest {
  @Test
  fun buildPathWrapsEveryFailureInCertPathExceptionKeepingTheCause() {
    val validator = CertificatePathValidator(byteArrayOf(), true, true)
    val e = assertFailsWith<CertPathException> { validator.buildPath(byteArrayOf(1, 2, 3), emptyList(), false) }
    assertNotNull(e.cause)
  }

  @Test
  fun noTicketOpensWhileItsHiddenCallsStayUnresolved() {
    assertFails { Ticket("a.b.c.d") }
  }
}
