// Stand-in for the maker's logging utility: changes the level of a java.util.logging logger at
// run time, and with includeHandlers also of the handlers that the logger's records reach.
package com.adventnet.mfw.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {

    public static void setLoggerLevel(String loggerName, Level level, boolean includeHandlers) {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(level);
        for (Logger current = logger; includeHandlers && current != null; current = current.getParent()) {
            for (Handler handler : current.getHandlers()) {
                if (handler.getLevel().intValue() > level.intValue()) {
                    handler.setLevel(level);
                }
            }
            if (!current.getUseParentHandlers()) {
                break;
            }
        }
    }
}
