package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

/**
 * Rows of one or more tables together with the operations done on them. A row is found by its
 * table and primary key values.
 */
public interface DataObject extends Cloneable
{
    void addRow(Row row);

    /** Replaces the row with the same primary key, or adds it when there is none. */
    void updateRow(Row row);

    void deleteRow(Row row);

    /** The first row of the table, or null. */
    Row getRow(String tableName);

    /** The row of the table whose primary key equals the given row's, or null. */
    Row getRow(String tableName, Row row);

    Row findRow(Row row);

    /** The rows of the table in the order they were added; a null table gives every row. */
    Iterator getRows(String tableName);

    Iterator getRows(String tableName, Criteria criteria);

    Object clone();
}
