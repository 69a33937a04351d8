/*
 * Copies one dynamic object's data into another by matching property names. It recurses into entry
 * collections and stores references as primary keys, and the target's own id is never overwritten.
 */
package kd.macc.cad.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityUtil {

    /**
     * 把 source 的属性复制到 target（注意 target 在前）：主键 id 及分录行 id 不复制，
     * 分录逐行新增后递归复制，基础资料按其 id 赋值；target 没有的属性跳过。
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The same "id" rule applies in each recursive call, so entry row ids are skipped as
            // well.
            if ("id".equals(name) || target.getDataEntityType().getProperties().get(name) == null) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    // addNew appends, so rows already in the target entry stay, and copying twice
                    // duplicates the entries.
                    copyPropertiesWithOutId(targetRows.addNew(), row);
                }
            } else if (value instanceof DynamicObject) {
                // The target gets only the referenced object's primary key, not the object.
                target.set(name, ((DynamicObject) value).getPkValue());
            } else {
                // 引用的资料读不到时按 x_id 取其 id
                target.set(name, value == null ? source.get(name + "_id") : value);
            }
        }
    }
}
