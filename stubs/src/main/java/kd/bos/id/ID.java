// Stand-in for the host platform: ids from the store's counter.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

    public static long genLongId() {
        return DB.genGlobalLongId();
    }

    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
