/*
 * Pushes a blacklist decision onto supplier records, or lifts it, through the platform's query,
 * load, save and operation services. auditUpdateSup runs seven blacklist steps in a fixed order.
 * Each step rebuilds its own key set from the inputs, loads the matching records and changes
 * fields, so no state passes between steps. Most steps return early without saving when nothing
 * matches. alertUpdateSup re-enables sourcing suppliers and then master suppliers.
 * updateEASSupStatus does not touch local records; it sends the credit codes to an external
 * service through ApiUtil.
 */
package kd.scm.srm.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * Static helpers that push a blacklist decision onto supplier records. The blacklist steps match
 * suppliers by each input record's "number", read as a social credit code. The recall steps match
 * the sourcing suppliers by the id of the record's "supplier" reference, and their master suppliers
 * through those sourcing suppliers' own "supplier" reference.
 */
public class BlackEnterpriseUtil {
    /**
     * 将供应商风险状态更新为在黑名单
     * 
     * @param newDyo
     */
    public static void auditUpdateSup(DynamicObject[] newDyo) {
        // Each step reloads its own records by credit code, so one step does not see objects
        // changed by another. If a step throws, the steps after it do not run.
        updateSysSupStatus(newDyo);// 更新云ERP供应商状态为在黑名单
        updateSysSupSupplierStatus(newDyo);//更新云ERP供应商为无效供应商
        updateSrmSupStatus(newDyo);// 更新寻源供应商状态为在黑名单
        updateSrmSupSupplierStatus(newDyo);// 更新寻源供应商为无效的供应商
        updateSrmTempSupplierStatus(newDyo);// 更新黑名单中暂时核准中为否
        updateSrmCategorySupStatus(newDyo);// 更新黑名单执行供应商品类关系为失效
        // Account disabling runs last. Unlike the other steps, it has no early return when nothing
        // matches.
        disablePurUser(newDyo);// 更新供应商账号禁用
    }

    /**
     * 供应商生效后将供应商风险状态更新为不在黑名单
     * 
     * @param newDyo
     */
    public static void alertUpdateSup(DynamicObject[] newDyo) {
        //更新寻源不在黑名单
        alertupdateSrmSupStatus(newDyo);
        //更新云ERP不在黑名单
        alertupdateSysSupStatus(newDyo);
    }

    /**
     * 更新供应商账号禁用
     * 
     * @param newDyo
     */
    public static void disablePurUser(DynamicObject[] newDyo) {
        // 根据统一信用代码查找对应寻源的supplierid
        Set<String> numberSet = new HashSet<>(newDyo.length);
        // Duplicate numbers collapse in the set, and a null number is kept as a single null entry.
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        // Collects the business-partner ids of the matching sourcing suppliers, because accounts
        // are linked by bizpartner and not by credit code.
        Set<Long> bizpartnerIdSet = new HashSet<>(16);
        // query returns plain rows holding only the bizpartner column, read as a long id below.
        DynamicObjectCollection srm_suppliers = QueryServiceHelper.query("srm_supplier", "bizpartner",
            new QFilter[] {new QFilter("societycreditcode", "in", numberSet)});
        for (DynamicObject supplier : srm_suppliers) {
            bizpartnerIdSet.add(supplier.getLong("bizpartner"));
        }
        // The result is keyed by primary key; only its values are handed to the disable operation.
        // When no account matches, an empty array is still passed to executeOperate.
        Map<Object, DynamicObject> pur_supusers = BusinessDataServiceHelper.loadFromCache("pur_supuser",
            new QFilter[] {new QFilter("bizpartner", "in", bizpartnerIdSet)});
        // 禁用供应商账号
        OperationServiceHelper.executeOperate("disable", "pur_supuser",
            pur_supusers.values().toArray(new DynamicObject[pur_supusers.size()]), null);

    }

    /**
     * 风险召回，供应商加入白名单，业务供应商不在黑名单
     * 
     * @param newDyo
     */
    public static void alertupdateSysSupStatus(DynamicObject[] newDyo) {
        // This is a two-hop lookup. For example, an input that references sourcing supplier 1001,
        // whose own supplier field is 2001, ends with bd_supplier 2001 saved with enable set to 1.
        Set<String> supplierIdSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            // Every input record must reference a supplier, or this line throws. The referenced id
            // is a sourcing supplier's; its master supplier is read from srm_supplier below.
            supplierIdSet.add(dyn.getDynamicObject("supplier").getString("id"));
        }
        // Master ids are read from the sourcing rows. Two sourcing suppliers that share one master
        // give a single id here.
        Set<Long> masterIdSet = new HashSet<>(supplierIdSet.size());
        for (DynamicObject srmSupplier : QueryServiceHelper.query("srm_supplier", "supplier",
                new QFilter[] {new QFilter("id", "in", supplierIdSet)})) {
            masterIdSet.add(srmSupplier.getLong("supplier"));
        }
        QFilter prodfilter = new QFilter("id", "in", masterIdSet);
        DynamicObject[] supplierArr = BusinessDataServiceHelper.load("bd_supplier",
                "id,number,societycreditcode,enable,ctrlstrategy", new QFilter[] {prodfilter});
        // When no master supplier is found, nothing is saved.
        if (supplierArr.length <= 0) {
            return;
        }
        for (DynamicObject supplier : supplierArr) {
            supplier.set("enable", 1);
        }
        SaveServiceHelper.save(supplierArr);
    }

    /**
     * 风险召回，供应商加入白名单，寻源供应商不在黑名单
     * 
     * @param newDyo
     */
    public static void alertupdateSrmSupStatus(DynamicObject[] newDyo) {
        // An input with no supplier reference throws here, before anything is loaded.
        Set<String> supplierIdSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            // The referenced ids are sourcing-supplier ids, applied here to srm_supplier primary keys.
            supplierIdSet.add(dyn.getDynamicObject("supplier").getString("id"));
        }
        QFilter prodfilter = new QFilter("id", "in", supplierIdSet);
        DynamicObject[] supplierArr = BusinessDataServiceHelper.load("srm_supplier",
                "id,number,enable", new QFilter[] {prodfilter});
        // When no sourcing supplier is found, nothing is saved.
        if (supplierArr.length <= 0) {
            return;
        }
        for (DynamicObject supplier : supplierArr) {
            supplier.set("enable", 1);
        }
        SaveServiceHelper.save(supplierArr);
    }
    /**
     * 更新黑名单执行供应商品类关系为失效
     * @param newDyo
     */
    public static void updateSrmCategorySupStatus(DynamicObject[] newDyo) {
        Set<String> numberSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        // srm_supcategory has no credit code of its own, so it is matched through its supplier
        // reference's societycreditcode.
        QFilter prodfilter = new QFilter("supplier.societycreditcode", "in", numberSet);
        // Only the listed fields are loaded. auditstatus and modifytime must stay in this list
        // because they are set below.
        DynamicObject[] supCategoryArr = BusinessDataServiceHelper.load("srm_supcategory",
                "id,number,auditstatus," + "supplier_id,org_id,category_id,modifier_id,"
                        + "issourcelist,modifytime," + "categorytype," + "material,material_id,"
                        + "sourcelistentryid," + "effectdate,expirydate",
                new QFilter[] {prodfilter});
        if (supCategoryArr.length <= 0) {
            return;
        }
        for (DynamicObject supCategory : supCategoryArr) {
            supCategory.set("auditstatus", 4);
            // modifytime takes the current time from the platform's TimeServiceHelper.
            supCategory.set("modifytime", TimeServiceHelper.now());
        }

        // Saved through SrmCommonUtil with the entity name, not through SaveServiceHelper as in
        // the other steps.
        SrmCommonUtil.saveDynamicObject("srm_supcategory", supCategoryArr);
    }

    /**
     * 更新黑名单中暂时核准中为否
     * 
     * @param newDyo
     */
    public static void updateSrmTempSupplierStatus(DynamicObject[] newDyo) {
        Set<String> numberSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        
        // Temporary-approval rows are also matched through their supplier reference's credit code.
        QFilter prodfilter = new QFilter("supplier.societycreditcode", "in", numberSet);
        // tempstatus：C表示核准完成
        DynamicObject[] tempApproveArr = BusinessDataServiceHelper.load("srm_supapprovetemp",
                "id,tempstatus,remaindate", new QFilter[] {prodfilter});
        if (tempApproveArr.length <= 0) {
            return;
        }
        for (DynamicObject tempApprove : tempApproveArr) {
            tempApprove.set("tempstatus", "C");
            // The remaining-days count is reset to 0 along with the status.
            tempApprove.set("remaindate", 0);
        }
        SaveServiceHelper.save(tempApproveArr);

    }

    /**
     * 启用寻源供应商
     * 
     * @param newDyo
     */
    public static void enableSrmSupStatus(DynamicObject[] newDyo) {
        // Neither auditUpdateSup nor alertUpdateSup calls this method. It sets enable to 1 on
        // sourcing suppliers matched by credit code, while alertupdateSrmSupStatus matches them by
        // the supplier reference.
        Set<String> numberSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        QFilter prodfilter = new QFilter("societycreditcode", "in", numberSet);
        DynamicObject[] supplierArr = BusinessDataServiceHelper.load("srm_supplier",
                "id,number,societycreditcode,enable", new QFilter[] {prodfilter});
        if (supplierArr.length <= 0) {
            return;
        }
        for (DynamicObject supplier : supplierArr) {
            supplier.set("enable", 1);
        }
        SaveServiceHelper.save(supplierArr);
    }

    /**
     * 更新云ERP供应商状态为在黑名单
     * 
     * @param newDyo
     */
    public static void updateSysSupStatus(DynamicObject[] newDyo) {
        Set<String> numberSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        QFilter prodfilter = new QFilter("societycreditcode", "in", numberSet);
        DynamicObject[] supplierArr = BusinessDataServiceHelper.load("bd_supplier",
                "id,number,societycreditcode,enable,ctrlstrategy", new QFilter[] {prodfilter});
        if (supplierArr.length <= 0) {
            return;
        }
        // Only the ids of the matched bd_supplier rows are passed on; the list grows past its
        // initial capacity as needed.
        List<Long> bdSupIds = new ArrayList<>(1);
        for (DynamicObject dynamicObject : supplierArr) {
            bdSupIds.add(dynamicObject.getLong("id"));
        }
        
        // The status change itself is delegated to SrmApproveUtil, with the collected ids and
        // false.
        SrmApproveUtil.updateSupplierStatus(bdSupIds, false);
    }

    /**
     * 更新云erp供应商为无效的供应商
     * @param newDyo
     */
    public static void updateSysSupSupplierStatus(DynamicObject[] newDyo) {
        Set<String> numberSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        QFilter prodfilter = new QFilter("societycreditcode", "in", numberSet);
        DynamicObject[] supplierArr = BusinessDataServiceHelper.load("bd_supplier",
                "id,number,societycreditcode,enable,ctrlstrategy,supplier_status",
                new QFilter[] {prodfilter});
        if (supplierArr.length <= 0) {
            return;
        }
        // The save runs in a new transaction, separate from any transaction the caller holds.
        // try-with-resources closes the handle even when save throws.
        try (TXHandle h = TX.requiresNew()) {
            for (DynamicObject supplier : supplierArr) {
                // 给单据上供应商状态赋值为无效
                supplier.set("supplier_status",SupplierLifeCycleConstant.SUPSTATUS_INVALID);
            }
            SaveServiceHelper.save(supplierArr);
        }
    }
    /**
     * 更新寻源供应商状态为在黑名单
     * 
     * @param newDyo
     */
    public static void updateSrmSupStatus(DynamicObject[] newDyo) {
        Set<String> numberSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        QFilter prodfilter = new QFilter("societycreditcode", "in", numberSet);
        DynamicObject[] supplierArr = BusinessDataServiceHelper.load("srm_supplier",
                "id,number,societycreditcode,enable", new QFilter[] {prodfilter});
        if (supplierArr.length <= 0) {
            return;
        }
        for (DynamicObject supplier : supplierArr) {
            supplier.set("enable", 0);
        }
        SaveServiceHelper.save(supplierArr);
    }
    
    /**
     * Marks matched sourcing suppliers with the invalid lifecycle status. It mirrors
     * updateSysSupSupplierStatus but saves in the caller's transaction context.
     */
    public static void updateSrmSupSupplierStatus(DynamicObject[] newDyo) {
        Set<String> numberSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        QFilter prodfilter = new QFilter("societycreditcode", "in", numberSet);
        DynamicObject[] supplierArr = BusinessDataServiceHelper.load("srm_supplier",
                "id,number,societycreditcode,enable,supplier_status",
                new QFilter[] {prodfilter});
        if (supplierArr.length <= 0) {
            return;
        }
        for (DynamicObject supplier : supplierArr) {
            // 给单据上供应商状态赋值为无效
            supplier.set("supplier_status",SupplierLifeCycleConstant.SUPSTATUS_INVALID);
        }
        SaveServiceHelper.save(supplierArr);
    }

    // 更新EAS黑名单供应商
    public static void updateEASSupStatus(DynamicObject[] newDyo) {
        // The raw numbers are sent as they are, without first checking that any supplier has them.
        Set<String> numberSet = new HashSet<>(newDyo.length);
        for (DynamicObject dyn : newDyo) {
            numberSet.add(dyn.getString("number"));
        }
        Map<String, Object> billInfoMap = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        // The whole set goes under cardnumber in one request, together with the blacklist
        // operation name and code 200.
        billInfoMap.put("cardnumber", numberSet);
        billInfoMap.put("operate", "blacklist");
        param.put("data", billInfoMap);
        param.put("code", "200");
        ApiUtil.srmSupplierOperateEasSupplier(param);
    }
}
