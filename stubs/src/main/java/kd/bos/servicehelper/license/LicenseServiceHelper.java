// Stand-in for the host platform: the licence server; it always refuses, grants nothing and journals each request.
package kd.bos.servicehelper.license;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Journal;

/**
 * The licence server. It always refuses and grants nothing; each refused request is kept in the journal channel
 * "requests".
 */
public class LicenseServiceHelper {

    public static void addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjects) {
        refuse("addUserLicGroupByBizAppAndBizObj", userId, bizAppAndObjects);
    }

    public static void syncUserGroup(Long userId) {
        refuse("syncUserGroup", userId, null);
    }

    private static void refuse(String method, Long userId, Object objects) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("service", "licence");
        request.put("method", method);
        request.put("user", userId);
        if (objects != null) {
            request.put("objects", new LinkedHashMap<>((Map<?, ?>) objects));
        }
        request.put("result", "refused");
        Journal.record("requests", request);
    }
}
