/*
 * Support actions exposed as servlet-style methods on a lazily created singleton. One method
 * prepares the community resource bundle and returns the view name "support". One lets an admin
 * zip the server logs. One returns product details as JSON. The last streams the zip back to the
 * client. createLog and getLogFile share state through the session attribute "fileName". createLog
 * stores the archive name there, so it must succeed in the same session before getLogFile can send
 * anything. Methods that write the response themselves return null.
 */
package com.calvodex.log360.client.common;

import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SupportActionAPI {
	private static Logger out = Logger.getLogger(SupportActionAPI.class.getName());
	/**
	 * volatile, so the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile SupportActionAPI instance = null;

    private SupportActionAPI() {

    }

    public static SupportActionAPI getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if(instance == null){
            synchronized (SupportActionAPI.class) {
                if(instance == null){
                    instance = new SupportActionAPI();
                }
            }
        }
        return instance;
    }
    
    public String unspecified(HttpServletRequest request,HttpServletResponse response) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		new CommunityUtil();
		// Initialises the community resource bundle from the request's locale bundle and the
		// current session before the support view is returned.
		CommunityUtil.initCommunityResourceBundle(rb, request.getSession());
		return "support";
	}
    
    public String createLog(HttpServletRequest request,HttpServletResponse response) throws Exception {
      	// Non-admins are rejected before any file work, with a severe log entry and an exception
      	// carrying the code string "00000008".
      	if(!UserHandler.isAdmin()){
      		out.log(Level.SEVERE,"User not authorized to create log files zip");
      		throw new Exception("00000008");
      	}
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		String homeDir =System.getProperty("server.dir");
		String supportFile = null;
		String zipDir=homeDir+"\\logs\\archive";
		// compress receives the server home and the archive directory; a null result is treated as
		// failure.
		supportFile=CompressLogFiles.compress(homeDir,zipDir);
		if (supportFile != null) {
			// Storing the name in the session is what lets a later getLogFile call find the
			// archive; the name is also the response body.
			request.getSession().setAttribute("fileName", supportFile);
			response.getWriter().write(supportFile);
		} else {
			response.getWriter().write(rb.getString("ads.common.text.fail"));

		}

		return null;
	}
    
    public String getProductDetails(HttpServletRequest request,HttpServletResponse response) throws Exception {
 		try {
 			// Product properties are converted to a JSON object and written as response text; any
 			// failure is logged and rethrown wrapped.
 			Properties props = CommonUtil.getProductDetails();
			JSONObject productDetails = JSONUtil.getJSONObject(props);
			CommonUtil.setResponseText(response, productDetails.toString());
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception occurred while getting product details", e);
			throw new Exception(e);
		}
		return null;
	}

	public String getLogFile(HttpServletRequest request,HttpServletResponse response) throws Exception {
		OutputStream outStream = null;
		if(!UserHandler.isAdmin()){
			out.log(Level.SEVERE,"User not authorized to access log files");
			throw new Exception("00000008");
		}
		try {
			HttpSession session = request.getSession();
			// Without an earlier successful createLog in this session there is nothing to send, so
			// a message key is written instead.
			if (session.getAttribute("fileName") == null) {
				CommonUtil.setResponseText(response, "ads.common.text.error.file_not_found");
				return null;
			}
			String supportFile = (String) session.getAttribute("fileName");
			String homeDir =System.getProperty("server.dir");
			// With session name "logs.zip" this resolves to server.dir + \logs\archive\logs.zip,
			// the directory createLog compressed into.
			String zipFileName = homeDir+"\\logs\\archive\\"+supportFile;
			try (InputStream in = new BufferedInputStream(new FileInputStream(zipFileName))) {
				byte[] buffer = new byte[4096];
				int length;
				// Content type and attachment header are set before the output stream is taken and
				// written, since headers must precede the body.
				response.setContentType("application/zip");
				response.setHeader("Content-Disposition", "attachment; filename=" + supportFile);
				outStream = response.getOutputStream();
				// Copies up to 4096 bytes per pass; read returns -1 at end of file, which ends the
				// loop.
				while ((length = in.read(buffer)) > 0) {
					outStream.write(buffer, 0, length);
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing archive, is logged at INFO and rethrown wrapped.
			out.log(Level.INFO,"Exception occurred while getting Log Files");
			throw new Exception(e);
		}

		return null;

	}
}
