/*
 * Turns DataObject rows into SQL run through DataAccess.execute. add and update each build a list
 * of {operation, row} pairs, and commit replays that list in order inside one transaction on the
 * connection from DataAccess.getConnection. write builds each INSERT, UPDATE or DELETE with ?
 * placeholders from the row's table definition. delete runs a single statement from a Criteria,
 * outside that transaction handling.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes DataObjects to the database; each call is one transaction.
 */
public class Persistence
{
    /**
     * Inserts every row of the DataObject.
     */
    public DataObject add(DataObject dataObject) throws Exception
    {
        // Every row of every table (a null table name) becomes an insert, in the order getRows
        // gives them.
        List operations = new ArrayList();
        for (Iterator rows = dataObject.getRows(null); rows.hasNext(); )
            operations.add(new Object[]{WritableDataObject.INSERT, rows.next()});
        return commit(dataObject, operations);
    }

    /**
     * Carries out the DataObject's operations in the order they were done and returns it, with
     * its operations cleared, as committed.
     */
    public DataObject update(DataObject dataObject) throws Exception
    {
        return commit(dataObject, ((WritableDataObject) dataObject).getOperations());
    }

    private DataObject commit(DataObject dataObject, List operations) throws Exception
    {
        Connection connection = DataAccess.getConnection();
        // Auto-commit is turned off so the statements can be committed or rolled back together;
        // the finally block restores it whether or not the commit succeeds.
        connection.setAutoCommit(false);
        try
        {
            for (Object operation : operations)
                write((String) ((Object[]) operation)[0], (Row) ((Object[]) operation)[1]);
            connection.commit();
        }
        catch (Exception e)
        {
            // The operations are not cleared after a rollback, because clearOperations is only
            // reached once commit has returned.
            connection.rollback();
            throw e;
        }
        finally
        {
            connection.setAutoCommit(true);
        }
        ((WritableDataObject) dataObject).clearOperations();
        return dataObject;
    }

    private void write(String operation, Row row) throws Exception
    {
        List columns = new ArrayList(), params = new ArrayList();
        for (Object cd : row.getTableDefinition().getColumnList())
            columns.add(((ColumnDefinition) cd).getColumnName());
        String table = row.getTableName();
        String sql;
        if (operation.equals(WritableDataObject.INSERT))
        {
            // For columns A, B, C this gives INSERT INTO T (A, B, C) VALUES (?, ?, ?): two "?, "
            // and then a closing "?".
            sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
        }
        else
        {
            // For primary key ID, NAME this gives " WHERE ID = ? AND NAME = ?".
            String where = " WHERE " + String.join(" = ? AND ", row.getTableDefinition().getPrimaryKey()) + " = ?";
            // UPDATE sets every column, key columns included; any operation other than INSERT or
            // UPDATE becomes a delete.
            sql = operation.equals(WritableDataObject.UPDATE) ? "UPDATE " + table + " SET " + String.join(" = ?, ", columns) + " = ?" + where : "DELETE FROM " + table + where;
        }
        // Parameters follow the placeholders: column values first for insert and update, then key
        // values for the WHERE of update and delete.
        if (!operation.equals(WritableDataObject.DELETE))
        {
            for (Object column : columns)
                params.add(row.get((String) column));
        }
        if (!operation.equals(WritableDataObject.INSERT))
            params.addAll(row.getPKValues());
        DataAccess.execute(sql, params);
    }

    /**
     * Deletes the rows of the criteria's table that match it.
     */
    public int delete(Criteria criteria) throws Exception
    {
        List params = new ArrayList();
        // The criteria's value is the only parameter sent with its SQL condition.
        params.add(criteria.getSQLValue());
        return DataAccess.execute("DELETE FROM " + criteria.getColumn().getTableName() + " WHERE " + criteria.getSQLCondition(), params);
    }
}
