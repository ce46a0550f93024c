/*
 * Wraps two native audit-policy routines behind public methods that take a JSON object and pass an
 * extra debug flag derived from this class's logger level. The native library is loaded once,
 * during class initialization, and only on Windows; a load failure is only logged, so the class
 * still initializes and a later native call throws UnsatisfiedLinkError.
 */
package com.calvodex.adk.fw.onpremise.jni.modules.libpolicyhandler;

import com.calvodex.adk.fw.onpremise.jni.JNIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PolicyHandlerJNI {

    public static Logger logger = Logger.getLogger(PolicyHandlerJNI.class.getName());

    static {
        try {
            JNIUtil.loadWindowsLibrary("PolicyHandlerJNI");
        } catch (Exception | UnsatisfiedLinkError e) {
            logger.log(Level.INFO, "Exception while loading libraries", e);
        }
    }

    private native JSONObject configureGPOAuditPolicies(JSONObject jsonObject, boolean isDebugMode);
    private native JSONObject configureObjectLevelAuditPolicies(JSONObject jsonObject, boolean isDebugMode);

    public JSONObject configureGPOAuditPolicies(JSONObject jsonObject)
    {
        // The flag is true for any explicitly set level except OFF and INFO, so FINE and SEVERE
        // both give true; an unset (null) level gives false.
        boolean isDebugMode = JNIUtil.getNativeLoggerLevel(logger);
        return configureGPOAuditPolicies(jsonObject, isDebugMode);
    }

    public JSONObject configureObjectLevelAuditPolicies(JSONObject jsonObject)
    {
        boolean isDebugMode = JNIUtil.getNativeLoggerLevel(logger);
        return configureObjectLevelAuditPolicies(jsonObject, isDebugMode);
    }

}
