/*
 * Translates one query into the two dialects picked by the translator's static deployment type: a
 * quoted logs-query form for CLOUD and a field:value Lucene form for ONPREMISE. The query mixes
 * grouping, equality, a wildcard inequality, an inclusive range, a quoted phrase and a comparison.
 * A single string compare therefore pins each dialect's rule for every one of them.
 */
package com.calvodex.log360.common.server.antlr.translate.searchquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SearchQueryTranslatorTest {

    private static final String QUERY = "(host = web01 OR host != *web*) AND eventid = [4624 TO 4634] AND message = \"logon failed\" AND severity > 3";

    @AfterEach
    void resetDeploymentType() {
        // The deployment type is static state, so it is cleared after every test to keep one
        // test's choice out of the next.
        SearchQueryTranslator.setDeploymentType(null);
    }

    private static String translate(String deploymentType, String query) throws Exception {
        SearchQueryTranslator.setDeploymentType(deploymentType);
        return SearchQueryTranslator.translate(query, "windows", new TreeSet<>(), new ArrayList<>());
    }

    @Test
    void cloudTranslationWritesTheLogsQuery() throws Exception {
        // For CLOUD, bare values get double quotes (3 becomes "3") and the range becomes a
        // parenthesised pair of >= and <= conditions.
        assertEquals("(host = \"web01\" OR host like \"*web*\") AND ( eventid >= 4624 and eventid <= 4634 ) AND message = \"logon failed\" AND severity > \"3\"",
                translate("CLOUD", QUERY));
    }

    @Test
    void onPremisesTranslationWritesLuceneSyntax() throws Exception {
        // For ONPREMISE, != turns into NOT before the field, the range keeps its bracket form and
        // > is written after the colon.
        assertEquals("(host:web01 OR NOT host:*web*) AND eventid:[4624 TO 4634] AND message:\"logon failed\" AND severity:>3",
                translate("ONPREMISE", QUERY));
    }

    @Test
    void syntaxErrorStopsTheTranslation() {
        // The unclosed parenthesis makes the parser fail, and the message starts with the position
        // of the error.
        Exception error = assertThrows(Exception.class, () -> translate("CLOUD", "host = (web01"));
        assertTrue(error.getMessage().startsWith("line 1:"), error.getMessage());
    }
}
