package com.calvodex.ads.fw.onpremise.mssp.technician.api;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.mssp.technician.util.OnPremMSSPTechnicianUtil;

import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

class OnPremMSSPTechnicianAddRequestExecutor extends OnPremMSSPTechnicianAPI.RequestPreExecutor
{

	OnPremMSSPTechnicianAddRequestExecutor(OnPremMSSPTechnicianAPI owner, HttpServletRequest req, HttpServletResponse resp, ExecutorService executorService)
	{
		super(req, resp, executorService);
		this.owner = owner;
	}

	final OnPremMSSPTechnicianAPI owner;

	/**
	 * Checks if the technician that is going to be added (using the provided input) already exists, if it does then adding operation should halt.
	 * Also halts when technician pricing is enabled and the purchased technicians are exhausted
	 */
	boolean isValidRequest() throws Exception
	{
		JSONArray userDetails = params.getJSONArray("userDetails");
		if (TechnicianUtil.isTechnicianExists(userDetails))
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(2002));
			return false;
		}
		if (OnPremMSSPTechnicianUtil.isTechnicianPricingEnabled() && OnPremMSSPTechnicianUtil.isPurchasedTechniciansExhausted())
		{
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(70015));
			return false;
		}
		return true;
	}

	void execute() throws Exception
	{
		technicianAdapterParams.setExecutorService(executorService);
		OnPremMSSPTechnicianAPI.getTechnicianService().addTechnician(this.technicianAdapterParams);
	}
}
