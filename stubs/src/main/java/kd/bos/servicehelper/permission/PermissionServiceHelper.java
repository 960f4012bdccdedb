// Stand-in for the host platform: users' roles per org (perm_userrole) and the orgs they reach.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * Users' roles per org, kept in perm_userrole (user, org, role, includesub), and the permissions of roles, read from
 * perm_roleperm (roleid; rows of entity and permitem). An org's role with includesub reaches the org's whole
 * subtree; a user reaching every bos_org has the all-org permission.
 */
public class PermissionServiceHelper {

    private static final String USER_ROLE = "perm_userrole";

    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject row : Store.rows(USER_ROLE)) {
            if (row.getLong("user") == userId) {
                roles.add(row.getString("role"));
            }
        }
        return roles;
    }

    /** The orgs where the user holds any role. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return permOrgs(userId, null);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // appId is ignored here, unlike the platform, which checks the permission item within that
        // app.
        return permOrgs(userId, grantingRoles(entityNum, permItemId));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return permOrgs(userId, grantingRoles(entityNum, permItemId));
    }

    /**
     * Adds (add) or removes the roles of the user at each org; includeSubOrgs tells per org whether an added role
     * reaches the org's subtree. False, and nothing changes, when the user or an org does not exist.
     */
    public static boolean userAssignRole(Long userId, String orgViewNumber, Map<Long, List<String>> orgRoles,
            Map<Long, Boolean> includeSubOrgs, boolean add) {
        if (userId == null || Store.load("bos_user", userId) == null) {
            return false;
        }
        for (Long orgId : orgRoles.keySet()) {
            if (orgId == null || Store.load("bos_org", orgId) == null) {
                return false;
            }
        }
        for (Map.Entry<Long, List<String>> e : orgRoles.entrySet()) {
            Boolean sub = includeSubOrgs == null ? null : includeSubOrgs.get(e.getKey());
            for (String role : e.getValue()) {
                DynamicObject row = find(userId, e.getKey(), role);
                if (!add) {
                    if (row != null) {
                        Store.delete(USER_ROLE, row.getPkValue());
                    }
                    continue;
                }
                if (row == null) {
                    row = new DynamicObject(EntityMetadataCache.getDataEntityType(USER_ROLE));
                    row.set("user", userId);
                    row.set("org", e.getKey());
                    row.set("role", role);
                    row.set("includesub", sub != null && sub);
                } else if (sub != null) {
                    row.set("includesub", sub);
                }
                Store.save(row);
            }
        }
        return true;
    }

    private static DynamicObject find(long userId, long orgId, String role) {
        for (DynamicObject row : Store.rows(USER_ROLE)) {
            if (row.getLong("user") == userId && row.getLong("org") == orgId && role.equals(row.getString("role"))) {
                return Store.load(USER_ROLE, row.getPkValue());
            }
        }
        return null;
    }

    /** The roles whose perm_roleperm rows grant the permission item on the entity (a null matches any). */
    private static Set<String> grantingRoles(String entityNum, String permItemId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject perm : Store.rows("perm_roleperm")) {
            for (DynamicObject item : perm.getDynamicObjectCollection("roleperm")) {
                if ((entityNum == null || entityNum.equals(item.getString("entity")))
                        && (permItemId == null || permItemId.equals(item.getString("permitem")))) {
                    roles.add(perm.getString("roleid"));
                }
            }
        }
        return roles;
    }

    /** The orgs the user reaches through the roles (all the user's roles when roles is null). */
    private static HasPermOrgResult permOrgs(long userId, Set<String> roles) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : Store.rows(USER_ROLE)) {
            if (row.getLong("user") == userId && (roles == null || roles.contains(row.getString("role")))) {
                if (row.getBoolean("includesub")) {
                    orgs.addAll(OrgServiceHelper.getAllSubordinateOrgs(row.getLong("org"), true));
                } else {
                    orgs.add(row.getLong("org"));
                }
            }
        }
        Collection<DynamicObject> all = Store.rows("bos_org");
        boolean allOrgs = !all.isEmpty();
        for (DynamicObject org : all) {
            allOrgs &= orgs.contains(org.getLong("id"));
        }
        return new PermOrgs(new ArrayList<>(orgs), allOrgs);
    }

    private static final class PermOrgs implements HasPermOrgResult {

        private final List<Long> orgs;
        private final boolean all;

        PermOrgs(List<Long> orgs, boolean all) {
            this.orgs = orgs;
            this.all = all;
        }

        @Override
        public List<Long> getHasPermOrgs() {
            return orgs;
        }

        @Override
        public boolean hasAllOrgPerm() {
            return all;
        }
    }
}
