/*
 * Tests the configuration tab for product 3. Rows with fixed id 9801 are seeded, and the CLEAN
 * statements run before seeding and again in finally. The menu test seeds a module, a route, a tab
 * template mapped to product 3 and a FIM feature row with supported build 12000. It expects a
 * single left-hand menu entry tagged ELA and a compatible tab. The table test seeds a path, its
 * parameter and a redirectable table. It expects this server's /servlet/GetTableData answer to
 * carry the row held in the running product's "tables" record.
 */
package com.calvodex.log360.client.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;
import com.calvodex.standin.product.ProductServer;
import com.calvodex.testsupport.StandInProduct;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The configuration tab of EventLog Analyzer (the stand-in), from the running server. */
class ConfigurationModuleLoaderAPITest {

    /**
     * Run both before seeding, to clear leftovers from an earlier run, and in finally. Each
     * statement targets only the rows keyed 9801, FIM or FIM_LOCATIONS.
     */
    private static final String[] CLEAN = {"DELETE FROM LOG360ConfigTabModules WHERE MODULE_ID = 9801", "DELETE FROM ADSTabTemplates WHERE ID = 9801",
            "DELETE FROM ADSFeatureVersions WHERE PRODUCT_ID = 3 AND FEATURE_NAME = 'FIM'", "DELETE FROM Log360ChildAppPathDetails WHERE PATH_ID = 9801",
            "DELETE FROM Log360RedirectableTableDetails WHERE TABLE_NAME = 'FIM_LOCATIONS'"};

    /** The menu lists the module with the product's route, and the product's tab is marked compatible with its build. */
    @Test
    void menuListsTheProductsRoutesAndItsCompatibleTab() throws Exception {
        ProductServer product = StandInProduct.start();
        // Runs after the product has started, so a failed start leaves the tables untouched.
        ADSLayoutAPITest.sql(CLEAN);
        ADSLayoutAPITest.sql("INSERT INTO LOG360ConfigTabModules (MODULE_ID, MODULE_NAME) VALUES (9801, 'File integrity')",
                "INSERT INTO LOG360ConfigTabRouteDetails (MODULE_ID, PRODUCT_ID, ROUTE_NAME, DISPLAY_NAME, MODEL_ID) VALUES (9801, 3, 'fimLocations', 'Locations', 'fim')",
                "INSERT INTO ADSTabTemplates (ID, NAME) VALUES (9801, 'Configuration')", "INSERT INTO ADSTabTemplatesVsProductMapping (TEMPLATE_ID, POINT_PRODUCT_ID) VALUES (9801, 3)",
                "INSERT INTO ADSFeatureVersions (PRODUCT_ID, FEATURE_NAME, SUPPORTED_BUILD_NO) VALUES (3, 'FIM', 12000)");
        try {
            JSONObject menu = ADSLayoutAPITest.post(ADSLayoutAPITest.login(), "/RestAPI/WC/ConfigurationModuleLoaderAPI?mTCall=moduleLoader", "");

            JSONArray modules = menu.getJSONArray("LHS_MENU");
            // Exactly one menu entry shows that only the seeded module is listed. The whole menu
            // is printed on failure.
            assertEquals(1, modules.length(), menu.toString());
            assertEquals("ELA", modules.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getString("TAG_NAME"));
            // The key is spelled version_compatability as the server writes it. True means the
            // product's build is taken as meeting the seeded SUPPORTED_BUILD_NO of 12000.
            assertTrue(menu.getJSONObject("productTabDetails").getJSONObject("ELA").getBoolean("version_compatability"));
        } finally {
            ADSLayoutAPITest.sql(CLEAN);
            StandInProduct.stop(product);
        }
    }

    /** A table of the product's configuration pages is answered by the product, through the server. */
    @Test
    void productsTableIsAnsweredByTheProduct() throws Exception {
        ProductServer product = StandInProduct.start();
        // Seeds the product's own FIM_LOCATIONS table with a single row, LOCATION "/etc".
        product.getState().records("tables").put("FIM_LOCATIONS", new JSONArray().put(new JSONObject().put("LOCATION", "/etc")));
        ADSLayoutAPITest.sql(CLEAN);
        // Maps /servlet/GetTableData with parameter "request" to product 3 and lists FIM_LOCATIONS
        // as redirectable, so the server forwards the table request to the product.
        ADSLayoutAPITest.sql("INSERT INTO Log360ChildAppPathDetails (PATH_ID, PATH, PRODUCT_ID) VALUES (9801, '/servlet/GetTableData', 3)",
                "INSERT INTO Log360ChildAppPathParams (PATH_ID, PARAMETER) VALUES (9801, 'request')", "INSERT INTO Log360RedirectableTableDetails (TABLE_NAME) VALUES ('FIM_LOCATIONS')");
        try {
            HttpClient admin = ADSLayoutAPITest.login();
            // The request parameter is URL-encoded JSON naming the table and is posted to this
            // server, not to the product.
            JSONObject table = ADSLayoutAPITest.post(admin, "/servlet/GetTableData", "request=" + URLEncoder.encode(new JSONObject().put("TABLE_NAME", "FIM_LOCATIONS").toString(), StandardCharsets.UTF_8));

            // "/etc" can only come from the product's seeded table, which proves the server
            // forwarded the request.
            assertEquals("/etc", table.getJSONArray("response").getJSONObject(0).getString("LOCATION"));
        } finally {
            ADSLayoutAPITest.sql(CLEAN);
            StandInProduct.stop(product);
        }
    }
}
