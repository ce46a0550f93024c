/*
 * Describes the product to the versioning framework through its name, a description that differs
 * for MSSP builds, and the current build number as its version. compare parses both versions as
 * integers. getPatchType treats any version other than the current build as MAJOR.
 */
package com.calvodex.log360.server.deltaagent;

import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.versioning.PatchType;
import com.zoho.versioning.Versioning;

public class Log360AgentVersioning extends Versioning
{
    
    @Override
    public int compare(String v1, String v2)
    {
        // Both versions must be plain decimal integers, and a dotted or empty string throws
        // NumberFormatException. For example, compare("9","10") is negative, unlike string order.
        Integer _v1 = new Integer(v1);
        Integer _v2 = new Integer(v2);
        return _v1.compareTo(_v2);
    }

    public PatchType getPatchType(String string)
    {
        PatchType type = null;
        // The match against the build number ignores case, and only an equal version gives SAME.
        if(string.equalsIgnoreCase(version()))
        {
            type = com.zoho.versioning.PatchType.SAME;
        }
        else
        {
            type = com.zoho.versioning.PatchType.MAJOR;
        }
        return type;
    }

    public String name()
    {
        return "CalvoDex LOG360";
    }

    public String version()
    {
        return CommonUtil.getBuildNumber();
    }

    public String description()
    {
        if(CommonUtil.isMSSP())
        {
            return "CalvoDex LOG360 MSSP Patch";
        }
        return "CalvoDex LOG360 Patch";
    }
    
}
