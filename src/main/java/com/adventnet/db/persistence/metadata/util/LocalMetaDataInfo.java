/*
 * Holds definitions in plain maps keyed by exact table and dictionary name. Definitions enter
 * through addDataDictionaryConfiguration, addTableDefinition or loadDataDictionary, which parses
 * and then adds. Each table is validated, stamped with its module and stored, and IDs are assigned
 * to the table, each of its columns and each of its foreign keys. Removal drops those IDs again.
 * Lookups named "Defined" scan for a case-insensitive match, while the map lookups are exact-case.
 * Foreign key queries rescan every table's key list on each call. updateCache fills a separate
 * personality map that only dump reads.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps data dictionaries and table definitions in memory. Tables, columns and constraints get
 * numeric IDs from one counter shared by every store, so an ID names one thing in all of them.
 * A data dictionary file is a data-dictionary element named after its module, holding table
 * elements with column (name, type, primary-key, generated) and foreign-key (name, column,
 * references, reference-column) elements.
 */
public class LocalMetaDataInfo implements MetaDataInfo
{
    /**
     * Static, so every instance draws from the same sequence, and the first ID given is 1. IDs are
     * never reused: removing a table and adding it again gives it new IDs.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    /**
     * These prefixes keep the three kinds apart in both maps. A table and a constraint both named
     * X get the keys "T:X" and "K:X". nameOf refuses an ID of another kind by checking the prefix
     * stored in names.
     */
    private static final String TABLE = "T:", COLUMN = "C:", CONSTRAINT = "K:";

    /**
     * Both maps keep insertion order, so module and table listings follow the order of adding.
     * Putting an existing key keeps its old position, but a modify reload removes entries first
     * and so moves them to the end.
     */
    private Map dataDictionaries = new LinkedHashMap();
    private Map tables = new LinkedHashMap();
    /** Key (kind, then the table, table.column or constraint name) to ID, and ID to kind and name. */
    private Map ids = new HashMap();
    /**
     * Values keep the kind prefix. A column's name holds only the column, not its table, so two
     * tables' ID columns map to the same name "C:ID".
     */
    private Map names = new HashMap();
    /** Personality name to the names of its constituent tables, from updateCache. */
    private Map personalities = new LinkedHashMap();
    /**
     * Only setLoaded changes this; nothing else in the class reads it but isLoaded.
     */
    private boolean loaded = false;

    /**
     * Tables are added in list order and the dictionary is recorded last. If a table fails
     * validation, the exception leaves the dictionary unrecorded, while tables added before it
     * stay in place.
     */
    public void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException
    {
        for (Object td : dd.getTableDefinitions())
            addTable(dd.getName(), (TableDefinition) td);
        dataDictionaries.put(dd.getName(), dd);
    }

    public Set getAllModuleNames()
    {
        // Returns a copy, so the caller can change it without touching the store.
        return new LinkedHashSet(dataDictionaries.keySet());
    }

    /**
     * A table added this way belongs to no DataDictionary entry. removeDataDictionaryConfiguration
     * never reaches it; only removeTableDefinition does.
     */
    public void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException
    {
        addTable(moduleName, td);
    }

    /**
     * Validation runs first, so an invalid definition throws before any state changes. The module
     * name is set on the caller's own object. Example: with the counter at 10, table A with
     * columns X and Y and key F gets "T:A" as 11, "C:A.X" as 12, "C:A.Y" as 13 and "K:F" as 14.
     */
    private void addTable(String moduleName, TableDefinition td) throws MetaDataException
    {
        validateTableDefinition(td);
        td.setModuleName(moduleName);
        tables.put(td.getTableName(), td);
        assign(TABLE + td.getTableName(), TABLE + td.getTableName());
        for (Object cd : td.getColumnList())
            assign(COLUMN + td.getTableName() + "." + ((ColumnDefinition) cd).getColumnName(), COLUMN + ((ColumnDefinition) cd).getColumnName());
        for (Object fk : td.getForeignKeyList())
            assign(CONSTRAINT + ((ForeignKeyDefinition) fk).getName(), CONSTRAINT + ((ForeignKeyDefinition) fk).getName());
    }

    private void assign(String key, String name)
    {
        // The same ID goes into both maps, so getXxxID and getXxxName invert each other while the
        // entry exists.
        Long id = Long.valueOf(NEXT_ID.incrementAndGet());
        ids.put(key, id);
        names.put(id, name);
    }

    private void unassign(String key)
    {
        // For an unknown key, ids.remove gives null and HashMap.remove(null) does nothing, so
        // unassigning a missing key is harmless.
        names.remove(ids.remove(key));
    }

    private String nameOf(Object id, String kind)
    {
        String name = (String) names.get(id);
        // Returns null for an unknown ID or one of another kind. Otherwise it strips the prefix:
        // with names mapping 12 to "C:X", nameOf(12, "C:") gives "X" and nameOf(12, "T:") gives
        // null.
        return name != null && name.startsWith(kind) ? name.substring(kind.length()) : null;
    }

    public void alterTableDefinition(AlterTableQuery atq) throws MetaDataException
    {
        // The table is found ignoring case, and an unknown table throws. The new columns are
        // appended after the existing ones with fresh IDs, but the definition is not validated
        // again.
        TableDefinition td = definedTable(atq.getTableName());
        for (Object cd : atq.getAddedColumns())
        {
            td.addColumnDefinition((ColumnDefinition) cd);
            assign(COLUMN + td.getTableName() + "." + ((ColumnDefinition) cd).getColumnName(), COLUMN + ((ColumnDefinition) cd).getColumnName());
        }
    }

    public Enumeration getAllTableDefinitions() throws MetaDataException
    {
        // Enumerates the live map values, so adding or removing tables during the enumeration
        // makes it fail with ConcurrentModificationException.
        return Collections.enumeration(tables.values());
    }

    public List getTableDefinitions() throws MetaDataException
    {
        // Returns a snapshot copy, unlike getAllTableDefinitions.
        return new ArrayList(tables.values());
    }

    /**
     * Returns null for a table this store does not hold.
     */
    public TableDefinition getTableDefinitionByName(String tabName) throws MetaDataException
    {
        return (TableDefinition) tables.get(tabName);
    }

    private List allForeignKeys()
    {
        // Built fresh on each call, in table insertion order and then each table's declaration
        // order, so every foreign key query scans all tables.
        List fks = new ArrayList();
        for (Object td : tables.values())
            fks.addAll(((TableDefinition) td).getForeignKeyList());
        return fks;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) throws MetaDataException
    {
        // Gives the first key with exactly this name in that scan order.
        for (Object fk : allForeignKeys())
        {
            if (((ForeignKeyDefinition) fk).getName().equals(name))
                return (ForeignKeyDefinition) fk;
        }
        return null;
    }

    public DataDictionary getDataDictionary(String dictName) throws MetaDataException
    {
        return (DataDictionary) dataDictionaries.get(dictName);
    }

    /**
     * The tables that a foreign key joins to the given table, in either direction.
     */
    public List getAllRelatedTableDefinitions(String tableName) throws MetaDataException
    {
        List related = new ArrayList();
        for (Object o : allForeignKeys())
        {
            ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
            // A key from ORDERS to CUSTOMER makes CUSTOMER related to ORDERS and ORDERS related to
            // CUSTOMER. A self-referencing key relates the table to itself. An other end that this
            // store does not hold gives null and is skipped.
            Object td = fk.getSlaveTableName().equals(tableName) ? tables.get(fk.getMasterTableName())
                    : fk.getMasterTableName().equals(tableName) ? tables.get(fk.getSlaveTableName()) : null;
            // contains compares by equals, which TableDefinition does not override, so duplicates
            // are detected by identity. Each table appears once even when several keys join it.
            if (td != null && !related.contains(td))
                related.add(td);
        }
        return related;
    }

    public List getForeignKeys(String childTable, String childColumn) throws MetaDataException
    {
        List fks = new ArrayList();
        // The child table is matched ignoring case and throws when unknown. The column must match
        // exactly.
        for (Object fk : definedTable(childTable).getForeignKeyList())
        {
            if (((ForeignKeyDefinition) fk).getSlaveColumnName().equals(childColumn))
                fks.add(fk);
        }
        return fks;
    }

    private TableDefinition definedTable(String tableName) throws MetaDataException
    {
        // A linear scan that returns the first case-insensitive match in insertion order. All
        // case-insensitive lookups and alterTableDefinition rely on it.
        for (Object td : tables.values())
        {
            if (((TableDefinition) td).getTableName().equalsIgnoreCase(tableName))
                return (TableDefinition) td;
        }
        throw new MetaDataException("Unknown table " + tableName);
    }

    /**
     * The table's name as the dictionary spells it, matched ignoring case.
     */
    public String getDefinedTableName(String tableName) throws MetaDataException
    {
        return definedTable(tableName).getTableName();
    }

    public String getDefinedColumnName(String tableName, String columnName) throws MetaDataException
    {
        // Gives the column's spelling from the definition. It throws when either the table or the
        // column is unknown.
        for (Object cd : definedTable(tableName).getColumnList())
        {
            if (((ColumnDefinition) cd).getColumnName().equalsIgnoreCase(columnName))
                return ((ColumnDefinition) cd).getColumnName();
        }
        throw new MetaDataException("Unknown column " + tableName + "." + columnName);
    }

    public String getModuleNameOfTable(String tableName)
    {
        // Exact-case lookup that returns null instead of throwing for an unknown table.
        TableDefinition td = (TableDefinition) tables.get(tableName);
        return td == null ? null : td.getModuleName();
    }

    public void removeDataDictionaryConfiguration(String dictionaryName) throws MetaDataException
    {
        // Removing first means an unknown name throws before anything changes. Tables listed in
        // the dictionary are then removed by their exact names.
        DataDictionary dd = (DataDictionary) dataDictionaries.remove(dictionaryName);
        if (dd == null)
            throw new MetaDataException("Unknown data dictionary " + dictionaryName);
        for (Object td : dd.getTableDefinitions())
            removeTable(((TableDefinition) td).getTableName());
    }

    public void removeTableDefinition(String tableName) throws MetaDataException
    {
        removeTable(tableName);
    }

    private void removeTable(String tableName) throws MetaDataException
    {
        // IDs are dropped from the definition as it stands now, so columns added by
        // alterTableDefinition lose their IDs as well.
        TableDefinition td = (TableDefinition) tables.remove(tableName);
        if (td == null)
            throw new MetaDataException("Unknown table " + tableName);
        unassign(TABLE + tableName);
        for (Object cd : td.getColumnList())
            unassign(COLUMN + tableName + "." + ((ColumnDefinition) cd).getColumnName());
        for (Object fk : td.getForeignKeyList())
            unassign(CONSTRAINT + ((ForeignKeyDefinition) fk).getName());
    }

    public List getReferringForeignKeyDefinitions(String tableName)
    {
        List fks = new ArrayList();
        for (Object fk : allForeignKeys())
        {
            // Exact-case match on the master table. An unknown table gives an empty list rather
            // than an exception.
            if (((ForeignKeyDefinition) fk).getMasterTableName().equals(tableName))
                fks.add(fk);
        }
        return fks;
    }

    public List getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException
    {
        List fks = new ArrayList();
        for (Object fk : getReferringForeignKeyDefinitions(tableName))
        {
            if (((ForeignKeyDefinition) fk).getMasterColumnName().equals(columnName))
                fks.add(fk);
        }
        return fks;
    }

    public List getReferringTableNames(String tableName)
    {
        List referring = new ArrayList();
        for (Object fk : getReferringForeignKeyDefinitions(tableName))
        {
            // Distinct slave table names in first-seen order, so a table with two keys to this one
            // is listed once.
            if (!referring.contains(((ForeignKeyDefinition) fk).getSlaveTableName()))
                referring.add(((ForeignKeyDefinition) fk).getSlaveTableName());
        }
        return referring;
    }

    public void dump()
    {
        for (Object td : tables.values())
        {
            String name = ((TableDefinition) td).getTableName();
            // Writes to standard output.
            System.out.println(name + " [" + getTableID(name) + "] module " + getModuleNameOfTable(name));
        }
        System.out.println("Personalities :: " + personalities);
    }

    public DataDictionary loadDataDictionary(URL confURL) throws MetaDataException
    {
        // Delegates with modify false, so loading an already loaded name throws.
        return loadDataDictionary(confURL, false);
    }

    public DataDictionary loadDataDictionary(URL confURL, boolean modify) throws MetaDataException
    {
        return loadDataDictionary(confURL, modify, null);
    }

    /**
     * With modify, a dictionary of the same name that is already loaded is replaced; without it,
     * loading that name again is refused. This store keeps no migration versions.
     */
    public DataDictionary loadDataDictionary(URL confURL, boolean modify, String migrationVersion) throws MetaDataException
    {
        // Parsing happens before any change, so an unreadable or malformed file leaves the store
        // as it was.
        DataDictionary dd = parse(confURL);
        if (dataDictionaries.containsKey(dd.getName()))
        {
            if (!modify)
                throw new MetaDataException("Data dictionary " + dd.getName() + " is already loaded");
            // The old dictionary's tables and IDs are removed before the new ones are added, so a
            // reload assigns new IDs throughout.
            removeDataDictionaryConfiguration(dd.getName());
        }
        addDataDictionaryConfiguration(dd);
        return dd;
    }

    private DataDictionary parse(URL confURL) throws MetaDataException
    {
        // The stream is closed by try-with-resources. Any failure, including I/O, parser setup or
        // a node cast, is wrapped with the URL.
        try (InputStream in = confURL.openStream())
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            // DOM getAttribute returns an empty string for an absent attribute. A table with no
            // name is later rejected by validateTableDefinition.
            DataDictionary dd = new DataDictionary(root.getAttribute("name"));
            // getElementsByTagName searches all descendants in document order, so nesting depth
            // does not matter.
            NodeList tableList = root.getElementsByTagName("table");
            for (int i = 0; i < tableList.getLength(); i++)
            {
                Element table = (Element) tableList.item(i);
                TableDefinition td = new TableDefinition(table.getAttribute("name"));
                NodeList columns = table.getElementsByTagName("column");
                for (int j = 0; j < columns.getLength(); j++)
                {
                    Element column = (Element) columns.item(j);
                    // Only the exact value "true" sets generated or primary-key. Any other value
                    // or an absent attribute counts as false.
                    td.addColumnDefinition(new ColumnDefinition(column.getAttribute("name"), column.getAttribute("type"), "true".equals(column.getAttribute("generated"))));
                    if ("true".equals(column.getAttribute("primary-key")))
                        td.getPrimaryKey().add(column.getAttribute("name"));
                }
                NodeList fks = table.getElementsByTagName("foreign-key");
                for (int j = 0; j < fks.getLength(); j++)
                {
                    Element fk = (Element) fks.item(j);
                    td.getForeignKeyList().add(new ForeignKeyDefinition(fk.getAttribute("name"), td.getTableName(), fk.getAttribute("column"), fk.getAttribute("references"), fk.getAttribute("reference-column")));
                }
                dd.getTableDefinitions().add(td);
            }
            return dd;
        }
        catch (Exception e)
        {
            throw new MetaDataException("Cannot load the data dictionary " + confURL, e);
        }
    }

    public String[] getAllDataDictionarNames() throws MetaDataException
    {
        // Names in insertion order.
        return (String[]) dataDictionaries.keySet().toArray(new String[0]);
    }

    public Object getTableID(String tableName)
    {
        // Exact-case key, with null for an unknown table.
        return ids.get(TABLE + tableName);
    }

    public String getTableName(Object tableID)
    {
        return nameOf(tableID, TABLE);
    }

    public String getColumnName(Object fieldID)
    {
        return nameOf(fieldID, COLUMN);
    }

    /**
     * The key joins the table and column with a dot, both exact-case, matching what addTable and
     * alterTableDefinition assigned.
     */
    public Object getColumnID(String tabName, String fieldName)
    {
        return ids.get(COLUMN + tabName + "." + fieldName);
    }

    public Object getConstraintID(String constraintName)
    {
        return ids.get(CONSTRAINT + constraintName);
    }

    public String getConstraintName(Object constraintID)
    {
        return nameOf(constraintID, CONSTRAINT);
    }

    /**
     * A definition needs a name, at least one column, and primary key columns that it declares.
     */
    public void validateTableDefinition(TableDefinition td) throws MetaDataException
    {
        // An empty column list is rejected, which also means a table without columns can never be
        // stored.
        if (td.getTableName() == null || td.getTableName().isEmpty() || td.getColumnList().isEmpty())
            throw new MetaDataException("Table definition " + td.getTableName() + " has no name or no columns");
        for (Object pk : td.getPrimaryKey())
        {
            // A primary key name must match a column exactly, including case.
            if (td.getColumnDefinitionByName((String) pk) == null)
                throw new MetaDataException("Primary key column " + pk + " is not a column of " + td.getTableName());
        }
    }

    /**
     * Records, for each PersonalityConfiguration row of the DataObject, the names of the tables
     * its ConstituentTable rows name.
     */
    public void updateCache(DataObject constsDO) throws DataAccessException
    {
        // Each personality row rescans all ConstituentTable rows. A name seen again replaces its
        // list, and personalities absent from this DataObject keep their earlier entries.
        Iterator persRows = constsDO.getRows("PersonalityConfiguration");
        while (persRows.hasNext())
        {
            Row persRow = (Row) persRows.next();
            List constituents = new ArrayList();
            Iterator consRows = constsDO.getRows("ConstituentTable");
            while (consRows.hasNext())
            {
                Row consRow = (Row) consRows.next();
                if (persRow.get("PERSONALITYID").equals(consRow.get("PERSONALITYID")))
                    constituents.add(getTableName(consRow.get("TABLEID")));
            }
            personalities.put(persRow.get("PERSONALITYNAME"), constituents);
        }
    }

    public void setLoaded(boolean isLoaded)
    {
        // The flag is only stored; no loading is triggered here.
        loaded = isLoaded;
    }

    public boolean isLoaded()
    {
        return loaded;
    }
}
