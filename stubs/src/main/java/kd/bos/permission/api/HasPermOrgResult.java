// Stand-in for the host platform: the orgs a user may act on, or all of them.
package kd.bos.permission.api;

import java.util.List;

public interface HasPermOrgResult {

    List<Long> getHasPermOrgs();

    boolean hasAllOrgPerm();
}
