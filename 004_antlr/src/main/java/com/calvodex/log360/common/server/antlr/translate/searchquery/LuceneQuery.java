package com.calvodex.log360.common.server.antlr.translate.searchquery;

import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryBaseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class LuceneQuery extends SearchQueryBaseListener {

  private TreeSet<String> hostTypesCollection;
  private List<String> unixLikeHostTypes;

  /**
   * These are fixed-size lists, so adding or removing an entry throws
   * UnsupportedOperationException.
   */
  private static List<String> lowerWinSeverities =
      Arrays.asList("error", "warning", "information", "success", "failure");
  private static List<String> lowerSysSeverities =
      Arrays.asList(
          "emergency", "alert", "critical", "error", "warning", "notice", "information", "debug");

  /**
   * Maps lowercase severity names to codes kept as strings. It is filled once, when the class
   * loads.
   */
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
   * Static, so every instance shares it, and each constructor call points it at the newest builder
   * passed in.
   */
  public static StringBuilder query;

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
}
