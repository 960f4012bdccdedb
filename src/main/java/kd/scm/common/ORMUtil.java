/*
 * Creates an empty data package for a named entity through the business data service, ready for
 * the caller to fill and save.
 */
package kd.scm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * ORM工具
 */
public class ORMUtil {

    private ORMUtil() {
    }

    /**
     * 新建实体的空数据包，可填值后保存
     *
     * @param entityName 实体标识
     * @return 新数据包
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}
