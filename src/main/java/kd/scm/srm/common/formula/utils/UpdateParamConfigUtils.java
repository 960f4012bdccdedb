/*
 * Reads the automatic scoring switches and the timeout from the pur_updateparamconfig entity by
 * paramkey. Each call queries again, since nothing is cached.
 */
package kd.scm.srm.common.formula.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 处理算法插件自动打分配置参数工具类
 */
public class UpdateParamConfigUtils {
	private static final Integer TIMEOUT = 30;

	/**
	 * True only when a row with this key has the value Y.
	 */
	public static Boolean isAlgoX() {
		return QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{new QFilter("paramkey", "=", "autoFormulaIsAlgox").and(new QFilter("paramvalue", "=", "Y"))});
	}

	public static Boolean isBatch() {

		return QueryServiceHelper.exists("pur_updateparamconfig", new QFilter[]{new QFilter("paramkey", "=", "autoFormulaIsBatch").and(new QFilter("paramvalue", "=", "Y"))});
	}

	/**
	 * Falls back to TIMEOUT, 30, when no row exists; a non-numeric value makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public static Integer getTimeOut() {
		Integer timeOut = TIMEOUT;
		DynamicObject timeOutDynamicObject = QueryServiceHelper.queryOne("pur_updateparamconfig", "paramvalue", new QFilter[]{new QFilter("paramkey", "=", "autoFormulaAlgoxTimeOut")});
		if (timeOutDynamicObject != null) {
			String paramvalue = timeOutDynamicObject.getString("paramvalue");
			timeOut = Integer.valueOf(paramvalue);
		}
		return timeOut;
	}
}
