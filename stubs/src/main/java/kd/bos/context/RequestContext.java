// Stand-in for the host platform (kd.bos): the current user and organisation (nobody signs in).
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** The stored user's organisation (bos_user.org), else the first stored organisation. */
    public long getOrgId() {
        DynamicObject user = DataStore.load("bos_user", currUserId);
        if (user != null && user.getDynamicObject("org") != null) {
            return user.getLong("org");
        }
        return DataStore.loadAll("bos_org").stream().findFirst().map(o -> o.getLong("id")).orElse(0L);
    }
}
