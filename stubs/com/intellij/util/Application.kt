// Stand-in for the host platform's application shortcut (the host platform is not served by any registry).
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
