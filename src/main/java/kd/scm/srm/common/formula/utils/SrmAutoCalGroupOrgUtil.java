/*
 * Resolves the group-organisation field name for the calculation, letting an extension plugin
 * registered under SCM_SRM_AUTOCALGROUPORG_EXT replace the default SrmAutoCalGroupOrgService.
 */
package kd.scm.srm.common.formula.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.srm.common.sdk.SrmAutoCalGroupOrgService;
import kd.sdk.scm.srm.extpoint.ISrmAutoCalGroupOrgService;

public class SrmAutoCalGroupOrgUtil {

    /**
     * 给算法提供的集团过滤字段
     */
    public static String getGroupOrgKey() {
        String groupOrgKey = null;
        ISrmAutoCalGroupOrgService defPlugin = new SrmAutoCalGroupOrgService();
        PluginProxy<ISrmAutoCalGroupOrgService> pluginProxy = PluginProxy.create(defPlugin, ISrmAutoCalGroupOrgService.class, "SCM_SRM_AUTOCALGROUPORG_EXT", null);

        List<String> list = new ArrayList<>(8);
        // Whatever the invoked service returns is collected, and the first entry, or null when
        // nothing was collected, is the result.
        pluginProxy.callReplaceIfPresent(given -> {
            list.add(given.getGroupOrgField());
            return null;
        });
        if (!CollectionUtils.isEmpty(list)) {
            groupOrgKey = list.get(0);
        }
        return groupOrgKey;
    }
}
