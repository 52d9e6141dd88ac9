/*
 * Serves the XlMetrics registry in Prometheus format; XlWebApplication registers it under NAME at
 * URL_PATTERN.
 */
package com.elnenia.flow.xlingest.web;

import com.elnenia.flow.xlingest.metrics.XlMetrics;

import io.prometheus.metrics.exporter.servlet.jakarta.PrometheusMetricsServlet;

public class MetricsServlet extends PrometheusMetricsServlet {

	static final long serialVersionUID = 1;
    static final String NAME = "metrics";
    static final String URL_PATTERN = "/metrics";

    public MetricsServlet() {
		super(XlMetrics.getRegistry());
	}

}
