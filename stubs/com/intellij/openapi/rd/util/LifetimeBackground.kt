// Stand-in for the host platform's lifetime coroutine helpers (the host platform is not served by any registry).
// A coroutine launched in the background of a lifetime runs on a pooled thread and is cancelled when the lifetime ends.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchIn
import com.intellij.openapi.application.EDT

fun Lifetime.launchBackground(action: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Default, action = action)

/** Launches [action] in the background with low priority; cancelled when the lifetime ends. */
fun Lifetime.launchNonUrgentBackground(action: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Default, action = action)

/** Launches [action] on the UI thread as a child of this coroutine. */
fun CoroutineScope.launchChildOnUi(action: suspend CoroutineScope.() -> Unit): Job =
  launchIn(Dispatchers.EDT, block = action)
