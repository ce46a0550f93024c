/*
 * Drives a node on a remote Windows host by running command lines and reading their text output.
 * The share helper maps local paths onto the host's administrative share, service runs sc against
 * the host's service manager, and result turns output into a Status answer. addNode chains the
 * folder copy, the config file, the service creation and the start, and stops at the first
 * failure. deleteNode, retryInstallation, updateJVMOptions and editConfiguration are built from
 * stop, start, revert and addNode.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node on a Windows machine, reached through its administrative share (\\host\c$...) and its
 * service manager (sc \\host): the commands run through cmd, so they only work on a Windows server;
 * elsewhere each step fails and says so.
 */
public class WindowsESHandler implements BaseESOSHandler {

    private static final Logger LOGGER = Logger.getLogger(WindowsESHandler.class.getName());
    /**
     * The service name passed to every sc call, so create, start, stop and delete all act on the
     * same service.
     */
    private static final String SERVICE = "elasticsearch-service-x64";

    /** Runs a command line through cmd; its output, or null when it could not run. */
    private static String run(String commandLine) {
        // The whole line goes to cmd as a single argument; this form is needed for built-ins such
        // as dir and rmdir and for quoted paths.
        return run(new ArrayList<>(Arrays.asList("cmd", "/c", commandLine)));
    }

    /** Runs a command directly, without cmd; its output, or null when it could not run. */
    private static String run(ArrayList<String> command) {
        try {
            Process process = Utils.executeCmd(command);
            // The output is read to its end before waitFor so that a process writing more than the
            // pipe holds does not stall; the exit code is never looked at, only the text.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (Exception e) {
            // Only the program name is logged, which is cmd for the one-string form, so the
            // arguments, among them the password in verifyCredentials, stay out of the log.
            LOGGER.log(Level.WARNING, "Unable to run: " + command.get(0), e);
            return null;
        }
    }

    private static String share(NodeConfiguration prop, String path) {
        // Turns a local drive path into the administrative share on the host: with host node1,
        // C:\ES becomes \\node1\C$\ES, and a path without a drive letter is only prefixed.
        return "\\\\" + prop.gethostName() + "\\" + path.replaceFirst("^([A-Za-z]):", "$1\\$");
    }

    private static JSONObject result(String output, String failureMessage) {
        // Success is judged from the text alone: null output, meaning the command could not run,
        // or any of these markers, including a literal FAILED, gives Failed with the given
        // message.
        boolean failed = output == null || output.contains(ESConstants.ACCESSDENIED) || output.contains(ESConstants.WRONGCREDENTIALS)
                || output.contains(ESConstants.PATH_NOT_FOUND) || output.contains(ESConstants.SYSTEM53ERROR) || output.contains("FAILED");
        return failed ? ESClusterUtil.responseBuilder(ESConstants.FAILED, failureMessage) : ESClusterUtil.responseBuilder(ESConstants.SUCCESS);
    }

    private JSONObject service(NodeConfiguration prop, String verb, String failure) {
        return result(run(new ArrayList<>(Arrays.asList("sc", "\\\\" + prop.gethostName(), verb, SERVICE))), failure);
    }

    @Override
    public JSONObject verifyCredentials(NodeConfiguration prop) {
        return result(run(new ArrayList<>(Arrays.asList("net", "use", "\\\\" + prop.gethostName() + "\\IPC$",
                "/user:" + prop.getDomain() + "\\" + prop.getUserName(), prop.getPassword()))),
                ESConstants.CONNECTION_REFUSED);
    }

    @Override
    public JSONObject addNode(NodeConfiguration prop) throws Exception {
        JSONObject copied = copyFile(prop, prop.getWinCopySource(), prop.getDirectory()) ? ESClusterUtil.responseBuilder(ESConstants.SUCCESS)
                : ESClusterUtil.responseBuilder(ESConstants.FAILED, ESConstants.COPYING_FOLDER);
        // Each step returns the first Failed answer it meets; the answer of the final start is the
        // result of the whole add.
        if (!ESConstants.SUCCESS.equals(copied.getString("Status"))) {
            return copied;
        }
        JSONObject config = updateStaticSettings(prop);
        if (!ESConstants.SUCCESS.equals(config.getString("Status"))) {
            return config;
        }
        // binPath= and start= are passed as separate arguments, so each value follows its key as
        // the next token; start= auto makes the service start with the machine.
        JSONObject installed = result(run(new ArrayList<>(Arrays.asList("sc", "\\\\" + prop.gethostName(), "create", SERVICE, "binPath=",
                prop.getDirectory() + "\\ES\\bin\\elasticsearch-service-x64.exe", "start=", "auto"))), ESConstants.INSTALLING_SERVICE);
        return ESConstants.SUCCESS.equals(installed.getString("Status")) ? startServerFun(prop) : installed;
    }

    @Override
    public JSONObject updateStaticSettings(NodeConfiguration prop) throws JSONException {
        // The config file is first written locally and then copied into the node's ES\config
        // folder over the share.
        if (!ESClusterUtil.createESConfigFile(prop)) {
            return ESClusterUtil.responseBuilder(ESConstants.FAILED, ESConstants.COPYING_CONFIG_FILE);
        }
        return copyFile(prop, prop.getConfigFilePath(), prop.getDirectory() + "\\ES\\config") ? ESClusterUtil.responseBuilder(ESConstants.SUCCESS)
                : ESClusterUtil.responseBuilder(ESConstants.FAILED, ESConstants.COPYING_CONFIG_FILE);
    }

    @Override
    public JSONObject startServerFun(NodeConfiguration prop) {
        return service(prop, "start", ESConstants.STARTING_SERVICE);
    }

    @Override
    public JSONObject stopServerFun(NodeConfiguration prop) {
        return service(prop, "stop", ESConstants.STOPING_SERVICE);
    }

    @Override
    public boolean checkProductJRECompatibility(NodeConfiguration prop) {
        String output = run("\"" + share(prop, prop.getDirectory()) + "\\jre\\bin\\java\"" + ESConstants.JAVA_CHECK_WINDOWS);
        // Compatible only when the node's bundled java, run over the share, prints the server VM
        // marker.
        return output != null && output.contains(ESConstants.JAVA_CHECK_WINDOWS_SERVER_VM);
    }

    @Override
    public boolean javaCompatibilityCheck(NodeConfiguration prop) throws Exception {
        String output = run(ESConstants.JAVA_CHECK);
        return output != null && output.contains(ESConstants.JAVA_CHECK_WINDOWS_SERVER_VM);
    }

    @Override
    public JSONObject checkFolderPermission(NodeConfiguration prop) {
        // Listing the folder over the share shows that it exists and can be reached with the
        // current session's rights.
        return result(run("dir \"" + share(prop, prop.getDirectory()) + "\""), ESConstants.INVALID_DIR);
    }

    @Override
    public boolean setFolderPermission(NodeConfiguration prop) {
        // Grants the user full control, inherited by files and subfolders through (OI)(CI) and
        // applied to the existing tree by /T; only an access-denied text counts as failure.
        String output = run(new ArrayList<>(Arrays.asList("icacls", share(prop, prop.getDirectory()), "/grant", prop.getUserName() + ":(OI)(CI)F", "/T")));
        return output != null && !output.contains(ESConstants.ACCESSDENIED);
    }

    @Override
    public JSONObject checkIPconfig(NodeConfiguration prop) {
        // ping -n 1 sends a single echo; success needs the all-packets-received text in the
        // output.
        String output = run(new ArrayList<>(Arrays.asList("ping", "-n", "1", prop.gethostName())));
        return output != null && output.contains(ESConstants.ALL_PACKETS_RECEIVED) ? ESClusterUtil.responseBuilder(ESConstants.SUCCESS)
                : ESClusterUtil.responseBuilder(ESConstants.FAILED, ESConstants.NOT_LOOKING_FOR_CORRECT_IP);
    }

    @Override
    public JSONObject revert(NodeConfiguration prop) {
        // The answers of the stop and of the service removal are ignored, so the folder is removed
        // even when the service is already gone; only the rmdir result is returned.
        stopServerFun(prop);
        run(new ArrayList<>(Arrays.asList("sc", "\\\\" + prop.gethostName(), "delete", SERVICE)));
        return result(run("rmdir /s /q \"" + share(prop, prop.getDirectory()) + "\\ES\""), ESConstants.REVERT);
    }

    @Override
    public JSONObject deleteNode(NodeConfiguration prop) throws Exception {
        JSONObject stopped = stopServerFun(prop);
        // With forcedelete set, a failed stop still goes on to revert.
        if (!ESConstants.SUCCESS.equals(stopped.getString("Status")) && !prop.isForcedelete()) {
            return stopped;
        }
        return revert(prop);
    }

    @Override
    public boolean copyFile(NodeConfiguration prop, String src, String dest) {
        // robocopy /E copies subfolders, including empty ones; the output is searched for ERROR
        // instead of reading an exit code.
        String output = run(new ArrayList<>(Arrays.asList("robocopy", src, share(prop, dest), "/E")));
        return output != null && !output.contains("ERROR");
    }

    @Override
    public JSONObject retryInstallation(NodeConfiguration prop) throws Exception {
        // The revert answer is ignored, so whatever an earlier attempt left is cleared as far as
        // possible before addNode starts over.
        revert(prop);
        return addNode(prop);
    }

    @Override
    public JSONObject updateJVMOptions(NodeConfiguration prop, JSONObject options) throws Exception {
        // HEAP_SIZE from options takes precedence over the node's recorded heap size; the file is
        // built locally at TEMPJVMOPTIONFILE and then copied over the share.
        if (!ESClusterUtil.createJVMOptionFile(options.optString("HEAP_SIZE", prop.getHeapSize()))
                || !copyFile(prop, ESConstants.TEMPJVMOPTIONFILE, prop.getDirectory() + "\\ES\\config")) {
            return ESClusterUtil.responseBuilder(ESConstants.FAILED, ESConstants.COPYING_JVMCONFIG_FILE);
        }
        // The stop answer is ignored and the start answer is returned, so a node that was not
        // running is simply started with the new options.
        stopServerFun(prop);
        return startServerFun(prop);
    }

    @Override
    public JSONObject editConfiguration(NodeConfiguration newProp) throws JSONException, IOException {
        JSONObject config = updateStaticSettings(newProp);
        if (!ESConstants.SUCCESS.equals(config.getString("Status"))) {
            return config;
        }
        // As in updateJVMOptions, the new static settings take effect only after this restart, and
        // the stop answer is ignored.
        stopServerFun(newProp);
        return startServerFun(newProp);
    }
}
