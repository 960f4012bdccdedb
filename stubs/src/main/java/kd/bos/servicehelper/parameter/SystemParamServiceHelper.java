// Stand-in for the host platform: app parameters per app and org, from the host's settings.
package kd.bos.servicehelper.parameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Settings;

/**
 * App parameters per app and org, from the settings "appparam.<appId>.<name>" (every org) and
 * "appparam.<appId>.<orgId>.<name>" (that org; it wins). Values as the platform stores them: JSON objects and lists
 * come back as LinkedHashMap and ArrayList.
 */
public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, Object> own = new LinkedHashMap<>();
        String orgPrefix = param.getOrgId() + ".";
        Settings.withPrefix("appparam." + param.getAppId() + ".").forEach((key, value) -> {
            if (key.startsWith(orgPrefix)) {
                own.put(key.substring(orgPrefix.length()), plain(value));
            } else if (!key.matches("\\d+\\..*")) {
                values.put(key, plain(value));
            }
        });
        values.putAll(own);
        return values;
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object v : (List<?>) value) {
                list.add(plain(v));
            }
            return list;
        }
        return value;
    }
}
