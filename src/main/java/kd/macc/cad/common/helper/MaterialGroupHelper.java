/*
 * Collects the ids of materials classified under the given material groups. The selected group ids
 * are gathered first. Unless onlySelf is set, a longnumber filter from FormulaUtil adds their
 * subgroups, limited to the classification standard when one is given. bd_materialgroupdetail then
 * maps all these groups to materials.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.FormulaUtil;

public class MaterialGroupHelper {

    /**
     * 物料分类标准 matGroupStd 下，归在这些分类（onlySelf 为 false 时含其下级分类）中的物料。
     */
    public static Set<Long> getClassifiedMaterialId(List<DynamicObject> matGroups, boolean onlySelf,
                                                    DynamicObject matGroupStd) {
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject matGroup : matGroups) {
            groupIds.add(matGroup.getLong("id"));
        }
        if (!onlySelf) {
            DynamicObjectCollection groups = new DynamicObjectCollection();
            groups.addAll(matGroups);
            // The groups are copied into a new collection because getGroupFilter takes a
            // DynamicObjectCollection.
            QFilter filter = FormulaUtil.getGroupFilter(groups, true, "longnumber");
            if (matGroupStd != null) {
                filter = new QFilter("standard", "=", matGroupStd.getPkValue()).and(filter);
            }
            for (DynamicObject row : QueryServiceHelper.query("bd_materialgroup", "id", new QFilter[]{filter})) {
                groupIds.add(row.getLong("id"));
            }
        }
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bd_materialgroupdetail", "material",
                new QFilter[]{new QFilter("group", "in", groupIds)})) {
            materialIds.add(row.getLong("material"));
        }
        return materialIds;
    }
}
