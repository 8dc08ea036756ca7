/*
 * Checks that actionPerformed calls collectLogs with the event's project. It must also ask for
 * client logs when canCollectRemoteLogs allows it, and run on a thread not named EDT.
 */
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals

class CollectZippedLogsWithRemoteActionBaseTest {
    @Test
    fun `the action collects logs off the UI thread, remote ones when the project allows`() {
        val collected = CompletableFuture<List<Any?>>()
        val action = object : CollectZippedLogsWithRemoteActionBase() {
            override suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File? {
                // Records the project, the flag and whether the thread is named EDT, so the test
                // thread can check all three through the future.
                collected.complete(listOf(project, collectClientLogs, Thread.currentThread().name == "EDT"))
                return null
            }

            // Permits remote logs exactly when a project is present, which is why the expected
            // flag is true.
            override fun canCollectRemoteLogs(project: Project?) = project != null
        }
        val project = object : Project {}

        action.actionPerformed(AnActionEvent(project))

        assertEquals(listOf(project, true, false), collected.get(10, TimeUnit.SECONDS))
    }
}
