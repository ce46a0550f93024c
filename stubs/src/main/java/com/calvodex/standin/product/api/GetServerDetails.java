// Stand-in integrated product: GET_SERVER_DETAILS, the product's build and server type. With a
// USERNAME and PASSWORD (an empty USERNAME, as a removal sends, is no login), a wrong login gets STATUS_CODE 7428. Its OS is this machine's, or the setting server.os.
package com.calvodex.standin.product.api;

import com.calvodex.standin.product.ApiHandler;
import com.calvodex.standin.product.ProductState;

import java.util.Map;

import org.json.JSONObject;

public class GetServerDetails implements ApiHandler {

    @Override
    public String answer(ProductState state, Map<String, String> params) {
        if (!params.getOrDefault("USERNAME", "").isEmpty() && !state.isValidLogin(params.get("USERNAME"), params.get("PASSWORD"))) {
            return new JSONObject().put("STATUS_CODE", 7428).put("STATUS_MESSAGE", "ads.admin.integration_settings.message.invalid_credentials").toString();
        }
        return new JSONObject()
                .put("PRODUCT_NAME", state.setting("product.name"))
                .put("BUILD_NUMBER", Integer.parseInt(state.setting("build.number")))
                .put("VERSION", state.setting("version"))
                .put("IS_DISTRIBUTED", Boolean.parseBoolean(state.setting("distributed", "false")))
                .put("IS_ADMIN_SERVER", Boolean.parseBoolean(state.setting("admin.server", "true")))
                .put("ELASTICSEARCH_SUPPORTED", Boolean.parseBoolean(state.setting("es.supported", "false")))
                .put("ES_TCP_PORT", state.setting("es.tcp.port"))
                .put("CHILD_NODE_NAME", state.setting("es.node.name"))
                .put("ELA_SERVER_OS", state.setting("server.os", System.getProperty("os.name").startsWith("Windows") ? "Windows" : System.getProperty("os.name")))
                .toString();
    }
}
