package kd.scm.srm.common.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.srm.extpoint.ISrmSupChgInfoEffect;

/**
 * 供应商变更申请转换默认实现类
 */
public class SrmSupChgInfoEffectDefService implements ISrmSupChgInfoEffect {

    /**
     * 对新值进行二次处理
     *
     * @param oldRowData 原始行数据
     * @param newValue   新的属性值
     * @return 对源数据的处理结果
     */
    @Override
    public Object handleNewValue(DynamicObject oldRowData, Object newValue) {
        // The default always returns null and ignores both the old row and the new value.
        return null;
    }
}
