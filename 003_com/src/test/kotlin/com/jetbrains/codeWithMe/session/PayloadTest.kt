/*
 * Checks that Payload.forData keeps its bytes and gives two payloads of equal data different
 * labels, and that Payload.withoutData holds empty data.
 */
package com.jetbrains.codeWithMe.session

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class PayloadTest {
  @Test
  fun everyPayloadGetsItsOwnLabel() {
    val bytes = byteArrayOf(1, 2, 3)
    val a = Payload.forData(bytes)
    val b = Payload.forData(bytes)
    assertContentEquals(bytes, a.data)
    assertNotEquals(a.label, b.label)
    assertTrue(Payload.withoutData().data.isEmpty())
  }
}
