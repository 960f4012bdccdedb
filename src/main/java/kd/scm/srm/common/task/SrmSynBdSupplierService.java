/*
 * Implementation of the supplier sync extension point, whose setSynFileds hook supplies the list
 * of fields to synchronize.
 */
package kd.scm.srm.common.task;

import java.util.List;

import kd.sdk.scm.srm.extpoint.ISrmSynBdSupplierService;

public class SrmSynBdSupplierService implements ISrmSynBdSupplierService {

    /**
     * 自定义设置要同步字段
     *
     * @return 自定义设置要同步的字段列表
     */
    @Override
    public List<String> setSynFileds() {
        return null;
    }
}
