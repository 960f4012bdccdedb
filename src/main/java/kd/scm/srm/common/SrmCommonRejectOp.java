/*
 * Operation plugin that rejects an audit. Before the transaction, every valid bill's auditstatus
 * is set to UNAUDIT, and depending on business type the linked supplier is moved to a matching
 * status. After the reject operation, audit info is recorded for most business types. Each field
 * key is added to the load list only when it is missing, so keys already prepared are not
 * duplicated.
 */
package kd.scm.srm.common;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;

public class SrmCommonRejectOp extends AbstractOperationServicePlugIn implements SrmAptitudeOpTemplate {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        if(!fieldKeys.contains("biztype")){
            e.getFieldKeys().add("biztype");
        }
        if(!fieldKeys.contains("auditopinion")){
            e.getFieldKeys().add("auditopinion");
        }
        if(!fieldKeys.contains("auditstatus")){
            e.getFieldKeys().add("auditstatus");
        }
        if(!fieldKeys.contains("supplier")){
            e.getFieldKeys().add("supplier");
        }
        if(!fieldKeys.contains("aptitudeno")){
            e.getFieldKeys().add("aptitudeno");
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Returns without changes when the operation has already been cancelled, so neither bills
        // nor suppliers are modified.
        if (e.cancel) {
            return;
        }
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            String bizType = obj.getString("biztype");
            // Types 3, 4, 5 and B without an aptitudeno are only marked UNAUDIT; their supplier is
            // not touched.
            if ((bizType.equals("3") || bizType.equals("4") || bizType.equals("5") || bizType.equals("B")) && Objects.isNull(obj.getDynamicObject("aptitudeno"))) {
                obj.set("auditstatus", SrmSupplierStatusEnum.UNAUDIT.getValue());
                continue;
            }
            String status = null;
            // Type 1 writes UNAUDIT, types 3 to 5 write APTITUDE and type 6 writes UNAPROVE. Type
            // 2 and unknown types write nothing. This differs from the back-reject mapping for
            // types 1 and 6.
            switch (bizType) {
                case "1":
                    status = SrmSupplierStatusEnum.UNAUDIT.getValue();
                    break;
                case "2":
                    break;
                case "3":
                    status = SrmSupplierStatusEnum.APTITUDE.getValue();
                    break;
                case "4":
                    status = SrmSupplierStatusEnum.APTITUDE.getValue();
                    break;
                case "5":
                    status = SrmSupplierStatusEnum.APTITUDE.getValue();
                    break;
                case "6":
                    status = SrmSupplierStatusEnum.UNAPROVE.getValue();
                    break;
                default:
                    break;
            }
            // 更新供应商状态
            if (status != null) {
                // Supplier registrations use their own id as the supplier id; other bills use
                // their supplier field, and 0 skips the update.
                long supplierId = billEntityType.getName().equals("srm_supplierreg") ? obj.getLong("id") : SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
                if (supplierId != 0) {
                    DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "auditstatus", "id", supplierId, null, null, null, null, null, null, null, "loadBill", null);
                    // Suppliers already at SUCCESS keep their status; any other supplier is saved
                    // immediately with the new one.
                    if (supplierObj != null && !supplierObj.getString("auditstatus").equals(SrmSupplierStatusEnum.SUCCESS.getValue())) {
                        supplierObj.set("auditstatus", status);
                        SaveServiceHelper.save(new DynamicObject[]{supplierObj});
                    }
                }
            }
            // Reached by every bill not skipped above. Together with the early branch, each valid
            // bill ends as UNAUDIT whether or not its supplier changed.
            obj.set("auditstatus", SrmSupplierStatusEnum.UNAUDIT.getValue());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Runs only for the reject operation key. Types 9, A and B are skipped, as are types 3 to
        // 5 without an aptitudeno. The remaining bills go to SrmCommonUtil.recordAuditInfo with
        // auditopinion left as it is.
        if (StringUtils.equals(operationKey, "reject")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                String bizType = obj.getString("biztype");
                if (bizType.equals("9") || bizType.equals("A") || bizType.equals("B") || ((bizType.equals("3") || bizType.equals("4") || bizType.equals("5")) && Objects.isNull(obj.getDynamicObject("aptitudeno")))) {
                    continue;
                }
                SrmCommonUtil.recordAuditInfo(obj);
            }
        }
    }
}
