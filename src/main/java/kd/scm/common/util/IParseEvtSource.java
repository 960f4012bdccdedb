/*
 * Defines how event parameters, a JSON array of objects each carrying a businesskey and subscribed
 * field values, become message recipient user ids. Implementations name the base data and org
 * entities and do the per-event parsing. The default methods share the common steps: finding the
 * bill field that references a base data entity, resolving users through business partners with an
 * optional org permission check, grouping ids per businesskey, and reading an org id. Path lookups
 * go through EvtSourceValues, and phone matching goes through the supplier registration event
 * service.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.srm.common.util.SrmSupplierRegEventService;

/**
 * 业务事件参数解析：从事件参数（JSON 数组，每个对象含 businesskey 及订阅的字段值）解析消息接收人
 */
public interface IParseEvtSource {

    /**
     * 接收人所在的基础资料实体（bd_supplier、srm_supplier、bos_user），无则为null
     */
    String setBasedataName();

    /**
     * 组织实体（bos_org），无则为null
     */
    String setOrgDataName();

    /**
     * 解析一个事件的接收人
     *
     * @param billKey 单据标识
     * @param source  事件参数
     * @return 用户id
     */
    Set<Long> parseSourceToOthers(String billKey, String source);

    /**
     * 按 businesskey 解析接收人（子工作流中的多人执行）
     *
     * @param billKey  单据标识
     * @param source   事件参数
     * @param field    接收人字段路径
     * @param orgField 组织字段路径
     * @return businesskey → 用户id
     */
    Map<String, Set<Long>> batchParseSourceToOthers(String billKey, String source, String field, String orgField);

    /**
     * 事件参数中指向 baseEntity 的单据基础资料字段：按单据元数据中该字段引用的基础资料判断（含分录字段）
     *
     * @param source     事件参数
     * @param billKey    单据标识
     * @param baseEntity 基础资料实体
     * @return 字段名；baseEntity 为空或无匹配时为null
     */
    default String parseFieldNameByBillKey(String source, String billKey, String baseEntity) {
        // A null base entity or bill key ends the method before the source is parsed.
        if (baseEntity == null || billKey == null) {
            return null;
        }
        Map<String, IDataEntityProperty> fields = EntityMetadataCache.getDataEntityType(billKey).getAllFields();
        JSONArray array = JSONArray.parseArray(source);
        for (int i = 0; i < array.size(); i++) {
            for (String key : array.getJSONObject(i).keySet()) {
                IDataEntityProperty field = fields.get(key);
                // Returns the first key, in array order and then key order within each object,
                // whose field is a base data reference to baseEntity. Keys that are not fields of
                // the bill are skipped.
                if (field instanceof BasedataProp && baseEntity.equals(((BasedataProp) field).getBaseEntityId())) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * 事件全部对象的接收人：bos_user 字段直接取用户；供应商字段经商务伙伴取已启用的管理员用户，
     * 给出组织字段时只取在该组织有权限的用户；无基础资料实体时取手机号或邮箱等于参数 phone 值的用户。
     *
     * @param billKey   单据标识
     * @param source    事件参数
     * @param baseField 基础资料字段
     * @param orgField  组织字段
     * @return 用户id
     */
    default Set<Long> getResultByMap(String billKey, String source, String baseField, String orgField) {
        Set<Long> userIds = new LinkedHashSet<>();
        // baseEntity decides the branch for every object. Null means phone lookup, bos_user means
        // the ids are already users, and anything else is treated as an entity with a bizpartner
        // field.
        String baseEntity = setBasedataName();
        JSONArray array = JSONArray.parseArray(source);
        for (int i = 0; i < array.size(); i++) {
            JSONObject param = array.getJSONObject(i);
            if (baseEntity == null) {
                // Wraps the single object in a one-element array, because the matching service
                // reads an array.
                JSONArray one = new JSONArray(1);
                one.add(param);
                Object phone = getmatchFieldValue(one.toJSONString(), "phone");
                if (phone != null) {
                    // Matches the value against either phone or email. When several users match,
                    // the query is ordered by id and only the first row is taken.
                    QFilter filter = new QFilter("phone", "=", phone.toString()).or(new QFilter("email", "=", phone.toString()));
                    List<DynamicObject> users = QueryServiceHelper.query("bos_user", "id", new QFilter[]{filter}, "id");
                    if (!users.isEmpty()) {
                        userIds.add(users.get(0).getLong("id"));
                    }
                }
                continue;
            }
            // Without a field path, no ids can be read for entity-based recipients, so the object
            // is skipped.
            if (baseField == null) {
                continue;
            }
            // Example: the baseField "supplier.bizpartner" is split into [supplier, bizpartner]
            // and looked up either as nested objects or as a dotted key.
            Set<Long> ids = EvtSourceValues.idsAt(param, baseField.split("\\."));
            if ("bos_user".equals(baseEntity)) {
                userIds.addAll(ids);
                continue;
            }
            // Skipping empty ids avoids running an in query with an empty set.
            if (ids.isEmpty()) {
                continue;
            }
            Set<Long> partnerIds = new HashSet<>();
            // Maps the matched records to their business partners, which the supplier user lookup
            // needs.
            for (DynamicObject row : QueryServiceHelper.query(baseEntity, "bizpartner", new QFilter[]{new QFilter("id", "in", ids)})) {
                partnerIds.add(row.getLong("bizpartner"));
            }
            // With no org field there is no org id, and so no permission filter.
            Set<Long> orgIds = orgField == null ? new HashSet<>() : EvtSourceValues.idsAt(param, orgField.split("\\."));
            for (Long userId : BizPartnerUtil.getEnableAdminSupUserIdsByBizPartner(partnerIds)) {
                // Permission is checked only when an org id was found; otherwise every admin user
                // is kept.
                HasPermOrgResult perm = orgIds.isEmpty() ? null : PermissionServiceHelper.getUserHasPermOrgs(userId);
                // Only the first org id is checked, even if the path yields several. A user passes
                // with all-org permission or when that org is in the permitted list.
                if (perm == null || perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(orgIds.iterator().next())) {
                    userIds.add(userId);
                }
            }
        }
        // Users keep the order of first addition across all objects, and duplicates collapse.
        return userIds;
    }

    /**
     * 沿路径取出每个对象中的id
     *
     * @param source 事件参数
     * @param path   字段路径（嵌套对象或带点的键），如 ["supplier","bizpartner"]
     * @return businesskey → id
     */
    default Map<String, Set<Long>> parseUserIds(String source, String[] path) {
        // Ids from objects that share a businesskey are merged into one set. Objects without a
        // businesskey are grouped under the null key.
        Map<String, Set<Long>> result = new HashMap<>();
        JSONArray array = JSONArray.parseArray(source);
        for (int i = 0; i < array.size(); i++) {
            JSONObject param = array.getJSONObject(i);
            result.computeIfAbsent(param.getString("businesskey"), k -> new HashSet<>())
                    .addAll(EvtSourceValues.idsAt(param, path));
        }
        return result;
    }

    /**
     * businesskey 对应对象中组织字段的组织id
     *
     * @param source      事件参数
     * @param orgField    组织字段
     * @param businessKey 单据id
     * @return 组织id；无时为null
     */
    default Long getOrgId(String source, String orgField, String businessKey) {
        // A null org field returns null without parsing the source.
        if (orgField == null) {
            return null;
        }
        JSONArray array = JSONArray.parseArray(source);
        for (int i = 0; i < array.size(); i++) {
            JSONObject param = array.getJSONObject(i);
            // Only the first object with a matching businesskey is read, and a null businessKey
            // never matches.
            if (businessKey != null && businessKey.equals(param.getString("businesskey"))) {
                Set<Long> ids = EvtSourceValues.idsAt(param, orgField.split("\\."));
                // When the path yields several org ids, the first one in path order is returned.
                return ids.isEmpty() ? null : ids.iterator().next();
            }
        }
        return null;
    }

    /**
     * 同 {@link #parseUserIds(String, String[])}，路径止于用户字段，可经过分录，如 ["entry","scorer"]
     *
     * @param source 事件参数
     * @param path   字段路径
     * @return businesskey → 用户id
     */
    default Map<String, Set<Long>> parseUserIdsByEntityPerson(String source, String[] path) {
        // Uses the same walk, which fans out over entry arrays. So ["entry","scorer"] collects the
        // scorer of every entry row under each businesskey.
        return parseUserIds(source, path);
    }

    /**
     * 返回第一个键名匹配 [a-z]*match[a-z]* 的参数值（与注册结果事件插件同一取值规则）
     *
     * @param source 事件参数JSON数组
     * @param match  键名中包含的字符串
     * @return 参数值，未找到时为null
     */
    default Object getmatchFieldValue(String source, String match) {
        // Creates a new service instance on each call and passes the source through unchanged.
        return new SrmSupplierRegEventService().getmatchFieldValue(source, match);
    }
}
