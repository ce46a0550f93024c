/*
 * Registers this installation's security-alert contact with a remote service and keeps the outcome
 * in the Properties object obtained from Config. The constructor loads those properties once, and
 * both init and uploadContactInfo read and update that same instance. init creates the persisted
 * collection schedule, and optionally the notification schedule, only while no installation_id is
 * stored. uploadContactInfo builds a "forms" payload and posts it, and addOrUpdateInstallationData
 * records the id, timestamps and encrypted contact before uploadContactInfo writes everything back
 * through Config.
 */
package com.zoho.me.security.alert.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SecurityAlertContact
{
	private static Logger logger = Logger.getLogger(SecurityAlertContact.class.getName());
	private Properties secProp = null;
	public SecurityAlertContact()
	{
		secProp = Config.getInstance().getConfig();
	}
	
	public void init(boolean enableNotificationSchedule)
    {
		try
    	{
			// Schedules are set up only before registration; once an installation_id is stored,
			// init does nothing.
			if(secProp == null || secProp.getProperty("installation_id", null)==null)
			{
				// With no loaded config, the defaults of 90 interval days and an init time of 24
				// are used.
				Properties props = secProp != null ? secProp : new Properties();
				Persistence pers = (Persistence) BeanUtil.lookup("Persistence");
		    	Criteria cri = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "SecurityAlertContactCollection", QueryConstants.EQUAL);
		    	DataObject dojb = pers.get("Schedule", cri);
		    	
		    	// Looking the schedule up by name first stops a second copy from being created on
		    	// each init call.
		    	if(dojb == null || dojb.size("Schedule") <= 0)
				{
		    		logger.info("Going to create security alert contact schedule");
		    		CreateContactSchedule.addScheduler(Integer.parseInt(props.getProperty("data_collection_interval_days","90")), Integer.parseInt(props.getProperty("init_time","24")));
				}
		    	
		    	// The notification schedule needs both the caller's flag and a configured
		    	// notification_handler.
		    	if(enableNotificationSchedule && props.getProperty("notification_handler", null)!=null)
				{
		    		Criteria notCri = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "Security Notification Scheduler", QueryConstants.EQUAL);
			    	dojb = pers.get("Schedule", notCri);
			    	if(dojb == null || dojb.size("Schedule") <= 0)
					{
			    		logger.info("Going to create Security Notification Scheduler");
			    		CreateNotificationSchedule.addScheduler();
					}
				}
			}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public JSONObject uploadContactInfo( AlertCommonData acd) // No I18 N
    {
		JSONObject reqJson = acd.getInsertReq();
		
		ProductSpecificFormData psf = acd.getProductSpecificFormData();
		JSONObject formObj = psf!=null ? psf.getAllRecords() : null;
		
		if(formObj == null)
		{
			formObj = new JSONObject();			
		}
		
		formObj.put("contact", reqJson); //No I18N
		boolean isAdd = true;
		JSONObject dataObj = new JSONObject();
		dataObj.put("forms", formObj);//No I18N
		// A stored installation_id switches the request from add to update and is sent so the
		// service knows which record to change.
		if(secProp.getProperty("installation_id", null) != null)//No I18N
		{
			acd.setInstalltionID(secProp.getProperty("installation_id"));
			dataObj.put("installationid", secProp.getProperty("installation_id"));//No I18N
			isAdd = false;
		}
			
		JSONObject resp = addOrUpdateInstallationData(dataObj, isAdd);
		
		// Properties are stored even when the upload failed and resp is null, so an
		// update_required flag set during the attempt is still saved.
		Config.getInstance().storeProperties(secProp);
		
		return resp;
    }
	
	private JSONObject addOrUpdateInstallationData(JSONObject reqJson, boolean isAdd)
	{
		String resp = null;
		try
    	{
			Connector connect = new Connector();
			resp = connect.secureConnect(Constants.getAppUrl()+"/secalt", null, "POST", reqJson);	//No I18N
			
			JSONObject resJson = new JSONObject(resp);
			
			// Any msg other than "success" marks the data as needing another upload; a missing msg
			// throws and ends in the catch below.
			secProp.setProperty("update_required", Boolean.toString(!(resJson.getString("msg").equals("success"))));
			
			// An add is also accepted when msg is not "success" but an installationid came back,
			// so the id is kept in that case.
			if(resJson.getString("msg").equals("success") || (!resJson.isNull("installationid") && isAdd))
			{
				if(isAdd)
		        {
					secProp.setProperty("installation_id", resJson.getString("installationid"));
					secProp.setProperty("added_time", Long.toString(System.currentTimeMillis()));
		        }
		        else
		        {
		        	secProp.setProperty("modified_time", Long.toString(System.currentTimeMillis()));
		        	
		        }
				
				// Only the "contact" object is encrypted and kept, not the product-specific form
				// records.
				String enData = CryptoUtil.encrypt(reqJson.getJSONObject("forms").getJSONObject("contact").toString(), 2);
				secProp.setProperty("contact_info", enData);
			}
			
			return resJson;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
		// Connection, parse and missing-key failures all give null to the caller.
		return null;
	}
	
	protected Properties getConfig()
	{
		return secProp;
	}
}
