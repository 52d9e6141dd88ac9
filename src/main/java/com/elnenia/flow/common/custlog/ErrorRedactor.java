/*
 * Turns a customer error into the texts stored on its row: the code's message and action rendered
 * from the error's tokens, and a detail line with credentials removed, each fitted to its column.
 */
package com.elnenia.flow.common.custlog;

import java.sql.SQLException;
import java.util.Map;
import java.util.regex.Pattern;

final class ErrorRedactor {

  static final int MESSAGE_MAX = 2000;
  static final int ACTION_MAX = 2000;
  static final int DETAIL_MAX = 4000;
  static final int REASON_MAX = 500;

  private static final Pattern SECRET_PARAM = Pattern.compile(
      "(?i)\\b((?:password|passwd|pwd|pass|secret|token)\\s*[=:]\\s*)(\"[^\"]*\"|'[^']*'|[^\\s,;&]+)");
  private static final Pattern URL_CREDENTIALS = Pattern.compile("(://[^/\\s:@]+):[^@\\s/]*@");

  /** The texts written for one row. */
  static final class Redacted {
    private final String message;
    private final String action;
    private final String detail;

    Redacted(String message, String action, String detail) {
      this.message = message;
      this.action = action;
      this.detail = detail;
    }

    String message() {
      return message;
    }

    String action() {
      return action;
    }

    String detail() {
      return detail;
    }
  }

  private ErrorRedactor() {}

  /** One line naming the cause and its message, credentials removed; null for no cause. */
  static String detail(Throwable cause) {
    if (cause == null) {
      return null;
    }
    try {
      String msg = cause.getMessage();
      String text = cause.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
      return fit(strip(text), DETAIL_MAX);
    } catch (RuntimeException ex) {
      return cause.getClass().getSimpleName();
    }
  }

  /** A short, credential-free reason with no stack trace. */
  static String truncate(String text) {
    return text == null ? null : fit(strip(text), REASON_MAX);
  }

  static Redacted redact(CustomerError latest, FlowIdentity identity, CustomerLogConfig config, String detail)
      throws SQLException {
    Map<String, String> tokens = latest.tokens();
    tokens.put("flow_instance_name", identity == null ? null : identity.getName());
    ErrorCode code = latest.getCode();
    return new Redacted(
        fit(strip(code.formatMessage(tokens)), MESSAGE_MAX),
        fit(strip(code.formatRemediation(tokens)), ACTION_MAX),
        detail == null ? null : fit(strip(detail), DETAIL_MAX));
  }

  static String strip(String text) {
    if (text == null) {
      return null;
    }
    String s = URL_CREDENTIALS.matcher(text).replaceAll("$1:***@");
    return SECRET_PARAM.matcher(s).replaceAll("$1***");
  }

  private static String fit(String text, int max) {
    if (text == null || text.length() <= max) {
      return text;
    }
    return text.substring(0, max - 3) + "...";
  }
}
