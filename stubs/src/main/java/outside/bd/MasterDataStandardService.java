// Replacement of the base-data app's master-data standard service: it keeps each record's group per standard.
package outside.bd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

/**
 * The group of each record per group standard is kept in <entity>groupdetail (e.g. bd_suppliergroupdetail:
 * supplier, group, standard).
 */
public class MasterDataStandardService {

    /** Puts each record into the group under the standard, replacing the group it had under that standard. */
    public void updateGroupStandard(DynamicObject[] records, Long groupId, Long standardId) {
        for (DynamicObject record : records) {
            String entity = record.getDataEntityType().getName();
            String detail = entity + "groupdetail";
            String field = entity.substring(entity.indexOf('_') + 1);
            long id = record.getLong("id");
            if (id == 0 || groupId == null || groupId == 0) {
                throw new KDBizException("分组标准更新失败：数据或分组为空。");
            }
            DynamicObject row = null;
            for (DynamicObject kept : Store.rows(detail)) {
                if (kept.getLong(field) == id && kept.getLong("standard") == standardId) {
                    row = Store.load(detail, kept.getPkValue());
                }
            }
            if (row == null) {
                row = new DynamicObject(EntityMetadataCache.getDataEntityType(detail));
                row.set(field, id);
                row.set("standard", standardId);
            }
            row.set("group", groupId);
            Store.save(row);
        }
    }
}
