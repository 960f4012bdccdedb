/*
 * Copies the marked rows of a source bill's enterprise and person entries into new
 * srm_blackenterprise and srm_blackperson records, and removes them again by source id.
 * addToBlackList skips unchecked rows and any row whose number or name already matches a saved
 * blacklist record. It fills each new record through setEntryVaule, saves each kind as one batch,
 * and reports the outcome in a map with "succed" and "message". deleteFromBlackList deletes both
 * kinds whose sourceid is the bill id.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 资料操作黑名单工具类
 * 
 */
public class SrmBlackListUtil {
	/**
	 * 加入黑名单,如果已经有相同编码或名称的黑名单，则不建立新黑名单单据
	 * @param metadataName
	 * @param billId
	 * @return
	 */
	public static Map<String,Object> addToBlackList(String metadataName,long billId) {
		// The result starts as success, and each save below replaces it. When both entries save,
		// the person result replaces the enterprise one only if the enterprise save succeeded.
		Map<String,Object> resultMap = new HashMap<>();
		resultMap.put("succed", true);
		resultMap.put("message", "");
		
		DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, metadataName);
		// The bill's org id and org object are both copied onto every new record.
		long orgId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("org"));
		
		String sourcename = null;
		// Any metadataName other than srm_blackenterprise gets the person label; either label
		// embeds the bill's name.
		if (metadataName.equals("srm_blackenterprise")) {
			sourcename = ResManager.loadResFormat(ResManager.loadKDString("企业黑名单_%1", "SrmBlackListUtil_0", "scm-srm-common"), "SrmBlackListUtil_0", "scm-srm-common", billObj.getString("name"));
		}
		else {
			sourcename = ResManager.loadResFormat(ResManager.loadKDString("人员黑名单_%1", "SrmBlackListUtil_1", "scm-srm-common"), "SrmBlackListUtil_1", "scm-srm-common", billObj.getString("name"));
		}
		DynamicObject targetObj;
		List<DynamicObject> targetObjs;
//		企业信息分录
		DynamicObjectCollection rows_e = billObj.getDynamicObjectCollection("entryentity_e");
		if (rows_e != null && rows_e.size() > 0) {
			targetObjs = new ArrayList<>();
			int i = 0;
			for (DynamicObject row:rows_e) {
//				判断是否加入黑名单，根据分录的勾选，如果没勾不进入黑名单
				if (!row.getBoolean("isblacklist_e")) {
					continue;
				}
				String number = row.getString("enumber");
				String name = row.getString("ename");
				Date blacklistdeadline_e = row.getDate("blacklistdeadline_e");
//				查询是否已存在相应的企业黑名单
				DynamicObject tempObj = QueryRecordUtil.queryRecordSet("srm_blackenterprise", "id", "number", 
						number, "name", name, null, null, null, null, "or", "queryOne", null);
				
				if (tempObj == null) {
					// The supplier is found by a societycreditcode equal to the row number, or by
					// name; without a match supplierId stays 0.
					DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "id", "societycreditcode", 
							number, "name", name, null, null, null, null, "or", "queryOne", null);
					long supplierId = 0L;
					if (supplierObj != null) {
						supplierId = supplierObj.getLong("id");
					}
					targetObj = ORMUtil.newDynamicObject("srm_blackenterprise");
					setEntryVaule(billObj,targetObj,number,name,billId,orgId,supplierId,"9",sourcename,blacklistdeadline_e);
					// Appending at i++ keeps the new records in entry order.
					targetObjs.add(i++, targetObj);
				}
			}
			// Nothing is saved when every row was unchecked or already listed, which leaves the
			// success map in place.
			if (targetObjs != null && targetObjs.size() > 0) {
				// The enterprise save result replaces the initial success map.
				resultMap = SrmCommonUtil.saveDynamicObject("srm_blackenterprise", targetObjs.toArray(new DynamicObject[0]));
			}
		}
		
//		人员信息分录
		DynamicObjectCollection rows_p = billObj.getDynamicObjectCollection("entryentity_p");
		if (rows_p != null && rows_p.size() > 0) {
			targetObjs = new ArrayList<>();
			int i = 0;
			for (DynamicObject row:rows_p) {
//				判断是否加入黑名单，根据分录的勾选，如果没勾不进入黑名单
				if (!row.getBoolean("isblacklist_p")) {
					continue;
				}
				String number = row.getString("pnumber");
				String name = row.getString("pname");
				
//				查询是否已存在相应的人员黑名单
				DynamicObject tempObj = QueryRecordUtil.queryRecordSet("srm_blackperson", "id", "number", 
						number, "name", name, null, null, null, null, "or", "queryOne", null);
				if (tempObj == null) {
					targetObj = ORMUtil.newDynamicObject("srm_blackperson");
					// Person records get no supplier, no deadline and biztype "A"; enterprise
					// records get biztype "9" and the row's deadline.
					setEntryVaule(billObj,targetObj,number,name,billId,orgId,0L,"A",sourcename,null);
					targetObjs.add(i++, targetObj);
				}
			}
			if (targetObjs != null && targetObjs.size() > 0) {
				Map<String,Object> personResult = SrmCommonUtil.saveDynamicObject("srm_blackperson", targetObjs.toArray(new DynamicObject[0]));
				if (Boolean.TRUE.equals(resultMap.get("succed"))) {
					resultMap = personResult;
				}
			}
		}

		return resultMap;
	}

	/**
	 * 写入字段值
	 * @param sourceObj 
	 * @param targetObj 
	 * @param supplierId  供应商id
	 * @param billId 单据id
	 * @param orgId 采购组织id
	 * @param name 名称
	 * @param number 编码
	 * @param blacklistdeadline_e 
	 * @param bizType 
	 * @param sourcename 
	 */
    public static void setEntryVaule(DynamicObject sourceObj, DynamicObject targetObj, String number, String name,
			long billId, long orgId, long supplierId, String bizType, String sourcename, Date blacklistdeadline_e) {
		// The fields copied from sourceObj are org, description, auditopinion and remark; the rest
		// come from the arguments or the current request.
		targetObj.set("sourceid", billId);
		targetObj.set("number", number);
		targetObj.set("name", name);
        String targetBillName = targetObj.getDataEntityType().getName();
        // The target's entity name decides whether the enterprise-only fields are set; bizType
        // plays no part in this.
        if ("srm_blackenterprise".equals(targetBillName)) {
        	targetObj.set("blacktype", "1");
            targetObj.set("blacklistdeadline", blacklistdeadline_e);	
        }
        targetObj.set("org_id", orgId);
		targetObj.set("org", sourceObj.getDynamicObject("org"));
		targetObj.set("supplier_id", supplierId);
		targetObj.set("description", sourceObj.getString("description"));
		targetObj.set("isblacklist", true);
		targetObj.set("auditopinion", sourceObj.getString("auditopinion"));
		targetObj.set("remark", sourceObj.getString("remark"));

		targetObj.set("creator", RequestContext.get().getUserId());
		targetObj.set("createtime", TimeServiceHelper.now());
		targetObj.set("enable", "1");
		targetObj.set("biztype", bizType);
		targetObj.set("sourcename", sourcename);
		// New records start in BillStatusEnum.SUBMIT, enabled and marked isblacklist.
		targetObj.set("status", BillStatusEnum.SUBMIT.getVal());
	}

	/**
	 * 解除黑名单中与源单据相应的单据
	 * @param metadataName 
	 * @param billId 
	 * @return resultMap
	 */
	public static Map<String, Object> deleteFromBlackList(String metadataName, long billId) {
		Map<String,Object> resultMap = new HashMap<>();
		resultMap.put("succed", true);
		resultMap.put("message", "");
		// Only sourceid is matched, so records made from this bill are removed from both lists
		// whatever the metadataName.
		QFilter[] filters = new QFilter[] {new QFilter("sourceid", "=", billId)};
		DeleteServiceHelper.delete("srm_blackenterprise", filters);
		DeleteServiceHelper.delete("srm_blackperson", filters);
		 
		// The returned map is the fixed success map; the delete calls do not change it.
		return resultMap;
	}
}
