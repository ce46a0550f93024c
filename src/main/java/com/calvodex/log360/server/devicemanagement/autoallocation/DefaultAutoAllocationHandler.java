/*
 * Assigns a product's unallocated domain computers to product components, page by page, keeping
 * each component under its device limit. AutoAllocate first loads stored per-component counts and
 * policy data. It then fetches unallocated devices in pages of maxDeviceProcessCount, resolves
 * each device's domain name and asks chooseComponent for a target. chooseComponent adds the
 * devices already picked on the current page to the stored count, and returns the first
 * policy-matched component below its limit from getDeviceLimitFromObj or throws a status code.
 * After each page the picks are persisted per component and domain, the counts are reloaded, and
 * failed devices are recorded with their status codes.
 */
package com.calvodex.log360.server.devicemanagement.autoallocation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementConstants;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultAutoAllocationHandler implements AutoAllocationInterface {

    private static final Logger LOGGER = Logger.getLogger(DefaultAutoAllocationHandler.class.getName());

    /**
     * Page size for fetching unallocated devices, and also the step added to the page offset after
     * each page.
     */
    protected final int maxDeviceProcessCount = 1000;
    /**
     * Per-component device counts loaded from stored data. chooseComponent reads it, so
     * AutoAllocate must load it before any choice and refresh it after each page is persisted.
     */
    protected JSONObject countObj = new JSONObject();

    DataObject policyObj;
    /**
     * Policy-to-component data loaded at the start of AutoAllocate. chooseComponent passes it to
     * the policy check, so it relies on AutoAllocate having set it first.
     */
    DataObject dao;

    @Override
    public void AutoAllocate(Long productId) {
        countObj = DeviceManagementUtil.getComponentDetails(productId, "getDeviceCountAndDiskSize");
        AutoAllocationUtil.setDeviceCountForComponents(countObj, productId);

        policyObj = AutoAllocationUtil.getPolicyObj();

        // component id -> domain name -> object guids of devices chosen for it
        Hashtable<Long, HashMap<String, JSONArray>> MSVsDevice = new Hashtable<>();
        // Fallback component id handed to addDevicesInProduct when a chosen component has no entry
        // in the original-id map.
        Long orgCompId = -1L;
        Long domainId = null;
        try {
            /**
             * allocateDomainComputers to components any device count exceeds treat it as failure
             *
             */
            dao = AutoAllocationUtil.getPolicyIdCompIdDataObj(productId);
            //maintains failed device status
            JSONArray deviceStatusArray = new JSONArray();
            // Counted once before paging; it is only logged and does not bound the loop.
            int discoveredDeviceCount = AutoAllocationUtil.getUnAllocatedDeviceCount(productId, DeviceManagementConstants.CategoryType.DOMAIN, null, null, null, true);
            LOGGER.log(Level.INFO, "Default auto allocation allocateDomainComputers Discovered Device count:" + discoveredDeviceCount);
            boolean deviceAvailable = true;
            int j = 0;
            //traverse the list page by page
            //get only unallocated computers
            while (deviceAvailable) {
                // A fresh status list per page, so each page's failures are written once, after
                // that page is persisted.
                deviceStatusArray = new JSONArray();
                String discoveredDevicesStr = AutoAllocationUtil.getUnAllocatedDevices(productId, DeviceManagementConstants.CategoryType.DOMAIN, null, j, maxDeviceProcessCount, true);
                JSONObject discoveredDevicesObj = new JSONObject(discoveredDevicesStr);

                // A response without the details key ends paging, as does an empty device list
                // below.
                if (discoveredDevicesObj.has("LOG360DomainComputerDetails".toLowerCase())) {
                    JSONArray discoveredDevices = (JSONArray) discoveredDevicesObj.get("LOG360DomainComputerDetails".toLowerCase());
                    if (discoveredDevices.length() < 1) {
                        deviceAvailable = false;
                        break;
                    }
                    for (int i = 0; i < discoveredDevices.length(); i++) {
                        Long prodCompId = -1L;
                        JSONObject device = discoveredDevices.getJSONObject(i);

                        String deviceName = device.optString("NAME".toLowerCase(), null);
                        String dnsName = device.optString("DNS_NAME".toLowerCase());
                        // getLong throws if the key is missing or not numeric, and this sits
                        // outside the per-device try, so such a device ends the whole run through
                        // the outer catch.
                        domainId = device.getLong("DOMAIN_ID".toLowerCase());

                        // get corresponding domain name
                        String domainName = DeviceManagementUtil.getDomainName(productId, domainId);

                        if (domainName == null) {
                            // Falls back to the DNS name minus its first label, e.g.
                            // pc1.sales.local gives sales.local; with no dot, indexOf returns -1,
                            // so the whole DNS name is kept.
                            domainName = dnsName.substring(dnsName.indexOf(".") + 1);
                        }
                        // Stored on the device so that a failure record added below carries the
                        // resolved domain name.
                        device.put("DOMAIN_NAME".toLowerCase(), domainName);

                        try {
                            // Passing this page's picks lets chooseComponent count devices that
                            // are not yet persisted against each component's limit.
                            prodCompId = chooseComponent(device, productId, MSVsDevice);
                            HashMap<String, JSONArray> map = MSVsDevice.get(prodCompId);

                            if (map == null) {
                                map = new HashMap<>();
                            }
                            JSONArray jarr = map.get(domainName);
                            jarr = jarr == null ? new JSONArray() : jarr;
                            // Only the object guid is queued for persisting, grouped under its
                            // component and domain.
                            jarr.put(device.optString("object_guid", null));
                            map.put(domainName, jarr);
                            MSVsDevice.put(prodCompId, map);
                        } catch (Exception e) {
                            // chooseComponent throws a BaseStatusCode carrying status 5 (device
                            // limit reached) or 12 (no component found), which becomes the
                            // device's STATUS_CODE; any other error is recorded as FAILED.
                            if (e instanceof BaseStatusCode) {
                                device.put("STATUS_CODE", ((BaseStatusCode) e).getOrgStatusCode());
                            } else {
                                LOGGER.log(Level.INFO, "DefaultAutoAllocationHandler::allocateDomainComputers:exception:" + e.getMessage());
                                device.put("STATUS_CODE", BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED).getOrgStatusCode());
                            }
                            // The device is left out of this page's allocation but kept in the
                            // status list.
                            deviceStatusArray.put(device);
                        }
                    }
                    // The component and domain lists gathered on this page are passed to
                    // addDevicesInProduct after each page.
                    Map<Long, Long> compIdVsOrigCompIdMap = DeviceManagementUtil.getCompIdVsOrigCompIdMap(productId);
                    Set<Long> cIds = MSVsDevice.keySet();
                    for (Long cid : cIds) {
                        HashMap<String, JSONArray> map = MSVsDevice.get(cid);
                        for (Map.Entry<String, JSONArray> entry : map.entrySet()) {
                            LOGGER.log(Level.INFO, "DefaultAutoAllocationHandler:: addDevicesInProduct  productId " + productId + " domain " + entry.getKey());
                            // Persists one component and domain group at a time, passing the
                            // original component id looked up for that component.
                            HostHandler.addDevicesInProduct(productId, entry.getKey(), DeviceManagementConstants.CategoryType.DOMAIN, entry.getValue(), compIdVsOrigCompIdMap.getOrDefault(cid, orgCompId), 3);
                        }
                    }
                    // Cleared because these devices are now part of the reloaded stored counts;
                    // keeping them would count them twice on the next page.
                    MSVsDevice.clear();
                    // reload stored counts so devices persisted above count against the limits
                    countObj = DeviceManagementUtil.getComponentDetails(productId, "getDeviceCountAndDiskSize");
                    AutoAllocationUtil.setDeviceCountForComponents(countObj, productId);

                    // it will be update the status code
                    if (deviceStatusArray.length() > 0) {
                        LOGGER.log(Level.INFO, "updating localstatus :" + deviceStatusArray.length());
                        AutoAllocationUtil.addDeviceStatus(productId, deviceStatusArray, DeviceManagementConstants.CategoryType.DOMAIN, 3);
                    }
                } else {
                    deviceAvailable = false;
                }
                // The offset advances by a full page, however many devices on that page were
                // allocated or failed.
                j += maxDeviceProcessCount;
            }
        } catch (Exception e) {
            // Any error outside the per-device handling stops the run; pages already persisted
            // stay allocated.
            e.printStackTrace();
        }
    }

    /**
     * Returns the first policy-matched component whose stored plus pending count is below its
     * limit, or throws a BaseStatusCode. E.g. for the list [A, B], A has 990 stored plus 10 picked
     * on this page, giving 1000 against a limit of 1000; that is not below the limit, so status
     * becomes 5. B has 200 against a limit of 500, so B is returned. If every component is full
     * the method throws status 5, and an empty list throws 12.
     */
    private Long chooseComponent(JSONObject device, Long productId, Hashtable<Long, HashMap<String, JSONArray>> compVsDevice) throws Exception {
        long status = 0; // 0 successful, 5 device limit reached, 12 no component found
        Long prodCompId = -1L;
        long deviceLimit = 1000;
        long storageLimit = 0;

        Map<Long, Long> compVsCount = new HashMap<Long, Long>();

        Boolean isDistributed = DeviceManagementUtil.hasChildComponents(productId);

        // OBJECTROOT_DN is read with get, so a device without it throws here and the caller
        // records it as FAILED.
        List<Long> prodCompList = AutoAllocationUtil.checkPolicyForCompId(device.getLong("DOMAIN_ID".toLowerCase()), (String) device.get("OBJECTROOT_DN".toLowerCase()), "DOMAIN", dao, isDistributed, productId);

        // The first pass builds every candidate's count before any limit is read.
        for (int i = 0; i < prodCompList.size(); i++) {
            prodCompId = prodCompList.get(i);

            // Adds devices already chosen on this page to the stored count, so earlier picks count
            // against the limit before they are persisted.
            long allocatedDeviceCount = AutoAllocationUtil.getDeviceCount(countObj, prodCompId, productId);
            HashMap<String, JSONArray> map = compVsDevice.get(prodCompId);

            // check from currently added hash values also
            if (map != null) {
                for (Map.Entry<String, JSONArray> entry : map.entrySet()) {
                    allocatedDeviceCount += entry.getValue().length();
                }
            }
            compVsCount.put(prodCompId, allocatedDeviceCount);
        }

        if (prodCompList.size() > 0) {
            for (int i = 0; i < prodCompList.size(); i++) {
                prodCompId = prodCompList.get(i);
                // Each candidate's limit comes from its policy row, or 1000 when none is found.
                deviceLimit = getDeviceLimitFromObj(prodCompId);
                Long allocatedDeviceCount = compVsCount.getOrDefault(prodCompId, 0L);

                // The test is strictly below, so a component at exactly its limit is passed over;
                // among components with room, list order decides.
                if (allocatedDeviceCount < deviceLimit) {
                    return prodCompId;
                } else {
                    status = 5;
                    deviceLimit = 1000;
                }
            }
        } else {
            status = 12;
        }
        if (status != 0) {
            throw BaseStatusCode.getBaseStatusCode(Long.valueOf(status));
        }
        return prodCompId;
    }

    @Override
    public void AutoAllocate(Long productId, String categoryName, DeviceManagementConstants.CategoryType categoryType, JSONArray deviceIds) throws DataAccessException {
        // Runs the same product-wide pass as the single-argument form.
        AutoAllocate(productId);
    }

    /**
     * Looks up the device limit of the policy linked to a component, returning 1000 when no row
     * matches or the lookup fails.
     */
    protected int getDeviceLimitFromObj(Long prodCompId) {

        try {
            // A left join keeps link rows whose policy id has no matching policy row.
            Join join1 = new Join("LOG360AAPolicyVsComponent", "LOG360DeviceAutoAllocationPolicy", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.LEFT_JOIN);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360AAPolicyVsComponent"));
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("LOG360AAPolicyVsComponent", "*"));
            sql.addSelectColumn(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "*"));
            Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "COMPONENT_ID"), prodCompId, QueryConstants.EQUAL); // compId
            sql.setCriteria(cri);
            DataObject dao = CommonUtil.getPersistenceLite().get(sql);
            if (dao.isEmpty()) {
                return 1000;
            } else {
                // Only the first policy row is used if a component is linked to several.
                Row r = dao.getFirstRow("LOG360DeviceAutoAllocationPolicy");
                // A null DEVICE_COUNT_LIMIT fails the unboxing to int, and the catch below turns
                // that into the 1000 default.
                return (Integer) r.get("DEVICE_COUNT_LIMIT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1000;
    }

}
