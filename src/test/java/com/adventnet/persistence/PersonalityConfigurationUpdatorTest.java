/*
 * Runs PersonalityConfigurationUpdator against a live database for the Sample module's
 * personality-configuration file. The tests cover update and revert with and without a backup
 * copy, a listener that refuses the change, and the action, preference and populator read from the
 * mappings. The database is started once in a fresh server home and stopped after the last test.
 * Before each test, the stub home's file is copied over and a revert with an empty backup
 * directory clears any stored configuration. The stored helper reads the rows back as sorted
 * strings to compare with ORIGINAL and PATCHED.
 */
package com.adventnet.persistence;

import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sample.SampleChangeListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersonalityConfigurationUpdatorTest
{
    private static final String FILE = "conf/Sample/personality-configuration.xml";
    /**
     * Entries take the form personality:table:index or dominant:table, listed in sorted order to
     * match stored().
     */
    private static final List ORIGINAL = Arrays.asList("CustomerView:Address:2", "CustomerView:Customer:1", "OrderView:OrderItem:2", "OrderView:SalesOrder:1", "dominant:Customer", "dominant:SalesOrder");
    /**
     * Compared with ORIGINAL, CustomerView is gone, InvoiceView is added, OrderItem's index goes
     * from 2 to 3, and Customer is no longer dominant.
     */
    private static final List PATCHED = Arrays.asList("InvoiceView:Customer:2", "InvoiceView:SalesOrder:1", "OrderView:OrderItem:3", "OrderView:SalesOrder:1", "dominant:SalesOrder");
    private static Properties props;
    /**
     * backup and noBackup are recreated before each test, and noBackup stays empty so that it
     * stands for having no backup copy.
     */
    private static Path home, backup, noBackup;
    private final PersonalityConfigurationUpdator updator = new PersonalityConfigurationUpdator();
    private final PrePostDOXMLChange listener = new SampleChangeListener();

    @BeforeClass
    public static void startDB() throws Exception
    {
        props = DatabaseProcessorsTest.newHome(DatabaseProcessorsTest.freePort());
        home = Paths.get(props.getProperty("server.home"));
        new StartDBPreProcessor().install(props);
    }

    @AfterClass
    public static void stopDB()
    {
        new StopDBPostProcessor().install(props);
    }

    /** Each test starts from the sample's file on the server and no stored configuration. */
    @Before
    public void clean() throws Exception
    {
        backup = Files.createTempDirectory("backup");
        noBackup = Files.createTempDirectory("none");
        Files.copy(Paths.get("stubs/home", FILE), home.resolve(FILE), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // As revertWithoutBackupRemovesTheConfiguration shows, reverting with an empty backup
        // removes Sample's stored configuration, so each test starts with none.
        updator.revertChanges(FILE, noBackup.toString(), listener, null);
    }

    private static List stored() throws Exception
    {
        // The three tables are fetched in one DataObject, limited to configurations whose module
        // is Sample.
        DataObject rows = DataAccess.get(Arrays.asList("DominantTableConfig", "PersonalityConfiguration", "ConstituentTable"), new Criteria(new Column("PersonalityConfiguration", "MODULENAME"), "Sample", Criteria.EQUAL));
        List found = new ArrayList();
        for (Iterator it = rows.getRows("DominantTableConfig"); it.hasNext(); )
            found.add("dominant:" + SBCache.getTableName((Long) ((Row) it.next()).get("DOMINANTTABLEID")));
        for (Iterator it = rows.getRows("ConstituentTable"); it.hasNext(); )
        {
            Row row = (Row) it.next();
            // Each constituent row's personality name is looked up inside the same fetched
            // DataObject by its PERSONALITYID.
            Row persRow = (Row) rows.getRows("PersonalityConfiguration", new Criteria(new Column("PersonalityConfiguration", "PERSONALITYID"), row.get("PERSONALITYID"), Criteria.EQUAL)).next();
            found.add(persRow.get("PERSONALITYNAME") + ":" + SBCache.getTableName((Long) row.get("TABLEID")) + ":" + row.get("TABLEINDEX"));
        }
        // Sorting makes the comparison independent of the order in which rows come back.
        Collections.sort(found);
        return found;
    }

    /** Loads the sample's file whole, keeps it as the backup and puts the patch's copy on the server. */
    private void loadAndPatch() throws Exception
    {
        // An empty backup directory makes this first update load the whole sample file.
        assertTrue(updator.updateChanges(FILE, noBackup.toString(), listener, null));
        Files.createDirectories(backup.resolve("conf/Sample"));
        // The backup copy keeps the same relative path as FILE under the backup directory.
        Files.copy(home.resolve(FILE), backup.resolve(FILE));
        Files.copy(Paths.get("stubs/patch", FILE), home.resolve(FILE), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void updateWithoutBackupLoadsTheWholeFile() throws Exception
    {
        assertTrue(updator.updateChanges(FILE, noBackup.toString(), listener, null));
        assertEquals(ORIGINAL, stored());
        assertNotNull(PersonalityConfigurationUpdator.getConfFileRow("Sample"));
        assertNotNull(DataAccess.get("OrderItem", null));
        // After a full load, six pattern values are recorded for the file.
        assertEquals(6, XML2DOUpdater.getPatternValues(FILE).size());
    }

    @Test
    public void updateWithBackupStoresTheDifference() throws Exception
    {
        loadAndPatch();
        assertTrue(updator.updateChanges(FILE, backup.toString(), listener, null));
        assertEquals(PATCHED, stored());
        // The recorded patterns follow the patch, gaining InvoiceView and dropping CustomerView.
        assertTrue(XML2DOUpdater.getPatternValues(FILE).containsKey("PERSONALITYID:InvoiceView"));
        assertFalse(XML2DOUpdater.getPatternValues(FILE).containsKey("PERSONALITYID:CustomerView"));
    }

    @Test
    public void revertWithBackupStoresTheBackupBack() throws Exception
    {
        loadAndPatch();
        updator.updateChanges(FILE, backup.toString(), listener, null);
        assertTrue(updator.revertChanges(FILE, backup.toString(), listener, null));
        assertEquals(ORIGINAL, stored());
    }

    @Test
    public void revertWithoutBackupRemovesTheConfiguration() throws Exception
    {
        // A null listener is accepted.
        assertTrue(updator.updateChanges(FILE, noBackup.toString(), null, null));
        assertEquals(ORIGINAL, stored());
        WritableDataObject other = new WritableDataObject();
        Row otherFile = new Row("ConfFile");
        // A second ConfFile row, for another module under the same home, checks that revert
        // removes only Sample's row.
        otherFile.set("URL", home.toUri() + "conf/MySample/personality-configuration.xml");
        other.addRow(otherFile);
        DataAccess.fillGeneratedValues(other);
        UpdateManagerUtil.getPersistenceHandle().add(other);
        assertTrue(updator.revertChanges(FILE, noBackup.toString(), listener, null));
        assertEquals(Collections.emptyList(), stored());
        assertNull(PersonalityConfigurationUpdator.getConfFileRow("Sample"));
        assertNotNull(PersonalityConfigurationUpdator.getConfFileRow("MySample"));
        // The extra row is deleted here so later tests do not see it.
        UpdateManagerUtil.getPersistenceHandle().delete(new Criteria(new Column("ConfFile", "URL"), "*/MySample/*", Criteria.LIKE));
        // After the revert, the UVHValues and TableDetails tables are left with no rows.
        assertFalse(DataAccess.get("UVHValues", null).getRows(null).hasNext());
        assertFalse(DataAccess.get("TableDetails", null).getRows(null).hasNext());
    }

    @Test
    public void aListenerThatStopsKeepsOnlyTheDeletions() throws Exception
    {
        loadAndPatch();
        // This listener refuses the change in preInvoke and fails the test if postInvoke is called
        // anyway.
        updator.updateChanges(FILE, backup.toString(), new PrePostDOXMLChange()
        {
            public boolean preInvoke(String xmlFile, DoXmlChangeNotifyObject notifyObject)
            {
                return false;
            }

            public void postInvoke(String xmlFile, DataObject committedDO)
            {
                fail("postInvoke after a refused change");
            }
        }, null);
        // CustomerView and Customer's dominant entry are removed, but InvoiceView is not added and
        // OrderItem keeps index 2, so only the deletions were applied.
        assertEquals(Arrays.asList("OrderView:OrderItem:2", "OrderView:SalesOrder:1", "dominant:SalesOrder"), stored());
    }

    @Test
    public void readsPreferenceAndPopulatorFromTheMappings()
    {
        // 4 and 1 are the codes the parser test gives a file with no action attribute and a file
        // with preference overwrite, and 2 is its code for a file with no preference.
        assertEquals(4, updator.getAction(FILE));
        assertEquals(1, updator.getPreference(FILE));
        assertNull(updator.getPopulator(FILE));
        assertEquals(2, updator.getPreference("conf/Sample/other.xml"));
    }
}
