// Stand-in for the maker's licence validation. validateInvoke checks the licence file of an
// install, <home>/<lib folder>/AdventNetLicense.xml. A licence counts only when it carries the
// maker's signature, and the maker's signing key is not part of this build: no licence verifies,
// so the install stays in the state of one without a licence, whatever the file holds.
package com.adventnet.tools.prevalent;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Wield {

    private static final Logger LOGGER = Logger.getLogger(Wield.class.getName());
    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /**
     * Validates the install's licence for the named agreement. Returns whether a licence verified:
     * never, as above. The stand-in shows no dialog; the outcome is logged, at INFO when verbose.
     */
    public boolean validateInvoke(String agreement, String homeDir, boolean showDialog, String licenseDir, boolean verbose) {
        File license = new File(new File(homeDir, licenseDir), "AdventNetLicense.xml");
        LOGGER.log(verbose ? Level.INFO : Level.FINE, "{0}: {1} {2}; no licence signature can be verified, the install runs unlicensed",
                new Object[] {agreement, license, license.exists() ? "found" : "not found"});
        return false;
    }
}
