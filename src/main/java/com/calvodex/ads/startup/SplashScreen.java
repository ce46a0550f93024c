package com.calvodex.ads.startup;

import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.StartupUtil;

import java.awt.GraphicsEnvironment;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * The launcher's splash step, a process of conf/ProcessInfo.xml run before the server starts: a
 * plain window with the image that the param "image" names, shown until the launcher closes it
 * once the server has started. Where no display is available, nothing is shown.
 */
public class SplashScreen implements InvokeClass {

    private static final Logger LOGGER = Logger.getLogger("StartLog");

    private static JWindow window;

    @Override
    public void executeProgram(Properties additionalParams, String[] args) {
        if (GraphicsEnvironment.isHeadless()) {
            LOGGER.log(Level.INFO, "No display: the splash screen is not shown");
            return;
        }
        JWindow splash = new JWindow();
        splash.getContentPane().add(new JLabel(new ImageIcon(StartupUtil.getHomeFile(additionalParams.getProperty("image")).getPath())));
        splash.pack();
        splash.setLocationRelativeTo(null);
        splash.setVisible(true);
        window = splash;
        LOGGER.log(Level.INFO, "Splash screen shown");
    }

    /** Closes the splash screen, if one is shown. */
    public static void close() {
        if (window != null) {
            window.dispose();
            window = null;
            LOGGER.log(Level.INFO, "Splash screen closed");
        }
    }
}
