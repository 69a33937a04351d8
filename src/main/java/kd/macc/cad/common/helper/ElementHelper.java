/*
 * Looks up each material's default element and subelement under an accounting org and returns them
 * as a two-slot array, element first.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class ElementHelper {

    /**
     * 物料的默认成本要素、子要素（核算组织的物料子要素默认设置 cad_matdefsubelement）：
     * 物料 -> [要素 id, 子要素 id]。
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        Map<Long, Long[]> result = new HashMap<>(16);
        // An empty material set gives an empty map without querying.
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("material", "in", materialIds);
        for (DynamicObject row : QueryServiceHelper.query("cad_matdefsubelement", "material,element,subelement",
                new QFilter[]{filter})) {
            // If a material has several rows, only the first one returned is kept. The query has
            // no sort, so which row that is can vary.
            result.putIfAbsent(row.getLong("material"), new Long[]{row.getLong("element"), row.getLong("subelement")});
        }
        return result;
    }
}
