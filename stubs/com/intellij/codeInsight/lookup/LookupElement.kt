// Stand-in for the host platform's completion lookup element (the host platform is not served by any registry).
package com.intellij.codeInsight.lookup

abstract class LookupElement
