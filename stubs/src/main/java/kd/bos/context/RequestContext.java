// Stand-in for the platform class of this name: the current user, request and time, set by the
// scenario or test; the time is the clock's unless one is set.
package kd.bos.context;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class RequestContext {
    private static final AtomicLong REQUESTS = new AtomicLong();
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 100000L;
    private String lang = "zh_CN";
    private final String requestId = "request-" + REQUESTS.incrementAndGet();
    private Date now;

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

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getLang() {
        return lang;
    }

    public String getRequestId() {
        return requestId;
    }

    /** The current time: the one set for this context, else the clock's. */
    public Date getNow() {
        return now == null ? new Date() : new Date(now.getTime());
    }

    public void setNow(Date now) {
        this.now = now;
    }
}
