package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/**
 * Table IDs and names as the current metadata assigns them.
 */
public class SBCache
{
    public static Object getTableID(String tableName)
    {
        return MetaDataUtil.getMetaDataInfo().getTableID(tableName);
    }

    public static String getTableName(Long tableID)
    {
        return MetaDataUtil.getMetaDataInfo().getTableName(tableID);
    }
}
