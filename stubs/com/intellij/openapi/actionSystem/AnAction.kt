// Stand-in for the host platform's actions (the host platform is not served by any registry).
// An action is performed with the event that invoked it; the event tells the project it came from.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction {
    abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent(val project: Project?)
