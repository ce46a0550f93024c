// Stand-in for the maker's patch framework: the base of a patch's validator, the first hook the
// update manager calls. It loads the install's database settings and tables (loadMetaData) and
// allows the upgrade unless the product's last audited patch failed (ADSRUMAudit, RoboUpdateUtil).
package com.adventnet.persistence;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.sql.Connection;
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
        return !RoboUpdateUtil.isPreviousUpgradeFailed(CommonUtil.getProductName());
    }

    protected void loadMetaData() {
        PersistenceInitializer.initializeDB(new File(UpdateManagerUtil.getHomeDirectory(), "conf").getPath());
    }
}
