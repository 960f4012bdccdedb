/*
 * Sends changed effective and expiry dates of purchase catalog rows to the pm SourceService
 * "updateSourceListTermOfValidity" call. Only rows that already have a sourcelistentryid take
 * part, each sending modifier, modifytime, id and the dates from its first entryentity item. The
 * returned list is re-keyed by sourcelistentryid. dealRsp then splits it by success flag:
 * successes go to updateSynchrosourcelistByMap, failures and call exceptions to
 * updateSynchrosourcelist with FALSE. The inherited bulidResult builds the summary.
 */
package kd.scm.srm.common.service.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.srm.common.service.AbstractSrmCategoryInvoke;
import kd.scm.srm.common.service.SrmInvokeServive;

/**
 * 
 * 类功能描述：采购目录生效日期中的日期修改  与SRM寻源采购目录行修改接口
 *
 */
public class SrmCateGoryUpdateDatePmInvokeImp extends AbstractSrmCategoryInvoke implements SrmInvokeServive<List<Map<String, Object>>, Map<String, Object>, Map<String, Object>> {

	private static Log log = LogFactory.getLog(SrmCateGoryUpdateDatePmInvokeImp.class);
	@Override
	public List<Map<String, Object>> bulidReq(List<Map<String, Object>> req) {
		// A null or empty list is logged and returned as null; otherwise the same list is passed
		// through.
		if (CollectionUtils.isEmpty(req)) {
			log.info("SrmCateGoryUpdateDatePmInvokeImp bulidReq req is empty");
			return null;
		}
		return req;
	}

	@Override
	public Map<String, Object> dealInvoke(List<Map<String, Object>> req) {
		// An empty request stops here, before any logging of the payload or any call.
		if (CollectionUtils.isEmpty(req)) {
			log.info("SrmCateGoryUpdateDatePmInvokeImp dealInvoke req is empty");
			return null;
		}
		log.info("SrmCateGoryUpdateDatePmInvokeImp dealInvoke req:" + SerializationUtils.toJsonString(req));

		Map<String, Object> result = null;
		Map<Long, Map<String, Object>> updateSourceListTermParams = new HashMap<>(16);
		for (Map<String, Object> map : req) {
		    // String.valueOf yields "null" for a missing id, but the value is parsed only after
		    // the blank check below.
		    String sourcelistentryid = String.valueOf(map.get("sourcelistentryid"));
			if (!StringUtils.isBlank(map.get("sourcelistentryid"))) {
				Map<String, Object> paramsMap = new HashMap<>(16);
				@SuppressWarnings("unchecked")
				List<Object> entrys = (List<Object>) map.get("entryentity");
				@SuppressWarnings("unchecked")
				Map<String, Object> entryMap = (Map<String, Object>) entrys.get(0);
				paramsMap.put("modifier", map.get("modifier"));
				paramsMap.put("modifytime", map.get("modifytime"));
				paramsMap.put("id", map.get("id"));
				paramsMap.put("effectdate", entryMap.get("effectdate"));
				paramsMap.put("expirydate", entryMap.get("expirydate"));
				// Rows that share a sourcelistentryid collapse to the last one.
				updateSourceListTermParams.put(Long.parseLong(sourcelistentryid),
						paramsMap);
			}
		}
		try {
			// When no row has an entry id, nothing is sent and null is returned.
			if (updateSourceListTermParams.size() > 0) {
				List<Object> resultOb = (List<Object>) DispatchServiceHelper.invokeBizService("scmc", "pm", "SourceService",
						"updateSourceListTermOfValidity", new Object[] { updateSourceListTermParams });
				result = new HashMap<>(16);
				for (Object object : resultOb) {
					@SuppressWarnings("unchecked")
					Map<String, Object> objMap = (Map<String, Object>) object;
					result.put(String.valueOf(objMap.get("sourcelistentryid")), object);
				}
			}
		    return result;
		}catch (Exception e) {
			log.error("SrmCateGoryUpdateDatePmInvokeImp batchAddSourceList is fail e:"+e.getMessage());
			// Any failure flags all request row ids unsynced; the cast requires each id value to
			// be a Long.
			List<Long> reIds = req.stream().map(x->(Long)x.get("id")).collect(Collectors.toList());
			updateSynchrosourcelist(reIds, Boolean.FALSE);
			return null;
		}
	}
	
	@Override
	public Map<String, Object> dealRsp(Map<String, Object> result, List<Map<String, Object>> req) {
		// A null or empty result reports every request row with zero successes.
		if (CollectionUtils.isEmpty(result)) {
			return bulidResult(req, 0);
		}
		if (!CollectionUtils.isEmpty(result) && !CollectionUtils.isEmpty(req)) {
			log.info("AbstractSrmCategoryInvoke dealResult result:" + result.toString());
			Map<Long, String> category_ListMap = new HashMap<>(16);
			List<Long> failIds = new ArrayList<>(24);
			List<Map<String, Object>> failRows = new ArrayList<>(16);
			for (Map.Entry<String, Object> entry : result.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> valueMap = (Map<String, Object>) entry.getValue();
				// Success means the flag's text equals "true", ignoring case; a missing flag
				// counts as failure.
				if (Boolean.parseBoolean(String.valueOf(valueMap.get("success")))) {
					category_ListMap.put(Long.parseLong(String.valueOf(valueMap.get("id"))),
							String.valueOf(valueMap.get("sourcelistentryid")));
				} else {
					failIds.add(Long.parseLong(String.valueOf(valueMap.get("id"))));
					failRows.add(valueMap);
				}
			}
			if (category_ListMap.size() > 0) {
				updateSynchrosourcelistByMap(category_ListMap);
			}
			if(!CollectionUtils.isEmpty(failIds)) {
				updateSynchrosourcelist(failIds, Boolean.FALSE);
			}
			// The success count is the number of distinct row ids, and the failed per-row maps are
			// included in the summary.
			return bulidResult(req, category_ListMap.size(), failRows);
		}
		return null;
	}
}
