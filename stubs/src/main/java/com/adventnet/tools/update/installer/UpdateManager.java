// Stand-in for the maker's update manager: a console host that applies a patch archive (a zip whose
// root holds the descriptor patch.properties, see XmlData) to the install at server.home:
//   java -Dserver.home=<home> com.adventnet.tools.update.installer.UpdateManager <patch.zip>
// The archive is unpacked into <home>/Patch/<patchversion>/<context> (the patch dir). Then, with
// the classes the descriptor names: the validator's allowProductUpgrade; the backup processor's
// preInstall; the pre-processor's preInstall (1 goes on; any other value refuses the patch, as the
// validator does) and installPatch, which puts the patch dir's files/ into the home; the DB user
// creator; the post-processor's preInstall and installPatch
// (the dd/*.sql and doxml/ changes with their listeners) and postInstall. Each result is printed.
// When a later step fails, the processors' preRevert run and the home's files are
// put back. The processors get the descriptor's keys with patch.dir and backup.dir added. The
// outcome of a patch that is not refused is audited in ADSRUMAudit (RoboUpdateUtil reads it).
package com.adventnet.tools.update.installer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DBUserCreator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.calvodex.ads.fw.roboupdate.process.BackupProcessor;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateManager {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: UpdateManager <patch archive>");
            System.exit(2);
        }
        System.exit(installPatch(new File(args[0])) ? 0 : 1);
    }

    /** This host runs in console mode: the hooks ask nothing and show their messages as log lines. */
    public static boolean isGUI() {
        return false;
    }

    /** Applies the patch archive; whether it was installed. */
    public static boolean installPatch(File archive) throws IOException {
        File home = new File(UpdateManagerUtil.getHomeDirectory());
        Properties descriptor = new Properties();
        File staging = Files.createTempDirectory("patch").toFile();
        unzip(archive, staging);
        try (InputStream in = new FileInputStream(new File(staging, "patch.properties"))) {
            descriptor.load(in);
        }
        XmlData xmlData = new XmlData(descriptor);
        String version = xmlData.getProperty("patchversion");
        File patchDir = new File(home, "Patch" + File.separator + version + File.separator + xmlData.getProperty("context"));
        File backupDir = new File(home, "Patch" + File.separator + version + File.separator + "backup");
        copyTree(staging.toPath(), patchDir.toPath(), null);
        org.apache.commons.io.FileUtils.deleteDirectory(staging);
        Properties properties = xmlData.getProperties();
        properties.setProperty("patch.dir", patchDir.getPath());
        properties.setProperty("backup.dir", backupDir.getPath());
        report("patch", version + " unpacked into " + patchDir);

        try {
            DefaultPatchValidator validator = create(xmlData, "validator");
            if (validator != null) {
                boolean allowed;
                try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                    allowed = validator.allowProductUpgrade(connection, xmlData);
                }
                report("validator", allowed ? "upgrade allowed" : "upgrade refused");
                if (!allowed) {
                    return false;
                }
            }
        } catch (Exception e) {
            report("validator", "failed: " + e);
            return false;
        }

        DefaultPreProcessor preProcessor = null;
        DefaultPostProcessor postProcessor = null;
        String buildNumber = buildNumber(home);
        try {
            BackupProcessor backup = create(xmlData, "backup.processor");
            if (backup != null) {
                report("backup", "done: " + backup.preInstall(version, buildNumber, archive.getPath()));
            }
            preProcessor = create(xmlData, "preprocessor");
            if (preProcessor != null) {
                int result = preProcessor.preInstall(properties);
                report("pre-processor preInstall", result + (result == 1 ? "" : ": " + preProcessor.getErrorMsg()));
                if (result != 1) {
                    return false;
                }
                preProcessor.installPatch(properties);
                report("pre-processor installPatch", "done");
            }
            DBUserCreator userCreator = create(xmlData, "db.user.creator");
            if (userCreator != null) {
                userCreator.createUser();
                report("db user", "done");
            }
            postProcessor = create(xmlData, "postprocessor");
            if (postProcessor != null) {
                int result = postProcessor.preInstall(properties);
                report("post-processor preInstall", result + (result == 1 ? "" : ": " + postProcessor.getErrorMsg()));
                if (result != 1) {
                    throw new IllegalStateException("the post-processor refused: " + postProcessor.getErrorMsg());
                }
                postProcessor.installPatch(properties);
                report("post-processor installPatch", "done");
                postProcessor.postInstall(properties, 1);
                report("post-processor postInstall", "done");
            }
            record(version, buildNumber, "INSTALLED", null);
            report("patch", version + " installed");
            return true;
        } catch (Exception e) {
            report("patch", version + " failed: " + e);
            if (preProcessor != null) {
                report("pre-processor preRevert", String.valueOf(preProcessor.preRevert(properties)));
            }
            if (postProcessor != null) {
                report("post-processor preRevert", String.valueOf(postProcessor.preRevert(properties)));
            }
            revertFiles(home, backupDir);
            record(version, buildNumber, "FAILED", String.valueOf(e));
            return false;
        }
    }

    private static void report(String step, String result) {
        System.out.println("[UpdateManager] " + step + ": " + result);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(XmlData xmlData, String key) throws ReflectiveOperationException {
        String className = xmlData.getProperty(key);
        return className == null ? null : (T) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static String buildNumber(File home) throws IOException {
        Properties product = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "product.conf"))) {
            product.load(in);
        }
        return product.getProperty("product.build_number");
    }

    private static void record(String version, String buildNumber, String status, String message) {
        try {
            Row audit = new Row("ADSRUMAudit");
            audit.set("PRODUCT_ID", CommonUtil.getProductId());
            audit.set("VERSION", version);
            audit.set("BUILD_NO", Long.valueOf(buildNumber));
            audit.set("UPDATED_TIME", System.currentTimeMillis());
            audit.set("STATUS", status);
            audit.set("STATUS_MESSAGE", message);
            DataObject dataObject = DataAccess.constructDataObject();
            dataObject.addRow(audit);
            DataAccess.add(dataObject);
        } catch (Exception e) {
            report("audit", "not recorded: " + e);
        }
    }

    /** Puts back the files the patch replaced and removes those it added (DefaultPreProcessor). */
    private static void revertFiles(File home, File backupDir) throws IOException {
        File added = new File(backupDir, DefaultPreProcessor.ADDED_FILES);
        if (added.exists()) {
            for (String path : Files.readAllLines(added.toPath())) {
                Files.deleteIfExists(home.toPath().resolve(path));
            }
            Files.delete(added.toPath());
        }
        if (backupDir.exists()) {
            copyTree(backupDir.toPath(), home.toPath(), null);
            report("files", "put back from " + backupDir);
        }
    }

    /** Copies the files under from into to; those it would replace are first copied into backup. */
    public static List<String> copyTree(Path from, Path to, Path backup) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(from)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        List<String> addedFiles = new java.util.ArrayList<>();
        for (Path file : files) {
            Path relative = from.relativize(file);
            Path target = to.resolve(relative.toString());
            if (Files.exists(target)) {
                if (backup != null) {
                    Files.createDirectories(backup.resolve(relative.toString()).getParent());
                    Files.copy(target, backup.resolve(relative.toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                addedFiles.add(relative.toString());
            }
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return addedFiles;
    }

    private static void unzip(File archive, File destination) throws IOException {
        Path root = destination.toPath().toAbsolutePath().normalize();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Entry " + entry.getName() + " leaves the patch folder");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
