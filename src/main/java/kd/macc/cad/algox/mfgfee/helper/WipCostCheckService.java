/*
 * Queries the WIP check rows of one org, cost account and period, optionally narrowed to one
 * manufacturing org and a set of cost objects. It returns the rows as a DataSet, which stays open
 * for the caller to read. Each optional filter is added only when its argument is non-empty.
 */
package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 在产品成本检查. Reads the end-of-period work in process per cost object from the WIP check rows
 * (aca_wipcostcheck), the source the allocation names for its END_IN_PRODUCE driver.
 */
public class WipCostCheckService {

    private static final String ENTITY_WIPCOSTCHECK = "aca_wipcostcheck";

    /**
     * Returns org, manuorg, costcenter, costobject, material and endproducting (期末在产数量) of
     * the org, cost account and period. manuOrgId 0 takes every manufacturing org; an empty
     * costObjectIds takes every cost object.
     */
    public DataSet loadWipCostCheckDataSet(Long orgId, long manuOrgId, Long costAccountId, Set<Long> costObjectIds,
            Long periodId) {
        // The capacity of 5 covers the three fixed filters plus the two optional ones.
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(new QFilter("period", "=", periodId));
        // manuOrgId is a primitive, so it cannot be null, and 0 is the "no filter" value here.
        if (manuOrgId != 0L) {
            filters.add(new QFilter("manuorg", "=", manuOrgId));
        }
        // A null set and an empty set both skip this filter and return every cost object, so a
        // caller whose set was filtered down to nothing gets all rows back.
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            filters.add(new QFilter("costobject", "in", costObjectIds));
        }
        // The null order-by leaves row order unspecified.
        return QueryServiceHelper.queryDataSet("WipCostCheckService.loadWipCostCheckDataSet", ENTITY_WIPCOSTCHECK,
                "org,manuorg,costcenter,costobject,material,endproducting", filters.toArray(new QFilter[0]), null);
    }
}
