/*
 * Checks that ArgPacker.packArgs boxes its arguments into a new Object array in call order, and
 * that resolveMethod and resolveField throw for the ids given here.
 */
package com.jetbrains.codeWithMe.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertContentEquals

class ArgPackerTest {
  @Test
  fun packArgsBoxesEachValueInParameterOrder() {
    val packed = ArgPacker.packArgs("a", 7L, true)
    assertContentEquals(arrayOf<Any?>("a", 7L, true), packed)
    assertEquals<Class<*>>(java.lang.Long::class.java, packed[1]!!.javaClass)
    // A Char is boxed as Character, not widened to a number, even next to an Int argument.
    assertEquals<Class<*>>(java.lang.Character::class.java, ArgPacker.packArgs('x', 'y', 3)[1]!!.javaClass)
  }

  @Test
  fun packArgsReturnsAFreshArrayOnEveryCall() {
    val first = ArgPacker.packArgs("a", "b")
    // Changing the first array must not reach the result of a later call.
    first[0] = "changed"
    assertEquals("a", ArgPacker.packArgs("a", "b")[0])
  }

  @Test
  fun resolvingFromTheEmptyTablesFails() {
    assertFailsWith<RuntimeException> { ArgPacker.resolveMethod(7669613760856004964L, 18830539909377L) }
    assertFailsWith<RuntimeException> { ArgPacker.resolveField(7160886378704328422L, 77032184963087L) }
  }
}
