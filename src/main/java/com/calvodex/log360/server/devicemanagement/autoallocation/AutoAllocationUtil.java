/*
 * Keeps device auto-allocation policies and per-product device allocation state in the database,
 * and works out which components a discovered device should go to. Policies live in
 * LOG360DeviceAutoAllocationPolicy. They are tied to components through LOG360AAPolicyVsComponent
 * and to domains, workgroups and OUs through LOG360AAPolicyVsObject. One row is flagged
 * IS_DEFAULT; getDefaultPolicyId reads it and the delete helpers skip it. updatePolicy forks a new
 * policy when asked to edit the default one, and resetPolicy moves components back to the default
 * and deletes the custom policy. checkPolicyForCompId and checkPolicyForWkgId search the preloaded
 * DataObject from getPolicyIdCompIdDataObj, and the counting helpers compare discovered computer
 * tables with LOG360Devices and LOG360DeviceStatus, which addDeviceStatus fills.
 */
package com.calvodex.log360.server.devicemanagement.autoallocation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.log360.server.devicemanagement.DeviceManagementConstants.CategoryType;
import com.calvodex.log360.server.devicemanagement.DeviceManagementConstants.ObjectType;
import com.calvodex.log360.server.devicemanagement.DeviceManagementUtil;
import com.calvodex.log360.server.domain.HostHandler;
import com.calvodex.log360.server.util.Log360Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the logger it keeps no state; each call reads or writes the database directly.
 */
public class AutoAllocationUtil {

	private static final Logger LOGGER = Logger.getLogger(AutoAllocationUtil.class.getName());
	
	/**
	 * Creates an enabled policy row and then points the component's existing mapping row at it.
	 * updatePolicyVSComponent only changes a row that already exists, so for a component with no
	 * mapping row the new policy stays unlinked. Object mappings are written only when
	 * isMappingEnabled is true. Its only caller here is updatePolicy, when the default policy is
	 * being edited, so the default row itself is never changed this way.
	 */
	private static Long addPolicy(long countLimit, long storageLimit,
			JSONObject selectedObjects, Long componentId,
			boolean isMappingEnabled, boolean isDeviceCountEnabled,
			JSONObject isExcludeChild) throws Exception {
		
		LOGGER.log(Level.INFO, "addPolicy::starts for componentId:" + componentId);
		
		DataObject dataObj = CommonUtil.getPersistenceLite()
				.constructDataObject();
		Row r = new Row("LOG360DeviceAutoAllocationPolicy");
		r.set("DEVICE_COUNT_LIMIT", countLimit);
		r.set("COMP_STORAGE_LIMIT", storageLimit);
		r.set("IS_ENABLED", true);
		r.set("IS_DEVICE_COUNT_ENABLED", isDeviceCountEnabled);
		r.set("IS_MAPPING_ENABLED", isMappingEnabled);
		r.set("POLICY_NAME", "-");
		// The JSON object itself is stored. isExcludeChildOU later parses its string form and
		// reads a boolean keyed by domain id, e.g. {"5":true} makes OUs in domain 5 match only
		// exactly.
		r.set("IS_EXCLUDE_CHILD", isExcludeChild);
		dataObj.addRow(r);
		CommonUtil.getPersistenceLite().update(dataObj);
		
		// POLICY_ID is read back from r after the write, so this line depends on the update above
		// having filled in the generated key.
		Long policyId = (Long) r.get("POLICY_ID");
		updatePolicyVSComponent(policyId, componentId);
		// Clears any object mappings already stored under the new id before the optional rewrite
		// below.
		deletePolicyObjectMapping(policyId);

		if (isMappingEnabled) {
			updatePolicyObjectMapping(policyId, selectedObjects);
		}
		
		LOGGER.log(Level.INFO, "addPolicy::ends for componentId:" + componentId);
		return policyId;
	}

	/**
	 * Loads every policy together with its component mapping; the inner join drops policies that
	 * no component uses. Returns null if the query throws, after printing the stack trace.
	 */
	public static DataObject getPolicyObj() {
		DataObject dataObj = null;
		try {

			Table baseTable = Table.getTable("LOG360DeviceAutoAllocationPolicy");
			Table refTable = Table.getTable("LOG360AAPolicyVsComponent");
			SelectQuery joinSq = new SelectQueryImpl(refTable);
			Join join = new Join(refTable, baseTable,
					new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" },
					Join.INNER_JOIN);

			joinSq.addSelectColumn(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "*"));
			joinSq.addSelectColumn(Column.getColumn("LOG360AAPolicyVsComponent", "*"));
			joinSq.addJoin(join);

			dataObj = CommonUtil.getPersistenceLite().get(joinSq);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Returns the count of unallocated Devices
	 *
	 * @param productId
	 * @param categoryType
	 * @param categoryId   -- null if not need to filter by categoryId
	 * @param deviceIds    - null if deviceIds not needed
	 * @param deviceCriteria 
	 * @param excludePrevDelDevices
	 * @throws Exception
	 */
	public static int getUnAllocatedDeviceCount(Long productId, CategoryType categoryType, Long categoryId, Object[] deviceIds, Criteria deviceCriteria, boolean excludePrevDelDevices) throws Exception {
		// The result is the number of discovered computers matching the filters minus the number
		// of LOG360Devices rows holding status 0 or 1 for this product, clamped at zero.
		// categoryId and deviceIds only narrow the second count, through getDeviceCountSQL. Domain
		// computers start from HostHandler's OS-type criteria, workgroup computers from no
		// criteria at all.
		String baseTableName = "LOG360WorkgroupComputerDetails";
    	Criteria cri = null;
		if (CategoryType.DOMAIN.equals(categoryType)) {
	    	baseTableName = "LOG360DomainComputerDetails";
	    	cri = HostHandler.getOSTypeCriteria(productId);
		}
		SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTableName));
		// The discovered-computer query selects only COUNT(*) over the chosen table.
		sql.addSelectColumn(Column.getColumn(null, "*").count());
		
		if(deviceCriteria!=null){
			// Caller criteria are ANDed on top of the OS filter rather than replacing it.
			cri = cri != null ? cri.and(deviceCriteria) : deviceCriteria;
	   	}
    	
    	// The product filter is always applied, so computer rows of other products are never
    	// counted.
    	Criteria prodCri = new Criteria(Column.getColumn(baseTableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
    	cri = cri != null ? cri.and(prodCri) : prodCri;
    	// Status codes 1 and 0 are the ones subtracted; a discovered device whose status row holds
    	// any other code still counts as unallocated.
    	SelectQuery allocSql = getDeviceCountSQL(productId, categoryType, categoryId, deviceIds, null, Arrays.asList(1L, 0L));
    	
    	// With excludePrevDelDevices, both queries left-join LOG360DeletedDevices. Domain
    	// computers are matched to deleted entries on NAME and DNS_NAME, workgroup computers on
    	// NAME and IP address; the discovered-computer query also matches PRODUCT_ID.
    	if(excludePrevDelDevices){
    		if (CategoryType.DOMAIN.equals(categoryType)) {
    			sql.addJoin(new Join(baseTableName, "LOG360DeletedDevices", new String[] {"NAME", "DNS_NAME", "PRODUCT_ID"}, new String[] {"NAME", "DNS_NAME", "PRODUCT_ID"}, Join.LEFT_JOIN));
    			allocSql.addJoin(new Join("LOG360Devices", "LOG360DeletedDevices", new String[] {"DEVICE_NAME", "DNS_NAME"}, new String[] {"NAME", "DNS_NAME"}, Join.LEFT_JOIN));
    			allocSql.addJoin(new Join("LOG360DeletedDevices", "LOG360DomainComputerDetails", new String[] {"NAME"}, new String[] {"NAME"}, Join.LEFT_JOIN));
    			Criteria cri1 = new Criteria(Column.getColumn(baseTableName, "DNS_NAME"), null, QueryConstants.NOT_EQUAL);
    			Criteria statusCri = new Criteria(Column.getColumn("LOG360DeviceStatus", "STATUS_CODE"), new Long[] {0L, 1L}, QueryConstants.IN);
    			cri1 = cri1.and(statusCri.and(new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL)));
    			allocSql.setCriteria(cri1);

    		} else {
    			sql.addJoin(new Join(baseTableName, "LOG360DeletedDevices", new String[] {"NAME", "IPADDRESS", "PRODUCT_ID"}, new String[] {"NAME", "IP_ADDRESS", "PRODUCT_ID"}, Join.LEFT_JOIN));
    			allocSql.addJoin(new Join("LOG360Devices", "LOG360DeletedDevices", new String[] {"DEVICE_NAME", "IPADDRESS"}, new String[] {"NAME", "IP_ADDRESS"}, Join.LEFT_JOIN));
    			allocSql.addJoin(new Join("LOG360DeletedDevices", "LOG360WorkgroupComputerDetails", new String[] {"NAME"}, new String[] {"NAME"}, Join.LEFT_JOIN));
    			Criteria cri1 = new Criteria(Column.getColumn(baseTableName, "WORKGROUP_ID"), null, QueryConstants.NOT_EQUAL);
    			Criteria statusCri = new Criteria(Column.getColumn("LOG360DeviceStatus", "STATUS_CODE"), new Long[] {0L, 1L}, QueryConstants.IN);
    			cri1 = cri1.and(statusCri.and(new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL)));
    			allocSql.setCriteria(cri1);
    		}

    		// delCri keeps only rows with no deleted match (UNIQUE_ID null). It is added to both
    		// queries, so a computer listed in LOG360DeletedDevices drops out of the total and of
    		// the allocated count.
    		Criteria delCri = new Criteria(Column.getColumn("LOG360DeletedDevices", "UNIQUE_ID"), null, QueryConstants.EQUAL);
    		cri = cri != null ? cri.and(delCri) : delCri;

    		allocSql.setCriteria(allocSql.getCriteria().and(delCri));
    	}

    	sql.setCriteria(cri);
		long totalCount = Log360Util.getCount(sql);
		long allocCount = Log360Util.getCount(allocSql);
		long unAllocCount = totalCount - allocCount;
		// Example: 40 discovered and 45 status rows give -5, returned as 0; 40 and 25 give 15.
		unAllocCount = unAllocCount < 0 ? 0 : unAllocCount;
		// Narrowed to int for the return type; a count above Integer.MAX_VALUE would wrap.
		return (int)unAllocCount;
	}

	/**
	 * Returns the list of unallocated Devices in JSON Format
	 *
	 * @param productId
	 * @param categoryType
	 * @param startIndex
	 * @param offSet       -- optional
	 * @param excludePrevDelDevices
	 * @param deviceCriteria
	 * @return
	 * @throws Exception
	 */
	public static String getUnAllocatedDevices(Long productId, CategoryType categoryType, Criteria deviceCriteria,
			int startIndex, int offSet, boolean excludePrevDelDevices) throws Exception {
		// Returns discovered computer rows only. LOG360Devices and LOG360DeviceStatus are not
		// consulted, so devices that already have a status row are listed too. Rows are sorted by
		// NAME and serialized through Do2JsonConverter.
		Criteria cri = null;
		Join join2;
		String baseTableName;
		if (CategoryType.DOMAIN.equals(categoryType)) {
			baseTableName = "LOG360DomainComputerDetails";
			// Domain computers are matched to deleted entries by OBJECT_GUID and product,
			// workgroup computers by name, IP address and product.
			join2 = new Join(baseTableName, "LOG360DeletedDevices",
					new String[] { "OBJECT_GUID", "PRODUCT_ID" },
					new String[] { "OBJECT_GUID", "PRODUCT_ID" }, Join.LEFT_JOIN);
	    	cri = HostHandler.getOSTypeCriteria(productId);
	    	// Rows whose OBJECTROOT_DN matches the Active Directory deleted-objects container
	    	// pattern are always left out on the domain side, whatever excludePrevDelDevices is.
	    	cri = cri.and(new Criteria(Column.getColumn(baseTableName, "OBJECTROOT_DN"), "CN=Deleted Objects,*", QueryConstants.NOT_LIKE));
		} else {
			baseTableName = "LOG360WorkgroupComputerDetails";
			join2 = new Join(baseTableName, "LOG360DeletedDevices",
					new String[] { "NAME", "IPADDRESS", "PRODUCT_ID" },
					new String[] { "NAME", "IP_ADDRESS", "PRODUCT_ID" }, Join.LEFT_JOIN);
		}

		SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTableName));
		// The join is added in both modes; only the UNIQUE_ID filter below depends on
		// excludePrevDelDevices.
		sql.addJoin(join2);

		if (excludePrevDelDevices) {
			Criteria cri2 = new Criteria(Column.getColumn("LOG360DeletedDevices", "UNIQUE_ID"), null, QueryConstants.EQUAL);
			cri = cri != null ? cri.and(cri2) : cri2;
		}

		if (deviceCriteria != null) {
			cri = cri != null ? cri.and(deviceCriteria) : deviceCriteria;
		}

    	Criteria prodCri = new Criteria(Column.getColumn(baseTableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL);
    	cri = cri != null ? cri.and(prodCri) : prodCri;

		sql.setCriteria(cri);
		sql.addSortColumn(new SortColumn(baseTableName, "NAME", true));
		sql.addSelectColumn(Column.getColumn(baseTableName, "*"));
		// A startIndex of -1 turns paging off and returns every match; otherwise offSet is handed
		// to Range as its second argument after startIndex.
		if(startIndex!=-1){
			sql.setRange(new Range(startIndex, offSet));
		}
		// Read through getPersistence rather than the getPersistenceLite handle used by most
		// methods here.
		DataObject discoveredDevicesDO = CommonUtil.getPersistence().get(sql);
		return Do2JsonConverter.getSerializedJsonString(discoveredDevicesDO);
	}

	/**
	 * Moves every component mapped to policyId onto the default policy and then deletes policyId,
	 * in that order, so no mapping row is left pointing at the deleted policy. Returns true when
	 * no exception occurs, including the no-op case where policyId already is the default. A null
	 * policyId throws inside the try and yields false.
	 */
	public static boolean resetPolicy(Long policyId) {
		LOGGER.log(Level.INFO, "resetPolicy::starts for policyId:" + policyId);
		boolean status = false;
		try {
			Long dfPolicyId = getDefaultPolicyId();
			if(!policyId.equals(dfPolicyId)){
				Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "POLICY_ID"), policyId, QueryConstants.EQUAL);
				UpdateQuery uq = new UpdateQueryImpl("LOG360AAPolicyVsComponent");
				uq.setUpdateColumn("POLICY_ID", dfPolicyId);
				uq.setCriteria(cri);
				CommonUtil.getPersistenceLite().update(uq);
				// deletePolicy also refuses IS_DEFAULT rows, a second guard next to the equality
				// check above.
				deletePolicy(policyId);
			}
			else {
				LOGGER.log(Level.INFO, "resetPolicy::policyId:" + policyId	+ " is already default policy");
			}

			status = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			LOGGER.log(Level.INFO, "resetPolicy::ends for policyId:" + policyId);
		}
		return status;
	}

	/**
	 * Reads the product's IS_AUTOMATIC flag. The result is false when no settings row exists or
	 * the read fails; a null stored value fails the unboxing and also ends as false.
	 */
	public static boolean getAutoAllocationStatus(Long productId) {
		boolean status = false;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("LOG360DeviceAllocationSettings"));
			sq.addSelectColumn(Column.getColumn("LOG360DeviceAllocationSettings", "*"));

			Criteria c = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			sq.setCriteria(c);
			DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);

			if(dataObj.isEmpty()){
				return false;
			}
			Row r = dataObj.getFirstRow("LOG360DeviceAllocationSettings");
			status = (Boolean) r.get("IS_AUTOMATIC");
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Preloads, for one product, every policy-to-object row joined to its component mapping and
	 * product component. The product filter on ADSProductComponents drops object rows whose policy
	 * has no component. checkPolicyForCompId and checkPolicyForWkgId search this DataObject in
	 * memory for their object-mapping lookups.
	 */
	public static DataObject getPolicyIdCompIdDataObj(Long productId) throws DataAccessException{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360AAPolicyVsObject"));
		Join join1 = new Join("LOG360AAPolicyVsObject", "LOG360AAPolicyVsComponent", new String[] { "POLICY_ID" }, new String[] { "POLICY_ID" }, Join.LEFT_JOIN);
		Join join2 = new Join("LOG360AAPolicyVsComponent", "ADSProductComponents", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.LEFT_JOIN);
		sql.addSelectColumn(Column.getColumn("LOG360AAPolicyVsObject", "*"));
		sql.addSelectColumn(Column.getColumn("LOG360AAPolicyVsComponent", "*"));
		sql.addSelectColumn(Column.getColumn("ADSProductComponents", "*"));
		
		sql.addJoin(join1);
		sql.addJoin(join2);
		Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		sql.setCriteria(cri);
		return CommonUtil.getPersistenceLite().get(sql);
	}
	
	/**
	 * Returns the components whose policies claim a device. id is compared with OBJECT_ID of rows
	 * of any type except 2, and it is also used as the domain id for the exclude-child flag and
	 * the default-policy lookup. If some row has OBJECT_ID equal to id, those policies' components
	 * plus those of matching OU rows are returned. Otherwise only OU matches count, and when none
	 * match, the default policy's components are the fallback. The list can hold the same
	 * component twice, since only the default-policy merge checks contains. After an exception the
	 * partial list is returned.
	 */
	public static List<Long> checkPolicyForCompId(Long id, String ouName, String type, DataObject dao, Boolean isDistributed, Long prodcutId){
		List<Long> componentIdList = new ArrayList<>();
		try{
			Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_ID"), id, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_TYPE"), 2, QueryConstants.NOT_EQUAL));
			if(dao.getRows("LOG360AAPolicyVsObject", cri).hasNext()){
				Iterator<Row> iter = dao.getRows("LOG360AAPolicyVsObject", cri);
				while (iter.hasNext()) {
					Row r = iter.next();
					long pId = (Long) r.get("POLICY_ID");
					componentIdList.addAll(getCompIdFromPolicyId(pId, isDistributed, prodcutId));
				}
				// OU rows are type 3, and their OBJECT_ID is compared as a string with ouName.
				// This criteria drops the id filter, so every type-3 row in dao is examined.
				cri = new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_TYPE"), 3, QueryConstants.EQUAL);
				iter = dao.getRows("LOG360AAPolicyVsObject", cri);
				while (iter.hasNext()){
					Row r = iter.next();
					String objectOuName =  (String) r.get("OBJECT_ID");
					long pId = (Long) r.get("POLICY_ID");
					// Without exclude-child, an OU row matches when ouName ends with the stored
					// OU, so a device in "OU=Sales,OU=EMEA,DC=corp" matches a stored
					// "OU=EMEA,DC=corp"; with the flag set for this domain, only an equal string
					// matches. isExcludeChildOU runs one query per OU row.
					if(isExcludeChildOU(id, pId) ? ouName.equals(objectOuName) : ouName.endsWith(objectOuName)){
						componentIdList.addAll(getCompIdFromPolicyId(pId, isDistributed, prodcutId));
					}
				}
				long pId = getDefaultPolicyId();
				// isDistributed is unboxed here, so a null value throws and the catch block
				// returns the partial list.
				if(!type.equals("WORKGROUP") && isDistributed) {
					// Default-policy components are limited to those mapped to domain id and, in
					// distributed mode, to components with a CHILD_COMPONENT_ID.
					List compList = getCompIdFromPolicyId(pId, id, isDistributed, prodcutId);
					// The default policy's components are merged in, without duplicates, only when
					// some explicit policy already matched; in this branch the same list is
					// returned either way.
					if(componentIdList.size() > 0) {
						for(int i=0; i < compList.size(); i++){
							if(!componentIdList.contains(compList.get(i))){
								componentIdList.add((Long) compList.get(i));
							}
						}
						return componentIdList;
					}
				}
				return componentIdList;
			}
			else {
				cri = new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_TYPE"), 3, QueryConstants.EQUAL);
				Iterator<Row> iter = dao.getRows("LOG360AAPolicyVsObject", cri);
				while(iter.hasNext()) {
					Row r = iter.next();
					String objectOuName = (String) r.get("OBJECT_ID");
					long pId = (Long) r.get("POLICY_ID");
					if(isExcludeChildOU(id, pId) ? ouName.equals(objectOuName) : ouName.endsWith(objectOuName)){
						componentIdList.addAll(getCompIdFromPolicyId(pId, isDistributed, prodcutId));
					}
				}
				long pId = getDefaultPolicyId();
				if(!type.equals("WORKGROUP") && isDistributed) {
					List compList = getCompIdFromPolicyId(pId, id, isDistributed, prodcutId);
					if(componentIdList.size() > 0) {
						for (int i = 0; i < compList.size(); i++) {
							if (!componentIdList.contains(compList.get(i))) {
								componentIdList.add((Long) compList.get(i));
							}
						}
					}
				}
				// When nothing matched, domain devices get the default policy's components mapped
				// to id, and any other type gets all of the default policy's components for the
				// product.
				if(componentIdList.size() > 0){
					return componentIdList;
				}
				else if(type.equals("DOMAIN")) {
					return getCompIdFromPolicyId(pId, id, isDistributed, prodcutId);
				}
				else {
					return getCompIdFromPolicyId(pId, isDistributed, prodcutId);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return componentIdList;
	}
	
	/**
	 * Returns true when dao holds a type-2 row whose OBJECT_ID equals wkgId, whichever policy owns
	 * it, or when the first policy mapped to compId is the default one. Otherwise it returns
	 * false, and it also returns false after any exception, which is logged.
	 */
	public static boolean checkPolicyForWkgId(Long wkgId, DataObject dao, Long compId, Long productId) {
		try{
			Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_TYPE"), 2, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_ID"), wkgId, QueryConstants.EQUAL));
			if(dao.getRows("LOG360AAPolicyVsObject", cri).hasNext()) {
				return true;
			}
			else {
				List<Long> policyIds = getPolicyIds(compId);
				// Only the first mapping row is checked. getPolicyIds returns rows in DataObject
				// order, so a component with several mappings is judged by whichever comes first.
				if(!policyIds.isEmpty() && policyIds.get(0).equals(getDefaultPolicyId())) {
					return true;
				}
				else {
					return false;
				}
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.INFO, "checkPolicyForWkgId exception " + e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Saves edits to a policy. Editing the default policy never changes the default row: a new
	 * policy is created with the given settings, the component is repointed to it and the new id
	 * is returned. Any other policy is updated in place and its object mappings are replaced.
	 * Returns null if anything throws, including when policyId has no row.
	 */
	public static Long updatePolicy(long policyId, long countLimit, long storageLimit,
			JSONObject selectedObjects, Long componentId, boolean isMappingEnabled, boolean isDeviceCountEnabled,
			JSONObject isExcludeChild){
		
		LOGGER.log(Level.INFO, "updatePolicy::starts for policyId:" + policyId);
		
		Long retPolicyId = policyId;

		try{
			// Compares the primitive policyId with the unboxed default id, so the check is
			// numeric. getDefaultPolicyId fails when no default row exists, which sends the call
			// to the catch block.
			if(policyId == getDefaultPolicyId()){
				LOGGER.log(Level.INFO, "updatePolicy::creating new policy, since this is the default policy");
				
				retPolicyId = addPolicy(countLimit, storageLimit, selectedObjects, componentId, isMappingEnabled, isDeviceCountEnabled, isExcludeChild);
				
			}
			else{
				SelectQuery sq = new SelectQueryImpl(Table.getTable("LOG360DeviceAutoAllocationPolicy"));
				sq.addSelectColumn(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "*"));

				Criteria c = new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy",
						"POLICY_ID"), policyId, QueryConstants.EQUAL, false);
				sq.setCriteria(c);
				DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);

				Row r = dataObj.getFirstRow("LOG360DeviceAutoAllocationPolicy");
				r.set("DEVICE_COUNT_LIMIT", countLimit);
				r.set("COMP_STORAGE_LIMIT", storageLimit);
				r.set("IS_DEVICE_COUNT_ENABLED", isDeviceCountEnabled);
				r.set("IS_MAPPING_ENABLED", isMappingEnabled);
				r.set("IS_EXCLUDE_CHILD", isExcludeChild);
				dataObj.updateRow(r);
				// The mapping delete and the optional rewrite each commit on their own, before the
				// policy row itself is written by the update below.
				deletePolicyObjectMapping(policyId);

				if(isMappingEnabled){
					updatePolicyObjectMapping(policyId, selectedObjects);
				}
				CommonUtil.getPersistenceLite().update(dataObj);
			}

		}
		catch(Exception e){
			e.printStackTrace();
			retPolicyId = null;
		}
		finally{
			LOGGER.log(Level.INFO, "updatePolicy::ends for policyId:" + policyId);
		}
		return retPolicyId;
	}

	/**
	 * Deletes the policy only when it is not the default, so passing the default id removes
	 * nothing and raises no error.
	 */
	private static void deletePolicy(Long policyId) throws DataAccessException {
		LOGGER.log(Level.INFO, "deletePolicy::starts for policyId:" + policyId);
		Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "IS_DEFAULT"), false, QueryConstants.EQUAL));
		CommonUtil.getPersistenceLite().delete(cri);
		LOGGER.log(Level.INFO, "deletePolicy::ends for policyId:" + policyId);
	}

	/**
	 * Removes every object mapping of the policy, so selections from before an edit do not survive
	 * the rewrite that follows.
	 */
	private static void deletePolicyObjectMapping(long policyId) throws DataAccessException {
		LOGGER.log(Level.INFO, "deletePolicyObjectMapping::starts for policyId:" + policyId);
		Criteria c = new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "POLICY_ID"), policyId,
				QueryConstants.EQUAL);
		CommonUtil.getPersistenceLite().delete(c);
		LOGGER.log(Level.INFO, "deletePolicyObjectMapping::ends for policyId:" + policyId);
	}

	/**
	 * selectedObjects maps a type name to an array of ids, except "OU", which maps each domain id
	 * to an array of OU values; removeDomainIdsIfOUPresent modifies it in place. For
	 * {"DOMAIN":[5,7],"OU":{"5":["OU=A,DC=x"]}}, the DOMAIN array becomes [7] and two rows are
	 * written: "7" with the DOMAIN type code and "OU=A,DC=x" with the OU type code. All rows go
	 * out in one update.
	 */
	private static void updatePolicyObjectMapping(long policyId, JSONObject selectedObjects) throws DataAccessException, JSONException {
		LOGGER.log(Level.INFO, "updatePolicyObjectMapping::starts for policyId:" + policyId);
		DataObject dataObj = new WritableDataObject();
		removeDomainIdsIfOUPresent(selectedObjects);
		Iterator<String> iter = selectedObjects.keys();
		while (iter.hasNext()) {
			String type = iter.next();
			if(type.equals("OU")){
				JSONObject ouJson = selectedObjects.getJSONObject(type);
				Iterator<String> iter2 = ouJson.keys();
				while (iter2.hasNext()) {
					setPolicyObjectRows(dataObj, policyId, type, ouJson.getJSONArray(iter2.next()));
				}
			}
			else{
				// A non-OU key whose value is not an array makes getJSONArray throw, which aborts
				// before anything is written.
				setPolicyObjectRows(dataObj, policyId, type, selectedObjects.getJSONArray(type));
			}
		}
		CommonUtil.getPersistenceLite().update(dataObj);
		LOGGER.log(Level.INFO, "updatePolicyObjectMapping::ends for policyId:" + policyId);
	}

	/**
	 * Adds one row per array element and stores OBJECT_ID as the element's string form, so later
	 * lookups such as removePolicyObjectMappingsForDomainAndOUs compare ids as strings. A null
	 * array adds nothing.
	 */
	private static void setPolicyObjectRows(DataObject dataObj, Long policyId, String type, JSONArray valueArr) throws JSONException, DataAccessException {
		if (valueArr != null) {
			for (int i = 0; i < valueArr.length(); i++) {
				Row r = new Row("LOG360AAPolicyVsObject");
				r.set("POLICY_ID", policyId);
				r.set("OBJECT_ID", valueArr.get(i).toString());
				r.set("OBJECT_TYPE", ObjectType.getObjectType(type));
				dataObj.addRow(r);
			}
		}
	}

	/**
	 * Drops from DOMAIN every domain id that also appears as a key of the OU object, so a domain
	 * with specific OUs chosen is stored through those OUs only. With no OU entries the input is
	 * untouched; with OU entries but no DOMAIN array, DOMAIN is set to an empty array.
	 */
	private static void removeDomainIdsIfOUPresent(JSONObject selectedObjects) throws JSONException {
		JSONObject ouJson = selectedObjects.optJSONObject("OU");
		if (ouJson != null && ouJson.length() > 0) {
			JSONArray domainIdArr = selectedObjects.optJSONArray("DOMAIN");
			domainIdArr = domainIdArr == null ? new JSONArray() : domainIdArr;
			JSONArray keys = ouJson.names();
			JSONArray newDomainIds = new JSONArray();
			for (int i = 0; i < domainIdArr.length(); i++) {
				Object domainId = domainIdArr.get(i);
				// The OU keys are strings and the id is passed in string form, so numeric ids and
				// keys are compared as text.
				if (!JSONUtil.hasObject(keys, domainId.toString())) {
					newDomainIds.put(domainId);
				}
			}
			selectedObjects.put("DOMAIN", newDomainIds);
		}
	}

	/**
	 * Repoints the first mapping row of the component to policyId. When the component has no
	 * mapping row, nothing is inserted and the call returns silently.
	 */
	private static void updatePolicyVSComponent(long policyId, long componentId) throws DataAccessException {
		LOGGER.log(Level.INFO, "updatePolicyVSComponent::starts for policyId:" + policyId + " | componentId:" + componentId);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LOG360AAPolicyVsComponent"));
		sq.addSelectColumn(Column.getColumn("LOG360AAPolicyVsComponent", "*"));

		Criteria c = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "COMPONENT_ID"), componentId,QueryConstants.EQUAL,false);
		sq.setCriteria(c);
		DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);

		if (!dataObj.isEmpty()) {
			Row r = dataObj.getFirstRow("LOG360AAPolicyVsComponent");
			r.set("POLICY_ID", policyId);
			dataObj.updateRow(r);
			CommonUtil.getPersistenceLite().update(dataObj);
		}
		LOGGER.log(Level.INFO, "updatePolicyVSComponent::ends for policyId:" + policyId);
	}

	/**
	 * Returns the stored DEVICE_COUNT of the component, or 0 when the component has no row or the
	 * read fails.
	 */
	public static int getDeviceCount(long componentId) {
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360ComponentsDetails"));
			sql.addSelectColumn(Column.getColumn(null, "*"));
			Criteria c = new Criteria(Column.getColumn("LOG360ComponentsDetails", "COMPONENT_ID"), componentId, QueryConstants.EQUAL, false);
			sql.setCriteria(c);
			DataObject dao = CommonUtil.getPersistenceLite().get(sql);
			if (dao.isEmpty()) {
				return 0;
			}
			Row r = dao.getFirstRow("LOG360ComponentsDetails");
			// A null DEVICE_COUNT throws on intValue and also ends as 0.
			return ((Long) r.get("DEVICE_COUNT")).intValue();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		return 0;
	}

	/**
	 * Prefers the live TOTAL_DEVICE_COUNT from countObj, which is keyed by original component id,
	 * so componentId is first mapped to that id. Any miss (no mapping, no entry for the id, no
	 * DETAILS) or any exception falls back to the stored count, which setDeviceCountForComponents
	 * fills from WINDOWS_DEVICE_COUNT instead.
	 */
	public static int getDeviceCount(JSONObject countObj, long componentId, long productId) {
		try {
		Map<Long, Long> idMap = DeviceManagementUtil.getCompIdVsOrigCompIdMap(productId);
		Long originId = idMap.get(componentId);
		if (originId != null) {
			JSONObject component = countObj.getJSONObject(originId.toString());
			if (component.has("DETAILS")) {
				JSONObject details = component.getJSONObject("DETAILS");
				return details.getInt("TOTAL_DEVICE_COUNT");
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getDeviceCount(componentId);
	}

	/**
	 * Instantiates the class through its public no-argument constructor; a class that does not
	 * implement AutoAllocationInterface fails the cast with ClassCastException.
	 */
	public static AutoAllocationInterface getAAInstance(String className) throws Exception {
		return (AutoAllocationInterface) Class.forName(className).getConstructor().newInstance();
	}

	/**
	 * Returns null when the product has no handler class configured.
	 */
	public static AutoAllocationInterface getAAInstance(Long productId) throws Exception {
		String className = getAutoAllocHandlerClassName(productId);
		if (className != null) {
			return getAAInstance(className);
		}
		return null;
	}

	/**
	 * Reads HANDLER_CLASS from the product's settings row through the cached persistence handle;
	 * the result is null when no row is found.
	 */
	private static String getAutoAllocHandlerClassName(Long productId) throws DataAccessException {
		String className = null;
		Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAllocationSettings", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		DataObject dao = CommonUtil.getCachedPersistence().get("LOG360DeviceAllocationSettings", cri);
		Row row = dao.getFirstRow("LOG360DeviceAllocationSettings");
		if (row != null) {
			className = (String) row.get("HANDLER_CLASS");
		}
		return className;
	}
	
	
	/**
	 * Bulk form of deletePolicy: default policies in the list are skipped by the IS_DEFAULT
	 * filter, and the rest are deleted in one call.
	 */
	public static void removePolicies(List<Long> policyIds) throws DataAccessException {
		LOGGER.log(Level.INFO, "removePolicies::starts for policyIds:" + policyIds);
		Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "POLICY_ID"), policyIds.toArray(new Long[0]), QueryConstants.IN); 
		cri = cri.and(new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "IS_DEFAULT"), false, QueryConstants.EQUAL));
		CommonUtil.getPersistenceLite().delete(cri);
		LOGGER.log(Level.INFO, "removePolicies::ends");
	}

	/**
	 * Lists the policy ids mapped to the component in DataObject row order; the list is empty when
	 * there are none.
	 */
	public static List<Long> getPolicyIds(Long componentId) throws DataAccessException {
		List<Long> retList = new ArrayList<Long>();
		Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		DataObject dao = CommonUtil.getPersistenceLite().get("LOG360AAPolicyVsComponent", cri);
		if(!dao.isEmpty()){
			Iterator<Row> iter = dao.getRows("LOG360AAPolicyVsComponent");
			while(iter.hasNext()){
				Row row = iter.next();
				retList.add((Long)row.get("POLICY_ID"));
			}
		}
		return retList;
	}
	
	/**
	 * Gives a component the default policy only if it has no mapping yet, so repeated calls never
	 * add a second row. Failures are printed and swallowed.
	 */
	public static void addDefaultPolicyToComponent(Long componentId) {
		LOGGER.log(Level.INFO, "addDefaultPolicyToComponent::starts for componentId:" + componentId);
		try{
			Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistenceLite().get("LOG360AAPolicyVsComponent", cri);
			if(dao.isEmpty()){
				Long policyId = getDefaultPolicyId();
				Row row = new Row("LOG360AAPolicyVsComponent");
				row.set("POLICY_ID", policyId);
				row.set("COMPONENT_ID", componentId);
				row.set("IS_ENABLED", true);
				dao.addRow(row);
				CommonUtil.getPersistenceLite().add(dao);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		LOGGER.log(Level.INFO, "addDefaultPolicyToComponent::ends");
	}

	/**
	 * Expects a row flagged IS_DEFAULT. With several, the first one returned is used; with none,
	 * the call fails.
	 */
	public static Long getDefaultPolicyId() throws DataAccessException {
		Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "IS_DEFAULT"), true, QueryConstants.EQUAL);
		DataObject dao = CommonUtil.getPersistenceLite().get("LOG360DeviceAutoAllocationPolicy", cri);
		Row row = dao.getFirstRow("LOG360DeviceAutoAllocationPolicy");
		return (Long)row.get("POLICY_ID");
	}

	/**
	 * Builds one page of the policy list for a product: one JSON entry per policy and component
	 * pair, plus the total count and product name. When the product has child components only
	 * non-parent components are listed, otherwise only parent ones. An exception leaves the result
	 * with whatever was put so far, possibly nothing.
	 */
	public static JSONObject getPolicies(Long productId, Integer startIdx, Integer limit, String searchText) {
		JSONObject retJson = new JSONObject();
		try {
			JSONArray objList = new JSONArray();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DeviceAutoAllocationPolicy"));
			sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("LOG360DeviceAutoAllocationPolicy", new String[] {"POLICY_ID", "DEVICE_COUNT_LIMIT", "IS_MAPPING_ENABLED", "IS_DEFAULT", "IS_DEVICE_COUNT_ENABLED"}));
			sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("LOG360AAPolicyVsComponent", new String[] {"POLICY_ID", "COMPONENT_ID"}));
			sql.addSelectColumns(DBUtil.getSelectColumnListWithAlias("ADSProductComponents", new String[] {"COMPONENT_ID", "PRODUCT_ID", "DISPLAY_NAME", "CHILD_COMPONENT_ID", "IS_PARENT_COMPONENT"}));
			
			Join join1 = new Join("LOG360DeviceAutoAllocationPolicy", "LOG360AAPolicyVsComponent", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN);
			Join join2 = new Join("LOG360AAPolicyVsComponent", "ADSProductComponents", new String[] {"COMPONENT_ID"}, new String[] {"COMPONENT_ID"}, Join.INNER_JOIN);
			sql.addJoin(join1);
			sql.addJoin(join2);

			boolean hasChildComponents = DeviceManagementUtil.hasChildComponents(productId);
			
			Criteria cri = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId,QueryConstants.EQUAL);
			// IS_PARENT_COMPONENT must equal the negation of hasChildComponents: true when the
			// product has no child components, false when it has them.
			cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "IS_PARENT_COMPONENT"), !hasChildComponents, QueryConstants.EQUAL));
			if(searchText!=null && !searchText.trim().equals("")){
				cri = cri.and(new Criteria(Column.getColumn("ADSProductComponents", "DISPLAY_NAME"), searchText,  QueryConstants.CONTAINS, false));
			}
			sql.setCriteria(cri);

			// The total is taken before sorting and paging, so it counts every matching pair, not
			// just the page.
			long totalCount = Log360Util.getTotalCountFromQuery(sql);
			sql.addSortColumn(new SortColumn(Column.getColumn("ADSProductComponents", "DISPLAY_NAME"), true));
			
			// Paging applies only when both startIdx and limit are given.
			if(startIdx!=null && limit!=null){
				sql.setRange(new Range(startIdx, limit));
			}
			DataObject dao = CommonUtil.getPersistenceLite().get(sql);

			if (!dao.isEmpty()) {
				// Mapping rows for all policies on the page are loaded in one query and then
				// filtered in memory per policy.
				DataObject objectDO = getPolicyVSObjectDO(dao);
				Iterator<Row> iter = dao.getRows("LOG360DeviceAutoAllocationPolicy");
				while(iter.hasNext()){
					Row row = iter.next();
					long policyId = (Long)row.get("POLICY_ID");
					boolean isMappingEnabled = (Boolean)row.get("IS_MAPPING_ENABLED");
					String notConfiguredText = I18N.getInstance().getBundle().getString("ads.common.text.not_configured");
					Criteria compCri = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "POLICY_ID"), policyId, QueryConstants.EQUAL);
					Iterator<Row> compIter = dao.getRows("LOG360AAPolicyVsComponent", compCri);
					while(compIter.hasNext()){
						Row compRow = compIter.next();
						Long componentId = (Long)compRow.get("COMPONENT_ID");
						JSONObject policy = new JSONObject();
						policy.put("LOG360DeviceAutoAllocationPolicy_POLICY_ID", policyId);
						// When the device-count limit is switched off, the not-configured text is
						// shown instead of the number.
						policy.put("LOG360DeviceAutoAllocationPolicy_DEVICE_COUNT_LIMIT", !((Boolean)row.get("IS_DEVICE_COUNT_ENABLED")) ? notConfiguredText : row.get("DEVICE_COUNT_LIMIT"));
						Criteria compDetailsCri = new Criteria(Column.getColumn("ADSProductComponents", "COMPONENT_ID"), compRow.get("COMPONENT_ID"), QueryConstants.EQUAL);
						Row compDetailsRow = dao.getRow("ADSProductComponents", compDetailsCri);
						String wkgNames = notConfiguredText;
						String domainNames = notConfiguredText;
						if(isMappingEnabled){
							// Names are built only from selected entries (onlySelected true).
							// IS_DEFAULT marks every object as enabled for the default policy, and
							// the component's CHILD_COMPONENT_ID narrows the workgroups.
							JSONObject objectNamesJson = getObjectNames(getObjects(objectDO, policyId, productId, componentId, (Long)compDetailsRow.get("CHILD_COMPONENT_ID"), true, (Boolean)row.get("IS_DEFAULT")));
							wkgNames = (String)objectNamesJson.get("WORKGROUP");
							domainNames = (String)objectNamesJson.get("DOMAIN");
						}
						policy.put("ADSProductComponents_NAME", compDetailsRow.get("DISPLAY_NAME"));
						policy.put("ADSProductComponents_COMPONENT_ID", componentId);
						policy.put("LOG360DeviceAutoAllocationPolicy_DEVICE_TYPES", "Windows");
						policy.put("LOG360WorkgroupConfiguration_WORKGROUP_NAME", wkgNames);
						policy.put("LOG360ComponentDomainMapping_DOMAIN_NAME", domainNames);
						objList.put(policy);
					}
				}
			}
			retJson.put("POLICY_LIST", objList);
			retJson.put("TOTAL_COUNT", totalCount);
			retJson.put("PRODUCT_NAME",CommonUtil.getProductName(productId.toString()));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retJson;
	}

	/**
	 * Loads policies with their object mappings and component mappings, restricted to the policy
	 * ids present in policyDO. If getValuesFromDO returns null, no criteria is set and every
	 * policy is loaded. The inner join to component mappings drops policies that no component
	 * uses.
	 */
	private static DataObject getPolicyVSObjectDO(DataObject policyDO) throws DataAccessException {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DeviceAutoAllocationPolicy"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        sql.addJoin(new Join("LOG360DeviceAutoAllocationPolicy", "LOG360AAPolicyVsObject", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("LOG360DeviceAutoAllocationPolicy", "LOG360AAPolicyVsComponent", new String[] {"POLICY_ID"}, new String[] {"POLICY_ID"}, Join.INNER_JOIN));

        Object[] policyIds = DBUtil.getValuesFromDO(policyDO, "LOG360DeviceAutoAllocationPolicy", "POLICY_ID");
        if(policyIds!=null){
        	sql.setCriteria(new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "POLICY_ID"), policyIds, QueryConstants.IN));
        }

		return CommonUtil.getPersistenceLite().get(sql);
	}

	/**
	 * Returns one policy's settings and its objects for editing; the JSON is empty when the policy
	 * does not exist or anything fails.
	 */
	public static JSONObject getPolicyDetails(Long productId, Long policyId, Long componentId) {
		JSONObject retJson = new JSONObject();
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DeviceAutoAllocationPolicy"));
			sql.addSelectColumn(Column.getColumn(null, "*"));
			Join join = new Join("LOG360DeviceAutoAllocationPolicy", "LOG360AAPolicyVsObject", new String[]{"POLICY_ID"},
					new String[]{"POLICY_ID"}, Join.LEFT_JOIN);
			sql.addJoin(join);
			Criteria cri = new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			sql.setCriteria(cri);
			
			DataObject dao = CommonUtil.getPersistenceLite().get(sql);
			
			Row row = dao.getFirstRow("LOG360DeviceAutoAllocationPolicy");
			if (row != null){
				Long pId = (Long) row.get("POLICY_ID");
				Long origCompId = DeviceManagementUtil.getOrigCompId(componentId);
				retJson.put("POLICY_ID", pId);
				retJson.put("IS_DEVICE_COUNT_ENABLED", row.get("IS_DEVICE_COUNT_ENABLED"));
				retJson.put("IS_MAPPING_ENABLED", row.get("IS_MAPPING_ENABLED"));
				retJson.put("DEVICE_COUNT_LIMIT", row.get("DEVICE_COUNT_LIMIT"));
				retJson.put("IS_DEFAULT", row.get("IS_DEFAULT"));
				// onlySelected is false, so every domain and workgroup is listed with an
				// IS_ENABLED flag. This dao holds no component-mapping rows, so getObjects relies
				// on the componentId passed in.
				retJson.put("OBJECT_LIST", getObjects(dao, pId, productId, componentId, origCompId, false, (Boolean)row.get("IS_DEFAULT")));
				retJson.put("IS_EXCLUDE_CHILD", row.get("IS_EXCLUDE_CHILD"));
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retJson;
	}

	/**
	 * Builds a JSON object keyed by object type. Workgroup and OU entries are computed first, and
	 * DOMAIN last, because setDomainIdListFromOUs reads the OU entry already put into retJson and
	 * adds the domains of selected OUs to the domain ids. A type with no handler here gets an
	 * empty object.
	 */
	private static JSONObject getObjects(DataObject dao, Long policyId, Long productId, Long componentId, Long origCompId, boolean onlySelected, boolean canEnableForDefaultPolicy) throws DataAccessException, JSONException {
		JSONObject retJson = new JSONObject();
		Map<String, ArrayList<String>> idMap = getObjectTypeVsIdList(dao, policyId, null);
		if (idMap.isEmpty()) {
			return retJson;
		}

		// With no componentId, the component is taken from a mapping row of this policy in dao, if
		// dao carries such rows.
		if(componentId==null){
			Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "POLICY_ID"), policyId, QueryConstants.EQUAL);
			Row row =  dao.getRow("LOG360AAPolicyVsComponent", cri);
			if(row!=null){
				componentId = (Long)row.get("COMPONENT_ID");
			}
		}

		for (Map.Entry<String, ArrayList<String>> entry : idMap.entrySet()) {
			String type = entry.getKey();
			JSONObject objDetailsJson = new JSONObject();
			if (type.equalsIgnoreCase("WORKGROUP")) {
				objDetailsJson = getWorkgroupDetails(productId, origCompId, entry.getValue(), onlySelected, canEnableForDefaultPolicy);
			} else if (type.equalsIgnoreCase("OU")) {
				objDetailsJson = getOUDetails(productId, entry.getValue());
			}
			retJson.put(type, objDetailsJson);
		}
		// Example: an OU selected in domain 4 adds "4", so domain 4 shows as selected even if only
		// its OU was chosen.
		retJson.put("DOMAIN", getComponentDomainDetails(componentId, setDomainIdListFromOUs(retJson, idMap.get("DOMAIN")), onlySelected, canEnableForDefaultPolicy));
		return retJson;
	}

	/**
	 * Adds the DOMAIN_ID of each selected OU to idList and returns that same list, the one held in
	 * the id map. Duplicates in idList do no harm, since getComponentDomainDetails only tests
	 * contains. Throws JSONException when retJson has no OU entry.
	 */
	private static List<String> setDomainIdListFromOUs(JSONObject objDetailsJson, List<String> idList) throws JSONException {
		JSONArray ouList = objDetailsJson.getJSONObject("OU").optJSONArray("OU_LIST");
		if (ouList != null && ouList.length() > 0) {
			HashSet<String> idSet = new HashSet<String>();
			for (int i = 0; i < ouList.length(); i++) {
				idSet.add(ouList.getJSONObject(i).get("DOMAIN_ID").toString());
			}
			idList.addAll(idSet);
		}
		return idList;
	}

	/**
	 * Groups the policy's object ids by type name. DOMAIN, WORKGROUP and OU are always present,
	 * even when empty, so callers can use get on them without null checks; a type name outside
	 * these three gets its own list.
	 */
	private static Map<String, ArrayList<String>> getObjectTypeVsIdList(DataObject dao, Long policyId, Integer type) throws DataAccessException {
		Map<String, ArrayList<String>> idMap = new HashMap<String, ArrayList<String>>();
		Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "POLICY_ID"), policyId, QueryConstants.EQUAL);
		if (type != null) {
			cri = cri.and(new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_TYPE"), type, QueryConstants.EQUAL));
		}
		idMap.put("DOMAIN", new ArrayList<String>());
		idMap.put("WORKGROUP", new ArrayList<String>());
		idMap.put("OU", new ArrayList<String>());
		Iterator<Row> iter = dao.getRows("LOG360AAPolicyVsObject", cri);
		while (iter.hasNext()) {
			Row row = iter.next();
			// OBJECT_TYPE is cast to Integer, so the column must hold an integer value.
			String objType = ObjectType.getObjectType(((Integer)row.get("OBJECT_TYPE")).intValue());
			ArrayList<String> idList = idMap.get(objType);
			idList = idList == null ? new ArrayList<String>() : idList;
			idList.add(row.get("OBJECT_ID").toString());
			idMap.put(objType, idList);
		}
		return idMap;
	}

	/**
	 * Lists the domains of a component with IS_ENABLED flags. A parent component without domain
	 * mappings falls back to every configured domain. With onlySelected, unselected domains are
	 * left out, and ALL_SELECTED is true when all of them remain, e.g. 3 of 3. DOMAIN_LIST is
	 * omitted when empty unless the policy is the default, and an empty object comes back when
	 * there are no domains.
	 */
	private static JSONObject getComponentDomainDetails(Long componentId, List<String> idList, boolean onlySelected, boolean canEnableForDefaultPolicy) throws DataAccessException, JSONException {
		JSONObject retJson = new JSONObject();
		String tableName = "LOG360ComponentDomainMapping";
		Criteria cri = new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		DataObject dao = CommonUtil.getPersistenceLite().get("LOG360ComponentDomainMapping", cri);
		if (dao.isEmpty() && DeviceManagementUtil.isParentComponent(componentId)) {
			tableName = "ADSDomainConfiguration";
			dao = CommonUtil.getPersistenceLite().get(tableName, (Criteria) null);
		}
		if (!dao.isEmpty()) {
			JSONArray jarr = new JSONArray();
			Iterator<Row> iter = dao.getRows(tableName);
			while (iter.hasNext()) {
				Row row = iter.next();
				boolean isPresent = idList.contains(row.get("DOMAIN_ID").toString());
				if (onlySelected && !isPresent) {
					continue;
        		}
				JSONObject details = new JSONObject();
				details.put("DOMAIN_ID", row.get("DOMAIN_ID"));
				details.put("NAME", row.get("DOMAIN_NAME"));
				details.put("IS_ENABLED", canEnableForDefaultPolicy || isPresent);
				jarr.put(details);
			}
			if (jarr.length() > 0 || canEnableForDefaultPolicy) {
				retJson.put("DOMAIN_LIST", jarr);
			}
			retJson.put("ALL_SELECTED", jarr.length() == dao.size(tableName) || canEnableForDefaultPolicy);
		}
		return retJson;
	}

	/**
	 * Lists the product's workgroups, narrowed to origCompId when both are given. With
	 * onlySelected, only selected workgroups are returned, under WORKGROUP_ID and NAME, which
	 * getObjectNames reads. Otherwise every workgroup comes back under ID, DISPLAY_NAME and
	 * IS_ENABLED, with selected ids in SELECTED_ID. The object is empty when there are no
	 * workgroups.
	 */
	private static JSONObject getWorkgroupDetails(Long productId, Long origCompId, List<String> idList, boolean onlySelected, boolean canEnableForDefaultPolicy)
			throws DataAccessException, JSONException {
		JSONObject retJson = new JSONObject();
		Criteria cri = null;
		if(productId!=null){
			cri = new Criteria(Column.getColumn("LOG360WorkgroupConfiguration", "PRODUCT_ID"), productId,
					QueryConstants.EQUAL);
		}
		// origCompId is ignored when productId is null, and with both null every workgroup row is
		// read.
		if(origCompId!=null && cri!=null){
			cri = cri.and(new Criteria(Column.getColumn("LOG360WorkgroupConfiguration", "CHILD_COMPONENT_ID"), origCompId,
					QueryConstants.EQUAL));
		}
		DataObject dao = CommonUtil.getPersistenceLite().get("LOG360WorkgroupConfiguration", cri);
		if (!dao.isEmpty()) {
			JSONArray selectedIdList = new JSONArray();
			JSONArray jarr = new JSONArray();
			Iterator<Row> iter = dao.getRows("LOG360WorkgroupConfiguration");
			while (iter.hasNext()) {
				Row row = iter.next();
				Long id = (Long) row.get("WORKGROUP_ID");
				JSONObject wkg = new JSONObject();
				boolean isPresent = idList.contains(id.toString());
				if (onlySelected) {
		        	if (isPresent) {
		        		wkg.put("WORKGROUP_ID", id);
		        		wkg.put("NAME", row.get("WORKGROUP_NAME"));
		        		jarr.put(wkg);
		        	}
					continue;
				}
				wkg.put("ID", id.toString());
				wkg.put("DISPLAY_NAME", row.get("WORKGROUP_NAME"));
				wkg.put("IS_ENABLED", canEnableForDefaultPolicy || isPresent);
				jarr.put(wkg);
				if (isPresent) {
					selectedIdList.put(id);
				}
			}
			retJson.put("ALL_SELECTED", jarr.length() == dao.size("LOG360WorkgroupConfiguration") || canEnableForDefaultPolicy);
			retJson.put("WORKGROUP_LIST", jarr);
			retJson.put("SELECTED_ID", selectedIdList);
		}
		return retJson;
	}

	/**
	 * Looks up a device's workgroup by its name and IP address. If several rows match, the last
	 * one iterated wins; an empty object means no match.
	 */
	public static JSONObject getWorkgroupDetails(String deviceName, String ipAddress) throws DataAccessException, JSONException {
		JSONObject retJson = new JSONObject();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360WorkgroupConfiguration"));
		sql.addSelectColumns(DBUtil.getSelectColumnList("LOG360WorkgroupConfiguration", new String[] {"WORKGROUP_ID", "WORKGROUP_NAME"}));
		sql.addSelectColumns(DBUtil.getSelectColumnList("LOG360WorkgroupComputerDetails", new String[] {"NAME", "IPADDRESS", "WORKGROUP_ID"}));
		sql.addJoin(new Join("LOG360WorkgroupConfiguration", "LOG360WorkgroupComputerDetails", new String[] {"WORKGROUP_ID"}, new String[] {"WORKGROUP_ID"}, Join.INNER_JOIN));
		Criteria cri = new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "NAME"), deviceName, QueryConstants.EQUAL, false);
		sql.setCriteria(cri.and(new Criteria(Column.getColumn("LOG360WorkgroupComputerDetails", "IPADDRESS"), ipAddress, QueryConstants.EQUAL, false)));
		DataObject dao = CommonUtil.getPersistenceLite().get(sql);
		if (!dao.isEmpty()) {
			Iterator<Row> iter = dao.getRows("LOG360WorkgroupConfiguration");
			while (iter.hasNext()) {
				Row row = iter.next();
				retJson.put("WORKGROUP_ID", row.get("WORKGROUP_ID"));
				retJson.put("WORKGROUP_NAME", row.get("WORKGROUP_NAME"));
			}
		}
		return retJson;
	}

	/**
	 * PRESENT_DOMAIN_IDS gathers the domain of every OU of the product, selected or not. OU_LIST
	 * keeps only OUs whose distinguished name is in idList, since OU selections are stored by
	 * distinguished name.
	 */
	private static JSONObject getOUDetails(Long productId, List<String> idList) throws DataAccessException, JSONException {
		JSONObject retJson = new JSONObject();
		Criteria cri = new Criteria(Column.getColumn("LOG360OuContainerGeneralDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		DataObject dao = CommonUtil.getPersistenceLite().get("LOG360OuContainerGeneralDetails", cri);
		if (!dao.isEmpty()) {
			JSONArray jarr = new JSONArray();
			Set<Long> presentDomainId = new HashSet<Long>();
			Iterator<Row> iter = dao.getRows("LOG360OuContainerGeneralDetails");
			while (iter.hasNext()) {
				Row row = iter.next();
				presentDomainId.add((Long) row.get("DOMAIN_ID"));
				if (!idList.contains(row.get("DISTINGUISHEDNAME").toString())) {
					continue;
				}
				JSONObject details = new JSONObject();
				details.put("NAME", row.get("NAME"));
				details.put("DOMAIN_ID", row.get("DOMAIN_ID"));
				details.put("DISTINGUISHEDNAME", row.get("DISTINGUISHEDNAME"));
				jarr.put(details);
			}
			retJson.put("PRESENT_DOMAIN_IDS", new JSONArray(presentDomainId));
			retJson.put("OU_LIST", jarr);
		}
		return retJson;
	}

	/**
	 * Turns each type's details into display text. Names come from every array whose key ends in
	 * "_list", joined with ", ", so DOMAIN_LIST names A and B give "A, B". ALL_SELECTED replaces
	 * that with the select-all text, and no names gives the not-configured text. Only entries with
	 * a NAME key count. A failure returns the types finished so far.
	 */
	private static JSONObject getObjectNames(JSONObject objDetailsJson) {
		JSONObject retJson = new JSONObject();
		try {
			Iterator<String> iter = objDetailsJson.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject val = objDetailsJson.getJSONObject(key);
				StringBuilder sb = new StringBuilder();
				if (val != null && val.length() > 0) {
					boolean allSelected = false;
					Iterator<String> iter2 = val.keys();
					while (iter2.hasNext()) {
						String key2 = iter2.next();
						if (key2.toLowerCase().endsWith("_list")) {
							JSONArray jarr = val.getJSONArray(key2);
							for (int i = 0; i < jarr.length(); i++) {
								JSONObject obj = jarr.getJSONObject(i);
								if (obj.has("NAME")) {
									sb.append(obj.optString("NAME", null));
									sb.append(", ");
								}
							}
						} else if (key2.equalsIgnoreCase("ALL_SELECTED")) {
							allSelected = val.optBoolean(key2);
						}
					}
					if (allSelected) {
						sb = new StringBuilder(I18N.getInstance().getBundle().getString("ads.admin.autobackup.select_All"));
					} else {
						// Removes the two-character ", " left after the last name by the loop.
						sb = sb.length() > 0 ? sb.delete(sb.length() - 2, sb.length()) : new StringBuilder(I18N.getInstance().getBundle().getString("ads.common.text.not_configured"));
					}
				} else {
					sb = new StringBuilder(I18N.getInstance().getBundle().getString("ads.common.text.not_configured"));
				}
				retJson.put(key, sb.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retJson;
	}

	/**
	 * Inserts or updates device and status rows for one product from deviceArray, whose objects
	 * use lower-case keys such as name, dns_name or ipaddress, domain_id or workgroup_id, and
	 * status_code. Candidates are fetched in one query, and each device is matched in memory on
	 * name, DNS name or IP, and category id. The single update at the end is the only write, so an
	 * exception before it leaves the database unchanged.
	 */
	public static void addDeviceStatus(Long productId, JSONArray deviceArray, CategoryType categoryType, Integer deviceSourceId) {
		LOGGER.log(Level.INFO, "addDeviceStatus::starts for productId:" + productId + " | categoryType:" + categoryType.name() + " | device source id " + deviceSourceId);
		try {
			String catNameCol = "WORKGROUP_NAME";
			String catIdCol = "WORKGROUP_ID";
			String dnsOrIpCol = "IPADDRESS";
			if (CategoryType.DOMAIN.equals(categoryType)) {
				catNameCol = "DOMAIN_NAME";
				catIdCol = "DOMAIN_ID";
				dnsOrIpCol = "DNS_NAME";
			}
			
			Criteria prodCri = new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dao = getDeviceStatusDO(productId, deviceArray, categoryType);
			for (int i = 0; i < deviceArray.length(); i++) {
				JSONObject device = deviceArray.getJSONObject(i);
				// Keys are built by lower-casing column names, e.g. "NAME" becomes "name" and
				// "DNS_NAME" becomes "dns_name".
				Criteria cri = new Criteria(Column.getColumn("LOG360Devices", "DEVICE_NAME"), device.optString("NAME".toLowerCase(), null), QueryConstants.EQUAL, false);
				cri = cri.and(new Criteria(Column.getColumn("LOG360Devices", dnsOrIpCol), device.optString(dnsOrIpCol.toLowerCase(), null), QueryConstants.EQUAL, false));
				cri = cri.and(new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_ID"), device.optString(catIdCol.toLowerCase(), null), QueryConstants.EQUAL, false));
				Row row = dao.getRow("LOG360Devices", cri);
				if (row != null) {
					Criteria statusCri = new Criteria(Column.getColumn("LOG360DeviceStatus", "DEVICE_ID"), row.get("DEVICE_ID"), QueryConstants.EQUAL);
					statusCri = statusCri.and(prodCri);
					// prodCri restricts the lookup to this product's status row; without it,
					// another product's status row for the same device could be updated.
					Row statusRow = dao.getRow("LOG360DeviceStatus", statusCri);
					if (statusRow != null) {
						statusRow.set("STATUS_CODE", device.get("STATUS_CODE"));
						dao.updateRow(statusRow);
					} else {
						// A known device with no status for this product gets a new status row
						// carrying the device source; an existing row keeps its original
						// DEVICE_SOURCE_ID.
						statusRow = new Row("LOG360DeviceStatus");
						statusRow.set("DEVICE_ID", row.get("DEVICE_ID"));
						statusRow.set("PRODUCT_ID", productId);
						statusRow.set("STATUS_CODE", device.get("STATUS_CODE"));
						statusRow.set("DEVICE_SOURCE_ID", deviceSourceId);
						dao.addRow(statusRow);
					}
				} else {
					row = new Row("LOG360Devices");
					// generateValues fills DEVICE_ID now, so the status row below can reference
					// the new device before anything is written.
					DataAccess.generateValues(row);
					row.set("DEVICE_NAME", device.optString("NAME".toLowerCase(), null));
					row.set("DNS_NAME", device.optString("DNS_NAME".toLowerCase()));
					row.set("IPADDRESS", device.optString("IPADDRESS".toLowerCase()));
					row.set("OBJECT_GUID", device.optString("OBJECT_GUID".toLowerCase()));
					row.set("CATEGORY_TYPE", categoryType.name());
					row.set("CATEGORY_NAME", device.optString(catNameCol.toLowerCase()));
					row.set("CATEGORY_ID", device.optLong(catIdCol.toLowerCase()));
					dao.addRow(row);
					Row statusRow = new Row("LOG360DeviceStatus");
					statusRow.set("DEVICE_ID", row.get("DEVICE_ID"));
					statusRow.set("PRODUCT_ID", productId);
					statusRow.set("STATUS_CODE", device.get("STATUS_CODE"));
					statusRow.set("DEVICE_SOURCE_ID", deviceSourceId);
					dao.addRow(statusRow);
				}
			}
			CommonUtil.getPersistenceLite().update(dao);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "addDeviceStatus::ends for productId:" + productId + " | categoryType:" + categoryType.name());
	}

	/**
	 * Each IN filter is built independently, so a device can come back by pairing one entry's name
	 * with another entry's DNS name or IP; addDeviceStatus then matches all three values per
	 * device again. Names and addresses are read with get and cast to String, so a non-string
	 * value throws.
	 */
	private static DataObject getDeviceStatusDO(Long productId, JSONArray deviceArray, CategoryType categoryType) throws DataAccessException, JSONException {
		String[] names = new String[deviceArray.length()];
		String[] dnsOrIpArr = new String[deviceArray.length()];
		Set<Long> catIdList = new HashSet<>();
		String nameCol = "NAME".toLowerCase();
		String dnsOrIpCol = "DNS_NAME".toLowerCase();
		String catIdCol = "DOMAIN_ID".toLowerCase();
		if (!CategoryType.DOMAIN.equals(categoryType)) {
			dnsOrIpCol = "IPADDRESS".toLowerCase();
			catIdCol = "WORKGROUP_ID".toLowerCase();
		}
		for (int i = 0; i < deviceArray.length(); i++) {
			JSONObject json = deviceArray.getJSONObject(i);
			names[i] = (String) json.get(nameCol);
			dnsOrIpArr[i] = (String) json.get(dnsOrIpCol);
			catIdList.add(json.getLong(catIdCol));
		}
		Criteria cri = new Criteria(Column.getColumn("LOG360Devices", "DEVICE_NAME"), names, QueryConstants.IN);
		// toUpperCase turns the lower-case JSON key back into the column name, DNS_NAME or
		// IPADDRESS.
		cri = cri.and(new Criteria(Column.getColumn("LOG360Devices", dnsOrIpCol.toUpperCase()), dnsOrIpArr, QueryConstants.IN));
		cri = cri.and(new Criteria(Column.getColumn("LOG360Devices", "CATEGORY_ID"), catIdList.toArray(new Long[0]), QueryConstants.IN));
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360Devices"));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		Join join = new Join("LOG360Devices", "LOG360DeviceStatus", new String[] {"DEVICE_ID"}, new String[] {"DEVICE_ID"}, Join.LEFT_JOIN);
		sql.addJoin(join);
		// The status rows of every product come along, so devices with no status row for this
		// product are still returned; addDeviceStatus picks this product's row.
		sql.setCriteria(cri);
		return CommonUtil.getPersistenceLite().get(sql);
	}

	/**
	 * Stores the Windows device count of each component reported in countObj, whose keys are
	 * original component ids. A key is translated through the map when present and used as is
	 * otherwise: with {12: 40}, key "12" updates component 40 while key "13" updates component 13.
	 * The whole table is loaded once and written in a single update; a non-numeric key aborts the
	 * batch before the write.
	 */
	public static void setDeviceCountForComponents(JSONObject countObj, Long productId) {
		LOGGER.log(Level.INFO, "setDeviceCountForComponents::starts for productId:" + productId);
		try {
			Map<Long, Long> idMap = DeviceManagementUtil.getOrigCompIdVsCompIdMap(productId);
			SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360ComponentsDetails"));
			sql.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dao = CommonUtil.getPersistenceLite().get(sql);
			if (countObj != null && countObj.length() > 0) {
				Iterator<String> keys = countObj.keys();
				while (keys.hasNext()) {
					String originId = keys.next();
					JSONObject component = countObj.optJSONObject(originId);
					if (component != null && component.has("DETAILS")) {
						JSONObject details = component.getJSONObject("DETAILS");
						int deviceCount = details.getInt("WINDOWS_DEVICE_COUNT");
						// STORAGE_SIZE_GB is always written as 1.
						int storageSize = 1;
						
						Long componentId = idMap.get(Long.parseLong(originId));
						componentId = componentId == null ? Long.parseLong(originId) : componentId;	
						Row r = dao.getRow("LOG360ComponentsDetails", new Criteria(Column.getColumn("LOG360ComponentsDetails", "COMPONENT_ID"), componentId, QueryConstants.EQUAL, false));
						if(r != null){
							r.set("DEVICE_COUNT", deviceCount);
							r.set("STORAGE_SIZE_GB", storageSize);
							dao.updateRow(r);
						} else {
							Row r1 = new Row("LOG360ComponentsDetails");
							r1.set("COMPONENT_ID", componentId);
							r1.set("DEVICE_COUNT", deviceCount);
							r1.set("STORAGE_SIZE_GB", storageSize);
							dao.addRow(r1);
						}
					}
				}
				CommonUtil.getPersistenceLite().update(dao);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		LOGGER.log(Level.INFO, "setDeviceCountForComponents::ends for productId:" + productId);
	}
	
	/**
	 * Adds UD_COUNT to each product object of the returned array, modifying those objects in
	 * place.
	 */
	public static JSONArray getAllUnallocatedDeviceCount() throws Exception{
		JSONArray productDetails = DeviceManagementUtil.getDeviceAllocationEnabledProducts();
		for(int i=0; i<productDetails.length(); i++){
			Long prodId = productDetails.getJSONObject(i).getLong("PRODUCT_ID");
			productDetails.getJSONObject(i).put("UD_COUNT", getAllUnallocatedDeviceCount(prodId));
		}
		return productDetails;
	}
	
	/**
	 * Sums the domain and workgroup unallocated counts with no category, device or criteria filter
	 * and without excluding previously deleted devices. The sum is computed in int before it
	 * becomes a Long.
	 */
	public static Long getAllUnallocatedDeviceCount(Long productId) throws Exception{
		Long totalCount = 0l, unAllocatedCount = 0l;
		
		int domainCount = getUnAllocatedDeviceCount(productId, CategoryType.DOMAIN, null, null, null, false);
		int wrkGrpCount = getUnAllocatedDeviceCount(productId, CategoryType.WORKGROUP, null, null, null, false);
		
		unAllocatedCount = Long.valueOf(domainCount + wrkGrpCount);

		return unAllocatedCount;
	}
	
	/**
	 * Counts status rows with code 0 for the product, whereas getUnAllocatedDeviceCount subtracts
	 * codes 0 and 1. Returns 0 when the query fails.
	 */
	public static Long getAllallocatedDeviceCount(Long productId) throws Exception{
		try{
			SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360DeviceStatus"));
			sql.addSelectColumn(Column.getColumn(null, "*").count());
			Criteria cri = new Criteria(Column.getColumn("LOG360DeviceStatus", "STATUS_CODE"), 0L, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("LOG360DeviceStatus", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			sql.setCriteria(cri);
			return Log360Util.getCount(sql);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return 0l;
	}
	
	/**
	 * Builds a COUNT(*) query over devices joined to their status rows, filtered by status code,
	 * product and category type. A null categoryId excludes CATEGORY_ID 0, a domain categoryId is
	 * widened to the id list DeviceManagementUtil returns for it, and a workgroup categoryId must
	 * match exactly. deviceIds match OBJECT_GUID for domains and DEVICE_NAME otherwise.
	 * includeStatusCodes must not be null.
	 */
	public static SelectQuery getDeviceCountSQL(Long productId, CategoryType categoryType, Long categoryId, Object[] deviceIds, String searchText, List<Long> includeStatusCodes) throws DataAccessException{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360Devices"));
		sql.addSelectColumn(Column.getColumn(null, "*").count());
		sql.addJoin(new Join("LOG360Devices", "LOG360DeviceStatus", new String[]{"DEVICE_ID"},
				new String[]{"DEVICE_ID"}, Join.INNER_JOIN));
		Criteria cri = new Criteria(Column.getColumn("LOG360DeviceStatus",
				"STATUS_CODE"), includeStatusCodes.toArray(new Long[0]), QueryConstants.IN);
		cri = cri.and(new Criteria(Column.getColumn("LOG360DeviceStatus",
				"PRODUCT_ID"), productId, QueryConstants.EQUAL));
		// The category type is compared with the enum constant's name.
		cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
				"CATEGORY_TYPE"), categoryType.name(), QueryConstants.EQUAL, false));

		if (categoryId != null) {
			if(CategoryType.DOMAIN.equals(categoryType)){
				List<Long> domainIdList = DeviceManagementUtil.getDomainIdListFromAllProdDomains(productId, categoryId);
				cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
						"CATEGORY_ID"), domainIdList.toArray(new Long[0]), QueryConstants.IN));
			}
			else{
				cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
						"CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
			}
		} else {
			cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
					"CATEGORY_ID"), 0L, QueryConstants.NOT_EQUAL));
		}

		if (searchText != null && !searchText.trim().equals("")) {
			cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
					"DEVICE_NAME"), searchText, QueryConstants.CONTAINS, false));
		}

		if (deviceIds != null) {
			if (CategoryType.DOMAIN.equals(categoryType)) {
				cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
						"OBJECT_GUID"), deviceIds, QueryConstants.IN));
			} else {
				cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
						"DEVICE_NAME"), deviceIds, QueryConstants.IN));
			}
		}
		sql.setCriteria(cri);
		return sql;
	}
	
	/**
	 * Row-returning variant of getDeviceCountSQL that takes several category ids. They are matched
	 * directly with IN, with no domain widening, and a null array adds no category filter at all,
	 * so CATEGORY_ID 0 rows are included.
	 */
	public static SelectQuery getDeviceSQL(Long productId, CategoryType categoryType, Long[] categoryId, Object[] deviceIds, String searchText, List<Long> includeStatusCodes){
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360Devices"));
		sql.addSelectColumn(Column.getColumn(null, "*"));
		sql.addJoin(new Join("LOG360Devices", "LOG360DeviceStatus", new String[]{"DEVICE_ID"},
				new String[]{"DEVICE_ID"}, Join.INNER_JOIN));
		Criteria cri = new Criteria(Column.getColumn("LOG360DeviceStatus",
				"STATUS_CODE"), includeStatusCodes.toArray(new Long[0]), QueryConstants.IN);
		cri = cri.and(new Criteria(Column.getColumn("LOG360DeviceStatus",
				"PRODUCT_ID"), productId, QueryConstants.EQUAL));
		cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
				"CATEGORY_TYPE"), categoryType.name(), QueryConstants.EQUAL, false));

		if (categoryId != null) {
			cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
					"CATEGORY_ID"), categoryId, QueryConstants.IN));
		}

		if (searchText != null && !searchText.trim().equals("")) {
			cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
					"DEVICE_NAME"), searchText, QueryConstants.CONTAINS, false));
		}

		if (deviceIds != null) {
			if (CategoryType.DOMAIN.equals(categoryType)) {
				cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
						"OBJECT_GUID"), deviceIds, QueryConstants.IN));
			} else {
				cri = cri.and(new Criteria(Column.getColumn("LOG360Devices",
						"DEVICE_NAME"), deviceIds, QueryConstants.IN));
			}
		}
		sql.setCriteria(cri);
		return sql;
	}

	/**
	 * Lists the product's components mapped to the policy; with isDistributed, only components
	 * that have a CHILD_COMPONENT_ID. isDistributed is unboxed, so null throws
	 * NullPointerException.
	 */
	private static List<Long> getCompIdFromPolicyId(long policyId, Boolean isDistributed, Long productId) throws DataAccessException{
		List<Long> compList = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LOG360AAPolicyVsComponent"));
		sq.addSelectColumn(Column.getColumn("LOG360AAPolicyVsComponent", "*"));
		Join join1 = new Join("LOG360AAPolicyVsComponent", "ADSProductComponents", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN);
		sq.addJoin(join1);
		Criteria c = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "POLICY_ID"), policyId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		if (isDistributed) {
			c = c.and(new Criteria(Column.getColumn("ADSProductComponents", "CHILD_COMPONENT_ID"), null, QueryConstants.NOT_EQUAL));
		}
		sq.setCriteria(c);
		DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);
		if(!dataObj.isEmpty()){
			Iterator<Row> iter = dataObj.getRows("LOG360AAPolicyVsComponent");
			while(iter.hasNext()){
				Row r = iter.next();
				compList.add((Long) r.get("COMPONENT_ID"));
			}
		}
		return compList;
	}
	
	/**
	 * Same as the three-argument form, except the component must also be mapped to domainId
	 * through LOG360ComponentDomainMapping, so components in other domains are left out.
	 */
	private static List<Long> getCompIdFromPolicyId(long policyId, Long domainId, boolean isDistributed, Long productId) throws DataAccessException, QueryConstructionException{
		List<Long> compList = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LOG360AAPolicyVsComponent"));
		sq.addSelectColumn(Column.getColumn("LOG360AAPolicyVsComponent", "*"));
		Join join1 = new Join("LOG360AAPolicyVsComponent", "ADSProductComponents", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN);
		Join join2 = new Join("ADSProductComponents", "LOG360ComponentDomainMapping", new String[] { "COMPONENT_ID" }, new String[] { "COMPONENT_ID" }, Join.INNER_JOIN);
		sq.addJoin(join1);
		sq.addJoin(join2);
		Criteria c = new Criteria(Column.getColumn("LOG360AAPolicyVsComponent", "POLICY_ID"), policyId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("LOG360ComponentDomainMapping", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
		if (isDistributed) {
			c = c.and(new Criteria(Column.getColumn("ADSProductComponents", "CHILD_COMPONENT_ID"), null, QueryConstants.NOT_EQUAL));
		}
		sq.setCriteria(c);
		DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);
		if(!dataObj.isEmpty()){
			Iterator<Row> iter = dataObj.getRows("LOG360AAPolicyVsComponent");
			while(iter.hasNext()){
				Row r = iter.next();
				compList.add((Long) r.get("COMPONENT_ID"));
			}
		}
		return compList;
	}
	
	/**
	 * Returns the component whose CHILD_COMPONENT_ID equals the origin id, or the product's first
	 * component when the origin id is -1. -1 is also returned when nothing matches, and a null
	 * origin id fails the unboxing comparison.
	 */
	public static Long getCompIdfromOriginCompId(Long orginCompId, Long productId) throws DataAccessException, QueryConstructionException {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProductComponents"));
		sq.addSelectColumn(Column.getColumn("ADSProductComponents", "*"));
		Criteria c = new Criteria(Column.getColumn("ADSProductComponents", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
		if(orginCompId != -1) {
			c = c.and(new Criteria(Column.getColumn("ADSProductComponents", "CHILD_COMPONENT_ID"), orginCompId, QueryConstants.EQUAL));
		}
		sq.setCriteria(c);
		DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);
		if(!dataObj.isEmpty()) {
			Iterator<Row> iter = dataObj.getRows("ADSProductComponents");
			if(iter.hasNext()) {
				Row r = iter.next();
				return (Long) r.get("COMPONENT_ID");
			}
		}
		return -1L;
	}
	
	/**
	 * Removes, from every policy of the component, the mapping for the domain itself and for any
	 * selected OU inside that domain, limited to object types 1 and 3. The domain id is compared
	 * as a string because setPolicyObjectRows stores OBJECT_ID as text. Errors are printed and
	 * swallowed.
	 */
	public static void removePolicyObjectMappingsForDomainAndOUs(Long compId, Long domainId) {
		LOGGER.log(Level.INFO, "removePolicyObjectMappings:: starts for compId:" + compId + " | domainId:" + domainId);
		try {
			List<Long> policyIds = getPolicyIds(compId);
			if (!policyIds.isEmpty()) {
				List<Object> objectIds = new ArrayList<>();
				objectIds.add(String.valueOf(domainId));
				Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "POLICY_ID"), policyIds.toArray(new Long[0]), QueryConstants.IN);
				// The OU list is read before the delete, since those OU mapping rows are among the
				// rows being deleted.
				Object[] ouArr = getSelectedOUs(policyIds, domainId);
				if (ouArr != null) {
					objectIds.addAll(Arrays.asList(ouArr));
				}
				cri = cri.and(new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_ID"), objectIds.toArray(new Object[0]), QueryConstants.IN, false));
				cri = cri.and(new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "OBJECT_TYPE"), new Integer[]{1, 3}, QueryConstants.IN));
				CommonUtil.getPersistenceLite().delete(cri);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		LOGGER.log(Level.INFO, "removePolicyObjectMappings:: ends");
	}

	/**
	 * Returns OBJECT_ID of mapping rows whose value equals an OU's distinguished name, limited to
	 * the given policies and, when domainId is set, to OUs in that domain. The inner join leaves
	 * out mappings that are not OU names.
	 */
	private static Object[] getSelectedOUs(List<Long> policyId, Long domainId) throws DataAccessException {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LOG360AAPolicyVsObject"));
        sql.addSelectColumn(Column.getColumn("LOG360AAPolicyVsObject", "*"));
        sql.addSelectColumn(Column.getColumn("LOG360OuContainerGeneralDetails", "OBJECT_GUID"));
        sql.addSelectColumn(Column.getColumn("LOG360OuContainerGeneralDetails", "DISTINGUISHEDNAME"));
        sql.addSelectColumn(Column.getColumn("LOG360OuContainerGeneralDetails", "DOMAIN_ID"));
        sql.addJoin(new Join("LOG360AAPolicyVsObject", "LOG360OuContainerGeneralDetails", new String[] { "OBJECT_ID" }, new String[] { "DISTINGUISHEDNAME" }, Join.INNER_JOIN));
        Criteria cri = new Criteria(Column.getColumn("LOG360AAPolicyVsObject", "POLICY_ID"), policyId.toArray(new Long[0]), QueryConstants.IN);
        if (domainId != null) {
            cri = cri.and(Column.getColumn("LOG360OuContainerGeneralDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
        }
        sql.setCriteria(cri);
        return DBUtil.getValuesFromDO(CommonUtil.getPersistenceLite().get(sql), "LOG360AAPolicyVsObject", "OBJECT_ID");
   }
	
	/**
	 * Reads the policy's IS_EXCLUDE_CHILD as JSON keyed by domain id string: {"5":true} with
	 * domainId 5 gives true, and a missing key or value gives false. getPolicyObj reloads every
	 * policy on each call, and only policies mapped to some component are found.
	 */
	private static boolean isExcludeChildOU(long domainId, long policyId) throws DataAccessException {
		DataObject policyObj = getPolicyObj();
		Criteria productCriteria = new Criteria(Column.getColumn("LOG360DeviceAutoAllocationPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);		
		Object excludeChildValue = policyObj.getValue("LOG360DeviceAutoAllocationPolicy", "IS_EXCLUDE_CHILD", productCriteria);
		return excludeChildValue != null && new JSONObject(excludeChildValue.toString()).optBoolean(String.valueOf(domainId), false);
	}
}
