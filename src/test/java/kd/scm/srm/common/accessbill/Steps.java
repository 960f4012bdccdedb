/*
 * Builds the JSON scripts that drive TestHost for the access-bill tests and reads back what a run
 * leaves behind. A test first composes step strings with op and call, then hands them to run or
 * runWith, which wrap them in one script with a fixed context and org tree plus the caller's
 * records. After the run, status, audits and get read the stored records or a returned result map.
 */
package kd.scm.srm.common.accessbill;

import java.util.List;
import java.util.Map;

import kd.scm.srm.common.TestHost;

/** Runner steps and read-backs shared by the access-bill tests. */
final class Steps {

    private Steps() {
    }

    /** Runs the steps on the records (single-quoted JSON) with user 1 in the root org 100. */
    static List<Object> run(String records, String... steps) throws Exception {
        // Empty settings give an empty settings object, so run differs from runWith only in that
        // respect.
        return runWith("", records, steps);
    }

    /** The same with settings ("'key':value,..."). */
    static List<Object> runWith(String settings, String records, String... steps) throws Exception {
        // The caller's records are spliced in after the bos_org entry, so they must be entity
        // entries without outer braces. The steps are joined with commas into the steps array, in
        // the order given.
        return TestHost.run("{'context':{'user':1,'org':100},'settings':{" + settings + "},'records':{'bos_org':[{'id':100,"
                + "'number':'ROOT'},{'id':200,'parent':100},{'id':300,'parent':100}]," + records + "},'steps':["
                + String.join(",", steps) + "]}");
    }

    static String op(String plugin, String entity, String key, long... ids) {
        StringBuilder list = new StringBuilder();
        for (long id : ids) {
            // The separator is added only once the builder already holds an id, so ids 5 and 7
            // give "5,7", and no ids give an empty ids array.
            list.append(list.length() > 0 ? "," : "").append(id);
        }
        return "{'type':'operation','class':'kd.scm.srm.common." + plugin + "','entity':'" + entity + "','operation':'"
                + key + "','ids':[" + list + "]}";
    }

    static String call(String cls, String method, String args) {
        return "{'type':'call','class':'kd.scm.srm.common." + cls + "','method':'" + method + "','args':[" + args + "]}";
    }

    static String status(String entity, long id) {
        return TestHost.record(entity, id).getString("auditstatus");
    }

    /** The bill numbers in the supplier's audit history, in order. */
    static String audits(long supplierId) {
        StringBuilder nos = new StringBuilder();
        TestHost.record("srm_supplier", supplierId).getDynamicObjectCollection("auditentry")
                .forEach(row -> nos.append(nos.length() > 0 ? "," : "").append(row.getString("auditbillno")));
        return nos.toString();
    }

    static Object get(Object resultMap, String key) {
        return ((Map<?, ?>) resultMap).get(key);
    }
}
