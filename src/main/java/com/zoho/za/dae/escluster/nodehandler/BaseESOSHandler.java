package com.zoho.za.dae.escluster.nodehandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is done to a node of the search-engine cluster on the machine it runs on, one
 * implementation an OS. Each answer that is a JSONObject holds "Status" (Success or Failed) and a
 * "Message".
 */
public interface BaseESOSHandler {

    JSONObject addNode(NodeConfiguration prop) throws Exception;

    JSONObject updateStaticSettings(NodeConfiguration prop) throws JSONException;

    JSONObject startServerFun(NodeConfiguration prop);

    boolean checkProductJRECompatibility(NodeConfiguration prop);

    JSONObject checkFolderPermission(NodeConfiguration prop);

    JSONObject checkIPconfig(NodeConfiguration prop);

    JSONObject revert(NodeConfiguration prop);

    JSONObject deleteNode(NodeConfiguration prop) throws Exception;

    boolean copyFile(NodeConfiguration prop, String src, String dest);

    JSONObject stopServerFun(NodeConfiguration prop);

    boolean javaCompatibilityCheck(NodeConfiguration prop) throws Exception;

    JSONObject retryInstallation(NodeConfiguration prop) throws Exception;

    JSONObject updateJVMOptions(NodeConfiguration prop, JSONObject options) throws Exception;

    JSONObject verifyCredentials(NodeConfiguration prop);

    JSONObject editConfiguration(NodeConfiguration newProp) throws JSONException, IOException;

    boolean setFolderPermission(NodeConfiguration prop);
}
