package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按至多四个字段条件查询一条记录
 */
public class QueryRecordUtil {

    private QueryRecordUtil() {
    }

    /**
     * 按条件查询一条记录。字段名不为空的每组 (字段, 值) 构成条件“字段 = 值”；字段名为空的组不参与查询。
     *
     * @param entity       实体标识
     * @param selectFields 查询字段（loadBill 方式不使用）
     * @param f1           字段1
     * @param v1           值1（loadBill 方式为单据id）
     * @param f2           字段2
     * @param v2           值2
     * @param f3           字段3
     * @param v3           值3
     * @param f4           字段4
     * @param v4           值4
     * @param logic        条件连接方式：or 为“或”，and 或空为“且”
     * @param mode         查询方式：queryOne 只读行；loadOne 可保存的数据包；loadBill 按 v1 加载整张单据；queryOneOrder 按 orderBy 排序后取第一行
     * @param orderBy      排序字段，仅 queryOneOrder 使用
     * @return 记录；无匹配时返回null
     */
    public static DynamicObject queryRecordSet(String entity, String selectFields, String f1, Object v1, String f2, Object v2,
            String f3, Object v3, String f4, Object v4, String logic, String mode, String orderBy) {
        // loadBill ignores every field name, selectFields, logic and orderBy; v1 alone is the id.
        // A null id returns null without querying.
        if ("loadBill".equals(mode)) {
            return v1 == null ? null : BusinessDataServiceHelper.loadSingle(v1, entity);
        }
        QFilter filter = null;
        String[] fields = {f1, f2, f3, f4};
        Object[] values = {v1, v2, v3, v4};
        for (int i = 0; i < fields.length; i++) {
            // A pair with a null field name is skipped whatever its value. A named field with a
            // null value still yields "field = null".
            if (fields[i] == null) {
                continue;
            }
            QFilter condition = new QFilter(fields[i], "=", values[i]);
            if (filter == null) {
                filter = condition;
            } else if ("or".equalsIgnoreCase(logic)) {
                filter.or(condition);
            } else {
                filter.and(condition);
            }
        }
        // With no named field the query runs with no condition, over the whole entity.
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        // A null mode throws NullPointerException here, and an unknown mode throws
        // IllegalArgumentException.
        switch (mode) {
            case "queryOne":
                return QueryServiceHelper.queryOne(entity, selectFields, filters);
            case "loadOne":
                return BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);
            case "queryOneOrder":
                // All matching rows are read, and only the first after sorting is returned.
                DynamicObjectCollection rows = QueryServiceHelper.query(entity, selectFields, filters, orderBy);
                return rows.isEmpty() ? null : rows.get(0);
            default:
                throw new IllegalArgumentException("unknown query mode: " + mode);
        }
    }
}
