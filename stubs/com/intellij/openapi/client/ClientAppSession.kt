// Stand-in for the host platform's application-level client session (the host platform is not served by any registry).
package com.intellij.openapi.client

import com.intellij.openapi.components.ComponentManager

/** A connected client's session with the application; it holds per-client services. */
interface ClientAppSession : ComponentManager
