/*
 * Names the two probe routes and maps a request URI back to one of them, for callers that need to
 * recognise probe traffic.
 */
package com.elnenia.flow.common.web;

/**
 * The probe routes served by {@link FlowHealthController}, and matching of request URIs against them.
 */
public final class ProbePaths {

  public static final String LIVENESS = "/healthz";

  public static final String READINESS = "/readyz";

  private ProbePaths() { }

  /**
   * Canonical probe path for {@code requestUri} — one trailing slash tolerated, a suffix match on
   * {@code /healthz} or {@code /readyz} — or {@code null} for a non-probe URI. Matching by suffix also
   * recognises a probe that arrives below a path prefix, e.g. {@code /<prefix>/healthz}.
   */
  public static String canonical(String requestUri) {
    if (requestUri == null) {
      // A null URI yields null, the same answer as a non-probe URI.
      return null;
    }
    // A "/healthz/" request maps to the same canonical "/healthz" as "/healthz".
    String path = requestUri.endsWith("/") ? requestUri.substring(0, requestUri.length() - 1) : requestUri;
    if (path.endsWith(LIVENESS)) {
      return LIVENESS;
    }
    if (path.endsWith(READINESS)) {
      return READINESS;
    }
    return null;
  }
}
