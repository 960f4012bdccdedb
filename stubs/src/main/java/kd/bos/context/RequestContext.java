// Stand-in for the host platform: the request context (user, org, account, language, trace id) that the host sets.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    /**
     * In this stub a single static context is shared by every thread and replaced by set, whereas
     * the platform keeps the request context per thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId;
    private String userName = "";
    private long orgId;
    private String accountId = "";
    private Lang lang = Lang.zh_CN;
    private String traceId = "trace-1";

    public static RequestContext get() {
        return current;
    }

    /** The host sets the context of the call it makes. */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
