/*
 * Tests the transitions of ObservableProperty, which holds a ConnectionState. Listeners see the
 * initial ConnectingState and every later change. Once a failure is set it sticks: trySetValue
 * returns false, and assigning a live state throws IllegalStateException.
 */
package com.intellij.platform.split.connection.property

import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class ObservablePropertyTest {
  @Test
  fun `a connection goes from connecting to connected and its listeners see each state`() {
    val property = ObservableProperty()
    val seen = mutableListOf<ConnectionState>()
    property.advise(Lifetime.Eternal) { seen += it }
    property.value = ConnectedState
    property.value = ClosedState
    // Advising delivers the current ConnectingState first, so two assignments produce three seen
    // states.
    assertEquals(listOf(ConnectingState, ConnectedState, ClosedState), seen)
  }

  @Test
  fun `an ended connection keeps its end state`() {
    val property = ObservableProperty()
    val failure = FailedState(IOException())
    assertEquals(true, property.trySetValue(failure))
    // Assigning ClosedState after the failure raises no error but leaves the failure in place.
    property.value = ClosedState
    assertEquals(failure, property.value)
    assertFalse(property.trySetValue(ConnectedState))
    assertFailsWith<IllegalStateException> { property.value = ConnectedState }
    assertFailsWith<IllegalStateException> { property.value = ConnectingState }
  }
}
