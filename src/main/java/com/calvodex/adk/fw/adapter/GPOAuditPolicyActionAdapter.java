package com.calvodex.adk.fw.adapter;

import com.calvodex.adk.fw.onpremise.jni.modules.libpolicyhandler.PolicyHandlerJNI;

import org.json.JSONObject;

/**
 * Native action that configures the GPO audit policies given as a JSONObject (Windows only).
 */
public class GPOAuditPolicyActionAdapter implements NativeActionAdapter {

    @Override
    public Object execute(Object params) throws Exception {
        return new PolicyHandlerJNI().configureGPOAuditPolicies((JSONObject) params);
    }
}
