// Stand-in for the host platform's text formatting helpers (the host platform is not served by any registry).
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  /** [duration] in the largest units it holds, e.g. "1 m 5 s 20 ms". */
  @JvmStatic
  fun formatDuration(duration: Duration): String {
    val parts = listOf("d" to duration.toDaysPart(), "h" to duration.toHoursPart().toLong(), "m" to duration.toMinutesPart().toLong(),
                       "s" to duration.toSecondsPart().toLong(), "ms" to duration.toMillisPart().toLong())
      .filter { it.second != 0L }
    return if (parts.isEmpty()) "0 ms" else parts.joinToString(" ") { "${it.second} ${it.first}" }
  }
}
