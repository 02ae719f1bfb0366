/*
 * Exports metrics as text lines appended to a file; each export writes its whole batch in one
 * append and keeps nothing between calls, so flush and shutdown have nothing to do.
 */
package fleet.util.tracing

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.export.MetricExporter
import java.io.File

/**
 * Appends one line a point to the file at [path]: the metric's name, the point's labels and its value.
 */
class FileMetricExporter(private val path: String) : MetricExporter {
    override fun export(metrics: Collection<MetricData>): CompletableResultCode {
        val lines = metrics.flatMap { metric -> metric.points.map { "${metric.name} ${it.labels} ${valueOf(it)}\n" } }
        // A failed write becomes a failure result instead of an exception.
        return runCatching { File(path).appendText(lines.joinToString("")) }
            .fold({ CompletableResultCode.ofSuccess() }, { CompletableResultCode.ofFailure() })
    }

    /**
     * Other point kinds fall back to the point's own toString.
     */
    private fun valueOf(point: MetricData.Point): Any = when (point) {
        is MetricData.LongPoint -> point.value
        is MetricData.DoublePoint -> point.value
        is MetricData.SummaryPoint -> "count=${point.count} sum=${point.sum}"
        else -> point
    }

    override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()

    override fun shutdown() {}
}
