/*
 * Catalogs connector error codes as enum constants, each with a category, a severity, a
 * customer-visibility flag, a message template and optional remediation text. A static index keyed
 * by code string is built once at class initialization, and it backs lookup, visibility checks and
 * the ordered listings. Templates and remediation use {token} placeholders, which render fills
 * from a caller map. Log lines are built as a severity label, the code in parentheses and then a
 * message, and isFormattedIn detects that same prefix in existing text.
 */
package com.elnenia.flow.common.custlog;

import com.elnenia.flow.common.log.LogMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connector error-code catalog as an enum. Each constant captures
 * <ul>
 *   <li>{@link #code} &mdash; the stable string surfaced to customers,</li>
 *   <li>{@link #category} &mdash; the Category it belongs to,</li>
 *   <li>{@link #severity} &mdash; its {@link LogMessage.LOG_TYPE},</li>
 *   <li>{@link #customerVisible} &mdash; whether the code is customer-visible, and</li>
 *   <li>{@link #messageTemplate} plus optional {@link #remediation} text that uses
 *       {@code {token}} placeholders rendered via
 *       {@link #formatMessage(Map)} / {@link #formatRemediation(Map)}.</li>
 * </ul>
 *
 * <p>Format for log lines:
 * <pre>&lt;LOG_TYPE&gt;(&lt;errorCode&gt;): &lt;actionable message&gt;</pre>
 * Use {@link #format(Object)} when the caller already has a detailed, actionable
 * error message; use {@link #format()} to fall back to the generic
 * {@link #messageTemplate}.</p>
 */
public enum ErrorCode {

	  ;

    /** String rendered for a tokenized field whose value is missing. */
    public static final String UNKNOWN_TOKEN_VALUE = "unknown";

    /**
     * This is initialized after every constant has been constructed, so values() is complete here;
     * a duplicate code makes index throw, which fails initialization of the whole enum.
     */
    private static final Map<String, ErrorCode> BY_CODE = index();

    private final String code;
    private final Category category;
    private final LogMessage.LOG_TYPE severity;
    private final boolean customerVisible;
    private final String messageTemplate;
    private final String remediation;

    public enum Category {
        CONNECTIVITY,
        PERMISSION,
        AUTH,
        CDC_POSITION,
        DATA,
        SCHEMA,
        RESOURCE,
        CONFIG
    }

    ErrorCode(Category category, LogMessage.LOG_TYPE severity, boolean customerVisible,
              String messageTemplate, String remediation) {
        this(category, severity, customerVisible, messageTemplate, remediation, null);
    }

    /**
     * Constructor used by entries whose {@code code} must not be derived from
     * {@link #name()}; a null {@code code} falls back to {@link #name()}.
     */
    ErrorCode(Category category, LogMessage.LOG_TYPE severity, boolean customerVisible,
              String messageTemplate, String remediation, String code) {
        this.category = category;
        this.severity = severity;
        this.customerVisible = customerVisible;
        this.messageTemplate = messageTemplate;
        this.remediation = remediation;
        // When no explicit code is given, the constant name becomes the customer-facing string.
        this.code = (code != null) ? code : name();
    }

    private static Map<String, ErrorCode> index() {
        Map<String, ErrorCode> map = new LinkedHashMap<>();
        for (ErrorCode entry : values()) {
            // The LinkedHashMap keeps insertion order, which is declaration order, so all() and
            // codes() list entries in the order they are declared.
            ErrorCode prev = map.put(entry.getCode(), entry);
            if (prev != null) {
                throw new IllegalStateException(
                        "Duplicate customer error code " + entry.getCode() + " on " + prev
                                + " and " + entry);
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /** Look up an error code by its string form, or null if it is not in the catalog. */
    public static ErrorCode byCode(String code) {
        // A null code returns null without touching the map, and an unlisted string also yields
        // null.
        return (code == null) ? null : BY_CODE.get(code);
    }

    /** True if the given code is in the catalog and flagged customer-visible. */
    public static boolean isCustomerVisible(String code) {
        return isCustomerVisible(byCode(code));
    }

    public static boolean isCustomerVisible(ErrorCode entry) {
        // Unknown codes resolve to a null entry and therefore count as not customer-visible.
        return entry != null && entry.customerVisible;
    }

    /** All codes in declaration order. */
    public static Collection<ErrorCode> all() {
        // This returns a view of the unmodifiable map, so callers cannot add or remove entries
        // through it.
        return BY_CODE.values();
    }

    /** All code strings in declaration order. */
    public static List<String> codes() {
        // This is an immutable snapshot of the keys, independent of the map view.
        return List.copyOf(BY_CODE.keySet());
    }

    public String getCode() { return code; }
    public Category getCategory() { return category; }
    public LogMessage.LOG_TYPE getSeverity() { return severity; }
    public boolean isCustomerVisible() { return customerVisible; }
    public String getMessageTemplate() { return messageTemplate; }
    public String getRemediation() { return remediation; }

    /**
     * Render {@link #messageTemplate} by substituting each {@code {token}} with
     * {@code tokens.get(token)}. Any missing or empty token is replaced with
     * {@link #UNKNOWN_TOKEN_VALUE}.
     */
    public String formatMessage(Map<String, String> tokens) {
        return render(messageTemplate, tokens);
    }

    /** Render {@link #remediation} with the same token rules as {@link #formatMessage(Map)}. */
    public String formatRemediation(Map<String, String> tokens) {
        return render(remediation, tokens);
    }

    static String render(String template, Map<String, String> tokens) {
        // Null or brace-free templates are returned as-is, so a null remediation stays null.
        if (template == null || template.indexOf('{') == -1) {
            return template;
        }
        StringBuilder out = new StringBuilder(template.length() + 16);
        int pos = 0;
        while (pos < template.length()) {
            int open = template.indexOf('{', pos);
            if (open == -1) {
                out.append(template, pos, template.length());
                break;
            }
            // An opening brace with no closing brace after it leaves the remainder, including that
            // brace, copied verbatim.
            int close = template.indexOf('}', open + 1);
            if (close == -1) {
                out.append(template, pos, template.length());
                break;
            }
            out.append(template, pos, open);
            // The token name is the raw text between the braces and is not trimmed or validated,
            // so "{a{b}" looks up "a{b".
            String name = template.substring(open + 1, close);
            String value = (tokens == null) ? null : tokens.get(name);
            // For example, "Cannot reach {host}:{port}" with tokens {host=db1} renders as "Cannot
            // reach db1:unknown". The same fallback applies when the whole map is null.
            out.append((value == null || value.isEmpty()) ? UNKNOWN_TOKEN_VALUE : value);
            // Scanning resumes after the closing brace, so substituted values are never rescanned
            // for placeholders.
            pos = close + 1;
        }
        return out.toString();
    }

    // ---- log-line formatting -------------------------------------------------

    /** {@code <LOG_TYPE>(<errorCode>): } built from this entry. */
    private String prefix() {
        // This yields "<label>(<code>): " with a trailing space, and isFormattedIn matches on
        // exactly this string.
        return label() + "(" + getCode() + "): ";
    }

    /**
     * Builds a log-ready message in the format
     * {@code <LOG_TYPE>(<errorCode>): <actionable message>}.
     *
     * @param detail an optional error (or any {@link Object}) whose
     *               string form is used as the actionable message;
     *               when null or blank, falls back to {@link #getMessageTemplate()}
     */
    public String format(Object detail) {
        // The detail's string form is trimmed. A Throwable therefore contributes its toString,
        // including the class name.
        final String detailText = (detail == null) ? null : String.valueOf(detail).trim();
        // A blank detail falls back to the raw template, which is not rendered, so any {token}
        // placeholders appear literally.
        final String message = (detailText == null || detailText.isEmpty())
                ? getMessageTemplate()
                : detailText;
        return prefix() + message;
    }

    /** Convenience overload that uses {@link #getMessageTemplate()} verbatim. */
    public String format() {
        return format(null);
    }

    /** True when {@code message} contains the prefix that {@link #format(Object)} produces for this entry. */
    public boolean isFormattedIn(String message) {
        // The check uses contains rather than startsWith, so the prefix is also found in the
        // middle of a longer line, such as after a timestamp.
        return message != null && message.contains(prefix());
    }

    private String label() {
        return severity.label();
    }
}
