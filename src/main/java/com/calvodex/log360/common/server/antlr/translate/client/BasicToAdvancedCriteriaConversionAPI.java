/*
 * Turns a basic search query string into a criteria JSON object. The text goes through the
 * generated lexer, token stream and parser, and a syntax error listener is attached before parsing
 * starts. The parse tree is walked with a converter only when no errors were reported. The
 * converter writes into the same JSONObject that is returned.
 */
package com.calvodex.log360.common.server.antlr.translate.client;

import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryBaseListener;
import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryLexer;
import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryParser;
import com.calvodex.log360.common.server.antlr.parser.SyntaxErrorListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.json.JSONObject;

/**
 *
 * Converts a basic search query into an advanced criteria object.
 *
 */
public class BasicToAdvancedCriteriaConversionAPI {

    private static final Logger LOGGER = Logger.getLogger(BasicToAdvancedCriteriaConversionAPI.class.getName());
    
    /**
     * The input query converted into single object and returned.
     */
    public static JSONObject convert(String query) throws Exception {
        LOGGER.log(Level.FINEST, "Query before convertion:{0}", query);
        JSONObject queryObject = new JSONObject();
        SearchQueryBaseListener listener = new BasicToAdvancedCriteriaConverter(queryObject);
        CharStream charStream = CharStreams.fromString(query);
        SearchQueryLexer lexer = new SearchQueryLexer(charStream);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        SearchQueryParser parser = new SearchQueryParser(tokens);
        SyntaxErrorListener errorListener = new SyntaxErrorListener();
        // The listener must be added before parser.query() runs, or errors from this parse would
        // not reach it.
        parser.addErrorListener(errorListener);
        SearchQueryParser.QueryContext context = parser.query();
        // An empty error text means a clean parse; otherwise the collected text becomes the
        // exception message and no conversion is attempted.
        String syntaxErrors = errorListener.toString();
        if (!syntaxErrors.isEmpty()) {
            throw new Exception(syntaxErrors);
        }
        // The walk fires the converter's enter and exit callbacks, which fill queryObject in
        // place.
        ParseTreeWalker.DEFAULT.walk(listener, context);
        LOGGER.log(Level.FINEST, "Query after convertion:{0}", queryObject.toString());
        return queryObject;
    }
    
}
