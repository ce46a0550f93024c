package com.calvodex.adk.fw.adapter;

/**
 * Common interface for native action implementations
 */
public interface NativeActionAdapter {

    /**
     * Instances are created through Class.newInstance by NativeObjectFactory, so implementations
     * need an accessible no-argument constructor.
     */
    Object execute(Object params) throws Exception;

}
