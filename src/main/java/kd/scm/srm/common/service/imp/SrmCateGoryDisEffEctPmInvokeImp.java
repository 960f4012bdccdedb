/*
 * Expires purchase catalog rows in sourcing through a three-step flow. bulidReq passes the row
 * list through, and dealInvoke sends each row that has a sourcelistentryid to the pm SourceService
 * "expirationSourceList" call, then re-keys the returned list by sourcelistentryid. dealRsp splits
 * those per-row maps by their success flag. Successes are written back through the inherited
 * updateSynchrosourcelistByMap, while failures and call exceptions go to updateSynchrosourcelist
 * with FALSE. The summary comes from the inherited bulidResult.
 */
package kd.scm.srm.common.service.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.srm.common.service.AbstractSrmCategoryInvoke;
import kd.scm.srm.common.service.SrmInvokeServive;

/**
 * 
 * 类功能描述：采购目录失效同步SRM寻源失效调用实现类
 *
 */
public class SrmCateGoryDisEffEctPmInvokeImp extends AbstractSrmCategoryInvoke implements SrmInvokeServive<List<Map<String, Object>>, Map<String, Object>, Map<String, Object>> {

	private static Log log = LogFactory.getLog(SrmCateGoryDisEffEctPmInvokeImp.class);
	
	@Override
	public List<Map<String, Object>> bulidReq(List<Map<String, Object>> req) {
		// A null or empty list is logged and returned as null; a non-empty list is returned as the
		// same instance, unchanged.
		if (CollectionUtils.isEmpty(req)) {
			log.info("SrmCateGoryDisEffEctPmInvokeImp bulidReq req is empty");
			return null;
		}
		return req;
	}

	@Override
	public Map<String, Object> dealInvoke(List<Map<String, Object>> req) {

		// 存在srm寻源
		Map<Long, Map<String, Object>> updateSourceListTermParams = new HashMap<>(16);
		// Only rows with a non-blank sourcelistentryid are sent, keyed by that id parsed as a
		// long, so two rows with the same entry id leave only the later row's parameters. For
		// example, entry "1001" becomes key 1001L mapping to that row's modifier, modifytime and
		// id.
		for (Map<String, Object> map : req) {
			if (!StringUtils.isBlank(map.get("sourcelistentryid"))) {
				Map<String, Object> paramsMap = new HashMap<>(16);
				paramsMap.put("modifier", map.get("modifier"));
				paramsMap.put("modifytime", map.get("modifytime"));
				paramsMap.put("id", map.get("id"));
				// This parse runs outside the try block, so a non-numeric entry id throws to the
				// caller instead of marking rows unsynced.
				updateSourceListTermParams.put(Long.parseLong(String.valueOf(map.get("sourcelistentryid"))),
						paramsMap);
			}
		}
		Map<String, Object> result = null;
		try {
			// When no row qualifies, no service call is made and null is returned, which dealRsp
			// reports as zero successes.
			if (updateSourceListTermParams.size() > 0) {
				List<Object> resultOb = (List<Object>) DispatchServiceHelper.invokeBizService("scmc", "pm", "SourceService",
						"expirationSourceList", new Object[] { updateSourceListTermParams });
				result = new HashMap<>(16);
				// Each returned element must be a map; keying it by its own sourcelistentryid
				// string lets dealRsp walk one entry per sourcing row.
				for (Object object : resultOb) {
					@SuppressWarnings("unchecked")
					Map<String, Object> objMap = (Map<String, Object>) object;
					result.put(String.valueOf(objMap.get("sourcelistentryid")), object);
				}
			}
		    return result;
		}catch (Exception e) {
			log.error("SrmCateGoryDisEffEctPmInvokeImp batchAddSourceList is fail e:"+e.getMessage());
			// On any exception, every request row's id is flagged unsynced, not only the rows that
			// were sent; the cast assumes each id value is a Long.
			List<Long> reIds = req.stream().map(x->(Long)x.get("id")).collect(Collectors.toList());
			updateSynchrosourcelist(reIds, Boolean.FALSE);
			return null;
		}
	}

	

	@Override
	public Map<String, Object> dealRsp(Map<String, Object> result, List<Map<String, Object>> req) {
		// A null or empty result counts every request row with zero successes.
		if (CollectionUtils.isEmpty(result)) {
			return bulidResult(req, 0);
		}
		if (!CollectionUtils.isEmpty(result) && !CollectionUtils.isEmpty(req)) {
			log.info("SrmCateGoryDisEffEctPmInvokeImp dealResult result:" + result.toString());
			Map<Long, String> category_ListMap = new HashMap<>(16);
			List<Long> failIds = new ArrayList<>(24);
			List<Map<String, Object>> failRows = new ArrayList<>(16);
			for (Map.Entry<String, Object> entry : result.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> valueMap = (Map<String, Object>) entry.getValue();
				// Only the text "true", in any letter case, counts as success, so a missing flag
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
			
			// The success count is the number of distinct row ids, and the failed maps are passed
			// on for the summary.
			return bulidResult(req, category_ListMap.size(), failRows);
		}
		return null;
	}
}
