package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads and removes the pattern values (UVHValues rows) stored for a configuration file.
 */
public class XML2DOUpdater
{
    public static final String CONF_HOME = "conf/";

    /**
     * The pattern values stored under the ConfFile entry whose URL ends with the given path
     * relative to the server home, such as conf/module/file.xml; empty when there is none.
     */
    public static Map getPatternValues(String file) throws Exception
    {
        Map patterns = new HashMap();
        Row confFileRow = DataAccess.get("ConfFile", new Criteria(new Column("ConfFile", "URL"), "*/" + file, Criteria.LIKE)).getRow("ConfFile");
        if (confFileRow != null)
        {
            Iterator rows = getUVHRows((Long) confFileRow.get("FILEID"));
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                patterns.put(row.get("PATTERN"), row.get("UVHVALUE"));
            }
        }
        return patterns;
    }

    private static Iterator getUVHRows(Long fileId) throws Exception
    {
        return DataAccess.get("UVHValues", new Criteria(new Column("UVHValues", "FILEID"), fileId, Criteria.EQUAL)).getRows("UVHValues");
    }

    /**
     * Marks every UVHValues row of the file as deleted in the DataObject.
     */
    public static void deleteUVHValues(DataObject dataObject, Long fileId) throws Exception
    {
        Iterator rows = getUVHRows(fileId);
        while (rows.hasNext())
            dataObject.deleteRow((Row) rows.next());
    }
}
