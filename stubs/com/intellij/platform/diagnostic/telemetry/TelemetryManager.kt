// Stand-in for the host platform's telemetry manager (the host platform is not served by any registry).
// Meters come from the globally installed OpenTelemetry (a no-op one unless an SDK was installed).
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.metrics.Meter

/** A named area of telemetry. */
class Scope(val name: String)

object TelemetryManager {
  @JvmStatic
  fun getMeter(scope: Scope): Meter = GlobalOpenTelemetry.getMeter(scope.name)
}
