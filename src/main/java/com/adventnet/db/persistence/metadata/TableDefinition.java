package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a module: its columns in order, its primary key columns and its foreign keys.
 */
public class TableDefinition
{
    private String tableName;
    private String moduleName;
    private List columnList = new ArrayList();
    private List primaryKey = new ArrayList();
    private List foreignKeyList = new ArrayList();

    public TableDefinition(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public void addColumnDefinition(ColumnDefinition cd)
    {
        columnList.add(cd);
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName)
    {
        for (Object cd : columnList)
        {
            if (((ColumnDefinition) cd).getColumnName().equals(columnName))
                return (ColumnDefinition) cd;
        }
        return null;
    }

    /**
     * ColumnDefinitions in the order the dictionary declares them.
     */
    public List getColumnList()
    {
        return columnList;
    }

    /**
     * Names of the primary key columns.
     */
    public List getPrimaryKey()
    {
        return primaryKey;
    }

    public List getForeignKeyList()
    {
        return foreignKeyList;
    }
}
