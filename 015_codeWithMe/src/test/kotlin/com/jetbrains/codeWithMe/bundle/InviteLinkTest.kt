/*
 * Checks that the primary factory from SecureKit wraps a failed buildPath on non-certificate bytes
 * in CertPathException with its cause. Also checks that InviteLink.find returns null both for a
 * link that does not validate and for null input.
 */
package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.invite.CertPathException
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class InviteLinkTest {
  @Test
  fun buildPathWrapsEveryFailureInCertPathExceptionKeepingTheCause() {
    val e = assertFailsWith<CertPathException> {
      SecureKit.getPrimaryFactory().buildPath(byteArrayOf(1, 2, 3), emptyList(), true)
    }
    assertNotNull(e.cause)
  }

  @Test
  fun findRefusesALinkWhoseCertificateDoesNotValidate() {
    assertNull(InviteLink.find("abcd", listOf("a")))
    assertNull(InviteLink.find(null, listOf("a")))
  }
}
