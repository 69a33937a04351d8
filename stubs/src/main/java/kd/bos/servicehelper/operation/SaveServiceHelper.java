// Stand-in for the host platform: saves headers with their entries; ids are given where they are 0.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.Orm;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Orm.save(o);
        }
        return objects;
    }

    public static DynamicObject[] save(MainEntityType type, DynamicObject[] objects) {
        return save(objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
