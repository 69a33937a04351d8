package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.GroupCostHelper;

public class MfgfeeAllocHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);
    private static Boolean saveCalcReport = Boolean.FALSE;

    /**
     * Dispatches on appId. Any value other than "aca" or "sca", including null, takes the eca
     * path, which ignores the cost account, drivers, plan flags and group setting. Calling equals
     * on the literal keeps a null appId from throwing.
     */
    public DataSet getStdValueNotDiy(Long orgId, Long costaccountId, Long periodId, String appId, Set<Long> costDriverIds,
                                     boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {
        if ("aca".equals(appId)) {
            return getAcaStdValueTypeOne(orgId, costaccountId, periodId, costDriverIds, groupCostaccountType);
        } else if ("sca".equals(appId)) {
            return getScaStdValueTypeOne(orgId, costaccountId, periodId, costDriverIds, planData, planschemeId, groupCostaccountType);
        } else {
            return getEcaStdValueTypeOne(orgId, periodId);
        }
    }

    private DataSet getEcaStdValueTypeOne(Long orgId, Long periodId) {
        String appId = "eca";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        // Only bills with billstatus "C" belonging to this app are read; the same filter is shared
        // by every query below.
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);

        // The eca path reads resource use without a driver filter, with cost account 0, no plan
        // data and plan scheme 0.
        DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, null, 0L, periodId, false, 0L);
        // eca rows get unit 0 so their columns match the sca result shape.
        resource = resource.select("costdriver,org,manuorg,costcenter,value,0 as unit");
        return resource;
    }

    private DataSet getScaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds,
                                          boolean planData, Long planschemeId) {

        String appId = "sca";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        QFilter datefilter = getDatefilter(periodId);


        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);

        // This switch decides between two modes. The new mode adds only the requested drivers to
        // resource use; the legacy mode adds every driver.
        boolean isNewAllocType = isNewAllocType();
        if (isNewAllocType) {
            DataSet resource = getResourceUse(appId, orgfilter, bookDateFilter, basefilter,
                    new ArrayList<Long>(costDriverIds), costaccountId, periodId, planData, planschemeId);
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");

            DataSet allDs = null;

            DataSet allHour = null;

            // Only resource-use rows are returned when no drivers are requested. costDriverIds
            // must still be non-null here, because the ArrayList copy passed to getResourceUse is
            // built before this check.
            if (CadEmptyUtils.isEmpty(costDriverIds)) {
                return resource;
            }

            // Collect only the data sets of the requested cost drivers
            for (Long costDriverId : costDriverIds) {

                // Ids are matched as decimal strings of the Long. An id not listed falls to
                // default and adds no rows. Since costDriverIds is a Set, each case contributes at
                // most once.
                switch (String.valueOf(costDriverId)) {

                    case "844089614712364032":
                        DataSet finishInput = this.getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, finishInput);
                        break;
                    case "1620330732428060672":
                        DataSet reworkFinishInput = this.getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, reworkFinishInput);
                        break;
                    case "844089614712364033":
                        DataSet outFinishInput = this.getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, outFinishInput);
                        break;
                    case "844090490004888583":
                        DataSet assistFinishInput = this.getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, assistFinishInput);
                        break;
                    case "844090490004888585":
                        DataSet reWoAssistFinishInput = this.getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, reWoAssistFinishInput);
                        break;
                    case "844090490004888584":
                        DataSet outAssistFinishInput = this.getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, outAssistFinishInput);
                        break;
                    case "844089929922698240":
                        // Planned output and on-product are filtered on accountorg with
                        // datefilter. The finished-input family uses org with bookDateFilter
                        // instead.
                        DataSet plannedOutput = this.getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, plannedOutput);
                        break;
                    case "1919774047680688128":
                        // Manufacturing stock uses the org filter but datefilter, not
                        // bookDateFilter.
                        DataSet mfgStock = this.getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, mfgStock);
                        break;
                    case "844090213742861312":
                        DataSet onProduct = this.getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, onProduct);
                        break;
                    case "1028144987130497024":
                        // allHour is loaded at most once per call and shared by the five hour
                        // drivers. Each of them only filters and groups it, so it must not be
                        // re-queried per driver.
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
                        }
                        DataSet machineHour = this.getMachineHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, machineHour);
                        break;
                    case "1028146107680647168":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
                        }
                        DataSet humanHour = this.getHumanHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, humanHour);
                        break;
                    case "1028146107680647169":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
                        }
                        DataSet outHumanHour = this.getOutHumanHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, outHumanHour);
                        break;
                    case "1028146107680647170":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
                        }
                        DataSet actualHour = this.getActualHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, actualHour);
                        break;
                    case "1028146107680647171":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
                        }
                        DataSet outActualHour = this.getOutActualHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, outActualHour);
                        break;
                    default:
                        break;

                }

            }

            // allDs stays null when no requested driver matches a case. The per-driver sets carry
            // no unit column, so unit is added as the constant "0" before the union. This lines
            // their columns up with resource's costdriver,org,manuorg,costcenter,value,unit.
            if (allDs != null) {
                allDs = allDs.addField("0", "unit");

                resource = resource.union(allDs);
            }
            return resource;

        } else {
            // Legacy mode builds every driver's data set whatever costDriverIds holds. Resource
            // use is read with no driver list, no plan data and plan scheme 0.
            DataSet finishInput = this.getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet outFinishInput = this.getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet assistFinishInput = this.getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet reWoAssistFinishInput = this.getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet outAssistFinishInput = this.getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

            List<DataSet> unionList = new ArrayList(10);
            addDataSet(unionList, outFinishInput);
            addDataSet(unionList, assistFinishInput);
            addDataSet(unionList, reWoAssistFinishInput);
            addDataSet(unionList, outAssistFinishInput);
            finishInput = finishInput.union(unionList.toArray(new DataSet[] {}));

            DataSet plannedOutput = this.getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
            DataSet mftStock = this.getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
            DataSet onProduct = this.getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
            DataSet allHour = this.getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
            DataSet machineHour = this.getMachineHourOnCostCenter(allHour, appId);
            DataSet humanHour = this.getHumanHourOnCostCenter(allHour, appId);
            DataSet outHumanHour = this.getOutHumanHourOnCostCenter(allHour, appId);
            // Out-sourced human hours are merged into the human-hour set, and out-sourced actual
            // hours into the actual-hour set below. Both are then passed on as one set each.
            humanHour = humanHour.union(outHumanHour);
            DataSet actualHour = this.getActualHourOnCostCenter(allHour, appId);
            DataSet outActualHour = this.getOutActualHourOnCostCenter(allHour, appId);
            actualHour = actualHour.union(outActualHour);
            DataSet reworkFinishInput = this.getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet resource = getResourceUse(appId, orgfilter, bookDateFilter, basefilter, null, costaccountId, periodId, false, 0L);
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");

            List<DataSet> inputList = new ArrayList(10);
            addDataSet(inputList, reworkFinishInput);
            addDataSet(inputList, plannedOutput);
            addDataSet(inputList, mftStock);
            addDataSet(inputList, onProduct);
            addDataSet(inputList, machineHour);
            addDataSet(inputList, humanHour);
            addDataSet(inputList, actualHour);
            // unit is added only to the union of the non-resource sets. resource already has its
            // own unit column and is appended afterwards, so this order keeps the column counts
            // equal.
            finishInput = finishInput.union(inputList.toArray(new DataSet[]{})).addField("0", "unit");


            finishInput = finishInput.union(resource);

            return finishInput;
        }


    }

    /**
     * Group-cost-account variant. Each bill type gets its own organisation filter from
     * GroupCostHelper, and groupCostaccountType must be non-null because t1 and t2 are read
     * directly. Unlike the overload above, the hour sets here use the resource-use filter, not the
     * finished-input one.
     */
    private DataSet getScaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds,
                                          boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {

        String appId = "sca";

        // Organisation filters depend on the group cost account setting of each bill type
        QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_factnedoutputbill",
                groupCostaccountType.t1, groupCostaccountType.t2);

        // Resource use and the hour sets share this filter. Finished-input and stock sets use the
        // factnedoutputbill filter above.
        QFilter resourceUseOrgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "sca_resourceuse",
                groupCostaccountType.t1, groupCostaccountType.t2);

        // Planned output and on-product use the plannedoutputbill filter.
        QFilter accorgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_plannedoutputbill",
                groupCostaccountType.t1, groupCostaccountType.t2);

        QFilter datefilter = getDatefilter(periodId);


        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);

        boolean isNewAllocType = isNewAllocType();
        if (isNewAllocType) {
            DataSet resource = getResourceUse(appId, resourceUseOrgfilter, bookDateFilter, basefilter,
                    new ArrayList<Long>(costDriverIds), costaccountId, periodId, planData, planschemeId);
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");

            DataSet allDs = null;

            DataSet allHour = null;

            if (CadEmptyUtils.isEmpty(costDriverIds)) {
                return resource;
            }

            // Collect only the data sets of the requested cost drivers
            for (Long costDriverId : costDriverIds) {

                switch (String.valueOf(costDriverId)) {

                    case "844089614712364032":
                        DataSet finishInput = this.getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

                        allDs = unionDs(allDs, finishInput);
                        break;
                    case "1620330732428060672":
                        DataSet reworkFinishInput = this.getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

                        allDs = unionDs(allDs, reworkFinishInput);
                        break;
                    case "844089614712364033":
                        DataSet outFinishInput = this.getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

                        allDs = unionDs(allDs, outFinishInput);
                        break;
                    case "844090490004888583":
                        DataSet assistFinishInput = this.getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

                        allDs = unionDs(allDs, assistFinishInput);
                        break;
                    case "844090490004888585":
                        DataSet reWoAssistFinishInput = this.getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, reWoAssistFinishInput);
                        break;
                    case "844090490004888584":
                        DataSet outAssistFinishInput = this.getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, outAssistFinishInput);
                        break;
                    case "844089929922698240":
                        DataSet plannedOutput = this.getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, plannedOutput);
                        break;
                    case "1919774047680688128":
                        DataSet mfgStock = this.getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, mfgStock);
                        break;
                    case "844090213742861312":
                        DataSet onProduct = this.getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, onProduct);
                        break;
                    case "1028144987130497024":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(resourceUseOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet machineHour = this.getMachineHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, machineHour);
                        break;
                    case "1028146107680647168":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(resourceUseOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet humanHour = this.getHumanHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, humanHour);
                        break;
                    case "1028146107680647169":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(resourceUseOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet outHumanHour = this.getOutHumanHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, outHumanHour);
                        break;
                    case "1028146107680647170":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(resourceUseOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet actualHour = this.getActualHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, actualHour);
                        break;
                    case "1028146107680647171":
                        if (allHour == null) {
                            allHour = this.getAllHourOnCostCenter(resourceUseOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet outActualHour = this.getOutActualHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, outActualHour);
                        break;
                    default:
                        break;

                }

            }

            if (allDs != null) {
                allDs = allDs.addField("0", "unit");

                resource = resource.union(allDs);
            }
            return resource;

        } else {
            DataSet finishInput = this.getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet outFinishInput = this.getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet assistFinishInput = this.getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet reWoAssistFinishInput = this.getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet outAssistFinishInput = this.getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

            List<DataSet> unionList = new ArrayList(10);
            addDataSet(unionList, outFinishInput);
            addDataSet(unionList, assistFinishInput);
            addDataSet(unionList, reWoAssistFinishInput);
            addDataSet(unionList, outAssistFinishInput);
            finishInput = finishInput.union(unionList.toArray(new DataSet[]{}));

            DataSet plannedOutput = this.getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
            DataSet mftStock = this.getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
            DataSet onProduct = this.getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
            DataSet allHour = this.getAllHourOnCostCenter(resourceUseOrgfilter, bookDateFilter, basefilter);
            DataSet machineHour = this.getMachineHourOnCostCenter(allHour, appId);
            DataSet humanHour = this.getHumanHourOnCostCenter(allHour, appId);
            DataSet outHumanHour = this.getOutHumanHourOnCostCenter(allHour, appId);
            humanHour = humanHour.union(outHumanHour);
            DataSet actualHour = this.getActualHourOnCostCenter(allHour, appId);
            DataSet outActualHour = this.getOutActualHourOnCostCenter(allHour, appId);
            actualHour = actualHour.union(outActualHour);
            DataSet reworkFinishInput = this.getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet resource = getResourceUse(appId, resourceUseOrgfilter, bookDateFilter, basefilter, null, costaccountId, periodId, false, 0L);
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");

            List<DataSet> inputList = new ArrayList(10);
            addDataSet(inputList, reworkFinishInput);
            addDataSet(inputList, plannedOutput);
            addDataSet(inputList, mftStock);
            addDataSet(inputList, onProduct);
            addDataSet(inputList, machineHour);
            addDataSet(inputList, humanHour);
            addDataSet(inputList, actualHour);
            // The per-driver sets have no unit column, so unit 0 is added after they are united
            // with finishInput.
            finishInput = finishInput.union(inputList.toArray(new DataSet[]{})).addField("0", "unit");


            // The resource-use rows are appended last. Their unit column comes from the
            // resource-use query rather than the constant 0.
            finishInput = finishInput.union(resource);

            return finishInput;
        }


    }


    // Unions two data sets, either of which may be null
    private static DataSet unionDs(DataSet dataSet1, DataSet dataSet2) {

        // Null is returned only when both inputs are null. Otherwise the non-null side is returned
        // unchanged, so a caller can start from null and accumulate.
        if (dataSet1 == null) {
            return dataSet2;
        }
        if (dataSet2 == null) {
            return dataSet1;
        }

        DataSet result = dataSet1.union(dataSet2);
        return result;

    }

    /**
     * Sums non-outsourced hours per org, manuorg and costcenter and tags them with the app's
     * actual-hour driver. For example, rows of 3 and 5 hours for one cost center become one row
     * with value 8.
     */
    private DataSet getActualHourOnCostCenter(DataSet allHour, String appId) {
        DataSet actualHour = allHour.filter("isoutsource = false");

        actualHour = actualHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();

        // Any appId other than sca gets the ACA driver constant.
        if (isSCA(appId)) {
            actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");
        } else {
            actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");
        }
        return actualHour;
    }

    /**
     * Counterpart of the actual-hour set that keeps only outsourced rows, grouped the same way.
     */
    private DataSet getOutActualHourOnCostCenter(DataSet allHour, String appId) {
        DataSet outActualHour = allHour.filter("isoutsource = true");
        outActualHour = outActualHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();

        if (isSCA(appId)) {
            // The sca and aca outsourced-hour driver constants differ, so the same hours land
            // under a different costdriver per app.
            outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");

        } else {
            outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");

        }
        return outActualHour;
    }

}
