package com.calvodex.adk.fw.adapter;

import com.calvodex.adk.fw.onpremise.jni.modules.libpolicyhandler.PolicyHandlerJNI;

import org.json.JSONObject;

/**
 * Native action that configures the object-level audit policies given as a JSONObject (Windows only).
 */
public class ObjectLevelAuditPolicyActionAdapter implements NativeActionAdapter {

    @Override
    public Object execute(Object params) throws Exception {
        return new PolicyHandlerJNI().configureObjectLevelAuditPolicies((JSONObject) params);
    }
}
