// Replacement of the SRM app's blacklist-release service: it keeps each request (journal "requests").
package outside.srm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Journal;

public class SrmReleaseCompanyBlackService {

    public void release() {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("service", "scm/srm/SrmReleaseCompanyBlackService");
        request.put("method", "release");
        Journal.record("requests", request);
    }
}
