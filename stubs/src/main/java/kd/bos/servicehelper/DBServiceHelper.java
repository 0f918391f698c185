// Stand-in for the host platform (kd.bos): global ids from the store's counter.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return DataStore.nextId();
    }
}
