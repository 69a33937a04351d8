/*
 * Picks the default element and sub-element of one sub-element type for a cost type, going from
 * the cost type to its element type and then to the element details of that type.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementHelper {

    /**
     * 成本类型的要素分类中，指定类型（如 "001"）的默认子要素：[要素 id, 子要素 id]。
     * 取标记为默认（subelement.defaultvalue）的一行，没有则取该类型的第一行；都没有时为 [0, 0]。
     */
    public static Long[] getDefSubEleAndEleIdByCosttype(Long costTypeId, String type) {
        Long[] result = new Long[]{0L, 0L};
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "elementtype",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        if (costType == null) {
            return result;
        }
        QFilter filter = new QFilter("elementtype", "=", costType.getLong("elementtype"));
        filter.and("subelement.type", "=", type);
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_elementdetail",
                "element.id element,subelement.id subelement,subelement.defaultvalue defaultvalue", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            // The first row is kept as a fallback and a default row replaces it and stops the
            // loop: for rows A, B (default), C the answer is B, and for A, B, C with no default it
            // stays A.
            if (row.getBoolean("defaultvalue") || result[1] == 0L) {
                result = new Long[]{row.getLong("element"), row.getLong("subelement")};
            }
            if (row.getBoolean("defaultvalue")) {
                break;
            }
        }
        return result;
    }
}
