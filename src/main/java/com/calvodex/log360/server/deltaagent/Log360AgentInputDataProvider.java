/*
 * Answers the delta agent's input callbacks with fixed values regardless of their arguments. Every
 * consent request (certificate import, self-signed patch, hotswap, EULA) returns false, haltAgent
 * returns false, and getScheduleTime returns null.
 */
package com.calvodex.log360.server.deltaagent;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.PatchInfo;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

public class Log360AgentInputDataProvider implements AgentInputProvider {

    
    public boolean getConsentForImportCertificate(X509Certificate individual) {
        return false;
    }

    
    public LocalDateTime getScheduleTime(LocalDateTime ldt, SimpleDateFormat sdf) {
        // No schedule time is computed, and the given time and format are ignored.
        return null;
    }

    
    public boolean getSelfSignedPatchConsent(PatchInfo patchinfo) {
        return false;
    }

    
    public boolean getHotswapConsent(List<PatchInfo> pi) {
        return false;
    }

    
    public boolean haltAgent() {
        return false;
    }

    
    public boolean getEULAConsentForPatch(PatchInfo patch) {
        return false;
    }
    
}
