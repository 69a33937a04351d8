/*
 * Loads the price dimension settings of materials under one cost type as full objects, including
 * their entry rows, and indexes them by material.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class MatDimensionHelper {

    /**
     * 物料在成本类型下的取价维度设置（cad_matdimension）：物料 -> 设置对象。设置对象的 dimension 形如
     * "[matvers,assist]"，分录 entryentity 的 field 为额外参与计算键的字段。
     */
    public static Map<Long, DynamicObject> getDimensionByMatIds(Long costTypeId, Set<Long> materialIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // An empty material set gives an empty map without loading.
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return result;
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("material", "in", materialIds);
        for (DynamicObject dimension : BusinessDataServiceHelper.load("cad_matdimension",
                "material,dimension,entryentity.field", new QFilter[]{filter})) {
            // If one material has several settings under the cost type, only the first one loaded
            // is kept.
            result.putIfAbsent(dimension.getLong("material"), dimension);
        }
        return result;
    }
}
