/*
 * Supplies default operation-plugin behaviour that keeps a supplier's audit status in step with
 * its aptitude records. When an operation on records of biztype "2" enters its transaction, the
 * records are grouped by supplier_id. fillNeedToChange then works out the target status for the
 * operation key and which suppliers have no other matching records left, and updateRefInfo loads
 * those pbd_suppliertpl suppliers and sets the status. The changed suppliers are saved in the same
 * transaction, and on audit they also receive the record's group.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;

public interface SrmAptitudeOpTemplate extends IOperationServicePlugIn {

	/**
	 * 根据操作类型查询供应商下符合条件的资质档案，统计出需要更改状态的供应商id，并返回供应商的目标状态
	 * 
	 * @param supplierMap
	 * @param opkey
	 * @param needToChangeIds
	 * @return
	 */
	default String fillNeedToChange(Map<String, List<String>> supplierMap, String opkey, List<String> needToChangeIds) {
		// supplierMap结构为key:supplierid value:list<id>
		if(supplierMap == null){
			return null;
		}
		String resultStatus = null;
		// 提交审核的供应商
		Set<String> supplierids = supplierMap.keySet();
		// Keys must parse as longs; a non-numeric supplier id throws NumberFormatException.
		Set<Long> ids = supplierids.stream().map(x -> Long.parseLong(x)).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("supplier", "in", ids);
		QFilter joinQ = QFilter.join("supplier_id", "supplier.id", qFilter);
		QFilter supplierFilter = new QFilter("supplier.auditstatus", "=",
				SrmSupplierStatusEnum.APTITUDE.getValue());
		// Default filter used by audit and unaudit: the supplier is at APTITUDE and the record is
		// at AUDIT.
		supplierFilter.and("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
		switch (opkey) {
		case "unaudit":
		case "audit":
			joinQ.and(supplierFilter);
			// Unaudit moves the supplier back to AUDIT, and audit moves it to APTITUDE.
			resultStatus = opkey.equals("unaudit") ? SrmSupplierStatusEnum.AUDIT.getValue()
					: SrmSupplierStatusEnum.APTITUDE.getValue();
			break;
		case "reject":
			// reject and rejection share the same filter: records at UNAUDIT under an UNAPTITUDE
			// supplier, or records at AUDIT under an APTITUDE supplier. The two keys differ only
			// in their target status.
			supplierFilter = new QFilter("supplier.auditstatus", "=", SrmSupplierStatusEnum.UNAPTITUDE.getValue());
			supplierFilter.and("auditstatus", "=", SrmSupplierStatusEnum.UNAUDIT.getValue());
			QFilter supplierFilter1 = new QFilter("supplier.auditstatus", "=",
					SrmSupplierStatusEnum.APTITUDE.getValue());
			supplierFilter1.and("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
			supplierFilter.or(supplierFilter1);
			// 不通过时目标状态为不通过
			joinQ.and(supplierFilter);
			resultStatus = SrmSupplierStatusEnum.UNAPTITUDE.getValue();
			break;
		case "rejection":
			supplierFilter = new QFilter("supplier.auditstatus", "=", SrmSupplierStatusEnum.UNAPTITUDE.getValue());
			supplierFilter.and("auditstatus", "=", SrmSupplierStatusEnum.UNAUDIT.getValue());
			QFilter supplierFilter2 = new QFilter("supplier.auditstatus", "=", SrmSupplierStatusEnum.APTITUDE.getValue());
			supplierFilter2.and("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue());
			supplierFilter.or(supplierFilter2);
			// 打回时目标状态为审核中
			joinQ.and(supplierFilter);
			resultStatus = SrmSupplierStatusEnum.AUDIT.getValue();
			break;
		// Any other key leaves the join without a status filter and the status null, so
		// updateRefInfo changes nothing.
		default:
		}
		Map<String, List<String>> resultMap = new HashMap<>();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "srm_aptitudeexam", 
				"id,supplier_id", new QFilter[] { joinQ }, null)) {
			// Groups the matching record ids by supplier_id into resultMap.
			dataSet.forEach(info -> {
				if (resultMap.containsKey(info.getString("supplier_id"))) {
					resultMap.get(info.getString("supplier_id")).add(info.getString("id"));
				} else {
					List<String> list = new ArrayList<>();
					list.add(info.getString("id"));
					resultMap.put(info.getString("supplier_id"), list);
				}
			});
		}
		// A supplier changes only when no matching record remains besides those in this operation.
		// Example: records 1 and 2 are operated on for supplier 100. A query returning 1, 2 and 3
		// leaves [3], so 100 keeps its status, while a query returning only 1 and 2 empties the
		// list and adds 100.
		supplierMap.forEach((key, value) -> {
			List<String> list = resultMap.get(key);
			if (list == null) {
				needToChangeIds.add(key);
			} else {
				// 除去本次操作的资质后没有剩余的，则需要更改
				list.removeAll(value);
				if (list.size() == 0) {
					needToChangeIds.add(key);
				}
			}
		});
		return resultStatus;
	}

	/**
	 * 更新需要更改的供应商的审核状态
	 * @param supplierMap
	 * @param opKey
	 * @return
	 */
	default DynamicObject[] updateRefInfo(Map<String, List<String>> supplierMap, String opKey) {
		List<String> needToChangeIds = new ArrayList<>();
		String newStatus = fillNeedToChange(supplierMap, opKey, needToChangeIds);
		// Returns null when the key has no target status or no supplier needs changing.
		if(newStatus != null && needToChangeIds.size() > 0) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pbd_suppliertpl", "auditstatus,group",
					new QFilter[] { new QFilter("id", "in",
							needToChangeIds.stream().mapToLong(s -> Long.parseLong(s)).toArray()) });
			for (DynamicObject supplierObj : dynamicObjects) {
				// 状态为成功的供应商不进行更新
				if (supplierObj != null
						&& !supplierObj.getString("auditstatus").equals(SrmSupplierStatusEnum.SUCCESS.getValue())) {
					supplierObj.set("auditstatus", newStatus);
				}
			}
			return dynamicObjects;
		}
		return null;
	}
	
	/**
	 * 更新供应商的审核状态，审核时把资质档案上的供应商组赋值到供应商
	 * 
	 * @param e
	 * @see IOperationServicePlugIn#beginOperationTransaction(BeginOperationTransactionArgs
	 *      e)
	 */
	default void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();
		// The first entity's biztype decides for the whole batch, so at least one entity is
		// required.
		String bizType = dynamicObjects[0].getString("biztype");
		boolean hasGroupId = dynamicObjects[0].getDataEntityType().getProperties().containsKey("group_id");
		// 只有资质档案是供应商类型才进行下列操作
		if ("2".equals(bizType)) {
			String key = e.getOperationKey();
			List<String> list = null;
			Map<String, List<String>> supplierMap = new HashMap<>();
			Map<String, Long> groupMap = new HashMap<>();
			for (DynamicObject dynamicObject : dynamicObjects) {
				if(hasGroupId) {
					Long groupId = dynamicObject.getLong("group_id");
					// When one supplier has several records, the group of the last one wins.
					groupMap.put(dynamicObject.getString("supplier_id"), groupId);
				}
				if (supplierMap.containsKey(dynamicObject.getString("supplier_id"))) {
					supplierMap.get(dynamicObject.getString("supplier_id")).add(dynamicObject.getString("id"));
				} else {
					list = new ArrayList<>();
					list.add(dynamicObject.getString("id"));
					supplierMap.put(dynamicObject.getString("supplier_id"), list);
				}
			}
			DynamicObject[] objects = updateRefInfo(supplierMap, key);
			// 如果供应商不需要修改则objects为空，无需进行任何操作。
			if (objects != null && objects.length > 0) {
				// 如果操作是审核
				if (key.equals("audit")) {
					Arrays.stream(objects).forEach(info -> {
						// groupMap is keyed by supplier_id, which matches the loaded supplier's
						// id.
						Long groupId = groupMap.get(info.getString("id"));
						// 有供应商组时赋值到供应商
						if (groupId != null && groupId > 0) {
							info.set("group_id", groupId);
						}
					});
				}
				SaveServiceHelper.save(objects);
			}
		}

	}
}
