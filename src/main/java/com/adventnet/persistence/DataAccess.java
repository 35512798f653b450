/*
 * Runs SQL over one static JDBC connection that open sets and close clears, using table
 * definitions found through MetaDataUtil. Reads build each row column by column from the table
 * definition. The multi-table read starts from one criteria and keeps following foreign keys both
 * ways until no listed table joins. fillGeneratedValues draws numbers from a database sequence,
 * which createTables creates together with any missing tables.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads rows from the database into DataObjects, fills generated values and creates tables,
 * over the one JDBC connection that the framework start opens.
 */
public class DataAccess
{
    private static final String SEQUENCE = "GENERATED_VALUES";
    /**
     * One connection shared by every method. While it is null, getConnection throws
     * IllegalStateException.
     */
    private static Connection connection = null;

    static void open(String url, String user, String password) throws Exception
    {
        connection = DriverManager.getConnection(url, user, password);
    }

    static void close() throws Exception
    {
        if (connection != null)
            connection.close();
        // Reset even when already null, so later calls are refused instead of using a closed
        // connection.
        connection = null;
    }

    static Connection getConnection()
    {
        if (connection == null)
            throw new IllegalStateException("The persistence layer is not started");
        return connection;
    }

    static int execute(String sql, List params) throws Exception
    {
        try (PreparedStatement ps = getConnection().prepareStatement(sql))
        {
            // Parameters bind by 1-based JDBC index in list order. The result is the update count.
            for (int i = 0; i < params.size(); i++)
                ps.setObject(i + 1, params.get(i));
            return ps.executeUpdate();
        }
    }

    /**
     * The rows of the table that match the criteria; a null criteria gives every row.
     */
    public static DataObject get(String tableName, Criteria criteria) throws Exception
    {
        WritableDataObject dataObject = new WritableDataObject();
        select(dataObject, tableName, criteria);
        dataObject.clearOperations();
        return dataObject;
    }

    private static void select(DataObject dataObject, String tableName, Criteria criteria) throws Exception
    {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        // The table name comes from the definition, and the criteria's column name goes into the
        // SQL while its value is bound. Example: LIKE on NAME with "ab*" gives "SELECT * FROM T
        // WHERE NAME LIKE ?" with "ab%".
        String sql = "SELECT * FROM " + td.getTableName() + (criteria == null ? "" : " WHERE " + criteria.getSQLCondition());
        try (PreparedStatement ps = getConnection().prepareStatement(sql))
        {
            if (criteria != null)
                ps.setObject(1, criteria.getSQLValue());
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                // The row carries the name the caller passed, and each column is read by its
                // defined name.
                Row row = new Row(tableName);
                for (Object cd : td.getColumnList())
                    row.set(((ColumnDefinition) cd).getColumnName(), rs.getObject(((ColumnDefinition) cd).getColumnName()));
                // follow may read the same table for many values and keys, so a row is added only
                // when findRow does not match it.
                if (dataObject.findRow(row) == null)
                    dataObject.addRow(row);
            }
        }
    }

    /**
     * The rows of the criteria's table that match it, then the rows of each other listed table
     * that a foreign key joins, in either direction, to rows already read.
     */
    public static DataObject get(List tableNames, Criteria criteria) throws Exception
    {
        WritableDataObject dataObject = new WritableDataObject();
        List done = new ArrayList();
        // criteria must not be null here. Its table is read first whether or not tableNames lists
        // it.
        done.add(criteria.getColumn().getTableName());
        select(dataObject, criteria.getColumn().getTableName(), criteria);
        // Passes repeat until one adds no table, and listed tables that never join are left out.
        // Example: with [A, B, C], criteria on A, B keyed to A and C keyed to B, the first pass
        // adds B and then C. C is added because the copy of done is taken per table and already
        // holds B. The second pass adds nothing and ends the loop.
        for (boolean joined = true; joined; )
        {
            joined = false;
            for (Object table : tableNames)
            {
                if (done.contains(table))
                    continue;
                boolean linked = false;
                for (Object other : new ArrayList(done))
                    linked |= follow(dataObject, (String) table, (String) other, false) | follow(dataObject, (String) other, (String) table, true);
                if (linked)
                    done.add(table);
                joined |= linked;
            }
        }
        dataObject.clearOperations();
        return dataObject;
    }

    /**
     * Reads the rows of target joined by the foreign keys of slave to master, where the rows
     * already read are those of master (targetIsMaster false) or of slave (targetIsMaster true).
     */
    private static boolean follow(DataObject dataObject, String slave, String master, boolean targetIsMaster) throws Exception
    {
        // Becomes true when a key links the tables, even if no rows are read, so a table joins as
        // soon as a key exists.
        boolean found = false;
        for (Object o : MetaDataUtil.getTableDefinitionByName(slave).getForeignKeyList())
        {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
            if (!fk.getMasterTableName().equals(master))
                continue;
            found = true;
            // Example: with key ORDERS.CUSTID to CUSTOMER.ID and targetIsMaster false, CUSTOMER
            // rows supply ID values and ORDERS rows with CUSTID equal to each value are read.
            String from = targetIsMaster ? slave : master, fromColumn = targetIsMaster ? fk.getSlaveColumnName() : fk.getMasterColumnName();
            String to = targetIsMaster ? master : slave, toColumn = targetIsMaster ? fk.getMasterColumnName() : fk.getSlaveColumnName();
            // Values are deduplicated, so each distinct non-null value costs one query, and nulls
            // are skipped.
            Set values = new LinkedHashSet();
            for (Iterator rows = dataObject.getRows(from); rows.hasNext(); )
                values.add(((Row) rows.next()).get(fromColumn));
            for (Object value : values)
            {
                if (value != null)
                    select(dataObject, to, new Criteria(new Column(to, toColumn), value, Criteria.EQUAL));
            }
        }
        return found;
    }

    /**
     * Gives each generated column that holds no number a new value from the database's sequence.
     * A column holding a pattern name gets one value for that pattern, set in every BIGINT column
     * of the DataObject that holds the same pattern.
     */
    public static void fillGeneratedValues(DataObject dataObject) throws Exception
    {
        for (Iterator rows = dataObject.getRows(null); rows.hasNext(); )
        {
            Row row = (Row) rows.next();
            for (Object cd : row.getTableDefinition().getColumnList())
            {
                String column = ((ColumnDefinition) cd).getColumnName();
                Object pattern = row.get(column);
                // Skips non-generated columns and those already holding a Number. A null value
                // still gets a number, but because the pattern is null, nothing else is
                // propagated.
                if (!((ColumnDefinition) cd).isGenerated() || pattern instanceof Number)
                    continue;
                Long value = nextValue();
                row.set(column, value);
                // Example: if A.ID holds "p1" and B.AID, a BIGINT column, also holds "p1", both
                // get the same new number, say 42. When B's row is reached later, B.AID already
                // holds a Number and is skipped. Matching is case-insensitive on the type, and
                // columns of other types holding the pattern are left unchanged.
                for (Iterator others = dataObject.getRows(null); pattern != null && others.hasNext(); )
                {
                    Row other = (Row) others.next();
                    for (Object ocd : other.getTableDefinition().getColumnList())
                    {
                        if (pattern.equals(other.get(((ColumnDefinition) ocd).getColumnName())) && ((ColumnDefinition) ocd).getDataType().toUpperCase().startsWith("BIGINT"))
                            other.set(((ColumnDefinition) ocd).getColumnName(), value);
                    }
                }
            }
        }
    }

    private static Long nextValue() throws Exception
    {
        // One query per value. The value is read from the first column of the first row.
        try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + SEQUENCE))
        {
            rs.next();
            return Long.valueOf(rs.getLong(1));
        }
    }

    /**
     * Creates the listed tables that the database lacks, from their definitions.
     */
    public static void createTables(List tableNames) throws Exception
    {
        try (Statement st = getConnection().createStatement())
        {
            // The sequence is created before any table. IF NOT EXISTS leaves existing tables as
            // they are, even when they differ from their definitions.
            st.execute("CREATE SEQUENCE IF NOT EXISTS " + SEQUENCE);
            for (Object tableName : tableNames)
            {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName((String) tableName);
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(td.getTableName()).append(" (");
                for (Object cd : td.getColumnList())
                    sql.append(((ColumnDefinition) cd).getColumnName()).append(' ').append(((ColumnDefinition) cd).getDataType()).append(", ");
                // Example: a table T with ID BIGINT, NAME VARCHAR(10) and key [ID] gives "CREATE
                // TABLE IF NOT EXISTS T (ID BIGINT, NAME VARCHAR(10), PRIMARY KEY (ID))".
                sql.append("PRIMARY KEY (").append(String.join(", ", td.getPrimaryKey())).append("))");
                st.execute(sql.toString());
            }
        }
    }
}
