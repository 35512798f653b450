/*
 * Keeps rows in an ArrayList alongside a log of {INSERT, UPDATE or DELETE, row} arrays, which
 * Persistence.update replays in order and then clears. Rows are matched by table name and
 * getPKValues, not by Row.equals. getRows copies matching rows into a new list, so the DataObject
 * can be changed while one of its iterators is in use.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The DataObject that keeps its rows in a list and records each add, update and delete as an
 * operation until clearOperations.
 */
public class WritableDataObject implements DataObject
{
    public static final String INSERT = "INSERT", UPDATE = "UPDATE", DELETE = "DELETE";

    private List rows = new ArrayList();
    /** Each operation is {INSERT, UPDATE or DELETE, row}. */
    private List operations = new ArrayList();

    public void addRow(Row row)
    {
        rows.add(row);
        // The logged operation holds the same Row object, so later set calls on it change what is
        // written at commit.
        operations.add(new Object[]{INSERT, row});
    }

    public void updateRow(Row row)
    {
        Row old = getRow(row.getTableName(), row);
        // A row whose key is not yet held is appended, but the log still records UPDATE, so the
        // commit runs an UPDATE for it, not an INSERT.
        if (old == null)
            rows.add(row);
        else
            rows.set(rows.indexOf(old), row);
        operations.add(new Object[]{UPDATE, row});
    }

    public void deleteRow(Row row)
    {
        // When no held row has the key, the list is left as it is, but the DELETE is still logged;
        // this lets rows read elsewhere be deleted through this object.
        rows.remove(getRow(row.getTableName(), row));
        operations.add(new Object[]{DELETE, row});
    }

    public Row getRow(String tableName)
    {
        Iterator iterator = getRows(tableName);
        return iterator.hasNext() ? (Row) iterator.next() : null;
    }

    public Row getRow(String tableName, Row row)
    {
        for (Object r : rows)
        {
            // Key lists are compared with List.equals: [5] matches [5], and two rows whose keys
            // are both still null also match.
            if (((Row) r).getTableName().equals(tableName) && ((Row) r).getPKValues().equals(row.getPKValues()))
                return (Row) r;
        }
        return null;
    }

    public Row findRow(Row row)
    {
        return getRow(row.getTableName(), row);
    }

    public Iterator getRows(String tableName)
    {
        return getRows(tableName, (Criteria) null);
    }

    public Iterator getRows(String tableName, Criteria criteria)
    {
        List matching = new ArrayList();
        for (Object r : rows)
        {
            if ((tableName == null || ((Row) r).getTableName().equals(tableName)) && (criteria == null || criteria.matches((Row) r)))
                matching.add(r);
        }
        return matching.iterator();
    }

    public List getOperations()
    {
        return operations;
    }

    public void clearOperations()
    {
        // A new list rather than clear(), so a list already returned by getOperations keeps its
        // contents.
        operations = new ArrayList();
    }

    public Object clone()
    {
        WritableDataObject copy = new WritableDataObject();
        // Shallow copy: new lists that hold the same Row objects, so a set on a row shows in both
        // copies.
        copy.rows = new ArrayList(rows);
        copy.operations = new ArrayList(operations);
        return copy;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("<DataObject rows=").append(rows).append(" operations=[");
        for (Object op : operations)
            sb.append(((Object[]) op)[0]).append(' ').append(((Object[]) op)[1]).append("; ");
        return sb.append("]>").toString();
    }
}
