package kd.scm.srm.common.event;

import java.util.List;

import kd.scm.srm.common.TestHost;

/** Runs event steps of the util plug-ins through the host runner over the given records. */
final class Events {

    private Events() {
    }

    /** An event step: plug-in class (simple name in kd.scm.srm.common.util), hook and the rest of the step. */
    static String event(String plugin, String method, String rest) {
        // The plug-in is a simple class name and gets the util package prefixed. The rest must be
        // comma-separated step fields without braces.
        return "{'type': 'event', 'class': 'kd.scm.srm.common.util." + plugin + "', 'method': '" + method + "', " + rest + "}";
    }

    static List<Object> run(String records, String... steps) throws Exception {
        // Results come back one per step, in step order. The url.domain setting and account A1
        // make up the links' base.
        return TestHost.run("{'context': {'user': 1, 'org': 100, 'account': 'A1'},"
                + "'settings': {'url.domain': 'https://h.example/ierp'}, 'records': {" + records + "},"
                + "'steps': [" + String.join(",", steps) + "]}");
    }
}
