// Stand-in for the host platform (kd.bos): the current user and organisation, plain settings (nobody signs in).
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The organisation set, else the stored user's (bos_user.org), else the first stored organisation. */
    public long getOrgId() {
        if (orgId != 0L) {
            return orgId;
        }
        DynamicObject user = DataStore.load("bos_user", currUserId);
        if (user != null && user.getDynamicObject("org") != null) {
            return user.getLong("org");
        }
        return DataStore.loadAll("bos_org").stream().findFirst().map(o -> o.getLong("id")).orElse(0L);
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
