/*
 * Builds ScDataHandleLogInfo records for the automatic calculation and sends them to
 * ScDataHandleLogHelper.fireInfoScDataLog. Both methods fill in app id "srm", the current user
 * name, user id and trace id from RequestContext, retry 0, and the same localized entity and
 * operation descriptions. info marks the record "successlog" and stores JSON of the parameters and
 * result. error marks it "errorlog" and stores the exception's stack trace.
 */
package kd.scm.srm.common.formula.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.scdatahandle.ScDataHandleLogHelper;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;
import kd.scm.common.util.ExceptionUtil;

/**
 * @desc SC日志记录
 **/
public class ScDataHandleLogInfoUtils {
	/**
	 * Only the static methods are used, so instances cannot be created.
	 */
	private ScDataHandleLogInfoUtils() {
	}

	/**
	 * 记录info日志
	 * @param param
	 * @param paramTag
	 * @param config
	 * @param configTag
	 * @param result
	 * @param resultTag
	 */
	public static void info(Object param, Object paramTag,String config,String configTag,String result, Object resultTag) {
		ScDataHandleLogInfo scDataHandleLogInfo = new ScDataHandleLogInfo();
		scDataHandleLogInfo.setLogAppId("srm");
		scDataHandleLogInfo.setUserName(RequestContext.get().getUserName());
		scDataHandleLogInfo.setCreator(RequestContext.get().getCurrUserId());
		scDataHandleLogInfo.setTraceId(RequestContext.get().getTraceId());
		scDataHandleLogInfo.setRetry(0);
		String entityDesc = ResManager.loadKDString("计算模型配置","ScDataHandleLogInfoUtils_0", "scm-srm-common", new Object[0]);
		String operateDesc = ResManager.loadKDString("自动计算","ScDataHandleLogInfoUtils_1", "scm-srm-common", new Object[0]);
		scDataHandleLogInfo.setEntityDesc(entityDesc);
		scDataHandleLogInfo.setOperateDesc(operateDesc);
		scDataHandleLogInfo.setLogType("successlog");
		// param and paramTag are serialized separately, so the tag can be a shorter view of the
		// same call.
		scDataHandleLogInfo.setParams(SerializationUtils.toJsonString(param));
		scDataHandleLogInfo.setParamsTag(SerializationUtils.toJsonString(paramTag));
		scDataHandleLogInfo.setConfig(config);
		scDataHandleLogInfo.setConfigTag(configTag);
		// The result label is prefixed to the JSON, e.g. a label ending in "2:" followed by the
		// serialized score request. The same text is stored as both result and result tag.
		scDataHandleLogInfo.setResult(result + SerializationUtils.toJsonString(resultTag));
		scDataHandleLogInfo.setResultTag(result + SerializationUtils.toJsonString(resultTag));
		ScDataHandleLogHelper.fireInfoScDataLog(scDataHandleLogInfo);
	}

	/**
	 * The short form reuses one object for params and tag, and one config string for config and
	 * tag.
	 */
	public static void info(Object paramTag, String config, String result, Object resultTag) {
		info(paramTag, paramTag, config, config, result, resultTag);
	}

	/**
	 * 记录error日志
	 * @param paramTag
	 * @param config
	 * @param e
	 */
	public static void error(Object paramTag, String config, Throwable e) {
		ScDataHandleLogInfo scDataHandleLogInfo = new ScDataHandleLogInfo();
		scDataHandleLogInfo.setLogAppId("srm");
		scDataHandleLogInfo.setUserName(RequestContext.get().getUserName());
		scDataHandleLogInfo.setCreator(RequestContext.get().getCurrUserId());
		scDataHandleLogInfo.setTraceId(RequestContext.get().getTraceId());
		scDataHandleLogInfo.setRetry(0);
		String entityDesc = ResManager.loadKDString("计算模型配置","ScDataHandleLogInfoUtils_0", "scm-srm-common", new Object[0]);
		String operateDesc = ResManager.loadKDString("自动计算","ScDataHandleLogInfoUtils_1", "scm-srm-common", new Object[0]);
		scDataHandleLogInfo.setEntityDesc(entityDesc);
		scDataHandleLogInfo.setOperateDesc(operateDesc);
		// Also sent through fireInfoScDataLog, so only this log type marks the record as an error.
		scDataHandleLogInfo.setLogType("errorlog");
		scDataHandleLogInfo.setParams(SerializationUtils.toJsonString(paramTag));
		scDataHandleLogInfo.setParamsTag(SerializationUtils.toJsonString(paramTag));
		scDataHandleLogInfo.setConfig(config);
		scDataHandleLogInfo.setConfigTag(config);
		// The stack trace stands in for a result, stored in both result fields.
		scDataHandleLogInfo.setResult(ExceptionUtil.getStackTrace(e));
		scDataHandleLogInfo.setResultTag(ExceptionUtil.getStackTrace(e));
		ScDataHandleLogHelper.fireInfoScDataLog(scDataHandleLogInfo);
	}

}
