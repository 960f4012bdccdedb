/*
 * Maintains the supplier category library entity srm_supcategory. It looks up a supplier's library
 * row by supplier, purchasing org, category or material, creates or updates rows from a bill's
 * entry rows, marks rows as exited when a supplier leaves, and sets field editability on a
 * category entry grid. Query scope follows the SRM parameters ispurorg and iscategory, which are
 * read on each call; when a switch is off, its filter field is passed as null with value 0.
 * addToCategoryLib first lets updateCateGoryRow rewrite matching library rows and remove the keys
 * it settled from a shared map, then inserts new rows for the keys left. The write methods report
 * through a map with "succed" and "message" keys that starts as success.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 供应商品类库维护系列方法工具类．<br>
 * 包括以下方法：<br>
 * １，查询供应商品类信息．<br>
 * ２，新增品类信息到供应商品类库中．<br>
 * ３，使供应商品类信息退出失效．<br>
 */
public class SrmCategoryLibUtil {

    /**
     * Logger used by exitFromCategoryLib to record the org list it filters on.
     */
    private static Log log = LogFactory.getLog(SrmCategoryLibUtil.class);

    /**
     * 查询供应商品类．<br>
     * 根据"供应商"和"品类"，查询品类库中是否存在该记录．品类可以是A类或B类．<br>
     * 
     * @param supplierId
     *            - 供应商.
     * @param orgId
     *            - 采购组织.
     * @param categoryId
     *            - A类或B类品类.
     * @param type
     *            - A类"A"或B类"B".
     * @return 供应商品类信息.
     */
    public static DynamicObject getSupplierCategory(long supplierId, long orgId, long categoryId, long materielId, String type) {
        // paraMap.get results are unboxed in the if tests, so the parameter map must hold both
        // ispurorg and iscategory keys or a NullPointerException follows.
        DynamicObject categoryObj = null;
        // 是否启用采购组织，查询参数
        String orgField = null;
        long orgValue = 0;
        // 是否启用品类，查询参数
        String categoryField = null;
        long categoryValue = 0;
        // 是否有物料信息
        String materialField = null;
        long materialValue = 0;

        // SRM参数
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();

        // 是否启用采购组织
        if (paraMap.get("ispurorg")) {
            // Unlike querySupplierCategory, orgId is used here even when it is 0, as long as the
            // purchasing org switch is on.
            orgField = "org";
            orgValue = orgId;
        }

        // 是否启用品类
        if (paraMap.get("iscategory")) {
            categoryField = "category";
            categoryValue = categoryId;
        }

        // The material condition is only built for a non-zero materielId, and only the type A
        // query below uses it.
        if (materielId != 0) {
            materialField = "material";
            materialValue = materielId;
        }

        // Type "B" matches on category with categorytype B. Any other type, null included, takes
        // the A query, which filters on material and never uses categoryId. Example: type "A",
        // materielId 0 and ispurorg off leave only supplier and categorytype A as conditions.
        if ("B".equals(type)) {
            categoryObj = QueryRecordUtil.queryRecordSet("srm_supcategory", "id,supplier,org,category,auditstatus", "supplier",
                    supplierId, orgField, orgValue, categoryField, categoryValue, "categorytype", "B", null, "queryOneOrder",
                    "auditstatus");
        } else {
            categoryObj = QueryRecordUtil.queryRecordSet("srm_supcategory", "id,supplier,org,category,auditstatus", "supplier",
                    supplierId, orgField, orgValue, "categorytype", "A", materialField, materialValue, null, "queryOneOrder",
                    "auditstatus");
        }

        return categoryObj;
    }

    /**
     * Same lookup as above but without any categorytype or material condition. Org and category
     * are only passed when their switch is on and the id is positive, so an orgId of 0 leaves the
     * org out of the arguments.
     */
    public static DynamicObject querySupplierCategory(long supplierId, long orgId, long categoryId) {
        // 是否启用采购组织，查询参数
        String orgField = null;
        long orgValue = 0;
        // 是否启用品类，查询参数
        String categoryField = null;
        long categoryValue = 0;

        // SRM参数
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        // 是否启用采购组织
        if (paraMap.get("ispurorg") && orgId > 0) {
            orgField = "org";
            orgValue = orgId;
        }

        // 是否启用品类
        if (paraMap.get("iscategory") && categoryId > 0) {
            categoryField = "category";
            categoryValue = categoryId;
        }

        return QueryRecordUtil.queryRecordSet("srm_supcategory", "id,supplier,org,category,auditstatus", "supplier", supplierId,
                orgField, orgValue, categoryField, categoryValue, null, null, null, "queryOneOrder", "auditstatus");

    }

    /**
     * 分类查询供应商品类或者物料分类．<br>
     * 根据"供应商"和"品类"，查询品类库中是否存在该记录．品类可以是A类或B类．<br>
     * 
     * @param supplierId
     *            - 供应商.
     * @param orgId
     *            - 采购组织.
     * @param categoryOrMaterialId
     *            - A类或B类品类.
     * @param type
     *            - B类"B"按品类，A类"A"按物料.
     * @return 供应商品类信息.
     */
    public static DynamicObject querySupplierCategoryOrMaterial(long supplierId, long orgId, long categoryOrMaterialId, String type) {

        // 是否启用采购组织，查询参数
        String orgField = null;
        long orgValue = 0;
        // 是否启用品类，查询参数
        String categoryField = null;
        long categoryValue = 0;

        // SRM参数
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        // 是否启用采购组织
        if (paraMap.get("ispurorg") && orgId > 0) {
            orgField = "org";
            orgValue = orgId;
        }

        // 是否启用品类
        if (paraMap.get("iscategory") && categoryOrMaterialId > 0) {
            // type.equals is called on the argument here, so type must be non-null whenever the
            // category switch is on and the id is positive. For "A" the material field takes the
            // category slot; any other type leaves the slot null.
            if (type.equals("B")) {
                categoryField = "category";
                categoryValue = categoryOrMaterialId;
            } else if (type.equals("A")) {
                categoryField = "material";
                categoryValue = categoryOrMaterialId;
            }
        }
        // categorytype is always filtered with the given type, even when the id condition above
        // was skipped.
        return QueryRecordUtil.queryRecordSet("srm_supcategory", "id,supplier,org,category,auditstatus", "supplier", supplierId, orgField,
                orgValue, categoryField, categoryValue, "categorytype", type, null, "queryOneOrder", "auditstatus");
    }

    /**
     * 添加供应商品类到品类库中．<br>
     * 该供应商品类在生效状态下，不处理，新增或修改为生效状态．<br>
     * 该供应商品类在其他状态下，修改为生效状态．<br>
     * 启用采购组织，每个组织下都要有该品类信息．<br>
     * 已经存在：如果状态不是生效，则改为生效；否则不作处理．<br>
     * 不存在，新增该品类信息．<br>
     * 
     * @param billMetaData
     *            - 单据标识<br>
     * @param billId
     *            - 单据ID.<br>
     * @return Map - 包括２个参数，succed (true/false)：成功/失败，message (String)：失败信息.
     */
    public static Map<String, Object> addToCategoryLib(String billMetaData, long billId) {
        // Early returns for a missing bill or a zero supplier hand back this default success map
        // with an empty message.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        // SRM参数
        Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
        // Both values are unboxed, so a missing parameter key throws here.
        boolean ispurorg = paraMap.get("ispurorg");
        boolean iscategory = paraMap.get("iscategory");

        // 查询单据信息
        DynamicObject billObj = QueryRecordUtil.queryRecordSet(billMetaData, "id", "id", billId, null, null, null, null, null, null,
                null, "loadBill", null);
        if (billObj == null) {
            return resultMap;
        }

        // 取得供应商信息
        long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("supplier"));
        if (supplierId == 0) {
            return resultMap;
        }

        // 取得采购组织信息
        long orgId = 0;
        // With ispurorg off, orgId stays 0 and library rows are read and written under org 0.
        if (ispurorg) {
            orgId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("org"));
        }

        // 推出状态
        String orgStatus = billObj.getString("orgstatus");

        // 品类分录信息
        DynamicObjectCollection categoryRows = billObj.getDynamicObjectCollection("entryentity");

        // 保存新品类信息
        if (!iscategory || categoryRows == null || categoryRows.size() == 0) {
            // When the category switch is off or the bill has no entry rows, a single
            // supplier-level row with category 0 is created or updated. The bill's orgstatus
            // becomes its status, and that save's result is returned.
            resultMap = updateCategoryLib(supplierId, orgId, 0, orgStatus);
        } else {
            // 单据品类映射
            Map<String, DynamicObject> categoryMap = new HashMap<>();
            // 基础资料中品类信息
            QFilter filter = new QFilter("supplier", "=", supplierId);
            // The org condition is added even when orgId is 0, which matches how rows are written
            // with ispurorg off.
            filter = filter.and("org", "=", orgId);
            Set<Long> categoryIdSet = new HashSet<Long>(16);
            Set<Long> materialIdSet = new HashSet<Long>(16);
            long categoryId;
            long materialId;
            String categorystatus;
            // 遍历单据分录记录

            for (DynamicObject row : categoryRows) {
                categoryId = SrmCommonUtil.getPkValue(row.getDynamicObject("category"));
                materialId = SrmCommonUtil.getPkValue(row.getDynamicObject("material"));
                // 处理后状态
                categorystatus = row.getString("categorystatus");
                // 品类ID或状态为空，不处理
                if (categoryId > 0 && categorystatus != null && !categorystatus.equals("")) {
                    // The key is "categoryId_materialId". For example, category 12 with no
                    // material gives "12_0", so a later bill row with the same pair replaces an
                    // earlier one. Rows with a zero category or a blank status are dropped and
                    // never written. Material ids and plain category ids are collected in separate
                    // sets for the query below.
                    categoryMap.put(categoryId + "_" + materialId, row);
                    if (materialId > 0) {
                        materialIdSet.add(materialId);
                    } else {
                        categoryIdSet.add(categoryId);
                    }
                }
            }
            // The condition built here combines the plain category ids, restricted to material 0,
            // with the collected material ids.
            filter.and(new QFilter("category", "in", categoryIdSet).and("material", "=", 0L).or("material", "in", materialIdSet));

            // The loaded fields include the dates, auditstatus and the supcategory id that
            // updateCateGoryRow compares and rewrites.
            DynamicObject[] categoryObjs = BusinessDataServiceHelper.load("srm_supcategory",
                    "sourcelistentryid,category,auditstatus,modifier,modifytime,supplier.id,org.id,category.id,issourcelist,"
                            + "categorytype,material.id,effectdate,expirydate,origin",
                    new QFilter[] { filter });
            if (categoryObjs != null && categoryObjs.length > 0) {
                // updateCateGoryRow may save and merge its result into resultMap. It also removes
                // the keys it settled from categoryMap, so only the keys still present get new
                // rows below.
                updateCateGoryRow(categoryObjs, categoryMap, billMetaData, resultMap);
            }
            // 没有新增品类信息，不再处理
            if (categoryMap.isEmpty()) {
                return resultMap;
            }
            // 需要处理的品类信息DynamicObject对象
            List<DynamicObject> newcategoryObjs = new ArrayList<>();
            // 品类对象
            DynamicObject categoryObj;
            int i = 0;
            for (Map.Entry<String, DynamicObject> entry : categoryMap.entrySet()) {
                DynamicObject category = entry.getValue();
                // 品类变更单部分的
                if ("srm_categorychg".equals(billMetaData)) {
                    // On a category change bill, a row that points to an existing library row
                    // through supcategory was handled in updateCateGoryRow, so no new row is made
                    // for it.
                    DynamicObject supcategory = category.getDynamicObject("supcategory");
                    if (Objects.nonNull(supcategory)) {
                        continue;
                    }
                }
                categoryId = SrmCommonUtil.getPkValue(category.getDynamicObject("category"));
                categoryObj = ORMUtil.newDynamicObject("srm_supcategory");
                // The category id comes from the bill row's category, while status, type, material
                // and dates come from the row itself.
                setMaterialCategoryLib(category, supplierId, orgId, categoryId, categoryObj);
                // Origin "2" replaces the "1" that setCategoryLibValue writes.
                if (billMetaData.equals("srm_categorychg")) {
                    // 记录外部数据
                    categoryObj.set("origin", "2");
                }
                // i always equals the list size at this point, so this inserts at the end.
                newcategoryObjs.add(i++, categoryObj);
            }

            // 有新数据时保存
            if (newcategoryObjs != null && newcategoryObjs.size() > 0) {
                Map<String, Object> newResult = SrmCommonUtil.saveDynamicObject("srm_supcategory", newcategoryObjs.toArray(new DynamicObject[] {}));
                // A failed save of the existing rows, merged into resultMap above, stays reported.
                if (Boolean.TRUE.equals(resultMap.get("succed"))) {
                    resultMap = newResult;
                }
            }
        }

        return resultMap;
    }

    /**
     * For each loaded library row, it looks up the bill row with the same category and material
     * key. It rewrites status, and on change bills also the dates, according to the bill type and
     * date overlap. If any row changed, the whole loaded array is saved once, and that save's map
     * is merged into resultMap, overwriting its keys.
     */
    private static void updateCateGoryRow(DynamicObject[] categoryObjs, Map<String, DynamicObject> categoryMap, String billMetaData,
            Map<String, Object> resultMap) {
        boolean ischange = false;
        for (DynamicObject row : categoryObjs) {
            String categoryId = String.valueOf(SrmCommonUtil.getPkValue(row.getDynamicObject("category")));
            // The material is read as a long from material.id, so a row without material gives 0
            // and matches keys like "12_0".
            long materialId = row.getLong("material.id");
            Date cateEffectdate = row.getDate("effectdate");
            Date cateExpirydate = row.getDate("expirydate");
            // auditstatus is read once before any change, so every check below compares against
            // the stored status.
            String auditstatus = row.getString("auditstatus");

            DynamicObject categoryRow = categoryMap.get(categoryId + "_" + materialId);
            if (categoryRow != null) {
                // There are two cases. When all four dates are present, the library row is kept
                // and its key stays in categoryMap, so addToCategoryLib also inserts a new row for
                // it. When any date is missing, the row's status is overwritten and the key
                // removed.
                Date effectdate = categoryRow.getDate("effectdate");
                Date expirydate = categoryRow.getDate("expirydate");
                // 品类库与单据的生效失效时间都存在时
                if (Objects.nonNull(cateEffectdate) && Objects.nonNull(cateExpirydate) && Objects.nonNull(effectdate)
                        && Objects.nonNull(expirydate)) {
                    // 时间区间有交集：供应商准入
                    if (!effectdate.after(cateExpirydate) && !expirydate.before(cateEffectdate)) {
                        // The overlap test is inclusive. Library days 1 to 10 and bill days 10 to
                        // 20 overlap, because 10 is not after 10 and 20 is not before 1; bill days
                        // 11 to 20 do not. On a supplier approval bill, an overlapping VALID or
                        // FREEZED library row becomes INVALID.
                        if ("srm_supapprove".equals(billMetaData)
                                && (SrmCategoryEnum.VALID.getVal().equals(auditstatus) || SrmCategoryEnum.FREEZED.getVal().equals(auditstatus))) {
                            row.set("auditstatus", SrmCategoryEnum.INVALID.getVal());
                            row.set("modifier", RequestContext.get().getUserId());
                            row.set("modifytime", TimeServiceHelper.now());
                            ischange = true;
                        }
                        // 品类变更单变更可使用状态 可使用 可引用来源
                        else if ("srm_categorychg".equals(billMetaData) && SrmCategoryEnum.VALID.getVal().equals(categoryRow.getString("categorystatus"))
                                && (SrmCategoryEnum.VALID.getVal().equals(auditstatus) || SrmCategoryEnum.FREEZED.getVal().equals(auditstatus))) {
                            // On a category change bill, the same invalidation happens only when
                            // the bill row's new status is VALID.
                            row.set("auditstatus", SrmCategoryEnum.INVALID.getVal());
                            row.set("modifier", RequestContext.get().getUserId());
                            row.set("modifytime", TimeServiceHelper.now());
                            ischange = true;
                        }

                    }
                    // This check runs whether or not the dates overlap. On the library row the
                    // change bill points to through supcategory, a stored status other than
                    // INVALID lets the bill's status and dates replace the row's. This also
                    // overrides an INVALID written just above on the same row.
                    if ("srm_categorychg".equals(billMetaData) && Objects.nonNull(categoryRow.getDynamicObject("supcategory"))
                            && categoryRow.getDynamicObject("supcategory").getLong("id") == row.getLong("id")
                            && !SrmCategoryEnum.INVALID.getVal().equals(auditstatus)) {
                        row.set("auditstatus", categoryRow.getString("categorystatus"));
                        row.set("modifier", RequestContext.get().getUserId());
                        row.set("effectdate", categoryRow.getDate("effectdate"));
                        row.set("expirydate", categoryRow.getDate("expirydate"));
                        row.set("modifytime", TimeServiceHelper.now());
                        ischange = true;
                    }
                }

                else {
                    // With any date missing, the status comes straight from the bill with no bill
                    // type or status check, and the dates stay untouched. Removing the key stops
                    // addToCategoryLib from inserting a duplicate.
                    row.set("auditstatus", categoryRow.getString("categorystatus"));
                    row.set("modifier", RequestContext.get().getUserId());
                    row.set("modifytime", TimeServiceHelper.now());
                    categoryMap.remove(categoryId + "_" + materialId);
                    ischange = true;
                }

            }
        }
        if (ischange) {
            // All loaded rows are passed to the save, including unchanged ones.
            resultMap.putAll(SrmCommonUtil.saveDynamicObject("srm_supcategory", categoryObjs));
        }
    }

    /**
     * 更新品类信息到品类库．<br>
     * 品类库中品类信息存在，则更新．<br>
     * 品类库中品类信息不存在，则新增．<br>
     * 
     * @param supplierId
     *            - 供应商.
     * @param orgId
     *            - 采购组织.
     * @param categoryId
     *            - 品类ID.
     * @param categorystatus
     *            - 品类状态．
     * @return Map - 包括２个参数，succed (true/false)：成功/失败，message (String)：失败信息.
     */
    public static Map<String, Object> updateCategoryLib(long supplierId, long orgId, long categoryId, String categorystatus) {
        // 品类信息对象
        DynamicObject categoryObj;

        // This default map is replaced by the save result below.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // 查询供应商品类基础信息
        categoryObj = QueryRecordUtil.queryRecordSet("srm_supcategory",
                "id,supplier,group,org,category,auditstatus,modifier,modifytime,"
                        + "createorg,origin,issourcelist,categorytype,material,sourcelistentryid",
                "supplier", supplierId, "org", orgId, "category", categoryId, null, null, null, "loadOne", "categorystatus");

        // 修改供应商品类基础像：修改状态，修改人，修改时间
        if (categoryObj != null) {
            // The lookup uses supplier, org and category exactly, with 0 values passed as they
            // are, unlike the switch-based lookups above. On an existing row, only status,
            // modifier and modify time change.
            categoryObj.set("auditstatus", categorystatus);
            categoryObj.set("modifier", RequestContext.get().getUserId());
            categoryObj.set("modifytime", TimeServiceHelper.now());
            // 添加供应商品类基础信息
        } else {
            categoryObj = ORMUtil.newDynamicObject("srm_supcategory");
            // A missing row is built from scratch, with origin "1" and the request's current org
            // as the creating org.
            setCategoryLibValue(supplierId, orgId, categoryId, categorystatus, categoryObj);
        }

        // 保存供应商品类信息
        resultMap = SrmCommonUtil.saveDynamicObject("srm_supcategory", categoryObj);

        return resultMap;
    }

    /**
     * 设置供应商品类基础信息．<br>
     * 供应商基本信息，组，业务伙伴；品类基本信息：组织，品类；品类状态信息：组织，修改人，修改时间．<br>
     *
     * @param supplierId
     *            - 供应商.
     * @param orgId
     *            - 采购组织.
     * @param categoryId
     *            - 品类ID.
     * @param categoryObj
     *            - 品类对象.
     */
    public static void setCategoryLibValue(long supplierId, long orgId, long categoryId, String categorystatus,
            DynamicObject categoryObj) {
        // 查询供应商基本信息
        DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "id,group,bizpartner", "id", supplierId,
                null, null, null, null, null, null, null, "loadOne", null);
        // Group and business partner stay 0 when the supplier record is not found.
        long groupId = 0;
        long bizpartnerId = 0;
        if (supplierObj != null) {
            groupId = SrmCommonUtil.getPkValue(supplierObj.getDynamicObject("group"));
            bizpartnerId = SrmCommonUtil.getPkValue(supplierObj.getDynamicObject("bizpartner"));
        }
        // 供应商基本信息：供应商，组，业务伙伴；品类基本信息：组织，品类；品类状态信息：组织，修改人，修改时间
        categoryObj.set("supplier_id", supplierId);
        categoryObj.set("group_id", groupId);
        categoryObj.set("bizpartner_id", bizpartnerId);
        // org_id is the purchasing org passed in, while createorg_id below comes from the current
        // request context.
        categoryObj.set("org_id", orgId);
        categoryObj.set("category_id", categoryId);
        categoryObj.set("auditstatus", categorystatus);
        categoryObj.set("modifier_id", RequestContext.get().getUserId());
        categoryObj.set("modifytime", TimeServiceHelper.now());
        // 记录本地数据
        categoryObj.set("createorg_id", RequestContext.get().getOrgId());
        // addToCategoryLib overwrites this origin with "2" for category change bills.
        categoryObj.set("origin", "1");
    }

    /**
     * 供应商转出品类失效．<br>
     * 
     * @param billMetaData
     *            - 单据标识.
     * @param billId
     *            - 单据ID.
     * @return Map - 包括２个参数，succed (true/false)：成功/失败，message (String)：失败信息.
     */
    public static Map<String, Object> exitFromCategoryLib(String billMetaData, long billId) {
        // 失败标识，true:成功；false:失败
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");

        // 查询单据信息
        DynamicObject billObj = QueryRecordUtil.queryRecordSet(billMetaData, "id", "id", billId, null, null, null, null, null,
                null, null, "loadBill", null);
        if (billObj == null) {
            return resultMap;
        }

        // 取得供应商，供应商ＩＤ＝０，直接返回
        long supplierId = SrmCommonUtil.getPkValue(billObj.getDynamicObject("supplier"));
        if (supplierId == 0) {
            return resultMap;
        }

        // 供应商品类数据对象
        DynamicObject[] categoryObjs;
        // 退出范围
        String scope = billObj.getString("scope");
        // The same field list is loaded in both branches below.
        String selectFields = "id,number,auditstatus,supplier_id,org_id,category,category_id,modifier_id,issourcelist,"
                + "modifytime,categorytype,material,material_id,sourcelistentryid,effectdate,expirydate";
        // The exit covers the whole supplier when scope is "1" or the purchasing org switch is
        // off; otherwise it covers only the orgs ticked in the entry rows. equals is called on
        // scope, so the bill must carry a scope value.
        if (scope.equals("1") || !SrmCommonUtil.getSrmParameter().get("ispurorg")) {

            // 按供应商查询品类，非根组织时限定下级组织
            QFilter filter = new QFilter("supplier", "=", supplierId);
            // Unless the bill org is the root org, rows are limited to the orgs
            // getAllSubordinateOrgs returns for it. At the root, every org of the supplier is
            // included.
            Long orgId = billObj.getLong("org_id");
            if (!orgId.equals(OrgUnitServiceHelper.getRootOrgId())) {
                List<Long> curOrgList = new ArrayList<Long>(10);
                curOrgList.add(orgId);
                List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("02", curOrgList, true);
                // 过滤组织
                log.info("供应商退出时品类库退出获取到的组织：" + orgIds);
                filter.and("org", "in", orgIds);
            }

            // 查询品类
            categoryObjs = BusinessDataServiceHelper.load("srm_supcategory", selectFields, new QFilter[] { filter });
            // A null load ends with success and an explanatory message. An empty array falls
            // through and is passed to the save as it is.
            if (categoryObjs == null) {
                resultMap.put("succed", Boolean.TRUE);
                resultMap.put("message", ResManager.loadKDString("该供应商未建立品类库，不需要处理。", "SrmCategoryLibUtil_0",
                        "scm-srm-common", new Object[0]));
                return resultMap;
            }

            // 将品类记录置成退出且修改时间
            for (DynamicObject row : categoryObjs) {
                // 状态为退出
                row.set("auditstatus", SrmSupplierStatusEnum.EXIT.getValue());
                // Only status and modify time change here; the modifier is not set on exit, unlike
                // the other write paths.
                row.set("modifytime", TimeServiceHelper.now());
            }

            // 存储数据库品类信息
            resultMap = SrmCommonUtil.saveDynamicObject("srm_supcategory", categoryObjs);

        } else {
            // 启用采购组织，获取所有退出组织
            // 单据分录信息
            DynamicObjectCollection orgRows = billObj.getDynamicObjectCollection("entryentity");
            // With no entry rows there is nothing to exit, so the method returns success with a
            // message instead of saving.
            if (orgRows == null || orgRows.size() == 0) {
                resultMap.put("succed", Boolean.TRUE);
                resultMap.put("message",
                        ResManager.loadKDString("退出组织为空，不需要处理。", "SrmCategoryLibUtil_1", "scm-srm-common", new Object[0]));
                return resultMap;
            }

            // 遍历单据记录，查询退出组织
            List<Object> orgList = new ArrayList<Object>();
            // Only rows with isquit set and a positive quitorg id add an org; repeated orgs are
            // kept in the list.
            for (DynamicObject row : orgRows) {
                // 是否退出，true:是
                if (row.getBoolean("isquit")) {
                    long orgId = SrmCommonUtil.getPkValue(row.getDynamicObject("quitorg"));
                    if (orgId > 0) {
                        orgList.add(orgId);
                    }
                }
            }

            // 按供应商与组织，生成查询条件
            QFilter filter = new QFilter("supplier", "=", supplierId).and("org", "in", orgList);

            // 按供应商与退出组织，查询品类
            categoryObjs = BusinessDataServiceHelper.load("srm_supcategory", selectFields, new QFilter[] { filter });

            // 将品类记录置成退出且修改时间
            for (DynamicObject row : categoryObjs) {
                // 状态为退出
                row.set("auditstatus", SrmSupplierStatusEnum.EXIT.getValue());
                row.set("modifytime", TimeServiceHelper.now());
            }

            // 存储数据库品类信息
            resultMap = SrmCommonUtil.saveDynamicObject("srm_supcategory", categoryObjs);
        }

        return resultMap;
    }

    /**
     * Applies editability row by row on the entry grid. A stored old status of "1" or "3" locks
     * category, material and categorytype. Otherwise, type A opens material and locks category,
     * type B does the reverse, and any other type leaves both as they are.
     */
    public static void setEnableByType(IFormView view) {
        // getDataEntity(true) is asked for the full entity so the entry collection is present.
        DynamicObjectCollection entryentity = view.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        for (int i = 0; i < entryentity.size(); i++) {
            String categorytype = entryentity.get(i).getString("categorytype");
            String old_status = entryentity.get(i).getString("categorystatus_old");
            if ("1".equals(old_status) || "3".equals(old_status)) {
                view.setEnable(Boolean.FALSE, i, new String[] { "category", "material", "categorytype" });
            } else {
                if ("A".equals(categorytype)) {
                    view.setEnable(Boolean.FALSE, i, new String[] { "category" });
                    view.setEnable(Boolean.TRUE, i, new String[] { "material" });
                } else if ("B".equals(categorytype)) {
                    view.setEnable(Boolean.FALSE, i, new String[] { "material" });
                    view.setEnable(Boolean.TRUE, i, new String[] { "category" });
                }
            }
            // issourcelist is locked unless the old status is "5", and this method never opens it.
            if (!"5".equals(old_status)) {
                view.setEnable(Boolean.FALSE, i, new String[] { "issourcelist" });
            }
            String categorystatus = entryentity.get(i).getString("categorystatus");
            if (!"1".equals(categorystatus)) {
                // 当前状态是1才开放
                view.setEnable(Boolean.FALSE, i, new String[] { "effectdate" });
                view.setEnable(Boolean.FALSE, i, new String[] { "expirydate" });
            } else {
                view.setEnable(Boolean.TRUE, i, new String[] { "effectdate" });
                view.setEnable(Boolean.TRUE, i, new String[] { "expirydate" });
            }

        }
    }

    /**
     * Builds on setCategoryLibValue using the bill row's categorystatus, then copies type,
     * issourcelist, material and dates. The material id is 0 when the row has none. The stored
     * category is the categoryId argument, not one read from categoryDy.
     */
    public static void setMaterialCategoryLib(DynamicObject categoryDy, long supplierId, long orgId, long categoryId,
            DynamicObject newCategoryObj) {
        setCategoryLibValue(supplierId, orgId, categoryId, categoryDy.getString("categorystatus"), newCategoryObj);
        long materialId = SrmCommonUtil.getPkValue(categoryDy.getDynamicObject("material"));
        newCategoryObj.set("categorytype", categoryDy.getString("categorytype"));
        newCategoryObj.set("issourcelist", categoryDy.getString("issourcelist"));
        newCategoryObj.set("material_id", materialId);
        newCategoryObj.set("effectdate", categoryDy.getDate("effectdate"));
        newCategoryObj.set("expirydate", categoryDy.getDate("expirydate"));
    }

    /**
     * Cascades a category status to material rows. For the given supplier and org, each type A row
     * under the listed categories whose status is VALID or FREEZED gets the new status, modifier
     * and modify time. Rows in other statuses are untouched. A null or empty id list returns
     * before any query.
     */
    public static void materialUpStatusByCateStaus(List<Long> cateIds, String status, Long orgId, Long supId) {
        if (CollectionUtils.isEmpty(cateIds)) {
            return;
        }
        QFilter filter = new QFilter("supplier", "=", supId).and("org", "=", orgId).and("category", "in", cateIds)
                .and("auditstatus", "in", Arrays.asList(SrmCategoryEnum.VALID.getVal(), SrmCategoryEnum.FREEZED.getVal()))
                .and("categorytype", "=", "A");
        DynamicObject[] categoryObjs = BusinessDataServiceHelper.load("srm_supcategory",
                "category,auditstatus,modifier,modifytime,supplier.id,org.id,category.id,issourcelist,categorytype,material.id",
                new QFilter[] { filter });
        if (Objects.isNull(categoryObjs) || categoryObjs.length == 0) {
            return;
        }
        for (DynamicObject categoryObj : categoryObjs) {
            categoryObj.set("auditstatus", status);
            categoryObj.set("modifier", RequestContext.get().getUserId());
            categoryObj.set("modifytime", TimeServiceHelper.now());
        }
        // The changed rows are written with SaveServiceHelper.update, and no result is reported to
        // the caller.
        SaveServiceHelper.update(categoryObjs);
        return;
    }

}
