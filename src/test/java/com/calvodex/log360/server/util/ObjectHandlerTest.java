/*
 * Checks ObjectHandler.getOUTree against OU rows stored under a fresh product id. The rows form
 * two levels under ROOT in domain 1, plus one row in domain 2. The tree lists only ROOT's direct
 * children, sorted by name, with a children flag and a selected state taken from the map passed
 * in. Further calls cover a null domain, an unknown root and an empty root. deleteOUs then clears
 * the rows.
 */
package com.calvodex.log360.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ObjectHandlerTest {

    /**
     * DN of the tree's root; the assertions expect its node text to be "Root".
     */
    private static final String ROOT = "OU=Root,DC=q1,DC=test";

    @Test
    void ouTreeListsOneLevelOfTheDomainSortedWithChildFlags() throws Exception {
        // A per-run id, so these rows do not mix with other data and deleteOUs(productId) removes
        // only them.
        long productId = System.nanoTime();
        DataObject ous = DataAccess.constructDataObject();
        ous.addRow(ou(productId, 1L, "B", "OU=B," + ROOT, ROOT));
        ous.addRow(ou(productId, 1L, "C", "OU=C,OU=B," + ROOT, "OU=B," + ROOT));
        ous.addRow(ou(productId, 1L, "D", "OU=D,OU=B," + ROOT, "OU=B," + ROOT));
        ous.addRow(ou(productId, 1L, "A", "OU=A," + ROOT, ROOT));
        ous.addRow(ou(productId, 1L, "Deleted Objects", "CN=Deleted Objects," + ROOT, ROOT));
        ous.addRow(ou(productId, 2L, "Other", "OU=Other," + ROOT, ROOT));
        DataAccess.add(ous);
        try {
            // The last argument maps DNs to true to mark them selected; only B is marked here.
            JSONObject tree = ObjectHandler.getOUTree(ROOT, productId, 1L, new JSONObject().put("OU=B," + ROOT, true));

            JSONObject root = tree.getJSONObject("rootNode");
            assertTrue(tree.getBoolean("showRootNode"));
            assertEquals("Root", root.getString("text"));
            JSONArray children = root.getJSONArray("children");
            // Domain 1 holds A, B, C, D and Deleted Objects. C and D sit under B rather than ROOT,
            // and Deleted Objects is not listed, so the root has 2 children, A before B.
            assertEquals(2, children.length(), children.toString());
            assertEquals("OU=A," + ROOT, children.getJSONObject(0).getString("id"));
            // No row names A as its parent, so its flag is false; C and D name B, so B's flag is
            // true.
            assertFalse(children.getJSONObject(0).getBoolean("children"));
            assertFalse(children.getJSONObject(0).getJSONObject("state").getBoolean("selected"));
            assertEquals("B", children.getJSONObject(1).getString("text"));
            assertTrue(children.getJSONObject(1).getBoolean("children"));
            assertTrue(children.getJSONObject(1).getJSONObject("state").getBoolean("selected"));
            // The root is not in the selection map, so it stays unselected.
            assertFalse(root.getJSONObject("state").getBoolean("selected"));

            // With a null domain, domain 2's "Other" joins A and B, giving 3.
            assertEquals(3, ObjectHandler.getOUTree(ROOT, productId, null, new JSONObject()).getJSONObject("rootNode")
                    .getJSONArray("children").length(), "without a domain every domain's OUs count");
            assertFalse(ObjectHandler.getOUTree("OU=None,DC=q1", productId, 1L, new JSONObject()).getBoolean("showRootNode"));
            assertTrue(ObjectHandler.getOUTree("", productId, 1L, new JSONObject()).has("ERROR_DETAILS"));
        } finally {
            ObjectHandler.deleteOUs(productId);
        }
        // Checks that deleteOUs left no row for the product id.
        assertTrue(DataAccess.get("LOG360OuContainerGeneralDetails", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("LOG360OuContainerGeneralDetails", "PRODUCT_ID"), productId, 0)).isEmpty());
    }

    /**
     * The DN doubles as OBJECT_GUID, keeping guids distinct within the test; OBJECTROOT_DN holds
     * the parent's DN.
     */
    private static Row ou(long productId, long domainId, String name, String dn, String parentDn) {
        Row row = new Row("LOG360OuContainerGeneralDetails");
        row.set("PRODUCT_ID", productId);
        row.set("DOMAIN_ID", domainId);
        row.set("OBJECT_GUID", dn);
        row.set("NAME", name);
        row.set("DISTINGUISHEDNAME", dn);
        row.set("OBJECTROOT_DN", parentDn);
        return row;
    }
}
