/*
 * Assigns a product's unallocated domain and workgroup computers to product components, checking
 * each component's policy and device limit, then adds them to the product through HostHandler.
 * Both AutoAllocate entry points first load the shared fields countObj (stored per-component
 * device counts) and dao (policy data), which chooseComponent reads, and then run the domain pass,
 * the workgroup pass or both. Each pass reads unallocated devices in pages of 1000 and picks a
 * component for each device. It groups the picked identifiers by component and by domain or
 * workgroup name, adds each group to the product, reloads the counts and records a status for
 * devices that could not be placed. Domain devices try candidate components from least to most
 * loaded, counting picks already made on the same page.
 */
package com.calvodex.log360.server.devicemanagement.autoallocation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementConstants;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.ads.fw.common.response.PredefinedStatusCodes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getDeviceLimitFromObj, called in chooseComponent, is not declared in this class and is
 * inherited.
 */
public class ELAAutoAllocationHandler extends DefaultAutoAllocationHandler implements AutoAllocationInterface{

    private static final Logger LOGGER = Logger.getLogger(ELAAutoAllocationHandler.class.getName());

    /**
     * Per-component device counts as returned by getComponentDetails; chooseComponent reads it
     * through AutoAllocationUtil.getDeviceCount, and each processed page of either pass replaces
     * it, so later pages see the devices just added.
     */
    JSONObject countObj = new JSONObject();
    
    DataObject policyObj;
    
    /**
     * Policy-to-component data, loaded at the start of each AutoAllocate call; chooseComponent
     * passes it to the policy checks, so neither allocate pass may run before it is set.
     */
    DataObject dao;
    
    /**
     * Passed to addDeviceStatus with recorded statuses; it starts at 3, the popup entry point sets
     * it to 2, and the scheduler entry point leaves it unchanged.
     */
    private int deviceSource = 3;

    /**
     * Returns the keys of compVsCount by ascending count, so chooseComponent tries the
     * least-loaded component first; for example, {A=7, B=2} gives [B, A].
     */
    private List<Long> sortComponents(Map<Long, Long> compVsCount)
    {
        // ValueComparator returns only -1 or 1, so components with equal counts stay as separate
        // TreeMap entries instead of one replacing the other.
        Comparator<Long> bvc = new ValueComparator(compVsCount);
        TreeMap<Long, Long> sortedMap = new TreeMap<Long, Long>(bvc);
        sortedMap.putAll(compVsCount);
        List<Long> sortedList = new ArrayList<Long>();
        // Only entry iteration is used; with a comparator that never reports equality, looking up
        // a key in this TreeMap would not find the entry.
        for (Map.Entry<Long, Long> entry : sortedMap.entrySet()) {
            sortedList.add(entry.getKey());
        }
        return sortedList;
    }
    
    /**
     * Scheduler entry: processes every unallocated domain and workgroup device with no category or
     * device filter, and prints any failure instead of propagating it. The loading steps must come
     * first because chooseComponent reads countObj and dao.
     */
    @Override
    public void AutoAllocate(Long productId)
    {
        try {
            LOGGER.log(Level.INFO, "ELAAutoAllocationHandler:: AutoAllocte from scheduler ");
            countObj =  DeviceManagementUtil.getComponentDetails(productId,"getDeviceCountAndDiskSize");
            dao = AutoAllocationUtil.getPolicyIdCompIdDataObj(productId);
            policyObj = AutoAllocationUtil.getPolicyObj();
            // Pushes the freshly fetched counts into AutoAllocationUtil before any component is
            // chosen; both passes repeat this after each page.
            AutoAllocationUtil.setDeviceCountForComponents(countObj,productId);
            allocateDomainComputers(productId,null,null);
            // Runs after the domain pass, so workgroup limits are checked against counts that
            // already include the domain devices just added.
            allocateWorkgroupComputers(productId,null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Popup entry: allocates the listed devices of one named domain or workgroup. It has no catch,
     * so exceptions from the loading steps reach the caller; a categoryType other than DOMAIN or
     * WORKGROUP loads the counts but allocates nothing.
     */
    @Override
    public void AutoAllocate(Long productId, String categoryName, DeviceManagementConstants.CategoryType categoryType, JSONArray deviceIds) throws DataAccessException
    { 
        LOGGER.log(Level.INFO, "ELAAutoAllocationHandler:: AutoAllocate from popup ");
        countObj =  DeviceManagementUtil.getComponentDetails(productId,"getDeviceCountAndDiskSize");
        dao = AutoAllocationUtil.getPolicyIdCompIdDataObj(productId);
        policyObj = AutoAllocationUtil.getPolicyObj();
        AutoAllocationUtil.setDeviceCountForComponents(countObj,productId);
        // Statuses recorded by this call are tagged with source 2 instead of the default 3.
        deviceSource = 2;
        if(categoryType == DeviceManagementConstants.CategoryType.DOMAIN)
        {
            allocateDomainComputers(productId, categoryName, deviceIds);
        }
        else if(categoryType == DeviceManagementConstants.CategoryType.WORKGROUP)
        {
            allocateWorkgroupComputers(productId, categoryName, deviceIds);
        }
    }
   
    /**
     * Domain pass. A categoryName narrows the query to one domain and deviceIdArr narrows it to
     * the listed object GUIDs; when both are given they are combined with AND. Any exception ends
     * the pass and is only printed, so later pages wait for a later run.
     */
    private void allocateDomainComputers(Long productId, String categoryName, JSONArray deviceIdArr)
    {
    	Hashtable<Long, HashMap<String,JSONArray>> MSVsDevice = new Hashtable<>();//Final deviceName object Map that is to be allocated: {10001=>{TestDomain=>["dev1,dev2"],domain2=>"["device-1"]},10002=>{domain1=>["deviceName-1"],domain3=>["deviceName-41"]}}
        boolean excludeDeletedDevice = true;//Used as a condition when no deviceIds are passed and while fetching device list, the deleted devices are not taken.

    	try {
    		
    		JSONArray deviceStatusArray = new JSONArray();
    		Criteria cri = null;
    		Long domainId = null;
    		Object[] deviceIds = null;
            // categoryName is resolved to a DOMAIN_ID. That id also goes to the count query below;
            // after that, domainId is reused for each device.
            if(categoryName != null)
            {
                domainId = DeviceManagementUtil.getDomainIdFromProductId(productId, categoryName,null);
                cri = new Criteria(Column.getColumn("LOG360DomainComputerDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
            }
            if(deviceIdArr != null)
            {
                deviceIds = JSONUtil.toArray(deviceIdArr);
                LOGGER.log(Level.INFO, "allocateDomainComputers Discovered Device list:"+deviceIds);
                Criteria cri2 = new Criteria(Column.getColumn("LOG360DomainComputerDetails", "OBJECT_GUID"), deviceIds, QueryConstants.IN);
                cri = (cri!=null)? cri.and(cri2) : cri2;
                
                // Explicitly listed devices are fetched even if they are marked deleted.
                excludeDeletedDevice = false;
            }
            //Get the count of devices that have to be allocated for processing
            int discoveredDeviceCount = AutoAllocationUtil.getUnAllocatedDeviceCount(productId, DeviceManagementConstants.CategoryType.DOMAIN, domainId, deviceIds, cri, excludeDeletedDevice);
            // The count is only logged; the loop below ends on its own when a page is empty or
            // missing.
            LOGGER.log(Level.INFO, "allocateDomainComputers Discovered Device count:"+discoveredDeviceCount);

            List<Long> msList = new ArrayList<>();
            if(!DeviceManagementUtil.hasChildComponents(productId)){
                msList.add(-1L);
            }
            //Map of <ComponentId, List<DomainId>>.
    		Map<Long, ArrayList<Long>> msVsDomainMapping = DeviceManagementUtil.getComponentVSDomainMapping();
    		boolean deviceAvailable = true;
            int j=0;
            //while loop till the deviceList is available, fetched in blocks of 1000
    		while (deviceAvailable) {
                deviceStatusArray = new JSONArray();
                // Reads up to 1000 devices from offset j, using the same criteria and
                // deleted-device rule as the count.
                String discoveredDevicesStr = AutoAllocationUtil.getUnAllocatedDevices(productId, DeviceManagementConstants.CategoryType.DOMAIN, cri, j, 1000, excludeDeletedDevice);
    			JSONObject discoveredDevicesObj = new JSONObject(discoveredDevicesStr);
    			
    		    // Result keys are lower-case table names; a reply without this key ends the loop.
    		    if (discoveredDevicesObj.has("LOG360DomainComputerDetails".toLowerCase())) {
    		        
    		        JSONArray discoveredDevices = (JSONArray) discoveredDevicesObj.get("LOG360DomainComputerDetails".toLowerCase());
                    if(discoveredDevices.length() < 1){
                        deviceAvailable = false;
                        break;
                    }
        			for (int i = 0; i < discoveredDevices.length(); i++) {
        				JSONObject device = discoveredDevices.getJSONObject(i);
        				// dns_name is optional and is needed only when the domain id has no stored
        				// name.
        				String dnsName = device.optString("DNS_NAME".toLowerCase(), null);
        				domainId = device.getLong("DOMAIN_ID".toLowerCase());
        				
        				//Get Domain Name from DomainId. Else as a fallback take the domain from DNS of the device.
        				String domainName = DeviceManagementUtil.getDomainName(productId,domainId);
        				// A device with neither a stored domain name nor a DNS name is marked
        				// FAILED and skipped.
        				if(domainName == null)
        				{
        					if(dnsName == null)
        					{
        						device.put("STATUS_CODE", BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED).getOrgStatusCode());
        						deviceStatusArray.put(device);
        						continue;
        					}
        					// Takes everything after the first dot, so pc1.sales.local gives
        					// sales.local; a name with no dot is used whole, because indexOf
        					// returns -1 and the substring starts at 0.
        					domainName = dnsName.substring(dnsName.indexOf(".")+1);
        				}
        				device.put("DOMAIN_NAME".toLowerCase(), domainName);
        				
        				//The components mapped to the domain of this device.
        				msList = msVsDomainMapping.get(domainId);
        				
        				try{
        				    // Throws when no component can take the device; the catch below turns
        				    // that into a status entry instead of stopping the page.
        				    Long prodCompId = chooseComponent(msList,device,productId, MSVsDevice);
        				    
        				    //MSVsDevice is the Final deviceName object Map that is to be allocated: {10001=>{TestDomain=>["dev1,dev2"],domain2=>"["device-1"]},10002=>{domain1=>["deviceName-1"],domain3=>["deviceName-41"]}}
        				    HashMap<String, JSONArray> map = MSVsDevice.get(prodCompId);
        					if(map == null)
        					{
        						map = new HashMap<>();
        					}
        					JSONArray jarr = map.get(domainName);
        					jarr = (jarr == null)?(new JSONArray()) : jarr;
        					// Domain devices are grouped by object GUID, while the workgroup pass
        					// groups devices by name.
        					jarr.put(device.optString("object_guid", null));
        					map.put(domainName, jarr);
        					MSVsDevice.put(prodCompId, map);
        					
        				}catch (Exception e) {
        				    // A BaseStatusCode thrown by chooseComponent carries its own code. Any
        				    // other exception, such as a missing JSON field, is recorded as
        				    // FAILED.
        				    if(e instanceof BaseStatusCode){
        				    	device.put("STATUS_CODE", ((BaseStatusCode)e).getOrgStatusCode());
        				    }else{
        				        LOGGER.log(Level.INFO, "ELAAutoAllocationHandler::allocateDomainComputers:exception:"+e.getMessage());
        				    	device.put("STATUS_CODE", BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED).getOrgStatusCode());
        				    }
        				    deviceStatusArray.put(device);
        				}
        			}
        			
        			//For every devices processed block. Process add device in product for devices of allocated to multiSite
                    Map<Long, Long> compIdVsOrigCompIdMap = DeviceManagementUtil.getCompIdVsOrigCompIdMap(productId);
            		// The component and domain lists gathered on this page are passed to
            		// addDevicesInProduct; the stored counts are then reloaded, so that the devices of
            		// earlier pages count against the limits.
            		Set<Long> cIds = MSVsDevice.keySet();
        			// Each component and domain pair becomes one addDevicesInProduct call that
        			// carries all GUIDs picked for it on this page.
        			for(Long cid : cIds)
        			{
        				HashMap<String, JSONArray> map = MSVsDevice.get(cid);
        				for (Map.Entry<String, JSONArray> entry : map.entrySet())
        				{
        					Long origCompId = compIdVsOrigCompIdMap.get(cid);
        					// Components without an entry in compIdVsOrigCompIdMap are sent as -1.
        					if(origCompId == null)
        					{
        						origCompId = -1l;
        					}
        					LOGGER.log(Level.INFO, "ELAAutoAllocationHandler:: addDevicesInProduct  productId "+productId+" domain "+entry.getKey()+" orgcompId "+origCompId);
        					HostHandler.addDevicesInProduct(productId, entry.getKey(), DeviceManagementConstants.CategoryType.DOMAIN, entry.getValue(), origCompId, 3);
        				}
        			}
        			// Clearing before the next page matters: chooseComponent adds the picks in
        			// MSVsDevice to the reloaded counts, so leftover entries would be counted
        			// twice.
        			MSVsDevice.clear();
        			countObj = DeviceManagementUtil.getComponentDetails(productId,"getDeviceCountAndDiskSize");
        			AutoAllocationUtil.setDeviceCountForComponents(countObj,productId);
                    // Only failed devices are written here, and only when the page had any.
                    if(deviceStatusArray.length() > 0)
                    {
                    	AutoAllocationUtil.addDeviceStatus(productId , deviceStatusArray , DeviceManagementConstants.CategoryType.DOMAIN, deviceSource);
                    }
    		    }
    		    else
    		    {
    		    	deviceAvailable = false;
    		    }
    		    j += 1000;
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Workgroup pass, with the same paging, grouping and status flow as the domain pass. It
     * filters by workgroup id and device NAME, and each device's component comes from its stored
     * CHILD_COMPONENT_ID instead of a ranking.
     */
    private void allocateWorkgroupComputers(Long productId,String wkgName, JSONArray deviceIdArr) {
        Hashtable<Long, HashMap<String,JSONArray>> MSVsDevice = new Hashtable<>();
        boolean excludeDeletedDevice = true;
    	try {
    		 JSONArray deviceStatusArray = new JSONArray();
    		 Criteria cri = null;
    			Long wkgId = null;
                Object[] deviceIds = null;
                if(wkgName != null)
                {
                    // wkgId is looked up by name through HostHandler and filters both the count
                    // query and the page queries.
                    wkgId = HostHandler.getWorkgroupID(productId,wkgName);
                    cri = new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "WORKGROUP_ID"), wkgId, QueryConstants.EQUAL);
                }
                if(deviceIdArr != null)
                {
                    deviceIds = JSONUtil.toArray(deviceIdArr);
                    Criteria cri2 = new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "NAME"), deviceIds, QueryConstants.IN);
                    cri = (cri!=null)? cri.and(cri2) : cri2;
                    excludeDeletedDevice = false;
                }
    		    Map<Long, ArrayList<Long>> msVsWorkgroupMapping = DeviceManagementUtil.getOrigComponentVSWorkgroupMapping(productId);
    		    List<Long> msList = new ArrayList<>();
                if(!DeviceManagementUtil.hasChildComponents(productId)){
                    msList.add(-1L);
                }
        		int discoveredDeviceCount = AutoAllocationUtil.getUnAllocatedDeviceCount(productId, DeviceManagementConstants.CategoryType.WORKGROUP, wkgId, deviceIds, cri, excludeDeletedDevice);
    		    
        		LOGGER.log(Level.INFO, "allocateWorkgroupComputers Discovered Device count:"+discoveredDeviceCount);
        		boolean deviceAvailable = true;
        		int j=0;
    		    while (deviceAvailable) {
                        deviceStatusArray = new JSONArray();
                        String discoveredDevicesStr = AutoAllocationUtil.getUnAllocatedDevices(productId, DeviceManagementConstants.CategoryType.WORKGROUP, cri, j ,1000, excludeDeletedDevice);
    		        JSONObject discoveredDevicesObj = new JSONObject(discoveredDevicesStr);
                    // Same stop rules as the domain pass: a missing key or an empty array ends
                    // paging.
                    if (discoveredDevicesObj.has("LOG360WorkgroupComputerDetails".toLowerCase())) {
                        JSONArray discoveredDevices = (JSONArray) discoveredDevicesObj.get("LOG360WorkgroupComputerDetails".toLowerCase());
                        if(discoveredDevices.length() < 1){
                            deviceAvailable = false;
                            break;
                        }
            			for (int i = 0; i < discoveredDevices.length(); i++) {
            			    Long prodCompId = -1l;
            				JSONObject device = discoveredDevices.getJSONObject(i);
            				String name = device.optString("NAME".toLowerCase(), null);
            				String workgroupId = device.optString("WORKGROUP_ID".toLowerCase() ,null);
            				// Rows without a workgroup_id are neither allocated nor given a
            				// status.
            				if (device.has("WORKGROUP_ID".toLowerCase()))
            				{	
            					msList = msVsWorkgroupMapping.get(Long.parseLong(workgroupId));
            					try{
            					    	prodCompId = chooseComponent(msList,device,productId, MSVsDevice);
            					    	
            					    	HashMap<String, JSONArray> map = MSVsDevice.get(prodCompId);
            						if(map == null)
            						{
            							map = new HashMap<>();
            						}
            						// Groups devices by the workgroup's stored name, which is the
            						// name passed to addDevicesInProduct.
            						String workGrpName = DeviceManagementUtil.getWorkgroupName(Long.parseLong(workgroupId));
                                                    JSONArray jarr = map.get(workGrpName);
                                                    jarr = (jarr == null)?(new JSONArray()) : jarr;
                                                    jarr.put(name);
                                                    map.put(workGrpName, jarr);
                                                    MSVsDevice.put(prodCompId, map);
            					}catch (Exception e) {
            
            					    // Failures are recorded the same way as in the domain pass.
            					    if(e instanceof BaseStatusCode){
            					    	device.put("STATUS_CODE", ((BaseStatusCode)e).getOrgStatusCode());
            					    }else{
            					        LOGGER.log(Level.INFO, "ELAAutoAllocationHandler::allocateDomainComputers:exception:"+e.getMessage());
            					    	device.put("STATUS_CODE", BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.FAILED).getOrgStatusCode());
            					    }
            					    deviceStatusArray.put(device);
            					}
            					
            				}
            			}
                                Map<Long, Long> compIdVsOrigCompIdMap = DeviceManagementUtil.getCompIdVsOrigCompIdMap(productId);
                                Set<Long> compIds = MSVsDevice.keySet();
                                for(Long compId : compIds)
                                {
                                        HashMap<String, JSONArray> map = MSVsDevice.get(compId);
                                        for (Map.Entry<String, JSONArray> entry : map.entrySet())
                                        {
                                                Long origCompId = compIdVsOrigCompIdMap.get(compId);
                                                if(origCompId == null)
                                                {
                                                        LOGGER.log(Level.INFO, "CHILD_COMPONENT_ID is null for component_id:"+compId);
                                                        origCompId = -1l;
                                                }
                                                LOGGER.log(Level.INFO, "ELAAutoAllocationHandler:: addDevicesInProduct  Workgroup productId "+productId+" Workgroup "+entry.getKey()+" orgcompId "+origCompId);
                                                // Device names are sent as one list per workgroup
                                                // name, with the same trailing 3 as in the domain
                                                // pass.
                                                HostHandler.addDevicesInProduct(productId, entry.getKey(), DeviceManagementConstants.CategoryType.WORKGROUP, entry.getValue(), origCompId, 3);
                                        }
                                }
                                MSVsDevice.clear();
                                // Reloads after adding, so the next page's limit checks include
                                // this page's devices.
                                countObj = DeviceManagementUtil.getComponentDetails(productId,"getDeviceCountAndDiskSize");
                                AutoAllocationUtil.setDeviceCountForComponents(countObj,productId);
                                if(deviceStatusArray.length() > 0)
                                {
                                        AutoAllocationUtil.addDeviceStatus(productId , deviceStatusArray , DeviceManagementConstants.CategoryType.WORKGROUP, deviceSource);
                                }
                            }
                            else
                            {
                                    deviceAvailable = false;
                            }
                            j += 1000;
    		    }
    	    } catch (Exception e) {
    	    	e.printStackTrace();
    	    }
    }
    
    /**
     * Returns the component a device should be allocated to, or throws a BaseStatusCode when none
     * qualifies. compVsDevice must hold the devices already chosen on this page so that they count
     * toward each component's limit.
     */
    private Long chooseComponent(List<Long> compList, JSONObject device,Long productId,Hashtable<Long, HashMap<String, JSONArray>> compVsDevice) throws Exception {
        long status = 0L;
        Long compId = -1L;
        Long orginCompId = -1L;
        String type = "DOMAIN";
        long deviceLimit = 1000;
        long storageLimit = 0l;
        long id=-1;
        String ouName="-";
        Map<Long,Long> compVsCount = new HashMap<Long, Long>();
        // A workgroup_id field marks a workgroup device. Otherwise domain_id and objectroot_dn are
        // required; getLong, get or the String cast throws if they are absent or of another type,
        // and the caller records that as FAILED.
        if(device.has("WORKGROUP_ID".toLowerCase())){
            type = "WORKGROUP";
            id = device.getLong("WORKGROUP_ID".toLowerCase());
            // Workgroup devices must carry child_component_id, or getLong throws.
            orginCompId = device.getLong("CHILD_COMPONENT_ID".toLowerCase());
        }else {
            id = device.getLong("DOMAIN_ID".toLowerCase());
            ouName=(String) device.get("OBJECTROOT_DN".toLowerCase());
        }
        
        // Decides between codes 12 and 11 when no policy matches.
        Boolean isDistributed = DeviceManagementUtil.hasChildComponents(productId);
        
        // Workgroup devices are not ranked. The component is fixed by the device's
        // child_component_id, mapped to a component id, and only its policy and remaining capacity
        // are checked.
        if (type.equals("WORKGROUP") && orginCompId != null) {
            id = device.getLong("WORKGROUP_ID".toLowerCase());
            compId = AutoAllocationUtil.getCompIdfromOriginCompId(orginCompId,productId);
            if (AutoAllocationUtil.checkPolicyForWkgId(id, dao, compId,productId)) {
                deviceLimit = getDeviceLimitFromObj(compId);
                // Example: a stored count of 40 plus 10 devices already grouped under this
                // component on the page gives 50, which is accepted only if the limit is above 50.
                long allocatedDeviceCount = AutoAllocationUtil.getDeviceCount(countObj, compId,productId);
                //Add count of devices allocated to this components as part of this cycles
                HashMap<String, JSONArray> map = compVsDevice.get(compId);
                if(map != null )
                {
                	for (Map.Entry<String, JSONArray> entry : map.entrySet())
                	{
                		allocatedDeviceCount += entry.getValue().length();
                	}
                }
                
                // Strict less-than, so a component at exactly its limit counts as full.
                if (allocatedDeviceCount < deviceLimit) {
                    return compId;
                } else {
                    status = 5L;
                }
            } else {
                
                if(isDistributed)
                {
                    status = 12L;
                }
                else
                {
                    status = 11L;
                }
                
            }
            // Reached in both the full-component case and the no-policy case; the thrown status
            // carries the code.
            throw BaseStatusCode.getBaseStatusCode(status);
        }
        
        // The incoming compList is replaced by the components whose policy matches this domain id
        // and OU.
        compList = AutoAllocationUtil.checkPolicyForCompId(id, ouName, type, dao,isDistributed, productId);
        for(int i=0;i<compList.size();i++)
        {
            compId=compList.get(i);
            // countObj is reloaded after each page. Devices chosen earlier on this page are
            // therefore added from compVsDevice, so the limit holds within one page. For
            // example, a stored count of 998 plus 2 already picked gives 1000, which fails the
            // check against a limit of 1000.
            long allocatedDeviceCount = AutoAllocationUtil.getDeviceCount(countObj, compId,productId);
            //Add count of devices allocated to this components as part of this cycles
            HashMap<String, JSONArray> map = compVsDevice.get(compId);
            if(map != null )
            {
                for (Map.Entry<String, JSONArray> entry : map.entrySet())
                {
                	allocatedDeviceCount += entry.getValue().length();
                }
            }
            // compVsCount holds each candidate's load, including this page's picks; it drives the
            // sort and is read again in the loop below.
            compVsCount.put(compId, allocatedDeviceCount);
        }
        compList=sortComponents(compVsCount);
        if(compList.size() > 0){
            // Walks from least to most loaded and returns the first component still under its own
            // limit. For example, with B=5 (limit 5) and A=7 (limit 10), B is full and A is
            // returned.
            for(int i=0;i<compList.size();i++)
            {
                compId=compList.get(i);
                deviceLimit = getDeviceLimitFromObj(compId);
                Long allocatedDeviceCount = compVsCount.getOrDefault(compId, 0L);
                
                // Limits are read for each component, so a more loaded component later in the
                // order can still be accepted after an earlier one fails.
                if (allocatedDeviceCount < deviceLimit) {
                    //The component has available capacity
                    return compId;
                } else {
                    // Device count alone crossed.
                    status = 5L;
                    deviceLimit = 1000;
                }
            }
        }else{
            
            // The policy check gave no candidate: code 12 for products with child components, 11
            // otherwise.
            if(isDistributed)
            {
                status = 12L;
            }
            else
            {
                status = 11L;
            }
        }
        if (status != 0L ) {
            throw BaseStatusCode.getBaseStatusCode(status);
        }
        //Fallback
        return compId;
    }
    
    /**
     * Orders component ids by their counts in base, ascending; ties return -1, so ties keep no
     * fixed order beyond the HashMap's iteration order.
     */
    static class ValueComparator implements Comparator<Long> {
        Map<Long, Long> base;
        
        public ValueComparator(Map<Long, Long> base) {
            this.base = base;
        }
        
        @Override
        public int compare(Long a, Long b) {
            // Both ids must be keys of base, because a missing key gives null and unboxing it
            // throws NullPointerException; sortComponents inserts only keys taken from that same
            // map.
            if (base.get(a) <= base.get(b)) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    
}
