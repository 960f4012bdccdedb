// Stand-in for the host platform: loads whole, saveable records (entries and references) from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Every record comes whole whatever the select names (the store keeps whole records); there is no cache, so the
 * *FromCache variants read the store too.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject rec : Store.rows(entityName)) {
            // The filters are tested in memory against each stored record, whereas the platform
            // turns them into a database query.
            if (QFilter.matches(rec, filters, null)) {
                found.add(Store.load(entityName, rec.getPkValue()));
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** The records of the ids, in their order; missing ids are skipped. */
    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pkArray) {
            DynamicObject obj = Store.load(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        EntityMetadataCache.getDataEntityType(entityName);
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entityName, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return byId(load(pkArray, EntityMetadataCache.getDataEntityType(entityName)));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Reads every reference of the objects, so each holds its referenced record. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object o : objs) {
            DynamicObject obj = (DynamicObject) o;
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (((DynamicProperty) p).getKind() == DynamicProperty.Kind.REF) {
                    obj.get(p.getName());
                }
            }
        }
    }

    /** No cache is kept: nothing to evict. */
    public static void removeCache(DynamicObjectType type) {
    }
}
