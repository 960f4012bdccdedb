/*
 * Shared SRM helpers. They read the SRM app parameters at the root organization, save data with a
 * result map instead of exceptions and look up the enterprise blacklist. They also append audit
 * rows to a supplier, collect subtree nodes of a tree entity and check entry rows for duplicate
 * field combinations. The methods are independent static calls with no shared state. Several rely
 * on getPkValue to turn a data package or reference into a long id, where 0 means none.
 */
package kd.scm.common.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * SRM 公共工具
 */
public class SrmCommonUtil {

    /**
     * SRM 应用id
     */
    public static final String SRM_APP_ID = "XV1IC150UR4";

    /**
     * 参数：是否与外部ERP集成
     */
    public static final String PARAM_USE_EAS = "isuseeas";

    /**
     * 参数：是否按采购组织维度管理
     */
    public static final String PARAM_PUR_ORG = "ispurorg";

    /**
     * 参数：是否按品类维度管理
     */
    public static final String PARAM_CATEGORY = "iscategory";

    /**
     * 参数：是否启用寻源准入流程
     */
    public static final String PARAM_NEW_ACCESS_FLOW = "isnewaccessflow";

    /**
     * 供应商审核记录分录
     */
    public static final String AUDIT_ENTRY = "auditentry";

    private SrmCommonUtil() {
    }

    /**
     * 数据包主键
     *
     * @param obj 数据包
     * @return 主键；数据包或主键为空时返回0
     */
    public static long getPkValue(DynamicObject obj) {
        // A null package and a null key both give 0, which the callers here treat as no record.
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        Object pk = obj.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        // A key that is not a Number is converted from its text by CommonUtil.parseLong.
        return CommonUtil.parseLong(pk.toString());
    }

    /**
     * SRM 应用参数（根组织）：isuseeas、ispurorg、iscategory，未设置的为false
     *
     * @return 参数
     */
    public static Map<String, Boolean> getSrmParameter() {
        Map<String, Object> params = loadSrmParameter();
        Map<String, Boolean> result = new HashMap<>(4);
        // Each flag goes through isTrue, so a missing key yields false and never null.
        result.put(PARAM_USE_EAS, isTrue(params.get(PARAM_USE_EAS)));
        result.put(PARAM_PUR_ORG, isTrue(params.get(PARAM_PUR_ORG)));
        result.put(PARAM_CATEGORY, isTrue(params.get(PARAM_CATEGORY)));
        return result;
    }

    /**
     * 是否启用寻源准入流程（SRM 应用参数 isnewaccessflow，未设置为false）
     */
    public static boolean enableNewAccessFlow() {
        // Loads the parameter map again on each call, separately from getSrmParameter.
        return isTrue(loadSrmParameter().get(PARAM_NEW_ACCESS_FLOW));
    }

    private static Map<String, Object> loadSrmParameter() {
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setAppId(SRM_APP_ID);
        // Parameters are read at the root organization, so every caller gets the same values
        // whatever its own organization.
        appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // A null map becomes empty, so each lookup yields null and therefore false.
        return params == null ? new HashMap<>() : params;
    }

    private static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Accepts a Boolean, or text that trims to "true" in any case or to "1". " TRUE " and
        // Integer 1 (through toString) give true; "yes" and 0 give false.
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /**
     * 通过保存操作保存数据（校验不通过不抛异常）
     *
     * @param entity 实体标识
     * @param objs   数据包
     * @return succed (Boolean)，message (String)：失败时为错误信息
     */
    public static Map<String, Object> saveDynamicObject(String entity, DynamicObject... objs) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // Saving runs as an operation, so validation failures come back in the OperationResult
        // rather than as exceptions.
        OperationResult result = SaveServiceHelper.saveOperate(entity, objs, OperateOption.create());
        resultMap.put("succed", result.isSuccess());
        if (result.isSuccess()) {
            resultMap.put("message", "");
        } else {
            String details = ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo());
            // Uses the combined error and validation details, and falls back to the result's
            // summary message when they are empty.
            resultMap.put("message", details.isEmpty() ? result.getMessage() : details);
        }
        return resultMap;
    }

    /**
     * 是否在企业黑名单：启用且在黑名单、未到解除日期的 srm_blackenterprise 记录中，
     * 供应商、统一社会信用代码或名称有一项相同
     *
     * @param supplierId 供应商id
     * @param creditCode 统一社会信用代码
     * @param name       名称
     * @return 是否在黑名单
     */
    public static boolean isBlackEnterpirse(long supplierId, String creditCode, String name) {
        // Each identifier that is given adds one alternative; a zero id and blank texts are left
        // out.
        QFilter match = null;
        if (supplierId != 0) {
            match = new QFilter("supplier", "=", supplierId);
        }
        if (creditCode != null && !creditCode.trim().isEmpty()) {
            QFilter byNumber = new QFilter("number", "=", creditCode);
            match = match == null ? byNumber : match.or(byNumber);
        }
        if (name != null && !name.trim().isEmpty()) {
            QFilter byName = new QFilter("name", "=", name);
            match = match == null ? byName : match.or(byName);
        }
        // With no usable identifier there is nothing to match, so no query runs.
        if (match == null) {
            return false;
        }
        // The enable and blacklist conditions are ANDed around the OR group: enable=1 AND
        // isblacklist AND (supplier OR number OR name).
        QFilter filter = new QFilter("enable", "=", "1").and("isblacklist", "=", true).and(match);
        Date now = TimeServiceHelper.now();
        for (DynamicObject row : QueryServiceHelper.query("srm_blackenterprise", "id,blacklistdeadline", new QFilter[]{filter})) {
            Date deadline = row.getDate("blacklistdeadline");
            // A row with no deadline stays blacklisted indefinitely. A row whose deadline is not
            // after now counts as lifted, and the loop goes on to check the other rows.
            if (deadline == null || deadline.after(now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 在供应商（srm_supplier）的审核记录分录中追加一行：单据的业务类型、id、单号、实体、审核状态、审核意见、当前用户和时间。
     * 供应商为单据的 supplier；注册单（srm_supplierreg）与供应商（srm_supplier）即单据本身。
     *
     * @param bill 准入单据（可只加载部分字段）
     */
    public static void recordAuditInfo(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        long billId = getPkValue(bill);
        long supplierId;
        // Registration bills and suppliers record on themselves. Any other bill needs a supplier
        // field, or nothing is recorded.
        if ("srm_supplierreg".equals(entity) || "srm_supplier".equals(entity)) {
            supplierId = billId;
        } else if (bill.containsProperty("supplier")) {
            supplierId = getPkValue(bill.getDynamicObject("supplier"));
        } else {
            return;
        }
        // An id of 0, or a supplier that does not load, skips recording without an error.
        DynamicObject supplier = supplierId == 0 ? null : BusinessDataServiceHelper.loadSingle(supplierId, "srm_supplier");
        if (supplier == null) {
            return;
        }
        // The new row is appended to the loaded supplier's audit entry, and the save below stores
        // the whole supplier.
        DynamicObject row = supplier.getDynamicObjectCollection(AUDIT_ENTRY).addNew();
        row.set("auditbiztype", fieldText(bill, "biztype"));
        row.set("auditbillid", billId);
        row.set("auditbillno", billNo(bill, entity, billId));
        row.set("auditentity", entity);
        row.set("auditresult", fieldText(bill, "auditstatus"));
        row.set("auditcomment", fieldText(bill, "auditopinion"));
        row.set("audituser", RequestContext.get().getCurrUserId());
        row.set("audittime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{supplier});
    }

    private static String fieldText(DynamicObject bill, String field) {
        // A field missing from a partly loaded bill is written as null instead of failing.
        return bill.containsProperty(field) ? bill.getString(field) : null;
    }

    /**
     * 单号：单据的 billno（注册单、供应商为 number），未加载时按id重新查询
     */
    private static String billNo(DynamicObject bill, String entity, long billId) {
        // billno is used before number when both exist.
        String field = bill.containsProperty("billno") ? "billno" : bill.containsProperty("number") ? "number" : null;
        if (field == null) {
            return null;
        }
        String no = bill.getString(field);
        // Only an empty value together with a real id triggers the one-field requery.
        if ((no == null || no.isEmpty()) && billId != 0) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("id", "=", billId)});
            no = row == null ? null : row.getString(field);
        }
        return no;
    }

    /**
     * 给定节点及其全部下级节点（经 parent 逐级向下），只在满足条件的记录中查找下级
     *
     * @param entity 树形实体，如 bd_materialgroup
     * @param filter 条件
     * @param ids    节点id
     * @return 节点及其下级的id
     */
    public static Set<Long> getAllNodes(String entity, QFilter filter, Set<Long> ids) {
        // All rows matching the filter are loaded once and indexed by parent, so the walk below
        // runs no further queries.
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,parent", new QFilter[]{filter})) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        // The start nodes are always included, even when the filter excludes them.
        Set<Long> result = new HashSet<>(ids);
        Deque<Long> todo = new ArrayDeque<>(ids);
        while (!todo.isEmpty()) {
            // A node with no children maps to an empty list, so leaves end their branch.
            for (Long child : children.getOrDefault(todo.poll(), new ArrayList<>())) {
                // add returns false for a node already seen, so each node is queued once and
                // looping parent links still end. Roots {1} with children 1→[2,3] and 2→[4] give
                // {1,2,3,4}.
                if (result.add(child)) {
                    todo.add(child);
                }
            }
        }
        return result;
    }

    /**
     * 校验分录中非空字段的组合是否唯一（基础资料按主键比较）
     *
     * @param rows   分录行
     * @param field1 字段1
     * @param field2 字段2
     * @param field3 字段3
     * @return succed (Boolean)，message (String)：重复的行，每组一行
     */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String field1, String field2, String field3) {
        Map<String, Object> resultMap = new HashMap<>(2);
        StringBuilder message = new StringBuilder();
        // Maps each key combination to the 1-based number of the first row that had it.
        Map<List<Object>, Integer> firstRow = new HashMap<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            List<Object> key = new ArrayList<>(3);
            for (String field : Arrays.asList(field1, field2, field3)) {
                // Null field names are skipped, so the key holds only the given fields, in order.
                if (field != null) {
                    Object value = rows.get(i).get(field);
                    // Reference values are compared by primary key, so two loaded copies of the
                    // same record count as equal.
                    key.add(value instanceof DynamicObject ? getPkValue((DynamicObject) value) : value);
                }
            }
            // putIfAbsent returns the earlier row number when the combination was already seen. If
            // rows 1 and 3 have equal keys, one message line names rows 1 and 3.
            Integer first = firstRow.putIfAbsent(key, i + 1);
            if (first != null) {
                message.append(ResManager.loadResFormat("第%1行与第%2行重复。", "SrmCommonUtil_0", "scm-common", first, i + 1))
                        .append('\n');
            }
        }
        // Succeeds only when no duplicate was found; a null or empty collection succeeds.
        resultMap.put("succed", message.length() == 0);
        resultMap.put("message", message.toString());
        return resultMap;
    }
}
