package com.adventnet.persistence;

/**
 * What a change listener is shown of a DataObject XML change: the stored rows, the file's rows,
 * and the difference to be committed, which the listener may replace.
 */
public class DoXmlChangeNotifyObject
{
    private DataObject existingXMLDO;
    private DataObject latestXMLDO;
    private DataObject xmlDiffDO;

    public void setExistingXMLDO(DataObject existingXMLDO)
    {
        this.existingXMLDO = existingXMLDO;
    }

    public DataObject getLatestXMLDO()
    {
        return latestXMLDO;
    }

    public void setLatestXMLDO(DataObject latestXMLDO)
    {
        this.latestXMLDO = latestXMLDO;
    }

    public DataObject getXMLDiffDO()
    {
        return xmlDiffDO;
    }

    public void setXMLDiffDO(DataObject xmlDiffDO)
    {
        this.xmlDiffDO = xmlDiffDO;
    }
}
