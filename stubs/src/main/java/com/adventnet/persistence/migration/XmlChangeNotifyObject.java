// Stand-in for the maker's patch framework: what a DO-XML change listener sees of one data XML:
// the rows the install holds now in the file's tables, and the changes the new file makes, which
// the listener may alter before they are applied.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class XmlChangeNotifyObject {

    private final DataObject existingXMLDO;
    private DataObject xmlDiffDO;

    public XmlChangeNotifyObject(DataObject existingXMLDO, DataObject xmlDiffDO) {
        this.existingXMLDO = existingXMLDO;
        this.xmlDiffDO = xmlDiffDO;
    }

    public DataObject getExistingXMLDO() {
        return existingXMLDO;
    }

    public DataObject getXMLDiffDO() {
        return xmlDiffDO;
    }

    public void setXMLDiffDO(WritableDataObject xmlDiffDO) {
        this.xmlDiffDO = xmlDiffDO;
    }
}
