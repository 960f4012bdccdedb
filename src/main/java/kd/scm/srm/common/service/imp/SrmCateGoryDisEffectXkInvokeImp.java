/*
 * Sends a catalog-expiry request through ApiOperateUtil.doExec with the operation
 * "doDisEffectPurCatalog" and evaluates the reply. bulidReq turns DynamicObject rows into a map
 * shaped {"data": {pk: {"entry": {pk: {}}}}}. dealInvoke sends that map and parses the returned
 * JSON into a map keyed by row pk. dealRsp counts entries whose status_Catalog is "200", flags
 * only those ids as synced, and returns success, total and an optional message built from the
 * failure texts.
 */
package kd.scm.srm.common.service.imp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.scm.common.isc.util.ApiOperateUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.srm.common.service.AbstractSrmCategoryInvoke;
import kd.scm.srm.common.service.SrmInvokeServive;

/**
 * 
 * 类功能描述：采购目录失效同步SRM寻秘失效调用实现类
 *
 */
public class SrmCateGoryDisEffectXkInvokeImp extends AbstractSrmCategoryInvoke implements SrmInvokeServive<Object, Map<String, Object>, Map<String, Object>> {

	private static Log log = LogFactory.getLog(SrmCateGoryDisEffectXkInvokeImp.class);
	@Override
	public Object bulidReq(Object req) {
		Map<String, Object> outdata=new HashMap<>(12);
		Map<String, Object> data = new HashMap<>(12);
		// A null request gives null. Otherwise the result always has a "data" key, even when no
		// row qualifies; dealInvoke then rejects the empty data map.
		if(Objects.isNull(req)) {
			return null;
		}
		// The cast is unchecked, so the request must be a List of DynamicObject.
		List<DynamicObject> disEffectXkReq=(List<DynamicObject>) req;
		for (DynamicObject dynamicObject : disEffectXkReq) {
			Map<String,Object> entryMap=new HashMap<>(12);
			Map<String, Object> entrys = new HashMap<>(12);
			HashMap<String, Object> parm = new HashMap(12);
			Object material = dynamicObject.get("material");
			boolean issourcelist = dynamicObject.getBoolean("issourcelist");
			String status = dynamicObject.getString("auditstatus");
			Object id = dynamicObject.getPkValue();
			// A row is kept only if it has a primary key and a material, issourcelist is true, and
			// auditstatus is not "1". For example, pk 42 becomes data "42" mapping to entry "42"
			// with an empty parameter map.
			if (!Objects.isNull(id) && !Objects.isNull(material) && issourcelist
					&& !"1".equals(status)) {
				entrys.put(id.toString(), parm);
				entryMap.put("entry", entrys);
				data.put(id.toString(), entryMap);
			}
		}
		outdata.put("data", data);
		return outdata;
	}
	@Override
	public Map<String , Object> dealInvoke(Object req) {
		if (Objects.isNull(req)) {
			return null;
		}
		Map<String, Object> reqXk = (Map<String, Object>) req;
		if(reqXk.size()==0) {
			return null;
		}
		Object data = reqXk.get("data");
		Map<String, Object> dataValue = (Map<String, Object>) data;
		// Without any kept rows no external call is made.
		if (CollectionUtils.isEmpty(dataValue)) {
			return null;
		}
		Map<String, Object> result = new HashMap<>(12);
		try {
			String resultOb = ApiOperateUtil.doExec(reqXk, null, "doDisEffectPurCatalog");
			result = JacksonJsonUtil.fromJSON(resultOb,Map.class);
			return result;
		}catch (Exception e) {
			log.error("SrmCateGoryDisEffectXkInvokeImp doDisEffectPurCatalog is fail e:"+e.getMessage());
			Set<String> keySet = dataValue.keySet();
			// On failure, every requested pk, taken from the data keys, is flagged unsynced.
			List<Long> reIds = keySet.stream().map(x->Long.valueOf(x)).collect(Collectors.toList());
			updateSynchrosourcelist(reIds, Boolean.FALSE);
			return null;
		}
		
	}
	
	@Override
	public Map<String , Object> dealRsp(Map<String , Object>  rsp,Object req) {
		Map<String,Object> result =new HashMap<>(32);
		if(Objects.isNull(req)) {
			return result;
		}
		Map<String, Object> reqXk = (Map<String, Object>) req;
		if (reqXk.size() <=  0) {
			return result;
		}
		// An empty reply still reports a total, the number of requested rows, with zero successes.
		if (CollectionUtils.isEmpty(rsp)) {
			log.info("SrmCateGoryDisEffectXkInvokeImp dealRsp rsp  is Empty");
			if(!CollectionUtils.isEmpty(reqXk)) {
				result.put("total", reqXk.get("data") instanceof Map ? ((Map<?, ?>) reqXk.get("data")).size() : 0);
				result.put("success", 0);
			}
			return result;
		}
		log.info("SrmCateGoryDisEffectXkInvokeImp dealRsp :" + rsp.toString());
		Set<Map.Entry<String, Object>> entries = rsp.entrySet();
		int successNum = 0;
		StringBuilder failMessage = new StringBuilder(32);
		List<Long> successIds = new ArrayList<>(12);
		// Response keys are read as row pks; entries whose value is not a map are neither counted
		// nor flagged.
		for (Map.Entry<String, Object> entry : entries) {
			String id = entry.getKey();
			Object valueMap = entry.getValue();
			if(valueMap instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, String> value = (Map<String, String>) valueMap;
				String status_catalog = value.get("status_Catalog");
				// Only the exact string "200" counts as success. For example, {"42":
				// {"status_Catalog": "200"}} gives successNum 1 and id 42.
				if ("200".equals(status_catalog)) {
					successNum++;
					successIds.add(Long.valueOf(id));
				} else {
					String error_catalog = value.get("error_Catalog");
					if (!StringUtils.isEmpty(error_catalog)) {
						failMessage.append(error_catalog).append("\n");
					}
					String Msg_Catalog = value.get("Msg_Catalog");
					if (!StringUtils.isEmpty(Msg_Catalog)) {
						failMessage.append(Msg_Catalog).append("\n");
					}
				}
			}
		}

		// Failed entries are not flagged unsynced here; only successes are written back.
		if (successIds.size() > 0) {
			updateSynchrosourcelist(successIds, Boolean.TRUE);
		}
		result.put("success", successNum);
		// The total counts requested rows, not reply entries, so the success and total figures can
		// differ.
		result.put("total", reqXk.get("data") instanceof Map ? ((Map<?, ?>) reqXk.get("data")).size() : 0);
		if(failMessage.length()>0) {
			result.put("message", failMessage.toString());
		}
		return result;
	}
}
