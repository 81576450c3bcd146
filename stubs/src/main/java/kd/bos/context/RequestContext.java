// Stand-in for the platform class of this name: the current user, set by the scenario or test.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private String userName = "admin";
    private long orgId = 100000L;
    private String accountId = "account";
    private String lang = "zh_CN";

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

    public String getUserId() {
        return String.valueOf(currUserId);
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

    public String getLang() {
        return lang;
    }
}
