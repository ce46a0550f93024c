/*
 * Accepts every patch offered by the delta agent by returning the given list unchanged as the
 * valid set.
 */
package com.calvodex.log360.server.deltaagent;

import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchInfoValidator;

import java.util.List;

public class Log360PatchInfoValidator implements PatchInfoValidator {

    
    public List<PatchInfo> getValidPatches(List<PatchInfo> list) {
        return list;
    }
    
}
