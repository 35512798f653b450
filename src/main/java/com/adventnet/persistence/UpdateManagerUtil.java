package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.Server;

/**
 * What the update tool's processors and updators use of the framework: the server home, the log
 * file, the database (an H2 TCP server named by conf/database_params.conf), the metadata and the
 * persistence handle, and the server's conf/mappings.xml.
 */
public class UpdateManagerUtil
{
    private static final String FRAMEWORK_DD = "conf/Persistence/data-dictionary.xml";
    private static Server dbServer = null;
    private static Persistence persistence = null;
    private static FileHandler logHandler = null;
    private static Handler[] consoleHandlers = null;

    /**
     * Takes server.home from the update tool's properties, sets the server.home and server.conf
     * system properties, and sends logging to server.home/logs/update.log.
     */
    public static void init(Properties props) throws Exception
    {
        String home = props.getProperty("server.home");
        System.setProperty("server.home", home);
        System.setProperty("server.conf", home + "/conf");
        new File(home, "logs").mkdirs();
        Logger root = Logger.getLogger("");
        if (logHandler == null)
        {
            consoleHandlers = root.getHandlers();
            for (Handler handler : consoleHandlers)
                root.removeHandler(handler);
            logHandler = new FileHandler(home + "/logs/update.log", true);
            logHandler.setFormatter(new SimpleFormatter());
            root.addHandler(logHandler);
        }
    }

    public static void revertToConsoleLog()
    {
        if (logHandler == null)
            return;
        Logger root = Logger.getLogger("");
        root.removeHandler(logHandler);
        logHandler.close();
        logHandler = null;
        for (Handler handler : consoleHandlers)
            root.addHandler(handler);
    }

    private static Properties getDBParams() throws Exception
    {
        Properties params = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("server.conf") + "/database_params.conf"))
        {
            params.load(in);
        }
        return params;
    }

    private static int getDBPort(Properties params)
    {
        Matcher matcher = Pattern.compile("//[^/:]+:(\\d+)").matcher(params.getProperty("url"));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 9092;
    }

    /**
     * Throws when the port of the database's url is taken on this machine.
     */
    public static boolean isDBPortFree() throws Exception
    {
        int port = getDBPort(getDBParams());
        try (ServerSocket socket = new ServerSocket(port))
        {
            return true;
        }
        catch (java.io.IOException e)
        {
            throw new Exception("The database port " + port + " is already in use", e);
        }
    }

    /**
     * Starts the database server unless the system property StartDBServer is "false"; then, once,
     * makes a PPMMetaDataInfo (with usePPMMetaData as its flag) the metadata behind MetaDataUtil and
     * loads into it the framework's dictionary and each module's conf/<module>/data-dictionary.xml;
     * and, once a start, opens the persistence layer and creates the framework's missing tables.
     * The int is the update tool's and is not read here.
     */
    public static void initializeMicKey(boolean usePPMMetaData, int unused) throws Exception
    {
        Properties params = getDBParams();
        if (!"false".equals(System.getProperty("StartDBServer")) && dbServer == null)
        {
            dbServer = Server.createTcpServer("-tcpPort", String.valueOf(getDBPort(params)), "-baseDir", System.getProperty("server.home") + "/db", "-ifNotExists").start();
        }
        if (MetaDataUtil.getMetaDataInfo() == null)
        {
            PPMMetaDataInfo.usePPMMetaData(usePPMMetaData);
            PPMMetaDataInfo metaData = new PPMMetaDataInfo();
            metaData.loadDataDictionary(UpdateManagerUtil.class.getClassLoader().getResource(FRAMEWORK_DD));
            File[] modules = new File(System.getProperty("server.conf")).listFiles();
            Arrays.sort(modules);
            for (File module : modules)
            {
                File dd = new File(module, "data-dictionary.xml");
                if (dd.exists())
                    metaData.loadDataDictionary(dd.toURI().toURL());
            }
            metaData.setLoaded(true);
            MetaDataUtil.setMetaDataInfo(metaData);
        }
        if (persistence == null)
        {
            DataAccess.open(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
            List tableNames = new ArrayList();
            for (Object td : MetaDataUtil.getMetaDataInfo().getDataDictionary("Persistence").getTableDefinitions())
                tableNames.add(((TableDefinition) td).getTableName());
            DataAccess.createTables(tableNames);
            persistence = new Persistence();
        }
    }

    /**
     * Closes the persistence layer and stops the database server that this process started.
     */
    public static void stopDB() throws Exception
    {
        DataAccess.close();
        persistence = null;
        if (dbServer != null)
            dbServer.stop();
        dbServer = null;
    }

    public static Persistence getPersistenceHandle()
    {
        return persistence;
    }

    /**
     * The module of a file under conf/: the folder that follows conf/.
     */
    public static String getModuleName(String file)
    {
        String path = file.replace(File.separatorChar, '/');
        path = path.substring(path.lastIndexOf(XML2DOUpdater.CONF_HOME) + XML2DOUpdater.CONF_HOME.length());
        return path.substring(0, path.indexOf('/'));
    }

    private static MigrationConfigParser getMappings()
    {
        try (InputStream in = new FileInputStream(System.getProperty("server.conf") + "/mappings.xml"))
        {
            return new MigrationConfigParser(in);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read the server's mappings.xml", e);
        }
    }

    /**
     * The file's preference in the server's mappings.xml, else 2 (ignore).
     */
    public static int getDefaultPersPrefernce(String file)
    {
        Integer preference = (Integer) getMappings().getFileVsPreference().get(file.replace(File.separatorChar, '/'));
        return preference == null ? 2 : preference.intValue();
    }

    /**
     * The file's populator in the server's mappings.xml, else null.
     */
    public static String getPopulator(String file)
    {
        return (String) getMappings().getFileVsPopulator().get(file.replace(File.separatorChar, '/'));
    }
}
