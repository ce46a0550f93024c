// Stand-in for the maker's patch framework: the base of a listener to the table definition
// changes of a patch (DefaultPostProcessor.updateDDs, one dd/*.sql file at a time). By default
// every file is run.
package com.adventnet.persistence.migration;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultDDChangeListener {

    private static final Logger LOGGER = Logger.getLogger(DefaultDDChangeListener.class.getName());

    /** Called before the file's statements run; false leaves them out. */
    public boolean preInvoke(String ddFileName) throws Exception {
        return true;
    }

    public void postInvoke(String ddFileName) throws Exception {
        LOGGER.log(Level.INFO, "Table definitions of {0} applied", ddFileName);
    }
}
