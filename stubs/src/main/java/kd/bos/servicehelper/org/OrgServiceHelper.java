// Stand-in for the host platform: the org tree (see OrgUnitServiceHelper).
package kd.bos.servicehelper.org;

import java.util.Collections;
import java.util.List;

public class OrgServiceHelper {

    public static List<Long> getAllSubordinateOrgs(Long orgId, boolean includeSelf) {
        return OrgUnitServiceHelper.subordinates(Collections.singletonList(orgId), includeSelf);
    }
}
