/*
 * Collects the Long value of one field from each row of a query result, either as a list in row
 * order with duplicates kept or as a set. The set is built from the list, so both read the same
 * values.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectHelper {

    /**
     * 取各行某个 id 字段的值，按行顺序。
     */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * 取各行某个 id 字段的值，去重。
     */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        return new HashSet<>(getIdList(rows, field));
    }
}
