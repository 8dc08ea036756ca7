/*
 * Checks that tryGetProtocolItem unwraps nested LookupElementDecorators to the same element that
 * implements IProtocolLookupItem, and returns null when the innermost element lacks it or the
 * input is null.
 */
package com.jetbrains.rd.platform.codeWithMe.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.jetbrains.rd.ide.completion.IProtocolLookupItem
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertSame

class UtilsTest {
  private class Item : LookupElement(), IProtocolLookupItem
  private class Plain : LookupElement()

  @Test
  fun unwrapsDecoratorsDownToTheProtocolItem() {
    val item = Item()
    assertSame(item, tryGetProtocolItem(item))
    assertSame(item, tryGetProtocolItem(LookupElementDecorator(LookupElementDecorator(item))))
    assertNull(tryGetProtocolItem(LookupElementDecorator(Plain())))
    assertNull(tryGetProtocolItem(null))
  }
}
