/*
 * Serves the MSSP's technician web actions from a shared instance that owns a pool of four daemon
 * threads. addTechnician builds an add-request executor with the servlet request, the response and
 * that pool, then runs it on the calling thread. RequestPreExecutor turns every request parameter
 * into a JSON value once, at construction, and wraps it with a fresh ResponseBuilder in the
 * adapter's Params. Its run method checks the request, carries it out, and then always writes the
 * built response.
 */
package com.calvodex.ads.fw.onpremise.mssp.technician.api;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.mssp.technician.adapter.OnPremMSSPTechnicianAdapter;
import com.calvodex.ads.fw.onpremise.mssp.util.OnPremMSSPUtil;

import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web actions of the MSSP's technicians. Each request goes through its executor: checked first,
 * then carried out, and its response written.
 */
public class OnPremMSSPTechnicianAPI {

	/**
	 * volatile is needed for the double-checked locking in getInstance: without it, another thread
	 * could see the reference before the object is fully built.
	 */
	private static volatile OnPremMSSPTechnicianAPI instance;
	/**
	 * At most four tasks run at once on this pool. Its threads are daemons, so they never keep the
	 * JVM alive at shutdown.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(4, runnable -> {
		Thread thread = new Thread(runnable, "MSSPTechnicianSync");
		thread.setDaemon(true);
		return thread;
	});

	public static OnPremMSSPTechnicianAPI getInstance() {
		if (instance == null) {
			// The second null check inside the lock stops two threads that both passed the first
			// check from each building an instance.
			synchronized (OnPremMSSPTechnicianAPI.class) {
				if (instance == null) {
					instance = new OnPremMSSPTechnicianAPI();
				}
			}
		}
		return instance;
	}

	public static OnPremMSSPTechnicianAdapter getTechnicianService() throws Exception {
		return OnPremMSSPUtil.getOnPremMSSPTechnicianAdapter();
	}

	public String addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The pool is passed on to the executor and is not used here; this call returns only after
		// run has finished.
		new OnPremMSSPTechnicianAddRequestExecutor(this, request, response, executorService).run();
		return null;
	}

	/**
	 * A technician request: the request parameters (JSON text taken as JSON), the response to
	 * build and the adapter parameters.
	 */
	abstract static class RequestPreExecutor {

		final HttpServletRequest request;
		final HttpServletResponse response;
		final JSONObject params = new JSONObject();
		final ResponseBuilder responseBuilder = new ResponseBuilder();
		final OnPremMSSPTechnicianAdapter.Params technicianAdapterParams;
		final ExecutorService executorService;

		RequestPreExecutor(HttpServletRequest request, HttpServletResponse response, ExecutorService executorService) {
			this.request = request;
			this.response = response;
			this.executorService = executorService;
			for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				// Each value is trimmed and then typed by its first character. For example, "
				// [{...}]" becomes a JSONArray, "{...}" becomes a JSONObject, and anything else
				// stays a string. Malformed JSON throws at this point, so no executor is built.
				// Only the first value of a repeated parameter is read.
				String value = request.getParameter(name).trim();
				if (value.startsWith("[")) {
					params.put(name, new JSONArray(value));
				} else if (value.startsWith("{")) {
					params.put(name, new JSONObject(value));
				} else {
					params.put(name, value);
				}
			}
			// The Params share this same params object. Their executor is not set here, so
			// setExecutorService must be called before the adapter submits client calls.
			this.technicianAdapterParams = new OnPremMSSPTechnicianAdapter.Params(params, responseBuilder);
		}

		boolean isValidRequest() throws Exception {
			// By default every request is accepted.
			return true;
		}

		abstract void execute() throws Exception;

		void run() throws Exception {
			if (isValidRequest()) {
				execute();
			}
			// The response is written even when isValidRequest returns false. A refusal must
			// therefore set its status on responseBuilder, and the message is resolved in the
			// request's locale.
			ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
	}
}
