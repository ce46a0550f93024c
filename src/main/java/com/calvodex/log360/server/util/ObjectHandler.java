/*
 * Builds a one-level organizational unit tree as JSON for a tree widget, and deletes per-product
 * rows from the OU, domain computer, workgroup and workgroup computer tables. getOUTree queries
 * the direct children of a given parent DN from LOG360OuContainerGeneralDetails and marks which of
 * them have children of their own. It also marks which nodes were already selected. The delete
 * methods share one pattern: build a delete query, narrow it to PRODUCT_ID when one is given, and
 * run it through the persistence layer.
 */
package com.calvodex.log360.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.util.CommonUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectHandler {
    private static final Logger LOGGER = Logger.getLogger("ObjectHandler");
    /**
     * Upper bound on the number of child OUs returned for a single parent in one getOUTree call.
     */
    private static final int MAX_OU = 2000;

    /**
     * previousSelectItems is keyed by distinguished name, and its has() decides each node's
     * selected flag. parentOUName must be a DN whose first RDN has an "=" (for example
     * "OU=Sales,DC=corp,DC=local"), because the root text is taken from it.
     */
    public static JSONObject getOUTree(String parentOUName, Long productId, Long domainID, JSONObject previousSelectItems) throws Exception {

        JSONObject responseJSON = new JSONObject();
        // An empty parent returns only the error and troubleshoot keys, without the tree keys set
        // below.
        if (parentOUName.equals("")) {
            responseJSON.put("ERROR_DETAILS", "ads.admin.device_allocation.empty_parent_ou");
            responseJSON.put("TROUBLESHOOT_URL", "/help/index.html");
            return responseJSON;
        }

        responseJSON.put("isRootAuthorized", true);
        responseJSON.put("isSingle", 2);
        responseJSON.put("openNodes", new JSONArray());

        String tableAliasOne = "LOG360OuContainerGeneralDetails_1";
        String tableAliasTwo = "LOG360OuContainerGeneralDetails_2";


        // The same table is opened under two aliases so that it can be joined to itself.
        Table tableOne = Table.getTable("LOG360OuContainerGeneralDetails", tableAliasOne);
        Table tableTwo = Table.getTable("LOG360OuContainerGeneralDetails", tableAliasTwo);

        SelectQuery selectQuery = new SelectQueryImpl(tableOne);
        selectQuery.addSelectColumn(Column.getColumn(tableAliasOne, "NAME").distinct());
        selectQuery.addSelectColumn(Column.getColumn(tableAliasOne, "OBJECTROOT_DN"));
        selectQuery.addSelectColumn(Column.getColumn(tableAliasOne, "DISTINGUISHEDNAME"));
        // The fourth column is non-null only when some other row names this row's DN as its
        // OBJECTROOT_DN, so it signals that children exist.
        selectQuery.addSelectColumn(Column.getColumn(tableAliasTwo, "OBJECTROOT_DN", "OBJECTROOT_DN_DERIVED"));

        // Self join to find out whether an OU has child containers
        selectQuery.addJoin(new Join(tableOne, tableTwo, new String[]{"DISTINGUISHEDNAME"}, new String[]{"OBJECTROOT_DN"}, Join.LEFT_JOIN));

        Criteria cri = new Criteria(Column.getColumn(tableAliasOne, "OBJECTROOT_DN"), parentOUName, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn(tableAliasOne, "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        // Here "*" acts as the wildcard, so every DN starting with "CN=Deleted Objects," is left
        // out of the tree.
        cri = cri.and(new Criteria(Column.getColumn(tableAliasOne, "DISTINGUISHEDNAME"), "CN=Deleted Objects,*", QueryConstants.NOT_LIKE));

        // When domainID is null, the query is not narrowed to a domain, so matching OUs from every
        // domain for the product are returned.
        if (domainID != null) { // Domain Specific Search
            Criteria cri2 = new Criteria(Column.getColumn(tableAliasOne, "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
            cri = cri2.and(cri);
        }

        selectQuery.setCriteria(cri);
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableAliasOne, "NAME"), true));
        // Sorted by name and capped at MAX_OU rows, so any children past the 2000th are not shown.
        selectQuery.setRange(new Range(0, MAX_OU));


        JSONObject rootNode = new JSONObject();
        JSONArray jarr = new JSONArray();
        JSONObject state = new JSONObject()
                .put("selected", previousSelectItems.has(parentOUName))
                .put("opened", false);

        // Try-with-resources closes both the DataSet and the Connection, even if reading a row
        // throws.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             DataSet ds = RelationalAPI.getInstance().executeQuery(selectQuery, conn)) {

            while (ds.next()) {
                JSONObject ouDetails = new JSONObject();

                // Column 1 is NAME, column 3 is DISTINGUISHEDNAME and column 4 is the derived
                // child marker. The DN becomes the node id, which later calls pass back as
                // parentOUName.
                ouDetails.put("text", ds.getValue(1));
                ouDetails.put("id", ds.getValue(3));
                ouDetails.put("children", ds.getValue(4) != null);
                ouDetails.put("state", new JSONObject()
                        .put("selected", previousSelectItems.has((String) ds.getValue(3)))
                        .put("opened", false));
                ouDetails.put("type", "container");
                jarr.put(ouDetails);
            }
        }
        rootNode.put("children", jarr);
        rootNode.put("type", "container");
        rootNode.put("state", state);
        // The root's label is the value of the first RDN, so "OU=Sales,DC=corp,DC=local" gives
        // "Sales".
        rootNode.put("text", parentOUName.split(",")[0].split("=")[1]);
        rootNode.put("id", parentOUName);
        // The root node is shown only when the parent has at least one child row.
        responseJSON.put("showRootNode", jarr.length() > 0 ? true : false);
        responseJSON.put("rootNode", rootNode);
        return responseJSON;
    }



        /**
         * If productId is null, no criteria is set and every row in LOG360DomainComputerDetails is
         * deleted.
         */
        public static void deleteDomainComputers(Long productId) throws DataAccessException {
            LOGGER.log(Level.INFO, "Deleting domain computers for productId: " + productId);
            DeleteQuery delQuery = new DeleteQueryImpl("LOG360DomainComputerDetails");
            if (productId != null) {
                delQuery.setCriteria(new Criteria(Column.getColumn("LOG360DomainComputerDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            }
            CommonUtil.getPersistenceLite().delete(delQuery);
        }

        /**
         * If productId is null, every row in LOG360OuContainerGeneralDetails is deleted. Once the
         * rows are gone, getOUTree finds no OUs for that product.
         */
        public static void deleteOUs(Long productId) throws DataAccessException {
            LOGGER.log(Level.INFO, "Deleting OUs for productId: " + productId);
            DeleteQuery delQuery = new DeleteQueryImpl("LOG360OuContainerGeneralDetails");
            if (productId != null) {
                delQuery.setCriteria(new Criteria(Column.getColumn("LOG360OuContainerGeneralDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            }
            CommonUtil.getPersistenceLite().delete(delQuery);
        }

        /**
         * If productId is null, every row in LOG360WorkgroupConfiguration is deleted.
         */
        public static void deleteWorkgroups(Long productId) throws DataAccessException {
            LOGGER.log(Level.INFO, "Deleting workgroups for productId: " + productId);
            DeleteQuery delQuery = new DeleteQueryImpl("LOG360WorkgroupConfiguration");
            if (productId != null) {
                delQuery.setCriteria(new Criteria(Column.getColumn("LOG360WorkgroupConfiguration", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            }
            CommonUtil.getPersistenceLite().delete(delQuery);
        }

        /**
         * The rows are matched on PRODUCT_ID. If productId is null, every row in
         * LOG360WorkgroupComputerDetails is deleted.
         */
        public static void deleteWorkgroupComputers(Long productId) throws DataAccessException {
            LOGGER.log(Level.INFO, "Deleting workgroup computers for workgroupId: " + productId);
            DeleteQuery delQuery = new DeleteQueryImpl("LOG360WorkgroupComputerDetails");
            if (productId != null) {
                delQuery.setCriteria(new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            }
            CommonUtil.getPersistenceLite().delete(delQuery);
        }




}
