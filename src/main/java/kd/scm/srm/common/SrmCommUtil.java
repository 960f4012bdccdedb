/*
 * Shared static helpers for SRM forms and operations. They load a record's name, keep numeric
 * ranges contiguous across entry rows, and block base-data lookups until a prerequisite field is
 * filled. They also find which qualification-review categories audited business bills cover,
 * choose last-modifier stamps with fallbacks, read role ids from an app parameter, and enforce
 * portal component permissions. Apart from the logger there is no shared state. The F7 guards run
 * only when the user opens the lookup, so they read the model at that moment rather than at
 * registration.
 */
package kd.scm.srm.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.srm.common.enums.SrmMaterialTryResultEnum;
import kd.scm.srm.common.enums.SrmSampleTestResultEnum;

/**
 * 通用工具类，控件校验等
 */
public class SrmCommUtil {

    /**
     * Shared logger; getSysSrmRoleParam writes both its failure and the resulting role list here.
     */
    private static Log log = LogFactory.getLog(SrmCommUtil.class);

    /**
     * Only the name property is read from the cache, so the entity must define a name field. When
     * no record exists for groupId, the localized "not filled in" text is returned instead of an
     * exception.
     */
    public final static String getBaseName(long groupId, String entityName) {
        StringBuilder content = new StringBuilder();
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(groupId, entityName,
                "name");
        if (obj == null) {
            return ResManager.loadKDString("未填写", "SrmCommUtil_0", "scm-srm-common");
        }
        content.append(obj.getString("name"));
        return content.toString();
    }

    /**
     * 校验正整数是否连贯
     *
     * @param entryEntityRows 列表
     * @param valueFrom       起始值
     * @param valueTo         目标值
     */
    public static void deleteRowRule(DynamicObjectCollection entryEntityRows, String valueFrom, String valueTo) {
        // 分录或单行删除, 1或0行时, 不需要校验规则
        if (entryEntityRows.getRowCount() <= 1) {
            return;
        }

        // Rows are never rejected here. Each row's valueTo is overwritten with the previous row's
        // valueFrom whenever the two differ, which keeps the ranges linked after a deletion. Every
        // row must hold non-null values in both fields because compareTo is called on them.
        // Example: row 0 has valueFrom 80 and row 1 has valueTo 70, so row 1's valueTo becomes 80.
        // Each step reads only its predecessor's valueFrom, which this loop never changes, so one
        // pass is enough.
        for (int i = 1; i < entryEntityRows.size(); i++) {
            BigDecimal beforeRowScorefrom = entryEntityRows.get(i - 1).getBigDecimal(valueFrom);
            BigDecimal currentRowScoreto = entryEntityRows.get(i).getBigDecimal(valueTo);
            if (currentRowScoreto.compareTo(beforeRowScorefrom) != 0) {
                entryEntityRows.get(i).set(valueTo, beforeRowScorefrom);
            }
        }
    }

    /**
     * 通用校验，供应商
     *
     * @param dataModelPlugin 实体
     */
    public static void addAptitudeNoBeforeF7Listener(AbstractFormPlugin dataModelPlugin) {
        // 资质审批单单号监听
        ((BasedataEdit) dataModelPlugin.getControl("aptitudeno")).addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Supplier gates the qualification-number lookup: with no supplier chosen, a tip is
            // shown and setCancel keeps the F7 list from opening. The control must be a
            // BasedataEdit, or the cast before registration fails.
            if (dataModelPlugin != null && dataModelPlugin.getView() != null
                    && dataModelPlugin.getView().getModel() != null) {
                IFormView view = dataModelPlugin.getView();
                IDataModel model = view.getModel();
                DynamicObject supplier = model.getDataEntity().getDynamicObject("supplier");
                if (supplier == null) {
                    dataModelPlugin.getView().showTipNotification(
                            ResManager.loadKDString("供应商不能为空，请选择供应商。", "SrmCommUtil_1", "scm-srm-common"));
                    beforeF7SelectEvent.setCancel(true);
                }
            }
        });

    }

    /**
     * 通用校验，资质审批管理单
     *
     * @param dataModelPlugin 插件
     */
    public static void addSampleExamBeforeF7Listener(AbstractFormPlugin dataModelPlugin) {
        // 资质审批管理单号
        ((BasedataEdit) dataModelPlugin.getControl("notifyno")).addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Same gate one step further along: notifyno can be picked only after aptitudeno has a
            // value. When both guards are registered, the user must fill supplier, aptitudeno and
            // notifyno in that order.
            if (dataModelPlugin != null && dataModelPlugin.getView() != null
                    && dataModelPlugin.getView().getModel() != null) {
                IFormView view = dataModelPlugin.getView();
                IDataModel model = view.getModel();
                DynamicObject aptitudeno = model.getDataEntity().getDynamicObject("aptitudeno");
                if (aptitudeno == null) {
                    dataModelPlugin.getView().showTipNotification(
                            ResManager.loadKDString("资质审查单号不能为空，请选择资质审查单。", "SrmCommUtil_2", "scm-srm-common"));
                    beforeF7SelectEvent.setCancel(true);
                }
            }
        });
    }

    /**
     * 修改时,校验前需要有值,默认是控件中文名不能为空
     *
     * @param dataModelPlugin 插件对象
     * @param currentControl  当前的FormKey
     * @param preControl      上一个FormKey
     */
    public static void addValidatePreValueBeforeF7Listener(AbstractFormPlugin dataModelPlugin, String currentControl,
                                                           String preControl) {
        ((BasedataEdit) dataModelPlugin.getControl(currentControl)).addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // preControl is read twice: as a control, for its display name, and as a model value.
            // If getControl returns null for preControl, the check is skipped and selection goes
            // ahead even when the value is empty.
            if (dataModelPlugin != null && dataModelPlugin.getView() != null
                    && dataModelPlugin.getView().getModel() != null) {

                BasedataEdit edit = (BasedataEdit) dataModelPlugin.getControl(preControl);
                Object preValue = dataModelPlugin.getView().getModel().getValue(preControl);
                if (edit != null && preValue == null) {
                    String nameValue = edit.getProperty().getDisplayName().getLocaleValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    // Both placeholders receive the previous field's display name in the current
                    // locale.
                    stringBuilder.append(ResManager.loadResFormat("%1不能为空，请选择%2。", "SrmCommUtil_3",
                            "scm-srm-common", nameValue, nameValue));
                    dataModelPlugin.getView().showTipNotification(stringBuilder.toString());
                    beforeF7SelectEvent.setCancel(true);
                }
            }
        });
    }


    /**
     * 单据中获取分录物料类别
     *
     * @param billType    单据类型
     * @param aptitudeId  资质审批管理单Id
     * @return acCategoryIdSet 分录类别
     */
    public static Set<Long> getEntryCategory(String billType, Long aptitudeId) {
        // Returns the categories of the review aptitudeId that are covered by audited bills of
        // billType linked to the same review. A category is dropped as soon as any one of its
        // review rows is not covered.
        Set<Long> acCategoryIdSet = new HashSet<>(16);
        QFilter qf = new QFilter("auditstatus", "=", "C");
        // billType must be non-null. Only srm_sampleexam and srm_materialexam add a
        // qualified-result condition; any other bill type is filtered only by audit status and the
        // linked aptitudeno.
        if (billType.equals("srm_sampleexam")) {
            qf = qf.and(new QFilter("entryentity.testresult", "=", SrmSampleTestResultEnum.QUALIFIED.getVal()));
        } else if (billType.equals("srm_materialexam")) {
            qf = qf.and(new QFilter("tryresult", "=", SrmMaterialTryResultEnum.QUALIFIED.getVal()));
        }
        qf = qf.and(new QFilter("aptitudeno.id", "=", aptitudeId));

        // 查询资质审查单中的物料类别
        DynamicObjectCollection aptitudeBill = QueryServiceHelper.query("srm_aptitudeexam",
                "entryentity.category.id," +
                        "entryentity.material.id," +
                        "entryentity.categorytype",
                new QFilter[]{new QFilter("billstatus", "=", "C").and(
                        new QFilter("id", "=", aptitudeId))});

        // 查询业务单据中的类别、物料
        DynamicObjectCollection bizBills = QueryServiceHelper.query(billType,
                "entryentity.category.id,entryentity.material.id", new QFilter[]{qf});

        // Query results are flattened to one row per entry, so these sets collect every material
        // and category id used on any entry of any matching bill.
        Set<Long> materialIdSet = new HashSet<>(16);
        Set<Long> categoryIdSet = new HashSet<>(16);
        for (DynamicObject bizBill : bizBills) {
            materialIdSet.add(bizBill.getLong("entryentity.material.id"));
            categoryIdSet.add(bizBill.getLong("entryentity.category.id"));
        }
        // 遍历对比
        for (DynamicObject dyo : aptitudeBill) {
            // The first pass seeds all review categories and the second removes uncovered ones.
            // Keeping them apart means a later row of the same category cannot re-add a category
            // that an earlier row removed.
            Long categoryId = dyo.getLong("entryentity.category.id");
            acCategoryIdSet.add(categoryId);
        }
        for (DynamicObject dyo : aptitudeBill) {
            String categorytype = dyo.getString("entryentity.categorytype");
            Long categoryId = dyo.getLong("entryentity.category.id");
            // Type A rows are matched by material, all others by category. Example: review rows
            // (category 10, type A, material 1), (10, A, material 2) and (20, other), with bills
            // holding material 1 and category 20. The set starts as {10, 20}; material 2 is
            // missing, so 10 is removed and {20} is returned.
            if ("A".equals(categorytype)) {
                Long materialId = dyo.getLong("entryentity.material.id");
                if (!materialIdSet.contains(materialId)) {
                    acCategoryIdSet.remove(categoryId);
                }
            } else {
                if (!categoryIdSet.contains(categoryId)) {
                    acCategoryIdSet.remove(categoryId);
                }
            }
        }
        // Empty when no review rows match, for example when the review is not in billstatus C.
        return acCategoryIdSet;
    }

    /**
     * 设置修改记录
     *
     * @param modifier        修改人
     * @param lastupdateuser  最后修改人
     * @param modifytime      修改时间
     * @param lastupdatetime  最后修改时间
     */
    public static HashMap<String, Object> getModifyTimeAndModifer(DynamicObject modifier, DynamicObject lastupdateuser
            , Date modifytime, Date lastupdatetime) {
        // Each key falls back in order. The user is the explicit last-update user, then the
        // modifier, then the current request user. The time is the explicit last-update time, then
        // the modify time, then TimeServiceHelper.now(). Both keys are therefore always present in
        // the map.
        HashMap<String, Object> result = new HashMap<>(2);
        // 最后修改人
        if (Objects.nonNull(lastupdateuser)) {
            result.put("lastupdateuser", lastupdateuser.getPkValue());
        } else if (Objects.nonNull(modifier)) {
            result.put("lastupdateuser", modifier.getPkValue());
        } else {
            result.put("lastupdateuser", RequestContext.get().getCurrUserId());
        }
        // 最后修改时间
        if (Objects.nonNull(lastupdatetime)) {
            result.put("lastupdatetime", lastupdatetime);
        } else if (Objects.nonNull(modifytime)) {
            result.put("lastupdatetime", modifytime);
        } else {
            result.put("lastupdatetime", TimeServiceHelper.now());
        }
        return result;
    }

    /**
     * 获取供应商可申请角色资质审查单参数配置
     *
     * @param permRoleControl 参数控件属性名
     * @return roleList 申请角色集合
     */
    public static ArrayList<String> getSysSrmRoleParam(String permRoleControl) {
        // Any exception inside the try is logged and the list gathered so far is returned. Callers
        // get an empty or partial list rather than an exception.
        ArrayList<String> roleList = new ArrayList<>(12);
        try {
            // The parameter is read through the cache at the root organization, so every caller
            // sees the same app-level setting whatever its own organization.
            AppParam appParam = new AppParam();
            appParam.setViewType("15");
            appParam.setAppId("XV1IC150UR4");
            appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
            Map<String, Object> systemMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            // permRoleControl is the parameter key; a key with no value gives an empty list.
            Object supplierpotentialroles = systemMap.get(permRoleControl);
            if (Objects.nonNull(supplierpotentialroles)) {
                // The stored value can arrive in two shapes, and the two checks run independently.
                // It may be a multi-base-data collection whose rows hold the id under
                // fbasedataid_id. It may also be a list of maps whose nested fbasedataid map holds
                // it under id. Ids are added as strings, and entries without an id are skipped.
                if (supplierpotentialroles instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection roleCollection = (MulBasedataDynamicObjectCollection) supplierpotentialroles;
                    for (DynamicObject dynamicObject : roleCollection) {
                        Object fbasedataId = dynamicObject.get("fbasedataid_id");
                        if (Objects.nonNull(fbasedataId)) {
                            roleList.add(fbasedataId.toString());
                        }
                    }
                }
                if (supplierpotentialroles instanceof ArrayList) {
                    ArrayList<LinkedHashMap<String, Object>> roleMaps = (ArrayList) supplierpotentialroles;
                    for (LinkedHashMap<String, Object> roleMap : roleMaps) {
                        Object fbasedataid = roleMap.get("fbasedataid");
                        if (Objects.nonNull(fbasedataid) && fbasedataid instanceof LinkedHashMap) {
                            LinkedHashMap<String, Object> fbasedata = (LinkedHashMap) fbasedataid;
                            Object id = fbasedata.get("id");
                            if (Objects.nonNull(id)) {
                                roleList.add(id.toString());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("getSysSrmRoleParam is fail e:" + e);
            return roleList;
        }
        log.info("sysParam roles is " + roleList.toString());
        return roleList;
    }

    /**
     * 判断是否有新增的权限
     */
    public static void isNewPermission() {
        // Passes when the current user holds this permission item on at least one organization, or
        // on all organizations. Otherwise it throws KDBizException, which ends the caller's
        // operation.
        long currUserId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, null, null,
                "srm_portal_component",
                "47156aff000000ac");
        if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())
                && !hasPermOrgResult.hasAllOrgPerm()) {
            // The localized text serves as the format template and no arguments are passed, so the
            // message is shown as written.
            throw new KDBizException(ResManager.loadResFormat(
                    ResManager.loadKDString("无门户组件配置“新增”权限，请联系管理员。",
                            "SrmCommUtil_4", "scm-srm-common"),
                    "SrmCompconfigSaveOp_0",
                    "scm-srm-formplugin", new Object[0]));
        }
    }

    /**
     * 判断是否有门户组件的修改权限
     */
    public static void isModifyPermission() {
        // Same check as isNewPermission, but against a different permission item of
        // srm_portal_component and with its own message.
        long currUserId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, null, null,
                "srm_portal_component",
                "4715a0df000000ac");
        if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())
                && !hasPermOrgResult.hasAllOrgPerm()) {
            throw new KDBizException(ResManager.loadResFormat(
                    ResManager.loadKDString("无门户组件配置的“修改”权限。",
                            "SrmCommUtil_5", "scm-srm-common"),
                    "SrmCompconfigSaveOp_0",
                    "scm-srm-formplugin", new Object[0]));
        }
    }
}
