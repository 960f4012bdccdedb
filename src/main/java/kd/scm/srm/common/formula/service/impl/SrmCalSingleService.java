/*
 * Runs automatic formula scoring one data row at a time. The public doAutoCal turns each row of
 * the request into its own non-batch SrmFormulaModel and loads the stored result for it. It then
 * evaluates every sub-expression entry of the formula record, followed by the final formula, and
 * collects the score requests built from that result. Each sub-expression result is saved as soon
 * as it is produced, so partial results are stored before the final formula runs. One success log
 * covers the whole call, and an exception inside a row is logged as an error for that row only.
 */
package kd.scm.srm.common.formula.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmAutoCalCtxModel;
import kd.scm.srm.common.formula.model.SrmFormulaModel;
import kd.scm.srm.common.formula.service.ISrmCalIsBatchService;
import kd.scm.srm.common.formula.service.SrmAutoCalServiceFactory;
import kd.scm.srm.common.formula.utils.ScDataHandleLogInfoUtils;
import kd.scm.srm.common.formula.utils.SrmAutoCalCtxBuildUtils;
import kd.scm.srm.common.formula.utils.SrmCalResultHelper;

/**
 * @desc 计算逻辑业务：单个计算方式
 **/
public class SrmCalSingleService implements ISrmCalIsBatchService {

	private static final Log LOG = LogFactory.getLog(SrmCalSingleService.class);

	@Override
    public List<SrmGetAutoScoreReq> doAutoCal(SrmAutoFormulaReq srmAutoFormulaReq, DynamicObject formulaDy, Boolean isAlgox, Integer timeOut) {
    	LOG.info("平铺处理计算中，srmAutoFormulaReq={}",srmAutoFormulaReq.toString());

		// Gathers the score requests from every row in the order the rows were given.
		List<SrmGetAutoScoreReq> list = new ArrayList<>(8);
    	// This org id goes to the builder, but each model takes its org from the row's group org
    	// id instead.
    	Long orgId = srmAutoFormulaReq.getOrgId();
    	String evaDimension = srmAutoFormulaReq.getEvaDimension();
    	Date startDate = srmAutoFormulaReq.getStartDate();
    	Date endDate = srmAutoFormulaReq.getEndDate();
    	Long evaplanId = srmAutoFormulaReq.getEvaplanId();
    	List<SrmAutoFormulaReq.SrmAutoFormulaData> datas = srmAutoFormulaReq.getData();

    	//构建平铺计算逻辑对象
		List<SrmFormulaModel> srmFormulaModelList = buildSingleSrmFormulaModel(orgId,evaplanId,evaDimension,startDate,endDate,datas);
		for (SrmFormulaModel model:srmFormulaModelList) {
			DynamicObject loadCal = SrmCalResultHelper.getCalResult(model);
			// The private overload may replace loadCal with a new object, and it returns null when
			// any step for this row throws.
			loadCal = doAutoCal(loadCal,model,formulaDy,isAlgox,timeOut);

			List<SrmGetAutoScoreReq> calResultList = SrmCalResultHelper.getCalResultList(loadCal,model);
			list.addAll(calResultList);
		}
		LOG.info("平铺处理计算结果={}",JSON.toJSONString(list));

		//操作日志：操作日志：平铺计算
		String config = "isBatch:false;isAlgox:"+isAlgox;
    	String resultDesc = ResManager.loadKDString("平铺计算子表达式result","SrmCalSingleService_0", "scm-srm-common", new Object[0]);
    	// One success log for the whole request, written only after all rows are done.
    	ScDataHandleLogInfoUtils.info(srmAutoFormulaReq,config,resultDesc,list);

		return list;
	}

	/**
	 * 按公式分录逐个计算子表达式并保存结果，最后计算最终公式；出错时记录日志并返回null
	 */
	private DynamicObject doAutoCal(DynamicObject loadCal, SrmFormulaModel req, DynamicObject formulaDy, Boolean isAlgox, Integer timeOut) {
		// Built before the try so the error log in the catch block can use it.
		String config = "isBatch:false;isAlgox:"+isAlgox;
		try {
			String formula = formulaDy.getString("formula");
			DynamicObjectCollection entryEntitys = formulaDy.getDynamicObjectCollection("entryentity");
			// Entries run in collection order, and the 1-based index i + 1 labels each entry's
			// log, e.g. the third entry is logged with suffix "3:".
			for (int i = 0; i < entryEntitys.size(); i++) {
				DynamicObject dy = entryEntitys.get(i);
				String entitycode = dy.getString("entitycode");
				SrmAutoCalCtxModel ctx = SrmAutoCalCtxBuildUtils.buildCtx(req,dy,timeOut);
				// isAlgox picks which calculation service the factory returns. A null result means
				// nothing is saved for this entry, but the entry is still logged.
				SrmGetAutoScoreReq model = SrmAutoCalServiceFactory.getISrmAutoCalAlgoService(isAlgox).queryDataSet(req,dy,ctx);

				String resultDesc = ResManager.loadKDString("平铺计算子表达式result","SrmCalSingleService_0", "scm-srm-common", new Object[0]);
				String resultStr = resultDesc + (i + 1) + ":";
				ScDataHandleLogInfoUtils.info(req,ctx.toString(),config,config,resultStr,model);
				if (model != null) {
					// The returned object replaces loadCal so that later entries and the final
					// formula build on it. Saving after each entry stores partial progress.
					loadCal = SrmCalResultHelper.saveOrNewCalResult(loadCal,model,req,formula,entitycode);
					SrmCalResultHelper.saveCalResult(loadCal);
				}
			}
			// Runs only after every entry has been processed, using the accumulated result and the
			// formula text.
			return SrmCalResultHelper.calFinalFormula(loadCal,req,formula);
		} catch (Exception e) {
			ScDataHandleLogInfoUtils.error(req,config,e);
			return null;
		}
	}

	/**
	 * 构建平铺计算业务模型
	 * @param orgId
	 * @param evaplanId
	 * @param evaDimension
	 * @param startDate
	 * @param endDate
	 * @param datas
	 * @return
	 */
	private List<SrmFormulaModel> buildSingleSrmFormulaModel(Long orgId, Long evaplanId, String evaDimension, Date startDate, Date endDate, List<SrmAutoFormulaReq.SrmAutoFormulaData> datas) {
		List<SrmFormulaModel> srmFormulaModelList = new ArrayList<>(8);
		// Creates one model per data row. Date range, dimension and plan id are shared by all
		// rows, and the ids come from each row.
		for (SrmAutoFormulaReq.SrmAutoFormulaData data:datas) {
			SrmFormulaModel model = new SrmFormulaModel();
			model.setEndDate(endDate);
			model.setEvaDimension(evaDimension);
			model.setOrgId(data.getGroupOrgId());
			model.setStartDate(startDate);
			model.setEvaplanId(evaplanId);
			model.setIndexId(data.getIndexId());
			model.setIndexScoreDetailId(data.getIndexScoreDetailId());
			model.setMaterialId(data.getMaterialId());
			model.setCategoryId(data.getCategoryId());
			model.setSupplierId(data.getSupplierId());
			model.setScoreTaskId(data.getScoreTaskId());
			model.setFormulaId(data.getFormulaId());
			model.setIndexId(data.getIndexId());
			// Marks every model as non-batch, matching the isBatch:false config written to the
			// logs.
			model.setBatch(false);
			srmFormulaModelList.add(model);
		}
		return srmFormulaModelList;
	}

}
