package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes personality-configuration data into the metadata and keeps it until dumpData writes it
 * to the database.
 */
public class SchemaBrowserUtil
{
    private static List pendingData = new ArrayList();

    public static void updateSBWithPCData(DataObject pcData) throws Exception
    {
        MetaDataUtil.getMetaDataInfo().updateCache(pcData);
        pendingData.add(pcData);
    }

    public static void dumpData() throws Exception
    {
        for (Object pcData : pendingData)
            UpdateManagerUtil.getPersistenceHandle().add((DataObject) pcData);
        pendingData.clear();
    }
}
