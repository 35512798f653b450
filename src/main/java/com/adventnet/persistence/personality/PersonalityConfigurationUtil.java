/*
 * initializePersonalityConfiguration builds a DataObject without writing it: the XML's rows with
 * their UVHValues rows, a new ConfFile row and the filled generated values, with each UVHValues
 * row then pointed at the ConfFile row's FILEID. removePersonalityConfiguration gathers deletions
 * into one DataObject. These are the module's configuration rows, the TableDetails rows whose
 * table the metadata assigns to the module, and the file's UVHValues rows, all committed through
 * one Persistence.update.
 */
package com.adventnet.persistence.personality;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersonalityConfigurationUpdator;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.XML2DOUpdater;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Reads a module's personality-configuration.xml whole, and removes a module's configuration.
 */
public class PersonalityConfigurationUtil
{
    private static final Logger OUT = Logger.getLogger(PersonalityConfigurationUtil.class.getName());

    /**
     * The file's rows, with generated values filled, its ConfFile entry and the pattern values it
     * used under that entry; nothing is written.
     */
    public static DataObject initializePersonalityConfiguration(String moduleName, URL url) throws Exception
    {
        OUT.info("Reading the personality configuration of " + moduleName + " from " + url);
        // true asks for a UVHValues row for each pattern used; with an empty map, patterns resolve
        // to table IDs or stay as text for fillGeneratedValues.
        DataObject pcData = Xml2DoConverter.transform(url, true, new HashMap());
        Row confFileRow = new Row("ConfFile");
        confFileRow.set("URL", url.toString());
        pcData.addRow(confFileRow);
        // The FILEID copy below must come after this call; before it, FILEID of the new ConfFile
        // row is still null, as Row sets every column.
        DataAccess.fillGeneratedValues(pcData);
        for (Iterator rows = pcData.getRows("UVHValues"); rows.hasNext(); )
            ((Row) rows.next()).set("FILEID", confFileRow.get("FILEID"));
        return pcData;
    }

    /**
     * Deletes the module's DominantTableConfig, PersonalityConfiguration and ConstituentTable
     * rows, the TableDetails rows of its tables, and the pattern values of its file.
     */
    public static void removePersonalityConfiguration(String moduleName) throws Exception
    {
        // Rows of the three tables are read together under one criteria on
        // PersonalityConfiguration.MODULENAME.
        DataObject pcData = DataAccess.get(Arrays.asList("DominantTableConfig", "PersonalityConfiguration", "ConstituentTable"),
                new Criteria(new Column("PersonalityConfiguration", "MODULENAME"), moduleName, Criteria.EQUAL));
        for (Iterator rows = pcData.getRows(null); rows.hasNext(); )
            pcData.deleteRow((Row) rows.next());
        // TableDetails is read in full (null criteria) and filtered here by the module the
        // metadata gives each TABLE_NAME.
        for (Iterator rows = DataAccess.get("TableDetails", null).getRows("TableDetails"); rows.hasNext(); )
        {
            Row row = (Row) rows.next();
            if (moduleName.equals(MetaDataUtil.getModuleNameOfTable((String) row.get("TABLE_NAME"))))
                pcData.deleteRow(row);
        }
        Row confFileRow = PersonalityConfigurationUpdator.getConfFileRow(moduleName);
        // Without a ConfFile entry for the module, there are no pattern values to remove.
        if (confFileRow != null)
            XML2DOUpdater.deleteUVHValues(pcData, (Long) confFileRow.get("FILEID"));
        // Every deletion gathered above goes to the database in this single update.
        UpdateManagerUtil.getPersistenceHandle().update(pcData);
    }
}
