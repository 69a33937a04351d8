/*
 * Resolves cost types. It loads a cost type by id, maps simulation cost types to the accounting
 * cost types whose costtypeentry lists them, and finds the accounting cost type in effect for an
 * org, an account or a plant from cal_bd_costtypeorg. The org lookups sort by effectdate
 * descending and keep the first row, so the most recently effective record wins.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 成本类型：模拟成本类型（卷算用）挂在核算成本类型（type 为 "0"）的分录 costtypeentry 上；
 * 核算成本类型与组织、账簿、工厂的对应关系在 cal_bd_costtypeorg 中。
 */
public class CostTypeHelper {

    /**
     * 加载成本类型（含 fields 指定的属性），不存在时为 null。
     */
    public static DynamicObject getCostType(Long costTypeId, String fields) {
        // A null or missing id gives null without loading; with null fields the whole object is
        // loaded from the cache.
        if (CadEmptyUtils.isEmpty(costTypeId) || !QueryServiceHelper.exists("cad_costtype", costTypeId)) {
            return null;
        }
        return fields == null ? BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype")
                : BusinessDataServiceHelper.loadSingleFromCache(costTypeId, "cad_costtype", fields);
    }

    /**
     * 模拟成本类型对应的核算成本类型。
     */
    public static List<Long> getHsCostByMn(Long mnCostTypeId) {
        // keyByHs true keys the map by the accounting type, so the list holds each distinct
        // enabled accounting type that lists this simulation type, in id order.
        return new ArrayList<>(getMnHsCostMapByMn(Collections.singletonList(mnCostTypeId), true).values());
    }

    /**
     * 模拟成本类型 -> 核算成本类型（一个模拟成本类型取第一个核算成本类型）。
     */
    public static Map<Long, Long> getMnHsCostMapByMn(List<Long> mnCostTypeIds) {
        return getMnHsCostMapByMn(mnCostTypeIds, false);
    }

    private static Map<Long, Long> getMnHsCostMapByMn(List<Long> mnCostTypeIds, boolean keyByHs) {
        Map<Long, Long> result = new LinkedHashMap<>(16);
        if (CadEmptyUtils.isEmpty(mnCostTypeIds)) {
            return result;
        }
        QFilter filter = new QFilter("costtypeentry.costtype", "in", mnCostTypeIds);
        // Rows are sorted by id, so when one simulation type sits under several enabled accounting
        // types, putIfAbsent keeps the one with the smallest id.
        filter.and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype.id mn",
                new QFilter[]{filter}, "id")) {
            long hs = row.getLong("id");
            result.putIfAbsent(keyByHs ? hs : row.getLong("mn"), hs);
        }
        return result;
    }

    /**
     * 生产组织 -> 该组织当前生效的核算成本类型（核算组织 orgId 下，cal_bd_costtypeorg 中最近生效的一条）。
     */
    public static Map<Long, Long> getHsCostTypeByOrg(long orgId, Set<Long> productOrgs) {
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("storageorgunit", "in", productOrgs);
        filter.and("bizstatus", "=", "1");
        filter.and("costtype.type", "=", "0");
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "storageorgunit,costtype",
                new QFilter[]{filter}, "effectdate desc")) {
            result.putIfAbsent(row.getLong("storageorgunit"), row.getLong("costtype"));
        }
        return result;
    }

    /**
     * 核算组织 + 成本账簿（+ 工厂，为空表示不分工厂）对应的核算成本类型，取最近生效的一条；没有时为 null。
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(long costAccountId, long orgId, Long manuOrgId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("bizstatus", "=", "1");
        if (manuOrgId != null) {
            filter.and("storageorgunit", "=", manuOrgId);
        }
        List<DynamicObject> rows = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype",
                new QFilter[]{filter}, "effectdate desc");
        return rows.isEmpty() ? null : rows.get(0).getLong("costtype");
    }

    /**
     * 成本类型的核算组织（成本类型的创建组织）。
     */
    public static List<Long> getOrgByCostType(Long costTypeId) {
        List<Long> orgIds = new ArrayList<>(1);
        // The single org found is wrapped in a list; an empty result gives an empty list.
        Long org = OrgHelper.getCalcOrgByCostType(costTypeId, null, null);
        if (!CadEmptyUtils.isEmpty(org)) {
            orgIds.add(org);
        }
        return orgIds;
    }
}
