// Stand-in for the host platform (kd.bos): organisation permissions, from the stored user (bos_user.permorgs).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, null, appId, entityNum, permItemId);
    }

    /** All organisations, unless the stored user lists the organisations it may use. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        List<Long> orgIds = new ArrayList<>();
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("permorgs")) {
                orgIds.add(row.getLong("fbasedataid"));
            }
        }
        return new HasPermOrgResult(orgIds.isEmpty(), orgIds);
    }
}
