/*
 * Computes the difference between a new personality-configuration XML and the rows stored for a
 * module, then writes that difference to the database. applyChanges parses the new file into a
 * DataObject and reads the module's stored DominantTableConfig, PersonalityConfiguration and
 * ConstituentTable rows. It collects the rows to add and modify, deletes stored rows that the new
 * file no longer has, and then commits the additions and modifications. updateChanges and
 * revertChanges only decide which copy counts as new: on update the server's file is compared
 * against the backup, and on revert the backup is compared against the server's file. When the
 * backup is missing, update loads the whole configuration through loadPersonality and revert
 * removes the module's configuration. An optional PrePostDOXMLChange listener can inspect or
 * replace the computed diff before the commit, or cancel it.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies the changes of a module's personality-configuration.xml to the database
 * when the file is added, modified or reverted during an update.
 */

public class PersonalityConfigurationUpdator implements XmlUpdator
{
   /**
    * The logger is registered under UpdateManagerUtil's class name, so this class's messages share
    * that logger's name and level settings.
    */
   private static Logger logger = Logger.getLogger(UpdateManagerUtil.class.getName());
   
   
   /**
    * Lists the tables read for a module's stored configuration in applyChanges; it is shared by
    * all instances and filled once by the static block below.
    */
   private static List tableNames = null;

   /**
    * Compared with "/" so that relative paths can be rewritten with forward slashes on platforms
    * that use another separator.
    */
   private static final String SEPARATOR = File.separator;
   static
   {
       tableNames = new ArrayList();

       tableNames.add("DominantTableConfig");
       tableNames.add("PersonalityConfiguration");
       tableNames.add("ConstituentTable");
       
   }
   
   /**
    * Edits uvhMap in place: each key without a colon is treated as a table name, and its value is
    * replaced with that table's ID from SBCache. Keys containing ":" keep their values, and a null
    * map is left alone.
    */
   private void checkAndCorrectValues(Map uvhMap)throws Exception
   {
       if(uvhMap != null)
       {
           Iterator iterator = uvhMap.keySet().iterator();

           while(iterator.hasNext())
           {
               // Keys must be Strings; any other key type fails this cast with ClassCastException.
               String key = (String)iterator.next();

               if(key.indexOf(":") == -1)
                   uvhMap.put(key,SBCache.getTableID(key));
           }
       }
   }
   

   /**
    * Obtains the diff in the XML files and applies it on the database.
    * The configuration information is read from the new file.
    * @param moduleName module of the confFile
    * @param newFile new file absolute path 
    * @param oldFile old file absolute path 
    * @throws Exception when file is not in proper format
    */
   public void applyChanges(String moduleName, String newFile, String oldFile )throws Exception
   {
      // With no map and no listener, the overload below derives the pattern values from the new
      // file's path and commits without notification.
      applyChanges(moduleName, newFile, oldFile, null, null);
   }
   
	/**
	 * Writes deletions first, then modifications and additions as one update. Rows are compared by
	 * looking each one up in the other DataObject.
	 */
	public void applyChanges(String moduleName, String newFile, String oldFile, Map uvhMap, PrePostDOXMLChange doXmlChangeListener) throws Exception {
		DataObject updateDO = new WritableDataObject();
		List addRows = new ArrayList();
		List modRows = new ArrayList();
		List removedPersonalityNames = new ArrayList();
		List addedPersonalityNames = new ArrayList();

		if (uvhMap == null) {   
			// newFile must contain XML2DOUpdater.CONF_HOME; otherwise lastIndexOf returns -1 and
			// substring throws StringIndexOutOfBoundsException.
			String fileToBeUpdated = newFile.substring(newFile.lastIndexOf(XML2DOUpdater.CONF_HOME));
			logger.log(Level.INFO, "uvhMap is null :: Trying to fill uvhMap for "+ fileToBeUpdated);
			uvhMap = XML2DOUpdater.getPatternValues(fileToBeUpdated);
		}
		logger.log(Level.INFO, "uvhMap :: "+ uvhMap);

		// Must run before the transform below, because the transform reads the corrected values
		// from this map.
		checkAndCorrectValues(uvhMap);
		logger.log(Level.INFO, "corrected uvhMap :: "+ uvhMap);
		
		DataObject newPersDO = Xml2DoConverter.transform(new File(newFile).toURL(),true,uvhMap);
		
		// Generated column values are filled in before the new rows are compared with the stored
		// ones below.
		DataAccess.fillGeneratedValues(newPersDO);
		logger.log(Level.INFO, "newPersDO :: "+ newPersDO);
		
		// Reads every stored row of the three tables in tableNames whose PersonalityConfiguration
		// MODULENAME matches moduleName.
		DataObject oldPersDO = DataAccess.get(tableNames, new Criteria(new Column("PersonalityConfiguration","MODULENAME"), moduleName, Criteria.EQUAL));
		logger.log(Level.INFO, "oldPersDO :: "+ oldPersDO);
		
		Iterator iterator = null;
		DataObject deleteDO = null;
		// The copy starts with its pending operations cleared, so the only operations it carries
		// are the deleteRow calls made further down.
		deleteDO = (DataObject)oldPersDO.clone();
		((WritableDataObject)deleteDO).clearOperations();
		
		iterator = newPersDO.getRows("DominantTableConfig", null);
		
		while(iterator.hasNext()) 
		{
			Row domRow = (Row)iterator.next();
			Long dominantTableID = (Long)domRow.get("DOMINANTTABLEID");
			String dominantTableName = SBCache.getTableName(dominantTableID);

			// add only if the new row to be added belongs to the moduleName
			if (MetaDataUtil.getModuleNameOfTable(dominantTableName).equals(moduleName) && oldPersDO.getRow("DominantTableConfig", domRow) == null) {
				addRows.add(domRow);
			}
		}

		// Get the added personality information.
		iterator=newPersDO.getRows("PersonalityConfiguration", null);

		while(iterator.hasNext()) {
			Row persRow = (Row)iterator.next();

			// When personality is added
			if(oldPersDO.getRow("PersonalityConfiguration",persRow)==null){
				addRows.add(persRow);
				addedPersonalityNames.add(persRow.get("PERSONALITYNAME"));
			}
		}

		iterator=newPersDO.getRows("ConstituentTable", null);

		while(iterator.hasNext()){
			Row consRow=(Row)iterator.next();
			Row oldConsRow=oldPersDO.getRow("ConstituentTable", consRow);
			if (oldConsRow == null) {
				addRows.add(consRow);
			} else if (!oldConsRow.equals(consRow)) {
				updateDO.addRow(oldConsRow);
				modRows.add(consRow);
			}
		}

		// The module's ConfFile entry must exist, because its FILEID is read both for the UVH rows
		// and for deleteUVHValues.
		Row confFileRow = getConfFileRow(moduleName);

		// Every UVHValues row from the new file is re-added and tagged with this file's FILEID.
		iterator = newPersDO.getRows("UVHValues", null);

		while (iterator.hasNext()) {
			Row uvhRow = (Row) iterator.next();
			uvhRow.set("FILEID", confFileRow.get("FILEID"));

			addRows.add(uvhRow);
		}

		// Walks the stored rows of all tables; any row with no match in newPersDO is marked for
		// deletion.
		iterator = oldPersDO.getRows(null);

		while (iterator.hasNext()) {
			Row storedRow = (Row) iterator.next();
			System.out.print("Row :: " + storedRow);

			if (newPersDO.findRow(storedRow) == null) {
				System.out.println("-- not found");

				deleteDO.deleteRow(storedRow);
			} else {
				System.out.println("-- found");
			}
		}

		logger.log(Level.INFO, "removedPersonalityNames :: "+ removedPersonalityNames);
		logger.log(Level.INFO, "deleteDO :: "+ deleteDO);
		// Called before the commit below, so anything it places in deleteDO is written together
		// with the deletions.
		XML2DOUpdater.deleteUVHValues(deleteDO, (Long) confFileRow.get("FILEID"));

		// Deletions are committed here, before the listener is consulted, so a listener that stops
		// at preInvoke does not keep these rows.
		UpdateManagerUtil.getPersistenceHandle().update(deleteDO);

		((WritableDataObject)updateDO).clearOperations();
		iterator = modRows.iterator();

		while (iterator.hasNext()) {
			updateDO.updateRow((Row) iterator.next());
		}

		iterator = addRows.iterator();

		while (iterator.hasNext()) {
			updateDO.addRow((Row) iterator.next());
		}

		logger.log(Level.INFO, "updateDO :: "+ updateDO);
        DoXmlChangeNotifyObject notifyObj = new DoXmlChangeNotifyObject();
        notifyObj.setExistingXMLDO(oldPersDO);
        notifyObj.setLatestXMLDO(newPersDO);
        notifyObj.setXMLDiffDO(updateDO);                
        if(doXmlChangeListener!=null){
        	boolean proceed = doXmlChangeListener.preInvoke(newFile,notifyObj);
			if(!proceed)
				return;
        }
        updateDO=notifyObj.getXMLDiffDO();
		DataObject commitedDO = UpdateManagerUtil.getPersistenceHandle().update(updateDO);
		if(doXmlChangeListener != null)
		{
			// The listener receives the DataObject returned by the commit, not the diff it
			// approved.
			doXmlChangeListener.postInvoke(newFile,commitedDO);
		}
	}
   
   /**
    * Looks up the ConfFile row whose URL matches the module's personality-configuration.xml path
    * pattern.
    */
   public static Row getConfFileRow(String moduleName) throws Exception {
      DataObject confFileDO = DataAccess.get("ConfFile",
            new Criteria(new Column("ConfFile", "URL"),
                  "*/conf/" + moduleName + "/personality-configuration.xml", Criteria.LIKE));
      Row confFileRow = confFileDO.getRow("ConfFile");

      return confFileRow;
   }

   /**
    * Restores the personality configuration from the backup file, or removes it
    * when no backup exists. Always returns true.
    */
   public boolean revertChanges( String fileToBeUpdated, String backupdir, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator )throws Exception
   {
      // Roles are the reverse of updateChanges: the backup copy is treated as new and the server's
      // file as old.
      String moduleName = UpdateManagerUtil.getModuleName(fileToBeUpdated);
      
      
      // Separators are normalised before the path is joined to directories and before it is used
      // to look up pattern values.
      if(!SEPARATOR.equals("/"))
          fileToBeUpdated = fileToBeUpdated.replace(SEPARATOR, "/");
      String oldFile = System.getProperty("server.home") +"/"+ fileToBeUpdated;

      String newFile = backupdir + "/"+ fileToBeUpdated;

      Map uvhMap = XML2DOUpdater.getPatternValues(fileToBeUpdated);

      // A missing backup means the module had no personality configuration before the update, so
      // both the configuration and its ConfFile entry are removed.
      if (!new File(newFile).exists()) {
         PersonalityConfigurationUtil.removePersonalityConfiguration(moduleName);
         Criteria criteria = new Criteria(new Column("ConfFile", "URL"), "*/" + moduleName + "/personality-configuration.xml", Criteria.LIKE);

         UpdateManagerUtil.getPersistenceHandle().delete(criteria);
      }
      else
      {
    	  logger.log(Level.INFO, "newFile :: "+ newFile);
          applyChanges(moduleName, newFile, oldFile, uvhMap, doXmlChangeListener);
      }      

      return true;
   }
   
   /**
    * Loads a module's personality configuration from scratch. It returns silently when the file is
    * absent; doXmlChangeListener may be null.
    */
   public static void loadPersonality(String moduleName,String confFileDir,PrePostDOXMLChange doXmlChangeListener) throws Exception{
    	  try {
    	      	      
	          String pcFileName = confFileDir + "/" + moduleName + "/" + "personality-configuration.xml";
	          File pcFile =  new File (pcFileName);
	          if(!pcFile.exists())
	        	  return;
	          DataObject pcData = PersonalityConfigurationUtil.initializePersonalityConfiguration(moduleName, pcFile.toURL());
	          logger.log(Level.INFO, "pcData :: "+ pcData);
	          
	        DoXmlChangeNotifyObject notifyObj = new DoXmlChangeNotifyObject();
	         notifyObj.setLatestXMLDO(pcData);
	         boolean proceed = doXmlChangeListener == null || doXmlChangeListener.preInvoke(pcFileName,notifyObj);
	         if(proceed){
	         	// Code to update necessary data
	         	pcData=notifyObj.getLatestXMLDO();
	         	
	            // Tables named in TableDetails rows are created before the metadata cache is
	            // updated and the data is added.
	            List idxTableNames = new ArrayList();		                        
		        Iterator idxTbIterator = pcData.getRows("TableDetails");
		        
		        while (idxTbIterator.hasNext()) {
		            Row row = (Row) idxTbIterator.next();
		            String tableName = (String) row.get("TABLE_NAME");
		            idxTableNames.add(tableName);
		        }
		        
		        DataAccess.createTables(idxTableNames);	         
		        try{
		        	MetaDataUtil.updateCache(pcData);
		        	UpdateManagerUtil.getPersistenceHandle().add(pcData);
		        }
		        catch(java.lang.NoSuchMethodError e){
		        	SchemaBrowserUtil.updateSBWithPCData(pcData);
		        	SchemaBrowserUtil.dumpData();
		        }	         
	         	// postInvoke gets null here because the result of add is not kept.
	         	if(doXmlChangeListener != null)
	         		doXmlChangeListener.postInvoke(pcFileName,null);
	         }
    	  }
    	  catch( Exception e) {
    		  e.printStackTrace();
    		  throw e;
    	  }
    	  return;
      }

	/**
	 * Replace the existing personality and  adds the new personality to the database.Table if
	 * required needs to be created.
	 */
	public boolean updateChanges( String fileToBeUpdated, String backupdir, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator )throws Exception {
		// The server's copy is the new file and the backup copy is the old file.
		String moduleName = UpdateManagerUtil.getModuleName(fileToBeUpdated);

		if (!SEPARATOR.equals("/")) {
			fileToBeUpdated = fileToBeUpdated.replace(SEPARATOR, "/");
		}

		String newFile = System.getProperty("server.home") + "/" + fileToBeUpdated;
		String oldFile = backupdir + "/" + fileToBeUpdated;

		logger.log(Level.INFO, "PersonalityConfigurationUpdator :: updateChanges :: newFile :: "+ newFile);
		logger.log(Level.INFO, "PersonalityConfigurationUpdator :: updateChanges :: oldFile :: "+ oldFile);

		Map uvhMap = XML2DOUpdater.getPatternValues(fileToBeUpdated);

		// With no backup copy the module had no configuration before, so the whole file is loaded
		// from the server.conf directory, and uvhMap goes unused.
		if (!new File(oldFile).exists()) {
			/* Add personality configuration
			 * when there is no personality-configuration configured for the module
			 */
			logger.log(Level.INFO, "Adding the personality configuration.xml for the module :: "+moduleName);
                        loadPersonality(moduleName,System.getProperty("server.conf"),doXmlChangeListener);
		} 
		else {
			/* Modifying the personality-configuration.xml for the module
			 * when there is personality-configuration already configured for the module
			 */
			logger.log(Level.INFO, "Modifying the personality-configuration.xml for the module :: "+moduleName);
			applyChanges(moduleName, newFile, oldFile, uvhMap, doXmlChangeListener);
		}

		return true;
	}

    /**
     *  returns the default action to be performed when no actions are defined for them.
     */
    public int getAction(String fileToBeUpdated)
    {
        logger.log(Level.INFO, "Returning default action MODIFIED");
        // The code logs this value as the MODIFIED action.
        return 4;
    }
    
    /**
     *  returns the default preference to be performed when no preferences are defined for them.
     */
    public int getPreference(String fileToBeUpdated)
    {
        logger.log(Level.INFO, "Returning default preference");
        return UpdateManagerUtil.getDefaultPersPrefernce(fileToBeUpdated);
    }
    
    
    /**
     *  returns the default populator to be performed when no populator are defined
     *  for personality-configuration.
     */
    
    public String getPopulator(String fileToBeUpdated)
    {
        logger.log(Level.INFO, "Returning default Populator [null]");
        return UpdateManagerUtil.getPopulator(fileToBeUpdated);
    }
    

}
