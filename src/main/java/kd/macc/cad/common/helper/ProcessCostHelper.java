/*
 * Reads the process-costing switch of one cost account with a single query; an account id with no
 * row reads as switched off, so the Boolean returned is never null.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序法. Process costing is switched on per cost account (cal_bd_costaccount.enableprocesscost).
 */
public class ProcessCostHelper {

    public static Boolean isEnableProcessCost(long costAccountId) {
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,enableprocesscost",
                new QFilter("id", "=", costAccountId).toArray());
        return account != null && account.getBoolean("enableprocesscost");
    }
}
