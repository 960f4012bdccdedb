/*
 * Finds, for a set of business partners, the system user ids of enabled administrator supplier
 * users whose own user account is also enabled. The result has no duplicates.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商务伙伴工具
 */
public class BizPartnerUtil {

    private BizPartnerUtil() {
    }

    /**
     * 商务伙伴的已启用管理员用户：商务伙伴用户（pur_supuser）中为管理员且已启用、其系统用户也已启用的用户
     *
     * @param bizPartnerIds 商务伙伴id
     * @return 系统用户id（不重复）
     */
    public static List<Long> getEnableAdminSupUserIdsByBizPartner(Set<Long> bizPartnerIds) {
        List<Long> userIds = new ArrayList<>();
        // Null or empty input returns an empty list without querying.
        if (bizPartnerIds == null || bizPartnerIds.isEmpty()) {
            return userIds;
        }
        // All four conditions are joined with AND, so a user failing any one of them is left out.
        QFilter filter = new QFilter("bizpartner", "in", bizPartnerIds).and("isadmin", "=", true)
                .and("enable", "=", "1").and("user.enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("pur_supuser", "user", new QFilter[]{filter})) {
            long userId = row.getLong("user");
            // Zero ids are skipped. The contains check drops users linked to several partners and
            // keeps the order in which they were first seen.
            if (userId != 0 && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }
}
