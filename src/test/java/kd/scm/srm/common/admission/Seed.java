package kd.scm.srm.common.admission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.scm.srm.common.TestHost;

/** Shared seeding of the admission tests: the org tree O1 (100) > O2 (200), the lifecycle statuses, group G1 (51). */
final class Seed {

    /**
     * BASE ends with a comma, so the given records follow it directly and must not end with one.
     */
    private static final String BASE = "'bos_org':[{'id':100,'number':'O1'},{'id':200,'number':'O2','parent':100}],"
            + "'bd_supplierstatus':[{'id':1001},{'id':1002},{'id':1003},{'id':1004}],'bd_suppliergroup':[{'id':51}],";

    private Seed() {
    }

    /** Loads the base records, the given ones (single-quoted JSON without braces) and the settings; user 1 at O1. */
    static void load(String settings, String records) {
        TestHost.load("{'context':{'user':1,'org':100},'settings':{" + settings + "},'records':{" + BASE + records + "}}");
    }

    /** The record's fields as text joined by "/" (a reference as its id, "" when empty). */
    static String fields(String entity, long id, String... names) {
        DynamicObject obj = TestHost.record(entity, id);
        if (obj == null) {
            // A missing record gives null rather than "", so absent and blank records can be told
            // apart.
            return null;
        }
        List<String> values = new ArrayList<>();
        for (String name : names) {
            String v = obj.getString(name);
            // An unset field adds "", so two empty references read "/".
            values.add(v == null ? "" : v);
        }
        return String.join("/", values);
    }

    /** The ids of the entity's stored records, as text. */
    static String ids(String entity) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.rows(entity)) {
            // Ids follow the store's row order, as compared in "[76]/[73]".
            ids.add(row.getPkValue());
        }
        return ids.toString();
    }

    /** The journal's entries of the channel as text. */
    static String journal(String channel) {
        // The text uses List's toString form, "[{...}, {...}]".
        return Journal.entries(channel).toString();
    }
}
