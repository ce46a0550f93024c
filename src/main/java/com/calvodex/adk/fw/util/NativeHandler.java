package com.calvodex.adk.fw.util;

import com.calvodex.adk.fw.adapter.NativeActionAdapter;

/**
 * This class acts like the router for the native actions like JNI calls.
 */
public class NativeHandler {

    /**
     * Returns null both for an unknown operation and when the adapter itself returns null.
     */
    public Object invoke(String operation, Object params) throws Exception {
        NativeActionAdapter action = NativeObjectFactory.getAction(operation);
        if (action != null) {
            return action.execute(params);
        }

        return null;
    }
}
