/*
 * Default user-role extension that supplies nothing: both methods ignore the business key and
 * return a new, empty HashMap, so no roles or sub-organization flags come from it.
 */
package kd.scm.srm.common.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.scm.srm.extpoint.ISrmAssignUserRoleService;

/**
 * 赋予用户角色的实现类
 */
public class SrmAssignUserRoleService implements ISrmAssignUserRoleService {

    @Override
    public Map<Long, List<String>> getUserRoleExt(String bizKey) {

        return new HashMap<>();
    }

    @Override
    public Map<Long, Boolean> getSubOrgInfo(String bizKey) {

        return new HashMap<>();
    }

}
