/*
 * Finds the protocol lookup item behind a completion lookup element by following its chain of
 * decorator delegates.
 */
@file:JvmName("UtilsKt")

package com.jetbrains.rd.platform.codeWithMe.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.jetbrains.rd.ide.completion.IProtocolLookupItem

/** Unwraps lookup element decorators until a protocol lookup item is found. */
fun tryGetProtocolItem(item: LookupElement?): IProtocolLookupItem? {
  if (item is IProtocolLookupItem) return item

  var curr: LookupElement? = item

  // Only decorators are followed, so a null item or a plain element that is not a protocol item
  // ends the walk and returns null.
  while (curr is LookupElementDecorator<*>) {
    val next: LookupElement = curr.delegate
    if (next is IProtocolLookupItem) return next
    curr = next
  }

  return null
}
