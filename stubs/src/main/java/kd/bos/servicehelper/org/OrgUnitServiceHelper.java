// Stand-in for the host platform: the org tree, read from bos_org and its parent (one tree serves every org view).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {

    /** The org without a parent (the first by id when several have none). */
    public static long getRootOrgId() {
        long root = 0;
        for (DynamicObject org : Store.rows("bos_org")) {
            long id = org.getLong("id");
            if (org.getLong("parent") == 0 && (root == 0 || id < root)) {
                root = id;
            }
        }
        if (root == 0) {
            throw new IllegalStateException("no root org: every bos_org has a parent, or there is none");
        }
        return root;
    }

    /** The orgs under each given org at any depth (and the given orgs themselves with includeSelf), no repeats. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return subordinates(orgIds, includeSelf);
    }

    static List<Long> subordinates(Collection<Long> orgIds, boolean includeSelf) {
        Collection<DynamicObject> orgs = Store.rows("bos_org");
        Set<Long> found = new LinkedHashSet<>();
        for (Long top : orgIds) {
            if (includeSelf) {
                found.add(top);
            }
            List<Long> level = new ArrayList<>();
            level.add(top);
            while (!level.isEmpty()) {
                List<Long> next = new ArrayList<>();
                for (DynamicObject org : orgs) {
                    long id = org.getLong("id");
                    if (level.contains(org.getLong("parent")) && id != top && found.add(id)) {
                        next.add(id);
                    }
                }
                level = next;
            }
        }
        return new ArrayList<>(found);
    }
}
