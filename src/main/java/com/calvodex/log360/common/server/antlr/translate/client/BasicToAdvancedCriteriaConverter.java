/*
 * Parse tree listener that builds nested criteria JSON from a parsed basic query. Four fields are
 * shared across callbacks: the caller's queryObject, one group, the crit array of leaf criteria,
 * and criteria, the leaf now being filled. enterQuery sets AND logic on the top level and the
 * group. enterExpression puts AND or OR on the current leaf, and enterRegCriteria fills that leaf,
 * appends it to crit and starts a new one. exitQuery nests crit in the group and the group in
 * queryObject, giving {isArr:true, logic:111, crit:[{isArr:true, logic:111, crit:[leaves...]}]}.
 */
package com.calvodex.log360.common.server.antlr.translate.client;

import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryBaseListener;
import com.calvodex.log360.common.server.antlr.auto.searchquery.SearchQueryParser;
import com.calvodex.log360.common.server.exception.CustomAntlrException;
import com.calvodex.log360.common.server.exception.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.antlr.v4.runtime.tree.ParseTree;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search query listener that builds an advanced criteria object from a
 * basic search query.
 */
public class BasicToAdvancedCriteriaConverter extends SearchQueryBaseListener {

    /**
     * Owned by the caller; this listener only adds keys to it.
     */
    private JSONObject queryObject;
    private JSONObject group;
    private JSONArray crit;
    /**
     * Leaf being built; enterExpression may set its logic before enterRegCriteria adds the other
     * keys and appends it.
     */
    private JSONObject criteria;
    /**
     * Codes written as "condi"; the keyed branch of enterRegCriteria looks up the comparator text
     * or the wildcard name it chooses.
     */
    private static final HashMap<String, Integer> CONDITIONAL_OPERATOR_MAPPING
            = new HashMap<String, Integer>() {
                {
                    put("=", 1);
                    put("!=", 2);
                    put("STARTS_WITH", 3);
                    put("CONTAINS", 4);
                    put("NOT_STARTS", 8);
                    put("NOT_CONTAINS", 9);
                    put("<", 11);
                    put(">", 12);
                    put("ENDS_WITH", 15);
                    put("NOT_ENDS", 16);

                }
            };

    /**
     * Codes written as "type", chosen by getType or fixed to TEXT for bare values.
     */
    private static final HashMap<String, Integer> TYPE_OPERATOR_MAPPING
            = new HashMap<String, Integer>() {
                {
                    put("NUMBER", 101);
                    put("TEXT", 102);
                    put("SELECT", 103);
                }
            };

    /**
     * Codes written as "logic"; the top level and the group always use AND (111).
     */
    private static final HashMap<String, Integer> EXPRESSION_OPERATOR_MAPPING
            = new HashMap<String, Integer>() {
                {
                    put("AND", 111);
                    put("OR", 100);

                }
            };

    //Fields which use TYPE_OPERATOR 103:
    private static final ArrayList<String> ALL_TYPE_FIELDS = new ArrayList<>(Arrays.asList("SEVERITY", "FACILITY"));
    private static final ArrayList<String> ALL_NUMERIC_FIELDS = new ArrayList<>();//Currently empty.

    public BasicToAdvancedCriteriaConverter(JSONObject queryObject) {
        this.queryObject = queryObject;
        this.group = new JSONObject();
        this.crit = new JSONArray();
        this.criteria = new JSONObject();
    }

    @Override
    public void enterQuery(SearchQueryParser.QueryContext ctx) {
        try {
            this.queryObject.put("isArr", true);
            // Both the outer object and the single group are fixed to AND; only leaves carry OR.
            this.queryObject.put("logic", EXPRESSION_OPERATOR_MAPPING.get("AND"));
            this.group.put("isArr", true);
            this.group.put("logic", EXPRESSION_OPERATOR_MAPPING.get("AND"));
            this.criteria = new JSONObject();
            this.criteria.put("isArr", false);
        } catch (JSONException e) {
            throw new CustomAntlrException(ErrorCode.A101,e);
        }
    }

    /**
     * Finds this expression among its parent's children, then takes the nearest
     * earlier AND/OR sibling, case-insensitive. An expression with no such sibling, such as the
     * first one, leaves logic unset.
     */
    @Override
    public void enterExpression(SearchQueryParser.ExpressionContext ctx) {
        try {
            // Siblings are compared by identity, so this expression's own position is found before
            // looking back.
            Object[] x = ctx.getParent().children.toArray();
            for (int i = 0; i < x.length; i++) {

                ParseTree y = (ParseTree) x[i];

                if (y == ctx) {
                    int index = i;
                    // The nearest preceding AND/OR sibling sets the logic of this expression
                    for (int j = index - 1; j >= 0; j--) {
                        ParseTree z = (ParseTree) x[j];
                        // Text is upper-cased and trimmed, so "and", "Or " and "OR" all match;
                        // other siblings are skipped.
                        if (EXPRESSION_OPERATOR_MAPPING.containsKey(z.getText().toUpperCase().trim())) {
                            this.criteria.put("logic", EXPRESSION_OPERATOR_MAPPING.get(z.getText().toUpperCase().trim()));
                            return;
                        }

                    }
                }
            }
        } catch (JSONException e) {
            throw new CustomAntlrException(ErrorCode.A101,e);
        }
    }

    @Override
    public void enterRegCriteria(SearchQueryParser.RegCriteriaContext ctx) {
        try {
            // Without a key and comparator the query is a bare value (defaultValue); otherwise
            // key, comparator and value are read.
            SearchQueryParser.DefaultValueContext d = ctx.defaultValue();
            if(d == null){
            String field = ctx.key().getText();
            String comparator = ctx.comparator().getText().trim();
            String value = ctx.value().getText().replaceAll("\"", ""); // Quotes removed
            // A leading '*' means the text must match the value's end, hence ENDS_WITH; a trailing
            // '*' means STARTS_WITH.
            boolean endsWith = value.startsWith("*");
            boolean startsWith = value.endsWith("*");
            boolean not = comparator.contains("!");
            // Comparator wildcard logic handling
            if (startsWith && endsWith && value.length() > 1) {
                comparator = (not) ? "NOT_CONTAINS" : "CONTAINS";
                value = value.substring(1, value.length() - 1);// Removing first and last characters ('*', in this)
            } else if (startsWith) {
                comparator = (not) ? "NOT_STARTS" : "STARTS_WITH";
                value = value.substring(0, value.length() - 1);// Removing last character		
            } else if (endsWith) {
                comparator = (not) ? "NOT_ENDS" : "ENDS_WITH";
                value = value.substring(1); // Removing first character("*")	
            }

            JSONObject title = new JSONObject();
            title.put("string", field);
            // The title keeps the field as typed, while the key has every '*' removed.
            criteria.put("key", field.replace("*", "")); // wildcards are stripped from the key
            criteria.put("title", title);
            criteria.put("condi", CONDITIONAL_OPERATOR_MAPPING.get(comparator));
            // Type is looked up on the raw field text, so case and any '*' affect the match.
            criteria.put("type", getType(field));
            criteria.put("value", value);
            }else{
                // A bare value searches MESSAGE with CONTAINS (4) as TEXT (102); its text is kept
                // as written, quotes and '*' included.
                JSONObject title = new JSONObject();
                title.put("string", "MESSAGE");
                criteria.put("key", "MESSAGE");
                criteria.put("title", title);
                criteria.put("condi", CONDITIONAL_OPERATOR_MAPPING.get("CONTAINS"));
                criteria.put("type", TYPE_OPERATOR_MAPPING.get("TEXT"));
                criteria.put("value", ctx.defaultValue().getText());
            }
            // Appending and then starting a fresh leaf ensures that the logic set by the next
            // enterExpression lands on the next criterion.
            this.crit.put(criteria);
            this.criteria = new JSONObject();
            this.criteria.put("isArr", false);
           

        } catch (JSONException e) {
            throw new CustomAntlrException(ErrorCode.A101,e);
        }
    }

    @Override
    public void exitQuery(SearchQueryParser.QueryContext ctx) {
        try {
            // All leaves go into the one group, which becomes the only element of the top-level
            // crit.
            this.group.put("crit", this.crit);
            this.queryObject.put("crit", new JSONArray().put(this.group));
        } catch (JSONException e) {
            throw new CustomAntlrException(ErrorCode.A101,e);
        }
    }

    /**
     * Numeric fields are checked first, so a field in both lists would get NUMBER (101); SEVERITY
     * and FACILITY give SELECT (103) and any other field TEXT (102).
     */
    private int getType(String field) {
        if (ALL_NUMERIC_FIELDS.contains(field)) {
            return (TYPE_OPERATOR_MAPPING.get("NUMBER"));
        } else if (ALL_TYPE_FIELDS.contains(field)) {
            return (TYPE_OPERATOR_MAPPING.get("SELECT"));
        } else {
            return (TYPE_OPERATOR_MAPPING.get("TEXT"));
        }
    }

}
