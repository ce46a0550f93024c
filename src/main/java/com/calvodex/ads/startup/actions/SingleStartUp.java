package com.calvodex.ads.startup.actions;

import com.adventnet.mfw.ServerFailureException;
import com.adventnet.mfw.Starter;
import com.calvodex.ads.startup.SplashScreen;
import com.calvodex.ads.startup.process.ProcessHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The launcher. It runs the processes of conf/ProcessInfo.xml marked startup="beforeServer",
 * starts the server, closes the splash screen, runs those marked startup="afterServer", and
 * waits until the server is shut down. A process that fails is logged and the start goes on.
 */
public class SingleStartUp {

    private static final Logger LOGGER = Logger.getLogger("StartLog");

    public static void main(String[] args) {
        ProcessHandler processHandler = new ProcessHandler(StartupUtil.PROCESS_INFO_FILE);
        runProcesses(processHandler, "beforeServer");
        try {
            Starter.startServer();
        } catch (ServerFailureException e) {
            System.exit(1);
        }
        SplashScreen.close();
        runProcesses(processHandler, "afterServer");
        Starter.awaitShutdown();
        Starter.stopServer();
        System.exit(0);
    }

    private static void runProcesses(ProcessHandler processHandler, String startupPhase) {
        try {
            for (String processName : processHandler.getProcessNames(startupPhase)) {
                try {
                    processHandler.executeProcess(new String[] { processName });
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Process " + processName + " failed", e);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read " + StartupUtil.PROCESS_INFO_FILE, e);
        }
    }

    /**
     * Starts other products installed on this machine. Each entry names a product by TAG_NAME (with
     * its GUID and SHOW_SPLASHSCREEN); its process Start_TAG_NAME of conf/ProcessInfo.xml is run.
     */
    public static void startIntegratedProducts(String productsJSON) throws Exception {
        new ProcessHandler(StartupUtil.PROCESS_INFO_FILE).executeProductProcesses("Start_", productsJSON);
    }
}
