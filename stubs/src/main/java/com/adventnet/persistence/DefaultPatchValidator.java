// Stand-in for the maker's patch framework: the base of a patch's validator, the first hook the
// update manager calls. It loads the install's database settings and tables (loadMetaData) and
// allows the upgrade unless the update manager's last patch failed.
package com.adventnet.persistence;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Logger;

public class DefaultPatchValidator {

    private static final Logger LOGGER = Logger.getLogger(DefaultPatchValidator.class.getName());

    public boolean allowProductUpgrade(Connection connection, XmlData xmlData) {
        loadMetaData();
        if (!isPreviousPatchAppliedSucessfully()) {
            LOGGER.warning("The previous patch failed; it must be dealt with before another is applied");
            return false;
        }
        return true;
    }

    protected boolean isPreviousPatchAppliedSucessfully() {
        File history = UpdateManagerUtil.getHistoryFile();
        if (!history.exists()) {
            return true;
        }
        Properties last = new Properties();
        try (InputStream in = new FileInputStream(history)) {
            last.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return !"FAILED".equals(last.getProperty("last.state"));
    }

    protected void loadMetaData() {
        PersistenceInitializer.initializeDB(new File(UpdateManagerUtil.getHomeDirectory(), "conf").getPath());
    }
}
