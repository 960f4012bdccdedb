/*
 * Handles the withdrawal of a submitted supplier bill. The fields that the steps read are
 * requested first, and every bill is set back to INITIAL audit status when the transaction begins.
 * After the transaction, the unsubmit operation records supplier audit info for bills whose type
 * is not excluded.
 */
package kd.scm.srm.common;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @description：采购供应商打回公共操作插件
 */
public class SrmCommonUnSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 需要获取单据类型，审核意见，审核状态，供应商，准入id，作为操作参数
        List<String> fieldKeys = e.getFieldKeys();
        // Each key is added only when absent, so no field is listed twice.
        if (!fieldKeys.contains("biztype"))
            e.getFieldKeys().add("biztype");
        if (!fieldKeys.contains("auditopinion"))
            e.getFieldKeys().add("auditopinion");
        if (!fieldKeys.contains("auditstatus"))
            e.getFieldKeys().add("auditstatus");
        if (!fieldKeys.contains("supplier"))
            e.getFieldKeys().add("supplier");
        if (!fieldKeys.contains("aptitudeno"))
            e.getFieldKeys().add("aptitudeno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // unsubmit 打回时
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs for every bill in the transaction whatever the operation key, unlike the end step,
        // which checks for unsubmit.
        for (DynamicObject obj : dataEntities) {
            obj.set("auditstatus", SrmSupplierStatusEnum.INITIAL.getValue());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals(operationKey, "unsubmit")) {
            //当前单据
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                String bizType = obj.getString("biztype");
                // Uses the same exclusion as the unaudit plugin: types 9, A and B, and types 3, 4
                // and 5 with no linked access bill, get no audit info recorded.
                if (bizType.equals("9") || bizType.equals("A") || bizType.equals("B")
                        || ((bizType.equals("3") || bizType.equals("4") || bizType.equals("5"))
                        && Objects.isNull(obj.getDynamicObject("aptitudeno")))) {
                } else {
                    // 同步供应商审核状态
                    SrmCommonUtil.recordAuditInfo(obj);
                }
            }
        }
    }
}
