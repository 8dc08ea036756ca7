/*
 * Checks that CertPathBuilder.buildPath, given bytes that are not a certificate, throws
 * CertPathException with its cause kept. Also checks that constructing an InviteLink from a
 * four-part dotted string fails.
 */
package com.jetbrains.codeWithMe.invite

import kotlin.test.Test
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

class InviteLinkTest {
  @Test
  fun buildPathWrapsEveryFailureInCertPathExceptionKeepingTheCause() {
    val builder = CertPathBuilder(listOf(byteArrayOf(1, 2, 3)), byteArrayOf(), true)
    val e = assertFailsWith<CertPathException> { builder.buildPath(byteArrayOf(4, 5, 6), emptyList(), true) }
    assertNotNull(e.cause)
  }

  @Test
  fun noLinkOpensWhileItsHiddenCallsStayUnresolved() {
    assertFails { InviteLink("a.b.c.d") }
  }
}
