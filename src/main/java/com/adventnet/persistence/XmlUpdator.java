package com.adventnet.persistence;

import com.adventnet.persistence.xml.ConfigurationPopulator;

/**
 * Applies a configuration file's change to the database when the update tool installs or
 * reverts a patch; the file is given relative to the server home.
 */
public interface XmlUpdator
{
    boolean updateChanges(String fileToBeUpdated, String backupdir, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) throws Exception;

    boolean revertChanges(String fileToBeUpdated, String backupdir, PrePostDOXMLChange doXmlChangeListener, ConfigurationPopulator populator) throws Exception;

    int getAction(String fileToBeUpdated);

    int getPreference(String fileToBeUpdated);

    String getPopulator(String fileToBeUpdated);
}
