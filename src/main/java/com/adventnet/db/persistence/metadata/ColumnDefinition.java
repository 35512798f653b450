package com.adventnet.db.persistence.metadata;

/**
 * One column of a table: its name, SQL type and whether the store generates its values.
 */
public class ColumnDefinition
{
    private String columnName;
    private String dataType;
    private boolean generated;

    public ColumnDefinition(String columnName, String dataType, boolean generated)
    {
        this.columnName = columnName;
        this.dataType = dataType;
        this.generated = generated;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getDataType()
    {
        return dataType;
    }

    public boolean isGenerated()
    {
        return generated;
    }
}
