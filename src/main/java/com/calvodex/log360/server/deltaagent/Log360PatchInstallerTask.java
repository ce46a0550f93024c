/*
 * Provides the delta agent's patch installer task with only a no-argument constructor that
 * delegates to the superclass.
 */
package com.calvodex.log360.server.deltaagent;

import com.zoho.delta.agent.PatchInstallerTask;

public class Log360PatchInstallerTask extends PatchInstallerTask
{
    /**
     * <p>
     * Default Constructor
     */
    public Log360PatchInstallerTask()
    {
        super();
    }
}
