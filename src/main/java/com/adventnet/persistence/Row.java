/*
 * Holds a row's values in a LinkedHashMap keyed by column name, filled at construction with every
 * column of the table definition MetaDataUtil returns. As a result, iteration, toString and
 * getPKValues follow the definition's order. set accepts only those columns. equals and hashCode
 * use the table name and all values, while lookups by key elsewhere use getPKValues.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a table: a value for each column of its definition, null until set. Two rows are
 * equal when they are of the same table and hold equal values.
 */
public class Row
{
    private String tableName;
    private TableDefinition td;
    private Map values = new LinkedHashMap();

    public Row(String tableName) throws MetaDataException
    {
        td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null)
            throw new MetaDataException("Unknown table " + tableName);
        // The stored name comes from the definition rather than the argument, so rows built from
        // differently spelled names still compare by the definition's name.
        this.tableName = td.getTableName();
        for (Object cd : td.getColumnList())
            values.put(((ColumnDefinition) cd).getColumnName(), null);
    }

    public String getTableName()
    {
        return tableName;
    }

    public TableDefinition getTableDefinition()
    {
        return td;
    }

    public Object get(String columnName)
    {
        return values.get(columnName);
    }

    public void set(String columnName, Object value)
    {
        // The check is containsKey, not a null check, because every column is present with null
        // until it is set; an unknown column throws instead of growing the map.
        if (!values.containsKey(columnName))
            throw new IllegalArgumentException("Unknown column " + tableName + "." + columnName);
        values.put(columnName, value);
    }

    public List getPKValues()
    {
        List pk = new ArrayList();
        // Values follow the order the definition lists its key columns; for key ID the result is
        // [value of ID], which is [null] while unset.
        for (Object column : td.getPrimaryKey())
            pk.add(values.get(column));
        return pk;
    }

    public boolean equals(Object other)
    {
        return other instanceof Row && tableName.equals(((Row) other).tableName) && values.equals(((Row) other).values);
    }

    public int hashCode()
    {
        // Built from the same two parts as equals, so equal rows hash alike; both change when a
        // value is set, so a Row should not be changed while it sits in a hash set.
        return tableName.hashCode() ^ values.hashCode();
    }

    public String toString()
    {
        return tableName + values;
    }
}
