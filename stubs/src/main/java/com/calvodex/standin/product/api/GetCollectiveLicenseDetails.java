// Stand-in integrated product: GET_COLLECTIVE_LICENSE_DETAILS, the licence of its installation as
// its settings give it (license.type R, T or F, default T; license.expiry "MMM dd, yyyy" or Never;
// license.to), with no integrated components of its own.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class GetCollectiveLicenseDetails implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        JSONObject license = new JSONObject()
                .put("PRODUCT_NAME", state.setting("product.name"))
                .put("VERSION", state.setting("version"))
                .put("BUILD_NO", state.setting("build.number"))
                .put("LICENSE_TYPE_CODE", state.setting("license.type", "T"))
                .put("EXPIRY_DATE", state.setting("license.expiry", "Never"))
                .put("LICENSE_TO", state.setting("license.to", ""));
        return new JSONObject().put("CLIENT_LICENSE_DETAILS", license).put("INTEGRATED_COMPONENTS_LICENSE_DETAILS", new JSONObject())
                .put("LOCALE", "en_US").toString();
    }
}
