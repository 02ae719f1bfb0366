/*
 * With tracing on but no key or log given, checks that setupTelemetry prints a warning to stdout,
 * captured here, and that reading tracer returns within five seconds.
 */
package fleet.util.tracing

import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.Duration

class TelemetryUnconfiguredTest {
  @Test
  fun `with neither key nor log setup warns and tracer does not hang`() {
    System.setProperty("fleet.tracing.enabled", "true")
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
      setupTelemetry()
    }
    finally {
      // Restored even if setup throws, so later output reaches the console again.
      System.setOut(stdout)
    }
    assertTrue(out.toString().startsWith("WARNING: tracing = true"), out.toString())
    assertTimeoutPreemptively(Duration.ofSeconds(5)) { tracer }
  }
}
