// Stand-in for the host platform's lookup element decorator: a lookup element that wraps another one.
package com.intellij.codeInsight.lookup

open class LookupElementDecorator<T : LookupElement>(val delegate: T) : LookupElement()
