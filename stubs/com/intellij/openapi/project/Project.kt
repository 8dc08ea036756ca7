// Stand-in for the host platform's project and dumb-mode marker (the host platform is not served by any registry).
package com.intellij.openapi.project

interface Project

/** Marks something usable while indexes are being built. */
interface DumbAware
