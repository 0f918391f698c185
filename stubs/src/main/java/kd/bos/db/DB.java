// Stand-in for the host platform (kd.bos): ids for a table, from the store's counter.
package kd.bos.db;

import kd.bos.orm.DataStore;

public class DB {

    public static long genLongId(String table) {
        return DataStore.nextId();
    }
}
