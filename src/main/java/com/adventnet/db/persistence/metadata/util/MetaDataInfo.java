/*
 * Declares the operations of a metadata store. The operations cover adding, loading, altering and
 * removing table definitions and data dictionaries, and looking up tables, columns and foreign
 * keys by name. They also map tables, columns and constraints to and from IDs. LocalMetaDataInfo
 * is the implementation here and MetaDataUtil forwards some calls to the current instance. In
 * LocalMetaDataInfo, IDs come from one counter and are removed with their table.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

/**
 * A store of data dictionaries and table definitions, with the numeric IDs it gives tables,
 * columns and constraints.
 */
public interface MetaDataInfo
{
    void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException;
    Set getAllModuleNames();
    /**
     * In LocalMetaDataInfo, a table added this way is not part of any data dictionary and is
     * removed only through removeTableDefinition.
     */
    void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException;
    void alterTableDefinition(AlterTableQuery atq) throws MetaDataException;
    Enumeration getAllTableDefinitions() throws MetaDataException;
    List getTableDefinitions() throws MetaDataException;
    TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException;
    ForeignKeyDefinition getForeignKeyDefinitionByName(String name) throws MetaDataException;
    DataDictionary getDataDictionary(String dictName) throws MetaDataException;
    List getAllRelatedTableDefinitions(String tableName) throws MetaDataException;
    List getForeignKeys(String childTable, String childColumn) throws MetaDataException;
    String getDefinedTableName(String tableName) throws MetaDataException;
    String getDefinedColumnName(String tableName, String columnName) throws MetaDataException;
    String getModuleNameOfTable(String tableName) throws MetaDataException;
    void removeDataDictionaryConfiguration(String dictionaryName) throws MetaDataException;
    void removeTableDefinition(String tableName) throws MetaDataException;
    List getReferringForeignKeyDefinitions(String tableName) throws MetaDataException;
    List getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException;
    List getReferringTableNames(String tableName);
    void dump();
    DataDictionary loadDataDictionary(URL confURL) throws MetaDataException;
    DataDictionary loadDataDictionary(URL confURL, boolean modify) throws MetaDataException;
    /**
     * In LocalMetaDataInfo, the two shorter overloads pass modify false and a null version. An
     * existing dictionary of the same name is replaced only when modify is true.
     */
    DataDictionary loadDataDictionary(URL confURL, boolean modify, String migrationVersion) throws MetaDataException;
    String[] getAllDataDictionarNames() throws MetaDataException;
    /**
     * In LocalMetaDataInfo, the ID lookups return null for unknown names or IDs, and the name
     * lookups also return null for an ID of another kind. getColumnName gives the column name
     * without its table.
     */
    Object getTableID(String tableName);
    String getTableName(Object tableID);
    String getColumnName(Object fieldID);
    Object getColumnID(String tabName, String fieldName);
    Object getConstraintID(String constraintName);
    String getConstraintName(Object constraintID);
    void validateTableDefinition(TableDefinition td) throws MetaDataException;
    void updateCache(DataObject constsDO) throws DataAccessException;
    void setLoaded(boolean isLoaded);
    boolean isLoaded();
}
