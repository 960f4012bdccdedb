package kd.sdk.scm.srm.extpoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扩展点：供应商用户分配角色（SCM_SRM_ASSIGNUSERROLE_EXT）
 */
public interface ISrmAssignUserRoleService {

    /**
     * 额外分配的角色
     *
     * @param bizKey 业务标识
     * @return 组织id → 角色id
     */
    default Map<Long, List<String>> getUserRoleExt(String bizKey) {
        // The default is an empty map, meaning no extra roles.
        return new HashMap<>();
    }

    /**
     * 角色是否包含下级组织
     *
     * @param bizKey 业务标识
     * @return 组织id → 是否包含下级
     */
    default Map<Long, Boolean> getSubOrgInfo(String bizKey) {
        // The default is an empty map, so no organization includes its subordinates.
        return new HashMap<>();
    }
}
