/*
 * Reads the isprofitcenter flag of one cost account with a single query; an account id with no row
 * counts as not a profit-center account.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心核算. A cost account (cal_bd_costaccount) flagged isprofitcenter keeps fees inside the
 * profit center of the cost center they belong to.
 */
public class ProfitCenterHelper {

    public static boolean isProfitCenterCostAccount(long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,isprofitcenter",
                new QFilter("id", "=", costAccountId).toArray());
        return account != null && account.getBoolean("isprofitcenter");
    }
}
