/*
 * Registers six Prometheus callbacks on the given registry. Two are gauges: whether the customer
 * error writer is writing, and its queue depth. Four are counters: rows written per error
 * category, rows held back by the per-minute cap, new conditions dropped on a full buffer, and
 * write failures. Nothing is stored here; each scrape runs the callbacks, which read current
 * values from CustomerLog.
 */
package com.elnenia.flow.common.custlog;

import io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.util.Locale;

/**
 * The Prometheus callbacks that expose the customer error writer.
 */
public final class CustomerLogMetrics {

    private CustomerLogMetrics() {
    }

    public static void register(PrometheusRegistry registry) {
        GaugeWithCallback.builder()
                .name("flow_customer_log_up")
                .help("1 when customer error logging is writing, 0 otherwise")
                .callback(callback -> callback.call(CustomerLog.isWriting() ? 1.0 : 0.0))
                .register(registry);

        CounterWithCallback.builder()
                .name("flow_customer_errors_written_total")
                .help("Customer error occurrences written to the customer error table")
                .labelNames("category")
                .callback(callback -> {
                    for (ErrorCode.Category category : ErrorCode.Category.values()) {
                        callback.call(CustomerLog.getWrittenTotal(category),
                                category.name().toLowerCase(Locale.ROOT));
                    }
                })
                .register(registry);

        CounterWithCallback.builder()
                .name("flow_customer_errors_suppressed_total")
                .help("Customer error occurrences held back by the per-minute cap")
                .callback(callback -> callback.call(CustomerLog.getDroppedRateLimitTotal()))
                .register(registry);

        CounterWithCallback.builder()
                .name("flow_customer_errors_dropped_total")
                .help("New customer error conditions that found the writer's buffer full and got no row of their own")
                .callback(callback -> callback.call(CustomerLog.getDroppedQueueFullTotal()))
                .register(registry);

        CounterWithCallback.builder()
                .name("flow_customer_errors_write_failures_total")
                .help("Customer error occurrences that could not be written")
                .callback(callback -> callback.call(CustomerLog.getWriteFailuresTotal()))
                .register(registry);

        // Read from CustomerLog at scrape time, so unlike the counters this value can go down as
        // well as up.
        GaugeWithCallback.builder()
                .name("flow_customer_errors_queue_depth")
                .help("Customer error reports waiting to be written")
                .callback(callback -> callback.call(CustomerLog.getQueueDepth()))
                .register(registry);
    }
}
