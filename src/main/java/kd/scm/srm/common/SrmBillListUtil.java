/*
 * Looks up rows of a given entity whose aptitudeno equals the parsed aptitude id. The four methods
 * differ only in their extra filters (auditstatus "C" and a passing sceneresult) and in whether
 * they return the first row or the whole collection. Each returns null, never an empty collection,
 * when nothing matches.
 */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.srm.common.enums.SrmSceneResultEnum;

public class SrmBillListUtil {
	/**
	 * 通过资质档案id获取已审核的相应单据
	 * @param entityKey 
	 * @param aptitudeId 资质id
	 * @param selectFields selectFields
	 * @return 第一张单据，没有时为null
	 */
	public static DynamicObject getRelatedBill(String entityKey, String aptitudeId, String selectFields) {
		// The aptitude id arrives as a string and is parsed with CommonUtil.parseLong before the
		// comparison.
		QFilter aptitudenoFilter = new QFilter("aptitudeno", "=", CommonUtil.parseLong(aptitudeId));
		QFilter auditStatus = new QFilter("auditstatus", "=", "C");
		// No order is given, so the first row is whichever row the query returns first.
		DynamicObjectCollection doc = QueryServiceHelper.query(entityKey, selectFields, new QFilter[] {aptitudenoFilter,auditStatus}, null);
		if(doc != null && doc.size() > 0) {
			return doc.get(0);
		}
		return null;
	}
	
	/**
	 * 通过资质档案id获取已审核且现场结果为1的相应单据
	 * @return
	 * @param entityKey 
	 * @param aptitudeId 资质档案id
	 * @param selectFields  需查询的字段
	 */
	public static DynamicObject getRelatedSceneBill(String entityKey, String aptitudeId, String selectFields) {
		QFilter aptitudenoFilter = new QFilter("aptitudeno", "=", CommonUtil.parseLong(aptitudeId));
		QFilter auditStatus = new QFilter("auditstatus", "=", "C");
		// Adds the sceneresult PASS condition on top of the audited filter used by getRelatedBill.
		QFilter sceneresult = new QFilter("sceneresult", "=", SrmSceneResultEnum.PASS.getVal());
		DynamicObjectCollection doc = QueryServiceHelper.query(entityKey, selectFields, new QFilter[] {aptitudenoFilter,auditStatus,sceneresult}, null);
		if(doc != null && doc.size() > 0) {
			return doc.get(0);
		}
		return null;
	}
	
	/**
	 * 通过资质档案id获取所有已审核的相应单据
	 * @param entityKey 
	 * @param aptitudeId 资质id
	 * @param selectFields  selectFields
	 * @return 动态对象集合
	 */
	public static DynamicObjectCollection getAllRelatedBill(String entityKey, String aptitudeId, String selectFields) {
		QFilter aptitudenoFilter = new QFilter("aptitudeno", "=", CommonUtil.parseLong(aptitudeId));
		QFilter auditStatus = new QFilter("auditstatus", "=", "C");
		DynamicObjectCollection doc = QueryServiceHelper.query(entityKey, selectFields, new QFilter[] {aptitudenoFilter, auditStatus}, null);
		// An empty result is turned into null, so callers must check for null before iterating.
		if(doc != null && doc.size() > 0) {
			return doc;
		}
		return null;
	}

	/**
	 * 通过资质档案id获取所有状态的相应单据
	 * @param entityKey 实体key
	 * @param aptitudeId 资质id
	 * @param selectFields  查询字段
	 * @return 动态对象集合
	 */
	public static DynamicObjectCollection getAllStatusRelatedBill(String entityKey, String aptitudeId, String selectFields) {
		QFilter aptitudenoFilter = new QFilter("aptitudeno", "=", CommonUtil.parseLong(aptitudeId));
		// Only the aptitudeno filter applies, so rows of every audit status are returned.
		DynamicObjectCollection doc = QueryServiceHelper.query(entityKey, selectFields, new QFilter[] {aptitudenoFilter}, null);
		if(doc != null && doc.size() > 0) {
			return doc;
		}
		return null;
	}
}
