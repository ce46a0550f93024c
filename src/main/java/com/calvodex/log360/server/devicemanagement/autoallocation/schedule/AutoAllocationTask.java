/*
 * Scheduled job that walks the product rows of the device allocation settings and, for each
 * product that is flagged supported or passes the version check and has auto allocation switched
 * on, runs that product's allocation handler. It then reports the product's allocated and total
 * device counts to METrackHandler. Rows are handled in order, and the first exception ends the
 * run, so the remaining products are skipped until the next execution.
 */
package com.calvodex.log360.server.devicemanagement.autoallocation.schedule;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationInterface;
import com.calvodex.log360.server.devicemanagement.autoallocation.AutoAllocationUtil;
import com.calvodex.log360.server.metrack.METrackHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auto Allocation Task
 */
public class AutoAllocationTask implements Task
{
	private static final Logger LOGGER = Logger.getLogger(AutoAllocationTask.class.getName());
	
	@Override
	public void executeTask(TaskContext taskInput) throws TaskExecutionException
	{
		LOGGER.log(Level.INFO, "AutoAllocationTask started");
		try
		{
			String deviceAllocStr = DeviceManagementUtil.getDeviceAllocationSettingsJSON();
			JSONObject deviceAlloc = new JSONObject(deviceAllocStr);
			
			// The settings JSON is looked up with lowercased key names; without the settings array
			// nothing runs and the task ends quietly.
			if (deviceAlloc.has("LOG360DeviceAllocationSettings".toLowerCase()))
			{
				JSONArray rows = deviceAlloc.getJSONArray("LOG360DeviceAllocationSettings".toLowerCase());
				for (int i = 0; i < rows.length(); i++)
				{
					JSONObject prodSettings = rows.getJSONObject(i);
					// The version check runs only when IS_SUPPORTED is absent or false; a row
					// lacking PRODUCT_ID then throws and fails the whole task.
					if (prodSettings.optBoolean("IS_SUPPORTED".toLowerCase()) || VersionManager.isVersionCompatible(prodSettings.getLong("PRODUCT_ID".toLowerCase())))
					{
						String handlerClass = prodSettings.optString("HANDLER_CLASS".toLowerCase(), "com.calvodex.log360.server.devicemanagement.autoallocation.DefaultAutoAllocationHandler");
						AutoAllocationInterface dAA = AutoAllocationUtil.getAAInstance(handlerClass);
						
						if (AutoAllocationUtil.getAutoAllocationStatus(prodSettings.getLong("PRODUCT_ID".toLowerCase())))
						{
							dAA.AutoAllocate(prodSettings.getLong("PRODUCT_ID".toLowerCase()));
							Long productId =  prodSettings.getLong("PRODUCT_ID".toLowerCase());
							// Counts are read after AutoAllocate so the tracked figures include
							// this run; for example 3 unallocated plus 5 allocated reports a total
							// of 8 with 5 allocated.
							Long unallocatedDeviceCount = AutoAllocationUtil.getAllUnallocatedDeviceCount(productId);
							Long allocatedDeviceCount = AutoAllocationUtil.getAllallocatedDeviceCount(productId);
							Long totalDeviceCount = unallocatedDeviceCount + allocatedDeviceCount;
							METrackHandler.updateDeviceAllocationCount(productId ,totalDeviceCount, allocatedDeviceCount);
						}
						else
						{
							LOGGER.log(Level.INFO, "Auto allocation is disabled for productId:" + prodSettings.optLong("PRODUCT_ID".toLowerCase()));
						}
					}
				}
			}
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.SEVERE,exp.getMessage());
			// Wrapping keeps the original exception as the cause, so the task engine sees why the
			// run failed.
			throw new TaskExecutionException(exp.getMessage(), exp );
		}
		finally
		{
			LOGGER.log(Level.INFO, "AutoAllocationTask ends");
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}
