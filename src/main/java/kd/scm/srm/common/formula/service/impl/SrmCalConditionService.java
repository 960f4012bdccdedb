/*
 * Scores suppliers by a looked-up value. The formula record names a source bill, a field holding
 * the condition value, an optional supplier-link field and order-by, and a table mapping condition
 * ids to scores. getSupplierScore queries the source bill for the request's suppliers, takes the
 * first usable condition value per supplier, turns it into a score through that table, and then
 * expands the result to one output row per request row. doAutoCal stores that list through
 * SrmCalResultHelper under the expression code "result" and returns it; a formula without a source
 * bill is rejected with KDBizException.
 */
package kd.scm.srm.common.formula.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.srm.common.formula.SrmAutoFormulaReq;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmFormulaModel;
import kd.scm.srm.common.formula.utils.SrmCalResultHelper;

/**
 * 按条件取值算法
 */
public class SrmCalConditionService {

    private static final Log LOG = LogFactory.getLog(SrmCalConditionService.class);

    /**
     * formulaId is passed in separately because it is used to find the index id among the request
     * rows when the result record is built.
     */
    public List<SrmGetAutoScoreReq> doAutoCal(SrmAutoFormulaReq srmAutoFormulaReq, DynamicObject formulaDy, Long formulaId) {
        //获取取值单据
        DynamicObject conditionbillid = formulaDy.getDynamicObject("conditionbillid");
        if (conditionbillid == null) {
            throw new KDBizException(ResManager.loadKDString("按条件取值配置有误，请配置取值单据。", "SrmCalConditionService_0", "scm-srm-common"));
        }

        String entityName = conditionbillid.getString("number");
        Map<String, BigDecimal> map = getConditionScore(formulaDy);
        //按取值单据查询各供应商的条件值并换算为分数
        List<SrmGetAutoScoreReq> list = getSupplierScore(srmAutoFormulaReq, entityName, formulaDy, map);
        if (list != null) {
            SrmFormulaModel srmFormulaModel = buildSrmFormulaModel(formulaId, srmAutoFormulaReq);
            SrmCalResultHelper.saveOrNewCalResult(list, srmFormulaModel, "result");
        }
        return list;
    }

    /**
     * The index id comes from the first request row whose formula id equals formulaId; if no row
     * matches, the model's index id is left unset. Rows are grouped by supplier and no single
     * supplier id is set.
     */
    private SrmFormulaModel buildSrmFormulaModel(Long formulaId, SrmAutoFormulaReq srmAutoFormulaReq) {
        List<SrmAutoFormulaReq.SrmAutoFormulaData> datas = srmAutoFormulaReq.getData();
        SrmFormulaModel model = new SrmFormulaModel();
        model.setEndDate(srmAutoFormulaReq.getEndDate());
        model.setStartDate(srmAutoFormulaReq.getStartDate());
        model.setEvaplanId(srmAutoFormulaReq.getEvaplanId());
        model.setOrgId(srmAutoFormulaReq.getOrgId());
        model.setEvaDimension(srmAutoFormulaReq.getEvaDimension());
        model.setFormulaId(formulaId);
        Optional<SrmAutoFormulaReq.SrmAutoFormulaData> findFirst = datas.stream()
                .filter(d -> d.getFormulaId().equals(formulaId)).findFirst();
        if (findFirst.isPresent()) {
            model.setIndexId(findFirst.get().getIndexId());
        }
        Map<Long, List<SrmAutoFormulaReq.SrmAutoFormulaData>> supplierIds = datas
                .stream().collect(Collectors.groupingBy(SrmAutoFormulaReq.SrmAutoFormulaData::getSupplierId));
        model.setSupplierIds(supplierIds);
        return model;
    }

    /**
     * 获得条件表单里面的条件和分数Map
     *
     * @param formulaDy 公式单据
     * @return 获得条件表单里面的条件和分数Map
     */
    private Map<String, BigDecimal> getConditionScore(DynamicObject formulaDy) {
        // Keys are condition ids as text; if two entries share an id, the later entry's score
        // replaces the earlier one.
        DynamicObjectCollection conditionentitys = formulaDy.getDynamicObjectCollection("conditionentity");
        Map<String, BigDecimal> map = new HashMap<>(8);
        for (DynamicObject dy : conditionentitys) {
            String conditionid = dy.getString("conditionid");
            BigDecimal conditionscore = dy.getBigDecimal("conditionscore");
            map.put(conditionid, conditionscore);
        }
        LOG.info(JSON.toJSONString(map));
        return map;
    }

    private List<SrmGetAutoScoreReq> getSupplierScore(SrmAutoFormulaReq srmAutoFormulaReq,
                                                      String entityName, DynamicObject formulaDy, Map<String, BigDecimal> map) {
        String conditionfield = formulaDy.getString("conditionfield");
        String conditionSupplierField = formulaDy.getString("conditionsupplierfield");
        String conditionorderbyfield = formulaDy.getString("conditionorderbyfield");
        String conditionorderbytype = formulaDy.getString("conditionorderbytype");
        String orderBy = "";
        // Example: order-by field "createtime" with type "desc" yields "createtime desc". With no
        // order-by field the query is unordered, so which row a supplier's value comes from
        // depends on the query.
        if (StringUtils.isNotEmpty(conditionorderbyfield)) {
            orderBy = conditionorderbyfield + " " + conditionorderbytype;
        }

        List<SrmAutoFormulaReq.SrmAutoFormulaData> datas = srmAutoFormulaReq.getData();
        List<SrmGetAutoScoreReq> list = new ArrayList<>(8);
        // The always-true filter 1 = 1 serves as a base that the supplier clause is then ANDed
        // onto.
        QFilter qf = new QFilter("1", "=", 1);
        List<Long> pkIds = new ArrayList<>(8);
        Map<Long, SrmGetAutoScoreReq> srmGetAutoScoreReqs = new HashMap<>(8);
        // A supplier that appears in several rows is queried once per occurrence, and the map
        // keeps the template built from its last row.
        for (SrmAutoFormulaReq.SrmAutoFormulaData data : datas) {
            Long evaplanId = srmAutoFormulaReq.getEvaplanId();
            Long supplierId = data.getSupplierId();
            // Each template starts with result zero, so a supplier with no matching source row
            // scores zero, unlike a supplier whose row has an empty or unmatched value.
            srmGetAutoScoreReqs.put(supplierId, buildSrmGetAutoScoreReq(evaplanId, data));
            pkIds.add(supplierId);
        }
        // bd_supplier is the supplier entity itself, so it is matched on its own id; any other
        // bill is matched through its configured supplier-link field.
        if ("bd_supplier".equals(entityName)) {
            qf.and("id", "in", pkIds);
        } else {
            qf.and(conditionSupplierField, "in", pkIds);
        }
        StringBuilder sb = buildSelectProperties(conditionSupplierField, conditionfield, conditionorderbyfield);
        Map<Long, Object> mapResult = new HashMap<>(8);
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("SrmConditionQuery", entityName, sb.toString(),
                new QFilter[]{qf}, orderBy)) {
            if (queryDataSet != null && !queryDataSet.isEmpty()) {
                // Only the first row per supplier with a condition value counts, so the configured
                // order-by decides which record supplies it; later rows for that supplier are ignored.
                queryDataSet.forEach(row -> {
                    Long pkValue = 0L;
                    if ("bd_supplier".equals(entityName)) {
                        pkValue = row.getLong("id");
                    } else {
                        // The supplier id is read from the same column that the filter used, so
                        // every returned row maps back to a requested supplier.
                        pkValue = row.getLong(conditionSupplierField);
                    }
                    Object result = mapResult.get(pkValue);
                    if (result == null) {
                        Object conditionValue = row.get(conditionfield);
                        mapResult.put(pkValue, conditionValue);
                        setResult(conditionValue, map, srmGetAutoScoreReqs, pkValue);
                    }
                });
            }
        }
        // Example: supplier A requested for materials M1 and M2 yields two output rows that share
        // A's score but keep their own material, category, score task, score detail and index ids.
        // Rows whose supplier has no template are dropped.
        for (SrmAutoFormulaReq.SrmAutoFormulaData data : datas) {
            SrmGetAutoScoreReq srmGetAutoScoreReq = new SrmGetAutoScoreReq();
            Long supplierId = data.getSupplierId();
            SrmGetAutoScoreReq existingReq = srmGetAutoScoreReqs.get(supplierId);
            if (existingReq != null) {
                srmGetAutoScoreReq.setEvaplanId(existingReq.getEvaplanId());
                srmGetAutoScoreReq.setResult(existingReq.getResult());
                srmGetAutoScoreReq.setMaterialId(data.getMaterialId());
                srmGetAutoScoreReq.setCategoryId(data.getCategoryId());
                srmGetAutoScoreReq.setIndexScoreDetailId(data.getIndexScoreDetailId());
                srmGetAutoScoreReq.setScoreTaskId(data.getScoreTaskId());
                srmGetAutoScoreReq.setIndexId(data.getIndexId());
                srmGetAutoScoreReq.setSupplierId(supplierId);
                list.add(srmGetAutoScoreReq);
            }
        }
        return list;
    }

    /**
     * Example: link field "supplier", condition field "grade" and order-by field "createtime" give
     * "id,supplier,grade,createtime". The link and order-by columns are added only when
     * configured, and the condition field is always appended.
     */
    private StringBuilder buildSelectProperties(String conditionSupplierField, String conditionfield, String conditionorderbyfield) {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        if (StringUtils.isNotEmpty(conditionSupplierField)) {
            sb.append(",").append(conditionSupplierField);
        }
        sb.append(",").append(conditionfield);
        if (StringUtils.isNotEmpty(conditionorderbyfield)) {
            sb.append(",").append(conditionorderbyfield);
        }
        return sb;
    }


    /**
     * Ignores supplier ids that are not in the request, then overwrites that supplier's template
     * result with the score found for the value.
     */
    private void setResult(Object conditionValue, Map<String, BigDecimal> map,
                           Map<Long, SrmGetAutoScoreReq> srmGetAutoScoreReqs, Long supplierId) {
        SrmGetAutoScoreReq srmGetAutoScoreReq = srmGetAutoScoreReqs.get(supplierId);
        if (srmGetAutoScoreReq == null) {
            return;
        }
        // The condition value is matched by its string form, so it has to equal a configured
        // condition id text; an empty or unmatched value sets the result to null, not zero.
        BigDecimal score = conditionValue == null ? null : map.get(conditionValue.toString());
        if (srmGetAutoScoreReq != null) {
            srmGetAutoScoreReq.setResult(score);
            srmGetAutoScoreReqs.put(supplierId, srmGetAutoScoreReq);
        }
    }

    /**
     * The template copies the row's supplier, material, score task, score detail and index ids. It
     * does not copy the category id, which getSupplierScore sets later from the request row.
     */
    private SrmGetAutoScoreReq buildSrmGetAutoScoreReq(Long evaplanId, SrmAutoFormulaReq.SrmAutoFormulaData req) {
        //传参
        SrmGetAutoScoreReq autoFormulaResp = new SrmGetAutoScoreReq();
        //评估计划表信息
        autoFormulaResp.setEvaplanId(evaplanId);
        //供应商信息
        autoFormulaResp.setSupplierId(req.getSupplierId());
        //物料信息
        autoFormulaResp.setMaterialId(req.getMaterialId());
        autoFormulaResp.setScoreTaskId(req.getScoreTaskId());
        autoFormulaResp.setIndexScoreDetailId(req.getIndexScoreDetailId());

        autoFormulaResp.setIndexId(req.getIndexId());
        //结果
        autoFormulaResp.setResult(BigDecimal.ZERO);
        return autoFormulaResp;
    }

    /**
     * 查找条件字段所属的分录，返回字段与分录名的映射（单据头字段为空串）
     */
    private Map<String, String> getBaseProperties(String entityKey, String conditionfield) {
        Map<String, String> map = new HashMap<>(8);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        Map<String, IDataEntityProperty> allFieldProp = dataEntityType.getAllFields();
        if (allFieldProp == null) {
            map.put(conditionfield, "");
            return map;
        }
        //循环判断如果字段在分录中则返回分录名，否则返回空串
        for (Map.Entry<String, IDataEntityProperty> fieldPropEntry : allFieldProp.entrySet()) {
            IDataEntityProperty fieldProp = fieldPropEntry.getValue();
            String fieldKey = fieldPropEntry.getKey();
            IDataEntityType parent = fieldProp.getParent();
            if (parent instanceof EntryType) {
                fieldKey = ((EntryType) parent).getName() + "." + fieldKey;
            }
            if (conditionfield.equals(fieldKey)) {
                if (parent instanceof EntryType) {
                    map.put(fieldKey, parent.getName());
                    return map;
                } else {
                    map.put(fieldKey, "");
                    return map;
                }
            }
        }
        map.put(conditionfield, "");
        return map;
    }

}
