/*
 * Looks up end dates of accounting periods in bd_period with one query for the whole id set and
 * returns them keyed by period id.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 会计期间 (bd_period).
 */
public class PeriodHelper {

    /**
     * Maps each given period to its end date; periods that are not found are left out.
     */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        Map<Long, Date> endDates = new HashMap<>(16);
        // Null or empty ids return the empty map without querying, so callers always get a mutable
        // map back.
        if (CadEmptyUtils.isEmpty(periodIds)) {
            return endDates;
        }
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,enddate",
                new QFilter("id", "in", periodIds).toArray())) {
            endDates.put(period.getLong("id"), period.getDate("enddate"));
        }
        return endDates;
    }
}
