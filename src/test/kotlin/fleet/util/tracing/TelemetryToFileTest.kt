/*
 * Checks that a counter, with metrics enabled by property and a metrics log given to
 * setupTelemetry, lands in that file as a line that names it and ends in 7 once shutdownTelemetry
 * has run.
 */
package fleet.util.tracing

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class TelemetryToFileTest {
  @Test
  fun `metrics land in the file after shutdown`(@TempDir dir: File) {
    val log = File(dir, "metrics.log")
    System.setProperty("fleet.metric.enabled", "true")
    setupTelemetry(metricsLog = log.path)
    meter.longCounterBuilder("test.files").build().add(7)
    shutdownTelemetry()
    assertTrue(log.readLines().any { it.startsWith("test.files ") && it.endsWith(" 7") }, log.readText())
  }
}
