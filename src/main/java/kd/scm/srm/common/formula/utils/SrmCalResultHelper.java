/*
 * Maintains srm_cal_result calculation bills: each bill is found by organization, evaluation plan,
 * formula and evaluation dimension, and holds one entry per supplier plus material or category.
 * Step results are merged into the entry column named by entityCode through the saveOrNewCalResult
 * overloads. The list overload then marks non-error entries as calculated and saves the bill.
 * calFinalFormula later evaluates a formula over result1 to result5 for the entries the request
 * selects, stores "result" and saves again. getCalResultList reads back only the selected entries
 * whose status is CALED, so the status field is the shared state that links these steps.
 */
package kd.scm.srm.common.formula.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.enums.SrmCalResultStatus;
import kd.scm.srm.common.enums.SrmEvaDimensionEnum;
import kd.scm.srm.common.formula.SrmGetAutoScoreReq;
import kd.scm.srm.common.formula.model.SrmFormulaModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 公式计算结果辅助类
 */
public class SrmCalResultHelper {

    /**
     * Used only by the single-item merge, which logs the request model's toString when the merge
     * starts and when it ends.
     */
    private static final Log LOG = LogFactory.getLog(SrmCalResultHelper.class);

    /**
     * 根据公式，计算得出最终结果并保存
     *
     * @param load
     * @param req
     * @param formula
     * @return
     */
    public static DynamicObject calFinalFormula(DynamicObject load, SrmFormulaModel req, String formula) {
        // A null bill is neither computed nor saved, and null is returned unchanged.
        if (load != null) {
            DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection("entryentity");
            // An empty entry collection skips the loop, but the bill is still saved below.
            if (!dynamicObjectCollection.isEmpty()) {
                // 循环计算结果
                for (DynamicObject dy : dynamicObjectCollection) {
                    // Entries that filterData rejects keep their previous status and result and
                    // are saved as they are.
                    if (filterData(req, dy)) {
                        Map<String, Object> variableMap = buildFormulaParam(dy);
                        try {
                            // A CAL_ERROR left by an earlier step is kept even when the formula
                            // succeeds now, so getCalResultList still excludes that entry. Any
                            // other status becomes CALED before evaluation.
                            String status = dy.getString("status");
                            if (!SrmCalResultStatus.CAL_ERROR.getVal().equals(status)) {
                                dy.set("status", SrmCalResultStatus.CALED.getVal());
                            }
                            // If evaluation throws for any reason, the catch marks the entry
                            // CAL_ERROR and stores zero, and the loop moves on to the next entry.
                            BigDecimal execExcelFormula = FormulaHelper.execFormula(formula, variableMap);
                            // Results are fixed to ten decimals, for example 2.12345678905 becomes
                            // 2.1234567891 under HALF_UP.
                            execExcelFormula = execExcelFormula.setScale(10, RoundingMode.HALF_UP);
                            dy.set("result", execExcelFormula);
                        } catch (Exception e) {
                            dy.set("status", SrmCalResultStatus.CAL_ERROR.getVal());
                            dy.set("result", BigDecimal.ZERO);
                        }
                    }
                }
            }
            // Saves the whole bill, including entries the filter skipped.
            saveCalResult(load);
        }
        return load;
    }

    /**
     * 根据计算单，组装得到返回报文
     * @param load
     * @param req
     * @return
     */
    public static List<SrmGetAutoScoreReq> getCalResultList(DynamicObject load, SrmFormulaModel req) {
        // The list is never null; it stays empty when the bill is null, has no entries, or nothing
        // qualifies.
        List<SrmGetAutoScoreReq> list = new ArrayList<>(8);
        if (load != null) {
            DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection("entryentity");
            if (!dynamicObjectCollection.isEmpty()) {
                // 循环计算结果
                for (DynamicObject dy : dynamicObjectCollection) {
                    if (filterData(req, dy)) {
                        String status = dy.getString("status");
                        // Score task and detail ids come from the entry. The evaluation plan and
                        // index ids are copied from the request, so every returned item shares
                        // them.
                        Long scoretaskid = dy.getLong("scoretaskid");
                        Long indexscoredetailid = dy.getLong("indexscoredetailid");
                        Long supplierId = getSupplierId(dy);
                        Long materialId = getMaterialId(dy);
                        Long categoryId = getCategoryId(dy);
                        SrmGetAutoScoreReq autoFormulaResp = new SrmGetAutoScoreReq();
                        autoFormulaResp.setEvaplanId(req.getEvaplanId());
                        autoFormulaResp.setIndexScoreDetailId(indexscoredetailid);
                        autoFormulaResp.setScoreTaskId(scoretaskid);
                        autoFormulaResp.setIndexId(req.getIndexId());
                        autoFormulaResp.setCategoryId(categoryId);
                        autoFormulaResp.setMaterialId(materialId);
                        autoFormulaResp.setSupplierId(supplierId);
                        autoFormulaResp.setResult(dy.getBigDecimal("result"));
                        // Only CALED entries are returned. CALING entries, which have not been
                        // confirmed by updateStatus, and CAL_ERROR entries are dropped even though
                        // a response object was built for them.
                        if (SrmCalResultStatus.CALED.getVal().equals(status)) {
                            list.add(autoFormulaResp);
                        }
                    }
                }
            }
        }
        return list;
    }
    /**
     * 数据过滤
     * @param req
     * @param dy
     * @return
     */
    private static Boolean filterData(SrmFormulaModel req, DynamicObject dy) {
        // Missing supplier, material or category references read as 0L. Such an entry therefore
        // matches only a request id of 0.
        Long supplierId = getSupplierId(dy);
        Long materialId = getMaterialId(dy);
        Long categoryId = getCategoryId(dy);
        Boolean matched = false;
        String evaDimension = req.getEvaDimension();
        // Batch requests match against maps of ids by key. Single requests compare against one id.
        // Example: a single material-dimension request with supplier 5 and material 7 accepts an
        // entry with supplier 5 and material 7, but rejects material 8.
        if (req.isBatch()) {
            if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
                matched = req.getSupplierId() != null && supplierId.equals(req.getSupplierId()) && !CollectionUtils.isEmpty(req.getMaterialIds()) && req.getMaterialIds().containsKey(materialId);
            } else if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
                matched = req.getSupplierId() != null && supplierId.equals(req.getSupplierId()) && !CollectionUtils.isEmpty(req.getCategoryIds()) && req.getCategoryIds().containsKey(categoryId);
            } else {
                // In batch mode, dimensions other than material and category match on supplier
                // alone, using the supplierIds keys. The single supplierId is not consulted here.
                matched = !CollectionUtils.isEmpty(req.getSupplierIds()) && req.getSupplierIds().containsKey(supplierId);
            }
        } else {
            if (SrmEvaDimensionEnum.MATERIAL_DIMENSION.getVal().equals(evaDimension)) {
                matched = req.getSupplierId() != null && supplierId.equals(req.getSupplierId()) && req.getMaterialId() != null && materialId.equals(req.getMaterialId());
            } else if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
                matched = req.getSupplierId() != null && supplierId.equals(req.getSupplierId()) && req.getCategoryId() != null && categoryId.equals(req.getCategoryId());
            } else {
                // Outside batch mode, other dimensions need only a non-null supplier equal to the
                // entry's.
                matched = req.getSupplierId() != null && supplierId.equals(req.getSupplierId());
            }
        }
        return matched;
    }

    /**
     * 封装计算入参
     * @param dy
     * @return
     */
    private static Map<String, Object> buildFormulaParam(DynamicObject dy) {
        // The formula sees exactly these five variables, named after the entry columns, so a
        // formula referring to any other name has nothing bound to it.
        Map<String, Object> variableMap = new HashMap<>(8);
        BigDecimal result1 = dy.getBigDecimal("result1");
        BigDecimal result2 = dy.getBigDecimal("result2");
        BigDecimal result3 = dy.getBigDecimal("result3");
        BigDecimal result4 = dy.getBigDecimal("result4");
        BigDecimal result5 = dy.getBigDecimal("result5");
        variableMap.put("result1", result1);
        variableMap.put("result2", result2);
        variableMap.put("result3", result3);
        variableMap.put("result4", result4);
        variableMap.put("result5", result5);
        return variableMap;
    }

    /**
     * 根据 组织、评估项目、评估维度，返回 srm_cal_result DynamicObject 对象
     * @param orgId
     * @param evaplanId
     * @param formulaId
     * @param evaDimension
     * @return
     */
    public static DynamicObject getCalResult(Long orgId, Long evaplanId, Long formulaId, String evaDimension) {
        // Entry columns must appear in this selection to be loaded. The merge and the final
        // calculation read and write all of the fields listed here.
        StringBuilder sb = new StringBuilder();
        sb.append("id,org,srmindex,evaplanname,evaplanid,calformula,formula,"
                + "datefrom,dateto,evadimension,formulatran,")
                .append("entryentity").append(".").append("indexscoredetailid").append(",")
                .append("entryentity").append(".").append("scoretaskid").append(",")
                .append("entryentity").append(".").append("supplier").append(",")
                .append("entryentity").append(".").append("category").append(",")
                .append("entryentity").append(".").append("material").append(",")
                .append("entryentity").append(".").append("status").append(",")
                .append("entryentity").append(".").append("result1").append(",")
                .append("entryentity").append(".").append("result2").append(",")
                .append("entryentity").append(".").append("result3").append(",")
                .append("entryentity").append(".").append("result4").append(",")
                .append("entryentity").append(".").append("result5").append(",")
                .append("entryentity").append(".").append("result");
        // All four conditions must match. A null return means no bill exists yet, which
        // saveOrNewCalResult uses to decide whether to create one.
        QFilter filters = new QFilter("org", "=", orgId);
        filters.and("evaplanid", "=", evaplanId);
        filters.and("calformula", "=", formulaId);
        filters.and("evadimension", "=", evaDimension);
        return BusinessDataServiceHelper.loadSingle("srm_cal_result", sb.toString(), new QFilter[]{filters});
    }


    /**
     * 根据 组织、评估项目、评估维度，返回 srm_cal_result DynamicObject 对象
     * @param req
     * @return
     */
    public static DynamicObject getCalResult(SrmFormulaModel req) {
        // Same selection and filter as the overload above, with the keys taken from the request.
        StringBuilder sb = new StringBuilder();
        sb.append("id,org,srmindex,evaplanname,evaplanid,calformula,formula,"
                + "datefrom,dateto,evadimension,formulatran,")
                .append("entryentity").append(".").append("indexscoredetailid").append(",")
                .append("entryentity").append(".").append("scoretaskid").append(",")
                .append("entryentity").append(".").append("supplier").append(",")
                .append("entryentity").append(".").append("category").append(",")
                .append("entryentity").append(".").append("material").append(",")
                .append("entryentity").append(".").append("status").append(",")
                .append("entryentity").append(".").append("result1").append(",")
                .append("entryentity").append(".").append("result2").append(",")
                .append("entryentity").append(".").append("result3").append(",")
                .append("entryentity").append(".").append("result4").append(",")
                .append("entryentity").append(".").append("result5").append(",")
                .append("entryentity").append(".").append("result");
        QFilter filters = new QFilter("org", "=", req.getOrgId());
        filters.and("evaplanid", "=", req.getEvaplanId());
        filters.and("calformula", "=", req.getFormulaId());
        filters.and("evadimension", "=", req.getEvaDimension());
        return BusinessDataServiceHelper.loadSingle("srm_cal_result", sb.toString(), new QFilter[]{filters});
    }


    /**
     * 保存计算结果
     *
     * @param list
     * @param model
     * @param entityCode
     */
    public static void saveOrNewCalResult(List<SrmGetAutoScoreReq> list, SrmFormulaModel model, String entityCode) {
        // 得到公式计算单
        DynamicObject loadCal = getCalResult(model);
        // Passes an empty formula, so each merge also sets the bill's formula and formulatran to
        // empty strings.
        DynamicObject calDy = saveOrNewCalResult(loadCal, list, model, "", entityCode);
        // Runs after all merges, turning the CALING status set by setStatus into CALED for every
        // non-error entry on the bill, not just the merged ones.
        updateStatus(calDy, model);
        // Persists the merged bill. A null bill is skipped.
        saveCalResult(calDy);
    }

    /**
     * 更新供应商、物料、品类等明细项目的状态
     *
     * @param load
     * @param req
     */
    private static DynamicObject updateStatus(DynamicObject load, SrmFormulaModel req) {
        // Applies to every entry regardless of the request filter. The same object is returned,
        // and null passes through untouched.
        if (load != null) {
            DynamicObjectCollection dynamicObjectCollection = load.getDynamicObjectCollection("entryentity");
            if (!dynamicObjectCollection.isEmpty()) {
                // 循环计算结果
                for (DynamicObject dy : dynamicObjectCollection) {
                    String status = dy.getString("status");
                    if (!SrmCalResultStatus.CAL_ERROR.getVal().equals(status)) {
                        dy.set("status", SrmCalResultStatus.CALED.getVal());
                    }
                }
            }
        }
        return load;
    }

    /**
     * 保存或组装计算结果
     *
     * @param loadCal
     * @param list
     * @param req
     * @return
     */
    public static DynamicObject saveOrNewCalResult(DynamicObject loadCal, List<SrmGetAutoScoreReq> list, SrmFormulaModel req, String formula, String entitycode) {
        // loadCal is threaded through each call, so a bill created for the first item is reused
        // for the rest instead of creating one per item. With an empty list, the input is returned
        // as is, even if it is null.
        for (SrmGetAutoScoreReq model : list) {
            loadCal = saveOrNewCalResult(loadCal, model, req, formula, entitycode);
        }
        return loadCal;
    }

    /**
     * 组装记录保存数据
     *
     * @param loadCal
     * @param model
     * @param req
     * @param entityCode
     * @return
     */
    public static DynamicObject saveOrNewCalResult(DynamicObject loadCal, SrmGetAutoScoreReq model, SrmFormulaModel req, String formula, String entityCode) {
        LOG.info("保存分步计算结果开始，srmAutoFormulaReq={}", model.toString());
        Long orgId = req.getOrgId();
        String evaDimension = req.getEvaDimension();
        // Without a bill in hand, one is looked up from the database. If none is found, a new bill
        // is built in the else branch.
        if (loadCal == null) {
            // 得到公式计算单
            loadCal = getCalResult(req);
        }
        if (loadCal != null) {
            // Header fields are overwritten from the request on every merge, so the last item's
            // request values win.
            loadCal.set("formula", formula);
            String tranFormula = tranFormula(formula);
            loadCal.set("formulatran", tranFormula);
            loadCal.set("datefrom", req.getStartDate());
            loadCal.set("dateto", req.getEndDate());
            String evaplanName = getEvaplanName(req.getEvaplanId());
            loadCal.set("evaplanname", evaplanName);
            loadCal.set("evadimension", evaDimension);
            // When the index reference is already populated, only its id field is replaced.
            // Otherwise the reference is set directly from the id.
            Object srmindex = loadCal.get("srmindex");
            if (srmindex != null) {
                loadCal.set("srmindex_id", req.getIndexId());
            } else {
                loadCal.set("srmindex", req.getIndexId());
            }
            DynamicObjectCollection dynamicObjectCollection = loadCal.getDynamicObjectCollection("entryentity");
            DynamicObject matchedEntry = null;
            // Linear search for the entry with the same key. In category dimension, both the entry
            // side and the request side use the category id in place of the material id. The first
            // match wins.
            for (DynamicObject dy : dynamicObjectCollection) {
                Long materialId = getMaterialId(dy);
                Long supplierId = getSupplierId(dy);
                String keyNew = AutoFormulaUtils.buildHashKey(orgId, evaDimension, model.getSupplierId(), model.getMaterialId());
                if (SrmEvaDimensionEnum.CATEGORY_DIMENSION.getVal().equals(evaDimension)) {
                    // 品类维度
                    materialId = getCategoryId(dy);
                    keyNew = AutoFormulaUtils.buildHashKey(orgId, evaDimension, model.getSupplierId(), model.getCategoryId());
                }
                String key = AutoFormulaUtils.buildHashKey(orgId, evaDimension, supplierId, materialId);
                if (key.equals(keyNew)) {
                    // A matched entry takes the latest score task and detail ids from the step
                    // result.
                    dy.set("scoretaskid", model.getScoreTaskId());
                    dy.set("indexscoredetailid", model.getIndexScoreDetailId());
                    matchedEntry = dy;
                    break;
                }
            }
            if (matchedEntry == null) {
                // With no matching entry, a new one is appended carrying this step's ids, status
                // and result.
                insertEntryEntity(model, entityCode, dynamicObjectCollection);
            } else {
                // A null result marks the entry CAL_ERROR. Otherwise it becomes CALING until
                // updateStatus or calFinalFormula changes it.
                setStatus(model, matchedEntry);
                matchedEntry.set(entityCode, model.getResult());
            }
        } else {
            loadCal = BusinessDataServiceHelper.newDynamicObject("srm_cal_result");
            String evaplanName = getEvaplanName(req.getEvaplanId());
            loadCal.set("org", orgId);
            loadCal.set("evaplanid", req.getEvaplanId());
            loadCal.set("calformula", req.getFormulaId());
            loadCal.set("srmindex", req.getIndexId());
            loadCal.set("datefrom", req.getStartDate());
            loadCal.set("dateto", req.getEndDate());
            loadCal.set("evaplanname", evaplanName);
            loadCal.set("evadimension", evaDimension);
            // New bills start with billstatus "C".
            loadCal.set("billstatus", "C");
            loadCal.set("formula", formula);
            String tranFormula = tranFormula(formula);
            loadCal.set("formulatran", tranFormula);
            // The bill number is generated by the code rule under the current request context's
            // organization, not under the request's orgId.
            String number = CodeRuleServiceHelper.getNumber("srm_cal_result", loadCal, String.valueOf(RequestContext.get().getOrgId()));
            loadCal.set("billno", number);
            DynamicObjectCollection dynamicObjectCollection = loadCal.getDynamicObjectCollection("entryentity");
            insertEntryEntity(model, entityCode, dynamicObjectCollection);
        }
        LOG.info("保存分步计算结果结束，srmAutoFormulaReq={}", model.toString());
        return loadCal;
    }

    /**
     * Saves a single bill with default operate options. A null bill is ignored.
     */
    public static void saveCalResult(DynamicObject load) {
        if (load != null) {
            SaveServiceHelper.saveOperate("srm_cal_result", new DynamicObject[]{load}, OperateOption.create());
        }
    }

    /**
     * 获取供应商Id
     *
     * @param dy
     * @return
     */
    private static Long getSupplierId(DynamicObject dy) {
        // The supplier field can hold a raw Long id, as set by insertEntryEntity, or a referenced
        // object, whose primary key is cast to Long. An empty field yields 0L.
        Long supplierId = 0L;
        Object supplierDy = dy.get("supplier");
        if (supplierDy != null) {
            if (supplierDy instanceof Long) {
                supplierId = (Long) supplierDy;
            } else {
                supplierId = (Long) ((DynamicObject) supplierDy).getPkValue();
            }
        }
        return supplierId;
    }

    /**
     * 得到物料Id
     *
     * @param dy
     * @return
     */
    private static Long getMaterialId(DynamicObject dy) {
        // Same resolution as getSupplierId, applied to the material field.
        Long materialId = 0L;
        Object materialDy = dy.get("material");
        if (materialDy != null) {
            if (materialDy instanceof Long) {
                materialId = (Long) materialDy;
            } else {
                materialId = (Long) ((DynamicObject) materialDy).getPkValue();
            }
        }
        return materialId;
    }

    /**
     * 得到品类Id
     *
     * @param dy
     * @return
     */
    private static Long getCategoryId(DynamicObject dy) {
        // Same resolution as getSupplierId, applied to the category field.
        Long categoryId = 0L;
        Object categoryDy = dy.get("category");
        if (categoryDy != null) {
            if (categoryDy instanceof Long) {
                categoryId = (Long) categoryDy;
            } else {
                categoryId = (Long) ((DynamicObject) categoryDy).getPkValue();
            }
        }
        return categoryId;
    }

    /**
     * Looks the plan up in srm_evaplan first, then in srm_evaplan_batch. A missing plan, a null id
     * or a non-numeric id (whose exception is caught) all yield an empty name.
     */
    private static String getEvaplanName(Object srmEvaplanPkId) {
        String selectFields = "id,billno,name";
        try {
            DynamicObject loadSingle = BusinessDataServiceHelper.loadSingleFromCache("srm_evaplan", selectFields, new QFilter[]{new QFilter("id", "=", Long.valueOf(srmEvaplanPkId.toString()))});
            if (loadSingle == null) {
                loadSingle = BusinessDataServiceHelper.loadSingleFromCache("srm_evaplan_batch", selectFields, new QFilter[]{new QFilter("id", "=", Long.valueOf(srmEvaplanPkId.toString()))});
            }
            if (loadSingle == null) {
                return "";
            }
            return loadSingle.getString("name");
        } catch (Exception e) {
            return "";
        }
    }

    private static String tranFormula(String formula) {
        // A blank formula gives an empty translation without building any objects.
        if (StringUtils.isBlank(formula)) {
            return "";
        }
        // A throwaway bill with one new entry is built only to produce the node JSON for the entry
        // fields. It is never saved.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("srm_cal_result");
        DynamicObject entryEntity = dy.getDynamicObjectCollection("entryentity").addNew();
        String json = AutoFormulaUtils.bulidNodesJson(entryEntity, "entryentity", true);
        return FormulaHelper.tranExpression(formula, json);
    }

    private static void insertEntryEntity(SrmGetAutoScoreReq model, String entityCode, DynamicObjectCollection dynamicObjectCollection) {
        DynamicObject entryEntity = null;
        // For an empty collection, the entry is created on a temporary bill and then added to the
        // given collection. Otherwise it is created directly on the collection. Both paths set the
        // same fields.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("srm_cal_result");
            entryEntity = dy.getDynamicObjectCollection("entryentity").addNew();
            // The result is written only when the entry actually has a property named entityCode.
            // Ids are copied only when non-null.
            if (entryEntity.containsProperty(entityCode)) {
                entryEntity.set(entityCode, model.getResult());
            }
            setStatus(model, entryEntity);
            entryEntity.set("scoretaskid", model.getScoreTaskId());
            entryEntity.set("indexscoredetailid", model.getIndexScoreDetailId());
            if (model.getSupplierId() != null) {
                entryEntity.set("supplier", model.getSupplierId());
            }
            if (model.getMaterialId() != null) {
                entryEntity.set("material", model.getMaterialId());
            }
            if (model.getCategoryId() != null) {
                entryEntity.set("category", model.getCategoryId());
            }
            dynamicObjectCollection.add(entryEntity);
        } else {
            entryEntity = dynamicObjectCollection.addNew();
            setStatus(model, entryEntity);
            if (entryEntity.containsProperty(entityCode)) {
                entryEntity.set(entityCode, model.getResult());
            }
            entryEntity.set("scoretaskid", model.getScoreTaskId());
            entryEntity.set("indexscoredetailid", model.getIndexScoreDetailId());
            if (model.getSupplierId() != null) {
                entryEntity.set("supplier", model.getSupplierId());
            }
            if (model.getMaterialId() != null) {
                entryEntity.set("material", model.getMaterialId());
            }
            if (model.getCategoryId() != null) {
                entryEntity.set("category", model.getCategoryId());
            }
        }
    }

    private static void setStatus(SrmGetAutoScoreReq model, DynamicObject entryEntity) {
        // A non-null result gives CALING and a null result gives CAL_ERROR. getCalResultList
        // returns neither until the status becomes CALED.
        if (model.getResult() != null) {
            entryEntity.set("status", SrmCalResultStatus.CALING.getVal());
        } else {
            entryEntity.set("status", SrmCalResultStatus.CAL_ERROR.getVal());
        }
    }
}
