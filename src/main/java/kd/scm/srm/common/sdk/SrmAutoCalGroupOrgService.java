/*
 * Default group-organization hook: both methods return null, so neither a group org id nor a group
 * org field is supplied.
 */
package kd.scm.srm.common.sdk;

import kd.sdk.scm.srm.extpoint.ISrmAutoCalGroupOrgService;

/**
 * 自评计算小组织的默认实现，默认不实现小组织隔离的数据操作
 */
public class SrmAutoCalGroupOrgService implements ISrmAutoCalGroupOrgService {

    public Long getGroupOrg(Long indexId, Long orgId) {

        return null;
    }

    @Override
    public String getGroupOrgField() {
        return null;
    }

}
