/*
 * Batch-evaluates an auto-scoring formula for the rows of one request. Rows are grouped by group
 * org, then by supplier, and in the material or category dimension further by material or category
 * id; each group becomes a batch SrmFormulaModel. For each model the private doAutoCal runs the
 * formula's sub-expression entries through the service chosen by isAlgox, merges and caches each
 * result into a calculation-result record, then evaluates the final formula. That record is loaded
 * once and threaded through every group, each call receiving the record the previous call
 * returned, while each group's score rows are gathered into one logged list.
 */
package kd.scm.srm.common.formula.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.srm.common.enums.SrmEvaDimensionEnum;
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
 * 批量处理计算
 */
public class SrmCalBatchService implements ISrmCalIsBatchService {

    private static final Log LOG = LogFactory.getLog(SrmCalBatchService.class);


    /**
     * The request must carry at least one data row, since the first row is read unconditionally;
     * an empty list throws at datas.get(0).
     */
    @Override
    public List<SrmGetAutoScoreReq> doAutoCal(SrmAutoFormulaReq srmAutoFormulaReq, DynamicObject formulaDy, Boolean isAlgox, Integer timeOut) {
        LOG.info("批量计算中，srmAutoFormulaReq={}", srmAutoFormulaReq.toString());
        //传参
        Long orgId = srmAutoFormulaReq.getOrgId();
        String evaDimension = srmAutoFormulaReq.getEvaDimension();
        Date startDate = srmAutoFormulaReq.getStartDate();
        Date endDate = srmAutoFormulaReq.getEndDate();
        Long evaplanId = srmAutoFormulaReq.getEvaplanId();

        List<SrmGetAutoScoreReq> list = new ArrayList<>(8);

        //获得请求参数
        List<SrmAutoFormulaReq.SrmAutoFormulaData> datas = srmAutoFormulaReq.getData();
        //获取一条,获得公式id和指标id
        SrmAutoFormulaReq.SrmAutoFormulaData firstData = datas.get(0);
        // Only the first row's formula id and index id are used, for every group, so all rows in
        // one batch are expected to share them.
        Long formulaId = firstData.getFormulaId();
        Long indexId = firstData.getIndexId();

        //获取缓存计算表
        DynamicObject loadCal = SrmCalResultHelper.getCalResult(orgId, evaplanId, formulaId, evaDimension);

        //遍历组织id
        Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> collect = datas
                .stream().collect(Collectors.groupingBy(SrmAutoFormulaReq.SrmAutoFormulaData::getGroupOrgId));
        // Example: rows for group orgs 1 and 2 in the material dimension, where org 1 has
        // suppliers A and B, give three models: (1, A), (1, B) and (2, its supplier), each holding
        // its rows keyed by material id.
        for (Map.Entry<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> orgCol : collect.entrySet()) {
            Long groupOrgId = orgCol.getKey();
            List<SrmAutoFormulaReq.SrmAutoFormulaData> values = orgCol.getValue();
            //供应商id做物料计算
            Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> supplierIds = values
                    .stream().collect(Collectors.groupingBy(SrmAutoFormulaReq.SrmAutoFormulaData::getSupplierId));
            // The dimension decides the grouping depth: material and category build one model per
            // supplier, any other value builds one model per group org.
            if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
                for (Map.Entry<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> entry : supplierIds.entrySet()) {
                    Long supplierId = entry.getKey();
                    List<SrmAutoFormulaReq.SrmAutoFormulaData> supplierData = entry.getValue();
                    //物料id做计算
                    Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> materialIds = supplierData
                            .stream().collect(Collectors.groupingBy(SrmAutoFormulaReq.SrmAutoFormulaData::getMaterialId));
                    SrmFormulaModel model = buildSrmFormulaModel(groupOrgId, evaplanId, evaDimension, startDate, endDate, supplierId, formulaId, indexId, materialIds);
                    //计算获得最终结果集
                    loadCal = doAutoCal(loadCal, model, formulaDy, isAlgox, timeOut);
                    // The model selects which entries of the record become score rows for this
                    // group.
                    List<SrmGetAutoScoreReq> calResultList = SrmCalResultHelper.getCalResultList(loadCal, model);
                    list.addAll(calResultList);
                }
            } else if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
                //供应商ID做品类计算
                for (Map.Entry<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> entry : supplierIds.entrySet()) {
                    Long supplierId = entry.getKey();
                    List<SrmAutoFormulaReq.SrmAutoFormulaData> supplierData = entry.getValue();
                    //品类id做计算
                    Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> categoryIds = supplierData
                            .stream().collect(Collectors.groupingBy(SrmAutoFormulaReq.SrmAutoFormulaData::getCategoryId));
                    SrmFormulaModel model = buildSrmFormulaModel(groupOrgId, evaplanId, evaDimension, startDate, endDate, supplierId, formulaId, indexId, categoryIds);
                    //计算获得最终结果集
                    loadCal = doAutoCal(loadCal, model, formulaDy, isAlgox, timeOut);
                    List<SrmGetAutoScoreReq> calResultList = SrmCalResultHelper.getCalResultList(loadCal, model);
                    list.addAll(calResultList);
                }
            } else {
                //根据供应商id做运算
                SrmFormulaModel model = buildSrmFormulaModel(groupOrgId, evaplanId, evaDimension, startDate, endDate, null, formulaId, indexId, supplierIds);
                //计算获得最终结果集
                loadCal = doAutoCal(loadCal, model, formulaDy, isAlgox, timeOut);
                List<SrmGetAutoScoreReq> calResultList = SrmCalResultHelper.getCalResultList(loadCal, model);
                list.addAll(calResultList);
            }
        }
        //记录日志
        String config = "isBatch:true;isAlgox:" + isAlgox;
        String resultDesc = ResManager.loadKDString("批量计算子表达式result", "SrmCalBatchService_0", "scm-srm-common");
        ScDataHandleLogInfoUtils.info(srmAutoFormulaReq, config, resultDesc, list);
        LOG.info("批量处理计算结果={}", JSON.toJSONString(list));
        return list;

    }


    /**
     * Runs each sub-expression entry of the formula in its stored order and returns the record
     * holding the final formula result, or null after logging if any step throws.
     */
    private DynamicObject doAutoCal(DynamicObject loadCal, SrmFormulaModel req, DynamicObject formulaDy, Boolean isAlgox, Integer timeOut) {
        String config = "isBatch:true;isAlgox:" + isAlgox;
        try {
            List<SrmGetAutoScoreReq> list;
            String formula = formulaDy.getString("formula");
            DynamicObjectCollection entryEntitys = formulaDy.getDynamicObjectCollection("entryentity");
            //获得子表达式
            for (int i = 0; i < entryEntitys.size(); i++) {
                DynamicObject dy = entryEntitys.get(i);
                String entitycode = dy.getString("entitycode");
                //构建执行参数
                SrmAutoCalCtxModel ctx = SrmAutoCalCtxBuildUtils.buildCtx(req, dy, timeOut);
                // 执行规则
                list = SrmAutoCalServiceFactory.getISrmAutoCalAlgoService(isAlgox).queryDataSetBatch(req, dy, ctx);
                //记录子表达式计算结果日志
                String resultDesc = ResManager.loadKDString("批量计算子表达式result", "SrmCalBatchService_0", "scm-srm-common");
                // The label counts entries from one, so the second entry is logged with the suffix
                // "2:".
                String resultStr = resultDesc + (i + 1) + ":";
                ScDataHandleLogInfoUtils.info(req, ctx.toString(), config, config, resultStr, list);
                // A null list leaves the record unchanged, so that entry adds nothing before the
                // final formula is evaluated.
                if (list != null) {
                    //保存计算结果的计算参数
                    loadCal = SrmCalResultHelper.saveOrNewCalResult(loadCal, list, req, formula, entitycode);
                    //缓存结果
                    SrmCalResultHelper.saveCalResult(loadCal);
                }
            }
            // The final formula is evaluated only after every sub-expression has been merged into
            // the record, because it reads those stored values.
            return SrmCalResultHelper.calFinalFormula(loadCal, req, formula);
        } catch (Exception e) {
            //记录日志
            ScDataHandleLogInfoUtils.error(req, config, e);
        }
        return null;
    }

    /**
     * groupIds is stored as category ids or material ids in those two dimensions, paired with the
     * single supplierId; in any other dimension it is stored as the supplier map and supplierId is
     * not used. The batch flag is always set.
     */
    private SrmFormulaModel buildSrmFormulaModel(Long orgId, Long evaplanId, String evaDimension, Date startDate, Date endDate,
                                                 Long supplierId, Long formulaId, Long indexId, Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> groupIds) {
        SrmFormulaModel model = new SrmFormulaModel();
        model.setEndDate(endDate);
        model.setStartDate(startDate);
        model.setEvaplanId(evaplanId);
        model.setOrgId(orgId);
        model.setEvaDimension(evaDimension);
        model.setFormulaId(formulaId);
        model.setIndexId(indexId);
        if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
            model.setSupplierId(supplierId);
            model.setCategoryIds(groupIds);
        } else if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
            model.setSupplierId(supplierId);
            model.setMaterialIds(groupIds);
        } else {
            model.setSupplierIds(groupIds);
        }
        model.setBatch(true);
        return model;
    }

}
