/*
 * Maps each encoded source column of one table to a unique clean destination name, and answers
 * lookups from several name forms. build cleans every column with TabUtils.cleanEncodedForName,
 * optionally renames the result, and runs assignNames to make the names distinct. It then indexes
 * the outcome two ways for destFor. The instance never changes after build. dedup reuses the same
 * resolve step for plain name lists, without a reserved set.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.util.TabUtils;
import com.elnenia.flow.xlingest.util.XLIngestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * ONE registry for a table's encoded→clean column-name mapping, built from one set of transforms so that
 * every path mapping encoded columns to destination names agrees.
 *
 * <p>Disambiguation: a column whose OWN clean name is free claims it; only a genuine collision is suffixed
 * {@code _1.._MAX_SUFFIX}, skipping any suffixed name that is another column's clean name. Names are
 * compared case-insensitively.
 */
public final class ColumnNameMap {

  /** Highest disambiguation suffix tried before the table is declared unmappable. */
  public static final int MAX_SUFFIX = 99;

  // Parallel to the input list; destNames.get(i) is the clean destination of colNames.get(i).
  private final List<String> destNames;
  // encoded col name -> clean destination; first occurrence wins.
  private final Map<String, String> byEncoded;
  // cleanEncoded(col) -> clean destination; first occurrence wins.
  private final Map<String, String> byCanonical;

  private ColumnNameMap(List<String> destNames, Map<String, String> byEncoded, Map<String, String> byCanonical) {
    this.destNames = destNames;
    this.byEncoded = byEncoded;
    this.byCanonical = byCanonical;
  }

  /**
   * Build the mapping. {@code reservedRenamer} is applied to each cleaned name; pass {@code null} to keep
   * the cleaned names as they are.
   */
  public static ColumnNameMap build(List<String> colNames, UnaryOperator<String> reservedRenamer,
      String table) {
    List<String> bases = new ArrayList<>(colNames.size());
    for (String col : colNames) {
      String base = TabUtils.cleanEncodedForName(col);
      // The renamer's output becomes the base that is used both for the ownership test and for
      // collision checks.
      bases.add((reservedRenamer == null) ? base : reservedRenamer.apply(base));
    }
    List<String> dest = assignNames(bases, colNames, table);
    Map<String, String> byEncoded = new HashMap<>();
    Map<String, String> byCanonical = new HashMap<>();
    for (int i = 0; i < colNames.size(); i++) {
      String col = colNames.get(i);
      // putFirst keeps the first column's destination when two encoded names differ only in case
      // or clean to the same form. Later duplicates are then reachable only by position through
      // destAt.
      putFirst(byEncoded, key(col), dest.get(i));
      putFirst(byCanonical, key(TabUtils.cleanEncodedForName(col)), dest.get(i));
    }
    return new ColumnNameMap(dest, byEncoded, byCanonical);
  }

  /**
   * Assign non-colliding names. Pass 1 places every column whose base is its own decoded name. Pass 2 then
   * gives each remaining column — in order — its base or the next suffix free of both placed columns
   * ({@code used}) and the bases of all columns ({@code claimed}).
   */
  private static List<String> assignNames(List<String> bases, List<String> colNames, String table) {
    List<String> out = new ArrayList<>(bases.size());
    Set<String> claimed = new HashSet<>();
    for (int i = 0; i < bases.size(); i++) {
      out.add(null);
      // claimed holds every base before anything is placed, so a suffix equal to another column's
      // base is skipped even if that column is placed later.
      claimed.add(key(bases.get(i)));
    }
    Set<String> used = new HashSet<>();
    // Pass 1: reserve each column's own clean name for the column that owns it.
    for (int i = 0; i < bases.size(); i++) {
      // If column X cleans to base B but does not decode to B, while column Y decodes to B, then Y
      // gets B in pass 1 and X gets B_1 in pass 2, even when X comes first.
      if (isOwnName(colNames.get(i), bases.get(i))) {
        out.set(i, resolve(bases.get(i), used, claimed, table));
      }
    }
    // Pass 2: the remaining columns take their base or the next free suffix.
    for (int i = 0; i < bases.size(); i++) {
      if (out.get(i) == null) {
        out.set(i, resolve(bases.get(i), used, claimed, table));
      }
    }
    return out;
  }

  // True when the decoded column name equals its base (case-insensitively), i.e. it owns that clean name.
  private static boolean isOwnName(String encodedCol, String base) {
    return key(ConfigTabList.decode(encodedCol)).equals(key(base));
  }

  /**
   * De-duplicate names case-insensitively. Returns a list parallel to the input; identical inputs get
   * identical outputs.
   */
  public static List<String> dedup(List<String> names, String context) {
    List<String> out = new ArrayList<>(names.size());
    Set<String> used = new HashSet<>();
    for (String name : names) {
      // A null reserved set means only earlier outputs block a suffix. For example,
      // ["a","A","a_1"] gives "a", "A_1" and then "a_1_1", because "A_1" already holds the key
      // A_1.
      out.add(resolve(name, used, null, context));
    }
    return out;
  }

  // Resolve ONE name's final destination given the names already placed in `used` and, optionally, the names
  // `reserved` for other columns: a name not yet used is taken as-is; otherwise the first `name_N`
  // (N in 1.._MAX_SUFFIX) that is neither used nor reserved; past that the column cannot be made distinct.
  private static String resolve(String name, Set<String> used, Set<String> reserved, String table) {
    String candidate = name;
    // Checks go through key, so "Id" counts as taken once "ID" has been placed.
    if (used.contains(key(candidate))) {
      candidate = null;
      for (int i = 1; i <= MAX_SUFFIX; i++) {
        // The suffix is appended to the name as given, so the stem keeps its case: "Name" becomes
        // "Name_1".
        String suffixed = name + "_" + i;
        if (!used.contains(key(suffixed)) && ((reserved == null) || !reserved.contains(key(suffixed)))) {
          candidate = suffixed;
          break;
        }
      }
      // Getting here means all MAX_SUFFIX suffixes were used or reserved, and building fails
      // instead of emitting a duplicate name.
      if (candidate == null) {
        throw new XLIngestException(ErrorCode.CNM01.format("column '" + name + "' in table " + table
            + " collides with another column after name cleaning and suffixes _1.._" + MAX_SUFFIX
            + " are all taken; rename one at the source."));
      }
    }
    // Recording the key is what makes later calls sharing this used set treat the name as taken.
    used.add(key(candidate));
    return candidate;
  }

  /** The clean destinations, one per input column, in input order. */
  public List<String> destNames() {
    return destNames;
  }

  public int size() {
    return destNames.size();
  }

  public String destAt(int inx) {
    return destNames.get(inx);
  }

  /**
   * Look up by an encoded or plain name: first as an encoded name, then as a plain name encoded with
   * {@link ConfigTabList#encode}, then by its {@link TabUtils#cleanEncodedForName} form; case-insensitive
   * throughout. Returns null when the column is not in this table.
   */
  public String destFor(String col) {
    if (col == null) {
      return null;
    }
    // The order matters: an exact encoded hit beats the encode(col) form, which beats the cleaned
    // form. The cleaned form comes last because several columns can share it and byCanonical keeps
    // only the first.
    String dest = byEncoded.get(key(col));
    if (dest == null) {
      dest = byEncoded.get(key(ConfigTabList.encode(col)));
    }
    if (dest == null) {
      dest = byCanonical.get(key(TabUtils.cleanEncodedForName(col)));
    }
    return dest;
  }

  private static void putFirst(Map<String, String> map, String k, String v) {
    if (!map.containsKey(k)) {
      map.put(k, v);
    }
  }

  // Case-insensitive key: names differing only in case collapse to one entry.
  private static String key(String s) {
    // A null name keys as the empty string rather than throwing.
    return (s == null) ? "" : s.toUpperCase();
  }
}
