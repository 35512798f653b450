/*
 * Static pass-through to one MetaDataInfo held in a static field. Each forwarding method calls the
 * current instance directly, so setMetaDataInfo has to run before any of them.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Hands metadata calls to the current MetaDataInfo, which the framework start sets.
 */
public class MetaDataUtil
{
    /**
     * Null until setMetaDataInfo runs. Forwarding calls made while it is null fail with
     * NullPointerException, and setting another instance redirects all later calls.
     */
    private static MetaDataInfo metaDataInfo = null;

    public static void setMetaDataInfo(MetaDataInfo info)
    {
        metaDataInfo = info;
    }

    public static MetaDataInfo getMetaDataInfo()
    {
        return metaDataInfo;
    }

    public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
    {
        return metaDataInfo.getTableDefinitionByName(tableName);
    }

    public static String getModuleNameOfTable(String tableName) throws MetaDataException
    {
        return metaDataInfo.getModuleNameOfTable(tableName);
    }

    public static void updateCache(DataObject dataObject) throws DataAccessException
    {
        metaDataInfo.updateCache(dataObject);
    }
}
