/*
 * Tests getOUTree for domain 'oh.local' of product 3. It seeds a parent component 'oh-test', a
 * domain mapping with naming context DC=oh,DC=local, and one OU, 'Servers', whose OBJECTROOT_DN is
 * that context. It then checks that the OU is the first child of the tree's root node. The fixed
 * domain id 9701 and the component name let the seed rows be removed before and after the test.
 */
package com.calvodex.log360.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ads.fw.dashboard.ADSLayoutAPITest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ObjectHandlerAPITest {

    /** The OU tree of a domain of the product starts at the domain's naming context, from the running server. */
    @Test
    void ouTreeOfTheProductsDomainStartsAtItsNamingContext() throws Exception {
        // Kept in a variable because the same statement clears the component both before seeding
        // and in finally.
        String clean = "DELETE FROM ADSProductComponents WHERE NAME = 'oh-test'";
        // The mapping insert uses INSERT ... SELECT to pick up the COMPONENT_ID generated for
        // 'oh-test'. Because of this, it must come after the component insert.
        ADSLayoutAPITest.sql(clean, "DELETE FROM LOG360OuContainerGeneralDetails WHERE DOMAIN_ID = 9701",
                "INSERT INTO ADSProductComponents (PRODUCT_ID, CHILD_COMPONENT_ID, NAME, STATUS, IS_PARENT_COMPONENT, TYPE) VALUES (3, 3, 'oh-test', TRUE, TRUE, 1)",
                "INSERT INTO LOG360ComponentDomainMapping (COMPONENT_ID, DOMAIN_ID, DOMAIN_NAME, DEFAULT_NAMING_CONTEXT) SELECT COMPONENT_ID, 9701, 'oh.local', 'DC=oh,DC=local' FROM ADSProductComponents WHERE NAME = 'oh-test'",
                "INSERT INTO LOG360OuContainerGeneralDetails (PRODUCT_ID, DOMAIN_ID, OBJECT_GUID, NAME, DISTINGUISHEDNAME, OBJECTROOT_DN) VALUES (3, 9701, 'oh-1', 'Servers', 'OU=Servers,DC=oh,DC=local', 'DC=oh,DC=local')");
        try {
            // The tree is looked up by DOMAIN_NAME 'oh.local'; an empty prevSelItems means no
            // items were previously selected.
            JSONObject params = new JSONObject().put("productId", 3).put("DOMAIN_NAME", "oh.local").put("prevSelItems", new JSONObject());
            JSONObject tree = ADSLayoutAPITest.post(ADSLayoutAPITest.login(), "/RestAPI/WC/ObjectHandlerAPI?mTCall=getOUTree", "params=" + URLEncoder.encode(params.toString(), StandardCharsets.UTF_8));

            JSONArray children = tree.getJSONObject("response").getJSONObject("rootNode").getJSONArray("children");
            // The seeded OU's distinguished name is the node id. Its OBJECTROOT_DN equals the
            // domain's naming context, so it hangs directly under the root.
            assertEquals("OU=Servers,DC=oh,DC=local", children.getJSONObject(0).getString("id"));
        } finally {
            ADSLayoutAPITest.sql(clean, "DELETE FROM LOG360OuContainerGeneralDetails WHERE DOMAIN_ID = 9701");
        }
    }
}
