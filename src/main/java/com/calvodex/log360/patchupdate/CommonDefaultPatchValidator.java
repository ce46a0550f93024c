/*
 * Gates a product upgrade behind two steps: it first terminates running product server Java
 * processes through WMIC, then refuses the upgrade on a beta build with an alert and a log entry.
 * Otherwise the base validator decides. The process kill runs before the beta check, so it happens
 * even when the upgrade is then refused.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.tools.update.XmlData;
import com.calvodex.log360.patchupdate.util.CommonUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonDefaultPatchValidator extends DefaultPatchValidator
{
    private final static Logger LOGGER = Logger.getLogger(CommonDefaultPatchValidator.class.getName());

    @Override
    public boolean allowProductUpgrade(Connection con, XmlData xmldata)
    {
        // Runs first so a running server launched from this install is stopped before the upgrade
        // is judged.
        killUnwantedProcess();
        if (CommonUtil.isBetaBuild())
        {
            String error_string = "Cannot apply ppm over Beta build, Please contact Support Team.";
            LOGGER.log(Level.INFO, error_string);
            CommonUtil.showAlert(error_string);
            return false;
        }
        return super.allowProductUpgrade(con, xmldata);
    }

    private void killUnwantedProcess()
    {
        Process process = null;
        try
        {
            LOGGER.log(Level.INFO, "Inside CommonDefaultPatchValidator.killUnwantedProcess()");
            // The WQL filter matches java.exe processes whose command line names the SingleStartUp
            // class and whose executable lies under server.home; backslashes in that path are
            // doubled for WQL string escaping, and a missing server.home throws inside the try and
            // is only logged.
            String[] command =
            {"WMIC", "/LOCALE:MS_409", "PROCESS", "where", "(NAME='java.exe' AND commandline LIKE '%com.calvodex.ads.startup.actions.SingleStartUp%' AND ExecutablePath LIKE '"
                + System.getProperty("server.home").replaceAll("\\\\", "\\\\\\\\") + "%')", "call", "terminate"};
            ProcessBuilder pb = new ProcessBuilder(command);
            process = pb.start();
            BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String s;
            // Reads WMIC output to end of stream so the child can finish writing before it is
            // destroyed.
            while ((s = inStreamReader.readLine()) != null)
            {
                output.append(s);
            }
            LOGGER.log(Level.INFO, "wmic ouput  " + output);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred inside CommonDefaultPatchValidator.killUnwantedProcess()", e);
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
    }
}
