// Stand-in for the host platform: the platform's state in one process, reset by the host runner and the tests.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class Host {

    private Host() {
    }

    /** Empties the store, the settings and the journal, sets a fresh context and registers the replacement services. */
    public static void reset() {
        Store.reset();
        Settings.reset();
        Journal.reset();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        RequestContext.set(new RequestContext());
        outside.erp.ExternalErp.reset();
        outside.erp.PurCatalogErp.reset();
        DispatchServiceHelper.reset();
        DispatchServiceHelper.register("scmc", "pm", "SourceService", new outside.pm.SourceService());
        DispatchServiceHelper.register("scm", "pbd", "IBusinessRulesService", new outside.pbd.BusinessRulesService());
        DispatchServiceHelper.register("bd", "bd", "IMasterDataStandardService", new outside.bd.MasterDataStandardService());
        DispatchServiceHelper.register("scm", "srm", "SrmAutoEvaTplPushService", new outside.srm.SrmAutoEvaTplPushService());
        DispatchServiceHelper.register("scm", "srm", "SrmReleaseCompanyBlackService", new outside.srm.SrmReleaseCompanyBlackService());
    }

    /** Sets the context from {"user", "userName", "org", "account", "lang", "traceId"}. */
    public static void context(JSONObject json) {
        RequestContext ctx = new RequestContext();
        if (json != null) {
            ctx.setCurrUserId(json.getLongValue("user"));
            ctx.setOrgId(json.getLongValue("org"));
            if (json.containsKey("userName")) {
                ctx.setUserName(json.getString("userName"));
            }
            if (json.containsKey("account")) {
                ctx.setAccountId(json.getString("account"));
            }
            if (json.containsKey("lang")) {
                ctx.setLang(Lang.valueOf(json.getString("lang")));
            }
            if (json.containsKey("traceId")) {
                ctx.setTraceId(json.getString("traceId"));
            }
        }
        RequestContext.set(ctx);
    }

    /** Resets the platform and loads a scenario's context, settings and records. */
    public static void load(JSONObject scenario) {
        reset();
        context(scenario.getJSONObject("context"));
        JSONObject settings = scenario.getJSONObject("settings");
        if (settings != null) {
            settings.forEach(Settings::put);
        }
        Records.seed(scenario.getJSONObject("records"));
    }
}
