package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

/**
 * A condition on one column: comparator EQUAL (0) or LIKE (2), where "*" in the value matches
 * any run of characters.
 */
public class Criteria
{
    public static final int EQUAL = 0;
    public static final int LIKE = 2;

    private Column column;
    private Object value;
    private int comparator;

    public Criteria(Column column, Object value, int comparator)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Column getColumn()
    {
        return column;
    }

    /**
     * The SQL condition on the column, with one parameter for getSQLValue.
     */
    public String getSQLCondition()
    {
        return column.getColumnName() + (comparator == LIKE ? " LIKE ?" : " = ?");
    }

    public Object getSQLValue()
    {
        return comparator == LIKE ? ((String) value).replace("*", "%") : value;
    }

    public boolean matches(Row row)
    {
        Object rowValue = row.get(column.getColumnName());
        if (comparator != LIKE)
            return value.equals(rowValue);
        return rowValue != null && rowValue.toString().matches(java.util.regex.Pattern.quote((String) value).replace("*", "\\E.*\\Q"));
    }
}
