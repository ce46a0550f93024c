package com.calvodex.log360.common.server.antlr.translate.searchquery;

import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryBaseListener;
import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryLexer;
import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryParser;
import com.calvodex.log360.common.server.antlr.parser.SyntaxErrorListener;

import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/*
 * This class translates search query syntax to the target query syntax
 * (Zoho Logs for cloud deployments, lucene otherwise)
 */
public class SearchQueryTranslator {

  /**
   * setDeploymentType must run before translate. Only the exact, case-sensitive value CLOUD
   * selects Zoho Logs output, and anything else gives Lucene.
   */
  private static String deploymentType;

  public static void setDeploymentType(String depType) {
    deploymentType = depType;
  }

  private static final Logger LOGGER = Logger.getLogger(SearchQueryTranslator.class.getName());

  /*
   * Transforms the search query string to the target query syntax
   *
   * @param query user defined query
   * @param logType type of log
   * @param hostTypes host types list for translating host types specific keys
   */
  public static String translate(
      String query, String logType, TreeSet<String> hostTypes, List<String> unixLikeHostTypes)
      throws Exception {
    LOGGER.log(Level.FINEST, "Query before translation:{0}", query);
    final StringBuilder translatedQuery = new StringBuilder();
    final SearchQueryBaseListener listener;
    // If no deployment type was set, this throws NullPointerException.
    if (deploymentType.equals("CLOUD")) {
      listener = new ZohoLogsQuery(translatedQuery);
    } else {
      listener = new LuceneQuery(translatedQuery, logType, hostTypes, unixLikeHostTypes);
    }
    CharStream charStream = CharStreams.fromString(query);
    SearchQueryLexer lexer = new SearchQueryLexer(charStream);
    CommonTokenStream tokens = new CommonTokenStream(lexer);
    SearchQueryParser parser = new SearchQueryParser(tokens);
    SyntaxErrorListener errorListener = new SyntaxErrorListener();
    // Errors from the parse are collected here so they can be raised together below.
    parser.addErrorListener(errorListener);
    SearchQueryParser.QueryContext context = parser.query();
    String syntaxErrors = errorListener.toString();
    // Any syntax error stops the method before the walk, so no partial translation is returned.
    // The exception message is the listener's text.
    if (!syntaxErrors.isEmpty()) {
      throw new Exception(syntaxErrors);
    }
    // This walk does the job
    ParseTreeWalker.DEFAULT.walk(listener, context);
    LOGGER.log(Level.FINEST, "Query after translation:{0}", translatedQuery.toString());
    return translatedQuery.toString();
  }
}
