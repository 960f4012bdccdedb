/*
 * Drives supplier admission: it turns a registered supplier (srm_supplier) into a master data
 * supplier (bd_supplier), keeps both records' status fields in step, creates the supplier's
 * business user and role grants, and removes these links when a registration is deleted or a
 * supplier quits. The main path runs updateSupplierStatus into BecomeSupplier, which reuses a
 * same-named master supplier or pushes a new one, saves and audits it and writes its ids back,
 * then into saveSupplierUser, which runs createSupplierUser and then getSupPerssion. Most methods
 * report through a map with a Boolean "succed" and a "message"; the only shared state is the
 * static logger.
 */
package kd.scm.srm.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.api.JsonSerde;
import kd.bos.api.internal.JsonSerdeFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceSwitch;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.enums.SrmCategoryEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.isc.util.ApiOperateUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierUtil;
import kd.scm.srm.common.enums.SrmRoleIdEnum;
import kd.scm.srm.common.sdk.SrmAssignUserRoleService;
import kd.sdk.scm.srm.extpoint.ISrmAssignUserRoleService;

/**
 * Holds only static methods and a static logger, so each call works from the records it loads and
 * the maps it is given, with nothing kept between calls.
 */
public class SrmApproveUtil {


    /**
     * Shared by every method; many failures, such as those of EAS calls, group updates and restore
     * steps, reach only this log and never the returned map.
     */
    private static Log log = LogFactory.getLog(SrmApproveUtil.class);

    /**
     * Returns a map whose "succed" stays TRUE and "message" stays empty on every path, so callers
     * learn nothing of failures here; the work is side effects on an already linked master
     * supplier. When supplier_id is set and the supplier loads, it sends an enable request to EAS
     * if both the EAS config and the isuseeas parameter are on, and saves an approved
     * pmm_supplieraudit record when the aptitude record's isshopmall flag is set. aptitudeObj must
     * be non-null whenever the supplier loads, and obj must carry an org whenever the EAS branch
     * runs.
     */
    public static Map<String,Object> BecomeFormalSupplier(DynamicObject regSupplier,DynamicObject aptitudeObj,DynamicObject obj){
        Map<String,Object> resultMap = new HashMap<>(1024);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message","");
        if(regSupplier != null && regSupplier.getLong("supplier_id") != 0 ) {
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(regSupplier.getLong("supplier_id"), EntityMetadataCache.getDataEntityType("bd_supplier"));
            boolean HaveEAS = ApiConfigUtil.hasEASConfig();
            // The isuseeas value is cast and unboxed to a primitive boolean, so the SRM parameter
            // map must hold a Boolean under that key.
            boolean isEAS = (boolean) SrmCommonUtil.getSrmParameter().get("isuseeas");
            if (supplier != null && HaveEAS && isEAS) {
                // The request asks EAS to enable this supplier number for the org of obj with quit
                // set to "0"; updateEASSupStatus logs and drops any exception, so an EAS failure
                // leaves this method's result unchanged.
                Map<String,Object> param = new HashMap<>();
                Set<String> numberSet = new HashSet<>();
                Set<String> orgNumber = new HashSet<>();
                numberSet.add(supplier.getString("number"));
                orgNumber.add(obj.getDynamicObject("org").getString("number"));
                param.put("numbers", numberSet);
                param.put("quit", "0");
                param.put("org", orgNumber);
                param.put("operate", "enable");
                updateEASSupStatus(param);
            }

            if (supplier != null && aptitudeObj.getBoolean("isshopmall")) {
                // Builds a shop-mall settlement application already in final state, with origin
                // "2", billstatus "C", cfmstatus "B" and an agreeing suggestion, so it is stored
                // as an approved record rather than sent through approval.
                DynamicObject supplieraudit = BusinessDataServiceHelper.newDynamicObject("pmm_supplieraudit");
                supplieraudit.set("supplier_id", supplier.get("id"));
                supplieraudit.set("biztype", "1");
                supplieraudit.set("bizpartner_id", supplier.get("bizpartner.id"));
                 // A creating-org id of 0 means the registration has no creating org, so the root
                 // org owns the audit record; otherwise the registration's creating org does.
                 if (0 == regSupplier.getLong("createorg.id")) {
                     supplieraudit.set("org", OrgUnitServiceHelper.getRootOrgId());
                 } else {
                     supplieraudit.set("org", regSupplier.getLong("createorg.id"));
                 }
                supplieraudit.set("billdate", TimeServiceHelper.now());
                supplieraudit.set("reason", ResManager.loadKDString("准入流程确认入驻", "SrmApproveUtil_5", "scm-srm-common", new Object[0]));
                // 申请单来源
                supplieraudit.set("origin", "2");
                // 单据状态
                supplieraudit.set("billstatus", "C");
                // 审核状态
                supplieraudit.set("cfmstatus", "B");
                // 审核结果
                supplieraudit.set("suggestion", ResManager.loadKDString("同意", "SrmApproveUtil_6", "scm-srm-common", new Object[0]));
                OperationResult operationResultSave = OperationServiceHelper.executeOperate("save", "pmm_supplieraudit", new DynamicObject[]{supplieraudit}, OperateOption.create());
                // A failed save is only logged with the joined error messages; no exception is
                // raised and the returned map still reports success.
                if (!operationResultSave.isSuccess()) {
                    StringBuilder message = new StringBuilder();
                    operationResultSave.getAllErrorOrValidateInfo().forEach(error -> message.append(error.getMessage()));
                    log.info("入驻审批单生成报错了，无法进行商城入驻:" + message);
                }
            }
        }

        return resultMap;
    }

    /**
     * Converts one registration into a master supplier in fixed steps: blacklist check, find or
     * push the bd_supplier, set its lifecycle status and defaults, save it, mark it submitted and
     * audit it, then write its id and business partner back to the registration. Each failing step
     * returns at once with "succed" FALSE and a localized message, and steps already done are not
     * undone, so for example a failed audit leaves a saved but unaudited supplier. regSupplierId
     * must identify an existing srm_supplier, since its fields are read without a null check.
     */
    public static Map<String,Object> BecomeSupplier(Long regSupplierId) {

        Map<String,Object> resultMap = new HashMap<>(16);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message","");

        DynamicObject regSupplier = BusinessDataServiceHelper.loadSingle(regSupplierId ,"srm_supplier");
        String name = regSupplier.getString("name");
        long org = regSupplier.getLong("org.id");
        String creditno = regSupplier.getString("societycreditcode");
        //黑名单判断
        if(SrmCommonUtil.isBlackEnterpirse(regSupplier.getLong("id"),creditno,name)){
            // A blacklisted supplier is not converted, which is reported as a failure.
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("该供应商已在企业黑名单，不能转正式供应商。", "SrmApproveUtil_0", "scm-srm-common", new Object[0]));
            return resultMap;
        }

        DynamicObject supplier = null;

        // 本组织存否同名供应商
        DynamicObject existBdSupplier = queryBdSup(org, name);


        // A same-named master supplier found by queryBdSup is reused instead of pushing a new one;
        // it is re-enabled and its social credit code is overwritten with the registration's,
        // while its other fields wait for setDefaultBdSupplierValue below.
        if( existBdSupplier != null){
            supplier = existBdSupplier;
            supplier.set("enable", "1");
            supplier.set("societycreditcode", creditno);

        }else{
            // The push converts exactly one selected row, the registration, from srm_supplier to
            // bd_supplier; building the conversion report is what makes per-bill failure messages
            // available when the push fails.
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("srm_supplier");
            pushArgs.setTargetEntityNumber("bd_supplier");
            pushArgs.setBuildConvReport(true);
            List<ListSelectedRow> selectedRowList = new ArrayList();
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(regSupplier.getPkValue());
            selectedRowList.add(row);
            pushArgs.setSelectedRows(selectedRowList);
            // The push both converts and saves, so on success the target ids read below already
            // name stored bd_supplier records.
            ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("bd_supplier");

            if(!result.isSuccess()){
                resultMap.put("succed", Boolean.FALSE);
                StringBuilder message = new StringBuilder();
                result.getBillReports().forEach(billReport -> message.append(billReport.getFailMessage()));
                // When the bill reports carry no failure text, a generic conversion-error text is
                // used so the formatted failure message still says what went wrong.
                if(message.length() == 0){
                    message.append(ResManager.loadKDString("botp出现异常。", "SrmApproveUtil_23", "scm-srm-common", new Object[0]));
                }
                resultMap.put("message", ResManager.loadResFormat("转正式供应商失败：%1。", "SrmApproveUtil_2", "scm-srm-common", message));
                return resultMap;
            }
            Set<Object> targetBillIds = result.getTargetBillIds();
            DynamicObject[] bdsupplier = BusinessDataServiceHelper.load(
                    targetBillIds.toArray(new Object[targetBillIds.size()]),
                    mainType);
            // Only the first target is used; with one source row selected, one target bill is
            // expected.
            supplier = bdsupplier[0];
        }

        //供应商状态
        if(existBdSupplier == null){
            // Status rule: a newly pushed supplier always starts as potential; a reused supplier
            // keeps its status only when it is already SUPSTATUS_NORMAL and is otherwise reset to
            // potential. For example, a reused supplier found in quit status comes back as
            // potential, while one already normal stays normal.
            DynamicObject defaultSupSatus = BusinessDataServiceHelper.loadSingleFromCache(SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL, "bd_supplierstatus");
            supplier.set("supplier_status", defaultSupSatus);
        }else{
            long supplierStatus = supplier.getLong("supplier_status.id");
            if (supplierStatus != SupplierLifeCycleConstant.SUPSTATUS_NORMAL) {
                DynamicObject defaultSupSatus = BusinessDataServiceHelper.loadSingleFromCache(SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL, "bd_supplierstatus");
                supplier.set("supplier_status", defaultSupSatus);
            }
        }
        setDefaultBdSupplierValue(supplier, regSupplierId);
        // One option set serves both the save and the audit: permission marked as granted,
        // warnings ignored and workflow ("WF") off; each operation gets its own copy so neither
        // sees variables the other might add.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("WF", String.valueOf(false));
        log.info("下推供应商成功，将执行保存操作");
        OperationResult saveResult = SaveServiceHelper.saveOperate("bd_supplier",
                new DynamicObject[] { supplier }, operateOption.copy());

        // The business partner read here only goes to the log; the id written back to the
        // registration is taken later from a fresh query.
        if (supplier != null) {
            DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
            log.info("下推供应商并保存后，生成的商务伙伴id为：" + bizpartner);
        }

        if (!saveResult.isSuccess()) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadResFormat("保存潜在供应商失败，错误原因：%1。", "SrmApproveUtil_14", "scm-srm-common", ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()) + saveResult.getMessage()));
            log.info("BecomeSupplier fail: message: " + saveResult.getMessage());
            if (Objects.nonNull(saveResult.getAllErrorOrValidateInfo())) {
                log.info("BecomeSupplier fail: ErrorInfo: " + saveResult.getAllErrorOrValidateInfo().toString());
            }
            return resultMap;
        }
        // After a successful save the supplier is reloaded from the cache with only id and status,
        // set to status "B" and written with a plain update, so the audit below runs on a record
        // already in submitted state without a separate submit operation.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,status",
                new QFilter[]{new QFilter("id", "=", supplier.getPkValue())});
        DynamicObject lastestSupplier = objectDynamicObjectMap.get(supplier.getPkValue());
        lastestSupplier.set("status", "B");
        SaveServiceHelper.update(new DynamicObject[]{lastestSupplier});
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit","bd_supplier",
                new Object[] { lastestSupplier.getPkValue() }, operateOption.copy());

        if (!auditResult.isSuccess()) {
            resultMap.put("succed", Boolean.FALSE);
            // The outer loadResFormat is passed the already-loaded pattern as its text, under the
            // same resource key.
            resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("潜在供应商审核失败，错误原因：%1", "SrmApproveUtil_15", "scm-srm-common", new Object[0]), "SrmApproveUtil_15", "scm-srm-common", ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()) + auditResult.getMessage()));
            log.info("BecomeSupplier auditop fail: message: " + auditResult.getMessage());
            if (Objects.nonNull(auditResult.getAllErrorOrValidateInfo())) {
                log.info("BecomeSupplier auditop fail: ErrorInfo: " + auditResult.getAllErrorOrValidateInfo().toString());
            }
            return resultMap;
        }

        // The partner is read from a fresh query after the audit, so the id written back is the
        // one the stored master record holds; a missing row counts as failure even though save and
        // audit succeeded.
        DynamicObject formmalSupObj = QueryServiceHelper.queryOne("bd_supplier" , "id,bizpartner,bizpartner.id,createorg.id" ,new QFilter[]{new QFilter("id", "=",supplier.getPkValue())} );
        if(formmalSupObj == null) {
            resultMap.put("succed",Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("保存协同供应商失败，错误原因：主数据供应商查询失败。", "SrmApproveUtil_15", "scm-srm-common", new Object[0]));
            log.info("审核潜在供应商后，查询主数据供应商formmalSupObj失败。");
            return resultMap;
        }

        // Writing supplier_id and bizpartner_id onto the registration is what later calls, such as
        // updateSupplierStatus, test to tell whether conversion already happened.
        regSupplier.set("supplier_id", formmalSupObj.getString("id"));
        regSupplier.set("bizpartner_id", formmalSupObj.getLong("bizpartner"));
        SaveServiceHelper.save(regSupplier.getDynamicObjectType(), new Object[]{regSupplier});

        resultMap.put("succed", Boolean.TRUE);
        // The success message names the registration's number and name, not the master supplier's
        // number.
        resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("转潜在正式供应商成功，正式供应商为：%1 %2", "SrmApproveUtil_4", "scm-srm-common", new Object[0]), "SrmApproveUtil_4", "scm-srm-common", regSupplier.getString("number") , name));

        return resultMap;
    }


    /**
     * Loads every master supplier whose name equals name exactly and returns the one whose org
     * equals curorg; when none matches the org it returns the last entry met while iterating, and
     * null when no supplier has that name. For example, with same-named suppliers in orgs 10 and
     * 20, curorg 20 returns the org-20 record, while curorg 30 returns whichever of the two the
     * map yields last.
     */
    private static DynamicObject queryBdSup(long curorg , String name) {

        QFilter nameFilter = new QFilter("name", "=", name);
        DynamicObject bdSupplier = null;
        Map<Object, DynamicObject> bd_suppliers = BusinessDataServiceHelper.loadFromCache("bd_supplier" ,new QFilter[] {nameFilter});

        if(bd_suppliers == null || bd_suppliers.isEmpty()) {
            return bdSupplier;
        }

        for (Map.Entry<Object,DynamicObject> entryItem : bd_suppliers.entrySet()) {
            DynamicObject value = entryItem.getValue();
            long org = value.getLong("org.id");
            if(org == curorg) {
                bdSupplier = value;
                return bdSupplier;
            }else {
                bdSupplier = value;
            }

        }
        return bdSupplier;
    }

    /**
     * Completes admission for a registration: when no master supplier is linked it first runs
     * BecomeSupplier and saveSupplierUser, then finishes the master supplier through a branch
     * chosen by the newsyneassupplier parameter. With "Y" and an EAS SCM config it finishes
     * locally and then asks EAS to assign the supplier to orgnumber; with "N" it may first take
     * the supplier number from EAS; with any other value, or "Y" without that config, it falls
     * through to the plain local finish. setBdSupplier runs once on every path that does not
     * return early.
     */
    public static Map<String,Object> updateSupplierStatus(Long regSupplierId , Boolean isMallIn,Date date,String orgnumber){

        Map<String,Object> resultMap = new HashMap<>(1024);
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message","");
        DynamicObject regSupplier = BusinessDataServiceHelper.loadSingle(regSupplierId,"srm_supplier");

        // A zero supplier_id means the registration has not been converted yet; a failed
        // conversion's own result is returned unchanged.
        if(regSupplier.getLong("supplier_id") == 0) {
            Map<String,Object> becomeResult = BecomeSupplier(regSupplierId);
            // A failed conversion (blacklist, push, save or audit) is the answer.
            if (!Boolean.TRUE.equals(becomeResult.get("succed"))) {
                return becomeResult;
            }
            // The user-creation result is not checked, so a failure there does not stop the status
            // update.
            saveSupplierUser(regSupplierId);
            // Reloaded so the supplier_id written back by BecomeSupplier is visible to the check
            // below.
            regSupplier = BusinessDataServiceHelper.loadSingle(regSupplierId,"srm_supplier");
        }

        // A registration that still has no master supplier is left as it is.
        if(regSupplier == null || regSupplier.getLong("supplier_id") == 0) {
            return resultMap;
        }

        boolean setBdSupplierSucc = false;
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(regSupplier.getLong("supplier_id"), EntityMetadataCache.getDataEntityType("bd_supplier"));
        String isuseeasnew = "N";
        // Reads the newsyneassupplier switch from the parameter table; with no row the default "N"
        // keeps the older EAS path.
        DynamicObject config = QueryServiceHelper.queryOne("pur_updateparamconfig","paramvalue", new QFilter[]{new QFilter("paramkey", "=", "newsyneassupplier")});
        if(config != null){
            isuseeasnew = config.getString("paramvalue");
        }

        if("Y".equals(isuseeasnew) && ApiConfigUtil.hasEASScmConfig()){ // EAS SCM 入驻 新增同步供应商和分配操作
            // In this branch the local finish runs before EAS is called, so an assignment failure
            // below returns "succed" FALSE while the master supplier is already marked normal.
            setBdSupplier(regSupplier, supplier, isMallIn, date);
            setBdSupplierSucc = true;

            Map<String , Object> param = new HashMap<>(4);

            // 组装分配接口入参
            String number = supplier.getString("number");
            param.put("supplierCode",number);
            param.put("currentUnitCode",orgnumber);

            // 将入参param转为Json串后再转回Map
            JsonSerde serde = JsonSerdeFactory.getJsonSerde(Map.class);
            // The parameters are serialized with the platform serializer and parsed back into a
            // Map with fastjson, so the map passed to the EAS call holds only values that survive
            // a JSON round trip.
            String json = serde.toJson(param,Map.class);
            param = JSONObject.parseObject(json,Map.class);
            log.info("供应商同步EAS调用分配接口入参："+param.toString());

            // 调用EAS供应商分配接口
            String resInfo = ApiOperateUtil.doExecEx(param, "facade://com.kingdee.eas.basedata.master.cssp.app.SrmSupplierFacade", "assign", "param");
            log.info("供应商同步EAS调用分配接口返回值："+resInfo);

            // 解析返回结果
            Map<String, Object> dataMap = new HashMap<>();
            // A response that cannot be parsed leaves dataMap empty, so code is null and the last
            // branch reports the raw response text as the failure message.
            try {
                dataMap = JacksonJsonUtil.fromJson(resInfo, Map.class);
            }catch (Exception e) {
                log.error("供应商同步EAS调用分配接口返回值转MAP失败："+resInfo+e.getMessage());
            }
            Object code = dataMap.get("code");
            Object msg = dataMap.get("msg");
            // Codes "001" and "000" count as assigned, "002" and "003" as a reported failure whose
            // msg becomes the message, and anything else, a missing code included, as an invalid
            // response. After an assignment the master supplier is unaudited and audited again,
            // and that result is only logged.
            log.info("供应商同步EAS调用分配接口返回code："+code+"供应商同步EAS调用分配接口返回msg"+msg);
            //进行判断，适当的给前台提示
            if(code != null && ("001".equals(code.toString()) || "000".equals(code.toString()))){   // 分配成功
                // 将主数据供应商反审核后重新审核
                Map<String, Object> reauditResult = unauditAndAuditBdSupplier(supplier);
                log.info("触发反审核-审核主数据供应商返回结果："+reauditResult);
            }else if(code != null && ("002".equals(code.toString()) || "003".equals(code.toString()))){ // 分配失败
                log.info("调用EAS供应商分配接口assign失败，失败原因："+msg);
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", msg);
            }else{
                log.info("调用EAS供应商分配接口assign失败，返回信息非法："+resInfo);
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", resInfo);
            }
        }else if("N".equals(isuseeasnew)) { // 保留原来逻辑
            boolean haveEAS = ApiConfigUtil.hasEASConfig();
            boolean isEAS = (boolean) SrmCommonUtil.getSrmParameter().get("isuseeas");
            String supplierNumber = null;
            // EAS creation runs only when both the isuseeas parameter and the EAS config are on;
            // the master supplier then takes the number EAS returns, so both systems share one
            // supplier code.
            if (isEAS && haveEAS) {
                // 如果启用了调用eas,需要使用eas的编码规则生成供应商编码
                List<DynamicObject> datas = new ArrayList<>();
                datas.add(regSupplier);
                Map<String, Object> easReturnMap = SupplierUtil.synCreateEasSupplier(datas);
                // The "succed" entry must be present, since its toString is called twice. A "true"
                // result without a number keeps the existing number, and a "false" result returns
                // before setBdSupplier, leaving the master supplier unfinished.
                if ("true".equalsIgnoreCase(easReturnMap.get("succed").toString()) && easReturnMap.get("number") != null) {
                    supplierNumber = easReturnMap.get("number").toString();
                }
                if ("false".equalsIgnoreCase(easReturnMap.get("succed").toString())) {
                    resultMap.put("message", easReturnMap.get("message"));
                    resultMap.put("succed", Boolean.FALSE);
                    return resultMap;
                }
            }
            // 编码
            if (supplierNumber != null) {
                supplier.set("number", supplierNumber);
            }
            setBdSupplier(regSupplier, supplier, isMallIn, date);
            setBdSupplierSucc = true;
        }
        // The flag is still false only when neither branch ran, for example when the parameter is
        // "Y" but no EAS SCM config exists, or when it holds some other value.
        if(!setBdSupplierSucc){
            setBdSupplier(regSupplier, supplier, isMallIn, date);
        }
        return resultMap;
    }

    /**
     * Finishes an approved supplier locally: copies the registration's group to the master
     * supplier and updates its group standard, sets both records to normal status, marks mall
     * entry with its date when isMallIn is set, and writes both records with plain updates. A
     * failure of the group-standard call is caught and logged, so the status changes still run.
     * isMallIn must be non-null, since it is unboxed in a test.
     */
    private static void setBdSupplier(DynamicObject regSupplier, DynamicObject supplier, Boolean isMallIn, Date date ) {
        // 审批完入驻环节，要在主数据供应商保存分组标准组别
        DynamicObject group = regSupplier.getDynamicObject("group");
        supplier.set("group", group);
        try {
            // With the business-finance switch open, the group update goes as a service call
            // inside a required transaction carrying data ids, group id, group standard id and
            // entity name; otherwise the same update is dispatched straight to the base data
            // service, with the same group standard id in both branches.
            if (ECServiceSwitch.isOpened()) {// 业财一体
                try (final TXHandle h = TX.required()){
                    String entity = supplier.getDataEntityType().getName();
                    JSONArray dataIds = new JSONArray(1);
                    dataIds.add(supplier.getLong("id"));
                    // A registration with no group fails here; the exception lands in the catch
                    // below, which logs it and carries on to the status update.
                    Long groupId = group.getLong("id");
                    Long groupStrandId = 716529547008326656L;
                    CommonParam commonParam = new CommonParam();
                    commonParam.put("dataIds", dataIds);
                    commonParam.put("groupId", groupId);
                    commonParam.put("groupStrandId", groupStrandId);
                    commonParam.put("entity", entity);
                    ECServiceHelper.execute("srm_supapprove_audit", "updateGroupStandard", "bd","bd","UpdateMasterDataGroupService", commonParam );
                }
            } else {
                DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "updateGroupStandard", new Object[]{new DynamicObject[]{supplier}, group.getLong("id"), Long.valueOf("716529547008326656")});
            }

        } catch (Exception e) {
            log.info(ExceptionUtil.getStackTrace(e));
        }
        //供应商状态
        DynamicObject defaultSupSatus = BusinessDataServiceHelper.loadSingleFromCache(SupplierLifeCycleConstant.SUPSTATUS_NORMAL, "bd_supplierstatus");
        supplier.set("supplier_status", defaultSupSatus);
        if (isMallIn) {
            supplier.set("mallstatus", "B");
            supplier.set("malldate", date);
        }
        SaveServiceHelper.update(supplier);
        // The registration's auditstatus becomes SUCCESS and its lifecycle status mirrors the
        // master supplier's normal status.
        regSupplier.set("auditstatus", SrmSupplierStatusEnum.SUCCESS.getValue()); // 审核通过
        regSupplier.set("supplier_status", defaultSupSatus);
        SaveServiceHelper.update(regSupplier);
    }

    /**
     * Re-runs the master supplier's approval chain: loads a fresh copy, enables it if disabled,
     * steps it back with unaudit when its status is "C" or unsubmit when it is "B", then hands off
     * to auditBdSupplier with the caller's supplier to save and the fresh copy as the restore
     * point. Any failure before the hand-off returns "succed" FALSE with the error details and
     * leaves the record where that step left it.
     */
    public static Map<String, Object> unauditAndAuditBdSupplier(DynamicObject supplier) {
        DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(supplier.getPkValue(), "bd_supplier");
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        boolean enable = bdSupplier.getBoolean("enable");
        if (!enable) {
            OperationResult enableResult = OperationServiceHelper.executeOperate("enable", "bd_supplier",
                    new DynamicObject[]{bdSupplier}, operateOption.copy());
            if (!enableResult.isSuccess()) {
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", "supplierapprove enable bdsupplier failed："
                        + ExceptionUtil.getErrorInfoDetails(enableResult.getAllErrorOrValidateInfo()));
                return resultMap;
            }
        }

        if ("C".equals(bdSupplier.getString("status"))) {
            OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "bd_supplier",
                    new DynamicObject[]{bdSupplier}, operateOption.copy());
            if (!unauditResult.isSuccess()) {
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("反审核主数据供应商失败，错误原因：%1", "SrmApproveUtil_16", "scm-srm-common", new Object[0]), "SrmApproveUtil_3", "scm-srm-common", ExceptionUtil.getErrorInfoDetails(unauditResult.getAllErrorOrValidateInfo())));
                return resultMap;
            }

            log.info("auditRegSupplier unaudit supplier is success");
        }
        if ("B".equals(bdSupplier.getString("status"))) {
            OperationResult unsubmitResult = OperationServiceHelper.executeOperate("unsubmit","bd_supplier",
                    new DynamicObject[]{bdSupplier}, operateOption.copy());
            if (!unsubmitResult.isSuccess()) {
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("撤销主数据供应商失败，错误原因：%1", "SrmApproveUtil_17", "scm-srm-common", new Object[0]), "SrmApproveUtil_17", "scm-srm-common", ExceptionUtil.getErrorInfoDetails(unsubmitResult.getAllErrorOrValidateInfo())));
                return resultMap;
            }

            log.info("auditRegSupplier unsubmit supplier is success");
        }
        auditBdSupplier(supplier, resultMap, bdSupplier);
        return resultMap;
    }

    /**
     * Saves supplier, then submits and audits the ids each step reports as successful, recording
     * failures in resultMap in place. If the save fails, the old record is submitted and audited
     * again; if the submit fails, the old record is saved back and then submitted and audited,
     * bringing the supplier back to an audited state. The results of these restore steps are not
     * checked, and a failed audit is only recorded with no restore.
     */
    public static void auditBdSupplier(DynamicObject supplier, Map<String, Object> resultMap, DynamicObject oldsupplier) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        operateOption.setVariableValue("WF", String.valueOf(false));
        OperationResult saveResult = SaveServiceHelper.saveOperate("bd_supplier",
                new DynamicObject[]{supplier}, operateOption.copy());
        if (!saveResult.isSuccess()) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("保存主数据供应商失败，错误原因：%1", "SrmApproveUtil_18", "scm-srm-common", new Object[0]), "SrmApproveUtil_18", "scm-srm-common", ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo())));
            log.info("BecomeSupplier fail: message: " + saveResult.getMessage());
            if (Objects.nonNull(saveResult.getAllErrorOrValidateInfo())) {
                log.info("BecomeSupplier fail: ErrorInfo: " + saveResult.getAllErrorOrValidateInfo().toString());
            }
            OperationServiceHelper.executeOperate("submit", "bd_supplier", new Object[]{
                    oldsupplier.getPkValue()}, operateOption.copy());
            OperationServiceHelper.executeOperate("audit", "bd_supplier", new Object[]{
                    oldsupplier.getPkValue()}, operateOption.copy());
            return;
        }
        // Submit and audit take the ids each earlier step reports as successful, so an id that
        // failed a step is not passed on to the next one.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "bd_supplier", saveResult
                .getSuccessPkIds().toArray(new Object[0]), operateOption.copy());
        if (!submitResult.isSuccess()) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("提交主数据供应商失败，错误原因：%1", "SrmApproveUtil_19", "scm-srm-common", new Object[0]), "SrmApproveUtil_19", "scm-srm-common", ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo())));
            log.info("BecomeSupplier auditop fail: message: " + submitResult.getMessage());
            if (Objects.nonNull(submitResult.getAllErrorOrValidateInfo())) {
                log.info("BecomeSupplier auditop fail: ErrorInfo: " + submitResult.getAllErrorOrValidateInfo().toString());
            }

            SaveServiceHelper.saveOperate("bd_supplier",
                    new DynamicObject[]{oldsupplier}, operateOption.copy());
            OperationServiceHelper.executeOperate("submit", "bd_supplier", new Object[]{oldsupplier
                    .getPkValue()}, operateOption.copy());
            OperationServiceHelper.executeOperate("audit", "bd_supplier", new Object[]{oldsupplier
                    .getPkValue()}, operateOption.copy());
            return;
        }

        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "bd_supplier", submitResult
                .getSuccessPkIds().toArray(new Object[0]),  operateOption.copy());
        if (!auditResult.isSuccess()) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadResFormat(ResManager.loadKDString("主数据供应商审核失败，错误原因：%1", "SrmApproveUtil_20", "scm-srm-common", new Object[0]), "SrmApproveUtil_20", "scm-srm-common", ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo())));
            log.info("BecomeSupplier auditop fail: message: " + auditResult.getMessage());
            if (Objects.nonNull(auditResult.getAllErrorOrValidateInfo())) {
                log.info("BecomeSupplier auditop fail: ErrorInfo: " + auditResult.getAllErrorOrValidateInfo().toString());
            }
        }
    }

    /**
     * Shorthand for a status update with no mall entry, no mall date and no EAS assignment org.
     */
    public static Map<String,Object> updateSupplierStatus(Long regSupplierId ){
        return updateSupplierStatus(regSupplierId , false , null , null);
    }

    /**
     * Creates or links the business user first and grants roles only when that step reports
     * success; the grant result then replaces the creation result, including the message
     * createSupplierUser leaves even on success. "succed" must hold a Boolean, since it is cast
     * and unboxed.
     */
    public static Map<String,Object> saveSupplierUser(long supplierregId) {
        Map<String,Object> resultMap = createSupplierUser(supplierregId);
        if((boolean) resultMap.get("succed")) {
            resultMap = getSupPerssion(supplierregId);
        }
        return resultMap;
    }





    /**
     * Makes sure the registration's contact has an admin supplier user (pur_supuser) under its
     * business partner. Existing admins of that partner lose the admin flag first; a supplier user
     * whose system user has the registration's phone or email is then reactivated as admin.
     * Otherwise it looks for one enabled system user with that account: with none it creates a
     * supplier user, which yields a new system user; with one it links it through a new supplier
     * user unless one already exists for this partner.
     */
    public static Map<String,Object> createSupplierUser(long supId) {
        Map<String,Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message","");

        String selectFields = "id,org,supplier,number,name,bizpartner,linkman,phone,societycreditcode,creator,modifier,ctrlstrategy,entry_link.name1,entry_link.mobile1,entry_link.email1,origin";
        DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle("srm_supplier",selectFields, new QFilter[]{new QFilter("id", "=", supId)});
        // A missing registration still reports success, with only a message, so saveSupplierUser
        // goes on to getSupPerssion, which reports the same.
        if(supplierObj == null) {
            resultMap.put("succed",Boolean.TRUE);
            resultMap.put("message",ResManager.loadKDString("注册供应商信息为空无法生成用户。", "SrmApproveUtil_7", "scm-srm-common", new Object[0]));
            log.info("注册供应商信息为空无法生成用户。"+ SerializationUtils.toJsonString(supplierObj));
            return resultMap;
        }
        // The id comes from the reference, while bizPartner is reloaded in full when present; the
        // queries below read bizPartner's primary key, so the registration must carry a business
        // partner.
        long bizpartnerId = SrmCommonUtil.getPkValue(supplierObj.getDynamicObject("bizpartner"));
        DynamicObject bizPartner = supplierObj.getDynamicObject("bizpartner");
        DynamicObject org = supplierObj.getDynamicObject("org");
        if (Objects.nonNull(supplierObj.getDynamicObject("bizpartner"))) {
            bizPartner = BusinessDataServiceHelper.loadSingle(supplierObj.getDynamicObject("bizpartner").getPkValue(),"bd_bizpartner");
        }
        String linkman = supplierObj.getString("linkman");
        // phone holds the account the supplier registered with, a mobile number or an email
        // address, and must be non-null; StringUtils.isEmail decides which user field it is
        // matched against or stored in.
        String phone = supplierObj.getString("phone").trim();
        // 把已存在管理员用户清空管理员身份
        DynamicObject[] pur_supusers = BusinessDataServiceHelper.load("pur_supuser",
                "id,billstatusfield,status,isadmin,user",
                new QFilter[] { new QFilter("bizpartner.id", "=", bizPartner.getPkValue()).and("isadmin", "=", true)});
        // Clearing the admin flags first means that afterwards only the supplier user this method
        // picks or creates can be admin for this partner.
        for (DynamicObject supuser : pur_supusers) {
            supuser.set("isadmin", false);
        }
        // Saved before any lookup, so the cleared flags stay even when a later step fails.
        SaveServiceHelper.save(pur_supusers);

        // 判断注册手机号存否同账号的启用业务员，有则赋予管理员身份，无则创建管理员用户、绑定当前提交账号，提交账号未在Bos_user中，生成新用户
        QFilter accountFilter = QFilter.of("1=1");
        // The always-true filter built just above gives a base that the email or phone condition
        // is chained onto.
        if (StringUtils.isEmail(phone)) {
            accountFilter.and("user.email", "=", phone);
        } else {
            accountFilter.and("user.phone", "=", phone);
        }
        DynamicObject curAccountSupuser = BusinessDataServiceHelper.loadSingle("pur_supuser",
                "id,billstatusfield,status,org,enable,isadmin,user",
                new QFilter[] { new QFilter("bizpartner.id", "=", bizPartner.getPkValue()).and(accountFilter)});
        // A reactivated supplier user ends the method at once with the initial success map,
        // skipping the system user lookup; it is also moved to the registration's org.
        if (curAccountSupuser != null) {
            curAccountSupuser.set("enable", "1");
            curAccountSupuser.set("isadmin", true);
            curAccountSupuser.set("org_id", org.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] { curAccountSupuser });
            return resultMap;
        }

        // 供应商注册用户在主数据供应商有多个联系人时，以实际使用bos用户对应的手机、邮箱关联的联系人为准
        Map<String,String> entryData = new HashMap<>(3);
        DynamicObjectCollection entryLink = supplierObj.getDynamicObjectCollection("entry_link");
        if(!(entryLink == null || entryLink.isEmpty())){
            // A contact row is taken only when both its email and mobile are filled and one of
            // them equals the account; when several rows match, the last one wins, since each
            // match overwrites the map.
            for (DynamicObject row : entryLink) {
                String name1 = row.getString("name1");
                String email1 = row.getString("email1");
                String mobile1 = row.getString("mobile1");
                if(!(email1 == null || mobile1 == null || email1.isEmpty()
                        || mobile1.isEmpty()) && (email1.equals(phone) || mobile1.equals(phone))){
                    entryData.put("name", name1);
                    entryData.put("mobile", mobile1);
                    entryData.put("email", email1);
                }
            }
        }


        // Keeps only enabled system users matching the account by phone or email, narrowed to the
        // matched contact's email when one was found; with a blank account only the enable
        // condition applies.
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        if(!phone.trim().isEmpty()){
            qFilter.and(new QFilter("phone", QCP.equals, phone).or(new QFilter(
                    "email", QCP.equals, phone)));
            if(!entryData.isEmpty()){
                qFilter.and(new QFilter("email", QCP.equals, entryData.get("email")));
            }
        }
        List<Long> bosUserPkIds = new ArrayList<>(1);
        // The query returns at most one row, ordered by id, so the smallest matching user id is
        // used.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "bos_user" , "id,enable", new QFilter[] { qFilter }, "id", 1)) {
            dataSet.forEach(row -> bosUserPkIds.add(row.getLong("id")));
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("skipadminscopepermission", String.valueOf(Boolean.TRUE));
        // No system user matches: a new supplier user is built as admin staff of type "3" for this
        // partner and org, named after the registration's linkman, and its save yields the linked
        // system user read back below.
        if (bosUserPkIds.isEmpty()) {
            // 自行创建业务员用户
            DynamicObject addBizUser = BusinessDataServiceHelper.newDynamicObject("pur_supuser");
            addBizUser.set("usertype", "3");
            addBizUser.set("type", "3");
            addBizUser.set("bizpartner", bizPartner);
            addBizUser.set("org", org);
            addBizUser.set("enable", "1");
            addBizUser.set("isstaff", "1");
            addBizUser.set("isadmin", "1");
            addBizUser.set("name", linkman);
            addBizUser.set("username", linkman);
            if (StringUtils.isEmail(phone)) {
                addBizUser.set("email", phone);
            } else {
                addBizUser.set("phone", phone);
            }

            try {
                // The full pinyin of linkman feeds the platform's user-name generator; an encoding
                // failure is logged and leaves userfullname unset without stopping the save.
                String fullPinyin = HZPinyin.getFullSpell(linkman,"");
                String userFullName = UserOperationUtils.getUserNameByFullPinyin(0,fullPinyin,null);
                addBizUser.set("userfullname", userFullName);
            } catch (UnsupportedEncodingException e) {
                log.info("供应商用户userFullName赋值失败："+e.getMessage());
            }

            //联系人
            if(!entryData.isEmpty()){
                // A matched contact row overrides the name, phone and email taken from the
                // registration, including an email set from the account above.
                addBizUser.set("username", entryData.get("name"));
                addBizUser.set("phone", entryData.get("mobile"));
                addBizUser.set("email", entryData.get("email"));
            }
            OperationResult operationResultBizUser = OperationServiceHelper.executeOperate("save", "pur_supuser",
                    new DynamicObject[] { addBizUser }, operateOption.copy());
            // A null save result falls through to the end with success and the trailing message.
            if (operationResultBizUser != null && operationResultBizUser.isSuccess()) {
                // 供应商员工保存成功，取关联的系统用户

                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                        "pur_supuser", "user", new QFilter[] { new QFilter("id", QCP.in,
                                operationResultBizUser.getSuccessPkIds()) }, "id", 1)) {
                    // The system user linked to the saved supplier user is read back;
                    // bosUserPkIds.get(0) below needs that row to exist.
                    dataSet.forEach(row -> bosUserPkIds.add(row.getLong("user")));
                }
                //修改供应商信息为当前账号
                String origin = supplierObj.getString("origin");
                // Registrations with origin "2" keep their creator and modifier; others are
                // reassigned to the new system user.
                if(!"2".equals(origin)){
                    supplierObj.set("creator", bosUserPkIds.get(0));
                    supplierObj.set("modifier", bosUserPkIds.get(0));
                }
                SaveServiceHelper.update(supplierObj);

                resultMap.put("succed", Boolean.TRUE);

            } else if (operationResultBizUser != null) {
                String userText = ResManager.loadKDString("供应商用户", "SrmApproveUtil_10", "scm-srm-common", new Object[0]);
                String failText = ResManager.loadKDString("创建失败，原因是：", "SrmApproveUtil_11", "scm-srm-common", new Object[0]);
                StringBuilder message = new StringBuilder(userText).append(phone).append(failText);
                operationResultBizUser.getAllErrorOrValidateInfo().forEach(row -> message.append(row.getMessage()));
                log.info(message.toString());
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", message);
                return resultMap;
            }

        } else {
            // 引用同账号在其他商务伙伴的主数据用户
            DynamicObject bizUser = QueryServiceHelper.queryOne("pur_supuser", "id,number,user,status", new QFilter[]{new QFilter("user", QCP.in, bosUserPkIds).and(new QFilter("bizpartner", QCP.equals, bizpartnerId))});
            // 未在本商务伙伴找到对应主数据用户，自行创建
            if (bizUser == null) {
                DynamicObject addBizUser = BusinessDataServiceHelper.newDynamicObject("pur_supuser");
                // When the system user cannot be loaded, the new supplier user is saved below with
                // none of these fields set.
                DynamicObject user = BusinessDataServiceHelper.loadSingle(bosUserPkIds.get(0), EntityMetadataCache.getDataEntityType("bos_user"));
                if (user != null) {
                    addBizUser.set("username", user.get("name"));
                    addBizUser.set("email", user.get("email"));
                    addBizUser.set("phone", user.get("phone"));
                    addBizUser.set("name", user.get("name"));
                    addBizUser.set("usertype", "3");
                    addBizUser.set("type", "3");
                    addBizUser.set("bizpartner", bizPartner);
                    addBizUser.set("org", org);
                    addBizUser.set("enable", Integer.valueOf(1));
                    addBizUser.set("isstaff", Integer.valueOf(1));
                    addBizUser.set("user", user);
                    if(!entryData.isEmpty()){
                        addBizUser.set("username", entryData.get("name"));
                        addBizUser.set("phone", entryData.get("mobile"));
                        addBizUser.set("email", entryData.get("email"));
                    }

                    // The registration's creator and modifier are reassigned to the found system
                    // user, without the origin check used in the creation branch.
                    supplierObj.set("creator", bosUserPkIds.get(0));
                    supplierObj.set("modifier", bosUserPkIds.get(0));
                    SaveServiceHelper.update(supplierObj);
                }
                // The save runs even when the system user could not be loaded above.
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pur_supuser",
                        new DynamicObject[]{addBizUser}, operateOption.copy());
                if (operationResult != null && operationResult.isSuccess()) {
                    resultMap.put("succed", Boolean.TRUE);

                } else if (operationResult != null) {
                    String userText = ResManager.loadKDString("供应商用户", "SrmApproveUtil_10", "scm-srm-common", new Object[0]);
                    String failText = ResManager.loadKDString("创建失败，原因是：", "SrmApproveUtil_11", "scm-srm-common", new Object[0]);
                    StringBuilder message = new StringBuilder(userText).append(phone).append(failText);
                    operationResult.getAllErrorOrValidateInfo().forEach(row -> message.append(row.getMessage()));
                    log.info(message.toString());
                    resultMap.put("succed", Boolean.FALSE);
                    resultMap.put("message", message);
                    return resultMap;
                }
            }
            // 已在本商务伙伴找到对应主数据用户，不用创建了
        }

        // Every path reaching this line, success included, leaves this message in the map while
        // "succed" stays as set above; saveSupplierUser replaces it with the role grant result
        // when creation succeeded.
        resultMap.put("message",ResManager.loadKDString("用户授权发生异常，请查看日志分析。", "SrmApproveUtil_22", "scm-srm-common", new Object[0]));
        return resultMap;
    }

    /**
     * Grants roles to the registration's system user: finds the user by account, picks the org,
     * clears the roles the user holds there, then grants the potential-supplier or supplier-admin
     * role plus configured roles, scoped by the control strategy and the root-org parameter. After
     * a successful grant, a registered srm_user with the same account number and credit code is
     * pointed at the master supplier and business partner. "succed" is FALSE when no system user
     * is found, when the grant fails or when the srm_user save fails.
     */
    public static Map<String,Object> getSupPerssion(long supId) {
        Map<String,Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message","");

        String selectFields = "id,org,supplier,number,name,bizpartner,linkman,phone,societycreditcode,creator,modifier,ctrlstrategy,entry_link.name1,entry_link.mobile1,entry_link.email1";
        DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle("srm_supplier",selectFields, new QFilter[]{new QFilter("id", "=", supId)});
        if(supplierObj == null) {
            resultMap.put("succed",Boolean.TRUE);
            resultMap.put("message",ResManager.loadKDString("注册供应商信息为空无法生成用户。", "SrmApproveUtil_7", "scm-srm-common", new Object[0]));
            log.info("注册供应商信息为空无法生成用户。"+ SerializationUtils.toJsonString(supplierObj));
            return resultMap;
        }
        long bizpartnerId = SrmCommonUtil.getPkValue(supplierObj.getDynamicObject("bizpartner"));
        long supplierId = SrmCommonUtil.getPkValue(supplierObj.getDynamicObject("supplier"));

        DynamicObject org = supplierObj.getDynamicObject("org");
        // phone must be non-null, since it is trimmed.
        String phone = supplierObj.getString("phone").trim();

        // 供应商注册用户在主数据供应商有多个联系人时，以实际使用bos用户对应的手机、邮箱关联的联系人为准
        Map<String,String> entryData = new HashMap<>(3);
        DynamicObjectCollection entryLink = supplierObj.getDynamicObjectCollection("entry_link");
        if(!(entryLink == null || entryLink.isEmpty())){
            for (DynamicObject row : entryLink) {
                String name1 = row.getString("name1");
                String email1 = row.getString("email1");
                String mobile1 = row.getString("mobile1");
                if(!(email1 == null || mobile1 == null || email1.isEmpty()
                        || mobile1.isEmpty()) && ( email1.equals(phone) || mobile1.equals(phone))){
                    entryData.put("name", name1);
                    entryData.put("mobile", mobile1);
                    entryData.put("email", email1);
                }
            }
        }

        // Unlike createSupplierUser, this search has no enable condition, so a disabled user with
        // the account can be chosen; with a blank account the filter stays null.
        QFilter qFilter = null;
        if(!phone.trim().isEmpty()){
            qFilter = new QFilter("phone", QCP.equals, phone).or(new QFilter(
                    "email", QCP.equals, phone));
            if(!entryData.isEmpty()){
                qFilter.and(new QFilter("email", QCP.equals, entryData.get("email")));
            }
        }
        List<Long> bosUserPkIds = new ArrayList<>(1);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "bos_user" , "id,enable", new QFilter[] { qFilter }, "id", 1)) {
            dataSet.forEach(row -> bosUserPkIds.add(row.getLong("id")));
        }

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));

        Long rootOrgId = null;
        // Org choice: the registration's org when set; otherwise the root org when the current
        // request user has permission on all orgs or on none, else the first org the permission
        // result lists. For example, a registration without org, handled by a user limited to orgs
        // 300 and 400, uses whichever the result lists first. The permission lookup runs even when
        // the registration has an org.
        HasPermOrgResult hasPermOrgResult =  PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        if(org != null) {
            rootOrgId = org.getLong("id");
        }else if(hasPermOrgResult.hasAllOrgPerm()) {
            rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            log.info("根组织1："+rootOrgId);
        } else {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();

            if (hasPermOrgs.isEmpty()) {
                rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                log.info("根组织2："+rootOrgId);
            }else {
                rootOrgId = hasPermOrgs.get(0);
                log.info("根组织3："+rootOrgId);
            }
        }
        // With no system user found, no roles are touched and the result reports that the org or
        // user could not be found.
        if (!bosUserPkIds.isEmpty()) {

            // 同步企业组织
            LicenseServiceHelper.syncUserGroup(bosUserPkIds.get(0));

            // 移除用户现有角色
            Map<Long, List<String>> assignInfo = new HashMap<>(1);
            List<String> roleList = new ArrayList<>();
            // 获取用户角色
            Set<String> rolesByUser = PermissionServiceHelper.getRolesByUser(bosUserPkIds.get(0));
            if (!CollectionUtils.isEmpty(rolesByUser)) {
                roleList.addAll(rolesByUser);
            }
            // Every role the user holds is passed for this org with the final flag false, which
            // the log lines below report as removing the existing admin roles before the new
            // grant.
            assignInfo.put(rootOrgId, roleList);
            boolean removeAdminRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org", assignInfo, null, false);
            if (removeAdminRole) {
                log.info("注册资料审批，删除用户管理员角色和供应商管理员角色（未启用协同）成功");
            } else {
                log.info("注册资料审批，删除用户管理员角色和供应商管理员角色（未启用协同）失败");
            }
            // The same list and map are emptied and reused for the grant.
            roleList.clear();
            assignInfo.clear();
            // 按参数决定授潜在供应商角色还是供应商管理员角色
            boolean assignRoleToRootorg = isAssignRoleToRootOrg();
            // With the root-org parameter off the user gets the potential-supplier role, with it
            // on the supplier-admin role; the configured suppotentialroles are added and
            // duplicates dropped.
            if(!assignRoleToRootorg){
                roleList.add(SrmRoleIdEnum.SUPPLIERPOTENTIAL.getRoleId());
            }else{
                roleList.add(SrmRoleIdEnum.SUPPLIERADMIN.getRoleId());
            }
            roleList.addAll(getUserRole("supplierreg"));
            roleList = roleList.stream().distinct().collect(Collectors.toList());
            // 供应商的绑定组织
            String ctrlStrategy = supplierObj.getString("ctrlstrategy");
            // Control strategy "5" or the root-org parameter move the grant to the root org. For
            // example, with org 100: strategy "1" grants at 100 with org flag FALSE, "6" grants at
            // 100 with flag TRUE, "5" grants at the root with flag TRUE; a strategy outside 1, 2,
            // 5, 6 and 7 leaves orgInfo empty.
            if ("5".equals(ctrlStrategy) || assignRoleToRootorg) {
                rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            }
            assignInfo.put(rootOrgId, roleList);
            // 其他组织
            Map<Long, Boolean> orgInfo = new HashMap<>();
            if (assignRoleToRootorg || "5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
                orgInfo.put(rootOrgId, Boolean.TRUE);
            } else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "7".equals(ctrlStrategy)) {
                orgInfo.put(rootOrgId, Boolean.FALSE);
            }

            // begin:获取用户角色，给用户授主数据供应商角色
            getUserRoleExt(assignInfo, orgInfo, "supplierreg");
            // end:获取用户角色，给用户授主数据供应商角色
            log.info("用户id"+bosUserPkIds+"根组织："+rootOrgId);
            // The extension may have added entries to both maps before this call; unlike the
            // removal above, the final flag is true.
            boolean assignRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org", assignInfo, orgInfo, true);
            if (assignRole) {
                log.info("用户角色授权成功");
                //判断是否有业务员账号，有则修改供应商和商务伙伴
                QFilter phonefilter = new QFilter("number", QCP.equals, phone);
                QFilter codefilter = new QFilter("creditno", QCP.equals, supplierObj.getString("societycreditcode"));
                DynamicObject srmUser = BusinessDataServiceHelper.loadSingle("srm_user", "id,supplier,bizpartner", new QFilter[]{phonefilter,codefilter});
                if(srmUser != null){
                    srmUser.set("supplier", supplierId);
                    srmUser.set("bizpartner", bizpartnerId);
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
                    option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                    // 跳过数据权限校验
                    option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
                    // A failed save reports its own message and sets "succed" FALSE even though
                    // the roles were already granted.
                    OperationResult operationResult=SaveServiceHelper.saveOperate("srm_user", new DynamicObject[] { srmUser }, option);
                    if(operationResult.isSuccess()){
                        resultMap.put("succed", Boolean.TRUE);
                    }else{
                        resultMap.put("message", operationResult.getMessage());
                        resultMap.put("succed", Boolean.FALSE);
                    }
                }else{
                    log.info("供应商用户无注册用户");
                }
            } else {
                log.info("用户角色授权失败");
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", ResManager.loadKDString("用户角色授权失败。", "SrmApproveUtil_24", "scm-srm-common", new Object[0]));
            }
        } else {
            log.info("用户角色授权失败，组织获取失败或者用户创建失败。");
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message",ResManager.loadKDString("用户角色授权失败，组织获取失败或者用户创建失败。", "SrmApproveUtil_12", "scm-srm-common", new Object[0]));
        }

        return resultMap;
    }

    /**
     * 判断参数是否配置为将角色授权到根组织
     */
    public static boolean isAssignRoleToRootOrg(){
        // True only when the srmassignroletorootorg row exists with value exactly "Y"; a missing
        // row or any other value means roles go to the supplier's own org.
        QFilter qFilter = new QFilter("paramkey", "=", "srmassignroletorootorg");
        DynamicObject dyn=  QueryServiceHelper.queryOne("pur_updateparamconfig", "id,paramvalue,paramkey",
                qFilter.toArray());
        if(dyn != null && "Y".equals(dyn.getString("paramvalue"))){
            return true;
        }
        return false;
    }

    /**
     * 删除用户
     */
    public static Map<String,Object> disableUser(long supId) {
        // Finds the first enabled system user, by smallest id, whose phone or email equals the
        // registration's phone and deletes it; a blank phone or no match changes nothing. The
        // returned "succed" is TRUE on every path that returns, and the registration must exist,
        // since its phone is read without a check.
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        DynamicObject supplierregObj = QueryServiceHelper.queryOne("srm_supplierreg", "phone", new QFilter[]{new QFilter("id", "=", supId)});
        String phone = supplierregObj.getString("phone");
        QFilter qFilter = null;
        if(!phone.trim().isEmpty()){
            qFilter = new QFilter("phone", QCP.equals, phone).or(new QFilter(
                    "email", QCP.equals, phone));

            List<Long> secUserPks = new ArrayList<>(1);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "bos_user", "id", new QFilter[]{new QFilter("enable", QCP.equals, "1")
                            .and(qFilter)}, "id", 1)) {
                dataSet.forEach(row -> secUserPks.add(row.getLong("id")));
            }
            if (!secUserPks.isEmpty()) {
                // Deletion goes through DeleteServiceHelper on the system user table by id,
                // without an operation.
                DeleteServiceHelper.delete("bos_user", new QFilter[]{new QFilter("id", QCP.in, secUserPks)});
            }
            return resultMap;
        }
        return resultMap;
    }



    /**
     * 删除用户角色
     */
    public static Map<String,Object> deleteUserPerssion(long supId) {

        // Removes the potential-supplier role at the registration's org from the first enabled
        // system user matching its phone or email. A failed removal sets "succed" FALSE with a
        // message; a blank phone or no matching user returns success untouched.
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        DynamicObject supplierregObj = QueryServiceHelper.queryOne("srm_supplierreg", "phone,org.id", new QFilter[]{new QFilter("id", "=", supId)});
        String phone = supplierregObj.getString("phone");
        QFilter qFilter = null;
        if(!phone.trim().isEmpty()){
            qFilter = new QFilter("phone", QCP.equals, phone).or(new QFilter(
                    "email", QCP.equals, phone));

            List<Long> secUserPks = new ArrayList<>(1);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "bos_user", "id", new QFilter[]{new QFilter("enable", QCP.equals, "1")
                            .and(qFilter)}, "id", 1)) {
                dataSet.forEach(row -> secUserPks.add(row.getLong("id")));
            }

            // 移除用户角色
            Map<Long, List<String>> assignInfo = new HashMap<>(1);
            List<String> roleList = new ArrayList<>(1);
            roleList.add(SrmRoleIdEnum.SUPPLIERPOTENTIAL.getRoleId());
            assignInfo.put(supplierregObj.getLong("org.id"), roleList);
            if (!secUserPks.isEmpty()) {
                // Only the first matching user, the one with the smallest id, loses the role.
                boolean assignRole = PermissionServiceHelper.userAssignRole(secUserPks.get(0), "bos_org", assignInfo, null, false);
                if (!assignRole) {
                    resultMap.put("succed", Boolean.FALSE);
                    resultMap.put("message", ResManager.loadKDString("删除用户角色失败。", "SrmApproveUtil_25", "scm-srm-common", new Object[0]));
                }
            }
            return resultMap;
        }
        return resultMap;
    }


    /**
     * 删除供应商业务员
     */
    public static Map<String,Object> deleteSupBizPerson(long supId) {

        // For a registration linked to a master supplier, deletes the enabled, audited ("C")
        // supplier business persons (pbd_supbizperson) whose scpuser is any supplier user of the
        // registration's business partner. Registrations without a supplier return success at
        // once, and the delete result is not checked.
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        DynamicObject supplierregObj = QueryServiceHelper.queryOne("srm_supplierreg", "phone,supplier,bizpartner,bizpartner.id", new QFilter[]{new QFilter("id", "=", supId)});
        Object supplier = supplierregObj.get("supplier");
        if(supplier != null){
            Long bizPartnerId = supplierregObj.getLong("bizpartner.id");
            String phone = supplierregObj.getString("phone");
            QFilter qFilter = null;
            if(!phone.trim().isEmpty()){
                qFilter = new QFilter("phone", QCP.equals, phone).or(new QFilter(
                        "email", QCP.equals, phone));
            }

            // Every supplier user of the partner is collected, with no account condition, so
            // business persons of all its users are deleted.
            List<Long> supplierUserPks = new ArrayList<>(1);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pur_supuser", "id", new QFilter[]{new QFilter("bizpartner", QCP.equals, bizPartnerId)}, "id")) {
                dataSet.forEach(row -> supplierUserPks.add(row.getLong("id")));
            }

            log.info("删除供应商业务员的查询条件-关联的供应商用户id" + supplierUserPks.toString());
            List<Long> supplierPersonUserPks = new ArrayList<>(1);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_supbizperson", "id", new QFilter[]{new QFilter("enable", QCP.equals, "1").and(new QFilter("scpuser", QCP.in, supplierUserPks).and(new QFilter("status", QCP.equals, "C")))}, "id")) {
                dataSet.forEach(row -> supplierPersonUserPks.add(row.getLong("id")));
            }
            log.info("要删除的供应商业务员id" + supplierPersonUserPks.toString());
            if(!supplierPersonUserPks.isEmpty()){
                DeleteServiceHelper.delete("pbd_supbizperson", new QFilter[]{new QFilter("id", QCP.in, supplierPersonUserPks.toArray())});
            }
        }

        return resultMap;
    }


    /**
     * 删除供应商系统用户
     */
    public static Map<String,Object> deleteSupUser(long supId) {

        // Deletes every supplier user (pur_supuser) of the registration's business partner when a
        // master supplier is linked; without one it returns success untouched.
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        DynamicObject supplierregObj = QueryServiceHelper.queryOne("srm_supplierreg", "phone,supplier,bizpartner,bizpartner.id", new QFilter[]{new QFilter("id", "=", supId)});
        Object supplier = supplierregObj.get("supplier");
        if(supplier != null){
            Long bizPartnerId = supplierregObj.getLong("bizpartner.id");

            // Deleting the supplier users runs in its own new transaction and is rolled back on
            // any exception, which the result then reports.
            TXHandle tx = TX.requiresNew();
            try {
                List<Long> supplierUserPks = new ArrayList<>(1);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                        "pur_supuser", "id", new QFilter[]{new QFilter("bizpartner", QCP.equals, bizPartnerId)}, "id")) {
                    dataSet.forEach(row -> supplierUserPks.add(row.getLong("id")));
                }
                if(!supplierUserPks.isEmpty()){
                    DeleteServiceHelper.delete("pur_supuser", new QFilter[]{new QFilter("id", QCP.in, supplierUserPks)});
                }
            }catch (Exception ex) {
                log.error("处理系统人员失败："+ex.getMessage());
                tx.markRollback();
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", ex.getMessage());
            } finally {
                tx.close();
            }

        }

        return resultMap;
    }




    /**
     * Detaches and deletes the master supplier linked to a registration. Its status decides the
     * route: "A" is deleted directly, "B" is unsubmitted then deleted and "C" is unaudited then
     * deleted, the last two grouped by creating org so each group runs with its own createOrg
     * option. Before deleting, the registration's supplier and bizpartner are cleared and saved,
     * and srm_user records pointing at the supplier are cleared. Each later step assigns a new map
     * to resultMap, so the returned result is that of the last step run.
     */
    public static Map<String,Object> deleteBdSupplier(long supId){
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        List<Object> supplierDeletePks = new ArrayList<>(128);
        List<DynamicObject> supplierRegs = new ArrayList<DynamicObject>(128);

        //已提交状态下的供应商所在组织id信息
        Set<Long> submitCreateOrgIdSet = new HashSet<>(128);
        Map<Long, List<Object>> submitCreateOrgIdMap = new HashMap<>(128);

        //已审核状态下的供应商所在组织id信息
        Set<Long> auditCreateOrgIdSet = new HashSet<>(128);
        Map<Long, List<Object>> auditCreateOrgIdMap = new HashMap<>(128);

        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        DynamicObject supplierregObj = BusinessDataServiceHelper.loadSingle(supId,"srm_supplierreg");
        DynamicObject supplier = supplierregObj.getDynamicObject("supplier");
        // Without a linked supplier nothing is collected, and the clearing and deletes below run
        // with empty lists.
        if(supplier != null){
            Long supplierId = supplier.getLong("id");
            // Only the linked supplier's id is queried, so the three collections together receive
            // at most that one id; the grouping still works for any number of rows.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "bd_supplier", "id,status,createorg",
                    new QFilter[]{new QFilter("id", QCP.equals, supplierId)},
                    "id")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long id = row.getLong("id");
                    Long createOrgId = row.getLong("createorg");
                    String status = row.getString("status");
                    //已提交
                    if ("B".equals(status)) {
                        setBillIdListByCreateOrgId(submitCreateOrgIdSet, submitCreateOrgIdMap, id, createOrgId);
                    }
                    //已审核
                    else if ("C".equals(status)) {
                        setBillIdListByCreateOrgId(auditCreateOrgIdSet, auditCreateOrgIdMap, id, createOrgId);
                    } else if("A".equals(status)){
                        supplierDeletePks.add(id);
                    }
                }
            }
            // Setting 0 clears both references; the registration is saved inside
            // clearRefBdSupplierInfo below, before any delete runs.
            supplierregObj.set("supplier", 0);
            supplierregObj.set("bizpartner", 0);
            supplierRegs.add(supplierregObj);
        }
        clearRefBdSupplierInfo(supplierRegs, supplierDeletePks);
        if(!supplierDeletePks.isEmpty()){
            // A failed direct delete puts the error list itself, not text, into "message".
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "bd_supplier", supplierDeletePks.toArray(), operateOption.copy());
            if(!operationResult.isSuccess()){
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", operationResult.getAllErrorOrValidateInfo());
            }
        }

        //已审核状态，调用反审核操作，然后调用删除操作
        if(!auditCreateOrgIdMap.isEmpty()){
            resultMap = deleteSupplier(auditCreateOrgIdSet, auditCreateOrgIdMap, "unaudit");
        }
        //已提交状态，调用撤销操作，然后调用删除操作
        if(!submitCreateOrgIdMap.isEmpty()){
            // When both maps hold entries, this result replaces the audited groups' result.
            resultMap = deleteSupplier(submitCreateOrgIdSet, submitCreateOrgIdMap, "unsubmit");
        }
        return resultMap;
    }

    /**
     * Appends id to the list kept for createOrgId, creating the list the first time an org is
     * seen; idSet records the orgs already seen and matches the map's keys. For example, ids 11
     * and 12 in org 5 and id 13 in org 6 give {5: [11, 12], 6: [13]} with idSet {5, 6}.
     */
    private static void setBillIdListByCreateOrgId(Set<Long> idSet, Map<Long, List<Object>> createOrgIdMap, Long id, Long createOrgId) {
        if(idSet.contains(createOrgId)){
            List<Object> tmpList = createOrgIdMap.get(createOrgId);
            tmpList.add(id);
            createOrgIdMap.put(createOrgId, tmpList);
        }else{
            List<Object> tmpList =  new ArrayList<>(128);
            tmpList.add(id);
            createOrgIdMap.put(createOrgId, tmpList);
            idSet.add(createOrgId);
        }
    }

    /**
     * For each creating org, runs opName ("unaudit" or "unsubmit") on that org's suppliers with
     * the createOrg option set, then deletes only the ids opName reported as successful. Only a
     * failed delete sets "succed" FALSE, and a later org's failure overwrites an earlier one's
     * message; ids that fail opName stay in place with no message.
     */
    private static Map<String,Object> deleteSupplier(Set<Long> idSet, Map<Long, List<Object>> createOrgIdMap, String opName){
        Map<String,Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", Boolean.TRUE);
        Iterator<Long> iterator = idSet.iterator();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
        log.info("QWBLOGidSet:" + idSet.toString() + "createOrgIdMap:" + createOrgIdMap.toString() + "opName:" + opName);
        while (iterator.hasNext()){
            Long createOrgId = iterator.next();
            // The createOrg variable is reset on the shared option at the start of every pass, so
            // each copy carries the current org.
            operateOption.setVariableValue("createOrg", "" + createOrgId);
            List<Object> supplierPks = createOrgIdMap.get(createOrgId);
            // srm_user references to these suppliers are cleared before the step back, so they are
            // gone even if the delete later fails.
            clearRefBdSupplierInfo(new ArrayList<DynamicObject>(), supplierPks);
            OperationResult supplierOpResult = OperationServiceHelper.executeOperate(opName, "bd_supplier", supplierPks.toArray(), operateOption.copy());
            // The delete gets only the ids the step back succeeded on; when none succeeded, it
            // runs with an empty id array.
            supplierOpResult = OperationServiceHelper.executeOperate("delete", "bd_supplier", supplierOpResult.getSuccessPkIds().toArray(), operateOption.copy());
            if(!supplierOpResult.isSuccess()){
                log.info("unaudit has succeed,but delete bd_supplier failed");
                resultMap.put("succed", Boolean.FALSE);
                resultMap.put("message", supplierOpResult.getAllErrorOrValidateInfo());
            }
        }
        return resultMap;
    }

    /**
     * Saves the given registrations, whose references the caller has already cleared, then sets
     * supplier and bizpartner to 0 on every srm_user whose supplier is among the given ids and
     * writes them with a plain update.
     */
    private static void clearRefBdSupplierInfo(List<DynamicObject> supplierregObjs, List<Object> supplierDeletePks) {
        //1.将srm_supplierreg中对应的bizpartner和supplier置空保存
        if(!supplierregObjs.isEmpty()){
            SaveServiceHelper.save(supplierregObjs.toArray(new DynamicObject[0]));
        }
        //2.使用supplierDeletePks集合删除之后，srm_user中保存的供应商和商务伙伴已经无效需要清空
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("srm_user",
                "id,supplier,bizpartner",
                new QFilter[]{new QFilter("supplier", QCP.in, supplierDeletePks)});
        if(dynamicObjects != null && dynamicObjects.length > 0){
            Arrays.stream(dynamicObjects).forEach(info -> {
                info.set("supplier", 0);
                info.set("bizpartner", 0);
            });
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    /**
     * For a registration whose account matches a system user, removes the potential-supplier role
     * at the chosen org and grants the supplier-admin role there, with org flag TRUE for strategy
     * "5" or "6" and FALSE for "1", "2" or "7". Grant outcomes are only logged, so the result
     * stays successful; a missing registration returns success with a message, and no matching
     * user returns success untouched.
     */
    public static Map<String,Object> updateSupplierUser(long supplierregId) {
        Map<String,Object> resultMap = new HashMap<>();
        resultMap.put("succed" , Boolean.TRUE);
        resultMap.put("message" ,"") ;
        DynamicObject supplierObj = querySup(supplierregId , resultMap);

        if(Objects.isNull(supplierObj)) {
            return resultMap;
        }
        if(supplierObj == null) {
            return resultMap;
        }

        DynamicObject org = supplierObj.getDynamicObject("org");
        String account = supplierObj.getString("phone");
        List<Long> bosUserPkIds = getBosUserPkIds(account);
        if(!bosUserPkIds.isEmpty()){
            log.info("系统用户"+account+"已存在");
            Long rootOrgId = getRootOrg(org);

            if (bosUserPkIds.isEmpty() ) {
                log.info("用户角色授权失败，组织获取失败或者用户创建失败。");
                resultMap.put("succed" ,Boolean.FALSE);
                resultMap.put("message" ,ResManager.loadKDString("用户角色授权失败，组织获取失败或者用户创建失败。", "SrmApproveUtil_12", "scm-srm-common", new Object[0]));
                return resultMap;
            }
            Map<Long, List<String>> assignInfo = new HashMap<>(1);
            List<String> roleList = new ArrayList<>() ;
            // 移除角色
            roleList.add(SrmRoleIdEnum.SUPPLIERPOTENTIAL.getRoleId());
            assignInfo.put(rootOrgId,roleList);
            log.info("用户id"+bosUserPkIds+"根组织："+rootOrgId);
            // The removal result is only logged on success; a failed removal does not stop the
            // grant below.
            Boolean clearAssignRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org" , assignInfo, null, false);
            if(clearAssignRole) {
                log.info("用户角色授权成功");
            }
            assignInfo.clear();
            roleList.clear();
            roleList.add(SrmRoleIdEnum.SUPPLIERADMIN.getRoleId());
            assignInfo.put(rootOrgId,roleList);
            //授权角色
            Map<Long, Boolean> orgInfo = new HashMap<>(1);
            String ctrlStrategy = supplierObj.getString("ctrlstrategy");

            if("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)){
                orgInfo.put(rootOrgId, Boolean.TRUE);
            }else if("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)|| "7".equals(ctrlStrategy) ){
                orgInfo.put(rootOrgId, Boolean.FALSE);
            }


            log.info("用户id"+bosUserPkIds+"根组织："+rootOrgId);
            boolean assignRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org" , assignInfo,orgInfo, true);
            if (assignRole){
                log.info("用户角色授权成功");
            }else{
                log.info("用户角色授权失败");
            }
        }

        return resultMap;
    }

    /**
     * Approval variant that also weighs collaboration: it removes the potential-supplier role,
     * both supplier-admin roles and the configured potential roles at the chosen org, then grants
     * one admin role plus the configured supradminroles, scoped as in getSupPerssion, and finally
     * adds license groups through assignLicence. The admin role is SUPPLIERADMIN when the root-org
     * parameter is on, when issuppcolla is set or when the user already held SUPPLIERADMIN, and
     * SUPPLIERADMIN01 otherwise. issuppcolla must be non-null, since it is unboxed.
     */
    public static Map<String,Object> updateSupplierUser(long supplierregId,Boolean issuppcolla) {
        Map<String,Object> resultMap = new HashMap<>();
        resultMap.put("succed" , Boolean.TRUE);
        resultMap.put("message" ,"") ;
        DynamicObject supplierObj = querySup(supplierregId , resultMap);

        if(Objects.isNull(supplierObj)) {
            return resultMap;
        }
        if(supplierObj == null) {
            return resultMap;
        }

        DynamicObject org = supplierObj.getDynamicObject("org");
        String account = supplierObj.getString("phone");
        List<Long> bosUserPkIds = getBosUserPkIds(account);
        if(!bosUserPkIds.isEmpty()){
            log.info("系统用户"+account+"已存在");
            Long rootOrgId = getRootOrg(org);

            if (bosUserPkIds.isEmpty() ) {
                log.info("用户角色授权失败，组织获取失败或者用户创建失败。");
                resultMap.put("succed" ,Boolean.FALSE);
                resultMap.put("message" ,ResManager.loadKDString("用户角色授权失败，组织获取失败或者用户创建失败。", "SrmApproveUtil_12", "scm-srm-common", new Object[0]));
                return resultMap;
            }
            Map<Long, List<String>> assignInfo = new HashMap<>(1);
            List<String> roleList = new ArrayList<>();
            roleList.add(SrmRoleIdEnum.SUPPLIERPOTENTIAL.getRoleId());
            // 是否需要同时给【供应商管理员】和【供应商主数据管理员】角色
            roleList.add(SrmRoleIdEnum.SUPPLIERADMIN.getRoleId());
            roleList.add(SrmRoleIdEnum.SUPPLIERADMIN01.getRoleId());
            assignInfo.put(rootOrgId,roleList);
            log.info("用户id"+bosUserPkIds+"根组织："+rootOrgId);
            // assignInfo holds this same list object, so roles added after the put are still part
            // of the removal.
            ArrayList<String> suppotentialroles = SrmCommUtil.getSysSrmRoleParam("suppotentialroles");
            if(!CollectionUtils.isEmpty(suppotentialroles)){
                roleList.addAll(suppotentialroles);
            }
            // 判断是否已为主数据管理员
            Boolean isadminRoleUser = isAdminRoleUser(bosUserPkIds.get(0));
            // The user's admin status was read just above, before this call, whose list includes
            // SUPPLIERADMIN, can change the user's roles; read afterwards, an existing admin could
            // look like a new user.
            Boolean clearAssignRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org" , assignInfo, null, false);
            if(clearAssignRole) {
                log.info("用户角色授权成功");
            }
            assignInfo.clear();
            roleList.clear();
            boolean assignRoleToRootorg = isAssignRoleToRootOrg();
            if(!assignRoleToRootorg){
                // For example, with the parameter off, a non-collaborative supplier whose user
                // lacks SUPPLIERADMIN gets SUPPLIERADMIN01, while the same supplier whose user
                // already holds SUPPLIERADMIN gets SUPPLIERADMIN.
                if(!issuppcolla && !isadminRoleUser){
                    roleList.add(SrmRoleIdEnum.SUPPLIERADMIN01.getRoleId());
                }else{
                    roleList.add(SrmRoleIdEnum.SUPPLIERADMIN.getRoleId());
                }
            }else{
                roleList.add(SrmRoleIdEnum.SUPPLIERADMIN.getRoleId());
            }
            roleList.addAll(getUserRole("supapprove"));
            roleList = roleList.stream().distinct().collect(Collectors.toList());
            // 供应商的绑定组织
            String ctrlStrategy = supplierObj.getString("ctrlstrategy");
            if("5".equals(ctrlStrategy) || assignRoleToRootorg){
                rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            }
            assignInfo.put(rootOrgId,roleList);
            //其他组织
            Map<Long, Boolean> orgInfo = new HashMap<>(1);

            if(assignRoleToRootorg || "5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)){
                orgInfo.put(rootOrgId, Boolean.TRUE);
            }else if("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)|| "7".equals(ctrlStrategy) ){
                orgInfo.put(rootOrgId, Boolean.FALSE);
            }

            // begin:获取用户角色，给用户授主数据供应商角色
            getUserRoleExt(assignInfo, orgInfo, "supapprove");
            // end:获取用户角色，给用户授主数据供应商角色

            log.info("用户id"+bosUserPkIds+"根组织："+rootOrgId);
            boolean assignRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org" , assignInfo,orgInfo, true);
            // assignLicence picks its role from issuppcolla alone, so a non-collaborative supplier
            // granted SUPPLIERADMIN through the parameter or an existing role still gets licenses
            // for SUPPLIERADMIN01's entities.
            assignLicence(assignRole , bosUserPkIds , issuppcolla);
        }

        return resultMap;
    }

    /**
     * 获取系统参数配置的角色
     * @param bizKey 业务场景
     */
    private static List<String> getUserRole(String bizKey){
        // "supplierreg" reads the suppotentialroles parameter and "supapprove" the supradminroles
        // parameter; any other key yields an empty list. bizKey must be non-null.
        List<String> roleList = new ArrayList<>();
        if(bizKey.equals("supplierreg")){
            roleList = SrmCommUtil.getSysSrmRoleParam("suppotentialroles");

        }else if(bizKey.equals("supapprove")){
            roleList = SrmCommUtil.getSysSrmRoleParam("supradminroles");
        }
        return roleList;
    }

    /**
     * 获取扩展接口配置的角色
     */
    private static void getUserRoleExt(Map<Long, List<String>> assignInfo, Map<Long, Boolean> orgInfo, String bizKey){
        // Gives the extension point SCM_SRM_ASSIGNUSERROLE_EXT, with SrmAssignUserRoleService as
        // default, a chance to add role grants and sub-org flags for bizKey. Both maps are changed
        // in place through putAll, so an extension entry for an org already present replaces the
        // roles or flag the caller computed.
        ISrmAssignUserRoleService defPlugin = new SrmAssignUserRoleService();
        PluginProxy<ISrmAssignUserRoleService> pluginProxy = PluginProxy.create(defPlugin,
                ISrmAssignUserRoleService.class, "SCM_SRM_ASSIGNUSERROLE_EXT", null);
        pluginProxy.callReplaceIfPresent(ext -> {
            // begin:获取用户角色，给用户授供应商管理员角色，扩展点实现
            Map<Long, List<String>> userRoleExt = ext.getUserRoleExt(bizKey);
            if(userRoleExt != null && !userRoleExt.isEmpty()){
                assignInfo.putAll(userRoleExt);
            }
            // end:获取用户角色，给用户授供应商管理员角色，扩展点实现
            // begin:获取用户角色，给用户授主数据供应商角色
            Map<Long, Boolean> subOrgInfo = ext.getSubOrgInfo(bizKey);
            if(subOrgInfo != null && !subOrgInfo.isEmpty()){
                orgInfo.putAll(subOrgInfo);
            }

            // end:获取用户角色，给用户授主数据供应商角色
            return null;
        });
    }

    /**
     * True only when the user's current roles include SUPPLIERADMIN; SUPPLIERADMIN01 alone does
     * not count.
     */
    public static Boolean isAdminRoleUser(Long userId){
        boolean isAdmin = false;
        Set<String> rolesByUser = PermissionServiceHelper.getRolesByUser(userId);
        if(!CollectionUtils.isEmpty(rolesByUser) && rolesByUser.contains(SrmRoleIdEnum.SUPPLIERADMIN.getRoleId())){
            isAdmin = true;
        }
        return isAdmin;
    }

    /**
     * After a successful grant, adds the first user to license groups under the fixed business app
     * id, listing the scp_ entities of SUPPLIERADMIN when issuppcolla is set and of
     * SUPPLIERADMIN01 otherwise. Nothing is added when that role has no such entities, and a
     * failed grant is only logged. issuppcolla must be non-null.
     */
    public static void assignLicence(boolean assignRole , List<Long> userIds,Boolean issuppcolla){
        if (assignRole){
            if(issuppcolla){
                ArrayList<String> entiys = roleIsIncludeEntity(SrmRoleIdEnum.SUPPLIERADMIN.getRoleId());
                if(!CollectionUtils.isEmpty(entiys)){
                    Map<String,List<String>> bizAppAndObjInfo = new HashMap<>(12) ;
                    bizAppAndObjInfo.put("eae607fb000152ac" , entiys);
                    log.info("assignLicence parmas : " + bizAppAndObjInfo.toString() + " userid :" + userIds.toString());
                    // Only the first user id receives the license groups.
                    LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userIds.get(0) , bizAppAndObjInfo);
                }
            }else{
                ArrayList<String> entiys = roleIsIncludeEntity(SrmRoleIdEnum.SUPPLIERADMIN01.getRoleId());
                if(!CollectionUtils.isEmpty(entiys)){
                    Map<String,List<String>> bizAppAndObjInfo = new HashMap<>(12) ;
                    bizAppAndObjInfo.put("eae607fb000152ac" , entiys);
                    log.info("assignLicence parmas : " + bizAppAndObjInfo.toString() + " userid :" + userIds.toString());
                    LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userIds.get(0) , bizAppAndObjInfo);
                }
            }
        }else{
            log.info("用户角色授权失败");
        }
    }

    /**
     * Collects, in query order, the entity numbers from the role's permission rows that start with
     * "scp_"; an entity listed in several rows appears once per row.
     */
    public static ArrayList<String> roleIsIncludeEntity(String roleId){
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("perm_roleperm",
                "id,roleperm.entity", new QFilter[] { new QFilter("roleid", QCP.equals, roleId) });
        ArrayList<String> rolepermEntity = new ArrayList<>(12) ;
        if(! CollectionUtils.isEmpty(dynamicObjects)){
            for(DynamicObject dynamicObject : dynamicObjects){
                String entity = dynamicObject.getString("roleperm.entity");
                if(entity.startsWith("scp_")){
                    rolepermEntity.add(entity);
                }
            }
        }
        return rolepermEntity;
    }

    /**
     * Uses the given org when present; otherwise the root org when the current request user has
     * permission on every org or on none, else the first permitted org. The permission lookup
     * always runs and needs the request's user id to parse as a long.
     */
    private static Long getRootOrg(DynamicObject org){
        Long rootOrgId = null;
        HasPermOrgResult hasPermOrgResult =  PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        if(org != null) {
            rootOrgId = org.getLong("id");
        }else if(hasPermOrgResult.hasAllOrgPerm()) {
            rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            log.info("根组织1："+rootOrgId);
        } else {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();

            if (hasPermOrgs.isEmpty()) {
                rootOrgId = OrgUnitServiceHelper.getRootOrgId();
                log.info("根组织2："+rootOrgId);
            }else {
                rootOrgId = hasPermOrgs.get(0);
                log.info("根组织3："+rootOrgId);
            }
        }
        return rootOrgId;
    }

    /**
     * Loads one registration by id with a fixed field list; when none is found, the map gets a
     * message while "succed" stays TRUE, and null is returned so the caller stops.
     */
    private static  DynamicObject querySup(long supplierregId, Map<String, Object> resultMap) {

        String selectFields = "id,org,supplier,number,name,bizpartner,linkman,phone,email,societycreditcode,ctrlstrategy";
        DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier",selectFields, "id",
                supplierregId, null , null , null , null, null , null , null ,
                "loadOne", null);
        if(supplierObj == null) {
            resultMap.put("succed",Boolean.TRUE);
            resultMap.put("message",ResManager.loadKDString("注册供应商信息为空无法生成用户。", "SrmApproveUtil_7", "scm-srm-common", new Object[0]));
            log.info("注册供应商信息为空无法生成用户。"+ SerializationUtils.toJsonString(supplierObj));
            return null;
        }
        return supplierObj;
    }

    /**
     * Returns at most one id: the smallest system user id whose phone or email equals account,
     * with no enable condition. account must be non-null; when blank, the filter array holds a
     * null entry.
     */
    private static List<Long> getBosUserPkIds(String account){
        // 按手机号或邮箱查询系统用户
        QFilter qFilter = null;
        if(!account.trim().isEmpty()){
            qFilter = new QFilter("phone", QCP.equals, account).or(new QFilter(
                    "email", QCP.equals, account));

        }
        List<Long> bosUserPkIds = new ArrayList<>(1);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "bos_user" , "id", new QFilter[] { qFilter }, "id", 1)) {
            dataSet.forEach(row -> bosUserPkIds.add(row.getLong("id")));
        }
        return  bosUserPkIds;
    }

    /**
     * supplierId is a registration id. Finds the master supplier with the given name created in
     * the registration's org and copies its business partner onto the registration's six
     * evaluation and approval bills that still have none. No such supplier returns success
     * unchanged; a supplier without a partner returns failure.
     */
    public static Map<String, Object> updateBillBizpartner(long supplierId , String name) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        DynamicObject srm_supplier = QueryServiceHelper.queryOne("srm_supplierreg", "org.id" ,new QFilter[]{new QFilter("id", "=", supplierId)});
        long org = srm_supplier.getLong("org.id");
        DynamicObject formmalSupObj = QueryRecordUtil.queryRecordSet("bd_supplier","id,bizpartner", "name",
                name , "createorg" ,org , null , null , null ,null , null , "loadOne",null);

        if (formmalSupObj == null) {
            return resultMap;
        }
        long bizpartnerId = SrmCommonUtil.getPkValue(formmalSupObj.getDynamicObject("bizpartner"));
        if (bizpartnerId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("注册供应商的商务伙伴为空，可能是生成正式供应商失败，没有回写商务伙伴。"
                    , "SrmApproveUtil_8", "scm-srm-common", new Object[0]));
            return resultMap;
        }
        //填充商务伙伴
        QFilter[] qfilters = {new QFilter("supplier", QCP.equals, supplierId).
                and(new QFilter("bizpartner", QCP.equals, 0).or("bizpartner", QCP.equals, null))};
        //资质考核单
        updateRowBizpartner("srm_aptitudeexam", qfilters, bizpartnerId);
        //现场考察单
        updateRowBizpartner("srm_sceneexam", qfilters, bizpartnerId);
        // The same filter, supplier equal to the registration id and bizpartner 0 or null, is
        // applied to each bill type, so bills that already have a partner are left alone.
        updateRowBizpartner("srm_samplenotify", qfilters, bizpartnerId);
        updateRowBizpartner("srm_sampleexam", qfilters, bizpartnerId);
        updateRowBizpartner("srm_materialexam", qfilters, bizpartnerId);
        //供应商准入申请单
        updateRowBizpartner("srm_supapprove", qfilters, bizpartnerId);
        return resultMap;
    }

    /**
     * Loads only the bizpartner field of the matching rows, sets the partner by id on each and
     * saves them; no rows means no save.
     */
    public static void updateRowBizpartner(String metaData, QFilter[] qfilters, long bizpartnerId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(metaData,
                "bizpartner", qfilters);
        if (rows == null || rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set("bizpartner_id", bizpartnerId);
        }
        SaveServiceHelper.save(rows);
    }


    /**
     * Closes a registration unless it has a valid category change: disables the registration, the
     * first srm_user with the same credit code, the linked master supplier and every supplier user
     * of its business partner, each with its own save. The result is success on every path.
     */
    @Deprecated
    public static Map<String, Object> disenableSupplier(String supplierId) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);
        resultMap.put("message", "");
        // 判断供应商是否有生效的变更单，不能关闭
        DynamicObject obj = QueryRecordUtil.queryRecordSet("srm_categorychg", "id",
                "supplier", Long.valueOf(supplierId),
                "auditstatus" , SrmCategoryEnum.VALID.getVal(), null , null , null, null, "and",
                "queryOne",null);

        // A registration with a valid category change is left untouched, yet the result still
        // reports success.
        if (obj != null) {
            return resultMap;
        }

        long bd_supplierId = 0, bd_bizpartnerId = 0;
        String creditcode = null;
        DynamicObject regSupplierObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(supplierId),
                "srm_supplier");
        if (regSupplierObj != null) {
            regSupplierObj.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] { regSupplierObj });
            creditcode = regSupplierObj.getString("societycreditcode");
            bd_supplierId = SrmCommonUtil.getPkValue(regSupplierObj.getDynamicObject("supplier"));
            bd_bizpartnerId = SrmCommonUtil.getPkValue(regSupplierObj.getDynamicObject("bizpartner"));

        }
        if (creditcode != null) {
            // Only the first srm_user whose creditno matches is disabled.
            DynamicObject regUserObj = QueryRecordUtil.queryRecordSet("srm_user",
                    "enable", "creditno" , creditcode,
                    null , null , null, null , null , null , null ,
                    "loadOne", null);
            if (regUserObj != null) {
                regUserObj.set("enable", "0");
                SaveServiceHelper.save(new DynamicObject[] { regUserObj });
            }

        }
        if (bd_supplierId > 0) {
            DynamicObject supplierObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(bd_supplierId),
                    "bd_supplier");
            if (supplierObj != null) {
                supplierObj.set("enable", "0");
                SaveServiceHelper.save(new DynamicObject[] { supplierObj });
            }
        }
        if (bd_bizpartnerId > 0) {
            QFilter bizpartnerfilter = new QFilter("bizpartner", "=", bd_bizpartnerId);
            String selectFields = "number,name,creator,enable,type,email,isadmin,user,usertype,bizpartnertype,customer,billstatusfield,disabledate,disabler,createtime,modifytime,modifier,status,masterid";
            DynamicObject[] users = BusinessDataServiceHelper.load("pur_supuser",
                    selectFields, new QFilter[] { bizpartnerfilter });
            if (users != null) {
                for (int i = 0; i < users.length; i++) {
                    users[i].set("enable", "0");
                }
                SaveServiceHelper.save(users);
            }
        }

        return resultMap;
    }

    // 启用被禁用的主数据供应商
    @Deprecated
    public static void updateSysSupStatus(DynamicObject[] newDyo) {
        // Re-enables disabled master suppliers whose number matches the supplier referenced by any
        // given record; records without a supplier are skipped, and when none matches nothing is
        // saved.
        Set<String> numberSet = new HashSet<>();
        for (DynamicObject dyn : newDyo) {
            if (null != dyn.getDynamicObject("supplier")) {
                numberSet.add(dyn.getDynamicObject("supplier").getString("number"));
            }

        }
        QFilter supplierFilter = new QFilter("number", "in", numberSet);
        // Only disabled suppliers are loaded, so already enabled ones are not saved again.
        supplierFilter.and(new QFilter("enable", "=", Integer.valueOf(0)));
        DynamicObject[] supplierArr = BusinessDataServiceHelper.load("bd_supplier",
                "id,number,societycreditcode,enable,ctrlstrategy", new QFilter[] { supplierFilter });
        if (supplierArr.length <= 0) {
            return;
        }

        for (DynamicObject supplier : supplierArr) {
            supplier.set("enable", 1);
        }
        SaveServiceHelper.save(supplierArr);

    }

    /**
     * Registration counterpart of updateSysSupStatus: disabled srm_supplier records whose number
     * equals a referenced master supplier's number are enabled again.
     */
    @Deprecated
    public static void updateSrmSupStatus(DynamicObject[] newDyo) {
        Set<String> numberSet = new HashSet<>();
        for (DynamicObject dyn : newDyo) {
            if (null != dyn.getDynamicObject("supplier")) {
                numberSet.add(dyn.getDynamicObject("supplier").getString("number"));
            }

        }
        QFilter supplierFilter = new QFilter("number", "in", numberSet);
        supplierFilter.and(new QFilter("enable", "=", Integer.valueOf(0)));
        DynamicObject[] supplierArr =
                BusinessDataServiceHelper.load("srm_supplier",
                "id,number,societycreditcode,enable", new QFilter[] { supplierFilter });
        if (supplierArr.length <= 0) {
            return;
        }

        for (DynamicObject supplier : supplierArr) {
            supplier.set("enable", 1);
        }
        SaveServiceHelper.save(supplierArr);

    }



    /**
     * Enables registrations and brings their master suppliers along: maps registration ids to
     * master supplier ids, runs enable on the registrations, drops master suppliers already
     * enabled, enables the rest through the business-finance service or directly, and finally
     * expires the registrations' temporary admissions.
     */
    public static void updateSupplierEnableStatus(List<Long> srmSupplierPkIds) {
        List<Long> supplierPkIds = new ArrayList<>(srmSupplierPkIds.size());

        // 取出对应的主数据供应商ID集合
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "srm_supplier", "id,enable,supplier", new QFilter[] { new QFilter("id", QCP.in, srmSupplierPkIds) }, "id")) {
            dataSet.forEach(row -> supplierPkIds.add(row.getLong("supplier")));
        }

        // The registrations are enabled by operation with default options; its result is not
        // checked.
        OperationServiceHelper.executeOperate("enable", "srm_supplier", srmSupplierPkIds.toArray(), OperateOption.create());
        // 剔除已启用的主数据供应商
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "bd_supplier", "id,enable", new QFilter[] { new QFilter("id", QCP.in, supplierPkIds) }, "id")) {
            dataSet.forEach(row -> {
                Long supplierId = row.getLong("id");
                if (row.getBoolean("enable")) {
                    // supplierId is a Long, so List.remove(Object) runs and drops the first equal
                    // id rather than an element by index; if two registrations share a master
                    // supplier, its id appears twice and one copy stays.
                    supplierPkIds.remove(supplierId);
                }
            });
        }

        if(!supplierPkIds.isEmpty()) {
            if(ECServiceSwitch.isOpened()){// 业财一体
                CommonParam commonParam = new CommonParam();
                commonParam.put("businesskeys", supplierPkIds);
                ECServiceHelper.execute("srm_supapprove_audit", "bdSupplierEnable","scm","srm","SupplierEnableService", commonParam );
            }else {
                // Without the integration switch, updateSupplierStatus(list, true) runs the enable
                // operation and throws KDBizException when it fails with error details.
                updateSupplierStatus(supplierPkIds, true);
            }
        }

        supplierTempExpiry(srmSupplierPkIds);

    }

    /**
     * Expires the temporary admissions through the business-finance service when its switch is
     * open, and otherwise directly with roolback false.
     */
    private static void supplierTempExpiry(List<Long> srmSupplierPkIds) {
        if(ECServiceSwitch.isOpened()) {// 业财一体
            CommonParam commonParam = new CommonParam();
            commonParam.put("businesskeys", srmSupplierPkIds);
            ECServiceHelper.execute("srm_supapprove_audit", "supapprovetempDisable", "scm", "srm", "SupplierTempDisableService", commonParam);

        }else{
            updateSupplierTempExpiry(srmSupplierPkIds, false);
        }
    }

    /**
     * 辅助供应商转正成功后，需要将临时转正单状态表示为已失效状态
     *
     * @param srmSupplierPkIds
     */
    public static void updateSupplierTempExpiry(List<Long> srmSupplierPkIds , boolean roolback) {
        // Targets temporary admissions (srm_supapprovetemp) of the given registrations that are
        // audited ("C") with tempstatus "B"; a null or empty list does nothing.
        if (srmSupplierPkIds == null || srmSupplierPkIds.isEmpty()) {
            return;
        }
        QFilter qFilter = new QFilter("supplier", QCP.in, srmSupplierPkIds);
        qFilter.and("billstatus", QCP.equals, "C");
        qFilter.and("tempstatus", QCP.equals, "B");
        updateSupplierTempExpiry(qFilter , roolback);
    }
    /**
     * 执行临时转正的供应商的审核标识
     * @param supStatusMap
     */
    public static void tempSupplierExecBdSupplierAudit(Map<Long, Long> supStatusMap) {

        // supStatusMap maps master supplier ids to lifecycle status ids. Each loaded supplier with
        // an entry gets that status and status "B" through a plain update, then all are audited
        // together with validation, warnings and permission checks skipped; an audit failure is
        // only logged.
        if(!supStatusMap.isEmpty()){
            Set<Long> bdsupplierIds = new HashSet<>(16);
            for(Map.Entry<Long, Long> entry : supStatusMap.entrySet()) {
                bdsupplierIds.add(entry.getKey());
            }
            Map<Object, DynamicObject> bd_suppliers = BusinessDataServiceHelper.loadFromCache(bdsupplierIds.toArray(new Object[bdsupplierIds.size()]), "bd_supplier");
            List<DynamicObject> bdsupplierList = new ArrayList<>(10);
            for(Map.Entry<Object, DynamicObject> entry : bd_suppliers.entrySet())  {
                DynamicObject bd_supplier = entry.getValue();
                if(bd_supplier != null && supStatusMap.get(bd_supplier.getLong("id")) != null){
                    bd_supplier.set("supplier_status_id",supStatusMap.get(bd_supplier.getLong("id")));
                    bd_supplier.set("status","B");
                    bdsupplierList.add(bd_supplier);
                }

            }
            if(!bdsupplierList.isEmpty()){
                SaveServiceHelper.update(bdsupplierList.toArray(new DynamicObject[bdsupplierList.size()]));
                // The cache for the supplier type is dropped after the direct update, since the
                // suppliers were read through loadFromCache, so later cached reads fetch the
                // updated rows.
                BusinessDataServiceHelper.removeCache(bdsupplierList.get(0).getDynamicObjectType());
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
                operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                operateOption.setVariableValue("ignorewarn", String.valueOf(Boolean.TRUE));
                operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
                // All collected suppliers are audited in one operation, already in status "B" from
                // the direct update above.
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "bd_supplier",
                        bdsupplierList.toArray(new DynamicObject[bdsupplierList.size()]), operateOption.copy());

                if (!auditResult.isSuccess()) {
                    log.info("触发供应商审核失败：" + auditResult.getMessage() + auditResult.getAllErrorOrValidateInfo());
                } 
            }
           



        }

            
    }

    /**
     * Sets every matching temporary admission to tempstatus "C" with no remaining days and saves
     * them; with roolback true the referenced registrations go back to SUPSTATUS_TEMP first. The
     * execbdsupplieraudit operation then runs on the admissions unless the new EAS sync is "Y", an
     * EAS SCM config exists and this is not a rollback. For example, a rollback always runs it,
     * while a normal expiry under the new EAS sync skips it.
     */
    public static void updateSupplierTempExpiry(QFilter qFilter, boolean roolback) {
        DynamicObject[] tempsuppliers = BusinessDataServiceHelper.load("srm_supapprovetemp", "id,tempstatus,remaindate,supplier",
                qFilter.toArray());
        if (tempsuppliers == null || tempsuppliers.length <= 0) {
            return;
        }
        for (DynamicObject temp : tempsuppliers) {
            temp.set("tempstatus", "C");
            temp.set("remaindate", 0);
        }
        if (roolback) {
            Set<Long> supplierIdSet = new HashSet<>(16);
            for(DynamicObject tempsupplier : tempsuppliers){
                long supplierId = tempsupplier.getLong("supplier.id");
                supplierIdSet.add(supplierId);
            }
            // Each admission's supplier.id names a registration, whose supplier_status is set by
            // id to the temporary status.
            DynamicObject[] srm_suppliers = BusinessDataServiceHelper.load("srm_supplier", "id,supplier_status", new QFilter[]{new QFilter("id","in", supplierIdSet)});
            for(DynamicObject srm_supplier : srm_suppliers){
                srm_supplier.set("supplier_status",SupplierLifeCycleConstant.SUPSTATUS_TEMP);
            }
            SaveServiceHelper.update(srm_suppliers);
            
            
        }
        SaveServiceHelper.update(tempsuppliers);
        String isuseeasnew = "N";
        DynamicObject config = QueryServiceHelper.queryOne("pur_updateparamconfig","paramvalue", new QFilter[]{new QFilter("paramkey", "=", "newsyneassupplier")});
        if(config != null){
            isuseeasnew = config.getString("paramvalue");
        }
        if(!("Y".equals(isuseeasnew) && ApiConfigUtil.hasEASScmConfig() && !roolback)){
            OperationServiceHelper.executeOperate("execbdsupplieraudit", "srm_supapprovetemp",  tempsuppliers, null);
        }
        
    }

    /**
     * 辅助供应商禁用功能，使主数据状态和准入平台保持一致
     *
     * @param srmSupplierPkIds
     */
    public static void updateSupplierDisableStatus(List<Long> srmSupplierPkIds) {
        // Disabling counterpart of updateSupplierEnableStatus: maps registrations to master
        // suppliers, runs disable on the registrations and logs its message, drops master
        // suppliers already disabled, and disables the rest through the business-finance service
        // or directly. Unlike the enable path it does not touch temporary admissions.
        List<Long> supplierPkIds = new ArrayList<>(srmSupplierPkIds.size());

        // 取出对应的主数据供应商ID集合
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "srm_supplier", "id,enable,supplier", new QFilter[] { new QFilter("id", QCP.in, srmSupplierPkIds) }, "id")) {
            dataSet.forEach(row -> supplierPkIds.add(row.getLong("supplier")));
        }

        // The disable result on the registrations is only logged.
        OperationResult disableResult = OperationServiceHelper.executeOperate("disable", "srm_supplier", srmSupplierPkIds.toArray(),
                OperateOption.create());
        log.info(disableResult.getMessage());

        // 剔除已禁用的主数据供应商
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "bd_supplier", "id,enable", new QFilter[] { new QFilter("id", QCP.in, supplierPkIds) }, "id")) {
            dataSet.forEach(row -> {
                Long supplierId = row.getLong("id");
                // As in the enable path, remove takes a Long and so removes by value.
                if (!row.getBoolean("enable")) {
                    supplierPkIds.remove(supplierId);
                }
            });
        }
        // 更改主数据状态，非临时供应商-->禁用
        if (!supplierPkIds.isEmpty()) {
            if(ECServiceSwitch.isOpened()){// 业财一体
                CommonParam commonParam = new CommonParam();
                commonParam.put("businesskeys", supplierPkIds);
                ECServiceHelper.execute("srm_supquit_audit", "bdSupplierDisable","scm","srm","SupplierDisableService", commonParam );
            } else {
                // 挂起当前事务处理主数据供应商
                try (final TXHandle h = TX.notSupported()) {
                    // With the transaction suspended, the master supplier disable is not part of
                    // the caller's transaction, yet a failure still reaches the caller as the
                    // KDBizException thrown inside.
                    updateSupplierStatus(supplierPkIds, false);
                }
            }
        }
    }

    /**
     * Marks registrations as quit: sets SUPSTATUS_QUIT on each registration and saves, then sets
     * the same status on their linked master suppliers and saves them outside the current
     * transaction.
     */
    public static void updateSupplierStatus(List<Long> srmSupplierPkIds) {
        DynamicObject[] srm_suppliers = BusinessDataServiceHelper.load("srm_supplier", "id,status,useorg,number,org,enable,supplier,supplier_status,createorg,ctrlstrategy,lastupdateuser,lastupdatetime",
                new QFilter[]{new QFilter("id", QCP.in, srmSupplierPkIds)});
        List<Long> bdSupplierIds = new ArrayList<>(10);
        for(DynamicObject srm_supplier : srm_suppliers){
            // The status id is set directly as a value, and each master supplier id is taken from
            // the registration's supplier reference.
            srm_supplier.set("supplier_status",SupplierLifeCycleConstant.SUPSTATUS_QUIT);
            bdSupplierIds.add(srm_supplier.getLong("supplier.id"));
        }
        SaveServiceHelper.save(srm_suppliers);
        
        // Suspending the transaction keeps the master supplier save out of the caller's
        // transaction, so a rollback there does not undo it.
        try (TXHandle h = TX.notSupported()) {
            DynamicObject[] bd_suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,status,enable,bankaccount,supplier_status",
                    new QFilter[]{new QFilter("id", QCP.in, bdSupplierIds)});
            for(DynamicObject bd_supplier : bd_suppliers){
                bd_supplier.set("supplier_status",SupplierLifeCycleConstant.SUPSTATUS_QUIT);
            }
            SaveServiceHelper.save(bd_suppliers);
        }
    }

    /**
     * Runs "enable" when enableFlag is true and "disable" otherwise on the given master suppliers,
     * with permission marked as granted.
     */
    public static void updateSupplierStatus(List<Long> supplierPkIds, boolean enableFlag) {
        String operationKey = enableFlag ? "enable" : "disable";
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        OperationResult changeResult = OperationServiceHelper.executeOperate(operationKey, "bd_supplier", supplierPkIds.toArray(), operateOption.copy());
        // The exception gives the first error detail, or the result's message when the detail list
        // is empty; a failure with no detail list is just logged.
        if (!changeResult.isSuccess() && changeResult.getAllErrorOrValidateInfo() != null) {
            throw new KDBizException(ResManager.loadKDString("主数据供应商禁用失败，原因：{0}", "SrmApproveUtil_33", "scm-srm-common", new Object[] { changeResult.getAllErrorOrValidateInfo().isEmpty() ? changeResult.getMessage() : changeResult.getAllErrorOrValidateInfo().get(0).toString() }));
        }
        log.info(changeResult.getMessage());
    }


    // 同步EAS供应商状态
    public static void updateEASSupStatus(Map<String,Object> billInfoMap ) {

        // The map is sent to EAS wrapped under "data" with code "200", outside any transaction;
        // exceptions are logged and swallowed, so callers cannot tell whether EAS took the change.
        Map<String , Object> param = new HashMap<>();
        param.put("data",billInfoMap);
        param.put("code","200");
        log.error("###updateEASSupStatus=" + param);
        try {
            try (final TXHandle txHandler = TX.notSupported()){
                ApiUtil.srmSupplierOperateEasSupplier(param);
            }
        } catch (Exception e) {
            log.error("###updateEASSupStatus=" + e.getMessage());
        }
        return;
    }
    /**
     * 修改注册用户的统一社会信用代码
     */
    public static void updateUserCreditno(String phone , String code){
        // Sets creditno on the registered user whose number equals phone; when no such user exists
        // nothing happens.
        String selects = "id,creditno,number";
        DynamicObject userDy = BusinessDataServiceHelper.loadSingle("srm_user",selects, new QFilter[]{new QFilter("number", "=", phone)});
        if(Objects.nonNull(userDy)){
            userDy.set("creditno",code);
            SaveServiceHelper.update(userDy);
        }
    }

    /**
     * 按资质考核单的协同标识更新主数据供应商
     */
    public static void updateBdSupplierIssuppcolla(Long aptitudeId ,Long bdsupId){
        // Copies the collaboration flag from the aptitude exam to the master supplier only when it
        // is true; a false flag never clears an existing one, and a missing exam or supplier
        // changes nothing.
        DynamicObject aptitudeDy = QueryServiceHelper.queryOne("srm_aptitudeexam","id,issuppcolla",
                new QFilter[]{new QFilter("id", QCP.equals, aptitudeId)});
        if(Objects.nonNull(aptitudeDy)){
            boolean issuppcolla = aptitudeDy.getBoolean("issuppcolla");
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(bdsupId, EntityMetadataCache.getDataEntityType("bd_supplier"));
            if(issuppcolla && Objects.nonNull(supplier)){
                supplier.set("issuppcolla",issuppcolla);
                SaveServiceHelper.update(supplier);
            }
        }
    }

    /**
     * 默认主数据供应商字段赋值
     */
    public static void setDefaultBdSupplierValue(DynamicObject supplier) {
        // Looks up registration id 0; when no such registration exists the supplier is left
        // unchanged.
        setDefaultBdSupplierValue(supplier, 0L);
    }

    /**
     * Maps the registration's type onto the master supplier's type and points the delivery,
     * invoice and receiving supplier at the supplier itself where unset. Nothing changes when the
     * registration cannot be found.
     */
    public static void setDefaultBdSupplierValue(DynamicObject supplier, Long regSupplierId) {
        DynamicObject srmSupplier = QueryServiceHelper.queryOne("srm_supplier", "type,idcard", new QFilter[]{new QFilter("id", "=", regSupplierId)});
        if (srmSupplier == null) {
            return;
        }
        String type = srmSupplier.getString("type");
        String idcard = srmSupplier.getString("idcard");
        if (type != null) {
            // The range test compares strings in lexical order: "2", "3", "4" and "5" become "3",
            // and so would a longer code such as "25". "8" becomes "2", "7" becomes "4" with the
            // ID card copied, "6" becomes "5", "1" stays "1", and other codes leave the type
            // unchanged.
            if (type.compareTo("2") >= 0 && type.compareTo("5") <= 0) {
                supplier.set("type", "3");
            }else if (type.equals("8")){
                supplier.set("type", "2");
            }else if (type.equals("7")){
                supplier.set("type", "4");
                supplier.set("idno", idcard);
            }else if (type.equals("6")){
                supplier.set("type", "5");
            }else if (type.equals("1")){
                supplier.set("type", "1");
            }
        }else{
            // A null registration type sets the master type to null.
            supplier.set("type", type);
        }
        Object deliversupplier = supplier.get("deliversupplierid");
        Object invoicesupplier = supplier.get("invoicesupplierid");
        Object receivingsupplier = supplier.get("receivingsupplierid");
        // Each partner role left unset points to the supplier's own primary key, so the supplier
        // delivers, invoices and receives as itself.
        if (Objects.isNull(deliversupplier)){
            supplier.set("deliversupplierid_id", supplier.getPkValue());
        }
        if (Objects.isNull(invoicesupplier)){
            supplier.set("invoicesupplierid_id", supplier.getPkValue());
        }
        if (Objects.isNull(receivingsupplier)){
            supplier.set("receivingsupplierid_id", supplier.getPkValue());
        }
    }


}
