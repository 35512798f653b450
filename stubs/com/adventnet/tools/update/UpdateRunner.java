/*
 * Stand-in for the update tool that loads this project's processors and updators around a patch.
 * install runs the pre-processor's install, each given file's updateChanges, then the
 * post-processor's install; revert runs the post-processor's revert, each file's revertChanges,
 * then the pre-processor's revert. A file's updator, change listener and populator come from the
 * server home's conf/mappings.xml. Files are given relative to the server home.
 * Usage: UpdateRunner install|revert <server home> <backup dir> <pre-processor> <post-processor> [file ...]
 */
package com.adventnet.tools.update;

import com.adventnet.persistence.MigrationConfigParser;
import com.adventnet.persistence.PrePostDOXMLChange;
import com.adventnet.persistence.XmlUpdator;
import com.adventnet.persistence.xml.ConfigurationPopulator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class UpdateRunner
{
    public static void main(String[] args) throws Exception
    {
        boolean install = args[0].equals("install");
        Properties props = new Properties();
        props.setProperty("server.home", args[1]);
        PrePostProcessInterface pre = (PrePostProcessInterface) newInstance(args[3]);
        PrePostProcessInterface post = (PrePostProcessInterface) newInstance(args[4]);
        System.out.println(install ? args[3] + " install returned " + pre.install(props) : args[4] + " revert returned " + post.revert(props));
        MigrationConfigParser mappings;
        try (InputStream in = new FileInputStream(args[1] + "/conf/mappings.xml"))
        {
            mappings = new MigrationConfigParser(in);
        }
        for (int i = 5; i < args.length; i++)
        {
            for (Object name : mappings.getConfigurationNames())
            {
                if (!((List) mappings.getConfNameVsList().get(name)).contains(args[i]))
                    continue;
                XmlUpdator updator = (XmlUpdator) newInstance((String) mappings.getConfNameVsClass().get(name));
                PrePostDOXMLChange listener = (PrePostDOXMLChange) newInstance((String) mappings.getConfNameVsListener().get(name));
                String populator = updator.getPopulator(args[i]);
                ConfigurationPopulator populatorObject = populator == null ? null : (ConfigurationPopulator) newInstance(populator);
                System.out.println(args[i] + (install ? " updateChanges returned " + updator.updateChanges(args[i], args[2], listener, populatorObject)
                        : " revertChanges returned " + updator.revertChanges(args[i], args[2], listener, populatorObject)));
            }
        }
        System.out.println(install ? args[4] + " install returned " + post.install(props) : args[3] + " revert returned " + pre.revert(props));
    }

    private static Object newInstance(String className) throws Exception
    {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
