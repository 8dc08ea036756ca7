// Stand-in for the host platform's remote-development telemetry scope (the host platform is not served by any registry).
package com.intellij.remoteDev.tracing

import com.intellij.platform.diagnostic.telemetry.Scope

val RDCT: Scope = Scope("rdct")
