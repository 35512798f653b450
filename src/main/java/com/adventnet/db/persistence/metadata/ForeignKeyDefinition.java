/*
 * Holds one named foreign key as fixed strings: the slave (referring) table and column and the
 * master (referenced) table and column. No setters exist, so the values never change after
 * construction. LocalMetaDataInfo finds keys by this name and matches the table and column names
 * to relate tables.
 */
package com.adventnet.db.persistence.metadata;

/**
 * A foreign key from one column of the slave table to one column of the master table.
 */
public class ForeignKeyDefinition
{
    private String name;
    private String slaveTableName;
    private String slaveColumnName;
    private String masterTableName;
    private String masterColumnName;

    /**
     * Arguments run slave table and column, then master table and column. LocalMetaDataInfo.parse
     * passes the enclosing table element's name as the slave table.
     */
    public ForeignKeyDefinition(String name, String slaveTableName, String slaveColumnName, String masterTableName, String masterColumnName)
    {
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.slaveColumnName = slaveColumnName;
        this.masterTableName = masterTableName;
        this.masterColumnName = masterColumnName;
    }

    public String getName()
    {
        return name;
    }

    public String getSlaveTableName()
    {
        return slaveTableName;
    }

    public String getSlaveColumnName()
    {
        return slaveColumnName;
    }

    public String getMasterTableName()
    {
        return masterTableName;
    }

    public String getMasterColumnName()
    {
        return masterColumnName;
    }
}
