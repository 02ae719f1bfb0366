/*
 * Configures OpenTelemetry tracing and metrics from JVM system properties, sending spans to a New
 * Relic span exporter and metrics either to a file exporter or to a New Relic metric exporter. The
 * two enable flags are read lazily, once. When its feature is enabled, the first read of tracer or
 * meter blocks on a state flow until setupTelemetry marks it initialized, then takes its provider
 * from the global OpenTelemetry instance; otherwise it uses the default provider.
 * shutdownTelemetry flushes and stops span processing and the metric reader that setup built.
 */
package fleet.util.tracing

import com.newrelic.telemetry.Attributes
import com.newrelic.telemetry.opentelemetry.export.AttributeNames
import com.newrelic.telemetry.opentelemetry.export.NewRelicMetricExporter
import com.newrelic.telemetry.opentelemetry.export.NewRelicSpanExporter
import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.metrics.MeterProvider
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.TracerProvider
import io.opentelemetry.api.trace.propagation.HttpTraceContext
import io.opentelemetry.context.propagation.DefaultContextPropagators
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.metrics.export.IntervalMetricReader
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import java.net.URI
import java.util.concurrent.TimeUnit

private const val INSTRUMENTER_NAME = "test.instrumenter.whatever"

/**
 * The property is read only on first access, so changing it later in the run has no effect.
 */
private val isTracingEnabledLazy = lazy { isTracingEnabledInit() }
val isTracingEnabled: Boolean by isTracingEnabledLazy


private val isMetricEnabledLazy = lazy { isMetricEnabledInit() }
val isMetricEnabled: Boolean by isMetricEnabledLazy

/**
 * When tracing is enabled, the first read of tracer blocks until setupTelemetry has finished.
 * Setup releases it on every return, the early one with neither exporter included.
 */
private val tracerLazy = lazy {
    if (isTracingEnabled) {
        waitForTelemetrySetup()
        OpenTelemetry.getGlobalTracerProvider()
            .get(INSTRUMENTER_NAME)
    } else {
        TracerProvider.getDefault()
            .get(INSTRUMENTER_NAME)
    }
}
val tracer: Tracer by tracerLazy

/**
 * The meter follows the tracer's rule: with metrics enabled, its first read waits for setup before
 * taking the global meter provider's meter.
 */
private val meterLazy = lazy {
    if (isMetricEnabled) {
        waitForTelemetrySetup()
        OpenTelemetry.getGlobalMeterProvider().get(INSTRUMENTER_NAME)

    } else {
        MeterProvider.getDefault().get(INSTRUMENTER_NAME)
    }
}
val meter by meterLazy

/**
 * Assigned only when setupTelemetry builds a metric reader, so it stays null when metrics are off
 * or setup returned early, and shutdown then skips it.
 */
private var intervalMetricReader: IntervalMetricReader? = null

/**
 * Holds one of the three state constants at the end of the file; waiters resume only once it
 * reaches TELEMETRY_INITIALIZED.
 */
private val isTelemetrySet = MutableStateFlow(TELEMETRY_NOT_INITIALIZED)

/**
 * Blocks the calling thread and returns at once if the state is already initialized, because a
 * StateFlow emits its current value first.
 */
private fun waitForTelemetrySetup() {
    runBlocking { isTelemetrySet.first { it == TELEMETRY_INITIALIZED } }
}

fun setupTelemetry(
    apiKey: String? = System.getProperty("fleet.newrelic.api", null),
    metricsLog: String? = System.getProperty("fleet.metric.log", null),
    exporterUri: String = System.getProperty(
        "fleet.newrelic.exporter.uri",
        "https://trace-api.eu.newrelic.com/trace/v1"
    ),
    metricExporterUri: String = System.getProperty(
        "fleet.newrelic.exporter.metrics.uri",
        "https://metric-api.eu.newrelic.com/metric/v1"
    ),
    defaultServiceName: String = "FleetUnknownService"
) {
    // With both features off the state is never advanced, but neither lazy accessor waits in that
    // case.
    if(!isTracingEnabled && !isMetricEnabled) return
    // With no destination at all, the state is still marked initialized so readers resume, and
    // they get providers from a global instance with no exporters added here.
    if (apiKey == null && metricsLog == null) {
        println("WARNING: tracing = $isTracingEnabled, metrics = ${isMetricEnabled}, but both New Relic and file logging cannot be configured")
        println("         Please specify -Dfleet.metric.log=<path> or -Dfleet.newrelic.api=<new_relic_key>")
        isTelemetrySet.value = TELEMETRY_INITIALIZED
        return
    }
    isTelemetrySet.value = TELEMETRY_INITIALIZING
    // The finally block releases waiters even when setup throws, for example on a malformed URI or
    // the error below.
    try {
        val serviceName = System.getProperty("fleet.telemetry.service.name", defaultServiceName)
        val builder = OpenTelemetrySdk.get().toBuilder()
        // Spans are exported only with an API key; tracing with only metricsLog set adds no span
        // processor and no propagator.
        if (isTracingEnabled && apiKey != null) {
            val spanExporter =
                NewRelicSpanExporter.newBuilder().apiKey(apiKey)
                    .commonAttributes(
                        Attributes().put(
                            AttributeNames.SERVICE_NAME,
                            serviceName
                        )
                    )
                    .uriOverride(URI(exporterUri))
                    .enableAuditLogging()
                    .build()
            // Queues finished spans and exports them in batches on a 10000 ms schedule.
            val spanProcessor = BatchSpanProcessor.builder(spanExporter)
                .setScheduleDelayMillis(10000)
                .build()
            OpenTelemetrySdk.getGlobalTracerManagement().addSpanProcessor(spanProcessor)
            builder.setPropagators(DefaultContextPropagators.builder().addTextMapPropagator(HttpTraceContext.getInstance()).build())
        }

        // The file exporter wins when metricsLog is set: with metricsLog "m.log" and apiKey "k",
        // metrics go to the file.
        if (isMetricEnabled) {
            val metricExporter = if (metricsLog != null) {
                FileMetricExporter(metricsLog)
            } else {
                if (apiKey == null) {
                    error("Missing metrics log and api key")
                }
                NewRelicMetricExporter.newBuilder().apiKey(apiKey)
                    .commonAttributes(
                        Attributes().put(
                            AttributeNames.SERVICE_NAME,
                            serviceName
                        )
                    )
                    .uriOverride(URI(metricExporterUri))
                    .enableAuditLogging()
                    .build()
            }
            // Every 10000 ms, collects from the global meter provider's metric producer and hands
            // the metrics to the chosen exporter.
            intervalMetricReader = IntervalMetricReader
                .builder()
                .setExportIntervalMillis(10000)
                .setMetricExporter(metricExporter)
                .setMetricProducers(setOf(OpenTelemetrySdk.getGlobalMeterProvider().metricProducer))
                .build()
        }
        // Installs the built instance as global, carrying the W3C trace-context propagator only if
        // it was set above.
        OpenTelemetry.set(builder.build())
    } finally {
        isTelemetrySet.value = TELEMETRY_INITIALIZED
    }
}

/**
 * Flushes pending spans first so that shutdown does not drop them, then stops span processing and
 * any metric reader.
 */
fun shutdownTelemetry() {
    // Wait at most 3 seconds for pending spans to be exported before shutting down.
    OpenTelemetrySdk.getGlobalTracerManagement().forceFlush().join(3000, TimeUnit.MILLISECONDS)
    OpenTelemetrySdk.getGlobalTracerManagement().shutdown()
    intervalMetricReader?.shutdown()
}

private const val TELEMETRY_NOT_INITIALIZED = 0
private const val TELEMETRY_INITIALIZING = 1
private const val TELEMETRY_INITIALIZED = 2

/**
 * Only the exact string "true" enables it; an absent property or "TRUE" leaves it disabled.
 */
private fun isTracingEnabledInit() = System.getProperty("fleet.tracing.enabled") == "true"

private fun isMetricEnabledInit() = System.getProperty("fleet.metric.enabled") == "true"
