/*
 * Handles POSTs from an integrating product. It either deletes that product's row in
 * ADSProductDetails or inserts or updates it, with PRODUCT_ID as the key. The product name is
 * mapped to PRODUCT_ID by CommonUtil.getProductId. doPost picks the branch, getReachableHostName
 * supplies the HOST value, and storeProductDetails writes the columns. Any exception on either
 * path is caught and turned into the response text.
 */
package com.calvodex.ads.fw.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The UPDATE_PRODUCT_DETAILS API (/servlet/UpdateProductDetails): the product that integrates
 * this server (INTEGRATED_PRODUCT_NAME) sends its PROTOCOL, HOST, PORT, CONTEXT and SEQUENCE_ID,
 * which are stored as its row of ADSProductDetails; UPDATE_TYPE=remove deletes the row. The answer
 * is "success", or the failure's message.
 */
public class UpdateProductDetails extends HttpServlet {

    protected static Logger out = Logger.getLogger(UpdateProductDetails.class.getName());

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String productName = request.getParameter("INTEGRATED_PRODUCT_NAME");
        String result = "success";
        try {
            // Calling equalsIgnoreCase on the literal means a missing UPDATE_TYPE (null) selects
            // the store branch instead of throwing.
            if ("remove".equalsIgnoreCase(request.getParameter("UPDATE_TYPE"))) {
                removeProductIntegration(productName);
            } else {
                // getProductId can return null for an unknown name, and storeProductDetails checks
                // for that before touching the table.
                storeProductDetails(CommonUtil.getProductId(productName), request, getReachableHostName(request));
            }
        } catch (Exception e) {
            out.log(Level.SEVERE, "Unable to update the details of " + productName, e);
            // The exception's own message becomes the reply, and an exception without a message
            // falls back to "failed".
            result = e.getMessage() != null ? e.getMessage() : "failed";
        }
        // Runs after the try block, so a reply is written for both success and failure.
        CommonUtil.setResponseText(response, result);
    }

    public void removeProductIntegration(String productName) throws DataAccessException {
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(productName), QueryConstants.EQUAL));
    }

    /** The host this server reaches the sender at: the HOST it sent. */
    public String getReachableHostName(HttpServletRequest request) throws Exception {
        return request.getParameter("HOST");
    }

    private static void storeProductDetails(Long productId, HttpServletRequest request, String host) throws Exception {
        if (productId == null) {
            // An unknown product gives the same "failed" reply as a failure without a message, and
            // nothing is read or written.
            throw new Exception("failed");
        }
        Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        DataObject productDetails = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
        // A matching row is reused and changed in place, and a new Row is built only when the
        // query found none.
        Row row = productDetails.isEmpty() ? new Row("ADSProductDetails") : productDetails.getFirstRow("ADSProductDetails");
        row.set("PRODUCT_ID", productId);
        row.set("PROTOCOL", request.getParameter("PROTOCOL"));
        row.set("HOST", host);
        // PORT must parse as an integer. A missing or non-numeric value throws
        // NumberFormatException before saveRow runs, so nothing is saved and doPost sends the
        // exception's message back.
        row.set("PORT", Integer.valueOf(request.getParameter("PORT")));
        row.set("CONTEXT", request.getParameter("CONTEXT"));
        row.set("SEQUENCE_ID", request.getParameter("SEQUENCE_ID"));
        DBUtil.saveRow(productDetails, row);
    }
}
