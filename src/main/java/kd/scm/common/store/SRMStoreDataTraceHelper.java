/*
 * Persists modified scoring and evaluation plan bills through an update save, and ignores null or
 * empty input.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * SRM数据存证：保存评分、评估计划等单据的状态与分数变更
 */
public class SRMStoreDataTraceHelper {

    private SRMStoreDataTraceHelper() {
    }

    /**
     * 保存单据的变更。调用方只在此处持久化单据状态与分数，因此无论是否存证都必须保存。
     *
     * @param bills 已修改的单据
     */
    public static void updateStoreData(DynamicObject[] bills) {
        // Returns without any service call when there is nothing to save.
        if (bills == null || bills.length == 0) {
            return;
        }
        // Writes the already loaded bills back as an update, not as a new save.
        SaveServiceHelper.update(bills);
    }
}
