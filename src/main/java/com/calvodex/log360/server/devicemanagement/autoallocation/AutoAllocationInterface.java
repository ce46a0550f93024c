/*
 * Contract for auto-allocating a product's devices to components, either across the whole product
 * or for a named category, category type and device id list.
 */
package com.calvodex.log360.server.devicemanagement.autoallocation;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.log360.server.devicemanagement.DeviceManagementConstants;

import org.json.JSONArray;

public interface AutoAllocationInterface {

    public void AutoAllocate(Long productId);

    public void AutoAllocate(Long productId, String categoryName, DeviceManagementConstants.CategoryType categoryType, JSONArray deviceIds) throws DataAccessException;

}
