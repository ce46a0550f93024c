// Stand-in for the maker's persistence layer (query API): a condition on a column (comparators of
// QueryConstants; '*' is the wildcard of LIKE), or two conditions joined by AND / OR. A Criteria
// is never changed: and/or return a new one. The SQL form is made by SQLGenerator; matches()
// applies the same condition to a Row held in a DataObject.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.regex.Pattern;

public class Criteria {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value instanceof Collection ? ((Collection<?>) value).toArray() : boxed(value);
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    /** A primitive array (int[], long[]) as the Object[] the IN and NOT IN comparators take. */
    private static Object boxed(Object value) {
        if (value == null || !value.getClass().isArray() || value instanceof Object[]) {
            return value;
        }
        Object[] values = new Object[java.lang.reflect.Array.getLength(value)];
        for (int i = 0; i < values.length; i++) {
            values[i] = java.lang.reflect.Array.get(value, i);
        }
        return values;
    }

    private Criteria(Criteria leftCriteria, String operator, Criteria rightCriteria) {
        this.leftCriteria = leftCriteria;
        this.operator = operator;
        this.rightCriteria = rightCriteria;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, "OR", criteria);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** "AND" or "OR" for a joined criteria, null for a single condition. */
    public String getOperator() {
        return operator;
    }

    /** Whether the row satisfies this criteria; the column is looked up in the row by name. */
    public boolean matches(Row row) {
        if (operator != null) {
            boolean left = leftCriteria.matches(row);
            return "AND".equals(operator) ? left && rightCriteria.matches(row) : left || rightCriteria.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return any(actual, values, QueryConstants.EQUAL);
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return !any(actual, values, QueryConstants.EQUAL);
            case QueryConstants.NOT_LIKE:
                return !any(actual, values, QueryConstants.LIKE);
            case QueryConstants.NOT_CONTAINS:
                return !any(actual, values, QueryConstants.CONTAINS);
            default:
                return any(actual, values, comparator);
        }
    }

    private boolean any(Object actual, Object[] values, int cmp) {
        for (Object expected : values) {
            if (test(actual, expected, cmp)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object actual, Object expected, int cmp) {
        if (actual == null || expected == null) {
            return cmp == QueryConstants.EQUAL && actual == expected;
        }
        if (cmp == QueryConstants.EQUAL) {
            return compare(actual, expected) == 0;
        }
        String text = caseSensitive ? actual.toString() : actual.toString().toLowerCase();
        String pattern = caseSensitive ? expected.toString() : expected.toString().toLowerCase();
        switch (cmp) {
            case QueryConstants.LIKE:
                StringBuilder regex = new StringBuilder();
                for (String part : pattern.split("\\*", -1)) {
                    regex.append(Pattern.quote(part)).append(".*");
                }
                return Pattern.compile(regex.substring(0, regex.length() - 2), Pattern.DOTALL).matcher(text).matches();
            case QueryConstants.STARTS_WITH:
                return text.startsWith(pattern);
            case QueryConstants.CONTAINS:
                return text.contains(pattern);
            case QueryConstants.GREATER_EQUAL:
                return compare(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return compare(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return compare(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return compare(actual, expected) < 0;
            default:
                throw new IllegalArgumentException("Unknown comparator " + cmp);
        }
    }

    /** Numbers (and text that reads as one) compare by value, everything else as text. */
    private int compare(Object actual, Object expected) {
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        String x = actual.toString();
        String y = expected.toString();
        if (!caseSensitive || actual instanceof Boolean || expected instanceof Boolean) {
            return x.compareToIgnoreCase(y);
        }
        return x.compareTo(y);
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        }
        Object shown = value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value;
        return "(" + column + " <" + comparator + "> " + shown + (caseSensitive ? "" : " ignore-case") + ")";
    }
}
