package com.calvodex.log360.patchupdate.mssp;

import com.adventnet.tools.update.XmlData;
import com.calvodex.log360.patchupdate.CommonDefaultPatchValidator;
import com.calvodex.log360.patchupdate.util.CommonUtil;
import com.calvodex.log360.patchupdate.util.ProductDetails;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log360MSSPDefaultPatchValidator extends CommonDefaultPatchValidator {

    private static final Logger LOGGER = Logger.getLogger(Log360MSSPDefaultPatchValidator.class.getName());

    /**
     * Allows the upgrade only when running on the Log360 MSSP product; otherwise an alert is shown
     * and the upgrade is refused.
     */
    @Override
    public boolean allowProductUpgrade(Connection con, XmlData xmlData) {
        // Check the installed product type
        ProductDetails productDetails = ProductDetails.getInstance();

        // Only the MSSP product type goes on to the common upgrade checks. Any other type is
        // refused here, before those checks run.
        if (productDetails.getProductType().equals(ProductDetails.PRODUCT_TYPE.MSSP)) {
            return super.allowProductUpgrade(con, xmlData);
        }
        else {
            // The refusal is both logged and shown to the user as an alert, and the caller
            // receives false.
            LOGGER.log(Level.INFO, "Cannot apply Log360 MSSP PPM to Log360 product.");
            CommonUtil.showAlert("This Patch can only be applied on CalvoDex Log360 MSSP");
            return false;
        }
    }
}
