/*
 * Sends one span and one counter to a local NewRelicStandIn, then checks that the single trace
 * request names the span, the service name and the key, and that a metric request names the
 * counter.
 */
package fleet.util.tracing

import newrelic.NewRelicStandIn
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TelemetryToNewRelicTest {
  @Test
  fun `spans and metrics reach New Relic with the service name and key`() {
    val newRelic = NewRelicStandIn()
    System.setProperty("fleet.tracing.enabled", "true")
    System.setProperty("fleet.metric.enabled", "true")
    System.setProperty("fleet.telemetry.service.name", "TestService")
    setupTelemetry("test-key", null, "http://localhost:${newRelic.port}/trace/v1", "http://localhost:${newRelic.port}/metric/v1")
    meter.longCounterBuilder("test.requests").build().add(2)
    tracer.spanBuilder("test.span").startSpan().end()
    shutdownTelemetry()
    // Stopped only after shutdown, so every export request is already in received.
    newRelic.stop()
    val spans = newRelic.received.single { it.startsWith("/trace/v1") }
    assertTrue(listOf("test.span", "TestService", "test-key").all { it in spans }, spans)
    assertTrue(newRelic.received.any { it.startsWith("/metric/v1") && "\"test.requests\"" in it }, "${newRelic.received}")
  }
}
