/*
 * Checks that constructing a RawCertificate from the text "a.b.c.d" throws.
 */
package com.jetbrains.codeWithMe.invite

import kotlin.test.Test
import kotlin.test.assertFails

class RawCertificateTest {
  @Test
  fun `no token opens while its hidden calls stay unresolved`() {
    assertFails { RawCertificate("a.b.c.d") }
  }
}
