// Stand-in for the host platform: removes the stored records that match a filter.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** The number of records removed. */
    public static int delete(String entityName, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entityName);
        int n = 0;
        for (DynamicObject rec : Store.rows(entityName)) {
            if (QFilter.matches(rec, filters, null) && Store.delete(entityName, rec.getPkValue())) {
                n++;
            }
        }
        return n;
    }
}
