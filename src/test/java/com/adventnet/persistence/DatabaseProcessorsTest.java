/*
 * Checks the database start and stop processors against a temporary copy of stubs/home whose
 * database_params.conf names a free port. Each stage is verified with a direct JDBC connection
 * that queries the framework tables. A second test runs the update tool in a child JVM while the
 * port is held open, and expects the update to end with the port message. A third test checks that
 * the revert-less processor's install returns 1.
 */
package com.adventnet.persistence;

import static org.junit.Assert.*;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Test;

public class DatabaseProcessorsTest
{
    /** A copy of the sample server home whose database listens on the given port. */
    static Properties newHome(int port) throws Exception
    {
        Path home = Files.createTempDirectory("home");
        // Walk visits a directory before its contents, so copying each path to the same relative
        // place creates folders before the files inside them.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/home")))
        {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, home.resolve(Paths.get("stubs/home").relativize(file).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // UpdateManagerUtil reads the port from the //host:port part of this url, so the server is
        // started on the given port.
        Files.writeString(home.resolve("conf/database_params.conf"), "url=jdbc:h2:tcp://localhost:" + port + "/sample\nusername=sa\npassword=\n");
        Properties props = new Properties();
        props.setProperty("server.home", home.toString());
        return props;
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port, which is released on return so the test's
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    private static boolean connects(int port)
    {
        try (java.sql.Connection c = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + port + "/sample", "sa", ""))
        {
            // Querying all six tables shows both that the server answers and that the framework
            // tables exist; any exception, a refused connection included, counts as false.
            c.createStatement().executeQuery("SELECT COUNT(*) FROM ConfFile, UVHValues, PersonalityConfiguration, ConstituentTable, DominantTableConfig, TableDetails");
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Test
    public void startsAndStopsTheDatabaseOnInstallAndRevert() throws Exception
    {
        int port = freePort();
        Properties props = newHome(port);
        StartDBPreProcessor pre = new StartDBPreProcessor();
        StopDBPostProcessor post = new StopDBPostProcessor();
        // Install starts the database, post-install stops it, post-revert starts it again and
        // pre-revert stops it; each step is checked by trying to connect.
        assertEquals(1, pre.install(props));
        assertTrue(connects(port));
        assertTrue(MetaDataUtil.getMetaDataInfo() instanceof PPMMetaDataInfo);
        assertEquals(1, post.install(props));
        assertFalse(connects(port));
        assertEquals(1, post.revert(props));
        assertTrue(connects(port));
        assertEquals(1, pre.revert(props));
        assertFalse(connects(port));
        // A non-empty log shows that init sent logging to server.home/logs/update.log.
        assertTrue(new File(props.getProperty("server.home"), "logs/update.log").length() > 0);
    }

    @Test
    public void endsTheUpdateWhenThePortIsTaken() throws Exception
    {
        // The socket stays open for the whole test, so the port written to database_params.conf is
        // taken when the child checks it.
        try (ServerSocket taken = new ServerSocket(0))
        {
            Properties props = newHome(taken.getLocalPort());
            Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                    "com.adventnet.tools.update.UpdateRunner", "install", props.getProperty("server.home"), "none",
                    StartDBPreProcessor.class.getName(), StopDBPostProcessor.class.getName()).redirectErrorStream(true).start();
            String output = new String(child.getInputStream().readAllBytes());
            // The child exits with 0 even though the update ends early; its output must contain
            // isDBPortFree's message and must not contain "install returned".
            assertEquals(0, child.waitFor());
            assertTrue(output, output.contains("is already in use"));
            assertFalse(output, output.contains("install returned"));
        }
    }

    @Test
    public void revertLessInstallReturnsOne()
    {
        // Called with empty properties, with no server.home set, install must still return 1.
        assertEquals(1, new RevertLessPostProcessor().install(new Properties()));
    }
}
