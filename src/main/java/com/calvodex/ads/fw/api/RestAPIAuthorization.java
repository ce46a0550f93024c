package com.calvodex.ads.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The product's check of a REST API request, asked by the dispatcher before the action runs. A
 * refusal is false, or an exception whose message is an error code.
 */
public interface RestAPIAuthorization {

    boolean isAuthorized(HttpServletRequest request) throws Exception;

    /** Runs after every request that was checked, whatever its outcome. */
    void cleanupTask(HttpServletRequest request, HttpServletResponse response);
}
