// Stand-in integrated product: GET_SERVER_PUBLICKEY, the public half of the product's RSA key
// pair (Base64 of X.509), with which callers encrypt the passwords they send.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

public class GetServerPublickey implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) throws Exception {
        return new JSONObject().put("PUBLIC_KEY", Base64.getEncoder().encodeToString(state.getKeyPair().getPublic().getEncoded())).toString();
    }
}
