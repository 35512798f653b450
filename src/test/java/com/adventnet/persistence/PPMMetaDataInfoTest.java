/*
 * Checks how PPMMetaDataInfo routes dictionaries by the static usePPMMetaData flag. While the flag
 * is on, a dictionary goes into the loading instance's own store, which other instances cannot
 * see. While it is off, a dictionary goes into a store shared by all instances, and name lookups
 * fall back to that shared store. The dictionary helper writes a one-table dictionary to a
 * temporary file and returns its URL.
 */
package com.adventnet.persistence;

import static org.junit.Assert.*;

import com.adventnet.db.persistence.metadata.MetaDataException;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class PPMMetaDataInfoTest
{
    private static URL dictionary(String name) throws Exception
    {
        File file = File.createTempFile(name, ".xml");
        // The table is named after the dictionary with _T appended, so dictionary("Own") defines
        // Own_T with columns ID and Name.
        Files.writeString(file.toPath(), "<data-dictionary name=\"" + name + "\"><table name=\"" + name + "_T\">"
                + "<column name=\"ID\" type=\"BIGINT\" primary-key=\"true\"/><column name=\"Name\" type=\"VARCHAR(10)\"/></table></data-dictionary>");
        return file.toURI().toURL();
    }

    @After
    public void resetFlag()
    {
        // The flag is static, so it is reset here to keep it from carrying into the next test.
        PPMMetaDataInfo.usePPMMetaData(false);
    }

    @Test
    public void routesByFlagAndFallsBackToTheSharedStore() throws Exception
    {
        PPMMetaDataInfo first = new PPMMetaDataInfo(), second = new PPMMetaDataInfo();
        // This load happens while the flag is still off, so Shared lands in the shared store.
        first.loadDataDictionary(dictionary("Shared"));
        PPMMetaDataInfo.usePPMMetaData(true);
        first.loadDataDictionary(dictionary("Own"));

        assertTrue(first.getAllModuleNames().contains("Own"));
        // With the flag on, only this instance's own modules are listed.
        assertFalse(first.getAllModuleNames().contains("Shared"));
        // A second instance cannot see the first instance's own tables.
        assertNull(second.getTableID("Own_T"));
        assertNotNull(first.getTableDefinitionByName("Shared_T"));
        // Name lookups ignore case and return the spelling the dictionary defined.
        assertEquals("Shared_T", second.getDefinedTableName("shared_t"));
        assertEquals("Name", first.getDefinedColumnName("OWN_T", "NAME"));
        assertEquals("Own", first.getModuleNameOfTable("Own_T"));
        assertEquals("Shared", first.getModuleNameOfTable("Shared_T"));
        Object ownID = first.getTableID("Own_T");
        PPMMetaDataInfo.usePPMMetaData(false);
        // After the flag is cleared, an ID obtained earlier still resolves to its name, while the
        // name-based definition lookup no longer finds Own_T.
        assertEquals("Own_T", first.getTableName(ownID));
        assertNull(first.getTableDefinitionByName("Own_T"));
        assertTrue(first.getAllModuleNames().contains("Shared"));
    }

    @Test
    public void refusesASecondLoadUnlessModifiedAndAnUnknownTable() throws Exception
    {
        PPMMetaDataInfo.usePPMMetaData(true);
        PPMMetaDataInfo metaData = new PPMMetaDataInfo();
        URL url = dictionary("Twice");
        metaData.loadDataDictionary(url);
        Object oldID = metaData.getTableID("Twice_T");
        try
        {
            // Loading the same URL a second time without the modified flag throws
            // MetaDataException.
            metaData.loadDataDictionary(url);
            fail("a dictionary loaded twice");
        }
        catch (MetaDataException expected)
        {
        }
        // With modified set to true, the dictionary is reloaded, the old table ID stops resolving,
        // and a new ID is assigned.
        metaData.loadDataDictionary(url, true);
        assertNull(metaData.getTableName(oldID));
        assertNotNull(metaData.getTableID("Twice_T"));
        try
        {
            // An unknown table name throws instead of returning null.
            metaData.getDefinedTableName("Nowhere");
            fail("an unknown table found");
        }
        catch (MetaDataException expected)
        {
        }
    }
}
