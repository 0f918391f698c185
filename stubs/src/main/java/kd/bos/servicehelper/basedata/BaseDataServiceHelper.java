// Stand-in for the host platform (kd.bos): accounting information of an organisation, from its stored record.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class BaseDataServiceHelper {

    /** "baseCurrencyID": the base currency of the organisation (bos_org.basecurrency); empty if the org is unknown. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = DataStore.load("bos_org", orgId);
        if (org != null && org.getDynamicObject("basecurrency") != null) {
            info.put("baseCurrencyID", org.getLong("basecurrency"));
        }
        return info;
    }
}
