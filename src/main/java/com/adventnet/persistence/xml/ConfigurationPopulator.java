package com.adventnet.persistence.xml;

/**
 * A module's populator of a configuration file, named in mappings.xml; the update tool hands it
 * to the file's XmlUpdator.
 */
public interface ConfigurationPopulator
{
}
