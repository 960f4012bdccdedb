/*
 * Sends purchase catalog changes to the pm SourceService "batchUpdateSourceList" call. bulidReq
 * applies the inherited upReqSupId to the row list and returns the same list. dealInvoke sends
 * only rows lacking a sourcelistentryid and parses the service's JSON string reply into a map.
 * dealRsp hands a non-empty reply to the inherited dealResult and reports zero successes
 * otherwise.
 */
package kd.scm.srm.common.service.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.srm.common.service.AbstractSrmCategoryInvoke;
import kd.scm.srm.common.service.SrmInvokeServive;

/**
 * 
 * 类功能描述：采购目录修改SRM寻源修改接口
 *
 */
public class SrmCateGoryUpdatePmInvokeImp extends AbstractSrmCategoryInvoke implements SrmInvokeServive<List<Map<String, Object>>, Map<String, Object>, Map<String, Object>> {

	private static Log log = LogFactory.getLog(SrmCateGoryUpdatePmInvokeImp.class);
	
	@Override
	public List<Map<String, Object>> bulidReq(List<Map<String, Object>> req) {
		
		// A null or empty list is logged and returned as null, and upReqSupId is not run.
		if (CollectionUtils.isEmpty(req)) {
			log.info("SrmCateGoryUpdatePmInvokeImp bulidReq req is empty");
			return null;
		}
		upReqSupId(req);
		return req;
	}

	@Override
	public Map<String, Object> dealInvoke(List<Map<String, Object>> req) {
		if (CollectionUtils.isEmpty(req)) {
			log.info("SrmCateGoryUpdatePmInvokeImp dealInvoke req is empty");
			return null;
		}
		log.info("SrmCateGoryUpdatePmInvokeImp dealInvoke req:" + req.toString());
		
		Map<String, Object> result = null;
		List<Map<String, Object>> newReqParams = new ArrayList<>(16);
		for (Map<String, Object> map : req) {
			// Unlike the expiry and date classes, only rows with a blank sourcelistentryid are
			// sent here.
			if (StringUtils.isBlank(map.get("sourcelistentryid"))) {
				newReqParams.add(map);
			}
		}
		try {
			// With no such rows nothing is sent and null is returned, which dealRsp counts as zero
			// successes.
			if (newReqParams.size() > 0) {
				String resultOb = (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "SourceService",
						"batchUpdateSourceList", new Object[] { newReqParams });
				// The service is expected to return a JSON string; a cast or parse failure falls
				// into the catch below.
				result = JacksonJsonUtil.fromJSON(resultOb,Map.class);
			}
		    return result;
		}catch (Exception e) {
			log.error("SrmCateGoryUpdatePmInvokeImp batchUpdateSourceList is fail e:"+e.getMessage());
			// Every request row, including unsent ones, is flagged unsynced on failure; each id
			// value must be a Long.
			List<Long> reIds = req.stream().map(x->(Long)x.get("id")).collect(Collectors.toList());
			updateSynchrosourcelist(reIds, Boolean.FALSE);
			return null;
		}
	}
	
	@Override
	public Map<String, Object> dealRsp(Map<String , Object>  rsp,List<Map<String, Object>>req) {
		// A null or empty reply counts all request rows with zero successes.
		if(CollectionUtils.isEmpty(rsp)) {
			return bulidResult(req, 0);
		}else {
			return dealResult(rsp, req);
		}
	}
}
