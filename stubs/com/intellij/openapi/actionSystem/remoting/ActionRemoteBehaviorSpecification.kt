// Stand-in for the host platform's marker of where an action runs in a split IDE (the host platform is not served by any registry).
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
    /** The action runs on the frontend (client) side. */
    interface Frontend : ActionRemoteBehaviorSpecification
}
