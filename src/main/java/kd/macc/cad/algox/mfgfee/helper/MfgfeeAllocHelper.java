/*
 * Computes cost-driver quantities and reads allocation standards for manufacturing-overhead
 * allocation, returning them as kd.bos.algo DataSets. Each driver query reads bills through
 * QueryServiceHelper under an organisation filter, a period date filter and a billstatus/appnum
 * base filter. It then sums the values per cost center, cost object or process entry and stamps a
 * costdriver column so that the results can be unioned. Dispatchers pick a builder by the appId
 * string and switch on the text form of each requested driver id, sharing helpers for resource
 * use, hours and joint products. Standard readers expand cost center groups and prefer
 * account-specific rows over general ones, and the static saveCalcReport flag is shared by all
 * instances.
 */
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
import java.util.HashSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.algox.utils.DataSetUtils;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.Map;
import kd.macc.cad.common.utils.CadUtils;
import java.util.Collections;
import java.util.Date;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import com.google.common.collect.Sets;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Instances carry no state of their own; the only field that changes is the static flag below.
 * Instances are therefore created freely, getComplexValueNotDiy even builds a fresh one. Most
 * builders end with a select that fixes the column order, either costdriver, org, manuorg,
 * costcenter, value or the wider cost-object form with id, billno, costobject, material and
 * billtypenum. Later unions are positional, so that order must be kept when a builder is edited.
 */
public class MfgfeeAllocHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);
    /**
     * Static, so one setSaveCalcReport call changes the flag for every instance in the JVM. It
     * starts as FALSE. While it is FALSE, isDisableAllocCalcReport returns false without reading
     * cad_bgparam, so the report parameter only matters after some caller has switched this flag
     * on.
     */
    private static Boolean saveCalcReport = Boolean.FALSE;

    /**
     * Entry point for cost-center values of drivers that are not user-defined. The appId string
     * picks the builder: "aca" and "sca" go to the group-aware builders, which honour
     * costDriverIds, and sca also honours the plan flags. Any other value, null included, falls to
     * the eca builder. That builder ignores costaccountId, costDriverIds, planData, planschemeId
     * and groupCostaccountType.
     */
    public DataSet getStdValueNotDiy(Long orgId, Long costaccountId, Long periodId, String appId, Set<Long> costDriverIds,
                                     boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {
        // The string literal is compared first, so a null appId reaches the final else branch
        // instead of throwing.
        if ("aca".equals(appId)) {
            return getAcaStdValueTypeOne(orgId, costaccountId, periodId, costDriverIds, groupCostaccountType);
        } else if ("sca".equals(appId)) {
            return getScaStdValueTypeOne(orgId, costaccountId, periodId, costDriverIds, planData, planschemeId, groupCostaccountType);
        } else {
            return getEcaStdValueTypeOne(orgId, periodId);
        }
    }

    /**
     * Returns resource-use values only. The org filter is a plain equality on org rather than a
     * group filter. No driver ids are passed, so every link-resource driver of eca is included.
     * The cost account is 0L and plan data is off, so this path never reads cad_planresource.
     */
    private DataSet getEcaStdValueTypeOne(Long orgId, Long periodId) {
        String appId = "eca";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);

        // Passing null ids makes getResourceUse skip its id condition, and passing false for
        // planData selects the actual sca_resourceuse bills within the book dates.
        DataSet resource = getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, null, 0L, periodId, false, 0L);
        // The select reduces the resource rows to the six-column cost-center shape used by the
        // other builders and writes a literal 0 into unit. The rows from getResourceUse already
        // carry unit 0.
        resource = resource.select("costdriver,org,manuorg,costcenter,value,0 as unit");
        return resource;
    }

    /**
     * Overload of the sca builder that filters bills by plain equality on org or accountorg
     * instead of group cost-account filters. Hours and resource use also use the plain org filter
     * here. Apart from that its two paths follow the seven-argument overload below case for case.
     */
    private DataSet getScaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds,
                                          boolean planData, Long planschemeId) {

        String appId = "sca";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        // Planned-output bills are matched on accountorg rather than org;
        // getPlannedOutputOnCostCenter and getOnProductOnCostCenter both read
        // cad_plannedoutputbill, which is why they receive this filter.
        QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
        // bizdate window of the period, used for planned-output and manufacture-stock queries. The
        // bookdate window built next is used for posted finished-output bills and resource use.
        QFilter datefilter = getDatefilter(periodId);


        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);

        // isNewAllocType reads the background parameter newAllocType. When it returns true, only
        // the requested drivers are queried. Otherwise every driver family is queried and unioned
        // whatever costDriverIds holds.
        boolean isNewAllocType = isNewAllocType();
        if (isNewAllocType) {
            DataSet resource = getResourceUse(appId, orgfilter, bookDateFilter, basefilter,
                    new ArrayList<Long>(costDriverIds), costaccountId, periodId, planData, planschemeId);
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");

            DataSet allDs = null;

            DataSet allHour = null;

            // An empty or null id set ends here with resource-use rows only. Because
            // getResourceUse drops its id condition for an empty list, those rows cover every
            // link-resource driver of the app.
            if (CadEmptyUtils.isEmpty(costDriverIds)) {
                return resource;
            }

            // Collect only the data sets of the requested cost drivers
            for (Long costDriverId : costDriverIds) {

                // Each id is turned into its decimal string and compared with the literal case
                // labels. An id without a label adds nothing in this loop; if it is a
                // link-resource driver, its values already came from getResourceUse. Each case
                // folds its aggregate into allDs with unionDs, which tolerates the null start
                // value and a null from getMftStockOnCostCenter.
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
                        // allHour is loaded at most once per call and shared by all five hour
                        // cases. Requesting several hour drivers therefore costs one resource-use
                        // query and one resource query, not one pair per driver.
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

            // allDs is still null when no requested id matched a label; the resource rows are then
            // returned unchanged.
            if (allDs != null) {
                // The quantity aggregates carry five columns and no unit. A constant 0 unit is
                // appended so they line up with the resource rows' costdriver, org, manuorg,
                // costcenter, value, unit before the positional union.
                allDs = allDs.addField("0", "unit");

                resource = resource.union(allDs);
            }
            return resource;

        } else {
            // Full-computation path, taken when newAllocType is not "1". Every quantity and hour
            // family is computed whatever costDriverIds holds, so the result can carry drivers
            // that were not requested.
            DataSet finishInput = this.getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet outFinishInput = this.getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet assistFinishInput = this.getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet reWoAssistFinishInput = this.getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            DataSet outAssistFinishInput = this.getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

            // addDataSet keeps any null aggregate out of the array that is passed to union.
            List<DataSet> unionList = new ArrayList(10);
            addDataSet(unionList, outFinishInput);
            addDataSet(unionList, assistFinishInput);
            addDataSet(unionList, reWoAssistFinishInput);
            addDataSet(unionList, outAssistFinishInput);
            // The four other finish-input variants are folded into finishInput first. That set
            // then acts as the base for the second union below.
            finishInput = finishInput.union(unionList.toArray(new DataSet[] {}));

            DataSet plannedOutput = this.getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
            DataSet mftStock = this.getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
            DataSet onProduct = this.getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
            DataSet allHour = this.getAllHourOnCostCenter(orgfilter, bookDateFilter, basefilter);
            DataSet machineHour = this.getMachineHourOnCostCenter(allHour, appId);
            DataSet humanHour = this.getHumanHourOnCostCenter(allHour, appId);
            DataSet outHumanHour = this.getOutHumanHourOnCostCenter(allHour, appId);
            // Outsourced human hours go into the same list slot as in-house ones. Each keeps its
            // own costdriver value, so this union only merges row sets and never merges rows.
            humanHour = humanHour.union(outHumanHour);
            DataSet actualHour = this.getActualHourOnCostCenter(allHour, appId);
            DataSet outActualHour = this.getOutActualHourOnCostCenter(allHour, appId);
            // Same pairing for actual hours: in-house and outsourced rows stay distinct through
            // their costdriver constants.
            actualHour = actualHour.union(outActualHour);
            DataSet reworkFinishInput = this.getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            // Resource use on this path ignores costDriverIds and the plan flags. It passes null
            // ids and false for planData, so plan data is never read here.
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
            // unit is appended only after all quantity sets are unioned, because none of them has
            // the column. The resource rows already carry unit and are added afterwards.
            finishInput = finishInput.union(inputList.toArray(new DataSet[]{})).addField("0", "unit");


            // Resource rows come last. The select two steps above put their columns in the order
            // costdriver, org, manuorg, costcenter, value, unit, matching finishInput.
            finishInput = finishInput.union(resource);

            return finishInput;
        }


    }

    /**
     * Group-aware sca builder. Each org filter is built for its own entity number because
     * GroupCostHelper receives that number. The overload above shows that planned-output bills are
     * filtered on accountorg rather than org, so the filters are not interchangeable.
     */
    private DataSet getScaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds,
                                          boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {

        String appId = "sca";

        // Organisation filters depend on the group cost account setting of each bill type
        QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_factnedoutputbill",
                groupCostaccountType.t1, groupCostaccountType.t2);

        // Used for the resource-use query and for every hour query, since getAllHourOnCostCenter
        // also reads sca_resourceuse.
        QFilter resourceUseOrgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "sca_resourceuse",
                groupCostaccountType.t1, groupCostaccountType.t2);

        // Planned-output and on-product quantities read cad_plannedoutputbill with this filter and
        // the bizdate window, not the bookdate window used for posted outputs.
        QFilter accorgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_plannedoutputbill",
                groupCostaccountType.t1, groupCostaccountType.t2);

        // bizdate window, passed to the planned-output, on-product and manufacture-stock queries.
        QFilter datefilter = getDatefilter(periodId);


        // bookdate window, passed to finished-output bills, hours and resource use.
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);

        boolean isNewAllocType = isNewAllocType();
        if (isNewAllocType) {
            // planData and planschemeId reach only this call. With planData true, getResourceUse
            // reads cad_planresource for that scheme, account and period. Every quantity driver
            // below still reads actual bills.
            DataSet resource = getResourceUse(appId, resourceUseOrgfilter, bookDateFilter, basefilter,
                    new ArrayList<Long>(costDriverIds), costaccountId, periodId, planData, planschemeId);
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");

            DataSet allDs = null;

            DataSet allHour = null;

            // The check comes after the resource query, so a call with no requested ids still
            // returns the values of every link-resource driver of sca.
            if (CadEmptyUtils.isEmpty(costDriverIds)) {
                return resource;
            }

            // Collect only the data sets of the requested cost drivers
            for (Long costDriverId : costDriverIds) {

                // Hour cases pass resourceUseOrgfilter, posted-output cases pass orgfilter, and
                // planned-output cases pass accorgfilter. Each filter belongs to the entity its
                // helper reads, so a case that switches helper must also switch filter.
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
                        // Planned output pairs accorgfilter with the bizdate window, while
                        // posted-output cases pair orgfilter with bookDateFilter.
                        DataSet plannedOutput = this.getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, plannedOutput);
                        break;
                    case "1919774047680688128":
                        // The manufacture-stock helper receives the bizdate window in its
                        // bookDateFilter parameter.
                        DataSet mfgStock = this.getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, mfgStock);
                        break;
                    case "844090213742861312":
                        DataSet onProduct = this.getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, onProduct);
                        break;
                    case "1028144987130497024":
                        if (allHour == null) {
                            // Cached exactly as in the other builder, but loaded through the
                            // resource-use filter rather than the finished-output one.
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

            // allDs stays null when no requested id matched a case label, and the resource rows
            // are then returned alone.
            if (allDs != null) {
                // Same unit padding as in the other overload, so both sca builders return the same
                // column layout.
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
            // Hours on the full-computation path also use resourceUseOrgfilter, so hour totals
            // follow the resource-use org rule on both paths.
            DataSet allHour = this.getAllHourOnCostCenter(resourceUseOrgfilter, bookDateFilter, basefilter);
            DataSet machineHour = this.getMachineHourOnCostCenter(allHour, appId);
            DataSet humanHour = this.getHumanHourOnCostCenter(allHour, appId);
            DataSet outHumanHour = this.getOutHumanHourOnCostCenter(allHour, appId);
            humanHour = humanHour.union(outHumanHour);
            DataSet actualHour = this.getActualHourOnCostCenter(allHour, appId);
            DataSet outActualHour = this.getOutActualHourOnCostCenter(allHour, appId);
            actualHour = actualHour.union(outActualHour);
            DataSet reworkFinishInput = this.getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            // Null ids and false for planData here as well: on this path plan data is ignored even
            // when the caller asked for it.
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
            // The union result has the five quantity columns; unit is added once for all of them
            // before the resource rows are appended.
            finishInput = finishInput.union(inputList.toArray(new DataSet[]{})).addField("0", "unit");


            finishInput = finishInput.union(resource);

            return finishInput;
        }


    }


    // Unions two data sets, either of which may be null
    private static DataSet unionDs(DataSet dataSet1, DataSet dataSet2) {

        // Null-tolerant fold step: unionDs(null, a) returns a, unionDs(a, null) returns a, and
        // unionDs(null, null) returns null. Builders that start from a null accumulator must
        // therefore still check for null before using the result.
        if (dataSet1 == null) {
            return dataSet2;
        }
        if (dataSet2 == null) {
            return dataSet1;
        }

        DataSet result = dataSet1.union(dataSet2);
        return result;

    }

    private DataSet getActualHourOnCostCenter(DataSet allHour, String appId) {
        // Rows are split only by the cost object's isoutsource flag, with no resource-type test.
        // Actual hours therefore include machine and human resources alike, and the outsourced
        // counterpart below takes the complementary rows.
        DataSet actualHour = allHour.filter("isoutsource = false");

        // Grouping drops resource, workhour and resType, leaving one summed value per org, manuorg
        // and costcenter.
        actualHour = actualHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();

        // isSCA is an exact string comparison with "sca", so "aca", "eca" and null all take the
        // ACA constant.
        if (isSCA(appId)) {
            actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");
        } else {
            actualHour = actualHour.select(CommonConstant.ACTUAL_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");
        }
        return actualHour;
    }

    private DataSet getOutActualHourOnCostCenter(DataSet allHour, String appId) {
        // Complement of the in-house actual split: only rows of outsourced cost objects, whatever
        // their resType.
        DataSet outActualHour = allHour.filter("isoutsource = true");
        outActualHour = outActualHour.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();

        if (isSCA(appId)) {
            outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_SCA + " as costdriver,org,manuorg,costcenter,value");

        } else {
            outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_ACA + " as costdriver,org,manuorg,costcenter,value");

        }
        return outActualHour;
    }
	/**
	 * 获取合计工时，有些工效既是机器工时又是人工工时，所以人工工时和机器工时都需要
	 * @param bookDateFilter
	 * @param basefilter
	 * @return 合计工时
	 */
	private DataSet getAllHourOnCostCenter(QFilter orgFilter, QFilter bookDateFilter, QFilter basefilter) {
		// Returns one row per resource-use entry with its hour value normalised and the resource's
		// item class attached as resType. The hour splitters filter this shared set, so it must
		// keep the isoutsource and resType columns.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getAllHourOnCostCenter";
		// 核算组织权限
		filters.add(orgFilter);
		// 单据过账日期
		filters.add(bookDateFilter);
		// 公共的过滤过滤条件
		filters.add(basefilter);
		// 组织/细类型 编码和名称，数量
		DataSet allHour = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
				"resource,org,manuorg,costcenter,entryentity.workhour as workhour,"
				+ "entryentity.costobject.isoutsource isoutsource, entryentity.facthour as value",
				filters.toArray(new QFilter[0]), null);
		// Hour normalisation: when workhour is 10 the value is multiplied by 60, when it is 8 the
		// value is divided by 60, and any other code keeps the value. Example: facthour 1.5 with
		// workhour 10 becomes 90, and 120 with workhour 8 becomes 2.
		allHour = allHour.select("resource,org,manuorg,costcenter,workhour,isoutsource,case when workhour=10"
				+ " then value*60 when workhour=8 then value/60 else value end value");
		// 资源工时依据工效的资源项目，来判断工时是机器工时还是人工工时
		QFilter status = new QFilter("status", "=", "C");
		// Only the first resources entry (seq 1) of a status C resource is read. Each resource
		// therefore contributes one resType, and the join below does not multiply hour rows.
		QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
		DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_resources",
				"id,resourcesentryentity.itemclasstype AS resType",
				new QFilter[] {status,seq}, null);
		// Inner join: hour rows whose resource has no status C record with a first entry are
		// dropped and count toward no hour driver.
		allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id")
				.select(allHour.getRowMeta().getFieldNames(), new String[]{"resType"}).finish();
		return allHour;
	}
	/**
	 * 按照作业成本中心汇总机器工时
	 * @param allHour 合计工时
	 * @param appId 作业应用标识
	 * @return 机器工时
	 */
	private DataSet getMachineHourOnCostCenter(DataSet allHour, String appId) {
		// Machine hours combine four resource item classes. Outsourced cost objects are not
		// excluded here, unlike the human-hour split.
		DataSet machineHour = allHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
		machineHour = machineHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return machineHour;
	}
	
	/**
	 * 按照作业成本中心汇总人工工时
	 * @param allHour 合计工时
	 * @param appId 作业应用标识
	 * @return 人工工时
	 */
	private DataSet getHumanHourOnCostCenter(DataSet allHour, String appId) {
		// In-house human hours are manuperson resources on cost objects with isoutsource false.
		// The outsourced splitter uses the same resType with isoutsource true, so the two sets do
		// not overlap.
		DataSet humanHour = allHour.filter("resType = 'mpdm_manuperson' and isoutsource = false");
		humanHour = humanHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return humanHour;
	}
	
	/**
	 * 按照作业成本中心汇总外协人工工时
	 * @param allHour 合计工时
	 * @param appId 作业应用标识
	 * @return 外协人工工时
	 */
	private DataSet getOutHumanHourOnCostCenter(DataSet allHour, String appId) {
		// Same grouping and driver choice as the in-house human split; only the isoutsource test
		// differs.
		DataSet outHumanHour = allHour.filter("resType = 'mpdm_manuperson' and isoutsource = true");
		outHumanHour = outHumanHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			outHumanHour = outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			outHumanHour = outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return outHumanHour;
	}
	
	/**
	 * 按照作业成本中心汇总在产品数量
	 * @param appId 作业应用标识
	 * @return 在产品数量
	 */
	private DataSet getOnProductOnCostCenter(QFilter accorgfilter, QFilter datefilter, QFilter basefilter, String appId) {
		// Sums work-in-progress quantity (wipqty) from planned-output bills, not finished-output
		// bills. The bill's accountorg is reported under the column name org so the rows line up
		// with the other cost-center aggregates.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getOnProductOnCostCenter";
		// 核算组织权限
		filters.add(accorgfilter);
		// 计划日期
		filters.add(datefilter);
		// 公共的过滤过滤条件
		filters.add(basefilter);
		// 成本对象产品类型，成品
		filters.add(new QFilter("costobject.producttype", "=", 'C'));
		logger.info("+++++在产品数量" + filters.toString());
		// 组织/细类型 编码和名称，数量
		DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
				"accountorg as org,manuorg,costcenter,wipqty as value", filters.toArray(new QFilter[0]), null);
		// Summed per accounting org, manuorg and cost center. The per-bill detail kept by
		// getOnProductOnCostObject is not needed here.
		onProduct = onProduct.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// This select has no "as" before the alias, but the column is still named costdriver, as
		// in the sibling aggregates.
		if (isSCA(appId)) {
			onProduct = onProduct.select(CommonConstant.ON_PRODUCT_SCA + " costdriver,org,manuorg,costcenter,value");
		} else {
			onProduct = onProduct.select(CommonConstant.ON_PRODUCT_ACA + " costdriver,org,manuorg,costcenter,value");
		}
		return onProduct;
	}
	
	/**
	 * 按照作业成本中心汇总成品计划数量
	 * @param appId 作业应用标识
	 * @return 成品计划产量
	 */
	private DataSet getPlannedOutputOnCostCenter(QFilter accorgfilter, QFilter datefilter, QFilter basefilter, String appId) {
		// Same entity and filters as the on-product query, but sums the planned qty instead of
		// wipqty.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getPlannedOutputOnCostCenter";
		// 核算组织权限
		filters.add(accorgfilter);
		// 计划日期
		filters.add(datefilter);
		// 公共的过滤过滤条件
		filters.add(basefilter);
		// The log line is written before the producttype filter is added, so it shows three of the
		// four conditions the query uses.
		logger.info("+++++计划生产数量" + filters.toString());
		// 成本对象产品类型，成品
		filters.add(new QFilter("costobject.producttype", "=", 'C'));
		// 组织/细类型 编码和名称，数量
		DataSet plannedOutput = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
				"accountorg as org,manuorg,costcenter,qty as value", filters.toArray(new QFilter[0]), null);
		// One summed planned quantity per accounting org, manuorg and cost center.
		plannedOutput = plannedOutput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return plannedOutput;
	}
	
	/**
	 * Sums the manufacture-stock demand quantities of the production orders behind the cost
	 * objects on finished-output bills, per cost center. Returns null when no order id is found,
	 * so callers must fold the result with unionDs or addDataSet. The cost-center builders pass
	 * the bizdate window in the bookDateFilter parameter.
	 */
	public DataSet getMftStockOnCostCenter(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter, String appNum) {

		List<QFilter> filters = new ArrayList<>(10);
		// 核算组织权限
		filters.add(orgFilter);
		// 单据过账日期
		filters.add(bookDateFilter);
		// 公共的过滤过滤条件
		filters.add(baseFilter);

		// distinct collapses repeated entry rows, so that each cost object and order pair is
		// classified and joined once per cost center.
		DataSet mftStockBillInfo = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_factnedoutputbill",
				"org,manuorg,costcenter,entryentity.costobject.probill as probill,entryentity.costobject costobject,"
				+ "entryentity.costobject.mainproobj mainproobj,entryentity.costobject.isoutsource as isoutsource,"
				+ "entryentity.costobject.sotype sotype",
				filters.toArray(new QFilter[0]), null).distinct();
		// 生产订单入库单
		Set<Long> pomBillIds = new HashSet<>(1024);

		// 委外订单入库单
		Set<Long> omBillIds = new HashSet<>(1024);

		// 预测协同订单入库单
		Set<Long> propBillIds = new HashSet<>(1024);

		// 主成本对象表体id
		Set<Long> mainproobjIds = new HashSet<>(1024);

		// The loop runs over a copy so that mftStockBillInfo can still be selected and joined
		// afterwards. A non-empty mainproobj sends the row to its main cost object; otherwise
		// sotype PPB goes to the prop set, isoutsource true to om, and the rest to pom.
		mftStockBillInfo.copy().forEach(s -> {
			// 主成本对象表体ID
			Long mainproobj = s.getLong("mainproobj");
			if (!kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(mainproobj)) {
				mainproobjIds.add(mainproobj);
			} else {
				// 非联副产品
				if ("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("probill"));
				} else if (s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("probill"));
				} else {
					pomBillIds.add(s.getLong("probill"));
				}
			}
		});
		// Cost objects that point to a main cost object take their order from that main object.
		// The order is classified with the same PPB, outsourced and in-house rule, and the rows
		// are rewritten to carry the main cost object and its probill.
		if (!mainproobjIds.isEmpty()) {
			QFilter cbFilter = new QFilter("id", "in", mainproobjIds);
			// 获取联产品数据
			DataSet cbResultDs = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_costobject",
					"id,probill as mainprobill,isoutsource,sotype", cbFilter.toArray(), null);

			// The same three-way classification, applied to the main cost objects' own probill
			// values.
			cbResultDs.copy().forEach(s -> {
				if ("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("mainprobill"));
				} else if (s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("mainprobill"));
				} else {
					pomBillIds.add(s.getLong("mainprobill"));
				}
			});

			mftStockBillInfo = mftStockBillInfo
					.select("org,manuorg,costcenter,costobject,probill,mainproobj");
			// Left join on mainproobj: rows without a main cost object keep null id and
			// mainprobill and pass through unchanged.
			mftStockBillInfo = mftStockBillInfo.leftJoin(cbResultDs).on("mainproobj", "id")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "probill" },
							new String[] { "id", "mainprobill" })
					.finish();
			// After the left join, id is non-null only for rows that had a main cost object.
			// Example: costobject 7 with probill 70 and mainproobj 5, whose main object has
			// probill 50, becomes costobject 5 with probill 50. A row without mainproobj keeps 7
			// and 70, and distinct then merges rows that now coincide.
			mftStockBillInfo = mftStockBillInfo.select(
					"org,manuorg,costcenter,case when id is not null then id else costobject end costobject,case when id is not null then mainprobill else probill end probill")
					.distinct();
		}

		// Each stock entity is queried only when its id set is non-empty, and results are unioned
		// as they arrive. assemblyDataSet is therefore null only when all three sets are empty.
		DataSet assemblyDataSet = null;
		if (!CadEmptyUtils.isEmpty(pomBillIds)) {
			QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);
			assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock", "pom_mftstock",
					"stockentry.demandqty AS value,orderentryid", new QFilter[] { orderEntryQf }, null);

		}
		// 获取委外订单入库单
		if (!CadEmptyUtils.isEmpty(omBillIds)) {
			QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);
			DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock", "om_mftstock",
					"stockentry.demandqty AS value,orderentryid", new QFilter[] { omOrderEntryQf }, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			} else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}
		}
		// 预测协同入库单
		if (!CadEmptyUtils.isEmpty(propBillIds)) {
			QFilter propOrderEntryQf = new QFilter("orderentryid", "in", propBillIds);
			DataSet propAssemblyDataSet = QueryServiceHelper.queryDataSet("getpropmftStock", "prop_mftstock",
					"stockentry.demandqty AS value,orderentryid", new QFilter[] { propOrderEntryQf }, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = propAssemblyDataSet;
			} else {
				assemblyDataSet = assemblyDataSet.union(propAssemblyDataSet);
			}
		}

		// No order ids at all: the null return tells callers there is no stock quantity to add.
		if (assemblyDataSet == null) {
			return null;
		}

		// Inner join on probill = orderentryid gives one row per cost-center row and stock demand
		// line, with demandqty as value. Cost centers whose orders have no stock lines drop out.
		mftStockBillInfo = mftStockBillInfo.join(assemblyDataSet, JoinType.INNER).on("probill", "orderentryid")
				.select(new String[] { "org", "manuorg", "costcenter" },
						new String[] { "value" })
				.finish();
		// Sums demand quantities per org, manuorg and cost center, so several stock lines or cost
		// objects in one center add up.
		mftStockBillInfo = mftStockBillInfo.groupBy(new String[] { "org", "manuorg", "costcenter" }).sum("value").finish();

		// The constants here come from CostDriverIdConstant, whereas the sibling aggregates use
		// CommonConstant.
		if (isSCA(appNum)) {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_SCA
					+ " costdriver,org,manuorg,costcenter,value");
		} else {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_ACA
					+ " costdriver,org,manuorg,costcenter,value");
		}
		return mftStockBillInfo;
	}
	
	/**
	 * 按照作业成本中心汇总完工入库数量
	 * @param appId 作业应用标识
	 * @return 完工入库数量
	 */
	public DataSet getFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		// Finished quantity per cost center: completeqty of in-house (isoutsource false) finished
		// products (producttype C) on finished-output bills within the filters passed in.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getFinishInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// 非委外产品
		filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
		// 成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("+++++完工入库数量" + filters.toString());
		DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
		// Summed per org, manuorg and cost center; the per-bill detail stays with
		// getFinishInputOnCostObject.
		finishInput = finishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			finishInput = finishInput.select(CommonConstant.FINISH_INPUT_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			finishInput = finishInput.select(CommonConstant.FINISH_INPUT_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return finishInput;
	}
	
	/**
	 * 按照作业成本中心汇总返工完工入库数量
	 * @param appId 作业应用标识
	 * @return 返工完工入库数量
	 */
	public DataSet getIsreworkFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		// The rework filter is isrework true with no isoutsource condition. Outsourced rework
		// therefore counts here and in the outsourced finish-input driver when both drivers are
		// requested.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getIsreworkFinishInputOnCostCenter";
		// 核算组织权限
		filters.add(orgfilter);
		// 单据过账日期
		filters.add(bookDateFilter);
		// 公共的过滤过滤条件
		filters.add(basefilter);
		// 返工（是/否）
		filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
		// 成本对象产品类型，成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("返工完工入库数量（成本中心）查询条件：" + filters.toString());
		DataSet isreworkFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
		// One summed rework quantity per org, manuorg and cost center.
		isreworkFinishInput = isreworkFinishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			isreworkFinishInput = isreworkFinishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			isreworkFinishInput = isreworkFinishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return isreworkFinishInput;
	}
	
	/**
	 * 按照作业成本中心汇总委外完工入库数量
	 * @param appId 作业应用标识
	 * @return 委外完工入库数量
	 */
	public DataSet getOutFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		// Outsourced counterpart of getFinishInputOnCostCenter: same entity and fields, with
		// isoutsource true.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getOutFinishInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// The log line comes before the outsource and product-type filters are added, so it lists
		// only the first three conditions.
		logger.info("+++++委外完工入库数量" + filters.toString());
		// 委外产品
		filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
		// 成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
		outFinishInput = outFinishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			outFinishInput = outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			outFinishInput = outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return outFinishInput;
	}
	
	/**
	 * 按照作业成本中心汇总委外完工入库数量-助计量单位
	 * @param appId 作业应用标识
	 * @return 委外完工入库助计量-单位数量
	 */
	public DataSet getOutAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		// Second-unit quantity for outsourced finished products. Each finished-output row is
		// matched to its source entry on im_mdc_omcmplinbill through sourcebillentry, and that
		// entry's qtyunit2nd becomes value in place of completeqty.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getReWorkAssFinInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// 委外产品
		filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
		// 成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("+++++完工入库数量" + filters.toString());
		DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty,sourcebillentry",
				filters.toArray(new QFilter[0]), null);
		// Ids are collected from a copy so finishInput stays available for the join. The set
		// removes repeats when several rows point at one source entry.
		Set<Long> finishBillEntryIds = new HashSet<>(16);
		for (Row row : finishInput.copy()) {
			finishBillEntryIds.add(row.getLong("sourcebillentry"));
		}
		DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
					new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// Inner join: a finished-output row whose source entry is not an im_mdc_omcmplinbill entry
		// contributes nothing. A source entry referenced by two rows is counted for both.
		DataSet joinData = finishInput.join(finiBillData, JoinType.INNER)
				.on("sourcebillentry", "entryId")
				.select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
				.finish();
		joinData = joinData.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// One constant for every appId: unlike the plain finish-input aggregates, this method has
		// no isSCA switch.
		joinData = joinData.select(CommonConstant.OUT_ASSIST_FINISH_INPUT
				+ " as costdriver,org,manuorg,costcenter,value");
		return joinData;
	}
	
	/**
	 * 按照作业成本中心汇总返工完工助计量入库数量
	 * @param appId 作业应用标识
	 * @return 返工助计量完工入库数量-助计量
	 */
	public DataSet getReWoAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter,
			QFilter basefilter, String appId) {
		// Rework variant: source entries are looked up in three inbound-bill entities, so a rework
		// row can be matched whichever of them it came from.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getReWoAssistFinishInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// 返工产品
		filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
		// 成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("+++++完工入库数量" + filters.toString());
		DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty,sourcebillentry",
				filters.toArray(new QFilter[0]), null);
		// The entry-id set feeds all three lookups below with the same in-condition.
		Set<Long> finishBillEntryIds = new HashSet<>(16);
		for (Row row : finishInput.copy()) {
			finishBillEntryIds.add(row.getLong("sourcebillentry"));
		}
		// 完工入库单
		DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
					new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// 生产入库单
		DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
					new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// 委外入库单
		DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
					new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// The three lookups are unioned before the join, so each sourcebillentry is matched
		// against all three entities in one pass.
		DataSet srcBillData = finiBillData.union(new DataSet[] {prodBillData, outBillData});
		// Inner join keeps the finished-output columns and replaces value with the source entry's
		// second-unit quantity.
		DataSet joinData = finishInput.join(srcBillData, JoinType.INNER)
				.on("sourcebillentry", "entryId")
				.select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
				.finish();
		joinData = joinData.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// As with the outsourced assist driver, a single constant is used whatever the appId.
		joinData = joinData.select(CommonConstant.RE_ASSIST_FINISH_INPUT
				+ " as costdriver,org,manuorg,costcenter,value");
		return joinData;
	}

    /**
     * 完工辅助完工入库数量
     */
    public DataSet getAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter,
        String appId) {
        // In-house variant: isoutsource false, with source entries looked up only in
        // im_mdc_mftmanuinbill and im_productinbill. Outsourced receipts belong to
        // getOutAssistFinishInputOnCostCenter.
        List<QFilter> filters = new ArrayList<QFilter>(10);
        String algoKey = "MfgfeeAllocHelper.getAssistFinishInputOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));
        filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));

        logger.info("+++++完工入库数量" + filters.toString());

        //1.查询完工单
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);

        // Collected from a copy for the same reason as in the other assist helpers: finishInput is
        // joined afterwards.
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        // 2.关联完工入库单和生产入库单，取辅助数量
        DataSet finiBillData =
            QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill", "billentry.id entryId,billentry.qtyunit2nd value",
                new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet prodBillData =
            QueryServiceHelper.queryDataSet(algoKey, "im_productinbill", "billentry.id entryId,billentry.qtyunit2nd value",
                new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);

        // 合并两个单据的数据
        DataSet srcBillData = finiBillData.union(prodBillData);

        // Rows whose source entry is in neither inbound entity drop out of the second-unit total.
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();
        joinData = joinData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        // Same single constant for every appId.
        joinData = joinData.select(CommonConstant.ASSIST_FINISH_INPUT + " as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    /**
     * 期末在产品
     */
    public DataSet getEndInProduceQtyOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        // End-of-period work in progress comes from WipCostCheckService, called with 0L as second
        // argument and null as fourth. Only endproducting is used, summed per cost center.
        WipCostCheckService wipCostCheckService = new WipCostCheckService();
        DataSet endOnProduct = wipCostCheckService.loadWipCostCheckDataSet(orgId, 0L, costaccountId, null, periodId);
        // Grouping keeps org, manuorg and costcenter; the select then renames endproducting to
        // value to fit the cost-center shape.
        endOnProduct = endOnProduct.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("endproducting").finish();
        return endOnProduct
            .select(CommonConstant.END_IN_PRODUCE + " as costdriver,org,manuorg,costcenter,endproducting value");
    }

    /**
     * 约当产量
     */
    public DataSet getEquivalentOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        // Plain equality filters on org, cost account and period, with no group cost-account
        // handling.
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQF = new QFilter("period", "=", periodId);
        // Equivalent-unit totals (totalvalen) are read from entry rows that carry their own cost
        // center. The header costcenter is not used.
        DataSet equivalentData =
            QueryServiceHelper.queryDataSet("", "aca_equivalent",
                "org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
                new QFilter[]{orgQF, costaccountQF, periodQF}, null);
        // Summed per org, manuorg and entry cost center; costobject and material are queried but
        // dropped by the grouping.
        equivalentData = equivalentData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        return equivalentData
            .select(CommonConstant.EQUIVALENT + " as costdriver,org,manuorg,costcenter,value");
    }

    /**
     * Public and static so other helpers can branch the same way. Only the exact lower-case string
     * "sca" returns true.
     */
    public static boolean isSCA(String appId) {
        return "sca".equals(appId);
    }

    /**
     * 获取成本动因在成本中心上的值
     */
    private DataSet getAcaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds,
        Tuple2<Boolean, String> groupCostaccountType) {
        // ACA builder. It differs from the sca builder in its driver labels, in two extra drivers
        // (end-of-period work in progress and equivalent units), and in adding joint and secondary
        // product transfers from getJoinAndSecOnCostObject on both paths.
        String appId = "aca";
        QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,
            "cad_factnedoutputbill", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter accorgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,
            "cad_plannedoutputbill", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        // Resource use and hours read sca_resourceuse through this filter, as in the sca builder.
        QFilter resourceOrgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,
            "sca_resourceuse", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);
        boolean isNewAllocType = isNewAllocType();
        // Same newAllocType switch as the sca builder; the two paths below mirror that builder's
        // two paths.
        if (isNewAllocType) {
            // Resource use never gets plan data in the aca builder: planData false and scheme 0L
            // are fixed.
            DataSet resource = getResourceUse(appId, resourceOrgfilter, bookDateFilter, basefilter,
                new ArrayList<>(costDriverIds), costaccountId, periodId, false, 0L);
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");
            DataSet allDs = null;
            DataSet allHour = null;
            // Empty ids return the resource rows alone, without joint or secondary product
            // transfers.
            if (CadEmptyUtils.isEmpty(costDriverIds)) {
                return resource;
            }
            for (Long costDriverId : costDriverIds) {
                switch (String.valueOf(costDriverId)) {
                    // 完工入库数量
                    case "844089614712364043":
                        DataSet finishInput = getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, finishInput);
                        break;
                    // 委外完工入库数量
                    case "844089614712364044":
                        DataSet outFinishInput =
                            getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, outFinishInput);
                        break;
                    // 完工辅助完工入库数量
                    case "844090490004888583":
                        DataSet assistFinishInput =
                            getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, assistFinishInput);
                        break;
                    // 返工辅助完工数量
                    case "844090490004888585":
                        DataSet reWoAssistFinishInput =
                            getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, reWoAssistFinishInput);
                        break;
                    // 委外辅助完工数量
                    case "844090490004888584":
                        DataSet outAssistFinishInput =
                            getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, outAssistFinishInput);
                        break;
                    // 计划产量
                    case "844089929922698251":
                        DataSet plannedOutput =
                            getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, plannedOutput);
                        break;
                    // This case calls getMftStockOnCostCenter with the bizdate window. It may add
                    // nothing, because that method can return null.
                    case "1919779931978696704":
                        DataSet mftStock = getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, mftStock);
                        break;
                    // 在产品数量
                    case "844090213742861323":
                        DataSet onProduct = getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);
                        allDs = unionDs(allDs, onProduct);
                        break;

                    // 资源动用
                    // 机器
                    case "844090490004888577":
                        if (allHour == null) {
                            allHour = getAllHourOnCostCenter(resourceOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet machineHour = getMachineHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, machineHour);
                        break;
                    // 人工
                    case "844090490004888578":
                        if (allHour == null) {
                            allHour = getAllHourOnCostCenter(resourceOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet humanHour = getHumanHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, humanHour);
                        break;
                    // 委外人工
                    case "844090490004888579":
                        if (allHour == null) {
                            allHour = getAllHourOnCostCenter(resourceOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet outHumanHour = getOutHumanHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, outHumanHour);
                        break;
                    // 实际
                    case "844090490004888580":
                        if (allHour == null) {
                            allHour = getAllHourOnCostCenter(resourceOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet actualHour = getActualHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, actualHour);
                        break;
                    // 委外实际
                    case "844090490004888581":
                        if (allHour == null) {
                            allHour = getAllHourOnCostCenter(resourceOrgfilter, bookDateFilter, basefilter);
                        }
                        DataSet outActualHour = getOutActualHourOnCostCenter(allHour, appId);
                        allDs = unionDs(allDs, outActualHour);
                        break;
                    // Calls the rework helper with appId "aca", so the ACA rework constant becomes
                    // the row's costdriver.
                    case "844090490004888582":
                        DataSet isreworkFinishInput =
                            getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, isreworkFinishInput);
                        break;
                    // 期末在产品
                    case "844090490004888586":
                        // Period work in progress and equivalent units ignore the org filters
                        // built above and receive the raw orgId, costaccountId and periodId.
                        DataSet endOnProduct = getEndInProduceQtyOnCostCenter(orgId, costaccountId, periodId);
                        allDs = unionDs(allDs, endOnProduct);
                        break;
                    // 约当产量
                    case "844090490004888587":
                        DataSet equivalent = getEquivalentOnCostCenter(orgId, costaccountId, periodId);
                        allDs = unionDs(allDs, equivalent);
                        break;
                    default:
                        break;
                }
            }
            // 成本对象的分配数据+次要作业的分配数据
            DataSet joinAndSecOnCostObject = getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter,
                costDriverIds, costaccountId);
            // getJoinAndSecOnCostObject returns rows per bill and cost object, and grouping sums
            // them down to the cost-center shape. It returns null when no requested driver has a
            // source driver, and then nothing is added.
            if (joinAndSecOnCostObject != null) {
                joinAndSecOnCostObject = joinAndSecOnCostObject
                    .groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter"}).sum("value").finish();
                allDs = unionDs(allDs, joinAndSecOnCostObject);
            }
            if (allDs != null) {
                //增加unit字段，后面union时，字段要保持一致
                allDs = allDs.addField("0", "unit");
                resource = resource.union(allDs);
            }
            return resource;
        } else {
            //完工入库数量
            DataSet finishInput = getFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            //委外完工入库数量
            DataSet outFinishInput = getOutFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            //完工辅助完工入库数量
            DataSet assistFinishInput = getAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            //返工辅助完工数量
            DataSet reWoAssistFinishInput =
                getReWoAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            //委外辅助完工数量
            DataSet outAssistFinishInput =
                getOutAssistFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);

            // Full-computation path. Like the sca one it ignores costDriverIds, except in the
            // joint and secondary product step at the end.
            List<DataSet> inputList = new ArrayList<>(10);
            addDataSet(inputList, outFinishInput);
            addDataSet(inputList, assistFinishInput);
            addDataSet(inputList, reWoAssistFinishInput);
            addDataSet(inputList, outAssistFinishInput);

            // Finish-input variants are folded first, in the same way as the sca full path.
            finishInput = finishInput.union(inputList.toArray(new DataSet[0]));

            //计划产量处理
            DataSet plannedOutput = getPlannedOutputOnCostCenter(accorgfilter, datefilter, basefilter, appId);

            DataSet mftStock = getMftStockOnCostCenter(orgfilter, datefilter, basefilter, appId);

            //在产品数量处理
            DataSet onProduct = getOnProductOnCostCenter(accorgfilter, datefilter, basefilter, appId);

            //资源动用
            DataSet allHour = getAllHourOnCostCenter(resourceOrgfilter, bookDateFilter, basefilter);
            //机器
            DataSet machineHour = getMachineHourOnCostCenter(allHour, appId);
            //人工
            DataSet humanHour = getHumanHourOnCostCenter(allHour, appId);
            //委外人工
            DataSet outHumanHour = getOutHumanHourOnCostCenter(allHour, appId);
            // Outsourced human hours share a slot with in-house ones; their rows keep separate
            // costdriver values.
            humanHour = humanHour.union(outHumanHour);

            //实际
            DataSet actualHour = getActualHourOnCostCenter(allHour, appId);
            //委外实际
            DataSet outActualHour = getOutActualHourOnCostCenter(allHour, appId);
            actualHour = actualHour.union(outActualHour);

            DataSet isreworkFinishInput =
                getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            // 期末在产品
            DataSet endOnProduct = getEndInProduceQtyOnCostCenter(orgId, costaccountId, periodId);
            // 约当产量
            DataSet equivalent = getEquivalentOnCostCenter(orgId, costaccountId, periodId);
            // Null ids include every link-resource driver of aca; planData is false.
            DataSet resource = getResourceUse(appId, resourceOrgfilter, bookDateFilter, basefilter, null, costaccountId,
                periodId, false, 0L);
            //字段数量，字段顺序，字段类型相同，才能求并集
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");
            // This list adds end-of-period work in progress and equivalent units to the families
            // the sca full path unions.
            List<DataSet> unionList = new ArrayList<>(10);
            addDataSet(unionList, isreworkFinishInput);
            addDataSet(unionList, plannedOutput);
            addDataSet(unionList, mftStock);
            addDataSet(unionList, onProduct);
            addDataSet(unionList, machineHour);
            addDataSet(unionList, humanHour);
            addDataSet(unionList, actualHour);
            addDataSet(unionList, endOnProduct);
            addDataSet(unionList, equivalent);
            // All quantity sets share the five-column shape, so unit is appended once after the
            // union.
            finishInput = finishInput.union(unionList.toArray(new DataSet[0])).addField("0", "unit");
            //和资源动用数据求并集
            finishInput = union(finishInput, resource);
            //成本对象的分配数据+次要作业的分配数据
            DataSet joinAndSecOnCostObject = getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter,
                costDriverIds, costaccountId);
            // The grouped transfer rows are unioned after unit was added, so they receive their
            // own unit column here. The private union then reorders them to finishInput's columns.
            if (joinAndSecOnCostObject != null) {
                joinAndSecOnCostObject = joinAndSecOnCostObject
                    .groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter"}).sum("value").finish();
                joinAndSecOnCostObject = joinAndSecOnCostObject.addField("0", "unit");
                //加上成本对象上和次要作业的数据
                finishInput = union(finishInput, joinAndSecOnCostObject);
            }
            return finishInput;
        }
    }

    /**
     * Guard so that null results from helpers such as getMftStockOnCostCenter or getResourceProQty
     * never reach DataSet.union.
     */
    private void addDataSet(List<DataSet> unionList, DataSet ds) {
        if (ds != null) {
            unionList.add(ds);
        }
    }

    /** 在产品数量 */
    public DataSet getOnProductOnCostObject(QFilter accorgFilter, QFilter dateFilter, QFilter baseFilter,
        String appId) {
        // Cost-object form of on-product quantity. It uses the same bills and filters as the
        // cost-center version, grouped per bill (id, billno) and cost object, with billtypenum
        // naming the source entity.
        List<QFilter> filters = new ArrayList<QFilter>(10);
        String algoKey = "MfgfeeAllocHelper#getOnProduct";
        filters.add(accorgFilter);
        filters.add(dateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("costobject.producttype", "=", 'C'));

        logger.info("+++++在产品数量" + filters.toString());

        DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
            "id,billno,accountorg org,manuorg,costcenter,costobject,wipqty value,"
                + "costobject.material material,costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        // auxpty is queried but is not a group key, so rows that differ only in auxpty are summed
        // together.
        onProduct = onProduct.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        // The sca or aca constant becomes costdriver, and the literal entity number becomes
        // billtypenum.
        if (isSCA(appId)) {
            onProduct = onProduct.select(CommonConstant.ON_PRODUCT_SCA
                + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        } else {
            onProduct = onProduct.select(CommonConstant.ON_PRODUCT_ACA
                + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        }
        return onProduct;
    }

    /** 计划产量 */
    public DataSet getPlannedOutputOnCostObject(QFilter accorgFilter, QFilter dateFilter, QFilter baseFilter,
        String appId) {
        // Cost-object planned quantity: sums qty instead of wipqty, otherwise identical to
        // getOnProductOnCostObject.
        List<QFilter> filters = new ArrayList<QFilter>(10);
        String algoKey = "MfgfeeAllocHelper#getPlannedOutputDs";
        filters.add(accorgFilter);
        filters.add(dateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("costobject.producttype", "=", 'C'));

        logger.info("+++++计划生产数量" + filters.toString());

        //计划产量
        DataSet plannedOutput =
            QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
                "id,billno,accountorg org,manuorg,costcenter,costobject,qty value,"
                    + "costobject.material material,costobject.auxpty auxpty",
                filters.toArray(new QFilter[0]), null);
        // Grouped per planned-output bill, cost center, cost object and material; auxpty is summed
        // over.
        plannedOutput = plannedOutput.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();

        if (isSCA(appId)) {
            plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_SCA
                + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        } else {
            plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_ACA
                + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_plannedoutputbill' as billtypenum");
        }

        return plannedOutput;
    }

    /** 完工入库数量 */
    public DataSet getFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Delegates with containJoin false, so only producttype C rows count.
        return getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /** 完工入库数量 */
    public DataSet getFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId, boolean containJoin) {
        // containJoin true widens the product types from C to C and A; all other conditions stay
        // the same.
        List<QFilter> filters = new ArrayList<QFilter>(10);
        String algoKey = "MfgfeeAllocHelper#getFinishInputDs";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        // Org ids are recovered from orgFilter so that the cost object's own org must match as
        // well as the bill's. Example: a filter grporg = 100 adds entryentity.costobject.grporg =
        // 100. A filter on another property whose name contains org, such as org = 5, adds
        // entryentity.costobject.org = 5.
        Long orgId = 0L;
        Long grpOrgId = 0L;
        // A null orgFilter skips both extra conditions. The filter value must parse as a long,
        // otherwise Long.parseLong throws NumberFormatException.
        if (orgFilter != null) {
            if (orgFilter.getProperty().equals("grporg")) {
                grpOrgId = Long.parseLong(orgFilter.getValue().toString());
            } else if (orgFilter.getProperty().contains("org")) {
                orgId = Long.parseLong(orgFilter.getValue().toString());
            }
        }
        // At most one of orgId and grpOrgId is assigned from the filter; the other keeps its 0L
        // start value.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(new QFilter("entryentity.costobject.org", "=", orgId));
        }
        if (!CadEmptyUtils.isEmpty(grpOrgId)) {
            filters.add(new QFilter("entryentity.costobject.grporg", "=", grpOrgId));
        }
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));
        if (containJoin) {
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[]{"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
        }
        logger.info("+++++完工入库数量" + filters.toString());

        // Only the entry's cost object, material and auxpty are read from the entry; org, cost
        // center and bill id come from the header.
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,"
                + "entryentity.costobject.material material,entryentity.costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        // Summed per bill, cost center, cost object and material.
        finishInput = finishInput.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();

        if (isSCA(appId)) {
            finishInput = finishInput.select(CommonConstant.FINISH_INPUT_SCA
                + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            finishInput = finishInput.select(CommonConstant.FINISH_INPUT_ACA
                + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return finishInput;
    }

    /**
     * 主/联副产品完工入库数量（成本对象）
     */
    public DataSet getJoinSideFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId, String productType) {
        // productType decides which rows are counted and which constant is stamped. "A" gets the
        // joint-product constant and any other value gets the secondary-product constant, for sca
        // and for other apps.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getJoinFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        // The product type is compared as a string here, while the single-type filters elsewhere
        // pass the char 'C'.
        filters.add(new QFilter("entryentity.costobject.producttype", "=", productType));// 产品类型
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));// 委外
        logger.info("+++++主/联完工入库数量" + filters);
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty"),
            filters.toArray(new QFilter[0]), null);
        // Summed per bill, cost center, cost object and material.
        finishInput = finishInput
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        if (isSCA(appId)) {
            if ("A".equals(productType)) {// 主物料
                finishInput =
                    finishInput.select(CommonConstant.JOIN_FINISH_INPUT_SCA + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
            } else {// 副产品
                finishInput =
                    finishInput.select(CommonConstant.SIDE_FINISH_INPUT_SCA + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
            }
        } else {
            if ("A".equals(productType)) {// 主物料
                finishInput =
                    finishInput.select(CommonConstant.JOIN_FINISH_INPUT_ACA + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
            } else {// 副产品
                finishInput =
                    finishInput.select(CommonConstant.SIDE_FINISH_INPUT_ACA + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
            }
        }
        return finishInput;
    }

    /**
     * 工序完工入库数量（成本对象）
     */
    public static DataSet getProFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Static process-level finished quantity, grouped by process entry with its operation,
        // workstation, description and process cost center. One cost object can therefore yield
        // several rows, one per process entry. No product-type or outsource filter is applied.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getProFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "org,completeqty value,processentryid,processentryid.oproperation oproperation,processentryid.workstation workstation,processentryid.oprdescription oprdescription,processentryid.costcenter pccostcenter,entryentity.costobject costobject,entryentity.costobject.material material"),
            filters.toArray(new QFilter[0]), null);
        // Bill id and billno are not group keys, so quantities from different bills for the same
        // process entry are summed.
        finishInput = finishInput
            .groupBy(new String[] {"org", "costobject", "material", "processentryid", "oproperation", "workstation",
                "oprdescription", "pccostcenter"})
            .sum("value").finish();
        if (isSCA(appId)) {
            finishInput =
                finishInput.select(CostDriverIdConstant.PRO_FINISH_QTY_SCA + " as costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,value");
        } else {
            finishInput =
                finishInput.select(CostDriverIdConstant.PRO_FINISH_QTY_ACA + " as costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,value");
        }
        return finishInput;
    }

    /**
     * 委外完工入库数量
     */
    public DataSet getOutFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Delegates with containJoin false, so only producttype C rows count.
        return getOutFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 委外完工入库数量
     */
    public DataSet getOutFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId, boolean containJoin) {
        // Outsourced finished quantity per bill and cost object; containJoin widens the product
        // types in the same way as the in-house method.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", true));// 委外
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }

        logger.info("+++++委外完工入库数量" + filters.toString());
        DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty"),
            filters.toArray(new QFilter[0]), null);
        // Summed per bill, cost center, cost object and material.
        outFinishInput = outFinishInput
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        if (isSCA(appId)) {
            outFinishInput =
                outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            outFinishInput =
                outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return outFinishInput;
    }

    /**
     * 返工完工入库数量
     */
    public DataSet getIsreworkFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Delegates with containJoin false.
        return getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 返工完工入库数量
     */
    public DataSet getIsreworkFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId, boolean containJoin) {
        // Rework quantity per bill and cost object. As in the cost-center version, there is no
        // isoutsource condition.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.#getIsreworkFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", true));// 返工
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }
        logger.info("返工完工入库数量（成本核算对象）查询条件：" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty"),
            filters.toArray(new QFilter[0]), null);
        // Summed per bill, cost center, cost object and material.
        finishInput = finishInput
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        if (isSCA(appId)) {
            finishInput =
                finishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            finishInput =
                finishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return finishInput;
    }

    /**
     * 委外完工入库辅助数量
     */
    public DataSet getOutAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // Delegates with containJoin false.
        return getOutAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 委外完工入库辅助数量，取自委外完工入库单的第二计量单位数量
     */
    public DataSet getOutAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                       String appId, boolean containJoin) {
        // Cost-object counterpart of getOutAssistFinishInputOnCostCenter. It reads the same source
        // entity im_mdc_omcmplinbill and stamps the same single constant whatever the appId.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", true));// 委外
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry"),
            filters.toArray(new QFilter[0]), null);
        // Entry ids come from a copy so that finishInput can still be joined.
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
            "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 按源单分录关联取第二计量单位数量
        DataSet joinData =
            finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry", "entryId").select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        // Summed per bill, cost center, cost object and material after the second-unit quantity
        // replaced completeqty.
        joinData = joinData
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
        joinData =
            joinData.select(CommonConstant.OUT_ASSIST_FINISH_INPUT + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    /**
     * 非委外完工入库辅助数量
     */
    public DataSet getAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                       String appId) {
        // Delegates with containJoin false.
        return getAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 非委外完工入库辅助数量，取自生产入库单/产品入库单的第二计量单位数量
     */
    public DataSet getAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                       String appId, boolean containJoin) {
        // In-house variant: isoutsource false, with source entries on im_mdc_mftmanuinbill or
        // im_productinbill.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));// 委外
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
                "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry"),
                filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // Unioning the two lookups lets one join cover both inbound entities.
        DataSet srcBillData = finiBillData.union(prodBillData);
        // 按源单分录关联取第二计量单位数量
        DataSet joinData =
                finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId").select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        // Rows without a matching source entry were removed by the inner join and do not appear in
        // the sums.
        joinData = joinData
                .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
        joinData =
                joinData.select(CommonConstant.ASSIST_FINISH_INPUT + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    /**
     * 返工完工入库辅助数量
     */
    public DataSet getReWorkAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                    String appId) {
        // Delegates with containJoin false.
        return getReWorkAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 返工完工入库辅助数量，取自生产入库单/产品入库单/委外完工入库单的第二计量单位数量
     */
    public DataSet getReWorkAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                    String appId, boolean containJoin) {
        // Rework variant: isrework true, with source entries looked up in all three inbound
        // entities.
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", true));// 返工
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
                "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry"),
                filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // The union of the three lookups is joined once on sourcebillentry.
        DataSet srcBillData = finiBillData.union(new DataSet[] {prodBillData, outBillData});
        // 按源单分录关联取第二计量单位数量
        DataSet joinData =
                finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId").select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData
                .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
        joinData =
                joinData.select(CommonConstant.RE_ASSIST_FINISH_INPUT + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    /**
     * 期末在产品数量（成本对象）
     */
    public DataSet getEndInProduceQtyOnCostObject(Long orgId, Long costaccountId, Long periodId) {
        // Work-in-progress rows are summed per cost center, cost object and material;
        // endproducting becomes value.
        DataSet endOnProduct = new WipCostCheckService().loadWipCostCheckDataSet(orgId, 0L, costaccountId, null, periodId);
        endOnProduct = endOnProduct.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material",})
            .sum("endproducting").finish();
        // id is the constant -2L and billno is empty, because no single bill id is carried;
        // billtypenum names aca_wipcostcheck.
        return endOnProduct.select(CommonConstant.END_IN_PRODUCE + " as costdriver,-2L as id,'' as billno,org,manuorg,costcenter,costobject,material,endproducting value,'aca_wipcostcheck' as billtypenum");
    }

    /**
     * 约当产量（成本对象）
     */
    public DataSet getEquivalentOnCostObject(QFilter orgFilter, Long periodId) {
        // Takes a prepared orgFilter and applies no cost-account condition, so only org and period
        // restrict the rows.
        QFilter periodQF = new QFilter("period", "=", periodId);
        // The algo key is an empty string; it only labels the query.
        DataSet equivalentData = QueryServiceHelper.queryDataSet("", "aca_equivalent", String.join(",",
            "id,billno,org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value"),
            new QFilter[] {orgFilter, periodQF}, null);
        // Summed per equivalent bill, entry cost center, cost object and material.
        equivalentData = equivalentData
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        return equivalentData.select(CommonConstant.EQUIVALENT + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'aca_equivalent' as billtypenum");
    }

	/**
	 * User-defined (DIY) driver values plus work-quantity rows, at bill level, for cost-center
	 * allocation. planData switches both sources to their plan entities, keyed by period, plan
	 * scheme and cost account. Otherwise the actual entities are filtered by billstatus, appnum
	 * and dates.
	 */
	public DataSet getStdValueDiy(Long orgId, Long costAccountId, Long periodId, String appId, Set<Long> costDriverId,
			boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {

		//父组织的标准资源归集单
		QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_workqtycollec",
				groupCostaccountType.t1, groupCostaccountType.t2);
		// Org filter for cad_planwork. On the plan branch it is reused for cad_plancostdriver as
		// well.
		QFilter pwOrgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_planwork",
				groupCostaccountType.t1, groupCostaccountType.t2);
		// appnum is kept as its own filter and also folded into basefilter. The plan queries use
		// it alone, so plan bills are not filtered by billstatus.
		QFilter appnum = new QFilter("appnum", "=", appId);
		QFilter basefilter = new QFilter("billstatus", "=", "C");
		basefilter.and(appnum);


		// One list serves both queries. It is cleared before each, so filters never leak from the
		// work query into the DIY query.
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper#stdValueDiy";

		// 标识作业的资源类标准成本数量
		DataSet workQtyDs;
		filters.clear();
		if (planData) {
			filters.add(pwOrgfilter);
		} else {
			filters.add(orgfilter);
		}
		// Work-quantity part: drivers flagged isrelatedwork and not complex, limited to the
		// requested ids when any are given. An empty costDriverId set means every such driver.
		filters.add(new QFilter("costdriver.isrelatedwork", "=", true));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", false));
		if (!CadEmptyUtils.isEmpty(costDriverId)) {
			filters.add(new QFilter("costdriver.id", "in", costDriverId));
		}
		if (planData) {
			filters.add(appnum);
			filters.add(new QFilter("period", "=", periodId));
			filters.add(new QFilter("planscheme", "=", planschemeId));
			filters.add(new QFilter("costaccount", "=", costAccountId));
			workQtyDs = QueryServiceHelper.queryDataSet(algoKey + "2", "cad_planwork",

					"costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit,entryentity.entryqty as value",
					filters.toArray(new QFilter[0]),
					null);
			// executeSql sums entry quantities per bill, driver, cost center, beneficiary and
			// unit. Example: entries of 3 and 4 for one beneficiary on one bill give a single row
			// with 7.
			workQtyDs = workQtyDs.executeSql(
							"select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value " +
							"group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
					.addField("'cad_planwork'", "billtypenum");
		}else {
			filters.add(basefilter);
			// Actual work quantities use the bizdate window, while DIY drivers below use the
			// effect-date window.
			filters.add(getDatefilter(periodId));
			workQtyDs = QueryServiceHelper.queryDataSet(algoKey + "2", "sca_workqtycollec",
					"costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit,entryentity.entryqty as value",
					filters.toArray(new QFilter[0]),
					null);

			// Same per-bill summation as the plan branch, tagged with sca_workqtycollec.
			workQtyDs = workQtyDs.executeSql(
							"select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value " +
							"group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
					.addField("'sca_workqtycollec'", "billtypenum");
		}

		// Second query starts from a cleared list, choosing the plan or actual org filter by the
		// same flag.
		filters.clear();
		if (planData) {
			filters.add(pwOrgfilter);
		}else {
			filters.add(orgfilter);
		}

		filters.add(new QFilter("appnum", "=", appId));
		// DIY part: drivers allocated to cost centers or cost objects that are neither
		// work-related, nor resource-linked, nor complex. The isrelatedwork flag alone keeps any
		// driver out of both parts at once.
		filters.add(new QFilter("costdriver.allocclass", "in", new String[]{"COSTCENTER", "COSTOBJECT"}));
		filters.add(new QFilter("costdriver.isrelatedwork", "=", false));
		filters.add(new QFilter("costdriver.islinkresource", "=", false));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", false));
		if (!CadEmptyUtils.isEmpty(costDriverId)) {
			filters.add(new QFilter("costdriver.id", "in", costDriverId));
		}

		DataSet diyCostDriverDs;

		// 自定义动因：选了成本中心的按所选成本中心处理；选了成本中心组的展开为组内成本中心，若该动因在成本中心行中已有此成本中心则跳过；成本中心和成本中心组都是0则保留成本中心为0的行；重复行合并数量。
		if (planData) {
			// Plan DIY rows are taken as stored; no cost center group expansion happens on this
			// branch.
			filters.add(new QFilter("period", "=", periodId));
			filters.add(new QFilter("planscheme", "=", planschemeId));
			diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_plancostdriver",
					"costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit,entryentity.entryqty as value",
					filters.toArray(new QFilter[0]),
					null);
			// Summed per bill, driver, cost center, beneficiary and unit, with unit fixed to 0 by
			// the query.
			diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value " +
					"group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit").addField("'cad_plancostdriver'","billtypenum");
		}else {
			// Rows with effectperiod 0 are excluded, and the effect-date filter requires
			// effectdate on or before the period end and expdate after it. A DIY bill therefore
			// applies to every period that ends inside its window.
			filters.add(new QFilter("effectperiod", "!=", 0L));
			filters.add(getEffectDateFilter(periodId));
			// unit is the constant 0 for DIY rows; only work-quantity rows carry baseunit.
			DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
					"costdriver,id,billno,org,manuorg,costcentergroup,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit,entryentity.entryqty as value",
					filters.toArray(new QFilter[0]),
					null);
			// 成本中心有值
			DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
			// 成本中心、成本中心组都是空（核算组）
			DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
			// 成本中心空但有成本中心组，展开为多行成本中心
			DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0")
					.removeFields("costcenter");
			// Groups valid at the period end, enabled and status C. The inner join drops group
			// rows whose group is not valid then or has no members.
			DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
			// costcenter is removed before the join so the members' cost centers take its place;
			// one group row becomes one row per member.
			groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id")
					.select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();

			// Records, per driver, the cost centers that already have direct rows; the
			// de-duplication below is driven by this map.
			Map<Long, Set<Long>> driverCenterMap = new HashMap<>(16);
			centerDiyCostDriverDs.copy()
					.forEach(s -> driverCenterMap.computeIfAbsent(s.getLong("costdriver"), p -> new HashSet<>())
							.add(s.getLong("costcenter")));

			if (!CadEmptyUtils.isEmpty(driverCenterMap)) {
				DataSet allFilterGroupDiyCostDriverDs = null;
				// Example: driver 1 has a direct row for center 10 and a group row whose group
				// holds centers 10 and 11. Only the expansion for 11 is kept, so center 10 is not
				// counted twice.
				for (Map.Entry<Long, Set<Long>> driverCenterEntry : driverCenterMap.entrySet()) {
					DataSet filterGroupDiyCostDriverDs = groupDiyCostDriverDs.filter(
							"costdriver = " + driverCenterEntry.getKey() + " and costcenter not in "
									+ CadUtils.setToSql(driverCenterEntry.getValue()));
					if (allFilterGroupDiyCostDriverDs == null) {
						allFilterGroupDiyCostDriverDs = filterGroupDiyCostDriverDs;
					} else {
						allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, filterGroupDiyCostDriverDs);
					}
				}
				// Group rows of drivers that have no direct rows are kept whole by this filter.
				// CadUtils.setToSql renders the driver ids as a parenthesised list.
				DataSet pureGroupDs = groupDiyCostDriverDs.filter("costdriver not in "
						+ CadUtils.setToSql(driverCenterMap.keySet()));
				// allFilterGroupDiyCostDriverDs was assigned at least once, because the loop ran
				// over a non-empty map.
				allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, pureGroupDs);
				if (allFilterGroupDiyCostDriverDs != null) {
					diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, allFilterGroupDiyCostDriverDs);
				} else {
					diyCostDriverDs = centerDiyCostDriverDs;
				}
			} else {
				// With no direct rows at all, every group expansion is kept.
				diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
			}
			// Rows with neither a center nor a group keep costcenter 0 and are added last.
			diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, noCenterDs);

			// Summing after the union merges a direct row and a group expansion that landed on the
			// same bill, driver, center and beneficiary.
			diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value " +
					"group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit");
			diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
		}

		// Positional union of the work and DIY parts. Both end with billtypenum after the
		// aggregated columns, and the final select reorders them for callers.
		workQtyDs = workQtyDs.union(diyCostDriverDs);
		// 调整字段顺序
		workQtyDs = workQtyDs.select("costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum,unit");
		return workQtyDs;
	}
	
	/**
	 * 获取非生产性标准
	 * 
	 * @param orgId
	 * @param costAccountId
	 */
	public DataSet getNotProdStd(Long orgId, Long costAccountId, String appNum,Long periodId) {
		// Non-production standards (allocmold A). Standards of this app for the cost account,
		// account 0 or no account are read. Sender and beneficiary groups are resolved into cost
		// centers and sub-elements are mapped to expense items. General rows overridden by
		// account-specific ones are removed, and an empty beneficiary is expanded into every cost
		// center of the accounting org.
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
		String subElementKey = "cad_subelementexpense";
		QFilter orgfilter = new QFilter("org", "=", orgId);
		orgfilter.and("allocmold", "=", "A");
		orgfilter.and("billstatus", "=", "C");
		orgfilter.and("appnum", "=", appNum); // 根据应用查标准
		// Accepts standards for this cost account, for account 0 and for a null account;
		// filterByPriority later prefers the account-specific rows.
		QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		orgfilter.and(costAccountFilter);
		String selectFields = "org,costaccount,manuorg,costcenter,allocmold,expenseitem,costdriver,unit,benefcostcenter,allocdim";
		// Each standard yields one row per entry and sub-entry. The flags issender, isexpense and
		// isbeneficiary then sort every row into one of eight shapes below.
		DataSet notprodstd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,costaccount,manuorg,costcenter," +
						"costcenter.name,costcentergroup,issender,isexpense,isbeneficiary,allocmold," +
						"entryentity.expenseitem as expenseitem,allocdim,entryentity.subelement subelement,entryentity.costdriver as costdriver,"
						+ "entryentity.costdriver.unit as unit,entryentity.subentryentity.benefcostcenter as benefcostcenter,entryentity.subentryentity.centergroup as centergroup",
				orgfilter.toArray(), null);
		
		//费用，发送：成本中心 接收：成本中心
		DataSet costCenterExpense = notprodstd.filter("issender = true and isexpense = true and isbeneficiary = true")
				.select(selectFields);
		//费用，发送：成本中心 接收：成本中心组
		DataSet costCenterExpenseBenGroup = notprodstd.filter("issender = true and isexpense = true and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,expenseitem,allocdim,costdriver,unit,centergroup");
		// Plain org filter used for the sub-element mapping query.
		QFilter orgFilter = new QFilter("org", "=", orgId);
		// Group membership is taken at the period end, so groups are resolved as they were valid
		// then.
		DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
		// Left join: a beneficiary group that is not valid or has no members leaves
		// benefcostcenter null. Such rows are later expanded to all cost centers of the org.
		costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
				.select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"})
				.finish();
		// The private union reselects the right side in the left side's column order. Every branch
		// must therefore provide all columns of costCenterExpense by name.
		costCenterExpense = union(costCenterExpense, costCenterExpenseBenGroup);
		//费用，发送：成本中心组 接收：成本中心
		DataSet costCenterGroupExpense = notprodstd.filter("issender = false and isexpense = true and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,expenseitem,allocdim,costdriver,unit,benefcostcenter");
		// Sender groups are expanded into their member centers; unmatched rows keep a null
		// costcenter.
		costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"})
				.finish();
		costCenterExpense = union(costCenterExpense, costCenterGroupExpense);
		//费用，发送：成本中心组 接收：成本中心组
		DataSet costCenterGroupExpenseBenGroup = notprodstd.filter("issender = false and isexpense = true and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,expenseitem,allocdim,costdriver,unit,centergroup");
		// Group-to-group rows are expanded twice: first the sender group into centers, then the
		// beneficiary group.
		costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"})
				.finish();
		// This second join produces the cross product. Example: a sender group of 2 centers and a
		// beneficiary group of 3 centers give 6 rows per entry.
		costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
				.select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"})
				.finish();
		costCenterExpense = union(costCenterExpense, costCenterGroupExpenseBenGroup);

		//子element，发送：成本中心 接收：成本中心
		DataSet costCenterSubElement = notprodstd.filter("issender = true and isexpense = false and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcenter,allocmold,subelement,allocdim,costdriver,unit,benefcostcenter");
		//子element，发送：成本中心 接收：成本中心组
		DataSet costCenterSubElementBenGroup = notprodstd.filter("issender = true and isexpense = false and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,subelement,allocdim,costdriver,unit,centergroup");
		// Sub-element rows follow the same beneficiary expansion as expense rows.
		costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
				.select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"})
				.finish();
		costCenterSubElement = union(costCenterSubElement, costCenterSubElementBenGroup);
		//子element，发送：成本中心组 接收：成本中心
		DataSet costCenterGroupSubElement = notprodstd.filter("issender = false and isexpense = false and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,subelement,allocdim,costdriver,unit,benefcostcenter");
		// Sender-group sub-element rows are expanded into member centers with a left join.
		costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"})
				.finish();
		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);
		//子element，发送：成本中心组 接收：成本中心组
		DataSet costCenterGroupSubElementBenGroup = notprodstd.filter("issender = false and isexpense = false and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,subelement,allocdim,costdriver,unit,centergroup");
		// Sub-element group-to-group rows get the same double expansion as the expense rows.
		costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"})
				.finish();
		costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
				.select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"})
				.finish();
		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElementBenGroup);

		//子element对应的费用项目
		DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", subElementKey,
				"element,subelement,expenseitem", orgFilter.toArray(), null);
		// Sub-element rows take their expense item from cad_subelementexpense of the org. An
		// unmapped sub-element leaves expenseitem null and is dropped by the filter that follows.
		costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
				.select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"})
				.finish();

		// From here on, expense and sub-element rows share one column layout keyed by expenseitem.
		costCenterExpense = union(costCenterExpense, costCenterSubElement);

		// Removes rows without an expense item before priority filtering, so they cannot block or
		// override other rows.
		costCenterExpense = costCenterExpense.filter("expenseitem is not null and expenseitem != 0");

		// 按优先级筛选标准
		costCenterExpense = filterByPriority(costCenterExpense);
		
		
		//填充接收方是0的，所属核算组织下的所有成本中心。
		QFilter accorgfilter=new QFilter("accountorg", "=", orgId);
		// All cost centers whose accountorg is the allocation org; used to fill in missing
		// beneficiaries.
		DataSet costcenter = QueryServiceHelper.queryDataSet(algoKey,"bos_costcenter", "id as benefcostcenter,name,accountorg,orgduty", accorgfilter.toArray(), null);
		// Rows with no beneficiary lose that column so the join below can supply one.
		DataSet notprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields("benefcostcenter");
		costCenterExpense=costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
		// Inner join on org = accountorg turns one row without a beneficiary into one row per cost
		// center of that org.
		notprodstd1=notprodstd1.join(costcenter, JoinType.INNER).on("org","accountorg").select(notprodstd1.getRowMeta().getFieldNames(), 
				new String[] {"benefcostcenter"}).finish();
		// The expanded rows are reselected in costCenterExpense's column order before the
		// positional union.
		notprodstd1=notprodstd1.select(costCenterExpense.getRowMeta().getFieldNames());
		// distinct removes rows duplicated by the several group expansions.
		costCenterExpense=costCenterExpense.union(notprodstd1).distinct();
		return costCenterExpense;
	}

	/**
	 * 获取辅助生产标准
	 * @param orgId
	 * @param costAccountId
	 * @return  org,costaccount,manuorg,costcenter,allocmold,expenseitem,costdriver,unit
	 */
	public DataSet getAssitPrdStd(Long orgId, Long costAccountId,String appNum) {
		// Auxiliary-production standards (allocmold B). Only sender rows (issender true) are read
		// and no beneficiary is resolved, so sender groups are not expanded here.
		String algoKey = "MfgfeeAllocHelper#getAssitPrdStd";
		String subElementKey = "cad_subelementexpense";
		QFilter orgfilter = new QFilter("org", "=", orgId);
		orgfilter.and("allocmold", "=", "B");
		orgfilter.and("billstatus", "=", "C");
		orgfilter.and("appnum", "=", appNum); // 根据应用查标准
		QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		orgfilter.and(costAccountFilter);
		String selectFields = "org,costaccount,manuorg,costcenter,allocmold,expenseitem,costdriver,unit";
		DataSet assistPrdStd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,costaccount,manuorg,costcenter," +
						"costcentergroup,issender,isexpense,allocmold," +
						"entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,"
						+ "entryentity.costdriver.unit unit",
				orgfilter.toArray(), null);
		// Expense rows with a direct sender.
		DataSet costCenterExpense = assistPrdStd.filter("issender = true and isexpense = true").select(selectFields);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		DataSet costCenterSubElement = assistPrdStd.filter("issender = true and isexpense = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,subelement,costdriver,unit");
		DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", subElementKey,
				"element,subelement,expenseitem", orgFilter.toArray(), null);
		// Sub-element rows take their expense item from the org's mapping; unmapped ones are
		// removed below.
		costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
				.select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"})
				.finish();
		costCenterExpense = union(costCenterExpense, costCenterSubElement);
		// distinct merges rows repeated across entries before the expense-item check.
		costCenterExpense = costCenterExpense.distinct();

		// Drops rows whose expense item is null or 0.
		DataSet assitPrdStdDs = costCenterExpense.filter("expenseitem is not null and expenseitem != 0");

		// The result has no costaccount column, because filterByPriority removes it.
		assitPrdStdDs = filterByPriority(assitPrdStdDs);
		return assitPrdStdDs;
	}

	/**
	 * Aligns ds2 to ds1 by column name before a positional union. ds2 must contain every column
	 * name of ds1, and its extra columns are dropped.
	 */
	private DataSet union(DataSet ds1, DataSet ds2) {
		ds2 = ds2.select(ds1.getRowMeta().getFieldNames());
		return ds1.union(ds2);
	}

	
	/**
	 * 根据分摊维度、启用周期、规则分类取多分配标准信息
	 * @param orgId
	 * @param costAccountId
	 * @param periodId
	 * @param appNum
	 * @return
	 */
	public DataSet getMulStandOnCostCenter(Long orgId, Long costAccountId, Long periodId, String appNum) {
		// Multi-allocation standards (allocmold C). Finds cost centers that are a direct sender on
		// one standard and also a member of a sender group on another, within the same cost
		// account and manuorg.
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getMulStandOnCostCenter";
		QFilter orgFilter = new QFilter("org", "=", orgId);
		// 已审核
        QFilter filter = new QFilter("billstatus", "=", "C");
        //allocmold=C表示多分配
        filter.and("allocmold", "=", "C");
        filter.and("appnum", "=", appNum);
        QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
        costAccountFilter.or(new QFilter("costaccount", "is null", null));
        filter.and(costAccountFilter);
        // Header-level fields only, so each standard gives one row here.
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,manuorg,costaccount,costcenter,"
                + "costcenter.number number,costcenter.name name,costcentergroup,issender,billno",
                new QFilter[] { orgFilter, filter }, null);
        // Direct-sender standards, keeping their bill number under a new name.
        DataSet costCenterDs = allocStdDs.filter("issender = true").select("org,costaccount,manuorg,"
                + "costcenter,number,name,billno as costCenterBill");
        // Group-sender standards, keeping their bill number and group.
        DataSet costCenterGroupDs = allocStdDs.filter("issender = false").select("org,costaccount,manuorg,"
        		+ "costcentergroup,billno as costCenterGroupBill");
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        // Left join expands each group standard into one row per member valid at the period end.
        costCenterGroupDs = costCenterGroupDs.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupDs
					.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // Inner join on costaccount, manuorg and costcenter. The trailing filter then removes rows
        // with costcenter 0 or null.
        DataSet mulStandDs = costCenterDs.join(costCenterGroupDs, JoinType.INNER).on("costaccount", "costaccount")
				.on("manuorg", "manuorg").on("costcenter", "costcenter").select(costCenterDs
						.getRowMeta().getFieldNames(), new String[]{"costcentergroup","costCenterGroupBill"}).finish()
				.filter("costcenter is not null and costcenter != 0");
        return mulStandDs;
	}
	
	/**
	 * Cost center group membership valid at a reference date. The date is the period's end moved
	 * to the end of that day, or the current time when periodId is empty or has no end date.
	 * Groups must be status C and enabled, and the result has one row per group member.
	 */
	public static DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getCostCenterGroupDs";
		// Current time is the reference date when the period gives no end date.
		Date date = new Date();
		if (!CadEmptyUtils.isEmpty(periodId)) {
			Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
			if (periodEndDate != null) {
				Date endDate = periodEndDate.get(periodId);
				if (endDate != null) {
					date = DateUtils.getDayEndTime(endDate);
				}
			}
		}
		// effectdate is inclusive and expdate exclusive, so a group expiring exactly at the
		// reference date is not valid.
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter statusFilter = new QFilter("status", "=", "C");
		statusFilter.and("enable", "=", Boolean.TRUE);
		DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup",
				"id,entryentity.costcenter costcenter", new QFilter[] { orgFilter, dateFilter, statusFilter }, null);
		return costCenterGroup;
	}


	/**
	 * 取基本标准
	 * @param orgId
	 * @param costAccountId
	 * @param appnum
	 *            应用编号
	 * @param periodId
	 * @return 费用标准
	 */
	public DataSet getBaseProdStd(Long orgId, Long costAccountId, String appnum,Long periodId) {
		// Basic standards (allocmold C), carrying execondition through. Sender groups are expanded
		// only into members with orgduty 4, while beneficiary groups use all members. The group
		// query here repeats getCostCenterGroupDs's date logic, but without the enable condition
		// and with the member's orgduty.
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";

		QFilter orgfilter = new QFilter("org", "=", orgId);
		orgfilter.and("allocmold", "=", "C");
		orgfilter.and("billstatus", "=", "C");
		orgfilter.and("appnum", "=", appnum);
		QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		orgfilter.and(costAccountFilter);
		 String selectFields = "org,costaccount,manuorg,costcenter,allocmold,"
		 		+ "execondition,expenseitem,costdriver,unit,benefcostcenter,allocdim";
		// Header fields together with entry and sub-entry fields, so one standard yields one row
		// per beneficiary sub-entry.
		DataSet baseprodstd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
				"org,manuorg,costaccount,costcenter,costcentergroup"
						+ ",issender,isexpense,isbeneficiary,allocmold,execondition,entryentity.expenseitem expenseitem,allocdim"
						+ ",entryentity.subelement subelement" + ",entryentity.costdriver costdriver"
						+ ",entryentity.costdriver.unit unit" + ",entryentity.subentryentity.benefcostcenter benefcostcenter"
						+ ",entryentity.subentryentity.centergroup as centergroup",
				orgfilter.toArray(), null);
		// 费用
		DataSet costCenterExpense = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = true")
				.select(selectFields);
		// Sender center with a beneficiary group; the group is resolved by the left join below.
		DataSet costCenterExpenseBenGroup = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,centergroup");
		// 取有效期内有效的成本中心组
		Date date = new Date();
		// Same reference date as getCostCenterGroupDs: the period end at end of day, otherwise the
		// current time.
		if (!CadEmptyUtils.isEmpty(periodId)) {
			Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
			if (periodEndDate != null) {
				Date endDate = periodEndDate.get(periodId);
				if (endDate != null) {
					date = DateUtils.getDayEndTime(endDate);
				}
			}
		}
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter statusFilter = new QFilter("status", "=", "C");
		// orgduty of each member is fetched so sender sides can be narrowed.
		DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup",
				"id,entryentity.costcenter costcenter,entryentity.costcenter.orgduty orgduty", new QFilter[] { orgFilter, dateFilter, statusFilter }, null);
		// basicCostCenterGroup keeps members whose orgduty is 4 and is used for sender sides only.
		DataSet basicCostCenterGroup = costCenterGroup.filter("orgduty = 4");
		// Beneficiary groups use costCenterGroup, with all members whatever their orgduty.
		costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterExpenseBenGroup
				.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
		costCenterExpense = union(costCenterExpense, costCenterExpenseBenGroup);
		// 取成本中心组
		DataSet costCenterGroupExpense = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,expenseitem,"
						+ "allocdim,costdriver,unit,benefcostcenter");
		// Sender groups resolve through basicCostCenterGroup; groups without such members leave
		// costcenter null.
		costCenterGroupExpense = costCenterGroupExpense.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpense
				.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
		costCenterExpense = union(costCenterExpense, costCenterGroupExpense);
		DataSet costCenterGroupExpenseBenGroup = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,expenseitem,allocdim,costdriver,unit,centergroup");
		costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpenseBenGroup
				.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
		// Group-to-group rows get a second expansion for the beneficiary side.
		costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupExpenseBenGroup
				.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
		costCenterExpense = union(costCenterExpense, costCenterGroupExpenseBenGroup);
		// 要素
		// 成本中心
		DataSet costCenterSubElement = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcenter,allocmold,execondition,"
						+ "subelement,allocdim,costdriver,unit,benefcostcenter");								
		DataSet costCenterSubElementBenGroup = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,execondition,subelement,allocdim,costdriver,unit,centergroup");
		costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterSubElementBenGroup
				.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
		costCenterSubElement = union(costCenterSubElement, costCenterSubElementBenGroup);
		// 成本中心组
		DataSet costCenterGroupSubElement = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,subelement,allocdim,costdriver,unit,benefcostcenter");
		// Sub-element sender groups also resolve through the orgduty 4 members only.
		costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElement
				.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);
		DataSet costCenterGroupSubElementBenGroup = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,subelement,allocdim,costdriver,unit,centergroup");
				costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElementBenGroup
						.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
				costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupSubElementBenGroup
						.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElementBenGroup);
		// 按子要素补充费用项目
		DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs",
				"cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
		// Sub-element rows take their expense item from cad_subelementexpense.
		costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement
				.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();
		// Rows without an expense item are removed before priority filtering.
		costCenterExpense = union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null and expenseitem != 0");
		// 处理优先级
		costCenterExpense = filterByPriority(costCenterExpense);
		QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
		// Cost centers of the accounting org with their orgduty, used for rows without a
		// beneficiary.
		DataSet costcenter = QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter",
				"id benefcostcenter,accountorg,orgduty", accorgfilter.toArray(), null);
		// 获得没有受益部门的记录，将其补充成受益部门=成本核算组织的记录
		DataSet baseprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0")
				.removeFields("benefcostcenter");
		// Rows with an explicit beneficiary keep it; the rest are rebuilt below.
		costCenterExpense = costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
		// 关联出核算组织下的成本中心作为受益成本中心
		baseprodstd1 = baseprodstd1.join(costcenter, JoinType.INNER).on("org", "accountorg").select(baseprodstd1
				.getRowMeta().getFieldNames(), new String[] {"benefcostcenter", "orgduty"}).finish();
		// Rows with an explicit beneficiary get orgduty 4L as a literal. Rows expanded from the
		// org take each cost center's own orgduty, so both sets share the eleven-column layout.
		costCenterExpense = costCenterExpense
				.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,benefcostcenter,4L as orgduty");
		// Same column list and order as the select above, required by the positional union.
		baseprodstd1 = baseprodstd1
				.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,benefcostcenter,orgduty");
		// distinct removes rows produced twice by overlapping group expansions.
		costCenterExpense = costCenterExpense.union(baseprodstd1).distinct();
		return costCenterExpense;
	}

	/**
	 * 取成本对象标准
	 * @param orgId
	 * @param costAccountId
	 * @param appNum
	 *            应用编号
	 * @return 费用标准
	 */
	public DataSet getCostObjectStd(Long orgId, Long costAccountId, String appNum) {
		// Cost-object standards from sca_overheadallotcost, across every org and cost account of
		// the group-sharing set plus account 0 and null. Direct and group-based cost center rows
		// are merged and then filtered by priority.
		String algoKey = "MfgfeeAllocHelper getCostObjectStd()";
		// 取集团共享组织/成本核算体系成员信息
		List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
		QFilter orgFilter = new QFilter("org", "in", groupCropOrgIds);

		// 基本标准：已审核、本核算应用生成的数据
		QFilter statusFilter = new QFilter("appnum", "=", appNum);
		statusFilter.and("billstatus", "=", "C");

		// The list from GroupCostHelper is extended in place with 0L so account-independent
		// standards also match.
		List<Long> groupCropCostAccountIds = GroupCostHelper.getGroupCropCostAccountIds(costAccountId);
		groupCropCostAccountIds.add(0L);
		QFilter costAccountFilter = new QFilter("costaccount", "in", groupCropCostAccountIds);
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		DataSet costObjectStd = QueryServiceHelper.queryDataSet(algoKey, "sca_overheadallotcost",						
				"org,costaccount,costcenter,costcentergroup,entryentity.expenseitem expenseitem,entryentity.costdriver costdriver"
				+ ",proentryentity.procostdriver procostdriver,allocdim",
				new QFilter[] { orgFilter, statusFilter, costAccountFilter }, null);

		// 取已审核且启用的成本中心组
		statusFilter = new QFilter("status", "=", "C");
		statusFilter.and("enable", "=", Boolean.TRUE);
		DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup",
				"id,entryentity.costcenter costcenter", new QFilter[] { orgFilter, statusFilter}, null);
		// 直接指定成本中心的标准
		DataSet costCenterStd = costObjectStd.filter("costcenter > 0");
		// Group rows lose costcenter before the inner join, so each becomes one row per member of
		// an approved, enabled group. Unlike getCostCenterGroupDs, this group query has no date
		// window.
		DataSet costCenterGroupStd = costObjectStd.filter("costcentergroup > 0").removeFields("costcenter");
		// 关联成本中心组
		costCenterGroupStd = costCenterGroupStd.join(costCenterGroup, JoinType.INNER).on("costcentergroup", "id").select(costCenterGroupStd
				.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
		// 合并所有数据
		costCenterGroupStd = DataSetUtils.union(costCenterStd, costCenterGroupStd);
		// 处理优先级
		costCenterGroupStd = filterByPriority(costCenterGroupStd);
		// The result has no costaccount column, because filterByPriority removes it.
		return costCenterGroupStd;
	}


	

	/**
	 * 取成本对象的数量-自定义成本动因
	 * @param orgId
	 * @param costAccountId
	 * @param periodId
	 * @param appNum
	 *            应用编号
	 * @param costDriverIds
	 *            成本动因ID集
	 * @param groupCostaccountType
	 */
	public DataSet getCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
		// Dispatch by appNum as in getStdValueNotDiy: "aca", "sca", and anything else to the eca
		// builder, which ignores costDriverIds.
		if ("aca".equals(appNum)) {
			return getAcaCostObjectStdValue(orgId, costAccountId, periodId, costDriverIds, groupCostaccountType);
		} else if ("sca".equals(appNum)) {
			return getScaCostObjectStdValue(orgId, costAccountId, periodId, costDriverIds, groupCostaccountType);
		} else {
			return getEcaCostObjectStdValue(orgId, costAccountId, periodId, groupCostaccountType);
		}

	}

	/**
	 * 根据工序和组织，取成本对象的数量
	 * @param orgId
	 * @param costAccountId
	 * @param periodId
	 * @param appNum
	 * @param costDriverIds 成本动因ID集
	 * @param groupCostaccountType
	 * @return 字段：costdriver、org、costobject、material、processentryid、oproperation、workstation、
     * oprdescription、pccostcenter、value
	 */
	public DataSet getProCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
		// Process-level (OPRNO) driver values per cost object and process entry. DIY values are
		// read first, then the requested ids are split into resource process quantities, process
		// finished quantities and resource-use drivers. Everything is unioned, and only rows with
		// a positive processentryid are kept.
		final String algoKey = "MfgfeeAllocHelper.getProCostObjectStdData()";
		// 账期过滤
		QFilter bookDateFilter = getBookDateFilter(periodId);
		// A null tuple is replaced by the common, non-group type so the group filters below can be
		// built.
		if (groupCostaccountType == null) {
			groupCostaccountType = new Tuple2<>(Boolean.FALSE, GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
		}
		QFilter orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver",
				groupCostaccountType.t1, groupCostaccountType.t2);
		// Finished-output bills get their own group filter, used by the process finished-quantity
		// helper.
		QFilter factorgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_factnedoutputbill",
				groupCostaccountType.t1, groupCostaccountType.t2);
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", appNum);

		// DIY drivers are limited to non-complex, non-resource-linked drivers with process setting
		// OPRNO and a validity window covering the period end.
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(orgFilter);
		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
		filters.add(new QFilter("costdriver.processsettings", "=", "OPRNO"));
		filters.add(new QFilter("costdriver", "in", costDriverIds));
		filters.add(this.getEffectDateFilter(periodId));
		filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));

		// 查询自定义成本动因
		DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet( algoKey, 
			"sca_diycostdriver", "costdriver,org,entryentity.costobject as costobject"
			+ ",entryentity.costobject.material material,entryentity.processentryid processentryid"
			+ ",entryentity.processentryid.oproperation oproperation"
			+ ",entryentity.processentryid.workstation workstation"
			+ ",entryentity.processentryid.oprdescription oprdescription"
			+ ",entryentity.processentryid.costcenter pccostcenter"
			+ ",entryentity.entryqty value",
			filters.toArray(new QFilter[0]), null);
		// An empty id set returns the DIY rows alone, without process quantities or resource use.
		if (CadEmptyUtils.isEmpty(costDriverIds)) {
			return diyCostDriverDs;
		}
		// 拼接其他动因值
		List<DataSet> unionList = new ArrayList<>(20);
		// 需要自定义成本动因查询的成本动因ID
		Set<Long> diyCostDriverIds = new HashSet<>(8);
		for (Long costDriverId : costDriverIds) {
			switch (String.valueOf(costDriverId)) {
				// Six labels share one branch. getResourceProQty decides from the id which
				// quantity to compute and returns null for ids it does not know; addDataSet skips
				// that null.
				case "2067496969244274688":
				case "2067497495461654528":
				case "2067497674768151552":
				case "2098549361813251072":
				case "2098549875992978432":
				case "2098550091529874432":
						DataSet tempDs = MfgfeeAllocHelper.getResourceProQty(orgFilter, bookDateFilter, baseFilter, costDriverId);
						this.addDataSet(unionList, tempDs);
						break;

				// Two labels reach the process finished-quantity helper. Its costdriver comes from
				// appNum, not from the id in hand.
				case "2067497285301859328":
				case "2098549644492565504":
						DataSet feOnCostObject = MfgfeeAllocHelper.getProFinishInputOnCostObject(factorgFilter, bookDateFilter, baseFilter, appNum);
						this.addDataSet(unionList, feOnCostObject);
						break;

				// Every other id is treated as a resource-linked process driver and sent to
				// getCOResourceUse in one batch.
				default:
						diyCostDriverIds.add(costDriverId);
						break;
			}
		}

		// 其余成本动因取资源耗用
		if (!CadEmptyUtils.isEmpty(diyCostDriverIds)) {
			// Rebuilt with the same arguments as the org filter above, whose instance already sits
			// in the DIY query's filter list.
			orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver",
					groupCostaccountType.t1, groupCostaccountType.t2);
			// The final true selects process mode: only OPRNO drivers, with process-entry columns
			// kept in the grouping.
			DataSet resource = getCOResourceUse(appNum, orgFilter, bookDateFilter, baseFilter, diyCostDriverIds,
					costAccountId, periodId, false, Long.valueOf(0L), true);
			resource = resource.select("costdriver,org,costobject,material,processentryid,oproperation,workstation"
					+ ",oprdescription,pccostcenter,value");
			this.addDataSet(unionList, resource);
		}
		// The final filter removes rows without a process entry (0 or less) from every source, DIY
		// rows included.
		diyCostDriverDs = diyCostDriverDs.union(unionList.toArray(new DataSet[0])).filter("processentryid > 0");
		return diyCostDriverDs;
	}

    /**
     * Static process quantities from resource-use bills. The id decides the measure. Qualified or
     * junk quantity is taken as a maximum per source bill and process entry; hours are summed per
     * process entry; any other id returns null.
     */
    public static DataSet getResourceProQty(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,Long costDriverId ) {
        List<QFilter> filters = new ArrayList(10);
        String algoKey = "MfgfeeAllocHelper.getResourceProQty";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        DataSet allHour = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse", "srcbillid,resource,org,entryentity.costobject costobject,entryentity.costobject.material material,processentryid,processentryid.oproperation oproperation,processentryid.workstation workstation,processentryid.oprdescription oprdescription,processentryid.costcenter pccostcenter,qualifyqty,junkqty,entryentity.workhour workhour,entryentity.facthour value", filters.toArray(new QFilter[0]), (String)null);
        // Same hour normalisation as getAllHourOnCostCenter: workhour 10 multiplies by 60,
        // workhour 8 divides by 60, and other codes keep the value.
        allHour = allHour.select("resource,srcbillid,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,qualifyqty,junkqty,workhour,case when workhour=10 then value*60 when workhour=8 then value/60 else value end value");
        if (CostDriverIdConstant.PRO_QUALIFY_QTY_ACA.equals(costDriverId) || CostDriverIdConstant.PRO_QUALIFY_QTY_SCA.equals(costDriverId)) {
            // max per srcbillid takes one quantity per source bill instead of adding every
            // resource line. Example: one source bill with three resource lines each showing
            // qualifyqty 40 gives 40, not 120.
            allHour = allHour.groupBy(new String[]{"org", "srcbillid", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter"}).max("qualifyqty").finish();
            // srcbillid is dropped after grouping, so one process entry can keep several rows, one
            // per source bill.
            allHour = allHour.select(costDriverId + " costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,qualifyqty as value");
        } else if (CostDriverIdConstant.PRO_JUNK_QTY_ACA.equals(costDriverId) || CostDriverIdConstant.PRO_JUNK_QTY_SCA.equals(costDriverId)) {
            // Junk quantity follows the same max-per-source-bill rule as qualified quantity.
            allHour = allHour.groupBy(new String[]{"org", "srcbillid", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter"}).max("junkqty").finish();
            allHour = allHour.select(costDriverId + " costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,junkqty as value");
        } else if (CostDriverIdConstant.PRO_HOUR_ACA.equals(costDriverId) || CostDriverIdConstant.PRO_HOUR_SCA.equals(costDriverId)) {
            // Hours are summed across source bills and resources, unlike the max used for
            // quantities.
            allHour = allHour.groupBy(new String[]{"org", "costobject", "material", "processentryid", "oproperation", "workstation", "oprdescription", "pccostcenter"}).sum("value").finish();
            allHour = allHour.select(costDriverId + " costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,value");
        } else {
            return null;
        }
        return allHour;
    }

    /**
     * ECA cost-object values. DIY cost-object drivers valid at the period end are read, with group
     * expansion and de-duplication as in getStdValueDiy. Resource-use rows for every eca
     * link-resource driver are then appended.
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
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(getEffectDateFilter(periodId));
        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
        // Unlike the aca builder there is no driver-id condition, so every eca DIY cost-object
        // driver is read.
        DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver", "costdriver,id,billno,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value", filters.toArray(new QFilter[0]), (String)null);
        // Direct rows, group rows and rows with neither are split here; the group rows are
        // expanded through getCostCenterGroupDs.
        DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
        DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
        DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
        DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id").select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        DataSet diyCostDriverDs;
        Map<Long, Set<Long>> driverCenterMap = new HashMap(16);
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
            diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
        }

        diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, noCenterDs);
        // Sums per bill, driver, center, cost object and material, merging direct and
        // group-expanded rows that coincide.
        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
        diyCostDriverDs = diyCostDriverDs.addField("0", "unit").addField("'sca_diycostdriver'", "billtypenum");
        // Null ids make getCOResourceUse return every link-resource driver of eca; its rows
        // already carry billtypenum and unit.
        DataSet resource = this.getCOResourceUse(appNum, orgDiyFilter, bookDateFilter, baseFilter, (Set<Long>) null, costAccountId, periodId, false, 0L);
        diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, resource);
        return diyCostDriverDs;
    }

    /**
     * SCA cost-object values. Resource-use rows for the requested drivers come first. Each
     * requested id then adds a quantity or hour aggregate, and an id without a label adds the DIY
     * cost-object rows of that one driver.
     */
    private DataSet getScaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        String appNum = "sca";
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_factnedoutputbill", (Boolean)groupCostaccountType.t1, (String)groupCostaccountType.t2);
        QFilter accorgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_plannedoutputbill", (Boolean)groupCostaccountType.t1, (String)groupCostaccountType.t2);
        QFilter orgDiyFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver", (Boolean)groupCostaccountType.t1, (String)groupCostaccountType.t2);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appNum);
        List<QFilter> filters = new ArrayList(10);
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper stdValueDiy()";
        DataSet allDs = null;
        DataSet resource = this.getCOResourceUse(appNum, orgDiyFilter, bookDateFilter, basefilter, costDriverIds, costAccountId, periodId, false, 0L);
        // With no ids, the resource rows are returned with their own unit column. On the main path
        // unit is removed by the select below and added back as 0 at the end.
        if (CadEmptyUtils.isEmpty(costDriverIds)) {
            return resource;
        } else {
            // Reduces the resource rows to the ten-column cost-object shape that every aggregate
            // below also produces.
            resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,billtypenum");
            DataSet humanAndMachineHour = null;

            for (Long costDriverId : costDriverIds) {
                DataSet noCenterDs;
                DataSet groupDiyCostDriverDs;
                DataSet costCenterGroupDs;
                // Ids are matched as decimal strings, and each branch folds its result into allDs
                // with unionDs.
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
                        // Cost-object hours are loaded at most once per call through the DIY org
                        // filter and shared by the five hour cases.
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
                        // The cost-object stock helper receives the bookdate window, whereas the
                        // cost-center builders pass the bizdate window.
                        DataSet mftStock = this.getMftStockOnCostObject(orgfilter, bookDateFilter, basefilter, appNum);
                        allDs = unionDs(allDs, mftStock);
                        break;
                    // Each unlabeled id runs its own DIY query and group lookup, so N such ids
                    // mean N pairs of queries.
                    default:
                        filters.clear();
                        filters.add(orgDiyFilter);
                        filters.add(new QFilter("appnum", "=", appNum));
                        filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
                        filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
                        filters.add(new QFilter("effectperiod", "!=", 0L));
                        filters.add(new QFilter("costdriver", "=", costDriverId));
                        filters.add(getEffectDateFilter(periodId));
                        filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));
                        // The query is limited to this one driver by the costdriver condition
                        // added above.
                        DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver", "id,billno,costdriver,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value", filters.toArray(new QFilter[0]), (String)null);
                        DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
                        noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
                        groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
                        // Group membership is re-read for each unlabeled id.
                        costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
                        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id").select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
                        DataSet diyCostDriverDs;
                        Map<Long, Set<Long>> driverCenterMap = new HashMap(16);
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
                            diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
                        }

                        diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, noCenterDs);
                        // Summed per bill, driver, cost center, cost object and material after
                        // direct and group rows were merged.
                        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
                        diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
                        allDs = unionDs(allDs, diyCostDriverDs);
                        break;
                }
            }

            // allDs goes first in the union. When no case produced rows, the resource rows are
            // returned alone.
            if (allDs != null) {
                resource = DataSetUtils.union(allDs, resource);
            }

            // unit is appended last, so every path of this builder ends with the same trailing
            // column.
            resource = resource.addField("0", "unit");
            return resource;
        }
    }

	/**
	 * 获取完工产出单上成本对象对应的制造订单、委外订单、工序委外订单的在制品数据
	 * @param orgfilter
	 * @param bookDateFilter
	 * @param basefilter
	 * @param appNum
	 * @return 在制品数据，无对应订单时返回null
	 */
	public DataSet getMftStockOnCostObject(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appNum) {
		// Cost-object counterpart of getMftStockOnCostCenter. It uses the same order
		// classification and main-object substitution, but the stock rows keep their own id,
		// billno, material and billtypenum and are not summed.
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);

		// Distinct cost objects of the period's finished-output bills, with the fields needed to
		// pick the order entity.
		DataSet mftStockBillInfo = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_factnedoutputbill",
			"org,manuorg,costcenter,entryentity.costobject costobject,entryentity.costobject.probill as probill," +
					"entryentity.costobject.mainproobj mainproobj,entryentity.costobject.isoutsource as isoutsource," +
					"entryentity.costobject.sotype sotype",
			filters.toArray(new QFilter[0]), null).distinct();
		// 生产订单id
		Set<Long> pomBillIds = new HashSet<>(1024);
		// 委外订单id
		Set<Long> omBillIds = new HashSet<>(1024);
		// 工序委外订单id
		Set<Long> propBillIds = new HashSet<>(1024);

		// Ids of main cost objects to be resolved in one query below.
		Set<Long> mainproobjIds = new HashSet<>(1024);

		//根据成本对象的类型确定订单类别
		mftStockBillInfo.copy().forEach(s ->{
			Long mainproobj = s.getLong("mainproobj");
			// 有主成本对象时，取主成本对象的订单信息
			if (!kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(mainproobj)) {
				mainproobjIds.add(mainproobj);
			} else {
				if ("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("probill"));
				} else {
					if (s.getBoolean("isoutsource")) {
						omBillIds.add(s.getLong("probill"));
					} else {
						pomBillIds.add(s.getLong("probill"));
					}
				}
			}
		});

		// Skipped when no row points at a main cost object, leaving the rows as read.
		if (!mainproobjIds.isEmpty()) {
			QFilter cbFilter = new QFilter("id", "in", mainproobjIds);
			DataSet cbResultDs = QueryServiceHelper.queryDataSet("getProBillInfo",
					"cad_costobject",
					"id,probill as mainprobill,isoutsource,sotype",
					cbFilter.toArray(), null);

			cbResultDs.copy().forEach(s -> {
				if ("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("mainprobill"));
				} else {
					if (s.getBoolean("isoutsource")) {
						omBillIds.add(s.getLong("mainprobill"));
					} else {
						pomBillIds.add(s.getLong("mainprobill"));
					}
				}
			});

			// 有主成本对象的行，以主成本对象及其订单替换
			mftStockBillInfo = mftStockBillInfo.select("org,manuorg,costcenter,costobject,probill,mainproobj");
			mftStockBillInfo = mftStockBillInfo.leftJoin(cbResultDs).on("mainproobj", "id")
					.select(new String[]{"org", "manuorg", "costcenter", "costobject", "probill"}, new String[]{"id", "mainprobill"}).finish();
			// Rows with a main cost object are re-keyed to it, so a co- or by-product's stock is
			// reported on the main cost object.
			mftStockBillInfo = mftStockBillInfo.select("org,manuorg,costcenter,case when id is not null then id else costobject end costobject," +
					"case when id is not null then mainprobill else probill end probill").distinct();
		}

		// 根据订单id获取相应在制品信息
		// 生产在制品
		DataSet assemblyDataSet = null;
		// Each stock query tags its rows with the entity number in billtypenum, so rows from the
		// three sources stay distinguishable after the union.
		if (!CadEmptyUtils.isEmpty(pomBillIds)) {
			QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);
			assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock",
					"pom_mftstock",
					"id,billno,stockentry.materialid.masterid as material,stockentry.demandqty AS value,orderentryid,'pom_mftstock' as billtypenum",
					new QFilter[]{orderEntryQf}, null);
		}

		// 委外在制品
		if (!CadEmptyUtils.isEmpty(omBillIds)) {
			QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);
			DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock",
					"om_mftstock",
					"id,billno,stockentry.materialid.masterid as material,stockentry.demandqty AS value, orderentryid,'om_mftstock' as billtypenum",
					new QFilter[]{omOrderEntryQf}, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			} else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}
		}

		// 工序委外在制品
		if (!CadEmptyUtils.isEmpty(propBillIds)) {
			QFilter propOrderEntryQf = new QFilter("orderentryid", "in", propBillIds);
			DataSet propAssemblyDataSet = QueryServiceHelper.queryDataSet("getpropmftStock",
					"prop_mftstock",
					"id,billno,stockentry.materialid.masterid as material,stockentry.demandqty AS value,orderentryid,'prop_mftstock' as billtypenum",
					new QFilter[]{propOrderEntryQf}, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = propAssemblyDataSet;
			} else {
				assemblyDataSet = assemblyDataSet.union(propAssemblyDataSet);
			}
		}

		// Null means no order id was found; the callers fold the result with unionDs or
		// addDataSet.
		if (assemblyDataSet == null) {
			return null;
		}

		// 与订单关联,获取在制品数量
		mftStockBillInfo = mftStockBillInfo.join(assemblyDataSet, JoinType.INNER).on("probill", "orderentryid")
				.select(new String[]{"org", "manuorg", "costcenter", "costobject"},
						new String[]{"id", "billno", "material", "value", "billtypenum"})
				.finish();
		// Stock rows keep their material from the stock entry, not from the cost object.
		if (MfgfeeAllocHelper.isSCA(appNum)) {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_SCA + " costdriver,id,billno,org,manuorg,costcenter," +
					"costobject,material,value,billtypenum");
		} else {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_ACA + " costdriver,id,billno,org,manuorg,costcenter," +
					"costobject,material,value,billtypenum");
		}
		return mftStockBillInfo;
	}

	/**
	 * 直接人工和机器费用#实际工时
	 */
	public DataSet getActualHourOnCostObject(DataSet humanAndMachineHour,String appId){
		// Filters the shared set from getAllHourOnCostObject. id and billno are group keys, so the
		// output has one row per resource-use bill and cost object.
		DataSet actualHour=humanAndMachineHour.filter("isoutsource = false");
		actualHour=actualHour.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			actualHour=actualHour.select(CommonConstant.ACTUAL_HOUR_SCA +" costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			actualHour=actualHour.select(CommonConstant.ACTUAL_HOUR_ACA +" costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}

		return actualHour;
	}

	/**
	 * 直接人工和机器费用-委外费用#实际工时
	 */
	public DataSet getOutActualHourOnCostObject(DataSet humanAndMachineHour,String appId){
		// Outsourced complement of the actual-hour split, again with no resource-type test.
		DataSet outActualHour=humanAndMachineHour.filter("isoutsource = true");
		outActualHour=outActualHour.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}
		return outActualHour;
	}

	/**
	 * 直接人工和机器费用#人工工时
	 */
	public DataSet getHumanHourOnCostObject(DataSet humanAndMachineHour,String appId){
		//人工工时
		DataSet humanHour=humanAndMachineHour.filter("resType = 'mpdm_manuperson' and isoutsource = false");
		// Summed per resource-use bill, cost center, cost object and material.
		humanHour=humanHour.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}
		return humanHour;
	}

	/**
	 * 直接人工和机器费用-委外费用#人工工时
	 */
	public DataSet getOutHumanHourOnCostObject(DataSet humanAndMachineHour,String appId){
		// Outsourced manuperson hours, the complement of the in-house human split.
		DataSet outHumanHour=humanAndMachineHour.filter("resType = 'mpdm_manuperson' and isoutsource = true");
		outHumanHour=outHumanHour.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			outHumanHour=outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			outHumanHour=outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}
		return outHumanHour;
	}

	/**
	 * 直接人工和机器费用#机器工时
	 */
	public DataSet getMachineHourOnCostObject(DataSet humanAndMachineHour,String appId) {
		// 机器工时：设备、工具资源、工装设备、模具
		DataSet machineHour = humanAndMachineHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
		// Machine rows are not split by isoutsource, matching the cost-center machine split.
		machineHour = machineHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}
		return machineHour;
	}

	/**
	 * 查询资源使用（工时）单
	 */
	public DataSet getAllHourOnCostObject(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter) {
		// Resource-use hour rows per cost object with normalised value and resType, tagged
		// sca_resourceuse. The five OnCostObject hour splitters filter this same set.
		List<QFilter> filters=new ArrayList<>(10);
		String algoKey="MfgfeeAllocHelper.getAllHourOnCostObject";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		DataSet allHour = QueryServiceHelper.queryDataSet(algoKey,"sca_resourceuse",
				"id,billno,resource,org,manuorg,costcenter,entryentity.costobject costobject,entryentity.workhour workhour," +
						"entryentity.facthour value,entryentity.costobject.material material,entryentity.costobject.isoutsource isoutsource,"
						+"entryentity.costobject.auxpty auxpty",
				filters.toArray(new QFilter[0]), null);
		//工时单位转换，分->小时，小时->分
		allHour=allHour.select("id,billno,resource,org,manuorg,costcenter,costobject,workhour," +
				"case when workhour=10 then value*60 when workhour=8 then value/60 else value end value,material,isoutsource,auxpty");

		//资源类别
		QFilter status= new QFilter("status","=","C");
		// First resources entry of status C resources only; the inner join below drops hour rows
		// of any other resource.
		QFilter seq=new QFilter("resourcesentryentity.seq","=",1);
		DataSet resourceDataSet=QueryServiceHelper.queryDataSet(algoKey,"mpdm_resources",
				"id,resourcesentryentity.itemclasstype AS resType",
				new QFilter[]{status,seq},null);
		allHour=allHour.join(resourceDataSet, JoinType.INNER).on("resource","id")
				.select(allHour.getRowMeta().getFieldNames(),new String[]{"resType"}).finish();
		// billtypenum is appended after the join so it sits at the end of the row.
		return allHour.addField("'sca_resourceuse'","billtypenum");
	}

	/**
	 * 按关联资源的成本动因取资源使用量：按资源或资源类别匹配，分产品汇总。
	 * @param appNum 应用编码
	 * @param orgfilter 组织过滤
	 * @param bookDateFilter 期间过滤
	 * @param basefilter 基础过滤
	 * @param costDriverIds 成本动因id集合
	 * @param costaccountId 成本账簿id
	 * @param periodId 期间id
	 * @param planData false-实际数据，true-标准数据
	 * @param planSchemeId 标准方案id
	 * @return 资源使用量数据集
	 */
	public DataSet getCOResourceUse(String appNum,QFilter orgfilter, QFilter bookDateFilter,
									QFilter basefilter,Set<Long> costDriverIds,Long costaccountId,
									Long periodId,boolean planData, Long planSchemeId){
		// Cost-object resource use without process breakdown.
		return getCOResourceUse(appNum,orgfilter, bookDateFilter,
				basefilter,costDriverIds,costaccountId,
				periodId,planData, planSchemeId,false);
	}

	/**
	 * 按关联资源的成本动因取资源使用量：按资源或资源类别匹配，分产品或分工序汇总。
	 * @param appNum 应用编码
	 * @param orgfilter 组织过滤
	 * @param bookDateFilter 期间过滤
	 * @param basefilter 基础过滤
	 * @param costDriverIds 成本动因id集合
	 * @param costaccountId 成本账簿id
	 * @param periodId 期间id
	 * @param planData false-实际数据，true-标准数据
	 * @param planSchemeId 标准方案id
	 * @param isProcess false-分产品，true-分工序
	 * @return 资源使用量数据集
	 */
	public static DataSet getCOResourceUse(String appNum,QFilter orgfilter, QFilter bookDateFilter,
									QFilter basefilter,Set<Long> costDriverIds,Long costaccountId,
									Long periodId,boolean planData,Long planSchemeId,boolean isProcess){
		// Static resource-use reader for link-resource drivers. A driver matches one resource
		// directly or whole resource item classes. Plan mode reads cad_planresource for the
		// scheme, account and period. Actual mode reads sca_resourceuse within the book dates,
		// converting hours and choosing facthour or factuse by matchreport.
		List<QFilter> filters=new ArrayList<>();
		String algoKey="macc.cad.MfgfeeAllocHelper.getCOResourceUse";
		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("islinkresource", "=", Boolean.TRUE));
		filters.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
		// An empty id set adds no id condition, so every link-resource driver of the app is read.
		if (!CadEmptyUtils.isEmpty(costDriverIds)) {
			filters.add(new QFilter("id", "in", costDriverIds));
		}
		// In process mode only drivers whose processsettings is OPRNO qualify.
		if(isProcess){
			filters.add(new QFilter("processsettings", "=","OPRNO"));
		}

		// resource.fbasedataid yields one row per selected resource for resource-matched drivers.
		DataSet resourceDriver=QueryServiceHelper.queryDataSet(algoKey,"cad_costdriver",
				"id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport",
				filters.toArray(new QFilter[0]),null);

		//过滤 资源项目(resource)动因
		DataSet resource=resourceDriver.filter("matchpattern = 'resource'")
				.select("id,resource,matchreport");

		//过滤 资源类别(resourcetype)动因
		DataSet resourcetype=resourceDriver.filter("matchpattern = 'resourcetype'")
				.select("id,resource,resourcetype,matchreport");

		List<Object[]> datasetlist = new ArrayList<>(10);

		// 资源类别为逗号分隔的多选值，拆分为每个类别一行
		RowMeta rowMeta = resourcetype.getRowMeta();
		// The original row layout is reused so the rebuilt rows keep every column.
		Field[] fields = rowMeta.getFields();
		for (Row row : resourcetype) {
			String resourcetype1 = row.getString("resourcetype");
			// resourcetype holds comma-separated codes, and each non-empty code becomes its own
			// row with the other columns copied. Example: a driver row with "A,E" becomes two
			// rows, one with A and one with E.
			String[] split = resourcetype1.split(",");
			for (String str : split) {
				if (!CadEmptyUtils.isEmpty(str)) {
					Object[] rowData = new Object[fields.length];
					for (int i = 0; i < fields.length; i++) {
						Object val = row.get(i);
						rowData[i] = val;
					}
					// Only the resourcetype slot is overwritten; id, resource and matchreport are
					// copied from the source row.
					rowData[rowMeta.getFieldIndex("resourcetype")] = str;
					datasetlist.add(rowData);
				}
			}
		}
		// Codes A to E are mapped to resource item-class entity numbers. Any other code maps to
		// null and matches no resource in the join below.
		resourcetype=Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
				.select("id,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource'" +
						" when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end " +
						"resourcetype,matchreport");
		// All resources are read without a status filter. The join on item class turns one code
		// row into one row per resource of that class.
		DataSet resoureAndType=QueryServiceHelper.queryDataSet("mm","mpdm_resources",
				"id as resourceid,resourcesentryentity.itemclasstype resourcetype",null,null);

		resourcetype=resourcetype.join(resoureAndType,JoinType.INNER).on("resourcetype","resourcetype")
				.select(resourcetype.getRowMeta().getFieldNames(),new String[]{"resourceid"}).finish();

		// Grouping without aggregation removes repeated driver and resource pairs.
		resourcetype= resourcetype.groupBy(new String[]{"id","resourceid","matchreport"}).finish()
				.select("id,resourceid resource,matchreport");

		// The list is reused for the bill query: org filter first, then the mode-specific
		// conditions.
		filters.clear();
		filters.add(orgfilter);
		DataSet resourceData;
		//标准数据
		if(planData){
			// Plan rows have no cost object, so costobject and material are the constant 0.
			filters.add(new QFilter("planscheme", "=",planSchemeId));
			filters.add(new QFilter("costaccount", "=",costaccountId));
			filters.add(new QFilter("period", "=",periodId));
			resourceData=QueryServiceHelper.queryDataSet(algoKey,"cad_planresource",
					"id as resourceid,billno,org,manuorg,costcenter,resource," +
							"resource.resourcesentryentity.itemclasstype as resourcetype," +
							"resourceunit,qty,0 as costobject,0 as material",filters.toArray(new QFilter[0]),null);
			resource=resource.join(resourceData,JoinType.INNER).on("resource","resource")
					.select(resource.getRowMeta().getFieldNames(),
							new String[]{"resourceid","billno","org","manuorg","costcenter","costobject","material","resourceunit","qty"}).finish();
			resourcetype=resourcetype.join(resourceData,JoinType.INNER).on("resource","resource")
					.select(resourcetype.getRowMeta().getFieldNames(),
							new String[]{"resourceid","billno","org","manuorg","costcenter","costobject","material","resourceunit","qty"}).finish();

			// Plan quantities are normalised by resourceunit with the same rule used for hours: 10
			// multiplies by 60, 8 divides by 60.
			resource=resource.union(resourcetype).select("id,resourceid,billno," +
					"resource,matchreport,org,manuorg,costcenter,costobject,material,resourceunit," +
					"case when resourceunit=10 then qty*60 when resourceunit=8 then qty/60 else qty end qty");


			resource=resource.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material," +
					"resourceunit as unit,qty as value");

			// Summed per driver and plan bill. The output id is the plan bill id and unit is 0.
			resource=resource.groupBy(new String[]{"costdriver","resourceid","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();

			resource=resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum,0 as unit");
		}else{
			// Actual mode uses the bookdate window and the billstatus/appnum base filter.
			filters.add(bookDateFilter);
			filters.add(basefilter);

			resourceData=QueryServiceHelper.queryDataSet(algoKey,"sca_resourceuse",
					"id as resourceid,billno,org,manuorg,costcenter,resource,"
							+"resource.resourcesentryentity.itemclasstype as resourcetype,"
							+"entryentity.workhour as workhour,"
							+"entryentity.facthour as facthour,"
							+"entryentity.factuse as factuse,"
							+"entryentity.costobject as costobject,"
							+"entryentity.material as material,"
							+"processentryid,"
							+"processentryid.oproperation oproperation,"
							+"processentryid.workstation workstation,"
							+"processentryid.oprdescription oprdescription,"
							+"processentryid.costcenter pccostcenter",
					filters.toArray(new QFilter[0]),null);
			resource=resource.join(resourceData,JoinType.INNER).on("resource","resource")
					.select(resource.getRowMeta().getFieldNames(),
							new String[]{"resourceid","billno","workhour","org","manuorg","costcenter","costobject","material",
									"facthour","factuse","processentryid","oproperation","workstation","oprdescription","pccostcenter"}).finish();
			resourcetype=resourcetype.join(resourceData,JoinType.INNER).on("resource","resource")
					.select(resourcetype.getRowMeta().getFieldNames(),
							new String[]{"resourceid","billno","workhour","org","manuorg","costcenter","costobject","material",
									"facthour","factuse","processentryid","oproperation","workstation","oprdescription","pccostcenter"}).finish();

			//union后，根据匹配报告源 facthour/factuse取数值
			resource=resource.union(resourcetype).select("id,resourceid,billno," +
					"resource,matchreport,org,manuorg,costcenter,costobject,material,workhour," +
					"case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse,processentryid,oproperation,workstation,oprdescription,pccostcenter");


			// matchreport 'total' takes the converted facthour, and any other value takes factuse
			// unchanged. Example: facthour 2 with workhour 10 gives 120 for a total driver, while
			// another driver on the same line uses its factuse.
			resource=resource.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material," +
					"workhour as unit,case when matchreport='total' then facthour else factuse end value,processentryid,oproperation,workstation,oprdescription,pccostcenter");

			// In process mode the grouping keeps the operation columns. Without it, rows of
			// different process entries on one bill are summed together.
			if(isProcess){
				resource=resource.groupBy(new String[]{"costdriver","resourceid","billno","org","manuorg","costcenter","costobject","material","processentryid","oproperation","workstation","oprdescription","pccostcenter"}).sum("value").finish();
				resource=resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material," +
						"value,'sca_resourceuse' as billtypenum,0 as unit,processentryid,oproperation,workstation,oprdescription,pccostcenter");
			}else{
				resource=resource.groupBy(new String[]{"costdriver","resourceid","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
				resource=resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material," +
						"value,'sca_resourceuse' as billtypenum,0 as unit");
			}

		}

		return resource;
	}

    /**
     * ACA cost-object values. DIY cost-object drivers among the requested ids are read first, then
     * one aggregate per labelled id, resource use for the requested ids, and joint and secondary
     * product transfers.
     */
    private DataSet getAcaCostObjectStdValue(Long orgId, Long costAccountId, Long periodId, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
        String appnum = "aca";
        QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_factnedoutputbill", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter accorgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_plannedoutputbill", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter orgDiyFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appnum);
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper stdValueDiy()";
        //自定义成本动因
        filters.add(orgDiyFilter);
        filters.add(new QFilter("appnum", "=", appnum));
        filters.add(new QFilter("costdriver.allocclass", "=", "COSTOBJECT"));
        filters.add(new QFilter("costdriver.iscomplexcd", "=", false));
        //成本动因
        filters.add(new QFilter("costdriver", "in", costDriverIds));
        //生效期间
        filters.add(new QFilter("effectperiod", "!=", 0L));
        filters.add(getEffectDateFilter(periodId));
        // 过滤关联资源
        filters.add(new QFilter("costdriver.islinkresource", "=", false));
        // DIY rows are limited to the requested ids, the effect-date window and
        // non-resource-linked drivers allocated to cost objects.
        DataSet alldiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver", "id,billno,costdriver,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value", filters.toArray(new QFilter[0]), null);

        //拆分为有成本中心的，有成本中心组的，没有成本中心和成本中心组的
        DataSet centerDiyCostDriverDs = alldiyCostDriverDs.filter("costcenter != 0");
        //没有成本中心和成本中心组的
        DataSet noCenterDs = alldiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");

        DataSet groupDiyCostDriverDs = alldiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
        DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id").select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        DataSet diyCostDriverDs;
        Map<Long, Set<Long>> driverCenterMap = new HashMap<>(16);
        centerDiyCostDriverDs.copy().forEach(s -> driverCenterMap.computeIfAbsent(s.getLong("costdriver"), p -> new HashSet<>()).add(s.getLong("costcenter")));
        if (!CadEmptyUtils.isEmpty(driverCenterMap)) {
            DataSet allFilterGroupDiyCostDriverDs = null;
            for (Map.Entry<Long, Set<Long>> driverCenterEntry : driverCenterMap.entrySet()) {
                DataSet filterGroupDiyCostDriverDs = groupDiyCostDriverDs.filter("costdriver = " + driverCenterEntry.getKey() + " and costcenter not in " + CadUtils.setToSql(driverCenterEntry.getValue()));
                if (allFilterGroupDiyCostDriverDs == null) {
                    allFilterGroupDiyCostDriverDs = filterGroupDiyCostDriverDs;
                } else {
                    allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, filterGroupDiyCostDriverDs);
                }
            }
            if (allFilterGroupDiyCostDriverDs != null) {
                diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, allFilterGroupDiyCostDriverDs);
            } else {
                diyCostDriverDs = centerDiyCostDriverDs;
            }
        } else {
            diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
        }
        diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, noCenterDs);
        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material").addField("'sca_diycostdriver'", "billtypenum");
        // Empty ids return the DIY rows alone with unit 0, skipping aggregates, resource use and
        // transfers.
        if (CadEmptyUtils.isEmpty(costDriverIds)) {
            return diyCostDriverDs.addField("0", "unit");
        }

        //定义数据集
        DataSet finishInput = null, outFinishInput = null, assistFinishInput = null, outAssistFinishInput = null, reWorkAssistFinishInput = null;
        DataSet plannedOutput = null, mftStock = null, onProduct = null;
        DataSet humanAndMachineHour = null, machineHour = null, humanHour = null, outHumanHour = null, actualHour = null, outActualHour = null;
        DataSet isreworkFinishInput = null, endInProduceQtyOnCostObject = null, equivalentOnCostObject = null;
        // Each label assigns its own variable, so an id listed twice recomputes and keeps one
        // aggregate. Ids without a label are skipped here; they may still be covered by the DIY
        // query or by resource use.
        for (Long costDriverId : costDriverIds) {
            String costDriverIdStr = String.valueOf(costDriverId);
            if ("844089614712364043".equals(costDriverIdStr)) {
                finishInput = getFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appnum);
            } else if ("844089614712364044".equals(costDriverIdStr)) {
                outFinishInput = getOutFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appnum);
            } else if ("844090490004888583".equals(costDriverIdStr)) {
                assistFinishInput = getAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appnum);
            } else if ("844090490004888584".equals(costDriverIdStr)) {
                outAssistFinishInput = getOutAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appnum);
            } else if ("844090490004888585".equals(costDriverIdStr)) {
                reWorkAssistFinishInput = getReWorkAssistFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appnum);
            } else if ("844090490004888582".equals(costDriverIdStr)) {
                isreworkFinishInput = getIsreworkFinishInputOnCostObject(orgfilter, bookDateFilter, basefilter, appnum);
            } else if ("844090490004888586".equals(costDriverIdStr)) {
                endInProduceQtyOnCostObject = getEndInProduceQtyOnCostObject(orgId, costAccountId, periodId);
            } else if ("844090490004888587".equals(costDriverIdStr)) {
                equivalentOnCostObject = getEquivalentOnCostObject(orgDiyFilter, periodId);
            } else if ("844089929922698251".equals(costDriverIdStr)) {
                plannedOutput = getPlannedOutputOnCostObject(accorgfilter, datefilter, basefilter, appnum);
            } else if ("1919779931978696704".equals(costDriverIdStr)) {
                mftStock = getMftStockOnCostObject(orgfilter, bookDateFilter, basefilter, appnum);
            } else if ("844090213742861323".equals(costDriverIdStr)) {
                onProduct = getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appnum);
            } else if ("844090490004888577".equals(costDriverIdStr)) {
                // Cost-object hours are loaded at most once and shared by all five hour branches.
                if (humanAndMachineHour == null) {
                    humanAndMachineHour = getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                }
                machineHour = getMachineHourOnCostObject(humanAndMachineHour, appnum);
            } else if ("844090490004888578".equals(costDriverIdStr)) {
                if (humanAndMachineHour == null) {
                    humanAndMachineHour = getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                }
                humanHour = getHumanHourOnCostObject(humanAndMachineHour, appnum);
            } else if ("844090490004888579".equals(costDriverIdStr)) {
                if (humanAndMachineHour == null) {
                    humanAndMachineHour = getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                }
                outHumanHour = getOutHumanHourOnCostObject(humanAndMachineHour, appnum);
            } else if ("844090490004888580".equals(costDriverIdStr)) {
                if (humanAndMachineHour == null) {
                    humanAndMachineHour = getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                }
                actualHour = getActualHourOnCostObject(humanAndMachineHour, appnum);
            } else if ("844090490004888581".equals(costDriverIdStr)) {
                if (humanAndMachineHour == null) {
                    humanAndMachineHour = getAllHourOnCostObject(orgDiyFilter, bookDateFilter, basefilter);
                }
                outActualHour = getOutActualHourOnCostObject(humanAndMachineHour, appnum);
            }
        }

        List<DataSet> unionList = new ArrayList<>(20);
        addDataSet(unionList, finishInput);
        addDataSet(unionList, outFinishInput);
        addDataSet(unionList, assistFinishInput);
        addDataSet(unionList, outAssistFinishInput);
        addDataSet(unionList, reWorkAssistFinishInput);

        //资源耗用的成本动因数据
        DataSet resource = getCOResourceUse(appnum, orgDiyFilter, bookDateFilter, basefilter, costDriverIds, costAccountId, periodId, false, 0L);

        addDataSet(unionList, isreworkFinishInput);
        addDataSet(unionList, plannedOutput);
        addDataSet(unionList, mftStock);
        addDataSet(unionList, onProduct);
        addDataSet(unionList, machineHour);
        addDataSet(unionList, humanHour);
        addDataSet(unionList, outHumanHour);
        addDataSet(unionList, actualHour);
        addDataSet(unionList, outActualHour);
        addDataSet(unionList, endInProduceQtyOnCostObject);
        addDataSet(unionList, equivalentOnCostObject);

        DataSet resultAllDs;
        // unionList is empty when no label matched; the DIY rows are then used alone before unit
        // is added.
        if (CadEmptyUtils.isEmpty(unionList)) {
            resultAllDs = diyCostDriverDs.addField("0", "unit");
        } else {
            resultAllDs = diyCostDriverDs.union(unionList.toArray(new DataSet[0])).addField("0", "unit");
        }
        // Resource rows already carry unit from getCOResourceUse and are appended after the
        // quantity union.
        resultAllDs = DataSetUtils.union(resultAllDs, resource);

        //主副产转入：包括联产品分摊的主产品的主副产转入成本；副产品的主副产转入成本
        DataSet joinAndSecDs = getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter, costDriverIds, costAccountId);
        // Null when none of the requested ids has a source driver; no transfer rows are added
        // then.
        if (joinAndSecDs != null) {
            joinAndSecDs = joinAndSecDs.addField("0", "unit");
            resultAllDs = DataSetUtils.union(resultAllDs, joinAndSecDs);
        }
        return resultAllDs;
    }

    /**
     * Delegates with containJoin false.
     */
    public DataSet getJoinAndSecOnCostObject(Long orgId, QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds, Long costaccountId) {
        return getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter, costDriverIds, costaccountId, false);
    }

    /**
     * Transfer quantities for drivers derived from another driver. Only derived drivers whose
     * source is the ACA finished-input driver produce rows. With containJoin, completed quantity
     * of C and A products is returned per derived driver. Otherwise joint and secondary outputs
     * are re-attributed to their product group's main cost object, optionally weighted, and
     * main-product output is added.
     */
    public DataSet getJoinAndSecOnCostObject(Long orgId, QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds, Long costaccountId, boolean containJoin) {
        DataSet finalFinishInput = null;
        //主副产
        QFilter qFilter = new QFilter("id", "in", costDriverIds);
        qFilter.and("srccostdriver", "!=", 0L);
        // The query returns only requested ids that have a source driver. When it is empty the
        // method returns null without reading any bills.
        DataSet costDriverInfo = QueryServiceHelper.queryDataSet("getCostDriverInfo", "cad_costdriver", "id,isjoin,isweight,issecond,srccostdriver", qFilter.toArray(), null);
        if (!costDriverInfo.isEmpty()) {
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(orgfilter);
            filters.add(bookDateFilter);
            filters.add(basefilter);
            // Bills collected under this cost account or under account 0 are read.
            QFilter costAccountFilter = new QFilter("collcostaccount", "in", Sets.newHashSet(costaccountId, 0L));
            filters.add(costAccountFilter);
            filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));
            if (containJoin) {
                filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[]{"C", "A"}));
                DataSet finishInput = QueryServiceHelper.queryDataSet("getFactOutBill", "cad_factnedoutputbill", "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);
                finishInput = finishInput.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
                // find records whether any derived driver used finishInput. If none did, the set
                // is closed, since it will not be returned.
                boolean find = false;
                for (Row row : costDriverInfo) {
                    long srcCostDriver = row.getLong("srccostdriver");
                    long costDriverId = row.getLong("id");
                    if (CommonConstant.FINISH_INPUT_ACA == srcCostDriver) {
                        find = true;
                        //成品转入
                        DataSet tempDs = finishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
                        if (finalFinishInput == null) {
                            finalFinishInput = tempDs;
                        } else {
                            finalFinishInput = finalFinishInput.union(tempDs);
                        }
                    }
                }
                if (!find) {
                    finishInput.close();
                }
                return finalFinishInput;
            }

            // Reads every in-house output row with its product type, product group, weight and
            // srcbillnumber. Main (C), joint (A) and secondary (B) rows are split below.
            DataSet allFinishInput = QueryServiceHelper.queryDataSet("getFactOutBill", "cad_factnedoutputbill", "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject joincostobject,entryentity.costobject.material joinmaterial,entryentity.costobject.weight weight,entryentity.costobject.producttype producttype,entryentity.costobject.productgroup productgroup,entryentity.costobject.srcbillnumber srcbillnumber,entryentity.costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);
            //主成本对象
            DataSet groupDs = allFinishInput.copy().select("productgroup").distinct();
            // Group ids are collected from a distinct copy, so allFinishInput remains available.
            Set<Long> groupIds = new HashSet<>(128);
            groupDs.forEach(s -> groupIds.add(s.getLong("productgroup")));
            // Product group 0 is removed, so outputs without a group do not look up main cost
            // objects.
            groupIds.remove(0L);
            // Main cost objects: producttype C, in-house, in one of the collected groups, under
            // this cost account or account 0.
            QFilter mainQFilter = new QFilter("productgroup", "in", groupIds);
            mainQFilter.and("producttype", "=", "C");
            mainQFilter.and("isoutsource", "=", false);
            mainQFilter.and("costaccount", "in", Sets.newHashSet(costaccountId, 0L));
            DataSet mainCostObjectDs = QueryServiceHelper.queryDataSet("getMainCostObject", "cad_costobject", "id,costcenter,material,productgroup,weight,srcbillnumber", mainQFilter.toArray(), null);
            //主产品的转入
            DataSet mainFinishInput = allFinishInput.filter("producttype == 'C'").addField("joincostobject", "costobject").addField("joinmaterial", "material");

            //关联到同产品组的主成本对象
            allFinishInput = allFinishInput.join(mainCostObjectDs, JoinType.INNER).on("costcenter", "costcenter").on("srcbillnumber", "srcbillnumber").on("productgroup", "productgroup").select(allFinishInput.getRowMeta().getFieldNames(), new String[]{"id as costobject", "material", "weight as mainweight"}).finish();
            //联产品数量
            DataSet joinFinishInput = allFinishInput.filter("producttype == 'A'");
            //分摊系数 = 主成本对象重量 / 联产品重量，分摊数量 = 分摊系数 * 数量
            joinFinishInput = joinFinishInput.addField("mainweight / weight", "allocweight");
            // Example: mainweight 2, joint weight 4 and value 10 give allocweight 0.5 and
            // allocvalue 5, booked on the main cost object.
            joinFinishInput = joinFinishInput.addField("allocweight * value", "allocvalue");
            //副产品
            DataSet secFinishInput = allFinishInput.filter("producttype == 'B'");

            // Each derived driver with the finished-input source adds rows according to its flags.
            // Secondary rows come in when issecond is set. Joint rows come in when isjoin is set,
            // weighted by allocvalue when isweight is set and with raw value otherwise.
            // Main-product rows are added in every case.
            for (Row row : costDriverInfo) {
                long srcCostDriver = row.getLong("srccostdriver");
                long costDriverId = row.getLong("id");
                if (CommonConstant.FINISH_INPUT_ACA == srcCostDriver) {
                    boolean isJoin = row.getBoolean("isjoin");
                    boolean isWeight = row.getBoolean("isweight");
                    boolean isSecond = row.getBoolean("issecond");
                    // Secondary rows carry the main cost object from the join, so their quantity
                    // is credited to it.
                    if (isSecond) {
                        //成品转入
                        DataSet tempDs = secFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
                        if (finalFinishInput == null) {
                            finalFinishInput = tempDs;
                        } else {
                            finalFinishInput = finalFinishInput.union(tempDs);
                        }
                    }
                    if (isJoin) {
                        //联产品转入
                        DataSet tempDs;
                        // isweight chooses between the weighted allocvalue and the joint product's
                        // own completed quantity.
                        if (isWeight) {
                            //按重量分摊
                            tempDs = joinFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,allocvalue as value,'cad_factnedoutputbill' as billtypenum");
                        } else {
                            tempDs = joinFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
                        }
                        if (finalFinishInput == null) {
                            finalFinishInput = tempDs;
                        } else {
                            finalFinishInput = finalFinishInput.union(tempDs);
                        }
                    }
                    //主产品主副产转入
                    if (mainFinishInput != null) {
                        // Reassigned on each matching driver with a new costdriver. The next
                        // driver selects from this result, which still has every column its select
                        // needs.
                        mainFinishInput = mainFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
                        finalFinishInput = unionDs(finalFinishInput, mainFinishInput);
                    }

                }
            }
        }
        return finalFinishInput;
    }

    /**
     * 获取关联资源的成本动因对应的资源用量/工时数据（计划数据取计划资源用量，否则取资源用量单）
     *
     * @return 字段：costdriver,id,billno,org,manuorg,costcenter,value,billtypenum,unit
     */
    private DataSet getResourceUse(String appId, QFilter orgfilter, QFilter bookDatefilter, QFilter basefilter, List<Long> costDriverId, Long costaccountId, Long periodId, boolean planData, Long planschemeId) {
        // Cost-center resource use for link-resource drivers. Drivers are matched to resources as
        // in getCOResourceUse, but the output is grouped per driver, org, manuorg, cost center and
        // resource bill.
        List<QFilter> filters = new ArrayList<>();
        String algoKey = "MfgfeeAllocHelper.getResourceUse";
        filters.add(new QFilter("appnum", "=", appId));
        filters.add(new QFilter("islinkresource", "=", true));
        filters.add(new QFilter("iscomplexcd", "=", false));
        // An empty list means all link-resource drivers of the app.
        if (!CadEmptyUtils.isEmpty(costDriverId)) {
            filters.add(new QFilter("id", "in", costDriverId));
        }

        // cad_costdriver成本动因基础信息
        DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver", "id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport", filters.toArray(new QFilter[0]), null);

        // 过滤出匹配模式是资源/资源类型的成本动因
        DataSet resource = resourceDriver.filter("matchpattern = 'resource'").select("id,resource,matchreport");
        // Resource-type drivers keep their code list here for the row split below.
        DataSet resourcetype = resourceDriver.filter("matchpattern = 'resourcetype'").select("id,resource,resourcetype,matchreport");

        // 将资源类型行转为多行
        List<Object[]> datasetlist = new ArrayList<>(10); //创建一个集合对象，用于存放行对象，方便程序相关处理
        RowMeta rowMeta = resourcetype.getRowMeta(); //获取原始的元数据
        Field[] fields = rowMeta.getFields();  // 获取原始的列
        for (Row row : resourcetype) {
            String resourcetype1 = row.getString("resourcetype");
            // Example: "B,C" becomes two rows for the same driver; empty pieces such as the one
            // after a trailing comma are skipped.
            String[] split = resourcetype1.split(","); // 用逗号分隔资源类型为多行
            for (String str : split) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    Object[] rowData = new Object[fields.length]; //创建一个一维列表，用于存储行中的所有字段
                    for (int i = 0; i < fields.length; i++) {
                        Object val = row.get(i);
                        rowData[i] = val;
                    }
                    rowData[rowMeta.getFieldIndex("resourcetype")] = str;
                    datasetlist.add(rowData);
                }
            }
        }
        // 这里生成数据集对象
        resourcetype = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
                .select("id,resource," +
                        "case when resourcetype='A' then 'mpdm_equipment' " +
                        "when resourcetype='B' then 'mpdm_toolsresource' " +
                        "when resourcetype='C' then 'mpdm_toolequip' " +
                        "when resourcetype='D' then 'mpdm_mould' " +
                        "when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");

        // 获取资源表的资源及对应的资源类型，按资源类型匹配出具体资源
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources", "id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);
        // Inner join on the item-class entity number expands each code row to every resource of
        // that class.
        resourcetype = resourcetype.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype").
                select(resourcetype.getRowMeta().getFieldNames(), new String[]{"resourceid"}).finish();
        //动因和资源去重
        resourcetype = resourcetype.groupBy(new String[]{"id", "resourceid", "matchreport"}).finish().select("id,resourceid resource,matchreport");

        // The list is reused for the bill query; org filter first.
        filters.clear();
        // Plan mode: quantities come from cad_planresource for the scheme, account and period,
        // normalised by resourceunit inside the query.
        if (planData) {
            filters.add(orgfilter);
            filters.add(new QFilter("costaccount", "=", costaccountId));
            filters.add(new QFilter("period", "=", periodId));
            filters.add(new QFilter("planscheme", "=", planschemeId));
            // 计划数据-从cad_planresource获取,按资源单位换算数量
            DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "cad_planresource", "org,id as resourceid,billno,manuorg,costcenter,resource,case when resourceunit=10 then qty*60 when resourceunit=8 then qty/60 else qty end value",
                    filters.toArray(new QFilter[0]), null);
            // Reduced to the columns the joins below take from the plan rows.
            resourceData = resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,value");

            //根据资源关联的资源维护中的资源,获取资源用量/工时
            resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource").select(resource.getRowMeta().getFieldNames(),
                    new String[]{"resourceid", "billno", "org", "manuorg", "costcenter", "value"}).finish();
            //根据资源类型关联的资源维护中的资源,获取资源用量/工时
            resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource").select(resourcetype.getRowMeta().getFieldNames(),
                    new String[]{"resourceid", "billno", "org", "manuorg", "costcenter", "value"}).finish();
            // 合并资源匹配模式、资源类型匹配模式数据
            resource = resource.union(resourcetype).select("id as costdriver,org,resourceid,billno,manuorg,costcenter,value");
            //按动因、组织、生产组织、成本中心、单据聚合数量
            resource = resource.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "resourceid", "billno"}).sum("value").finish();
            // billtypenum is cad_planresource here, whereas getCOResourceUse labels its plan rows
            // sca_resourceuse.
            resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'cad_planresource' as billtypenum,0 as unit");
        } else {
            // Actual mode: entries within the book dates under the base filter. costobject is read
            // but not grouped, so cost-object rows on one bill are summed per cost center.
            filters.add(orgfilter);
            filters.add(bookDatefilter);
            filters.add(basefilter);
            // 已采集数据-从资源用量表头/分录获取
            DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse", "org,id as resourceid,billno,manuorg,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse,entryentity.costobject as costobject",
                    filters.toArray(new QFilter[0]), null);
            resourceData = resourceData.select("org,resourceid,billno,manuorg,costcenter,resource,resourcetype,workhour,facthour,factuse,costobject");

            //根据资源关联的资源维护中的资源,获取资源用量/工时
            resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource").select(resource.getRowMeta().getFieldNames(),
                    new String[]{"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "facthour", "factuse"}).finish();
            //根据资源类型关联的资源维护中的资源,获取资源用量/工时
            resourcetype = resourcetype.join(resourceData, JoinType.INNER).on("resource", "resource").select(resourcetype.getRowMeta().getFieldNames(),
                    new String[]{"resourceid", "billno", "workhour", "org", "manuorg", "costcenter", "facthour", "factuse"}).finish();

            // 合并资源匹配模式、资源类型匹配模式数据
            resource = resource.union(resourcetype).select("id,resourceid,billno,resource,matchreport,org,manuorg,costcenter,workhour as unit," +
                    "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse");
            // matchreport 'total' chooses the converted facthour, otherwise factuse. Example:
            // workhour 8 with facthour 90 gives 1.5 for a total driver.
            resource = resource.select("id as costdriver,org,resourceid,billno,manuorg,costcenter,unit,case when matchreport='total' then facthour else factuse end value");
            //按动因、组织、生产组织、成本中心、单据聚合数量
            resource = resource.groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter", "resourceid", "billno"})
                    .sum("value").finish();
            // Output id is the resource-use bill id, and unit is 0 after the workhour code was
            // used for conversion.
            resource = resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,value,'sca_resourceuse' as billtypenum,0 as unit");
        }
        return resource;
    }

    /**
     * 已采集工时数据的的成本中心
     *
     * @param orgId   当前组织
     * @param periodId  当前期间
     * @param appnum     应用编码
     * @return 已采集工时数据的的成本中心
     */
    public DataSet getHasInputCostenter(Long orgId, Long periodId, String appnum){
        // Cost centers with resource-use entries of non-zero facthour in the period for this org
        // and app, one row each.
        String algokey = "MfgfeeAllocHelper.getHasInputCostenter";
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter datefilter = getBookDateFilter(periodId);
        QFilter basefilter = new QFilter("billstatus", "=", "C");// 单据状态：已审核
        basefilter.and("appnum", "=", appnum);// 应用
        // The condition is on the entry, so one non-zero entry is enough to include the bill's
        // cost center.
        basefilter.and("entryentity.facthour", "!=", 0L);// 工时
        DataSet resourceCollect = QueryServiceHelper.queryDataSet(algokey, "sca_resourceuse",
                "org,manuorg,costcenter", new QFilter[]{orgFilter, datefilter, basefilter}, null);
        // groupBy with no aggregate acts as distinct over the three columns.
        resourceCollect = resourceCollect.groupBy(new String[]{"org","manuorg","costcenter"}).finish();
        return resourceCollect;
    }

    /**
     * 在产品完工产量的成本中心
     *
     * @param orgId  组织
     * @param periodId  期间
     * @return 在产品完工产量的成本中心
     */
    public DataSet getHasWipCompleteCenter(Long orgId, Long periodId, String appNum){
        // Cost centers whose finished quantity for the period sums to non-zero. The filter runs
        // after summing, so entries of +5 and -5 cancel and the center drops out.
        String algoKey="MfgfeeAllocHelper.getHasWipCompleteCenter";
        QFilter filter = new QFilter("org","=",orgId);
        QFilter dateFilter = getBookDateFilter(periodId);
        filter.and("billstatus","=","C");
        filter.and("appnum","=",appNum);
        DataSet factDs = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
                "org,manuorg,costcenter,completeqty",
                new QFilter[]{filter,dateFilter},null);
        // Summed per org, manuorg and cost center before the zero check.
        factDs = factDs.groupBy(new String[]{"org","manuorg","costcenter"}).sum("completeqty").finish();
        factDs = factDs.filter("completeqty !=0");
        return factDs;
    }

    /**
     * 从制造费用分摊标准中获取执行条件为NO_WORK的成本中心
     * @param orgId 分摊组织
     * @param costAccountId 成本核算范围
     * @param periodId 期间
     */
    public DataSet getChooseNoInputCostenter(Long orgId, Long costAccountId, Long periodId) {
        // Cost centers of allocmold C standards whose execondition is NO_WORK, after group
        // expansion and priority filtering. No appnum condition is applied.
        String algoKey ="kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getChooseNoInputCostenter";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        // 状态
        orgfilter.and("billstatus", "=", "C");
        // 成本核算范围
        QFilter costAccountFilter = new QFilter("costaccount","in",Lists.newArrayList(0L,costAccountId));
        // Standards for this account, account 0 or no account are read; filterByPriority settles
        // overlaps.
        costAccountFilter.or(new QFilter("costaccount","is null",null));
        orgfilter.and(costAccountFilter);
        //发出方-直接取成本中心
        QFilter isSenderFilter = new QFilter("issender","=",true);
        // Direct senders bring their own costcenter.
        DataSet noInputCostenter = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,costaccount,costcentergroup,entryentity.expenseitem as expenseitem,execondition,costcenter",
                new QFilter[]{orgfilter,isSenderFilter}, null);
        //非发出方-按成本中心组取成本中心
        QFilter isNotSenderFilter = new QFilter("issender","=",false);
        // Group senders have no costcenter until the join below supplies one per member.
        DataSet noInputCostenterGroup = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,costaccount,costcentergroup,entryentity.expenseitem as expenseitem,execondition",
                new QFilter[]{orgfilter,isNotSenderFilter}, null);
        //获取接收成本中心组下的成本中心
        DataSet costCenterGroup = MfgfeeAllocHelper.getCostCenterGroupDs(orgId, periodId);
        // The left join keeps groups with no valid members as rows with a null costcenter.
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(noInputCostenterGroup.getRowMeta().getFieldNames(),new String[]{"costcenter"})
                .finish();
        // Positional union; both sides hold org, costaccount, costcentergroup, expenseitem,
        // execondition, costcenter in that order.
        noInputCostenter = noInputCostenter.union(noInputCostenterGroup);
        //按优先级过滤
        noInputCostenter = filterByPriority(noInputCostenter);
        //保留执行条件为NO_WORK的数据
        noInputCostenter = noInputCostenter.filter("execondition = 'NO_WORK'");
        noInputCostenter = noInputCostenter.select("costcenter");
        return noInputCostenter;
    }

    //从制造费用分摊标准中获取执行条件为NO_COM的成本中心
    public DataSet chooseNoComCostCenterSet(long orgId,
                                            long costAccountId, long periodId) {
        // Same steps as getChooseNoInputCostenter but keeps execondition NO_COM, and it reuses
        // that method's algo key.
        String algoKey ="kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getChooseNoInputCostenter";
        QFilter orgfilter = new QFilter("org", "=", orgId);
        orgfilter.and("allocmold", "=", "C");
        // 状态
        orgfilter.and("billstatus", "=", "C");
        // 成本核算范围
        QFilter costAccountFilter = new QFilter("costaccount","in",
                Lists.newArrayList(0L,costAccountId));
        costAccountFilter.or(new QFilter("costaccount","is null",null));
        orgfilter.and(costAccountFilter);
        //发出方-直接取成本中心
        QFilter isSenderFilter = new QFilter("issender","=",true);
        DataSet noInputCostenter = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,costaccount,costcentergroup,entryentity.expenseitem as expenseitem,execondition,costcenter",
                new QFilter[]{orgfilter,isSenderFilter}, null);
        //非发出方-按成本中心组取成本中心
        QFilter isNotSenderFilter = new QFilter("issender","=",false);
        DataSet noInputCostenterGroup = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
                "org,costaccount,costcentergroup,entryentity.expenseitem as expenseitem,execondition",
                new QFilter[]{orgfilter,isNotSenderFilter}, null);
        //获取接收成本中心组下的成本中心
        DataSet costCenterGroup = getCostCenterGroupDs(orgId,periodId);
        noInputCostenterGroup = noInputCostenterGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
                .select(noInputCostenterGroup.getRowMeta().getFieldNames(),new String[]{"costcenter"})
                .finish();
        noInputCostenter = noInputCostenter.union(noInputCostenterGroup);
        //按优先级过滤
        noInputCostenter = filterByPriority(noInputCostenter);
        //保留执行条件为NO_COM的数据
        noInputCostenter = noInputCostenter.filter("execondition = 'NO_COM'");
        noInputCostenter = noInputCostenter.select("costcenter");
        return noInputCostenter;
    }



    /**
     * 判断是否启用多工厂
     */
    public static boolean isEnableMulFactory(Long calOrgId) {
        // Returns false for a null org or a missing parameter, otherwise the multifactoryaccount
        // application parameter for that org.
        if (calOrgId == null) {
            return false;
        }
        Boolean multiFactoryAccount = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                "10", calOrgId, 0L, "multifactoryaccount");
        // A missing parameter value counts as disabled rather than raising an error.
        if (multiFactoryAccount == null) {
            return false;
        }
        return multiFactoryAccount;
    }

    /**
     * 集合转字符串
     *
     * @param ids 集合
     * @return (f,s)
     */
    public static String setToSql(Set<Long> ids) {
        // Empty or null input gives "(-1)", so an in-clause built from it stays valid. Otherwise
        // the ids are joined by commas in set iteration order; {3, 8} can give "(3,8)".
        if (CadEmptyUtils.isEmpty(ids)) {
            return "(-1)";
        }
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }
        // Removes the comma appended after the last id.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }

    /**
     * 业务日期在期间内的过滤条件
     *
     * @param periodId 期间id
     * @return QFilter 业务日期过滤条件
     */
    private QFilter getDatefilter(Long periodId) {
        // bizdate between period begin and end, both inclusive. Unlike getEndDateByPeriod, there
        // is no fallback when the period is not found.
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * Validity window at the period end: effectdate on or before it and expdate strictly after it.
     */
    private QFilter getEffectDateFilter(Long periodId) {
        Date date = getEndDateByPeriod(periodId);
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        return dateFilter;
    }

    private static Date getEndDateByPeriod(Long periodId) {
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        // A period that is not found falls back to the current time.
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * 入账日期在期间内的过滤条件
     *
     * @param periodId 期间id
     * @return QFilter 入账日期过滤条件
     */
    public QFilter getBookDateFilter(Long periodId) {
        // bookdate between period begin and end, both inclusive; used for posted bills and
        // resource use.
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }
    
    /**
     * Thin wrapper over the platform's long id generator.
     */
    public static Long getId() {
        return ID.genLongId();
    }

    /**
     * Resource-use values of the given drivers at bill level. benefcostcenter is a copy of the
     * sending cost center, so each center receives its own quantity.
     */
    public DataSet getStdValueNotDiyByIds(List<Long> costDriverId, Long orgId, Long period,
                                           String appId, Long costaccountId, boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {

        // Resource-use org filter from the group cost-account rule for sca_resourceuse.
        QFilter orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "sca_resourceuse", (Boolean) groupCostaccountType.t1, (String) groupCostaccountType.t2);
        QFilter bookDateFilter = getBookDateFilter(period);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");// 单据状态：已审核
        baseFilter.and("appnum", "=", appId);

        DataSet resource = this.getResourceUse(appId, orgFilter, bookDateFilter, baseFilter, costDriverId, costaccountId, period, planData, planschemeId);
        // Adds benefcostcenter and keeps id, billno and billtypenum for tracing rows back to
        // bills; unit is dropped.
        resource = resource.select("costdriver,id,billno,org,manuorg,costcenter,costcenter as benefcostcenter,value,billtypenum");
        return resource;
    }

    /**
     * 获取复合动因值(非自定义)<br/>
     * 
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param appId
     * @param costDriverIds
     * @param enableMulFactory 是否启用多工厂
     * @param planData
     * @param planschemeId
     * @return
     * @throws KDBizException
     */
    public DataSet getComplexValueNotDiy(Long orgId, Long costAccountId, Long periodId, String appId,
        List<Long> costDriverIds, boolean enableMulFactory, boolean planData, Long planschemeId,
        Tuple2<Boolean, String> groupCostaccountType) throws KDBizException {

        List<QFilter> filters = new ArrayList<>(10);
        // Reads the requested drivers that are complex and status C for the app; each row holds a
        // formula.
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);
        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", Boolean.TRUE));

        String algoKey = "MfgfeeAllocHelper#getComplexValueNotDiy";
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver",
            "id,formula,number,name,costtype", filters.toArray(new QFilter[0]), null);
        // Accumulator for all complex drivers; it stays null when no driver yields a result.
        DataSet complexDriverDs = null;
        for (Row row : costCenterComplexDriverDs) {
            String formula = row.getString("formula");
            String currentNumber = row.getString("number");
            String currentName = row.getString("name");
            long complexDriverId = row.getLong("id");
            // getCompleteFormula failures are logged with the formula and rethrown, so one bad
            // formula stops the whole call.
            try {
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }
            Map<String, Object> paramMap = new HashMap<>();
            // When the formula contains the standard-cost driver constant as text, the driver's
            // costtype is passed as simulCostTypeId.
            if (formula.contains(String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA))) {
                paramMap.put("simulCostTypeId", row.getLong("costtype"));
            }

            logger.info("formula is:{}", formula);
            // Only all-digit tokens of the parsed formula become driver ids. Example: tokens
            // "101", "x" and "102" give {101, 102}.
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {
                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();

                Set<Long> costDriverIdSet = new HashSet<>(16);
                for (String suffix : suffixList) {
                    if (isInteger(suffix)) {
                        costDriverIdSet.add(Long.parseLong(suffix));
                    }
                }

                QFilter driverFilter = new QFilter("id", "in", costDriverIdSet);
                QFilter qFilter = new QFilter("allocclass", "=", "COSTOBJECT");
                // When any referenced driver is allocated to cost objects, the value is computed
                // on cost objects through FormulaUtil. Otherwise only formulas whose referenced
                // drivers are all resource-linked are computed here, and the rest produce no rows.
                boolean isExistCostObject =
                    QueryServiceHelper.exists("cad_costdriver", new QFilter[] {driverFilter, qFilter});
                if (!isExistCostObject) {
                    DynamicObjectCollection drivers =
                        QueryServiceHelper.query("cad_costdriver", "id, islinkresource", driverFilter.toArray());
                    // A single referenced driver without islinkresource stops the resource-based
                    // calculation for this formula.
                    boolean isAllLinkresource = true;
                    for (DynamicObject driverObject : drivers) {
                        if (!driverObject.getBoolean("islinkresource")) {
                            isAllLinkresource = false;
                            break;
                        }
                    }

                    if (isAllLinkresource) {
                        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
                        QFilter orgFilter =
                            GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_resourceout",
                                (Boolean)groupCostaccountType.t1, (String)groupCostaccountType.t2);
                        QFilter billFilter = new QFilter("billstatus", "=", "C");
                        billFilter.and("appnum", "=", appId);
                        QFilter bookDateFilter = getBookDateFilter(periodId);
                        // Resource use is read under the cad_resourceout group filter and limited
                        // to the referenced driver ids.
                        DataSet costObjectResourceUse = mfgfeeAllocHelper.getCOResourceUse(appId, orgFilter,
                            bookDateFilter, billFilter, costDriverIdSet, costAccountId, periodId, planData, planschemeId);
                        // Summed per bill, cost center, cost object and material before it is
                        // handed to the calculator.
                        costObjectResourceUse =
                            costObjectResourceUse.executeSql("select costdriver,id,billno,org,manuorg,costcenter,"
                                + "costobject,material,sum(value) value "
                                + "group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
                        // Adds benefcostcenter equal to costcenter and fixes billtypenum, giving
                        // the input shape that startCostObjectCalculate receives.
                        costObjectResourceUse = costObjectResourceUse.executeSql("select costdriver,id,billno,org,"
                            + "manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,'"
                            + "sca_resourceuse" + "'" + " as billtypenum");
                        // The parameter map carries the parsed tokens, empty material lists, the
                        // context ids and the referenced driver ids under costObjectId.
                        paramMap.put("exp", suffixList);
                        paramMap.put("material", new ArrayList<>());
                        paramMap.put("materialGroup", new ArrayList<>());
                        paramMap.put("orgId", orgId);
                        paramMap.put("costAccountId", costAccountId);
                        paramMap.put("periodId", periodId);
                        paramMap.put("appId", appId);
                        paramMap.put("enableMulFactory", enableMulFactory);
                        paramMap.put("costObjectId", costDriverIdSet);
                        paramMap.put("isDisableAllocCalcReport", false);
                        // 资源使用量为空时不计算
                        if (costObjectResourceUse != null && !costObjectResourceUse.isEmpty()) {
                            // Empty resource use skips the calculation and leaves opResultDs null.
                            opResultDs = FormulaUtil.startCostObjectCalculate(paramMap, costObjectResourceUse, null, false);
                            if (opResultDs != null) {
                                // Without multi-factory, results are summed per org and cost
                                // center with manuorg forced to 0. With it, manuorg is kept as a
                                // group key.
                                if (enableMulFactory) {
                                    opResultDs = opResultDs.executeSql(
                                        "select " + complexDriverId + " as costdriver,org,manuorg,"
                                            + "costcenter,sum(value) as value group by org,manuorg,costcenter");
                                } else {
                                    opResultDs =
                                        opResultDs
                                            .executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,"
                                                + "costcenter,sum(value) as value group by org,costcenter");
                                }
                            }
                        }
                    }
                } else {
                    // Formulas referencing cost-object drivers are computed on cost objects and
                    // then summed to cost centers in the same way.
                    opResultDs =
                        FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId, costAccountId, periodId,
                            appId, enableMulFactory, planData, planschemeId, groupCostaccountType);
                    if (opResultDs != null) {
                        if (enableMulFactory) {
                            opResultDs = opResultDs.executeSql(
                                "select " + complexDriverId + " as costdriver,org,manuorg,costcenter,sum(value) as value "
                                    + "group by org,manuorg,costcenter");
                        } else {
                            opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,"
                                + "0 as manuorg,costcenter,sum(value) as value group by org,costcenter");
                        }
                    }
                }
                logger.info(String.format("getComplexValueNotDiy复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId,
                    System.currentTimeMillis() - start));
            }

            // Fold that ignores nulls after the first result: a null accumulator takes opResultDs
            // (which may itself be null), and a null opResultDs is skipped otherwise.
            if (complexDriverDs == null) {
                complexDriverDs = opResultDs;
            } else {
                if (complexDriverDs != null && opResultDs != null) {
                    complexDriverDs = complexDriverDs.union(opResultDs);
                }
            }
        }
        return complexDriverDs;
    }

    /**
     * 获取复合动因值(自定义)
     * 
     * @param orgId
     * @param costAccountId
     * @param periodId
     * @param appId
     * @param costDriverIds
     * @param allocClass
     * @param enableMulFactory
     * @param planData
     * @param planschemeId
     * @param groupCostaccountType
     * @return
     * @throws KDBizException
     */
    public DataSet getComplexValueDiy(Long orgId, Long costAccountId, Long periodId, String appId,
        List<Long> costDriverIds, String allocClass, boolean enableMulFactory, boolean planData, Long planschemeId,
        Tuple2<Boolean, String> groupCostaccountType) throws KDBizException {

        // Complex driver values for one allocation class. COSTCENTER computes on cost centers
        // unless a referenced driver is allocated to cost objects, in which case that driver
        // yields nothing. COSTOBJECT and COSTOBJECTJOIN compute on cost objects, the latter with
        // joint products. OPRNO computes only drivers whose own allocclass is PROCESS.
        List<QFilter> filters = new ArrayList<>(10);
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);
        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", Boolean.TRUE));

        String algoKey = "MfgfeeAllocHelper#getComplexValueDiy";
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver",
            "id,formula,number,name,allocclass,processsettings", filters.toArray(new QFilter[0]), null);
        DataSet complexDriverDs = null;
        for (Row row : costCenterComplexDriverDs) {
            String formula = row.getString("formula");
            String currentNumber = row.getString("number");
            String currentName = row.getString("name");
            long complexDriverId = row.getLong("id");
            try {
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }
            logger.info("formula is:{}", formula);
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {
                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();
                // allocClass comes from the caller and is the same for every row.
                if (allocClass.equals("COSTCENTER")) {
                    Set<Long> costDriverIdSet = new HashSet<>(16);
                    for (String suffix : suffixList) {
                        if (isInteger(suffix)) {
                            costDriverIdSet.add(Long.parseLong(suffix));
                        }
                    }

                    QFilter qFilter = new QFilter("id", "in", costDriverIdSet);
                    qFilter.and("allocclass", "=", "COSTOBJECT");
                    // The check covers all referenced ids; one cost-object driver among them is
                    // enough to skip the cost-center calculation.
                    boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver", qFilter.toArray());
                    if (!isExistCostObject) {
                        // Cost-center results keep benefcostcenter and are not summed here.
                        opResultDs = FormulaUtil.doCalculateOnCostCenter(suffixList, orgId, costAccountId, periodId,
                            appId, enableMulFactory, planData, planschemeId, groupCostaccountType);
                        if (opResultDs != null) {
                            if (enableMulFactory) {
                                opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,"
                                    + "manuorg,costcenter,benefcostcenter,value");
                            } else {
                                opResultDs = opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,"
                                    + "0 as manuorg,costcenter,benefcostcenter,value");
                            }
                        }
                    }
                } else if (allocClass.equals("COSTOBJECT")
                    || allocClass.equals("COSTOBJECTJOIN")) {

                    // The extra boolean is true only for COSTOBJECTJOIN.
                    opResultDs = FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId, costAccountId,
                        periodId, appId, enableMulFactory, planData, planschemeId, groupCostaccountType,
                        allocClass.equals("COSTOBJECTJOIN") ? true : false);
                    if (opResultDs != null) {
                        if (enableMulFactory) {
                            opResultDs = opResultDs.executeSql("select " + complexDriverId
                                + " as costdriver,org,manuorg,costcenter,costobject,material,value");
                        } else {
                            opResultDs =
                                opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,"
                                    + "costcenter,costobject,material,value");
                        }
                    }
                } else if (allocClass.equals("OPRNO")) {
                    // The row's own allocclass, not the allocClass argument, gates this branch.
                    String allocClassStr = row.getString("allocclass");
                    if ("PROCESS".equals(allocClassStr)) {
                        // 工艺路线
                        opResultDs = FormulaUtil.doCalculateOnCostObject(complexDriverId, suffixList, orgId,
                            costAccountId, periodId, appId, enableMulFactory, planData, planschemeId,
                            groupCostaccountType);
                        if (opResultDs != null) {
                            if (enableMulFactory) {
                                opResultDs = opResultDs
                                    .executeSql("select " + complexDriverId + " as costdriver,org,manuorg,costcenter,"
                                        + "costobject,material,processentryid,oproperation,workstation,"
                                        + "oprdescription,pccostcenter,value");
                            } else {
                                opResultDs =
                                    opResultDs.executeSql("select " + complexDriverId + " as costdriver,org,0 as manuorg,costcenter,"
                                        + "costobject,material,processentryid,oproperation,workstation,"
                                        + "oprdescription,pccostcenter,value");
                            }
                        }
                    }
                }
                logger.info(String.format("复合成本动因:%s 计算耗时:%s 毫秒", complexDriverId, System.currentTimeMillis() - start));
            }

            // Same null-tolerant fold as in getComplexValueNotDiy.
            if (complexDriverDs == null) {
                complexDriverDs = opResultDs;
            } else {
                if (complexDriverDs != null && opResultDs != null) {
                    complexDriverDs = complexDriverDs.union(opResultDs);
                }
            }
        }
        return complexDriverDs;
    }

    /**
     * 在产品分配标准获取分配标准值 <br>
     * 返回:提供产品和费用对象分配使用，字段格式为：costdriver,costobject,costcenter,value <br/>
     * 
     * @param orgId 组织ID
     * @param costAccountId 成本账簿 Long
     * @param periodId 期间 Long
     * @param appId 种类标识 String
     * @param costDriverIds 成本动因ID List<Long>
     * @return
     */
    public DataSet getCostdriverStdVal(Long orgId, Long costAccountId, Long periodId, String appId,
        List<Long> costDriverIds, boolean enableMulFactory) {
        // Standard values for work-in-progress allocation, returned as costdriver, costobject,
        // costcenter, value. Non-complex drivers are computed one by one through FormulaUtil, and
        // complex ones are batched by allocation class. Results are summed, and rows with a cost
        // object are moved to that cost object's own cost center.
        logger.info("在产品分配标准获取分配标准值开始：{}", costDriverIds);

        // Drivers must be status C and belong to the app; the status is passed as a Character.
        QFilter filter = new QFilter("id", "in", costDriverIds);
        filter.and("status", "=", Character.valueOf('C'));
        filter.and("appnum", "=", appId);

        String algoKey = "MfgfeeAllocHelper#getComplexValueDiy";
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver",
            "id,iscomplexcd,allocclass", filter.toArray(), null);
        // The group cost-account type is resolved once and reused for every complex batch.
        Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);

        // No matching driver returns null, not an empty set.
        if (costCenterComplexDriverDs.isEmpty()) { // 未查到成本动因
            return null;
        }

        // Three batches: complex cost-center drivers, complex joint cost-object drivers, and all
        // other complex drivers.
        List<Long> comCCCostdriverIds = new ArrayList<>(10);
        List<Long> comCBCostdriverIds = new ArrayList<>(10);
        List<Long> comCBJoinCostdriverIds = new ArrayList<>(10);
        List<DataSet> resultDsList = new ArrayList<>(10);

        for (Row row : costCenterComplexDriverDs) {
            String allocclass = row.getString("allocclass");
            Long costdriverId = row.getLong("id");
            Boolean iscomplexcd = row.getBoolean("iscomplexcd");
            // A null iscomplexcd counts as not complex.
            if (iscomplexcd != null && iscomplexcd) {
                if ("COSTCENTER".equals(allocclass)) {
                    comCCCostdriverIds.add(costdriverId);
                } else if ("COSTOBJECTJOIN".equals(allocclass)) {
                    comCBJoinCostdriverIds.add(costdriverId);
                } else {
                    comCBCostdriverIds.add(costdriverId);
                }
            } else {
                // The last argument tells FormulaUtil whether the driver is a joint cost-object
                // driver.
                DataSet resultDs = FormulaUtil.getCostdriverStdValOnCostObject(costdriverId, orgId, costAccountId,
                    periodId, appId, enableMulFactory, "COSTOBJECTJOIN".equals(allocclass));
                // For COSTCENTER results, the beneficiary is renamed to costcenter, the column
                // later summed on.
                if ("COSTCENTER".equals(allocclass)) {
                    if (resultDs != null) {
                        resultDs = resultDs.select("costdriver,benefcostcenter as costcenter,value,org");
                    }
                }
                if (resultDs != null) {
                    resultDsList.add(resultDs);
                }
            }

        }
        // Complex cost-center drivers are computed both ways, as DIY and non-DIY, and both results
        // are added; plan data is off for both.
        if (!CadEmptyUtils.isEmpty(comCCCostdriverIds)) {
            DataSet resultDs = getComplexValueDiy(orgId, costAccountId, periodId, appId, comCCCostdriverIds,
                "COSTCENTER", enableMulFactory, false, 0L, groupCostaccountType);
            if (resultDs != null) {
                resultDsList.add(resultDs);
            }
            DataSet complexNotDiyDs =
                getComplexValueNotDiy(orgId, costAccountId, periodId, appId, comCCCostdriverIds, enableMulFactory,
                    false, 0L, groupCostaccountType);
            if (complexNotDiyDs != null) {
                resultDsList.add(complexNotDiyDs);
            }
        }
        // Complex drivers of any other class are computed as COSTOBJECT.
        if (!CadEmptyUtils.isEmpty(comCBCostdriverIds)) {
            // 复合动因(按产品)自定义计算方式
            DataSet resultDs =
                getComplexValueDiy(orgId, costAccountId, periodId, appId, comCBCostdriverIds,
                    "COSTOBJECT", enableMulFactory, false, 0L, groupCostaccountType);
            if (resultDs != null) {
                resultDsList.add(resultDs);
            }
        }

        // Complex joint drivers are computed as COSTOBJECTJOIN.
        if (!CadEmptyUtils.isEmpty(comCBJoinCostdriverIds)) {
            // 复合动因(按产品)自定义计算方式
            DataSet resultDs = getComplexValueDiy(orgId, costAccountId, periodId, appId, comCBJoinCostdriverIds,
                "COSTOBJECTJOIN", enableMulFactory, false, 0L, groupCostaccountType);
            if (resultDs != null) {
                resultDsList.add(resultDs);
            }
        }
        DataSet unionDs = null;
        List<DataSet> resultDsList1 = new ArrayList<>(10);
        // Every result is reduced to the same four columns so the sets can be unioned.
        for (DataSet resultDs : resultDsList) {
            // Cost-center results have no costobject column; 0L is added so every set can be
            // reduced to the same four columns.
            if (resultDs.getRowMeta().getFieldIndex("costobject", false) < 0) {
                resultDs = resultDs.addField("0L", "costobject");
            }
            resultDs = resultDs.select("costdriver,costobject,costcenter,value");
            resultDsList1.add(resultDs);
        }
        resultDsList = resultDsList1;
        logger.info("在产品分配标准获取分配标准值查询结束：{}", resultDsList.size());
        // Only empty sets when nothing produced rows; null is returned as for an unknown driver.
        if (resultDsList.isEmpty()) {
            return null;
        }
        // The first set is the base, and the remaining ones are passed to union together.
        if (resultDsList.size() == 1) {
            unionDs = resultDsList.get(0);
        } else {
            unionDs = resultDsList.get(0);
            resultDsList.remove(0);
            unionDs = unionDs.union(resultDsList.toArray(new DataSet[0]));
        }
        // Sums duplicates from the different sources per driver, cost object and cost center.
        DataSet ds =
            unionDs.groupBy(new String[] {"costdriver", "costobject", "costcenter"}).sum("value").finish();
        // Ids are read from a copy so that ds stays usable for the join.
        DataSet copyDs = ds.copy();
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : copyDs) {
            Long costobjectId = row.getLong("costobject");
            if (!CadEmptyUtils.isEmpty(costobjectId)) {
                costobjectIds.add(costobjectId);
            }
        }
        // A cost object's own costcenter replaces the row's costcenter when it is found, then rows
        // are summed again. Example: driver 9, cost object 50 on center 3 with value 4, where
        // object 50 belongs to center 7, ends as center 7 with value 4.
        if (!costobjectIds.isEmpty()) { // 按产品分配
            QFilter cbfilter = new QFilter("id", "in", costobjectIds);
            DataSet cbDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id,costcenter benecostcenter",
                        cbfilter.toArray(), null);
            ds = ds.leftJoin(cbDs).on("costobject", "id")
                        .select(ds.getRowMeta().getFieldNames(), new String[] {"benecostcenter"}).finish();
            // Rows without a cost object, or whose cost object has no costcenter, keep the
            // reported center.
            ds = ds.select("costdriver,costobject,value,case when benecostcenter is not null then benecostcenter else "
                + "costcenter end costcenter");
            ds = ds.groupBy(new String[] {"costdriver", "costobject","costcenter"}).sum("value").finish();
        }
        return ds;
    }

    /**
     * 判断是否是数字
     * 
     * @param str
     * @return
     */
    public static boolean isInteger(String str) {
        // Blank strings are not integers. Otherwise only digit characters are accepted, so "12" is
        // true while "-12" and "1.5" are false.
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public Boolean isDisableAllocCalcReport(String appId) {
        // appId没有用到
        if (getSaveCalcReport()) {
            QFilter filter = new QFilter("key", "=", "disableAllocCalcReport");
            // Reads the cad_bgparam record with key disableAllocCalcReport from cache, only when
            // the static flag is true.
            DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value", new QFilter[] {filter});
            // A missing record counts as not disabled.
            if(param==null){
                return false;
            }
            return param.getBoolean("value");
        }
        else
            return false;
    }

    /**
     * 是否启用新的分配方式
     *
     * @return
     */
    public static boolean isNewAllocType() {
        // Only the exact string "1" selects the per-driver path; any other value selects the full
        // computation in the stdValue builders.
        String newAllocType = CadBgParamUtils.getCadBgParamForString("newAllocType", "1");
        return "1".equals(newAllocType) ? true : false;
    }


    /**
     * Reads the static flag shared by all instances.
     */
    public Boolean getSaveCalcReport(){
        return MfgfeeAllocHelper.saveCalcReport;
    }

    /**
     * Static setter: affects every instance and every later isDisableAllocCalcReport call.
     */
    public void setSaveCalcReport(Boolean saveCalcReport){
        MfgfeeAllocHelper.saveCalcReport = saveCalcReport;
    }


    /**
     * Keeps account-specific rows and drops a general row (costaccount 0 or null) when an
     * account-specific row exists for the same org, costcenter and expenseitem. The costaccount
     * column is removed. Example: rows with account 7 and account 0 for org 1, center 5, item 9
     * leave only the account 7 row.
     */
    private DataSet filterByPriority(DataSet costCenterExpense) {
        //按优先级过滤
        //成本账簿不为0的，优先级更高
        DataSet hasCostAccount = costCenterExpense.filter("costaccount >0 ");
        // General rows, compared below against the keys of the account-specific rows.
        DataSet noCostAccount = costCenterExpense.filter("costaccount = 0 or costaccount is null");
        // Distinct keys of account-specific rows are marked with flag 1. The left join then keeps
        // only general rows whose flag stays null.
        DataSet distinctDataSet = hasCostAccount.copy().
                groupBy(new String[]{"org","costcenter","expenseitem"}).finish().addField("1","flag");
        noCostAccount = noCostAccount.leftJoin(distinctDataSet).on("org","org").
                on("costcenter","costcenter").on("expenseitem","expenseitem").
                select(noCostAccount.getRowMeta().getFieldNames(),new String[]{"flag"}).
                finish().filter("flag is null").removeFields(new String[]{"flag"});
        // Union of both halves. The input must carry org, costcenter, expenseitem and costaccount.
        costCenterExpense = DataSetUtils.union(hasCostAccount,noCostAccount);
        // costaccount is removed from the result, so callers cannot apply the filter twice on the
        // same set.
        costCenterExpense = costCenterExpense.removeFields(new String[]{"costaccount"});
        return costCenterExpense;
    }
}
