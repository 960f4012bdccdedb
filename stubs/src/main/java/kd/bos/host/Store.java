// Stand-in for the host platform: the in-memory database, entity name -> id -> record, reset by the host and the tests.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class Store {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId = 100000;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        lastId = 100000;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /**
     * The records of the entity's table: forms over one table ("$table" in the schema) share it. A table
     * "entity.entry.subentry" is an entry table: its records are those rows of the entity's records, as kept.
     */
    private static Map<Long, DynamicObject> table(String entity) {
        String name = EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity).getTable() : entity;
        if (name.indexOf('.') > 0) {
            String[] path = name.split("\\.");
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            entryRows(table(path[0]).values(), path, 1, rows);
            return rows;
        }
        return TABLES.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private static void entryRows(Collection<DynamicObject> objs, String[] path, int level, Map<Long, DynamicObject> rows) {
        for (DynamicObject obj : objs) {
            if (level == path.length) {
                rows.put(Conv.toLong(obj.getPkValue()), obj);
            } else {
                entryRows(obj.getDynamicObjectCollection(path[level]), path, level + 1, rows);
            }
        }
    }

    /** A working copy of the record (as a record of the entity asked for), or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        Long key = Conv.toLong(id);
        DynamicObject row = key == null ? null : table(entity).get(key);
        if (row == null) {
            return null;
        }
        DynamicObject copy = row.copy(false);
        if (copy.getDataEntityType().getName().equals(entity)) {
            return copy;
        }
        DynamicObject other = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (IDataEntityProperty p : other.getDataEntityType().getProperties()) {
            if (copy.getRaw(p.getName()) != null) {
                other.set(p.getName(), copy.getRaw(p.getName()));
            }
        }
        return other;
    }

    /** The records as kept (read only: queries read these). */
    public static synchronized Collection<DynamicObject> rows(String entity) {
        return Collections.unmodifiableList(new ArrayList<>(table(entity).values()));
    }

    /** Gives ids to the new record and its new rows, then keeps a copy; returns the id. */
    public static synchronized Object save(DynamicObject obj) {
        assignIds(obj);
        Long id = Conv.toLong(obj.getPkValue());
        DynamicObjectType type = obj.getDataEntityType();
        String name = type instanceof MainEntityType ? ((MainEntityType) type).getTable() : type.getName();
        if (name.indexOf('.') > 0) {
            // a record of an entry table updates its row (only rows that exist: they belong to a record)
            DynamicObject row = table(type.getName()).get(id);
            if (row == null) {
                throw new IllegalArgumentException("no row " + id + " in " + name);
            }
            DynamicObject copy = obj.copy(true);
            for (IDataEntityProperty p : type.getProperties()) {
                if (!"id".equals(p.getName()) && row.containsProperty(p.getName()) && copy.getRaw(p.getName()) != null) {
                    row.set(p.getName(), copy.getRaw(p.getName()));
                }
            }
            return id;
        }
        TABLES.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(id, obj.copy(true));
        return id;
    }

    private static void assignIds(DynamicObject obj) {
        for (IDataEntityProperty ip : obj.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (("id".equals(p.getName()) || "pkid".equals(p.getName())) && p.getKind() == Kind.LONG) {
                Long id = Conv.toLong(obj.get(p.getName()));
                if (id == null || id == 0) {
                    obj.set(p.getName(), nextId());
                } else if (id > lastId) {
                    lastId = id;
                }
            } else if ((p.getKind() == Kind.ENTRY || p.getKind() == Kind.MULREF) && obj.getRaw(p.getName()) != null) {
                for (DynamicObject row : (DynamicObjectCollection) obj.getRaw(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        if (EntityMetadataCache.exists(entity) && EntityMetadataCache.getDataEntityType(entity).getTable().indexOf('.') > 0) {
            throw new UnsupportedOperationException("delete from an entry table: " + entity);
        }
        return table(entity).remove(Conv.toLong(id)) != null;
    }

    public static synchronized Set<String> entities() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(TABLES.keySet()));
    }

    /** All records of all entities, as kept (for the host's report of what changed). */
    public static synchronized Map<String, List<DynamicObject>> dump() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> all.put(k, new ArrayList<>(v.values())));
        return all;
    }
}
