/*
 * Static helpers that supplier-admission bill forms call while a bill is being edited. Some build
 * lookup filters, some fill or clear fields and entry rows on the current data model, and
 * setAptitudeStatus writes progress flags back to the srm_aptitudeexam bill named by the
 * aptitudeno field. The filter builders return a map whose "succed" key holds a Boolean and whose
 * "message" key holds either a localized error text or, on success, a QFilter or a set of ids, so
 * callers must check "succed" before using "message". The fill methods read the bill's supplier,
 * org and aptitudeno fields, so those must already be set; setCategory, setCategoryChg and
 * setSampleInfo delete the entryentity rows before recreating them.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.constant.BillAssistConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.enums.SrmMaterialTryResultEnum;
import kd.scm.srm.common.enums.SrmSampleTestResultEnum;
import kd.scm.srm.common.enums.SrmSceneResultEnum;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * 供应商管理公共类，提供资质准入、样品检测、资料试用、现场审核及评估相关的单据编辑方法
 */
public class SrmBillEditUtil {

    private static IAppCache cache = AppCache.get("scm_group");

    private static Log logger = LogFactory.getLog(SrmBillEditUtil.class);

    /**
     * 获取资质准入品类的过滤条件
     *
     * @param currmodel    当前模型
     * @return
     */
    public static Map<String, Object> getAptitudeCategoryFilter(IDataModel currmodel) {

        // The map starts as a success with an empty message; both branches below put a QFilter
        // into "message", so this method never reports failure.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // Throughout this class an id of 0 is treated as "field not filled in"; here it falls
        // through to the material-standard filter because no aptitude bill is loaded.
        long aptitudeId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("aptitudeno"));
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", "=", aptitudeId);
        // Only the entry categories, the iscategory flag and the id are loaded, which is all the
        // branch test and the id list below need; a null result sends control to the else branch.
        DynamicObject aptitudeexam = BusinessDataServiceHelper.loadSingle("srm_aptitudeexam","entryentity.category,iscategory,id", filters);
        // All four conditions must hold to filter by the aptitude bill's own categories: the bill
        // exists, iscategory is on, it has entry rows and at least one row carries a non-zero
        // category. Example: rows with category ids 5 and 0 pass isContainCategory, and both 5 and
        // 0 go into the id list, giving the filter id in (5, 0).
        if (aptitudeexam != null && aptitudeexam.getBoolean("iscategory") && aptitudeexam.getDynamicObjectCollection("entryentity").size() != 0
        		&& isContainCategory(aptitudeexam.getDynamicObjectCollection("entryentity"))) {
        	List<Long> categroyList = new ArrayList<Long>();
        	DynamicObjectCollection categoryObjs = aptitudeexam.getDynamicObjectCollection("entryentity");
        	for (DynamicObject obj : categoryObjs) {
        		categroyList.add(obj.getLong("category.id"));
        	}
        	QFilter filter = new QFilter("id","in",categroyList);
        	resultMap.put("succed", Boolean.TRUE);
        	resultMap.put("message", filter);
            return resultMap;
        } else {// 如果没有品类维度，则按物料分类标准过滤
            resultMap.put("succed", Boolean.TRUE);
            // When the aptitude bill gives no usable categories, the lookup is limited to
            // categories of the standard held in BillAssistConstant.MATERIAL_STANDARD_ID.
            QFilter filter = new QFilter("standard", "=",BillAssistConstant.MATERIAL_STANDARD_ID);
            resultMap.put("message", filter);
            return resultMap;
        }
    }
	/** 
	 *  是否包含品类维度
	 *  参数：categoryEntry
	 *  return：Boolean
	*/
    public static Boolean isContainCategory(DynamicObjectCollection categoryEntry) {
    	// Returns true as soon as any row has a non-zero category id, but the loop does not break,
    	// so every row is still read; an empty collection returns false.
    	Boolean isCategory = false;
    	for(DynamicObject category : categoryEntry) {
    		long categoryId = category.getLong("category.id");
    		if (0 != categoryId) {
				isCategory = true;
			}
    	}
    	return isCategory;
    }
    /**
     * 获取供应商品类库中当前供应商、采购方下的品类ID
     *
     * @param currmodel    当前模型
     * @return
     */
    public static Map<String, Object> getSupOrgCategoryId(IDataModel currmodel) {

    	Map<String, Object> resultMap = new HashMap<String, Object>();
    	resultMap.put("succed", Boolean.TRUE);
    	resultMap.put("message", "");
    	// The supplier is required first; without it the map carries the failure text and no query
    	// runs.
    	long supplierId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("supplier"));
    	if (supplierId == 0) {
    		resultMap.put("succed", Boolean.FALSE);
    		resultMap.put("message", ResManager.loadKDString("请先填写供应商。", "SrmBillEditUtil_2",
    				"scm-srm-common", new Object[0]));
    		return resultMap;
    	}
    	long orgId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("org"));
    	// hasSelectedOrg writes its own failure text into this same map, so returning the map
    	// passes that message straight to the caller.
    	if (!hasSelectedOrg(orgId, resultMap)) {
    		return resultMap;
    	}

    	QFilter[] filters = new QFilter[1];
    	// Keeps library rows of this supplier and org whose auditstatus is neither QUITED nor
    	// INVALID and whose categorytype is "B"; getSupOrgMaterialId uses the same conditions with
    	// "A" to collect materials instead.
    	filters[0] = new QFilter("supplier", "=", supplierId).and("org", "=", orgId).and("auditstatus", "!=", SrmCategoryEnum.QUITED.getVal()).
    			and("categorytype", "=", "B").and("auditstatus", "!=",SrmCategoryEnum.INVALID.getVal());
    	DynamicObjectCollection categoryObjs = QueryServiceHelper.query("srm_supcategory", "category", filters);
    	// A set is used so a category that appears in several library rows is returned once; the
    	// caller receives this Set<Long> in "message", not a QFilter.
    	Set<Long> categroyList = new HashSet<Long>();
    	for (DynamicObject obj : categoryObjs) {
    		categroyList.add(obj.getLong("category"));
    	}
    	resultMap.put("succed", Boolean.TRUE);
    	resultMap.put("message", categroyList);
    	return resultMap;

    }

    /**
     * 校验是否选择了采购方
     *
     * @param orgId
     * @param resultMap
     * @return
     */
    public static boolean hasSelectedOrg(long orgId, Map<String, Object> resultMap) {

    	// On a missing org this mutates the caller's map to a failure; on success the map is left
    	// untouched and true is returned.
    	if (orgId == 0) {
    		resultMap.put("succed", Boolean.FALSE);
    		resultMap.put("message", ResManager.loadKDString("请先填写采购方。", "SrmBillEditUtil_3",
    				"scm-srm-common", new Object[0]));
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * 只能选择供应商品类库中该供应商所在的组织
     *
     * @param currmodel    当前模型
     * @return
     */
    public static Map<String, Object> getSupOrgFilter(IDataModel currmodel) {
     
    	Map<String, Object> resultMap = new HashMap<String, Object>();
    	resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
    	long supplierId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("supplier"));
    	if (supplierId == 0) {
    		resultMap.put("succed", Boolean.FALSE);
    		resultMap.put("message", ResManager.loadKDString("请先填写供应商。", "SrmBillEditUtil_2",
    				"scm-srm-common", new Object[0]));
    		return resultMap;
    	}

    	QFilter[] filters = new QFilter[1];
    	// Unlike getSupOrgCategoryId, this condition excludes only the QUITED status and has no
    	// org or categorytype term, so every other library row of the supplier contributes its
    	// org.
    	filters[0] = new QFilter("supplier", "=", supplierId).and("auditstatus", "!=", SrmCategoryEnum.QUITED.getVal());
    	DynamicObjectCollection orgObjs = QueryServiceHelper.query("srm_supcategory", "org", filters);
    	// An empty result is reported as a failure with a message instead of returning a filter
    	// that matches nothing.
    	if (orgObjs == null || orgObjs.size() == 0) {
    		resultMap.put("succed", Boolean.FALSE);
    		resultMap.put("message", ResManager.loadKDString("供应商品类库没有符合条件的组织。", "SrmBillEditUtil_5",
    				"scm-srm-common", new Object[0]));
    		return resultMap;
    	} else {
    		List<Long> orgList = new ArrayList<Long>();
    		for (DynamicObject obj : orgObjs) {
    			orgList.add(obj.getLong("org"));
    		}
    		// Org ids can repeat in the list when the supplier has several library rows under one
    		// org; the "in" filter receives them as collected.
    		QFilter filter = new QFilter("id", "in", orgList);
    		resultMap.put("succed", Boolean.TRUE);
    		resultMap.put("message", filter);
    		return resultMap;
    	}
    }

    /**
     * 按照评估类型过滤评估等级
     *
     * @param currmodel    当前模型
     * @return
     */
    public static Map<String, Object> getEvaGradeFilter(IDataModel currmodel) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        long evatypeId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("evatype"));
        // The grade lookup depends only on the evaluation type, so an empty type stops here with a
        // localized prompt.
        if (evatypeId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估类型。", "SrmBillEditUtil_6",
                    "scm-srm-common", new Object[0]));
            return resultMap;
        }

        QFilter filter = new QFilter("evatype", "=", evatypeId);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", filter);
        return resultMap;
    }

    /**
     * 按评估类型、评估组织及品类过滤评估方案
     *
     * @param currmodel    当前模型
     * @return
     */
    public static Map<String, Object> getSchemeFilter(IDataModel currmodel) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        long evatypeId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("evatype"));
        long orgId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("org"));
        long categoryId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("category"));

        // The combined check runs first so a user missing both fields gets one message naming
        // both, rather than only the first missing one.
        if (evatypeId == 0 && orgId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估类型和评估组织。", "SrmBillEditUtil_7", "scm-srm-common", new Object[0]));
            return resultMap;
        }
        if (evatypeId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估类型。", "SrmBillEditUtil_6", "scm-srm-common", new Object[0]));
            return resultMap;
        }
        if (orgId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估组织。", "SrmBillEditUtil_12", "scm-srm-common", new Object[0]));
            return resultMap;
        }
        // A scheme matches when its evatype equals the bill's and it is either not restricted by
        // org (isorg false) or its orgscope multi-select contains the org. Example with org 100: a
        // scheme with isorg false matches, one with isorg true and orgscope {100, 200} matches,
        // one with orgscope {200} does not.
        QFilter qFilter = new QFilter("evatype", "=", evatypeId).and(new QFilter("isorg", "=", Boolean.FALSE).or("orgscope.fbasedataid", "=", orgId));
        // The category term is added only when the bill has a category, so with no category even
        // category-restricted schemes remain selectable; otherwise a scheme needs iscategory false
        // or the category in its categoryscope.
        if (categoryId != 0) {
            qFilter = qFilter.and(new QFilter("iscategory", "=", Boolean.FALSE).or("categoryscope.fbasedataid", "=", categoryId));
        }
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", qFilter);
        return resultMap;
    }

    public static Map<String, Object> getIndexFilter(IDataModel currmodel) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        // Checks the evatype object for null instead of a zero id, then reads its id directly.
        DynamicObject obj = currmodel.getDataEntity().getDynamicObject("evatype");
        if (obj == null) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估类型。", "SrmBillEditUtil_6", "scm-srm-common", new Object[0]));
            return resultMap;
        }
        long evatypeId = obj.getLong("id");
        // Indexes apply when isevatype is false, meaning they are not tied to types, or when their
        // evatypescope contains this type; the ids are fetched first so an empty result can be
        // reported as a failure.
        QFilter qFilter = new QFilter("isevatype", "=", Boolean.FALSE).or("evatypescope.fbasedataid", "=", evatypeId);
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_index", "id", new QFilter[]{qFilter});
        if (rows == null || rows.size() == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("该评估类型无对应评估指标。", "SrmBillEditUtil_8", "scm-srm-common", new Object[0]));
        } else {
            List<Long> indexIds = new ArrayList<>();
            for (DynamicObject row : rows) {
                indexIds.add(row.getLong("id"));
            }
            // The matched ids are wrapped in a plain id filter for the lookup field.
            QFilter filter = new QFilter("id", "in", indexIds);
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("message", filter);
        }
        return resultMap;
    }

    /**
     * 根据分录中填写的指标带出对应的指标分类
     *
     * @param currmodel    当前模型
     * @return
     */
    public static Map<String, Object> getIndexClassFilter(IDataModel currmodel) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // Index classes are taken from the index chosen on each entry row of the current bill, so
        // the bill must have at least one row.
        DynamicObjectCollection rows = currmodel.getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估指标。", "SrmBillEditUtil_9",
                    "scm-srm-common", new Object[0]));
            return resultMap;
        } else {
            List<Long> indexClassIds = new ArrayList<>();
            for (DynamicObject row : rows) {
                DynamicObject obj = row.getDynamicObject("index");
                if (obj != null) {
                    // Indexes whose scoretype is "9" are skipped and contribute no class; rows
                    // with no index chosen are skipped as well.
                    if ("9".equals(obj.getString("scoretype"))) {
                        continue;
                    }
                    // The bill's istypescorer flag decides which level is offered: indextype of
                    // each index when it is on, indexclass otherwise.
                    if (currmodel.getDataEntity().getBoolean("istypescorer")) {
                        indexClassIds.add(obj.getLong("indextype.id"));
                    } else {
                        indexClassIds.add(obj.getLong("indexclass.id"));
                    }
                }
            }
            // Success is returned even when every row was skipped, in which case the id list is
            // empty.
            QFilter filter = new QFilter("id", "in", indexClassIds);
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("message", filter);
            return resultMap;
        }
    }

    /**
     * Same selection as getIndexClassFilter, but the index rows come from the saved srm_scheme
     * chosen on the bill instead of the bill's own entry rows.
     */
    public static Map<String, Object> getIndexClassFilterFromScheme(IDataModel currmodel) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        long schemeId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("scheme"));
        if (schemeId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估方案。", "SrmBillEditUtil_10",
                    "scm-srm-common", new Object[0]));
            return resultMap;
        }
        // The scheme is loaded in full so its entryentity rows and their index references are
        // available.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请先填写评估方案对应的评估指标。", "SrmBillEditUtil_11",
                    "scm-srm-common", new Object[0]));
            return resultMap;
        } else {
            List<Long> indexClassIds = new ArrayList<>();
            for (DynamicObject row : rows) {
                DynamicObject obj = row.getDynamicObject("index");
                if (obj != null) {
                    if ("9".equals(obj.getString("scoretype"))) {
                        continue;
                    }
                    // The istypescorer flag is read from the current bill here, while the
                    // scheme-id overload below reads it from the scheme itself.
                    if (currmodel.getDataEntity().getBoolean("istypescorer")) {
                        indexClassIds.add(obj.getLong("indextype.id"));
                    } else {
                        indexClassIds.add(obj.getLong("indexclass.id"));
                    }
                }
            }
            QFilter filter = new QFilter("id", "in", indexClassIds);
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("message", filter);
            return resultMap;
        }
    }

    /**
     * Variant for callers that have only a scheme id; both the index rows and the istypescorer
     * flag come from the loaded scheme.
     */
    public static Map<String, Object> getIndexClassFilterFromScheme(long schemeId) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        if (schemeId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估方案。", "SrmBillEditUtil_10",
                    "scm-srm-common", new Object[0]));
            return resultMap;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("entryentity");
        if (rows == null || rows.size() == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请先填写评估方案对应的评估指标。", "SrmBillEditUtil_11",
                    "scm-srm-common", new Object[0]));
            return resultMap;
        } else {
            List<Long> indexClassIds = new ArrayList<>();
            for (DynamicObject row : rows) {
                DynamicObject obj = row.getDynamicObject("index");
                if (obj != null) {
                    if ("9".equals(obj.getString("scoretype"))) {
                        continue;
                    }
                    // Reads istypescorer from the scheme, since no bill model is available in this
                    // overload.
                    if (scheme.getBoolean("istypescorer")) {
                        indexClassIds.add(obj.getLong("indextype.id"));
                    } else {
                        indexClassIds.add(obj.getLong("indexclass.id"));
                    }
                }
            }
            QFilter filter = new QFilter("id", "in", indexClassIds);
            resultMap.put("succed", Boolean.TRUE);
            resultMap.put("message", filter);
            return resultMap;
        }
    }

    /**
     * Same checks and filter as getSchemeFilter(IDataModel), taking the three ids directly so it
     * can be used without a data model; a categoryId of 0 leaves out the category term.
     */
    public static Map<String, Object> getSchemeFilter(long evatypeId, long orgId, long categoryId) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        if (evatypeId == 0 && orgId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估类型和评估组织。", "SrmBillEditUtil_7", "scm-srm-common", new Object[0]));
            return resultMap;
        }
        if (evatypeId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估类型。", "SrmBillEditUtil_6", "scm-srm-common", new Object[0]));
            return resultMap;
        }
        if (orgId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估组织。", "SrmBillEditUtil_12", "scm-srm-common", new Object[0]));
            return resultMap;
        }
        QFilter qFilter = new QFilter("evatype", "=", evatypeId).and(new QFilter("isorg", "=", Boolean.FALSE).or("orgscope.fbasedataid", "=", orgId));
        if (categoryId != 0) {
            qFilter = qFilter.and(new QFilter("iscategory", "=", Boolean.FALSE).or("categoryscope.fbasedataid", "=", categoryId));
        }
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", qFilter);
        return resultMap;
    }

    /**
     * 设置供应商资质准入审批单，取最早一张符合条件的已审核资质准入单
     *
     * @param currModel    当前模型
     * @param typeField        过滤字段(ismaterial/issample)
     * @param resultField    需为"0"的结果字段
     */
    public static void setAptitudeNo(IDataModel currModel, String typeField, String resultField) {

        // Picks the earliest matching audited srm_aptitudeexam bill for the supplier and org and
        // writes it to aptitudeno; for bizType "6" it also fills sceneno.
        DynamicObject billObj = currModel.getDataEntity(true);
        String bizType = billObj.getString("biztype");
        // Both fields are cleared first, so when no supplier or no matching aptitude bill is found
        // the bill ends with them empty rather than keeping stale values.
        currModel.setValue("aptitudeno", null);
        currModel.setValue("bizpartner", null);
        long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("supplier"));
        if (supplierId == 0) {
            return;
        }
        long orgId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("org"));

        DynamicObject supplier = (DynamicObject) currModel.getValue("supplier");
        // The business partner is copied from the supplier's bizpartner_id so the two fields stay
        // consistent whenever the aptitude is re-derived.
        currModel.setValue("bizpartner", supplier.getLong("bizpartner_id"));

        QFilter[] filters = new QFilter[1];
        // typeField names the flag on the aptitude bill that must be "1" (ismaterial or issample
        // per the javadoc) and resultField the result that must be "0"; the bill must also be
        // audited and have examresult "0".
        filters[0] = new QFilter("supplier", "=", supplierId).and("org", "=", orgId).
                and(typeField, "=", "1").
                and(resultField, "=", "0").
                and("auditstatus", "=", BillStatusEnum.AUDIT.getVal()).
                and("examresult", "=", "0");

        DynamicObject org = currModel.getDataEntity().getDynamicObject("org");

        // The exclusion below applies only when an org is set and category mode is not enabled for
        // it per SrmCategoryConfigUtil.
        boolean isCategory = Boolean.TRUE.equals(SrmCategoryConfigUtil.isCategory(org));

        if (org != null && !isCategory && Objects.nonNull(org)) {
            if (typeField.equals("issample") || typeField.equals("ismaterial")) {
                // Chooses the exam bill type matching typeField; aptitude bills already referenced
                // by such a bill with auditstatus "B" for the same supplier and org are collected
                // so they are not offered again.
                String billKey = (typeField.equals("issample")) ? "srm_sampleexam" : "srm_materialexam";
                DynamicObjectCollection examRows = QueryServiceHelper.query(billKey, "aptitudeno.id", new QFilter[]{
                        new QFilter("auditstatus", "=", "B").and("supplier.id", "=", supplierId).and("org.id", "=", org.getPkValue())
                });
                Set<Long> idSet = new HashSet<>(16);
                for (DynamicObject examRow : examRows) {
                    long aptitudenoId = examRow.getLong("aptitudeno.id");
                    idSet.add(aptitudenoId);
                }
                // The exclusion is appended by calling and on the existing filter object, so the
                // filter used in the query below carries it.
                filters[0].and("id", "not in", idSet);
            }
        }
        // Results are ordered by billdate and only the first row is used, which gives the earliest
        // bill. Example: matching bills dated in March and January yield the January bill.
        DynamicObjectCollection aptitudeObjs = QueryServiceHelper.query("srm_aptitudeexam", "id", filters, "billdate");
        if (aptitudeObjs == null || aptitudeObjs.size() == 0) {
            return;
        } else {
            long aptitudeId = aptitudeObjs.get(0).getLong("id");
            if (aptitudeId == 0) {
                return;
            } else {
                currModel.setValue("aptitudeno", aptitudeId);
                // For bizType "6" the first audited srm_sceneexam of this aptitude whose
                // sceneresult is PASS, ordered by billdate, is written to sceneno; sceneno is not
                // cleared beforehand, so a previous value stays when none is found.
                if (bizType.equals("6")) {
                    DynamicObject sceneObj = QueryRecordUtil.queryRecordSet("srm_sceneexam", "id", "aptitudeno", aptitudeId, "auditstatus", BillStatusEnum.AUDIT.getVal(), "sceneresult", SrmSceneResultEnum.PASS.getVal(), null, null, null, "queryOneOrder", "billdate");
                    if (sceneObj == null) {
                        return;
                    }
                    long sceneId = sceneObj.getLong("id");
                    if (sceneId == 0) {
                        return;
                    } else {
                        currModel.setValue("sceneno", sceneId);
                    }
                }
            }
        }
    }

    /**
     * 根据样品通知单填写信息带出样品检测单信息
     *
     * @param currModel    当前模型
     */
    public static void setSampleInfo(IDataModel currModel) {

        // Copies the remark and entry rows of the srm_samplenotify bill chosen in notifyno onto
        // the current bill; with no notify bill nothing changes.
        long sampleNotifyId = SrmCommonUtil.getPkValue(currModel.getDataEntity().getDynamicObject("notifyno"));
        if (sampleNotifyId == 0) {
            return;
        }
        DynamicObject sampleObj = BusinessDataServiceHelper.loadSingle(sampleNotifyId, "srm_samplenotify");
        if (sampleObj == null) {
            return;
        }
        String remark = sampleObj.getString("remark");
        currModel.getDataEntity().set("remark", remark);
        DynamicObjectCollection sampleEntries = sampleObj.getDynamicObjectCollection("entryentity");
        if (sampleEntries == null) {
            return;
        } else if (sampleEntries.size() != 0) {
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < sampleEntries.size(); i++) {
                DynamicObject entry = sampleEntries.get(i);
                long categoryId = SrmCommonUtil.getPkValue(entry.getDynamicObject("category"));
                long materielId = SrmCommonUtil.getPkValue(entry.getDynamicObject("material"));
                long unitId = SrmCommonUtil.getPkValue(entry.getDynamicObject("unit"));
                BigDecimal qty = entry.getBigDecimal("qty");
                Date senddate = entry.getDate("senddate");
                BigDecimal sendqty = entry.getBigDecimal("sendqty");
                Date arrivaldate = entry.getDate("arrivaldate");
                String receiver = entry.getString("receiver");
                String phone = entry.getString("phone");
                String address = entry.getString("address");
                // seq is 1-based while the row index is 0-based. Example: three notify entries
                // become rows 0, 1 and 2 with seq 1, 2 and 3.
                vs.set("seq", i + 1, i);
                vs.set("category", categoryId, i);
                vs.set("material", materielId, i);
                vs.set("unit", unitId, i);
                vs.set("qty", qty, i);
                vs.set("senddate", senddate, i);
                vs.set("sendqty", sendqty, i);
                vs.set("arrivaldate", arrivaldate, i);
                vs.set("receiver", receiver, i);
                vs.set("phone", phone, i);
                vs.set("address", address, i);

            }
            // The cast requires the model to be an AbstractFormDataModel; the rows are deleted
            // before the batch insert so the copied rows replace the old ones instead of being
            // appended.
            AbstractFormDataModel model = (AbstractFormDataModel) currModel;
            // 删除所有行
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", vs);
        }
    }

    /**
     * 根据单据类型带出进行过资质准入或其他操作后的品类
     *
     * @param currModel    当前模型
     */
    public static void setCategory(AbstractFormDataModel currModel) {

        DynamicObject billObj = currModel.getDataEntity(true);
        String bizType = billObj.getString("biztype");
        // A bizType of "B" is handled exactly like "4" for the rest of the method.
        if ("B".equals(bizType)) {
            bizType = "4";// 按样品检测的单据类型处理
        }
        // 删除品类分录
        currModel.deleteEntryData("entryentity");
        long aptitudeId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("aptitudeno"));
        if (aptitudeId == 0) {
            return;
        }
        DynamicObject aptitudeObj = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam");
        if (aptitudeObj == null) {
            return;
        }
        // These are the aptitude bill's own category rows; for bizTypes other than "3" rows
        // already passed in a later step are removed from this loaded collection before it is
        // copied, and the collection is not saved here.
        DynamicObjectCollection categoryEntries = aptitudeObj.getDynamicObjectCollection("entryentity");
        if (bizType.equals("3") || bizType.equals("B")) {// 如果是现场等级审核则不需要过滤
        } else {
            String billType = "";
            // Any bizType outside "4", "5" and "6" leaves billType empty, so none of the branches
            // below fills the lists and no row is removed.
            switch (bizType) {
                case "4":// 样品检测
                    billType = "srm_sampleexam";
                    break;
                case "5":// 资料试用评估
                    billType = "srm_materialexam";
                    break;
                case "6":// 准入审批
                    billType = "srm_supapprove";
                    break;
            }
            DynamicObjectCollection aptitudeBill = QueryServiceHelper.query("srm_aptitudeexam", "entryentity.category.id,entryentity.material.id,entryentity.categorytype",
                    new QFilter[]{
                            new QFilter("billstatus", "=", "C").and(new QFilter("id", "=", aptitudeId))
                    });
            // Maps the aptitude bill's rows for the passed-check lookups: type "A" rows map
            // material id to category id, type "B" rows map category id to 1. Example: an "A" row
            // (material 30, category 8) and a "B" row (category 9) give {30→8, 9→1}.
            Map<Long, Long> hasMap = new HashMap<>(16);
            for (DynamicObject aptitudeDyo : aptitudeBill) {
                Long categoryId = aptitudeDyo.getLong("entryentity.category.id");
                Long materialId = aptitudeDyo.getLong("entryentity.material.id");
                String categorytype = aptitudeDyo.getString("entryentity.categorytype");
                if (Objects.isNull(categorytype)) {
                    continue;
                }
                if (categorytype.equals("A")) {
                    hasMap.put(materialId, categoryId);
                } else if (categorytype.equals("B")) {
                    hasMap.put(categoryId, 1L);
                }
            }
            List<Long> categoryIdList = new ArrayList<>(16);
            List<Long> materialIdList = new ArrayList<>(16);
            // For sample exams each entry row counts on its own: a qualified row adds its category
            // once if the map marks it with 1, and adds its material when the map has it as a key.
            if (billType.equals("srm_sampleexam")) {

                DynamicObject[] sampleexamBills = BusinessDataServiceHelper.load(billType, "entryentity,entryentity.category,entryentity.category.id,entryentity.testresult,entryentity.material,entryentity.material.id", new QFilter[]{
                        new QFilter("aptitudeno.id", "=", aptitudeId).and(new QFilter("auditstatus", "=", "C"))
                });
                for (DynamicObject sampleexamBill : sampleexamBills) {
                    DynamicObjectCollection entryentity = sampleexamBill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryData : entryentity) {
                        Long categoryId = entryData.getLong("category.id");
                        Long materialId = entryData.getLong("material.id");
                        String testresult = entryData.getString("testresult");
                        if (testresult.equals(SrmSampleTestResultEnum.QUALIFIED.getVal())) {
                            if ((!categoryIdList.contains(categoryId)) && (hasMap.get(categoryId) != null) && (hasMap.get(categoryId) == 1)) {
                                categoryIdList.add(categoryId);
                            }
                            if (hasMap.containsKey(materialId)) {
                                materialIdList.add(materialId);
                            }
                        }
                    }
                }
            } else if (billType.equals("srm_materialexam")) {
                // For material trials the result is on the bill header, so every row of a
                // qualified bill counts and every row of an unqualified bill is ignored.
                DynamicObject[] materialexamBills = BusinessDataServiceHelper.load(billType, "entryentity,entryentity.category,entryentity.category.id,tryresult,entryentity.material,entryentity.material.id", new QFilter[]{
                        new QFilter("aptitudeno.id", "=", aptitudeId).and(new QFilter("auditstatus", "=", "C"))
                });
                for (DynamicObject materialexamBill : materialexamBills) {
                    DynamicObjectCollection entryentity = materialexamBill.getDynamicObjectCollection("entryentity");
                    String tryresult = materialexamBill.getString("tryresult");
                    if (tryresult.equals(SrmMaterialTryResultEnum.QUALIFIED.getVal())) {
                        for (DynamicObject entryData : entryentity) {
                            Long categoryId = entryData.getLong("category.id");
                            Long materialId = entryData.getLong("material.id");
                            if ((!categoryIdList.contains(categoryId)) && (hasMap.get(categoryId) != null) && (hasMap.get(categoryId) == 1)) {
                                categoryIdList.add(categoryId);
                            }
                            if (hasMap.containsKey(materialId)) {
                                materialIdList.add(materialId);
                            }
                        }
                    }
                }
            } else if (billType.equals("srm_supapprove")) {
                // Approval bills linked to this aptitude give the categories and materials already
                // approved; the aptitude's issample and ismaterial flags decide which checks each
                // row must have passed.
                DynamicObject[] supapproveBills = BusinessDataServiceHelper.load(billType, "aptitudeno,entryentity.categorystatus,entryentity,entryentity.category,entryentity.category.id,entryentity.tryresult,entryentity.testresult,entryentity.categoryfullname,entryentity.sampleno,entryentity.tryno,entryentity.material,entryentity.material.id,categorytype", new QFilter[]{
                        new QFilter("aptitudeno.id", "=", aptitudeId).and(new QFilter("auditstatus", "=", "C"))
                });
                for (DynamicObject supapproveBill : supapproveBills) {
                    DynamicObjectCollection entryentity = supapproveBill.getDynamicObjectCollection("entryentity");
                    Boolean issample = supapproveBill.getDynamicObject("aptitudeno").getBoolean("issample");
                    Boolean ismaterial = supapproveBill.getDynamicObject("aptitudeno").getBoolean("ismaterial");
                    for (DynamicObject dataRow : entryentity) {
                        Long categoryId = dataRow.getDynamicObject("category").getLong("id");
                        String testresult = dataRow.getString("testresult");
                        String tryresult = dataRow.getString("tryresult");
                        String tryno = dataRow.getString("tryno");
                        String sampleno = dataRow.getString("sampleno");
                        String categorystatus = dataRow.getString("categorystatus");
                        String categorytype = dataRow.getString("categorytype");
                        // A row is skipped when a required sample or trial bill number is blank,
                        // when a required result is not QUALIFIED, or when categorystatus is
                        // empty.
                        if ((issample && (Objects.isNull(sampleno) || sampleno.trim().equals("")))
                                || (ismaterial && (Objects.isNull(tryno) || tryno.trim().equals("")))
                                || (issample && !testresult.equals(SrmSampleTestResultEnum.QUALIFIED.getVal()))
                                || (ismaterial && !tryresult.equals(SrmMaterialTryResultEnum.QUALIFIED.getVal()))
                                || Objects.isNull(categorystatus) || categorystatus.equals("")
                        ) {
                            continue;
                        }
                        // Type "A" rows also record their material; every accepted row records its
                        // category.
                        if (categorytype.equals("A")) {
                            Long materialId = dataRow.getDynamicObject("material").getLong("id");
                            materialIdList.add(materialId);
                        }
                        categoryIdList.add(categoryId);
                    }
                }
            }
            // Walks the rows backwards so removing a row does not shift the indexes still to be
            // visited. Example: of rows 0 to 3, removing row 3 and then row 1 leaves rows 0 and 2
            // correct.
            for (int i = categoryEntries.size() - 1; i >= 0; i--) {
                String categorytype = categoryEntries.get(i).getString("categorytype");
                if (categoryEntries.get(i).getDynamicObject("category") != null) {
                    Long categoryId = categoryEntries.get(i).getDynamicObject("category").getLong("id");
                    // A "B" row goes when its category has passed and an "A" row when its material
                    // has passed; rows without a category are always kept.
                    if ((categorytype.equals("B")) && (categoryIdList.contains(categoryId))) {
                        categoryEntries.remove(i);
                    } else if ((categorytype.equals("A"))) {
                        Long materialId = categoryEntries.get(i).getDynamicObject("material").getLong("id");
                        if (materialIdList.contains(materialId)) {
                            categoryEntries.remove(i);
                        }
                    }
                }
            }
        }

        // When every row was removed or the aptitude bill has none, the entry stays empty.
        if (categoryEntries == null || categoryEntries.size() == 0) {
            return;
        }
        TableValueSetter vs = new TableValueSetter();

        // All audited sample and material exam bills of this aptitude are fetched once, flattened
        // to one row per entry, and reused for every category row below.
        DynamicObjectCollection sampleObjs = QueryServiceHelper.query("srm_sampleexam", "id,entryentity.category.id,entryentity.material.id,entryentity.testresult",
                new QFilter[]{new QFilter("billstatus", "=", "C").and(new QFilter("aptitudeno.id", "=", aptitudeId)).and(new QFilter("auditstatus", "=", "C"))});

        DynamicObjectCollection materialObjs = QueryServiceHelper.query("srm_materialexam", "id,entryentity.category.id,entryentity.material.id,tryresult",
                new QFilter[]{new QFilter("billstatus", "=", "C").and(new QFilter("aptitudeno.id", "=", aptitudeId)).and(new QFilter("auditstatus", "=", "C"))});

        for (int i = 0; i < categoryEntries.size(); i++) {
            DynamicObject entry = categoryEntries.get(i);
            // Site grade audits ("3") also carry the row's categorytype.
            if (bizType.equals("3")) {
                String categoryType = entry.getString("categorytype");
                vs.set("categorytype", categoryType, i);
            }
            long categoryId = SrmCommonUtil.getPkValue(entry.getDynamicObject("category"));
            long materialId = SrmCommonUtil.getPkValue(entry.getDynamicObject("material"));

            // seq is renumbered from 1 over the rows that remain after removal.
            vs.set("seq", i + 1, i);
            vs.set("category", categoryId, i);
            vs.set("material", materialId, i);
            vs.set("note", entry.getString("note"), i);

            if (bizType.equals("6")) {// 准入审批时带出样品检测和资料试用的结果
                String categoryType = entry.getString("categorytype");
                vs.set("categorytype", categoryType, i);
                boolean issourcelist = entry.getBoolean("issourcelist");
                Date effectdate = entry.getDate("effectdate");
                Date expirydate = entry.getDate("expirydate");
                vs.set("issourcelist", issourcelist, i);
                vs.set("effectdate", effectdate, i);
                vs.set("expirydate", expirydate, i);
                // 样品检测,找到样品检测，且检测结果为合格时，设置为合格
                DynamicObject sampleObj = null;
                // testresult starts at "3" (no sample bill found); the first matching bill sets
                // "2", and any matching row with a QUALIFIED result sets "1" and points sampleno
                // at that bill. A later unqualified row never downgrades a "1". Example for
                // category 7: bill 11 unqualified then bill 12 qualified gives sampleno 12 with
                // result "1".
                String sampleObjTestresult = "3";
                for (DynamicObject tmpObj : sampleObjs) {
                    // "B" rows are matched on category id, all other rows on material id.
                    if (categoryType.equals("B")) {
                        long curcategoryId = tmpObj.getLong("entryentity.category.id");
                        if (curcategoryId == categoryId) {
                            if (sampleObj == null) {
                                sampleObj = tmpObj;
                                sampleObjTestresult = "2";
                            }
                            String testresult = tmpObj.getString("entryentity.testresult");
                            if (!StringUtils.isBlank(testresult)) {
                                if (testresult.equals(SrmSampleTestResultEnum.QUALIFIED.getVal())) {
                                    sampleObj = tmpObj;
                                    sampleObjTestresult = "1";
                                }
                            }
                        }
                    } else {
                        long curmaterialId = tmpObj.getLong("entryentity.material.id");
                        if (curmaterialId == materialId) {
                            if (sampleObj == null) {
                                sampleObj = tmpObj;
                                sampleObjTestresult = "2";
                            }
                            String testresult = tmpObj.getString("entryentity.testresult");
                            if (!StringUtils.isBlank(testresult)) {
                                if (testresult.equals(SrmSampleTestResultEnum.QUALIFIED.getVal())) {
                                    sampleObj = tmpObj;
                                    sampleObjTestresult = "1";
                                }
                            }
                        }
                    }
                }
                if (sampleObj == null) {
                    vs.set("sampleno", null, i);
                    vs.set("testresult", "3", i);
                } else {
                    vs.set("sampleno", sampleObj.getString("id"), i);
                    vs.set("testresult", sampleObjTestresult, i);
                }

                // 资料试用
                DynamicObject materialObj = null;
                // Same precedence as the sample lookup, but the QUALIFIED test uses the bill
                // header's tryresult. Example for material 40: a qualified bill 21 followed by an
                // unqualified bill 22 keeps tryno 21 with result "1", since an unqualified bill is
                // taken only while nothing is set.
                String materialObjTryresult = "3";
                for (DynamicObject tmpObj : materialObjs) {
                    String tryresult = tmpObj.getString("tryresult");

                    if (categoryType.equals("B")) {
                        Long curcategoryId = tmpObj.getLong("entryentity.category.id");

                        if (curcategoryId.longValue() == categoryId) {
                            if (tryresult.equals(SrmMaterialTryResultEnum.QUALIFIED.getVal())) { // 为合格
                                materialObj = tmpObj;
                                materialObjTryresult = "1";
                            } else {
                                if (materialObj == null) {// 为不合格
                                    materialObj = tmpObj;
                                    materialObjTryresult = "2";
                                }
                            }
                        }
                    } else {
                        Long curmaterialId = tmpObj.getLong("entryentity.material.id");

                        if (curmaterialId.longValue() == materialId) {
                            if (tryresult.equals(SrmMaterialTryResultEnum.QUALIFIED.getVal())) {
                                materialObj = tmpObj;
                                materialObjTryresult = "1";
                            } else {
                                if (materialObj == null) {// 为不合格
                                    materialObj = tmpObj;
                                    materialObjTryresult = "2";
                                }
                            }
                        }
                    }
                }
                if (materialObj == null) {
                    vs.set("tryno", null, i);
                    vs.set("tryresult", "3", i);
                } else {
                    vs.set("tryno", materialObj.getString("id"), i);
                    vs.set("tryresult", materialObjTryresult, i);
                }
            }
        }
        // All rows are created in one batch after the loop, once every field of every row has been
        // set.
        currModel.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 根据供应商和采购方带出供应商品类库中有效的品类
     *
     * @param currModel    当前模型
     */
    public static void setCategoryChg(AbstractFormDataModel currModel) {

        // Refills the category entry from the supplier category library rows of the bill's
        // supplier and org, excluding the QUITED and INVALID statuses.
        DynamicObject billObj = currModel.getDataEntity(true);
        // 删除品类分录
        currModel.deleteEntryData("entryentity");
        long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("supplier"));
        long orgId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("org"));
        QFilter filter = new QFilter("supplier", "=", supplierId).and("org", "=", orgId).
                and("auditstatus", "!=", SrmCategoryEnum.QUITED.getVal()).and("auditstatus",
                "!=", SrmCategoryEnum.INVALID.getVal());
        DynamicObject[] categoryObjs = BusinessDataServiceHelper.load("srm_supcategory", "category,auditstatus,categorytype,material_id,issourcelist,effectdate,expirydate", new QFilter[]{filter});
        if (categoryObjs == null || categoryObjs.length == 0) {
            return;
        }
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < categoryObjs.length; i++) {
            DynamicObject entry = categoryObjs[i];
            long categoryId = SrmCommonUtil.getPkValue(entry.getDynamicObject("category"));
            String status = entry.getString("auditstatus");
            String categorytype = entry.getString("categorytype");
            boolean issourcelist = entry.getBoolean("issourcelist");
            long material_id = entry.getLong("material_id");

            vs.set("seq", i + 1, i);
            vs.set("category", categoryId, i);
            // The library row's current auditstatus goes into categorystatus_old, and
            // supcategory_id records the library row's primary key on each entry row.
            vs.set("categorystatus_old", status, i);
            vs.set("categorytype", categorytype, i);
            vs.set("issourcelist", issourcelist, i);
            vs.set("material_id", material_id, i);// 需要带出物料标识
            vs.set("effectdate", entry.getDate("effectdate"), i);
            vs.set("expirydate", entry.getDate("expirydate"), i);
            vs.set("supcategory_id", entry.getPkValue(), i);
        }
        currModel.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 根据资质准入带出有效的样品检测通知单
     *
     * @param currModel    当前模型
     */
    public static void setSampleNotifyNo(IDataModel currModel) {

        DynamicObject billObj = currModel.getDataEntity(true);
        long aptitudeId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("aptitudeno"));
        // Without an aptitude the notify field is cleared; when an aptitude exists but no notify
        // bill matches, notifyno keeps its previous value.
        if (aptitudeId == 0) {
            currModel.setValue("notifyno", null);
            return;
        }
        // The or calls are nested inside the argument of the last and, so the filter is aptitude
        // match AND audited AND (cfmstatus "B" or "D" or "E").
        QFilter filter = new QFilter("aptitudeno", "=", aptitudeId).and(
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())).and(
                new QFilter("cfmstatus", "=", "B").or(
                        new QFilter("cfmstatus", "=", "D")).or(
                        new QFilter("cfmstatus", "=", "E")));
        // Ordered by billdate and the first row taken, so the earliest qualifying notify bill is
        // chosen.
        DynamicObjectCollection tempObjs = QueryServiceHelper.query("srm_samplenotify", "id", new QFilter[]{filter}, "billdate");
        if (tempObjs == null || tempObjs.size() == 0) {
            return;
        }
        long sampleNotifyId = tempObjs.get(0).getLong("id");
        if (sampleNotifyId == 0) {
            return;
        } else {
            currModel.setValue("notifyno", sampleNotifyId);
        }
    }

    /**
     * 根据资质准入带出是否需要现场等级审核，如果需要则现场等级审核字段为必填，否则为非必填
     *
     * @param currModel    当前模型
     * @param currView     当前视图
     */
    public static void setScenenoMustinput(IDataModel currModel, IFormView currView) {

        DynamicObject billObj = currModel.getDataEntity(true);
        DynamicObject aptitudeObj = billObj.getDynamicObject("aptitudeno");
        // Clearing the aptitude clears sceneno and returns without changing the field's visibility
        // or mandatory state.
        if (aptitudeObj == null) {
            currModel.setValue("sceneno", null);
            return;
        }
        BasedataEdit sceneno = (BasedataEdit) currView.getControl("sceneno");
        // Visibility and mandatory are switched together from the aptitude's isscene flag, so the
        // field is never required while hidden.
        if (aptitudeObj.getBoolean("isscene")) {
            currView.setVisible(Boolean.TRUE, new String[]{"sceneno"});
            sceneno.setMustInput(true);
        } else {
            currView.setVisible(Boolean.FALSE, new String[]{"sceneno"});
            sceneno.setMustInput(false);
        }
    }

    /**
     * 是否显示采购组织及品类
     *
     * @param currView    当前视图
     */
    public static void setOrg_CategoryVisible(IFormView currView, String bizType, String pl_org, String pl_category) {

        // Fields are only hidden when the matching parameter is false and a field key was given; a
        // true value leaves the current visibility as it is.
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        if (paraMap.get("ispurorg") == false && pl_org != null) {
            currView.setVisible(Boolean.FALSE, new String[]{pl_org});
        }
        if (paraMap.get("iscategory") == false && pl_category != null) {
            currView.setVisible(Boolean.FALSE, new String[]{pl_category});
        }
    }

    /**
     * 按统一社会信用代码或名称查找供应商并设置供应商
     *
     * @param currModel
     */
    public static void setSupplier(IDataModel currModel) {

        // Looks up srm_supplier by the bill's number as societycreditcode or by the bill's name,
        // taking a single record; when none matches the supplier field is cleared.
        DynamicObject supplierobj = QueryRecordUtil.queryRecordSet("srm_supplier", "id,auditstatus,enable", "societycreditcode",
                currModel.getDataEntity().getString("number"), "name", currModel.getDataEntity().getString("name"),
                null, null, null, null, "or", "queryOne", null);
        if (supplierobj != null) {
            currModel.setValue("supplier", supplierobj.getLong("id"));
        } else {
            currModel.setValue("supplier", null);
        }
    }

    /**
     * 根据资质准入审批更新资质准入审批表
     *
     * @param bizType    业务类型
     * @param dynamicObject        现场等级审批、样品检测、资料试用评估或提交/取消提交时单据内容
     * @param finished        事件是否已完成 true-已完成; false-取消完成
     * @return resultMap
     */
    public static Map<String, Object> setAptitudeStatus(String bizType, DynamicObject dynamicObject, boolean finished) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        // A dynamicObject without an aptitude reference returns the initial success map without
        // loading or saving anything.
        long aptitudeId = SrmCommonUtil.getPkValue(dynamicObject.getDynamicObject("aptitudeno"));
        if (aptitudeId == 0) {
            return resultMap;
        } else {
            DynamicObject aptitudeObj = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam");
            if (aptitudeObj == null) {
                return resultMap;
            }

            // bizType picks the flag on the aptitude bill that records the step as finished or
            // cancelled; values outside "3" to "6" change nothing, but the bill is still saved
            // below.
            switch (bizType) {
                case "3"://现场等级审批
                    aptitudeObj.set("hasscene", finished);
                    break;
                case "4"://样品检测
                    aptitudeObj.set("hassample", finished);
                    break;
                case "5"://资料试用评估
                    aptitudeObj.set("hasmaterial", finished);
                    break;
                case "6":
                    aptitudeObj.set("hasapprove", finished);
                    // Approval ("6") also moves auditstatus to "E" when finished and back to "C"
                    // when cancelled.
                    if (finished) {
                        aptitudeObj.set("auditstatus", "E");
                    } else {
                        aptitudeObj.set("auditstatus", "C");
                    }
                    break;
            }
            // The result map is replaced by the save's result, so a failed save is reported
            // through the same "succed"/"message" keys.
            resultMap = SrmCommonUtil.saveDynamicObject("srm_aptitudeexam", aptitudeObj);
        }
        return resultMap;
    }

    /**
     * 将界面参数中的二级指标分类设置到指标分类字段，不符合时清空
     *
     * @param currView
     * @param currModel        当前模型
     */
    public static void setIndexClassValue(IFormView currView, IDataModel currModel) {
        // The candidate value comes from the form's custom parameter "indexclass" passed when the
        // form was opened.
        FormShowParameter showParameter = currView.getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();
        Object indexClassParam = params.get("indexclass");
        // It is accepted only if an srm_indexclass record with that id has level 2; any other
        // value, including a missing parameter, clears the field.
        DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_indexclass", "id", "id", indexClassParam,
                "level", 2, null, null, null, null, null, "queryOne", null);
        if (obj != null) {
            currModel.setValue("indexclass", indexClassParam);
        } else {
            currModel.setValue("indexclass", null);
        }
    }

    /**
     * 获取供应商品类库中当前供应商、采购方下的物料ID
     *
     * @param currmodel    当前模型
     * @return
     */
    public static Map<String, Object> getSupOrgMaterialId(IDataModel currmodel) {

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        long supplierId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("supplier"));
        if (supplierId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请先填写供应商。", "SrmBillEditUtil_2",
                    "scm-srm-common", new Object[0]));
            return resultMap;
        }
        long orgId = SrmCommonUtil.getPkValue(currmodel.getDataEntity().getDynamicObject("org"));
        if (!hasSelectedOrg(orgId, resultMap)) {
            return resultMap;
        }
        // Same conditions as getSupOrgCategoryId but restricted to type "A" rows, collecting their
        // material instead of their category; the set in "message" drops repeated materials.
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("supplier", "=", supplierId).and("org", "=", orgId).
                and("auditstatus", "!=", SrmCategoryEnum.QUITED.getVal()).and("categorytype", "=", "A")
                .and("auditstatus", "!=", SrmCategoryEnum.INVALID.getVal());
        DynamicObjectCollection materialObjs = QueryServiceHelper.query("srm_supcategory", "material", filters);
        Set<Long> materialList = new HashSet<Long>();
        for (DynamicObject obj : materialObjs) {
            materialList.add(obj.getLong("material"));
        }
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", materialList);
        return resultMap;
    }

    /**
     * 获取品类下可选物料的过滤条件
     *
     * @param bizType    单据类型，用来区分是样品检测单还是资料试用单
     * @param obj        品类
     * @param aptitudeId 资质准入ID，用来确定范围
     * @return
     */
    public static QFilter getMaterialFilter(String bizType, DynamicObject obj, Long aptitudeId) {

        //需要查询出来的物料集合
        Set<Long> materialIds = new HashSet<>(1024);
        //品类及其下级品类集合
        Set<Long> categoryIds = new HashSet<>();
        // The cast requires the category's primary key to be a Long; the set is then expanded to
        // the category and its enabled descendants in bd_materialgroup.
        categoryIds.add((Long) obj.getPkValue());
        //找出完整范围品类树 
        categoryIds = SrmCommonUtil.getAllNodes("bd_materialgroup", new QFilter("enable", "=", "1"), categoryIds);

        //资质准入单中该品类是否按品类维度准入
        DynamicObjectCollection aptitudeBillEntry = QueryServiceHelper.query("srm_aptitudeexam", "entryentity.categorytype",
                new QFilter[]{
                        new QFilter("id", "=", aptitudeId)
                                .and(new QFilter("entryentity.category.id", "=", Long.parseLong(obj.getPkValue().toString())))
                                .and(new QFilter("entryentity.categorytype", "=", "B"))
                });

        Set<Long> idSet = new HashSet<>(16);
        // Collects materials already covered by exam bills of this aptitude with auditstatus "B"
        // or "C" that contain this category; bizType chooses whether the entry-level testresult or
        // the header tryresult must be QUALIFIED, and any other bizType adds no result condition.
        QFilter qf = new QFilter("aptitudeno.id", "=", aptitudeId)
                .and(new QFilter("auditstatus", "=", "B").or(new QFilter("auditstatus", "=", "C")));
        if (obj != null) {
            qf.and(new QFilter("entryentity.category.id", "=", Long.parseLong(obj.getPkValue().toString())));
        }
        //只取结果合格的单据
        if (bizType.equals("srm_sampleexam")) {
            qf.and(new QFilter("entryentity.testresult", "=", SrmSampleTestResultEnum.QUALIFIED.getVal()));
        } else if (bizType.equals("srm_materialexam")) {
            qf.and(new QFilter("tryresult", "=", SrmMaterialTryResultEnum.QUALIFIED.getVal()));
        }
        //获取已提交或已审核的检测单
        DynamicObjectCollection existBill = QueryServiceHelper.query(bizType,
                "id,auditstatus,billno,entryentity.material,entryentity.material.id",
                new QFilter[]{qf
                });
        for (DynamicObject rowData : existBill) {
            if (StringUtils.isBlank(rowData.getLong("entryentity.material.id"))) {
                continue;
            }
            Long materialId = rowData.getLong("entryentity.material.id");
            idSet.add(materialId);
        }
        //按品类维度准入时，没有检测单则取品类下全部物料，否则取资质准入单中除去已检测的物料
        if (Objects.nonNull(aptitudeBillEntry) && !aptitudeBillEntry.isEmpty()) {
            if (Objects.isNull(existBill) || existBill.isEmpty()) {
                //获取物料
                DynamicObjectCollection groupdetailColl = QueryServiceHelper.query("bd_materialgroupdetail", "material.id",
                        new QFilter[]{new QFilter("group.id", "in", categoryIds)});
                if (groupdetailColl.size() > 0) {
                    for (DynamicObject groupdetail : groupdetailColl) {
                        materialIds.add((Long) groupdetail.get("material.id"));
                    }
                }
            } else {
                // Example: the aptitude lists materials 1, 2 and 3 under the category and an exam
                // already passed material 2, so the filter allows 1 and 3.
                DynamicObjectCollection entryMaterialColl = QueryServiceHelper.query("srm_aptitudeexam", "entryentity.material.id", new QFilter[]{
                        new QFilter("id", "=", aptitudeId)
                                .and(new QFilter("entryentity.category.id", "=", Long.parseLong(obj.getPkValue().toString())))
                                .and(new QFilter("entryentity.material.id", "not in", idSet))
                });
                for (DynamicObject entryRow : entryMaterialColl) {
                    materialIds.add((Long) entryRow.get("entryentity.material.id"));
                }
            }
        } else {
            DynamicObjectCollection entryMaterialColl = QueryServiceHelper.query("srm_aptitudeexam", "entryentity.material.id", new QFilter[]{
                    new QFilter("id", "=", aptitudeId)
                            .and(new QFilter("entryentity.category.id", "=", Long.parseLong(obj.getPkValue().toString())))
                            .and(new QFilter("entryentity.material.id", "not in", idSet))
            });
            for (DynamicObject entryRow : entryMaterialColl) {
                materialIds.add((Long) entryRow.get("entryentity.material.id"));
            }
        }
        // The materials are further limited to status "C" and enable "1".
        return new QFilter("id", "in", materialIds).and(
                new QFilter("status", "=", "C").and(
                        new QFilter("enable", "=", "1")
                )
        );
    }

    /**
     * 获取资质准入单中尚未检测合格的物料的过滤条件
     *
     * @param bizType
     * @param aptitudeId
     * @return
     */
    public static QFilter getMaterialFilter(String bizType, Long aptitudeId) {


        //已检测合格的物料
        Set<Long> idSet = new HashSet<>(1024);
        //已检测合格的物料所属品类
        Set<Long> categoryIdSet = new HashSet<>(1024);

        // Collects materials that already passed an exam of this aptitude together with their
        // categories, using the same status and result conditions as the category overload.
        QFilter qf = new QFilter("aptitudeno.id", "=", aptitudeId)
                .and(new QFilter("auditstatus", "=", "B").or(new QFilter("auditstatus", "=", "C")));
        if (bizType.equals("srm_sampleexam")) {
            qf.and(new QFilter("entryentity.testresult", "=", SrmSampleTestResultEnum.QUALIFIED.getVal()));
        } else if (bizType.equals("srm_materialexam")) {
            qf.and(new QFilter("tryresult", "=", SrmMaterialTryResultEnum.QUALIFIED.getVal()));
        }
        //获取已提交或已审核的检测单
        DynamicObjectCollection existBill = QueryServiceHelper.query(bizType,
                "id,auditstatus,billno,entryentity.category.id,entryentity.material.id",
                new QFilter[]{qf
                });
        for (DynamicObject rowData : existBill) {
            if (StringUtils.isBlank(rowData.getLong("entryentity.material.id"))) {
                continue;
            }
            Long materialId = rowData.getLong("entryentity.material.id");
            Long categoryId = rowData.getLong("entryentity.category.id");
            idSet.add(materialId);
            categoryIdSet.add(categoryId);
        }
        Set<Long> materialIds = new HashSet<>(1024);
        DynamicObjectCollection aptitudeexamEntry = QueryServiceHelper.query("srm_aptitudeexam", "entryentity.categorytype,entryentity.category.id,entryentity.material.id", new QFilter[]{
                new QFilter("id", "=", aptitudeId)
        });
        Set<Long> categoryIds = new HashSet<>();
        // Type "B" rows contribute categories and type "A" rows contribute single materials.
        for (DynamicObject entryRow : aptitudeexamEntry) {
            String categorytype = entryRow.getString("entryentity.categorytype");
            if ("B".equals(categorytype)) {
                long categoryId = entryRow.getLong("entryentity.category.id");
                categoryIds.add(categoryId);
            } else if ("A".equals(categorytype)) {
                long materialId = entryRow.getLong("entryentity.material.id");
                materialIds.add(materialId);
            }
        }
        // Passed materials are removed, and so is every category that holds at least one passed
        // material. Example: an "A" row for material 1 and a "B" row for category 10, with a
        // passed exam of material 2 in category 10, leave material 1 and no category.
        materialIds.removeAll(idSet);
        categoryIds.removeAll(categoryIdSet);
        //对于品类范围进行完整树的获取
        categoryIds = SrmCommonUtil.getAllNodes("bd_materialgroup", new QFilter("enable", "=", "1"), categoryIds);
        //获取该品类范围对应的物料
        DynamicObjectCollection groupdetailColl = QueryServiceHelper.query("bd_materialgroupdetail", "material.id",
                new QFilter[]{new QFilter("group.id", "in", categoryIds)});
        if (groupdetailColl.size() > 0) {
            for (DynamicObject groupdetail : groupdetailColl) {
                materialIds.add((Long) groupdetail.get("material.id"));
            }
        }
        return new QFilter("id", "in", materialIds).and(
                new QFilter("status", "=", "C").and(
                        new QFilter("enable", "=", "1")
                )
        );
    }

    /**
     * Offers every material linked to the given category itself, with no subtree expansion and no
     * aptitude or exam checks, limited to status "C" and enable "1".
     */
    public static QFilter getMaterialFilter(DynamicObject obj) {
        //品类集合
        Set<Long> categoryIds = new HashSet<>();
        categoryIds.add((Long) obj.getPkValue());

        DynamicObjectCollection groupdetailColl = QueryServiceHelper.query("bd_materialgroupdetail", "material.id",
                new QFilter[]{new QFilter("group.id", "in", categoryIds)});
        Set<Long> materialIds = new HashSet<>();
        if (groupdetailColl.size() > 0) {
            for (DynamicObject groupdetail : groupdetailColl) {
                materialIds.add((Long) groupdetail.get("material.id"));
            }
        }
        return new QFilter("id", "in", materialIds).and(
                new QFilter("status", "=", "C").and(
                        new QFilter("enable", "=", "1")
                )
        );
    }

}
