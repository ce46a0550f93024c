// Stand-in for the maker's usage-statistics library. The product's collector (ZCDataHandler,
// data_handler in conf/metrack.properties) runs when the task engine's "METrack" schedule runs
// this class as its task, or through ZCScheduler, 30 seconds on (the services call it while the
// server starts, before the web app has made the usage trackers). What it would upload to the
// maker stays on this machine: updateMultiFormdData writes the forms, with the install's details, to
// <home>/metrack/forms.json, replacing the previous upload. Nothing runs or is written while
// METrack is disabled. The proxy settings are taken but not needed, as nothing leaves the machine.
package com.me.tools.zcutil;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class METrack implements Runnable, Task {

    private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());
    private static volatile File homeDir = new File(System.getProperty("server.home", ".."));
    private static volatile String dataHandler;
    private static final long SCHEDULER_DELAY_SECONDS = 30;
    private static ScheduledExecutorService executor;
    private static volatile Properties installation;

    private final String confDirectory;
    private final String homeDirectory;
    private final String productCode;
    private final String handlerClass;
    private final String creatorId;
    private final boolean uploadOnStart;

    /** For the task engine, which runs the collector on the METrack schedule. */
    public METrack() {
        this(null, null, null, null, null, false, null);
    }

    /**
     * Settings for run(): where the install keeps its conf files (taken when metrack.properties is
     * there: on Linux the product hands in its home) and home; the handler class and
     * creator id replace those of conf/metrack.properties when given; uploadOnStart runs the
     * collector once when METrack starts.
     */
    public METrack(String confDir, String homeDir, String productCode, String handlerClass, String creatorId, boolean uploadOnStart, Properties proxy) {
        this.confDirectory = confDir;
        this.homeDirectory = homeDir;
        this.productCode = productCode;
        this.handlerClass = handlerClass;
        this.creatorId = creatorId;
        this.uploadOnStart = uploadOnStart;
    }

    /** Starts METrack for the install: its folders, handler and id. */
    @Override
    public void run() {
        if (confDirectory != null && new File(confDirectory, "metrack.properties").isFile()) {
            ZCUtil.confDir = new File(confDirectory);
        }
        if (homeDirectory != null) {
            homeDir = new File(homeDirectory);
        }
        dataHandler = handlerClass;
        if (creatorId != null) {
            Properties settings = ZCUtil.load();
            settings.setProperty("creator_id", creatorId);
            ZCUtil.store(settings);
        }
        LOGGER.log(Level.INFO, "METrack started for {0}, install {1}", new Object[] {productCode, new ZCUtil().getCreatorId()});
        if (uploadOnStart) {
            ZCScheduler(null);
        }
    }

    @Override
    public void executeTask(TaskContext context) {
        collect();
    }

    @Override
    public void stopTask() {
        LOGGER.info("METrack task stopped");
    }

    /** Runs the collector on METrack's own thread, SCHEDULER_DELAY_SECONDS from now. */
    public static synchronized void ZCScheduler(Properties proxy) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "METrack");
                thread.setDaemon(true);
                return thread;
            });
        }
        executor.schedule(METrack::collect, SCHEDULER_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    /** Ends METrack's thread, waiting a little for an upload under way. */
    public static synchronized void shutdown(Properties proxy) {
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    public static void enable() {
        setEnabled(true);
    }

    public static void disable() {
        setEnabled(false);
    }

    /** The upload: writes the forms and the install's details to metrack/forms.json. */
    public static void updateMultiFormdData(ApplicationData data, Properties proxy) {
        if (!isEnabled()) {
            return;
        }
        data.updateRecord("installation", installation != null ? installation : getHandler().getInstallationDetails());
        JSONObject upload = new JSONObject();
        upload.put("creator_id", new ZCUtil().getCreatorId());
        upload.put("time", System.currentTimeMillis());
        upload.put("add", toJson(data.getAddRecords()));
        upload.put("update", toJson(data.getUpdateRecords()));
        File file = new File(homeDir, "metrack" + File.separator + "forms.json");
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), upload.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOGGER.log(Level.INFO, "METrack forms written to {0}", file);
    }

    private static void collect() {
        if (!isEnabled()) {
            LOGGER.info("METrack is disabled");
            return;
        }
        try {
            ZCDataHandler handler = getHandler();
            // The install's details are taken first; the upload carries them with the forms.
            installation = handler.getInstallationDetails();
            handler.uploadData();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "METrack collection failed", e);
        }
    }

    private static ZCDataHandler getHandler() {
        String className = dataHandler != null ? dataHandler : ZCUtil.load().getProperty("data_handler");
        try {
            return (ZCDataHandler) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("No METrack data handler " + className, e);
        }
    }

    private static boolean isEnabled() {
        return !"false".equalsIgnoreCase(ZCUtil.load().getProperty("enabled"));
    }

    private static void setEnabled(boolean enabled) {
        Properties settings = ZCUtil.load();
        settings.setProperty("enabled", String.valueOf(enabled));
        ZCUtil.store(settings);
        LOGGER.log(Level.INFO, "METrack {0}", enabled ? "enabled" : "disabled");
    }

    private static JSONObject toJson(Map<String, Vector<Properties>> forms) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Vector<Properties>> form : forms.entrySet()) {
            JSONArray records = new JSONArray();
            for (Properties record : form.getValue()) {
                JSONObject row = new JSONObject();
                for (Map.Entry<Object, Object> field : record.entrySet()) {
                    row.put(String.valueOf(field.getKey()), field.getValue());
                }
                records.put(row);
            }
            json.put(form.getKey(), records);
        }
        return json;
    }
}
