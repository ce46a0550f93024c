package com.zoho.me.security.alert.common;

import org.json.JSONObject;

/**
 * The product's own forms sent with the contact form, as form name to record(s).
 */
public class ProductSpecificFormData
{
    private final JSONObject forms;

    public ProductSpecificFormData(JSONObject forms)
    {
        this.forms = forms;
    }

    /**
     * A copy of the forms, so the sender can add the contact form to it without changing these.
     * 
     * @return form name to record(s)
     */
    public JSONObject getAllRecords()
    {
        return new JSONObject(forms.toString());
    }
}
