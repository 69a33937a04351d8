// Stand-in for the host platform: the request context bound to the current thread
// (the user and the login org the job runs for).
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Binds a copy of the given context to the current thread (a task runs with its caller's context). */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext();
        if (rc != null) {
            copy.userId = rc.userId;
            copy.orgId = rc.orgId;
        }
        CURRENT.set(copy);
        return copy;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLoginOrg() {
        return String.valueOf(orgId);
    }
}
