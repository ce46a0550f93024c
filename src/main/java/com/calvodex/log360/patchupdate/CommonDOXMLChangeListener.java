/*
 * Skips any DO XML file whose name contains ADSSecretKeys.xml during migration and leaves every
 * other file to the default listener's decision.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;

public class CommonDOXMLChangeListener extends DefaultDOXMLChangeListener
{
    @Override
    public boolean skipXML(String xmlFileName) throws Exception
    {
        if (xmlFileName.contains("ADSSecretKeys.xml"))
        {
            return true;
        }
        return super.skipXML(xmlFileName);
    }
}
