/*
 * Base for an action that builds a zipped log file off the UI thread and then reveals it.
 * actionPerformed asks canCollectRemoteLogs on the EDT, passes that answer to collectLogs on the
 * IO dispatcher, then opens any returned file back on the EDT.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

abstract class CollectZippedLogsWithRemoteActionBase : AnAction(), DumbAware, ActionRemoteBehaviorSpecification.Frontend {
  companion object {
    const val NOTIFICATION_GROUP_ID = ""
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    // With no open project, the coroutine is tied to Lifetime.Eternal, so closing a project never
    // cancels it.
    val lifetime = project?.lifetime ?: Lifetime.Eternal
    lifetime.launch(Dispatchers.EDT) {
      // Evaluated on the EDT before switching to IO, so canCollectRemoteLogs runs on the UI
      // thread.
      val allowCollectingRemoteLogs = allowCollectingRemoteLogs(project)
      try {
        val zippedLogsFile = withContext(Dispatchers.IO) {
          collectLogs(e.project, allowCollectingRemoteLogs)
        }
        // A null result means there is nothing to show, so no file is revealed.
        zippedLogsFile?.let {
          withContext(Dispatchers.EDT) {
            RevealFileAction.openFile(it)
          }
        }
      }
      catch (ce: CancellationException) {
        // Rethrown so that cancelling the lifetime ends the coroutine instead of being logged as
        // an error.
        throw ce
      }
      catch (t: Throwable) {
        logger.error(t)
      }
    }
  }

  /**
   * Override this to enable local IDE logs collection.
   */
  abstract suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File?

  /**
   * Call this to decide whether remote logs should be collected besides local ones.
   */
  protected fun allowCollectingRemoteLogs(project: Project?) = canCollectRemoteLogs(project)

  abstract fun canCollectRemoteLogs(project: Project?): Boolean
}
