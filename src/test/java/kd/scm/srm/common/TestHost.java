package kd.scm.srm.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.HostRunner;
import kd.bos.host.Store;

/** Seeds the platform stand-in as the host runner does; scenarios may use single quotes. */
public final class TestHost {

    /**
     * Static helpers only; never instantiated.
     */
    private TestHost() {
    }

    public static JSONObject json(String text) {
        // OrderedField keeps keys in written order. AllowSingleQuotes lets scenarios in Java
        // strings avoid escaping double quotes.
        return JSON.parseObject(text, Feature.OrderedField, Feature.AllowSingleQuotes);
    }

    /** Resets the platform and loads the scenario's context, settings and records. */
    public static void load(String scenario) {
        // Every call first clears what an earlier scenario loaded, so tests do not see each
        // other's records.
        Host.load(json(scenario));
    }

    /** Runs the scenario's steps through the host runner and returns each step's return value. */
    public static List<Object> run(String scenario) throws Exception {
        // Step output goes into a buffer that nothing reads. ExampleScenarioTest keeps its own
        // buffer to check that output.
        return HostRunner.run(json(scenario), new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }

    public static DynamicObject record(String entity, long id) {
        return Store.load(entity, id);
    }
}
