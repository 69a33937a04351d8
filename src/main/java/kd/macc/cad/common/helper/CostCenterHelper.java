/*
 * Builds the filter for the cost centers of one accounting org. Each optional condition is added
 * only when its argument is non-empty, so callers pass null for any condition they do not need.
 */
package kd.macc.cad.common.helper;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 成本中心 (bos_costcenter).
 */
public class CostCenterHelper {

    /**
     * Filter on the cost centers of an accounting org, narrowed by org duty (e.g. 4 basic
     * production), by ids and by profit center when these are given.
     */
    public static QFilter getCostCenterFilter(long orgId, Long orgDuty, Collection<Long> costCenterIds,
            Long profitCenterId) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (!CadEmptyUtils.isEmpty(orgDuty)) {
            filter.and("orgduty", "=", orgDuty);
        }
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and("id", "in", costCenterIds);
        }
        if (!CadEmptyUtils.isEmpty(profitCenterId)) {
            filter.and("profitcenter", "=", profitCenterId);
        }
        return filter;
    }
}
