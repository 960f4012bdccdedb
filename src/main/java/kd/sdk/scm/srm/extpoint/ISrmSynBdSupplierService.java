/*
 * Declares an extension point for picking extra fields when syncing master-data suppliers; the
 * default returns null, meaning none.
 */
package kd.sdk.scm.srm.extpoint;

import java.util.List;

/**
 * 扩展点：同步主数据供应商时的自定义字段
 */
public interface ISrmSynBdSupplierService {

    /**
     * 自定义设置要同步的字段
     *
     * @return 字段列表；null 表示没有自定义字段
     */
    default List<String> setSynFileds() {
        return null;
    }
}
