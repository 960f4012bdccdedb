// Replacement of the SRM app's automatic-evaluation push service: it keeps each request (journal "requests").
package outside.srm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Journal;

public class SrmAutoEvaTplPushService {

    /** An operation on the records keys fired template tplId at time now. */
    public void opPush(List<String> keys, Long tplId, Date now) {
        keep("opPush", keys == null ? null : new ArrayList<>(keys), tplId, now);
    }

    /** The scheduled push at time now (the scheduled job passes 0 and false). */
    public void regularPush(Date now, Long tplId, Boolean flag) {
        keep("regularPush", now, tplId, flag);
    }

    private static void keep(String method, Object... args) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("service", "scm/srm/SrmAutoEvaTplPushService");
        request.put("method", method);
        request.put("args", Arrays.asList(args));
        Journal.record("requests", request);
    }
}
