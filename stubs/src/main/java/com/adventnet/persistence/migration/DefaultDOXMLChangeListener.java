// Stand-in for the maker's patch framework: the base of a listener to the data XML changes of a
// patch (DefaultPostProcessor.updateDOXmls). By default every file is applied as it is.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultDOXMLChangeListener {

    private static final Logger LOGGER = Logger.getLogger(DefaultDOXMLChangeListener.class.getName());

    /** Whether the file's changes are left out. */
    public boolean skipXML(String xmlFileName) throws Exception {
        return false;
    }

    /** Called before the changes are applied; false leaves them out. */
    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject notifyObject) throws Exception {
        return true;
    }

    /** Called with the changes once they are applied. */
    public void postInvoke(String xmlFileName, DataObject committedDO) throws Exception {
        LOGGER.log(Level.INFO, "Data of {0} updated", xmlFileName);
    }
}
