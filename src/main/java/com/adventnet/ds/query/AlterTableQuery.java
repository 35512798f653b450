/*
 * Carries a table name and the column definitions to add. LocalMetaDataInfo.alterTableDefinition
 * reads both.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Columns to add to an existing table definition.
 */
public class AlterTableQuery
{
    private String tableName;
    private List addedColumns = new ArrayList();

    public AlterTableQuery(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    /**
     * Columns are appended in the order added here, and each gets a new column ID.
     */
    public void addColumn(com.adventnet.db.persistence.metadata.ColumnDefinition cd)
    {
        addedColumns.add(cd);
    }

    public List getAddedColumns()
    {
        return addedColumns;
    }
}
