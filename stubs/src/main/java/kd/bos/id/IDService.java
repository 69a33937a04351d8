// Stand-in for the host platform: the id service, over the store's counter.
package kd.bos.id;

import kd.bos.db.DB;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return DB.genGlobalLongId();
    }
}
