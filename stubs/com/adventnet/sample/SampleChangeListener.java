/*
 * Stand-in for a module's own change listener: logs each change of its DataObject XML files and
 * lets it go on.
 */
package com.adventnet.sample;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DoXmlChangeNotifyObject;
import com.adventnet.persistence.PrePostDOXMLChange;

import java.util.logging.Logger;

public class SampleChangeListener implements PrePostDOXMLChange
{
    private static final Logger OUT = Logger.getLogger(SampleChangeListener.class.getName());

    public boolean preInvoke(String xmlFile, DoXmlChangeNotifyObject notifyObject)
    {
        OUT.info("preInvoke " + xmlFile + " :: " + notifyObject.getXMLDiffDO());
        return true;
    }

    public void postInvoke(String xmlFile, DataObject committedDO)
    {
        OUT.info("postInvoke " + xmlFile + " :: " + committedDO);
    }
}
