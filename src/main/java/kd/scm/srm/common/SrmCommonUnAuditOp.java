/*
 * Reverses the approval of supplier bills and rolls back related records. The framework first
 * calls onPreparePropertys to load the fields that later steps read. Then
 * beforeExecuteOperationTransaction checks each valid bill for outside references and clears its
 * audit fields. Depending on biztype, it also updates the supplier's audit status, removes
 * blacklist entries or clears aptitude status. endOperationTransaction runs only for the unaudit
 * key: it records audit info for bills whose type is not excluded and re-enables the suppliers of
 * blacklist bills.
 */
package kd.scm.srm.common;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @description：采购供应商打回公共操作插件
 */
public class SrmCommonUnAuditOp extends AbstractOperationServicePlugIn implements SrmAptitudeOpTemplate {
    /**
     * Adds every field that the transaction steps read or write to the loaded bill; keys are
     * appended without checking whether they are already listed.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 需要获取单号，供应商，单据类型，审核状态,准入id，作为操作参数
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("number");
        fieldKeys.add("biztype");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier");
        fieldKeys.add("aptitudeno");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // 是否启用寻源准入流程
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        // Each bill takes one of two paths. Aptitude bills of type 3, 4, 5 or B with no linked
        // access bill only get their audit fields cleared. Every other bill goes through the
        // supplier, blacklist and aptitude steps below and then gets the same reset.
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            String bizType = obj.getString("biztype");
            // 校验是否被其他单据引用
            Map<String, Object> resultMap = SrmBillVerifyUtil.isReferencedByOther(bizType, SrmCommonUtil.getPkValue(obj));
            // At the first referenced bill, the operation is cancelled with that reference message
            // and the loop returns, so later bills are not examined.
            if (!(Boolean) resultMap.get("succed")) {
                e.setCancel(true);
                e.setCancelMessage(resultMap.get("message").toString());
                return;
            }

            // 1、资质类单据未关联准入单时，只重置单据的审核信息
            boolean isAptitudeBillScene = bizType.equals("3") || bizType.equals("4") || bizType.equals("5") || bizType.equals("B");
            if (isAptitudeBillScene && Objects.isNull(obj.getDynamicObject("aptitudeno"))) {
                obj.set("auditstatus", SrmSupplierStatusEnum.INITIAL.getValue());
                obj.set("auditor", null);
                obj.set("auditdate", null);
                continue;
            } else {
                // 2、将供应商的审核状态字段置成反审核后的状态
                String status = null;
                // Only type 3 yields a target supplier status; any other type leaves status null,
                // which skips the supplier lookup. For example, a type 3 bill with a linked access
                // bill sets its supplier to APTITUDE unless the supplier is already at SUCCESS.
                switch (bizType) {
                    case "3":
                        status = SrmSupplierStatusEnum.APTITUDE.getValue();
                        break;
                    case "1":
                    case "2":
                    case "4":
                    case "5":
                    case "6":
                        break;
                    default:
                        break;
                }
                if (status != null) {
                    long supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
                    DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier","auditstatus","id",supplierId,null,null,null,
                            null,null,null,null,"loadBill",null);
                    // A missing supplier record, or one already at SUCCESS, is left unchanged;
                    // otherwise the new status is saved at once.
                    if (supplierObj != null && !supplierObj.getString("auditstatus").equals(SrmSupplierStatusEnum.SUCCESS.getValue())){
                        supplierObj.set("auditstatus", status);
                        SaveServiceHelper.save(new DynamicObject[]{supplierObj});
                    }
                }

                // 2、如果是黑名单，则将供应商的黑名单状态改为启用
                if (bizType.equals("9")) {
                    // Loads blacklist entries whose sourceid is this bill's id; their suppliers
                    // are re-enabled before the entries are deleted.
                    QFilter[] filters = {new QFilter("sourceid", "=", obj.getLong("id"))};
                    DynamicObject[] Objs = BusinessDataServiceHelper.load("srm_blackenterprise",
                            "id,number,enable", filters);
                    BlackEnterpriseUtil.enableSrmSupStatus(Objs);

                    // 如果是在黑名单，删除名单中的记录
                    SrmBlackListUtil.deleteFromBlackList("srm_blackenterprise", obj.getLong("id"));
                }

                // 2、如果是个人黑名单，删除名单中的记录
                if (bizType.equals("A")) {
                    SrmBlackListUtil.deleteFromBlackList("srm_blackperson", obj.getLong("id"));
                }

                // 3、寻源准入关闭后，单据反审核需要处理资质信息
                boolean isNeedDeleteSupplierAptitude = (bizType.equals("3") || bizType.equals("4") || bizType.equals("5") || bizType.equals("6")) && (!enableNewAccessFlow);
                if (isNeedDeleteSupplierAptitude)
                    SrmBillEditUtil.setAptitudeStatus(bizType, obj, false);

                // 4、不论什么准入都需要更新审核状态
                obj.set("auditstatus", SrmSupplierStatusEnum.INITIAL.getValue());
                // The auditor and audit date are cleared, as in the aptitude-only branch, so both
                // paths leave the bill unaudited.
                obj.set("auditor", null);
                obj.set("auditdate", null);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals(operationKey, "unaudit")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                String bizType = obj.getString("biztype");
                // The empty branch skips types 9, A and B, and types 3, 4 and 5 without a linked
                // access bill; only the remaining bills get audit info recorded.
                if (bizType.equals("9") || bizType.equals("A") || bizType.equals("B")
                        || ((bizType.equals("3") || bizType.equals("4") || bizType.equals("5"))
                        && Objects.isNull(obj.getDynamicObject("aptitudeno")))) {
                }else {
                    // 同步供应商审核状态
                    SrmCommonUtil.recordAuditInfo(obj);
                }
            }
            // The blacklist bills (type 9) of the batch re-enable their suppliers.
            DynamicObject[] blackObjs = Arrays.stream(Objs).filter(obj -> "9".equals(obj.getString("biztype")))
                    .toArray(DynamicObject[]::new);
            // Skips the call when the batch holds no type 9 bill.
            if (blackObjs.length > 0) {
                //设置供应商启用状态
                BlackEnterpriseUtil.enableSrmSupStatus(blackObjs);
            }
        }
    }
}
