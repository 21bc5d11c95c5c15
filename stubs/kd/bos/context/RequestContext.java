// Stand-in for the host platform: who the current request is for.
package kd.bos.context;

public class RequestContext {
    /**
     * One context serves every thread in this stub, while the platform keeps one per request
     * thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId;
    private String globalSessionId;
    private String accountId;
    private String tenantId;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
