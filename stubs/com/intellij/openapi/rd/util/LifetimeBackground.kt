// Stand-in for the host platform's lifetime coroutine helpers (the host platform is not served by any registry).
// A coroutine launched in the background of a lifetime runs on a pooled thread and is cancelled when the lifetime ends.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

fun Lifetime.launchBackground(action: suspend CoroutineScope.() -> Unit): Job = launch(Dispatchers.Default, action = action)
