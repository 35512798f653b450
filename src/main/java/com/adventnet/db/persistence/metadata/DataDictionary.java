package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's data dictionary: the module name and its table definitions.
 */
public class DataDictionary
{
    private String name;
    private List tableDefinitions = new ArrayList();

    public DataDictionary(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public List getTableDefinitions()
    {
        return tableDefinitions;
    }
}
