/*
 * Finds the product groups used by the standard cost roll-up and returns their entries as a
 * DataSet. The cost-type overload turns the cost type into its orgs through CostTypeHelper, fixes
 * the group type and calls the general method. That method queries twice: first the ids of the
 * groups whose header passes the filters and whose entries hold one of the materials, then every
 * entry row of those ids.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主联副产品组（cad_productintogroup，卷算用的组类型为 "1"）。
 */
public class ProductGroupHelper {

    private static final String STD_CALC_GROUP_TYPE = "1";

    /**
     * 成本类型核算组织下，在 date 有效、含这些物料的产品组明细。
     */
    public static DataSet getStdCalcPrdGroupDataSet(Long costTypeId, Set<Long> materialIds, Date date) {
        return getStdCalcPrdGroupDataSet(new HashSet<>(CostTypeHelper.getOrgByCostType(costTypeId)), materialIds,
                STD_CALC_GROUP_TYPE, date);
    }

    /**
     * 组织 orgIds 下、类型为 groupType、已审核启用且在 date 有效（生效日期<=date<失效日期）、且分录含这些物料之一的产品组的全部明细。列：
     * prdgroupid, calorg, manuorg（0 表示不限）, probill（0 表示不限订单）, material, auxpty, weight, element,
     * subelement, allocweight, producttype（C 主产品，A/B 联副产品）, alloctype。
     */
    public static DataSet getStdCalcPrdGroupDataSet(Set<Long> orgIds, Set<Long> materialIds, String groupType,
                                                    Date date) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("grouptype", "=", groupType);
        filter.and("effectdate", "<=", date);
        filter.and("expdate", ">", date);
        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("entryentity.material", "in", materialIds);
        Set<Long> groupIds = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cad_productintogroup", "id", new QFilter[]{filter})) {
            groupIds.add(row.getLong("id"));
        }
        // Filtering this second query by id alone returns all entries of a matching group, so a
        // co- or by-product whose material is not in materialIds still comes back with the entry
        // that matched.
        return QueryServiceHelper.queryDataSet(ProductGroupHelper.class.getName(), "cad_productintogroup",
                "id prdgroupid,org calorg,manuorg,probill,entryentity.material material,entryentity.auxpty auxpty,"
                        + "entryentity.weight weight,entryentity.element element,entryentity.subelement subelement,"
                        + "entryentity.allocweight allocweight,entryentity.producttype producttype,"
                        + "entryentity.alloctype alloctype",
                new QFilter[]{new QFilter("id", "in", groupIds)}, null);
    }
}
