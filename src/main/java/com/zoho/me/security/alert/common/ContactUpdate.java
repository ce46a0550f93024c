/*
 * Servlet that takes a posted contact form and passes it on for upload. It creates the handler
 * class named by data_handler in Config, asks that handler whether this request may update, fills
 * the handler's AlertCommonData from the form fields and passes it to SecurityAlertContact. The
 * reply body is the upload's "msg", or "error".
 */
package com.zoho.me.security.alert.common;

import com.zoho.me.security.alert.bean.SecurityAlertDataHandler;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/** This servlet used by client to update contact infomation
 *
 */
public class ContactUpdate extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * A GET request gets no response body.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {

    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // Stays "error" whenever the update is refused or any step throws, including when a
        // required field is missing.
        String msg = "error";
        try
        {
            // get concrete implementation of SecurityAlertDataHandler
        	SecurityAlertDataHandler sadh=null;
        	try {
        		sadh = (SecurityAlertDataHandler) Class.forName(Config.getInstance().getDataHandler()).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				e.printStackTrace();
			}
            if (sadh.allowUserToUpdate(request))
            {
                AlertCommonData acd = sadh.getCommanData();
                // Primary_contact_email, Country and Organization_name are required, since
                // trimming a missing one throws and the catch below leaves msg as "error";
                // Telephone_number and State are optional.
                acd.setPrimaryContact(request.getParameter("Primary_contact_email").trim());
                if (request.getParameter("Telephone_number") != null)
                    acd.setTelephone(request.getParameter("Telephone_number").trim());
                acd.setCountry(request.getParameter("Country").trim());
                acd.setOrgName(request.getParameter("Organization_name").trim());
                if (request.getParameter("State") != null)
                {
                    acd.setState(request.getParameter("State").trim());
                }
                SecurityAlertContact scu = new SecurityAlertContact();
                JSONObject res = scu.uploadContactInfo(acd);
                msg = res.getString("msg");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        response.getWriter().write(msg);
    }
    
}
