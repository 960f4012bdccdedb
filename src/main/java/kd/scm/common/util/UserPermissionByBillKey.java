/*
 * Filters candidate users by view permission on a portal form looked up from the bill key. Input
 * order is kept and duplicate ids are dropped. A bill with no mapping skips the check, so every
 * given user passes; a null user list yields an empty set.
 */
package kd.scm.common.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 按单据对应的供应商门户表单过滤有权限的用户
 */
public class UserPermissionByBillKey {

    /**
     * 查看权限项
     */
    public static final String PERM_ITEM_VIEW = "4715e1f1000000ac";

    private UserPermissionByBillKey() {
    }

    /**
     * 单据标识经 billFormId 映射到供应商门户表单，返回在该组织对该表单有查看权限的用户；单据未映射时返回全部用户。
     *
     * @param billKey    单据标识，如 srm_scorerpt
     * @param orgId      组织id；为空时有任一组织权限即可
     * @param userIds    用户id
     * @param billFormId 单据标识 → 门户表单，如 srm_scorerpt → adm_score
     * @return 有权限的用户id
     */
    public static Set<Long> parseSourceToUserIds(String billKey, Long orgId, List<Long> userIds, Map<String, String> billFormId) {
        Set<Long> result = new LinkedHashSet<>();
        if (userIds == null) {
            return result;
        }
        String formId = billFormId == null ? null : billFormId.get(billKey);
        for (Long userId : userIds) {
            // When a form is mapped, each user costs one permission lookup.
            if (formId == null || hasPermission(userId, orgId, formId)) {
                result.add(userId);
            }
        }
        return result;
    }

    private static boolean hasPermission(long userId, Long orgId, String formId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, null, formId, PERM_ITEM_VIEW);
        // Permission on all organizations passes without looking at orgId.
        if (perm.hasAllOrgPerm()) {
            return true;
        }
        List<Long> orgs = perm.getHasPermOrgs();
        // With a null orgId, any permitted organization is enough. Organizations [10, 20] pass
        // orgId 20 but not 30, and an empty list fails.
        return orgs != null && (orgId == null ? !orgs.isEmpty() : orgs.contains(orgId));
    }
}
