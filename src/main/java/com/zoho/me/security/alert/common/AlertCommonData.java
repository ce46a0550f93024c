package com.zoho.me.security.alert.common;

import org.json.JSONObject;

/**
 * Holds contact details both as fields and as the JSON request returned by getInsertReq; only
 * setters that write to creatorReq change what is sent.
 */
public class AlertCommonData
{
    private String primaryEmail = null;

    private String[] additionalContacts = null;

    private String telephone = null;

    private String product = null;

    private JSONObject creatorReq = null;

    private String installationID = null;

    private String orgName = null;

    private String country = null;

    private String state = null;

    private boolean skip = false;

    private ProductSpecificFormData psf = null;

    /**
     * Create representation object to store contact info
     * 
     * @param product -
     *            name of the product
     */
    public AlertCommonData(String product)
    {
        // The request exists before any setter runs, so every setter can write to it; the product
        // name goes in here once.
        creatorReq = new JSONObject();
        this.product = product;
        creatorReq.put("Product", product);
    }

    /**
     * Set primary contact email
     * 
     * @param primaryEmail
     */
    public void setPrimaryContact(String primaryEmail)
    {
        this.primaryEmail = primaryEmail;
        // org.json drops a key put with a null value, so a null email removes any earlier
        // Primary_contact_email from the request.
        creatorReq.put("Primary_contact_email", primaryEmail);
    }

    /**
     * Flag to skip contact info update this time.
     * 
     * @param skip -
     *            pass true to skip update contact info
     */
    public void skipContactUpdate(boolean skip)
    {
        this.skip = skip;
    }

    /**
     * Set telephone number of the primary contact
     * 
     * @param telephone
     */
    public void setTelephone(String telephone)
    {
        this.telephone = telephone;
        creatorReq.put("Telephone_number", telephone);
    }

    /**
     * Set product name
     * 
     * @param product
     */
    public void setProduct(String product)
    {
        // Changes only the field; the Product key in the request keeps the value given to the
        // constructor.
        this.product = product;
    }

    /**
     * For internal use only .
     * 
     * @param installationID
     */
    protected void setInstalltionID(String installationID)
    {
        this.installationID = installationID;
        // A null ID leaves any installationid already in the request unchanged.
        if (this.installationID != null)
            creatorReq.put("installationid", this.installationID);
    }

    /**
     * Set Organization name of the customer
     * 
     * @param orgName
     */
    public void setOrgName(String orgName)
    {
        this.orgName = orgName;
        // Null or empty values stay in the field but are kept out of the request, and do not
        // remove a value put earlier. Country and State follow the same rule.
        if (this.orgName != null && !this.orgName.equals(""))
            creatorReq.put("Organization_name", this.orgName);
    }

    /**
     * Set country where product is installed
     * 
     * @param country
     */
    public void setCountry(String country)
    {
        this.country = country;
        if (this.country != null && !this.country.equals(""))
            creatorReq.put("Country", this.country);
    }

    /**
     * Set state where product is installed
     * 
     * @param state
     */
    public void setState(String state)
    {
        this.state = state;
        if (this.state != null && !this.state.equals(""))
            creatorReq.put("State", this.state);
    }

    /**
     * Set product specific data
     * 
     * @param psf
     */
    public void setProductSpecificFormData(ProductSpecificFormData psf)
    {
        // Kept only on this object; nothing from it is added to the request.
        this.psf = psf;
    }

    /**
     * Get primary contact
     * 
     * @return primary contact email address
     */
    public String getPrimaryContact()
    {
        return this.primaryEmail;
    }

    /**
     * Get additional contacts
     * 
     * @return additional contacts
     */
    public String[] getAdditionalContacts()
    {
        return this.additionalContacts;
    }

    /**
     * Get telephone number
     * 
     * @return telephone number
     */
    public String getTelephone()
    {
        return this.telephone;
    }

    /**
     * Get product for which contact need to store.
     * 
     * @return name of the product.
     */
    public String getProduct()
    {
        return this.product;
    }

    /**
     * Get product specific form data
     * 
     * @return product specific form data
     */
    public ProductSpecificFormData getProductSpecificFormData()
    {
        return psf;
    }

    /**
     * return contact information
     * 
     * @return {@link JSONObject}
     */
    public JSONObject getInsertReq()
    {
        return creatorReq;
    }
}
