/*
 * Turns table, schema and column names into quoted SQL text for one of two dialects. The strict
 * path (quote, quoteList, qualified, requireSafe) checks each name against one pattern before
 * wrapping. The tolerant path (quoteAllowingSpecial, qualifiedAllowingSpecial) screens only length
 * and control characters. Both paths end in wrap, which doubles any embedded delimiter, and both
 * report rejected input through describe, so error text stays bounded.
 */
package com.elnenia.flow.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Safe quoting of SQL identifiers — table names, column names and schema-qualified names — for SQL
 * builders. Values/literals are NOT quoted here.
 * <ul>
 *   <li>{@link #quote(String, Dialect)} strict — already-safe ASCII identifiers (column names etc.); rejects
 *       anything outside {@code [A-Za-z_][A-Za-z0-9_$#]*} (at most 128 characters).</li>
 *   <li>{@link #quoteAllowingSpecial} tolerant — table/schema parts wrapped as a delimited identifier;
 *       only control characters, an empty part or a part longer than 256 characters is rejected.</li>
 * </ul>
 */
public final class SqlIdentifiers {
  /**
   * Each constant carries the single character that both opens and closes an identifier and, when
   * doubled, stands for itself inside one.
   */
  public enum Dialect {
    /** {@code "x"} — the ANSI/SQL standard delimiter. */
    ANSI_DOUBLE_QUOTE('"'),
    /** {@code `x`} — the MySQL/MariaDB-style delimiter. */
    BACKTICK('`');

    final char quoteChar;

    Dialect(char quoteChar) {
      this.quoteChar = quoteChar;
    }
  }

  // The strict identifier shape; letters, digits, _, $ and #, not starting with a digit, at most 128 characters.
  private static final Pattern STRICT = Pattern.compile("^[A-Za-z_][A-Za-z0-9_$#]{0,127}$");

  private SqlIdentifiers() {
  }

  /**
   * Strict quote of an already-safe ASCII identifier (a column name, a plain view/index name): rejects any
   * unexpected character (spaces, quotes, control bytes, non-ASCII) or an over-long name so nothing is ever
   * silently emitted malformed.
   */
  public static String quote(String identifier, Dialect dialect) {
    if ((identifier == null) || identifier.isEmpty()) {
      throw new IllegalArgumentException("SQL identifier must be non-empty");
    }
    // The pattern admits neither quote character, so on this path wrap never has anything to
    // double.
    if (!STRICT.matcher(identifier).matches()) {
      throw new IllegalArgumentException("Unsafe SQL identifier: " + describe(identifier));
    }
    return wrap(identifier, dialect);
  }

  /** Strict-quote every entry of a column list and join them with {@code , } — throws on any bad name. */
  public static String quoteList(List<String> identifiers, Dialect dialect) {
    if ((identifiers == null) || identifiers.isEmpty()) {
      throw new IllegalArgumentException("identifier list must be non-empty");
    }
    // Sixteen characters per name only sizes the buffer; longer names just make it grow.
    StringBuilder sb = new StringBuilder(identifiers.size() * 16);
    Iterator<String> it = identifiers.iterator();
    // The first entry goes in without a separator, so two names under ANSI_DOUBLE_QUOTE give "a",
    // "b". Any bad entry throws partway through, and nothing partial is returned.
    sb.append(quote(it.next(), dialect));
    while (it.hasNext()) {
      sb.append(", ").append(quote(it.next(), dialect));
    }
    return sb.toString();
  }

  /**
   * Validate-and-return an already-safe ASCII identifier WITHOUT quoting it (strict set, rejects anything else)
   * — for places where the identifier must be emitted bare.
   */
  public static String requireSafe(String identifier) {
    if ((identifier == null) || identifier.isEmpty()) {
      throw new IllegalArgumentException("SQL identifier must be non-empty");
    }
    if (!STRICT.matcher(identifier).matches()) {
      throw new IllegalArgumentException("Unsafe SQL identifier: " + describe(identifier));
    }
    return identifier;
  }

  /** A schema-qualified table (schema optional); each part strictly quoted as a delimited identifier. */
  public static String qualified(String schema, String table, Dialect dialect) {
    // The table is quoted first, so its error is the one reported when both parts are bad. Schema
    // "s" with table "t" under BACKTICK gives `s`.`t`.
    String t = quote(table, dialect);
    // A null or empty schema means an unqualified name here, whereas quote itself rejects an empty
    // name.
    return ((schema == null) || schema.isEmpty()) ? t : (quote(schema, dialect) + "." + t);
  }

  /** Schema-qualified table (schema optional) with tolerant quoting of both parts. */
  public static String qualifiedAllowingSpecial(String schema, String table, Dialect dialect) {
    String t = quoteAllowingSpecial(table, dialect);
    return ((schema == null) || schema.isEmpty()) ? t : (quoteAllowingSpecial(schema, dialect) + "." + t);
  }

  /**
   * Wrap a table/schema part as a delimited identifier, accepting special characters — only control
   * characters, an empty part or a part longer than 256 characters is rejected.
   */
  public static String quoteAllowingSpecial(String identifier, Dialect dialect) {
    if ((identifier == null) || identifier.isEmpty()) {
      throw new IllegalArgumentException("SQL identifier must be non-empty");
    }
    // Length counts UTF-16 chars, so a supplementary character uses two of the 256.
    if (identifier.length() > 256) {
      throw new IllegalArgumentException("SQL identifier exceeds 256 characters: " + describe(identifier));
    }
    for (int i = 0; i < identifier.length(); i++) {
      char c = identifier.charAt(i);
      // No control character can appear in a legitimate identifier; rejecting them is the injection guard.
      if ((c == 0x00) || (c < 0x20) || (c == 0x7F)) {
        throw new IllegalArgumentException("Unsafe SQL identifier (control character): " + describe(identifier));
      }
    }
    return wrap(identifier, dialect);
  }

  /** Wrap {@code identifier} in the dialect's delimiters, doubling any embedded delimiter. */
  private static String wrap(String identifier, Dialect dialect) {
    char q = dialect.quoteChar;
    // The extra two chars are for the delimiters; each doubled quote makes the builder grow.
    StringBuilder sb = new StringBuilder(identifier.length() + 2);
    sb.append(q);
    for (int i = 0; i < identifier.length(); i++) {
      char c = identifier.charAt(i);
      // Doubling keeps the result a single identifier: under BACKTICK, a`b becomes `a``b`, so the
      // inner pair is read as a literal backtick and not as the end of the name.
      if (c == q) {
        sb.append(q);
      }
      sb.append(c);
    }
    sb.append(q);
    return sb.toString();
  }

  /** Rendering of a (possibly suspicious) identifier for error messages — truncated to 64 characters. */
  private static String describe(String identifier) {
    if (null == identifier) {
      return "<null>";
    }
    if (identifier.length() > 64) {
      // Only the first 64 characters are echoed, so a 300-character name renders as its prefix
      // followed by ...' (length=300).
      return "'" + identifier.substring(0, 64) + "...' (length=" + identifier.length() + ")";
    }
    return "'" + identifier + "'";
  }
}
