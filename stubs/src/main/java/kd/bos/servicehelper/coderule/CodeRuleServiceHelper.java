// Stand-in for the host platform: code rules as one number sequence per entity, restarted by Host.reset.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /** The entity's next number: its name in capitals, "-" and a six-digit sequence ("SRM_CAL_RESULT-000001"). */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        // Ignores dataEntity and orgId, unlike the platform's configured code rules.
        int next = SEQUENCES.merge(entityNumber, 1, Integer::sum);
        return String.format("%s-%06d", entityNumber.toUpperCase(), next);
    }

    /** Stand-in internal: the host restarts the sequences. */
    public static synchronized void reset() {
        SEQUENCES.clear();
    }
}
