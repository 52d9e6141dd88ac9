/*
 * Stateless helper holding the marker list and the single rewrite routine.
 */
package com.elnenia.flow.xlingest.web;

import com.elnenia.flow.common.web.ProbePaths;

/**
 * Rewrites incoming request URIs: probe paths to their canonical form, otherwise to the part starting at the
 * first known marker; unmatched GET/HEAD requests fall back to {@code /ixl}.
 */
final class XlPathPrefixes {
    private static final String[] MARKERS = {
        "/ixl",
        "/bryteflow",
        "/static/",
        "/manifest.json",
        "/asset-manifest.json",
        "/favicon-32x32.png",
        "/metrics",
    };

    private XlPathPrefixes() {
    }

    /**
     * Returns the canonical probe path when ProbePaths recognizes one; otherwise it cuts the URI
     * at the first marker in array order, not by position, so /gw/ixl/cmd/tl becomes /ixl/cmd/tl
     * and /a/metrics/ixl becomes /ixl. Matching is by substring, so /ixlx also matches. An
     * unmatched GET or HEAD becomes /ixl, and other methods keep the URI.
     */
    static String rewriteIncomingUri(String requestUri, String method) {
        if (requestUri == null) {
            return null;
        }
        String probe = ProbePaths.canonical(requestUri);
        if (probe != null) {
            return probe;
        }
        for (String marker : MARKERS) {
            int index = requestUri.indexOf(marker);
            if (index >= 0) {
                return requestUri.substring(index);
            }
        }
        return isAppShellFallbackMethod(method) ? "/ixl" : requestUri;
    }

    private static boolean isAppShellFallbackMethod(String method) {
        return "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
    }
}
