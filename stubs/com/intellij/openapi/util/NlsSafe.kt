// Stand-in for the host platform's marker of text that needs no translation (the host platform is not served by any registry).
package com.intellij.openapi.util

@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe
