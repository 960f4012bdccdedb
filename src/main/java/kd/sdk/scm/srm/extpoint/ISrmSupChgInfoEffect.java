package kd.sdk.scm.srm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：供应商变更生效时处理新值
 */
public interface ISrmSupChgInfoEffect {

    /**
     * 对新值进行二次处理
     *
     * @param oldRowData 原始行数据
     * @param newValue   新的属性值
     * @return 处理后的值；null 表示不处理
     */
    default Object handleNewValue(DynamicObject oldRowData, Object newValue) {
        // The default null leaves the new value as it is.
        return null;
    }
}
