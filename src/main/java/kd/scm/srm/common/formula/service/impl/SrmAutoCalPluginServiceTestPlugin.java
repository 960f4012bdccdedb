/*
 * Test implementation of the auto-calculation extension point that gives every incoming data row
 * the same score, read from a system parameter. The score is the paramvalue of the
 * pur_updateparamconfig row keyed autoFormulaAlgoxTestScore. Each response copies the row's index,
 * material, detail, task and supplier ids plus the request's evaluation plan id.
 */
package kd.scm.srm.common.formula.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.scm.srm.extpoint.ISrmAutoCalPluginService;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreReq;
import kd.sdk.scm.srm.extpoint.dto.SrmAutoScoreResp;

/**
 * 类名: SrmAutoCalPluginServiceTestPlugin.
 * 描述: 自动计算调用外部接口测试类.
 **/
public class SrmAutoCalPluginServiceTestPlugin implements ISrmAutoCalPluginService {

	private static final Log LOG = LogFactory.getLog(SrmAutoCalPluginServiceTestPlugin.class);

	@Override
	public List<SrmAutoScoreResp> doAutoCal(SrmAutoScoreReq req) {
		LOG.info("插件执行开始,result={}", JSON.toJSONString(req));
		BigDecimal result = BigDecimal.ZERO;
		List<SrmAutoScoreResp> list = new ArrayList<>(8);
		// 系统存储获取
		DynamicObject testScoreParam = QueryServiceHelper.queryOne("pur_updateparamconfig", "paramvalue", new QFilter[]{new QFilter("paramkey", "=", "autoFormulaAlgoxTestScore")});
		// With no such parameter row the score stays zero; a paramvalue that is present but not
		// numeric makes the BigDecimal constructor throw NumberFormatException.
		if (testScoreParam != null) {
			String paramvalue = testScoreParam.getString("paramvalue");
			result = new BigDecimal(paramvalue);
		}
		List<SrmAutoScoreReq.SrmAutoCalData> datas = req.getData();
		// Exactly one response is produced per data row, in request order, so the result list is
		// as long as req.getData().
		for (SrmAutoScoreReq.SrmAutoCalData data : datas) {
			SrmAutoScoreResp resp = new SrmAutoScoreResp();
			resp.setIndexId(data.getIndexId());
			resp.setEvaplanId(req.getEvaplanId());
			resp.setMaterialId(data.getMaterialId());
			resp.setIndexScoreDetailId(data.getIndexScoreDetailId());
			resp.setScoreTaskId(data.getScoreTaskId());
			resp.setSupplierId(data.getSupplierId());
			resp.setResult(result);
			list.add(resp);
		}
		LOG.info("插件执行结束,result={}", JSON.toJSONString(req));
		return list;
	}
}
