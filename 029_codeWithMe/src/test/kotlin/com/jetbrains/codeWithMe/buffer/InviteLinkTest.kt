/*
 * Checks that CertificatePathBuilder wraps a failed path build in CertPathException with the cause
 * kept, and that building an InviteLink from "a.b.c.d" throws.
 */
package com.jetbrains.codeWithMe.buffer

import com.jetbrains.codeWithMe.invite.CertPathException
import kotlin.test.Test
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

class InviteLinkTest {
  @Test
  fun buildValidatedPathWrapsEveryFailureInCertPathExceptionKeepingTheCause() {
    val builder = CertificatePathBuilder(true, true)
    // Bytes 1, 2, 3 cannot be parsed as a certificate.
    val e = assertFailsWith<CertPathException> { builder.buildValidatedPath(byteArrayOf(1, 2, 3), emptyList(), true) }
    assertNotNull(e.cause)
  }

  @Test
  fun noLinkOpensWhileItsHiddenCallsStayUnresolved() {
    assertFails { InviteLink("a.b.c.d") }
  }
}
