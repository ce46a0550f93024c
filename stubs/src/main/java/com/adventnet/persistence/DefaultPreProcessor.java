// Stand-in for the maker's patch framework: the base of a patch's pre-processor, which the update
// manager calls before the database changes. installPatch puts the patch's files (files/ in the
// patch dir) into the install, keeping each file it replaces, and those getFilesToModify names,
// under backup.dir when isFilesToBeBackedUp, and listing the files it adds there, so that the
// update manager can put the install back.
package com.adventnet.persistence;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

public class DefaultPreProcessor {

    /** The list of added files, in backup.dir. */
    public static final String ADDED_FILES = ".added_files";

    /** 1 lets the installation go on; any other value stops it, with getErrorMsg. */
    public int preInstall(Properties properties) {
        return 1;
    }

    public void installPatch(Properties properties) throws Exception {
        Path home = Paths.get(UpdateManagerUtil.getHomeDirectory());
        Path files = Paths.get(properties.getProperty("patch.dir"), "files");
        Path backup = isFilesToBeBackedUp() ? Paths.get(properties.getProperty("backup.dir")) : null;
        if (backup != null && getFilesToModify() != null) {
            for (Object name : getFilesToModify()) {
                Path file = home.resolve(name.toString());
                if (Files.isRegularFile(file)) {
                    Files.createDirectories(backup.resolve(name.toString()).getParent());
                    Files.copy(file, backup.resolve(name.toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        if (Files.isDirectory(files)) {
            List<String> added = UpdateManager.copyTree(files, home, backup);
            File list = new File(properties.getProperty("backup.dir"), ADDED_FILES);
            Files.createDirectories(list.getParentFile().toPath());
            Files.write(list.toPath(), added);
        }
    }

    /** Called when the installation fails; 1 when the hook's own revert went well. */
    public int preRevert(Properties properties) {
        return 1;
    }

    public String getErrorMsg() {
        return null;
    }

    /** Files of the install, relative to its home, to keep a copy of besides those replaced. */
    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return true;
    }
}
