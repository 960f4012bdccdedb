// Stand-in for the host platform: read-only queries over the stored records, as flat rows keyed by the selected text.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.QueryDataSets;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Conv;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.RecordPaths;

/**
 * One row per record, or one per entry row when entry fields are selected ("entry.subentry.x": one per sub-entry
 * row); each selected item is a key of the row ("entryentity.material.id", "supplier_id"; "path alias" keys it by the
 * alias), a reference selected bare gives its id. orderBy: "f1 [asc|desc], f2 ...".
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        List<String> collections = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            String c = words[words.length - 1];
            if (!c.isEmpty() && !columns.contains(c)) {
                columns.add(c);
                paths.add(words[0]);
                collections.addAll(RecordPaths.collections(type, words[0]));
            }
        }
        List<DynamicObject> recs = new ArrayList<>();
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        for (DynamicObject rec : Store.rows(entityName)) {
            for (Map<String, DynamicObject> combo : RecordPaths.combinations(rec, collections, new HashMap<>())) {
                // The filters are checked in memory for each record and entry-row combination,
                // where the platform hands them to the database as part of one query.
                if (QFilter.matches(rec, filters, combo)) {
                    recs.add(rec);
                    combos.add(combo);
                }
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < recs.size(); i++) {
            order.add(i);
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            order.sort((a, b) -> {
                for (String part : orderBy.split(",")) {
                    String[] words = part.trim().split("\\s+");
                    Object x = RecordPaths.value(recs.get(a), words[0], combos.get(a));
                    Object y = RecordPaths.value(recs.get(b), words[0], combos.get(b));
                    Integer c = x == null || y == null ? Integer.valueOf(x == null ? (y == null ? 0 : -1) : 1) : Conv.compare(x, y);
                    if (c != null && c != 0) {
                        return words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        DynamicObjectType rowType = DynamicObjectType.flat(entityName, columns);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (int i : order) {
            DynamicObject row = new DynamicObject(rowType);
            for (int c = 0; c < columns.size(); c++) {
                row.set(columns.get(c), RecordPaths.value(recs.get(i), paths.get(c), combos.get(i)));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entityName);
        for (DynamicObject rec : Store.rows(entityName)) {
            if (QFilter.matches(rec, filters, null)) {
                return true;
            }
        }
        return false;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return QueryDataSets.query(algoKey, entityName, selectFields, filters, orderBy, 0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return QueryDataSets.query(algoKey, entityName, selectFields, filters, orderBy, top);
    }
}
