package com.adventnet.persistence;

/**
 * A module's listener on changes of its DataObject XML files.
 */
public interface PrePostDOXMLChange
{
    /**
     * Called before the change is committed; false stops it.
     */
    boolean preInvoke(String xmlFile, DoXmlChangeNotifyObject notifyObject) throws Exception;

    void postInvoke(String xmlFile, DataObject committedDO) throws Exception;
}
