/*
 * Operation plugin that rolls back an audit. Before the transaction, bills whose auditstatus is D
 * get their audit fields reset. Every bill's linked supplier may then be moved to a status chosen
 * by business type. After the rejection operation, the audit opinion is cleared and audit info is
 * recorded for most business types. onPreparePropertys lists every field these later steps read,
 * so they are loaded with the entities.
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

public class SrmCommonBackRejectOp extends AbstractOperationServicePlugIn implements SrmAptitudeOpTemplate {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("auditstatus");
        fieldKeys.add("auditor");
        fieldKeys.add("auditdate");
        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier");
        fieldKeys.add("aptitudeno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            Object auditstatus = entity.get("auditstatus");
            // Only bills with auditstatus D are reset. Supplier registrations go back to A and
            // other bills to B, with auditor and audit date cleared. auditstatus must be loaded
            // and non-null, since toString is called on it.
            if ("D".equals(auditstatus.toString())) {
                if (entity.getDataEntityType().getName().equals("srm_supplierreg")) {
                    entity.set("auditstatus", "A");
                } else {
                    entity.set("auditstatus", "B");
                }
                entity.set("auditor", null);
                entity.set("auditdate", null);
            }

            // Types 3, 4, 5 and B without an aptitudeno leave the supplier untouched; the audit
            // reset above has already been applied to them.
            String bizType = entity.getString("biztype");
            if ((bizType.equals("3") || bizType.equals("4") || bizType.equals("5") || bizType.equals("B")) && Objects.isNull(entity.getDynamicObject("aptitudeno"))) {
                continue;
            }

            String status = null;
            // Business type picks the supplier status to write. Type 1 gives AUDIT, types 3 to 6
            // give APTITUDE, and type 2 or any other value gives null, which skips the supplier
            // update.
            switch (bizType) {
                case "1":
                    status = SrmSupplierStatusEnum.AUDIT.getValue();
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
                    status = SrmSupplierStatusEnum.APTITUDE.getValue();
                    break;
                default:
                    break;
            }
            if (status != null) {
                // A supplier registration uses its own id as the supplier id; other bills use
                // their supplier field. An id of 0 skips the update.
                long supplierId = billEntityType.getName().equals("srm_supplierreg") ? entity.getLong("id") : SrmCommonUtil.getPkValue(entity.getDynamicObject("supplier"));
                if (supplierId != 0) {
                    DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "auditstatus", "id", supplierId, null, null, null, null, null, null, null, "loadBill", null);

                    // A supplier already at SUCCESS is never overwritten; any other supplier gets
                    // the new status saved immediately.
                    if (supplierObj != null && !supplierObj.getString("auditstatus").equals(SrmSupplierStatusEnum.SUCCESS.getValue())) {
                        supplierObj.set("auditstatus", status);
                        SaveServiceHelper.save(new DynamicObject[]{supplierObj});
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Runs only for the rejection operation key. Types 9, A and B get no audit record, nor do
        // types 3 to 5 without an aptitudeno. For every other bill, auditopinion is emptied before
        // the bill is passed to SrmCommonUtil.recordAuditInfo.
        if (StringUtils.equals(operationKey, "rejection")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                String bizType = obj.getString("biztype");
                if (bizType.equals("9") || bizType.equals("A") || bizType.equals("B") || ((bizType.equals("3") || bizType.equals("4") || bizType.equals("5")) && Objects.isNull(obj.getDynamicObject("aptitudeno")))) {
                    continue;
                }
                obj.set("auditopinion", "");
                SrmCommonUtil.recordAuditInfo(obj);
            }
        }
    }
}
