package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class MfgfeeAllocHelper {

    /**
     * Builds one row per cost object and process entry from resource-use bills for the given
     * process driver. The value column holds the qualified quantity, the junk quantity or the
     * converted hours, and the driver id is stamped into costdriver.
     */
    public static DataSet getResourceProQty(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,Long costDriverId ) {
        List<QFilter> filters = new ArrayList(10);
        String algoKey = "MfgfeeAllocHelper.getResourceProQty";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        DataSet allHour = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse", "srcbillid,resource,org,entryentity.costobject costobject,entryentity.costobject.material material,processentryid,processentryid.oproperation oproperation,processentryid.workstation workstation,processentryid.oprdescription oprdescription,processentryid.costcenter pccostcenter,qualifyqty,junkqty,entryentity.workhour workhour,entryentity.facthour value", filters.toArray(new QFilter[0]), (String)null);
        // workhour 10 rows are multiplied by 60, workhour 8 rows are divided by 60, and all others
        // are left as they are, so the hour sum further down adds values on one scale. For
        // example, value 2 with workhour 10 becomes 120, and value 120 with workhour 8 becomes 2.
        allHour = allHour.select("resource,srcbillid,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,qualifyqty,junkqty,workhour,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value");
        if (CostDriverIdConstant.PRO_QUALIFY_QTY_ACA.equals(costDriverId) || CostDriverIdConstant.PRO_QUALIFY_QTY_SCA.equals(costDriverId)) {
            // qualifyqty is read from the bill header, so it repeats on every entryentity row of
            // the query. Taking max per srcbillid keeps one copy per bill instead of adding it
            // once per entry. Rows from different bills stay separate after srcbillid is dropped
            // in the select.
            allHour = allHour.groupBy(new String[]{"org", "srcbillid", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter"}).max("qualifyqty").finish();
            allHour = allHour.select(costDriverId + " costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,qualifyqty as value");
        } else if (CostDriverIdConstant.PRO_JUNK_QTY_ACA.equals(costDriverId) || CostDriverIdConstant.PRO_JUNK_QTY_SCA.equals(costDriverId)) {
            allHour = allHour.groupBy(new String[]{"org", "srcbillid", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter"}).max("junkqty").finish();
            allHour = allHour.select(costDriverId + " costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,junkqty as value");
        } else if (CostDriverIdConstant.PRO_HOUR_ACA.equals(costDriverId) || CostDriverIdConstant.PRO_HOUR_SCA.equals(costDriverId)) {
            // Hours are entry-level values, so they are summed across all bills and entries.
            // srcbillid is left out of the grouping on purpose.
            allHour = allHour.groupBy(new String[]{"org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter"}).sum("value").finish();
            allHour = allHour.select(costDriverId + " costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,value");
        } else {
            // Any other driver id gives null, so callers must check for null before using the
            // result.
            return null;
        }
        return allHour;
    }

    /**
     * Returns eca cost-object driver values: user-defined entries resolved to cost centers, then
     * merged with resource-use rows for all drivers.
     */
    private DataSet getEcaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId, Tuple2<Boolean, String> groupCostaccountType) {
        String appNum = "eca";
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter orgDiyFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver", (Boolean)groupCostaccountType.t1, (String)groupCostaccountType.t2);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appNum);
        List<QFilter> filters = new ArrayList(10);
        String algoKey = "MfgfeeAllocHelper stdValueDiy()";
        filters.clear();
        filters.add(orgDiyFilter);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
        // Rows whose effectperiod is 0 are left out.
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(getEffectDateFilter(periodId));
        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
        DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver", "costdriver,id,billno,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value", filters.toArray(new QFilter[0]), (String)null);
        // Each user-defined row falls into exactly one of three sets: rows with their own cost
        // center, rows with only a cost center group, and rows with neither. Rows with neither are
        // added back unchanged further down.
        DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
        DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
        DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
        DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
        // The empty costcenter is removed before the join, so costcenter comes only from the
        // group's members. The inner join drops any group row whose group has no members in
        // getCostCenterGroupDs.
        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id").select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        DataSet diyCostDriverDs;
        Map<Long, Set<Long>> driverCenterMap = new HashMap(16);
        // A copy is iterated here so that centerDiyCostDriverDs is still available for the unions
        // below.
        centerDiyCostDriverDs.copy().forEach((s) -> {
            ((Set)driverCenterMap.computeIfAbsent(s.getLong("costdriver"), (p) -> {
                return new HashSet();
            })).add(s.getLong("costcenter"));
        });
        if (!CadEmptyUtils.isEmpty(driverCenterMap)) {
            DataSet allFilterGroupDiyCostDriverDs = null;

            // group rows are kept only for cost centers that have no own entry for the same driver
            for (Map.Entry<Long, Set<Long>> driverCenterEntry : driverCenterMap.entrySet()) {
                DataSet filterGroupDiyCostDriverDs = groupDiyCostDriverDs.filter("costdriver = " + driverCenterEntry.getKey() + " and costcenter not in " + CadUtils.setToSql((Set)driverCenterEntry.getValue()));
                if (allFilterGroupDiyCostDriverDs == null) {
                    allFilterGroupDiyCostDriverDs = filterGroupDiyCostDriverDs;
                    continue;
                }
                allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, filterGroupDiyCostDriverDs);
            }

            if (allFilterGroupDiyCostDriverDs != null) {
                diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, allFilterGroupDiyCostDriverDs);
            } else {
                diyCostDriverDs = centerDiyCostDriverDs;
            }
        } else {
            // No row has its own cost center, so every expanded group row is kept.
            diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
        }

        diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, noCenterDs);
        // Entries with the same bill, driver, cost center and cost object are added together, and
        // costcentergroup is dropped. For example, two entries of 3 and 5 give one row of 8.
        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
        // unit is fixed at 0 for user-defined rows, and billtypenum marks where the rows came
        // from.
        diyCostDriverDs = diyCostDriverDs.addField("0", "unit").addField("'sca_diycostdriver'", "billtypenum");
        DataSet resource = this.getCOResourceUse(appNum, orgDiyFilter, bookDateFilter, baseFilter, (Set<Long>) null, costAccountId, periodId, false, 0L);
        diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, resource);
        return diyCostDriverDs;
    }

    /**
     * Returns sca cost-object driver values for the given driver ids. Each id is resolved from its
     * bill type or from user-defined entries, and the result is merged with resource-use rows.
     */
    private DataSet getScaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        String appNum = "sca";
        // Planned-output and on-product drivers filter by datefilter with accorgfilter, while the
        // other bill-based drivers use bookDateFilter with orgfilter.
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_factnedoutputbill", (Boolean)groupCostaccountType.t1, (String)groupCostaccountType.t2);
        QFilter accorgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_plannedoutputbill", (Boolean)groupCostaccountType.t1, (String)groupCostaccountType.t2);
        QFilter orgDiyFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver", (Boolean)groupCostaccountType.t1, (String)groupCostaccountType.t2);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appNum);
        List<QFilter> filters = new ArrayList(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper stdValueDiy()";
        // Stays null until a case adds rows, and unionDs accumulates the result of every driver.
        DataSet allDs = null;
        DataSet resource = this.getCOResourceUse(appNum, orgDiyFilter, bookDateFilter, basefilter, costDriverIds, costAccountId, periodId, false, 0L);
        // With no driver ids, the resource rows are returned as they come, without the column
        // projection and without the unit column added below.
        if (CadEmptyUtils.isEmpty(costDriverIds)) {
            return resource;
        } else {
            // The columns are fixed to one order so that the resource rows line up with the rows
            // collected in allDs.
            resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,billtypenum");
            DataSet humanAndMachineHour = null;

            for (Long costDriverId : costDriverIds) {
                DataSet noCenterDs;
                DataSet groupDiyCostDriverDs;
                DataSet costCenterGroupDs;
                // The case labels are compared with the decimal string form of the id, so a label
                // must match it exactly. Every id with no label falls into default and is read as
                // a user-defined driver from sca_diycostdriver.
                switch (String.valueOf(costDriverId)) {
                    case "844089614712364032":
                        DataSet finishInput = this.getFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
                        allDs = unionDs(allDs, finishInput);
                        break;
                    case "844089614712364033":
                        DataSet outFinishInput = this.getOutFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
                        allDs = unionDs(allDs, outFinishInput);
                        break;
                    case "844089929922698240":
                        DataSet plannedOutput = this.getPlannedOutputOnCostObject(accorgfilter, datefilter, basefilter, appNum);
                        allDs = unionDs(allDs, plannedOutput);
                        break;
                    case "844090213742861312":
                        DataSet onProduct = this.getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appNum);
                        allDs = unionDs(allDs, onProduct);
                        break;
                    case "844090490004888583":
                        DataSet assistFinishInput = this.getAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
                        allDs = unionDs(allDs, assistFinishInput);
                        break;
                    case "844090490004888584":
                        DataSet outAssistFinishInput = this.getOutAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
                        allDs = unionDs(allDs, outAssistFinishInput);
                        break;
                    case "844090490004888585":
                        DataSet reWorkAssistFinishInput = this.getReWorkAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
                        allDs = unionDs(allDs, reWorkAssistFinishInput);
                        break;
                    case "1028144987130497024":
                        // The hour rows are queried at most once, on the first hour driver met,
                        // and then shared by all five hour cases. Ids that need no hours never run
                        // the query.
                        if (humanAndMachineHour == null) {
                            humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                        }

                        DataSet machineHour = this.getMachineHourOnCostObject(humanAndMachineHour, appNum);
                        allDs = unionDs(allDs, machineHour);
                        break;
                    case "1028146107680647168":
                        if (humanAndMachineHour == null) {
                            humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                        }

                        DataSet humanHour = this.getHumanHourOnCostObject(humanAndMachineHour, appNum);
                        allDs = unionDs(allDs, humanHour);
                        break;
                    case "1028146107680647169":
                        if (humanAndMachineHour == null) {
                            humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                        }

                        DataSet outHumanHour = this.getOutHumanHourOnCostObject(humanAndMachineHour, appNum);
                        allDs = unionDs(allDs, outHumanHour);
                        break;
                    case "1028146107680647170":
                        if (humanAndMachineHour == null) {
                            humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                        }

                        DataSet actualHour = this.getActualHourOnCostObject(humanAndMachineHour, appNum);
                        allDs = unionDs(allDs, actualHour);
                        break;
                    case "1028146107680647171":
                        if (humanAndMachineHour == null) {
                            humanAndMachineHour = this.getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                        }

                        DataSet outActualHour = this.getOutActualHourOnCostObject(humanAndMachineHour, appNum);
                        allDs = unionDs(allDs, outActualHour);
                        break;
                    case "1620330732428060672":
                        DataSet reworkFinishInput = this.getIsreworkFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
                        allDs = unionDs(allDs, reworkFinishInput);
                        break;
                    case "1919774047680688128":
                        DataSet mftStock = this.getMftStockOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
                        allDs = unionDs(allDs, mftStock);
                        break;
                    default:
                        filters.clear();
                        filters.add(orgDiyFilter);
                        filters.add(new QFilter("appnum", "=", appNum));
                        filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
                        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
                        filters.add(new QFilter("effectperiod", "!=", 0L));
                        // This query is limited to one driver, so driverCenterMap below holds at
                        // most that driver as its key.
                        filters.add(new QFilter("costdriver", "=", costDriverId));
                        filters.add(getEffectDateFilter(periodId));
                        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
                        DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver", "id,billno,costdriver,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value", filters.toArray(new QFilter[0]), (String)null);
                        DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
                        noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
                        groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
                        // The cost center group data is queried again for each user-defined driver
                        // id in the loop.
                        costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
                        // The empty costcenter is removed before the join, so costcenter comes
                        // only from the group's members. The inner join drops any group row whose
                        // group has no members in getCostCenterGroupDs.
                        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id").select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
                        DataSet diyCostDriverDs;
                        Map<Long, Set<Long>> driverCenterMap = new HashMap(16);
                        // A copy is iterated here so that centerDiyCostDriverDs is still available
                        // for the unions below.
                        centerDiyCostDriverDs.copy().forEach((s) -> {
                            ((Set)driverCenterMap.computeIfAbsent(s.getLong("costdriver"), (p) -> {
                                return new HashSet();
                            })).add(s.getLong("costcenter"));
                        });
                        if (!CadEmptyUtils.isEmpty(driverCenterMap)) {
                            DataSet allFilterGroupDiyCostDriverDs = null;

                            // group rows are kept only for cost centers that have no own entry for the same driver
                            for (Map.Entry<Long, Set<Long>> driverCenterEntry : driverCenterMap.entrySet()) {
                                DataSet filterGroupDiyCostDriverDs = groupDiyCostDriverDs.filter("costdriver = " + driverCenterEntry.getKey() + " and costcenter not in " + CadUtils.setToSql((Set)driverCenterEntry.getValue()));
                                if (allFilterGroupDiyCostDriverDs == null) {
                                    allFilterGroupDiyCostDriverDs = filterGroupDiyCostDriverDs;
                                    continue;
                                }
                                allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, filterGroupDiyCostDriverDs);
                            }

                            if (allFilterGroupDiyCostDriverDs != null) {
                                diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, allFilterGroupDiyCostDriverDs);
                            } else {
                                diyCostDriverDs = centerDiyCostDriverDs;
                            }
                        } else {
                            // No row has its own cost center, so every expanded group row is kept.
                            diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
                        }

                        diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, noCenterDs);
                        // Entries with the same bill, driver, cost center and cost object are
                        // added together, and costcentergroup is dropped. For example, two entries
                        // of 3 and 5 give one row of 8.
                        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
                        diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
                        allDs = unionDs(allDs, diyCostDriverDs);
                        break;
                }
            }

            // Without any collected rows, the result is the resource rows alone.
            if (allDs != null) {
                resource = DataSetUtils.union(allDs, resource);
            }

            resource = resource.addField("0", "unit");
            return resource;
        }
    }

}
