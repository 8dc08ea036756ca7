/*
 * Abstract service that combines LifetimedService with the FileTransmission contract.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.platform.util.idea.LifetimedService

abstract class FileTransmissionService : LifetimedService(), FileTransmission {
  companion object {
    /**
     * Looks up the implementation registered as a service of the given client session.
     */
    fun getInstance(session: ClientAppSession): FileTransmissionService = session.service<FileTransmissionService>()
  }
}
