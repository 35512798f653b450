/*
 * Routes each metadata operation either to the metadata this instance holds through its
 * LocalMetaDataInfo parent, or to a second, shared LocalMetaDataInfo kept in a static field,
 * according to a static flag. Writes, loads and most lookups go to exactly one side. Several
 * lookups instead consult the parent first and fall back to the shared store when the result is
 * null, empty or a MetaDataException, so those lookups can find definitions loaded into either
 * side. Because the flag and the second store are static, switching the flag affects every
 * instance and every later call.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.LocalMetaDataInfo;
import com.adventnet.db.persistence.metadata.util.MetaDataInfo;
import com.adventnet.ds.query.AlterTableQuery;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PPMMetaDataInfo extends LocalMetaDataInfo {
	
	/**
	 * Shared second store, created once in the static block; it stays null if that construction
	 * throws, since the failure is only logged.
	 */
	private static MetaDataInfo oldMetaData = null;
	private static final String PPMMETADATA = "ppmMetaData";
	private static final String OLDMETADATA = "oldMetaData";
	
	private static final Logger OUT = Logger.getLogger(PPMMetaDataInfo.class.getName());
	/**
	 * true sends operations to this instance's inherited metadata and false to oldMetaData; it
	 * starts false, so until usePPMMetaData(true) is called everything lands in the shared store.
	 */
	public static boolean isPPMdd = false;
	static{
		try {
			oldMetaData = new LocalMetaDataInfo();
			OUT.log(Level.INFO, "PPMMetaDataInfo initialized");
		} catch (Exception exc) {
			OUT.log(Level.SEVERE, "Exception occured while initializing LocalMetaDataInfo");
		}
	}
	public static void usePPMMetaData(boolean isPPMdd) {
		PPMMetaDataInfo.isPPMdd = isPPMdd;
	}
	
	/**
	 * Used only to name the active side in log messages.
	 */
	private static String getCurrentMetaDataName() 
	{
		return isPPMdd ? PPMMETADATA : OLDMETADATA;	
	}
	@Override
	public void addDataDictionaryConfiguration(DataDictionary dd)
			throws MetaDataException 
	{
		OUT.log(Level.FINE,"DD configuration addeding in "+getCurrentMetaDataName());
		// The dictionary is added to one side only; after the flag changes, calls that read only
		// the other side do not see it.
		if(isPPMdd)
		{
			super.addDataDictionaryConfiguration(dd);
		}
		else
		{
			oldMetaData.addDataDictionaryConfiguration(dd);
		}
	}
	
	@Override
	public Set getAllModuleNames() {
		if (isPPMdd)
		{
			return super.getAllModuleNames();
		} else
		{
			return oldMetaData.getAllModuleNames();
		}
	}	

	@Override
	public void addTableDefinition(String name, TableDefinition td)
			throws MetaDataException {
		OUT.log(Level.FINE,"TableDefinition addedd in {0}",getCurrentMetaDataName());
		if(isPPMdd)
		{
			super.addTableDefinition(name, td);
		}
		else
		{
			oldMetaData.addTableDefinition(name, td);
		}
	}

	@Override
	public void alterTableDefinition(AlterTableQuery atq)
			throws MetaDataException {
		OUT.log(Level.FINE,"alterTableDefinition called in {0}",getCurrentMetaDataName());
		if(isPPMdd)
		{
			super.alterTableDefinition(atq);
		}
		else
		{
			oldMetaData.alterTableDefinition(atq);
		}
	}

	@Override
	public Enumeration getAllTableDefinitions() throws MetaDataException {
		OUT.log(Level.FINE,"getAllTableDefinitions called in {0}",getCurrentMetaDataName());
		if(isPPMdd)
		{
			return super.getAllTableDefinitions();
		}
		else
		{
			return oldMetaData.getAllTableDefinitions();
		}
	}

	@Override
	public List getTableDefinitions() 
			throws MetaDataException {
		OUT.log(Level.FINE,"getTableDefinitions called in {0}",getCurrentMetaDataName());
		if(isPPMdd)
		{
			return super.getTableDefinitions();
		}
		else
		{
			return oldMetaData.getTableDefinitions();
		}
	}

	@Override
	public TableDefinition getTableDefinitionByName(String tabName)
			throws MetaDataException {
		// With the flag on, the inherited lookup is tried first and oldMetaData answers when it
		// returns null; with the flag off only oldMetaData is asked. Example: the flag is on, the
		// table exists only in oldMetaData, super returns null, and oldMetaData's definition is
		// returned.
		OUT.log(Level.FINE,"getTableDefinitionByName called :: {0}", tabName);
		TableDefinition td = null;
		if(isPPMdd)
		{
			td = super.getTableDefinitionByName(tabName);
		}
		if (td == null) 
		{
			td = oldMetaData.getTableDefinitionByName(tabName);
		}
		return td;
	}

	@Override
	public ForeignKeyDefinition getForeignKeyDefinitionByName(String name)
			throws MetaDataException {
		OUT.log(Level.FINE,"getTableDefinitionByName called in" );
		// Tries the inherited metadata first whatever the flag, and falls back to oldMetaData on
		// null.
		ForeignKeyDefinition fkDef = super.getForeignKeyDefinitionByName(name);
		return fkDef != null ? fkDef : oldMetaData.getForeignKeyDefinitionByName(name);
	}

	@Override
	public DataDictionary getDataDictionary(String dictName)
			throws MetaDataException {
		DataDictionary dd = null;
		// Same null fallback rule as getTableDefinitionByName.
		if(isPPMdd)
		{
			dd =  super.getDataDictionary(dictName);
		}
		return dd != null ? dd : oldMetaData.getDataDictionary(dictName);
	}

	@Override
	public List getAllRelatedTableDefinitions(String tableName)
			throws MetaDataException {
		if(isPPMdd)
		{
			return super.getAllRelatedTableDefinitions(tableName);
		}
		else
		{
			return oldMetaData.getAllRelatedTableDefinitions(tableName);
		}
	}

	@Override
	public List getForeignKeys(String childTable, String childColumn)
			throws MetaDataException {
		if(isPPMdd)
		{
			return super.getForeignKeys(childTable, childColumn);
		}
		else
		{
			return oldMetaData.getForeignKeys(childTable, childColumn);
		}
	}

	@Override
	public String getDefinedTableName(String tableName)
			throws MetaDataException {
		String tableName_def = "";
		// Tries the inherited metadata regardless of the flag; a MetaDataException from it sends
		// the lookup to oldMetaData, whose own MetaDataException propagates. The empty-string
		// start value is never returned, because each path either assigns a value or throws.
		try {
			tableName_def = super.getDefinedTableName(tableName);
			OUT.log(Level.FINE,"getDefinedTableName from PPMMetadata");
		}
		catch (MetaDataException mde)
		{
			tableName_def = oldMetaData.getDefinedTableName(tableName);
			OUT.log(Level.FINE,"getDefinedTableName from oldMetadata");
		}
		
		return tableName_def;
	}

	@Override
	public String getDefinedColumnName(String tableName, String columnName)
			throws MetaDataException {
		String columnName_def = "";
		// Same exception-driven fallback as getDefinedTableName, applied to a column of the given
		// table.
		try
		{
			columnName_def = super.getDefinedColumnName(tableName, columnName);
			OUT.log(Level.FINE,"getDefinedTableName from PPMMetadata");
		}
		catch (MetaDataException mde)
		{
			columnName_def = oldMetaData.getDefinedColumnName(tableName,columnName);
			OUT.log(Level.FINE,"getDefinedTableName from oldMetadata");
		}
		return columnName_def;
	}

	@Override
	public String getModuleNameOfTable(String tableName) {
		String moduleName = null;
		if(isPPMdd)
		{
			moduleName = super.getModuleNameOfTable(tableName);
		}
		// A MetaDataException from oldMetaData is reported as null rather than thrown, so null
		// means either unknown or failed.
		try {
		return  moduleName != null ? moduleName : oldMetaData.getModuleNameOfTable(tableName);
		} 
		catch (MetaDataException mde)
		{
			return null;
		}
	}

	@Override
	public void removeDataDictionaryConfiguration(String dictionaryName)
			throws MetaDataException {
		if(isPPMdd)
		{
			super.removeDataDictionaryConfiguration(dictionaryName);
		}
		else
			oldMetaData.removeDataDictionaryConfiguration(dictionaryName);
	}

	@Override
	public void removeTableDefinition(String tableName) throws MetaDataException {
		if(isPPMdd)
		{
			super.removeTableDefinition(tableName);
		}
		else
		{
			oldMetaData.removeTableDefinition(tableName);
		}
	}

	@Override
	public List getReferringForeignKeyDefinitions(String tableName) {
		if(isPPMdd)
		{
			return super.getReferringForeignKeyDefinitions(tableName);
		}
		else
		{
			// Only the oldMetaData branch catches MetaDataException; it prints the trace and
			// returns null, so callers must handle null here.
			try
			{
			return oldMetaData.getReferringForeignKeyDefinitions(tableName);
			}
			catch(MetaDataException mde)
			{
				mde.printStackTrace();
				return null;
			}
		}
	}

	@Override
	public List getReferringForeignKeyDefinitions(String tableName,
			String columnName) throws MetaDataException {
		if(isPPMdd)
		{
			OUT.log(Level.FINE,"getReferringForeignKeyDefinitions from ppmMetadata");
			return super.getReferringForeignKeyDefinitions(tableName, columnName);
		}
		else
		{
			OUT.log(Level.FINE,"getReferringForeignKeyDefinitions from oldMetadata");
			return oldMetaData.getReferringForeignKeyDefinitions(tableName,columnName);
		}
	}

	@Override
	public List getReferringTableNames(String tableName) {
		// Starts as an empty list so that both a null and an empty answer from the inherited
		// metadata fall through to oldMetaData. Example: the flag is on and super returns an empty
		// list, so oldMetaData's list is returned, even if it is empty as well.
		List retList = new ArrayList();
		if(isPPMdd)
		{
			List ppmList = super.getReferringTableNames(tableName);
			if(ppmList != null)
			{
				retList = ppmList;
			}
		} 
		return retList.isEmpty() ? oldMetaData.getReferringTableNames(tableName) : retList;
	}

	@Override
	public void dump() {
		// Any exception from either dump is printed and swallowed.
		try {
		if(isPPMdd)
		{
			super.dump();
		}
		else
		{
			oldMetaData.dump();
		}}
		catch(Exception e)
		{
		    e.printStackTrace();	
		}
		
		
	}

	@Override
	public DataDictionary loadDataDictionary(URL confURL)
			throws MetaDataException {
		// Loading from a URL fills only the active side, so whether it happens before or after
		// usePPMMetaData decides which store holds the dictionary.
		if(isPPMdd)
		{
			return super.loadDataDictionary(confURL);
		}
		else
		{
			return oldMetaData.loadDataDictionary(confURL);
		}
	}

	@Override
	public DataDictionary loadDataDictionary(URL confURL, boolean modify)
			throws MetaDataException {
		if(isPPMdd)
		{
			return super.loadDataDictionary(confURL, modify);
		}
		else
		{
			return oldMetaData.loadDataDictionary(confURL, modify);
		}
	}

	@Override
	public DataDictionary loadDataDictionary(URL confURL, boolean modify,
			String migrationVersion) throws MetaDataException {
		if(isPPMdd)
		{
			return super.loadDataDictionary(confURL, modify, migrationVersion);
		}
		else
		{
			return oldMetaData.loadDataDictionary(confURL, modify,migrationVersion);
		}
	}

	@Override
	public String[] getAllDataDictionarNames() throws MetaDataException {
		if(isPPMdd)
		{
			return super.getAllDataDictionarNames();
		}
		else
		{
			return oldMetaData.getAllDataDictionarNames();
		}
	}

	@Override
	public Object getTableID(String tableName) {
		if(isPPMdd)
		{
			return super.getTableID(tableName);
		}
		else
		{
			return oldMetaData.getTableID(tableName);
		}
	}

	@Override
	public String getTableName(Object tableID) {
		// The inherited lookup runs regardless of the flag, and oldMetaData answers only when it
		// returns null.
		String tabName = super.getTableName(tableID);
		return  tabName != null ? tabName : oldMetaData.getTableName(tableID);
	}

	@Override
	public String getColumnName(Object fieldID) {
		if(isPPMdd)
		{
			return super.getColumnName(fieldID);
		}
		else
		{
			return oldMetaData.getColumnName(fieldID);
		}
	}

	@Override
	public Object getColumnID(String tabName, String fieldName) {
		if(isPPMdd)
		{
			return super.getColumnID(tabName, fieldName);
		}
		else
		{
			return oldMetaData.getColumnID(tabName, fieldName);
		}
	}

	@Override
	public Object getConstraintID(String constraintName) {
		if(isPPMdd)
		{
			return super.getConstraintID(constraintName);
		}
		else
		{
			return oldMetaData.getConstraintID(constraintName);
		}
	}

	@Override
	public String getConstraintName(Object constraintID) {
		if(isPPMdd)
		{
			return super.getConstraintName(constraintID);
		}
		else
		{
			return oldMetaData.getConstraintName(constraintID);
		}
	}

	@Override
	public void validateTableDefinition(TableDefinition newTd)
			throws MetaDataException {
		OUT.log(Level.FINE,"Validate method");
		// In the PPM branch any exception from validation, not just MetaDataException, is logged
		// at FINE and discarded, so the caller sees no error; in the other branch errors
		// propagate.
		if(isPPMdd)
		{
			try
			{
			super.validateTableDefinition(newTd);
			OUT.log(Level.FINE,"PPMMD_Validate method");
			}
			catch (Exception mde)
			{
				OUT.log(Level.FINE,"Exception ignored in PPMetadata during TableDefinition validation");				
			}
		}
		else
		{
			oldMetaData.validateTableDefinition(newTd);
		}
	}

	@Override
	public void updateCache(DataObject constsDO) throws DataAccessException {
		OUT.log(Level.FINE,"PPMMetaData updateCache called");
		if(isPPMdd)
		{
			super.updateCache(constsDO);
		}
		else
		{
			oldMetaData.updateCache(constsDO);
		}
	}

	@Override
	public void setLoaded(boolean isLoaded) {
		// Sets the loaded state of the active side only; isLoaded reads the same side, so a value
		// set before the flag changes is not reported after it.
		if(isPPMdd)
		{
			super.setLoaded(isLoaded);
		}
		else
		{
			oldMetaData.setLoaded(isLoaded);
		}
		
	}

	@Override
	public boolean isLoaded() {
		if(isPPMdd)
		{
			return super.isLoaded();
		}
		else
		{
			return oldMetaData.isLoaded();
		}
	}
	
}
