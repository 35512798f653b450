package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SBCache;
import com.adventnet.persistence.WritableDataObject;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns a DataObject XML file into a DataObject: each child of the root element is a row, its
 * tag the table and its attributes the columns. A BIGINT value that is not a number is a
 * pattern: the pattern map's value for it when the map has it, else the table ID of the table
 * it names when it has no ":", else it stays as it is for DataAccess.fillGeneratedValues.
 */
public class Xml2DoConverter
{
    /**
     * With addUVHRows, each pattern the file uses is also returned as a UVHValues row holding
     * the pattern and its value.
     */
    public static DataObject transform(URL url, boolean addUVHRows, Map uvhMap) throws Exception
    {
        DataObject dataObject = new WritableDataObject();
        Map usedPatterns = new LinkedHashMap();
        Element root;
        try (InputStream in = url.openStream())
        {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (!(node instanceof Element))
                continue;
            Row row = new Row(((Element) node).getTagName());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Attr attribute = (Attr) attributes.item(i);
                ColumnDefinition cd = row.getTableDefinition().getColumnDefinitionByName(attribute.getName());
                if (cd == null)
                    throw new MetaDataException("Unknown column " + row.getTableName() + "." + attribute.getName() + " in " + url);
                row.set(attribute.getName(), getValue(cd.getDataType().toUpperCase(), attribute.getValue(), uvhMap, usedPatterns));
            }
            dataObject.addRow(row);
        }
        for (Object pattern : (addUVHRows ? usedPatterns.keySet() : new java.util.HashSet()))
        {
            Row uvhRow = new Row("UVHValues");
            uvhRow.set("PATTERN", pattern);
            uvhRow.set("UVHVALUE", usedPatterns.get(pattern));
            dataObject.addRow(uvhRow);
        }
        return dataObject;
    }

    private static Object getValue(String type, String text, Map uvhMap, Map usedPatterns) throws MetaDataException
    {
        if (type.startsWith("INTEGER"))
            return Integer.valueOf(text);
        if (type.startsWith("BOOLEAN"))
            return Boolean.valueOf(text);
        if (!type.startsWith("BIGINT"))
            return text;
        try
        {
            return Long.valueOf(text);
        }
        catch (NumberFormatException patternName)
        {
            Object value = uvhMap != null && uvhMap.containsKey(text) ? uvhMap.get(text) : text.indexOf(":") == -1 ? SBCache.getTableID(text) : text;
            if (value == null)
                throw new MetaDataException("Unknown table " + text);
            usedPatterns.put(text, value);
            return value;
        }
    }
}
