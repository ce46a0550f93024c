/*
 * Turns a parsed search query into a Lucene query string, appending to the caller's builder as the
 * tree walker enters each node, so the output follows the input's order. In a key-value criterion
 * the key writes "key:" (with NOT in front for !=), the comparator adds only < or >, and the value
 * is appended escaped, with severity names normalised. The isSeverity flag ties these calls
 * together: enterKey sets it, the value handlers read it, and exitRegCriteria clears it, so it
 * holds within one criterion only.
 */
package com.calvodex.log360.common.server.antlr.translate.searchquery;

import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryBaseListener;
import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class LuceneQuery extends SearchQueryBaseListener {

  private static final String MESSAGE = "message";
  private static final String SEVERITY = "severity";
  /** Characters that mean something in Lucene query syntax; '*' and '?' stay wildcards. */
  private static final String SPECIAL_CHARS = "+-&|!(){}[]^\"~:\\/";

  private TreeSet<String> hostTypesCollection;
  private List<String> unixLikeHostTypes;

  private static List<String> lowerWinSeverities =
      Arrays.asList("error", "warning", "information", "success", "failure");
  private static List<String> lowerSysSeverities =
      Arrays.asList(
          "emergency", "alert", "critical", "error", "warning", "notice", "information", "debug");

  private static HashMap<String, String> ibmAS400Severities = new HashMap<>();

  static {
    ibmAS400Severities.put("escape", "2");
    ibmAS400Severities.put("diagnostic", "3");
    ibmAS400Severities.put("inquiry", "5");
    ibmAS400Severities.put("request", "7");
  }

  private boolean isSeverity = false; //setting state whether current key is severity
  private String logType;

  /**
   * Each instance keeps its own builder, the one passed to its constructor.
   */
  public StringBuilder query;

  public LuceneQuery(
      final StringBuilder convertedQuery,
      String logtype,
      TreeSet<String> hostTypes,
      List<String> unixHostTypes) {
    query = convertedQuery;
    hostTypesCollection = hostTypes;
    logType = logtype;
    unixLikeHostTypes = unixHostTypes;
  }

  @Override
  public void enterRangeCriteria(SearchQueryParser.RangeCriteriaContext ctx) {
    // The key is lowercased and the two bounds are joined with TO, e.g. EventId from 10 to 20
    // gives eventid:[10 TO 20].
    query.append(ctx.rangeKey().getText().toLowerCase()).append(":[");
    query.append(getBound(ctx.rangeBound(0))).append(" TO ").append(getBound(ctx.rangeBound(1)));
    query.append("]");
  }

  @Override
  public void enterKey(SearchQueryParser.KeyContext ctx) {
    final String key = ctx.getText().toLowerCase();
    // Set for each criterion, so a value under another key is not treated as a severity.
    isSeverity = SEVERITY.equals(key);
    // != excludes the logs that match key:value
    if (((SearchQueryParser.RegCriteriaContext) ctx.getParent()).comparator().getText().trim().equals("!=")) {
      query.append("NOT ");
    }
    query.append(key).append(':');
  }

  @Override
  public void enterComparator(SearchQueryParser.ComparatorContext ctx) {
    final String comparator = ctx.getText().trim();
    // Equality and inequality write nothing here, since enterKey already wrote ':' and any NOT; so
    // level > 5 becomes level:>5.
    if (comparator.equals("<") || comparator.equals(">")) {
      query.append(comparator);
    }
  }

  @Override
  public void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx) {
    final String value = ctx.getText();
    // The quotes are stripped before the lookup and put back afterwards, so "Error" under severity
    // becomes "error"; other quoted values go out unchanged and unescaped.
    query.append(isSeverity ? "\"" + getSeverity(value.substring(1, value.length() - 1)) + "\"" : value);
  }

  @Override
  public void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx) {
    // Severity normalising runs before escaping, so an AS400 name is turned into its code first
    // and then passes through escape unchanged.
    query.append(escape(isSeverity ? getSeverity(ctx.getText()) : ctx.getText()));
  }

  @Override
  public void exitRegCriteria(SearchQueryParser.RegCriteriaContext ctx) {
    isSeverity = false;
  }

  @Override
  public void enterOperator(SearchQueryParser.OperatorContext ctx) {
    // Lucene takes its operators in capitals only
    query.append(' ').append(ctx.getText().trim().toUpperCase()).append(' ');
  }

  @Override
  public void enterDefaultQuotedValue(SearchQueryParser.DefaultQuotedValueContext ctx) {
    // Text with no key searches message, "disk full" gives message:"disk full"
    query.append(MESSAGE).append(':').append(ctx.getText());
  }

  @Override
  public void enterDefaultUnQuotedValue(SearchQueryParser.DefaultUnQuotedValueContext ctx) {
    query.append(MESSAGE).append(':').append(escape(ctx.getText()));
  }

  @Override
  public void enterLeftPar(SearchQueryParser.LeftParContext ctx) {
    query.append(ctx.getText());
  }

  @Override
  public void enterRightPar(SearchQueryParser.RightParContext ctx) {
    query.append(ctx.getText());
  }

  private String getBound(SearchQueryParser.RangeBoundContext ctx) {
    // Numbers and quoted text are taken as written; any other bound is escaped, so a/b becomes
    // a\/b.
    return ctx.NUMS() != null || ctx.DOUBLE_QUOTED_VALUE() != null ? ctx.getText() : escape(ctx.getText());
  }

  /**
   * Severity names are stored in lowercase, and the IBM AS400 ones as their codes. Any other value
   * stays as typed.
   */
  private String getSeverity(String value) {
    final String lower = value.toLowerCase();
    // The AS400 map is checked first, so Escape returns 2; WARNING returns warning from the other
    // lists, and unknown text such as Foo comes back with its case kept.
    if (ibmAS400Severities.containsKey(lower)) {
      return ibmAS400Severities.get(lower);
    }
    return lowerWinSeverities.contains(lower) || lowerSysSeverities.contains(lower) ? lower : value;
  }

  private String escape(String value) {
    final StringBuilder escaped = new StringBuilder();
    // Each special character gets one backslash in front, e.g. a:b-c becomes a\:b\-c, while '*'
    // and '?' pass through.
    for (char c : value.toCharArray()) {
      if (SPECIAL_CHARS.indexOf(c) >= 0) {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }
}
