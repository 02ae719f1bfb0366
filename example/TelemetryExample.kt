// Uses the telemetry library as a process does; its settings come as -D on the command line.
package example

import fleet.util.tracing.meter
import fleet.util.tracing.setupTelemetry
import fleet.util.tracing.shutdownTelemetry
import fleet.util.tracing.tracer

fun main() {
  setupTelemetry()
  meter.longCounterBuilder("example.requests").build().add(3)
  tracer.spanBuilder("example.work").startSpan().end()
  // Called last, after the counter and the span, as the tests also do before they look at what was
  // exported.
  shutdownTelemetry()
}
