/*
 * Checks that CertPathFinder wraps a failed path search in CertPathException with its cause kept,
 * and that no JoinLink can be built from the text "a.b.c.d".
 */
package com.jetbrains.codeWithMe.codec

import com.jetbrains.codeWithMe.invite.CertPathException
import kotlin.test.Test
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull

class JoinLinkTest {
  @Test
  fun `path search wraps every failure in CertPathException keeping the cause`() {
    // The target bytes are not a certificate, so the search must fail.
    val finder = CertPathFinder(listOf(byteArrayOf(1, 2, 3)), byteArrayOf(), true)
    val e = assertFailsWith<CertPathException> { finder.buildValidatedPath(byteArrayOf(4, 5, 6), emptyList(), true) }
    assertNotNull(e.cause)
  }

  @Test
  fun `no link opens while its hidden calls stay unresolved`() {
    assertFails { JoinLink("a.b.c.d") }
  }
}
