package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/** Emulates a slow UI thread: while a delay is set, the UI thread is held that long, again and again. */
internal class ConnectionWidgetDelayableUiProcessor(private val lifetime: CoroutineScope) {
  @Volatile
  private var uiDelay: Duration = Duration.ZERO

  fun setDelay(delay: Duration) {
    uiDelay = delay
  }

  fun launchUiDelaysProcessor() {
    lifetime.launch {
      while (isActive) {
        val hold = uiDelay
        if (hold.isPositive()) withContext(Dispatchers.EDT) { Thread.sleep(hold.inWholeMilliseconds) }
        delay(100.milliseconds)
      }
    }
  }
}
