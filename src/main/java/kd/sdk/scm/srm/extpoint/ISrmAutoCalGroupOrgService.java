package kd.sdk.scm.srm.extpoint;

/**
 * 扩展点：自动计算的小组织隔离（SCM_SRM_AUTOCALGROUPORG_EXT）
 */
public interface ISrmAutoCalGroupOrgService {

    /**
     * 小组织字段
     *
     * @return 字段名；不隔离时为null
     */
    default String getGroupOrgField() {
        // null by default, so no small-organization isolation applies.
        return null;
    }

    /**
     * 指标在组织下的小组织
     *
     * @param indexId 指标id
     * @param orgId   组织id
     * @return 小组织id；不隔离时为null
     */
    default Long getGroupOrg(Long indexId, Long orgId) {
        // null by default, meaning the index is not isolated.
        return null;
    }
}
