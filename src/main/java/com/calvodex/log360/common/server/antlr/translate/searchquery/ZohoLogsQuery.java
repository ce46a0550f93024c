/*
 * Turns a parsed search query into an infix query string, appending to the caller's builder as the
 * tree walker enters each node. A criterion comes out as key, comparator and value, and a value
 * containing * or ? changes the comparator to like. Values are double-quoted unless the key is
 * eventid. Keyless text searches message with contains or like, and a range becomes a pair of >=
 * and <= tests joined by and.
 */
package com.calvodex.log360.common.server.antlr.translate.searchquery;

import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryBaseListener;
import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ZohoLogsQuery extends SearchQueryBaseListener {

  private static final String MESSAGE = "message";
  private static final String EVENT_ID = "eventid";
  private static final String LIKE = " like ";
  private static final String CONTAINS = " contains ";
  private static final String WS = " ";

  private static final Set<String> NUM_FIELDS =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(EVENT_ID)));

  private StringBuilder query;

  public ZohoLogsQuery(StringBuilder query) {
    this.query = query;
  }

  @Override
  public void enterRangeCriteria(SearchQueryParser.RangeCriteriaContext ctx) {
    final String key = ctx.rangeKey().getText();
    final SearchQueryParser.RangeBoundContext lowerBoundContext = ctx.rangeBound(0);
    final SearchQueryParser.RangeBoundContext upperBoundContext = ctx.rangeBound(1);
    final String lowerBound;
    final String upperBound;
    // add quotes for non integer values
    if (lowerBoundContext.NUMS() != null || lowerBoundContext.DOUBLE_QUOTED_VALUE() != null) {
      lowerBound = lowerBoundContext.getText();
      upperBound = upperBoundContext.getText();
    } else {
      lowerBound = "\"" + lowerBoundContext.getText() + "\"";
      upperBound = "\"" + upperBoundContext.getText() + "\"";
    }
    // append range query
    query.append("( ");
    // E.g. time from a to b gives ( time >= "a" and time <= "b" ).
    query.append(key).append(" >= ").append(lowerBound);
    query.append(" and ");
    query.append(key).append(" <= ").append(upperBound);
    query.append(" )");
  }

  @Override
  public void enterKey(SearchQueryParser.KeyContext ctx) {
    query.append(ctx.getText().toLowerCase());
  }

  @Override
  public void enterComparator(SearchQueryParser.ComparatorContext ctx) {
    // Child 2 of the criterion is its value, read ahead so that a wildcard value such as web*
    // swaps the comparator for like.
    final String value = ctx.getParent().getChild(2).getText();
    query.append(getComparator(value, ctx.getText()));
  }

  @Override
  public void enterUnQuotedValue(SearchQueryParser.UnQuotedValueContext ctx) {
    // The grandparent's first child is the criterion's key; for eventid = 4624 the value stays
    // 4624, while host = web gives "web".
    final String del =
        NUM_FIELDS.contains(
                ctx.getParent().getParent().getChild(0).getText().toLowerCase()) /*value key*/
            ? ""
            : "\"";
    query.append(del).append(ctx.getText()).append(del);
  }

  @Override
  public void enterQuotedValue(SearchQueryParser.QuotedValueContext ctx) {
    query.append(ctx.getText());
  }

  @Override
  public void enterOperator(SearchQueryParser.OperatorContext ctx) {
    query.append(ctx.getText());
  }

  @Override
  public void enterDefaultQuotedValue(SearchQueryParser.DefaultQuotedValueContext ctx) {
    final String value = ctx.getText();
    // A quoted phrase keeps its own quotes and is compared to message with contains, or with like
    // when it holds * or ?.
    query.append(MESSAGE).append(WS).append(getComparator(value, CONTAINS)).append(WS).append(value);
  }

  @Override
  public void enterDefaultUnQuotedValue(SearchQueryParser.DefaultUnQuotedValueContext ctx) {
    final String value = ctx.getText();
    // Bare text is wrapped in quotes and compared to message the same way, so err* uses like.
    query.append(MESSAGE)
        .append(WS)
        .append(getComparator(value, CONTAINS))
        .append(WS)
        .append("\"")
        .append(ctx.getText())
        .append("\"");
  }

  @Override
  public void enterLeftPar(SearchQueryParser.LeftParContext ctx) {
    query.append(ctx.getText());
  }

  @Override
  public void enterRightPar(SearchQueryParser.RightParContext ctx) {
    query.append(ctx.getText());
  }

  private String getComparator(String value, String defaultComp) {
    // Either wildcard anywhere in the value, quoted or not, selects like; otherwise the caller's
    // comparator is kept as is.
    if (value.contains("*") || value.contains("?")) {
      return LIKE;
    } else {
      return defaultComp;
    }
  }
}
