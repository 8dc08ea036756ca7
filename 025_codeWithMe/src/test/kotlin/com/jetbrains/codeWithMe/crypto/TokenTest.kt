/*
 * Checks that certificate path building wraps its failure in CertPathException with the cause
 * kept, and that Token.tryOpen returns null rather than throwing, both for text that does not
 * validate and for null.
 */
package com.jetbrains.codeWithMe.crypto

import com.jetbrains.codeWithMe.invite.CertPathException
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class TokenTest {
  @Test
  fun buildPathWrapsEveryFailureInCertPathExceptionKeepingTheCause() {
    val e = assertFailsWith<CertPathException> {
      CertificateChainValidator.createPrimary().buildPath(byteArrayOf(1, 2, 3), emptyList(), true)
    }
    assertNotNull(e.cause)
  }

  @Test
  fun tryOpenRefusesATokenWhoseChainDoesNotValidate() {
    assertNull(Token.tryOpen("abcd", listOf("a")))
    assertNull(Token.tryOpen(null, listOf("a")))
  }
}
