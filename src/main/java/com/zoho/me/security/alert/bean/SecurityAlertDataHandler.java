package com.zoho.me.security.alert.bean;

import com.zoho.me.security.alert.common.AlertCommonData;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementations are created by class name from the data_handler property with newInstance, so
 * they need an accessible no-argument constructor.
 */
public interface SecurityAlertDataHandler
{
    /** Return common data,which uploads to customer contact
     * @return {@link AlertCommonData}
     */
    public AlertCommonData getCommanData();
    
    /** Customer can update contact information now or later 
     * @param request
     * @return true - allow to update contact info now
     *         false - allow to update contact info later
     */
    public boolean allowUserToUpdate(HttpServletRequest request);
}
