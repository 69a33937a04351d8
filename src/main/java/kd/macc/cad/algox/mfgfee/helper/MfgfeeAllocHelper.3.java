package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.GroupCostHelper;

public class MfgfeeAllocHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);

    /**
     * 完工辅助完工入库数量
     */
    public DataSet getAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter,
        String appId) {
        List<QFilter> filters = new ArrayList<QFilter>(10);
        String algoKey = "MfgfeeAllocHelper.getAssistFinishInputOnCostCenter";
        filters.add(orgfilter);
        filters.add(bookDateFilter);
        filters.add(basefilter);
        // Only cost objects that are not outsourced and whose product type is C are counted.
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));
        filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));

        logger.info("+++++完工入库数量" + filters.toString());

        //1.查询完工单
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "org,manuorg,costcenter,completeqty,sourcebillentry", filters.toArray(new QFilter[0]), null);

        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // Iterating a DataSet consumes it, so the ids are read from a copy and finishInput stays
        // usable for the join below.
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

        // An inner join, so a finish row whose source entry is in neither inbound bill drops out
        // and adds nothing to its cost center.
        DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId")
            .select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();
        // Only value is summed, so completeqty and sourcebillentry drop out and one row is left
        // per org, manuorg and costcenter.
        joinData = joinData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        // The cost driver is a constant, so every row carries the same driver id ahead of its cost
        // center keys.
        joinData = joinData.select(CommonConstant.ASSIST_FINISH_INPUT + " as costdriver,org,manuorg,costcenter,value");
        return joinData;
    }

    /**
     * 期末在产品
     */
    public DataSet getEndInProduceQtyOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        WipCostCheckService wipCostCheckService = new WipCostCheckService();
        DataSet endOnProduct = wipCostCheckService.loadWipCostCheckDataSet(orgId, 0L, costaccountId, null, periodId);
        // Work in process is summed per cost center, and endproducting is renamed to value to
        // match the other drivers.
        endOnProduct = endOnProduct.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("endproducting").finish();
        return endOnProduct
            .select(CommonConstant.END_IN_PRODUCE + " as costdriver,org,manuorg,costcenter,endproducting value");
    }

    /**
     * 约当产量
     */
    public DataSet getEquivalentOnCostCenter(Long orgId, Long costaccountId, Long periodId) {
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQF = new QFilter("period", "=", periodId);
        DataSet equivalentData =
            QueryServiceHelper.queryDataSet("", "aca_equivalent",
                "org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
                new QFilter[]{orgQF, costaccountQF, periodQF}, null);
        // The cost object and material fields are dropped by the grouping, and totalvalen is
        // summed per cost center.
        equivalentData = equivalentData.groupBy(new String[]{"org", "manuorg", "costcenter"}).sum("value").finish();
        return equivalentData
            .select(CommonConstant.EQUIVALENT + " as costdriver,org,manuorg,costcenter,value");
    }

    /**
     * Only the exact text "sca" counts; null or any other app id gives false.
     */
    public static boolean isSCA(String appId) {
        return "sca".equals(appId);
    }

    /**
     * 获取成本动因在成本中心上的值
     */
    private DataSet getAcaStdValueTypeOne(Long orgId, Long costaccountId, Long periodId, Set<Long> costDriverIds,
        Tuple2<Boolean, String> groupCostaccountType) {
        // The app is fixed here, so isSCA is false for every helper called below and the ACA
        // cost-driver constants are used.
        String appId = "aca";
        // Each bill gets its own group org filter, because the filter is built for a named entity.
        QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,
            "cad_factnedoutputbill", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter accorgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,
            "cad_plannedoutputbill", groupCostaccountType.t1, groupCostaccountType.t2);
        QFilter datefilter = getDatefilter(periodId);
        QFilter bookDateFilter = getBookDateFilter(periodId);
        QFilter resourceOrgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,
            "sca_resourceuse", groupCostaccountType.t1, groupCostaccountType.t2);
        // Only bills with status C that belong to this app are read.
        QFilter basefilter = new QFilter("billstatus", "=", "C");
        basefilter.and("appnum", "=", appId);
        // The new type builds only the drivers asked for in costDriverIds. The old type builds
        // every driver and uses costDriverIds only for the cost object data.
        boolean isNewAllocType = isNewAllocType();
        if (isNewAllocType) {
            DataSet resource = getResourceUse(appId, resourceOrgfilter, bookDateFilter, basefilter,
                new ArrayList<>(costDriverIds), costaccountId, periodId, false, 0L);
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");
            DataSet allDs = null;
            DataSet allHour = null;
            // The resource rows are returned alone when no cost driver is given, and none of the
            // per-driver data sets are built.
            if (CadEmptyUtils.isEmpty(costDriverIds)) {
                return resource;
            }
            // Each id is matched by its decimal text; ids not listed fall to default and add
            // nothing. Because the ids come from a Set, no driver is added twice.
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
                        // The hour data is loaded at most once per call and shared by all five
                        // hour drivers.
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
                    case "844090490004888582":
                        DataSet isreworkFinishInput =
                            getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
                        allDs = unionDs(allDs, isreworkFinishInput);
                        break;
                    // 期末在产品
                    case "844090490004888586":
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
            // The cost object data is summed per driver and cost center before it is merged, to
            // match the cost center rows.
            if (joinAndSecOnCostObject != null) {
                joinAndSecOnCostObject = joinAndSecOnCostObject
                    .groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter"}).sum("value").finish();
                allDs = unionDs(allDs, joinAndSecOnCostObject);
            }
            // allDs stays null when no id matched and there is no cost object data, and then only
            // the resource rows are returned.
            if (allDs != null) {
                //增加unit字段，后面union时，字段要保持一致
                allDs = allDs.addField("0", "unit");
                // The resource rows come first, so the result keeps the order costdriver, org,
                // manuorg, costcenter, value, unit.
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

            List<DataSet> inputList = new ArrayList<>(10);
            addDataSet(inputList, outFinishInput);
            addDataSet(inputList, assistFinishInput);
            addDataSet(inputList, reWoAssistFinishInput);
            addDataSet(inputList, outAssistFinishInput);

            // finishInput is the base of the union and is not null checked; the other inputs go
            // through addDataSet, which skips nulls.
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
            // Outsourced labour hours join the labour hours, so both reach the result in one data
            // set.
            humanHour = humanHour.union(outHumanHour);

            //实际
            DataSet actualHour = getActualHourOnCostCenter(allHour, appId);
            //委外实际
            DataSet outActualHour = getOutActualHourOnCostCenter(allHour, appId);
            // Outsourced actual hours join the actual hours in the same way.
            actualHour = actualHour.union(outActualHour);

            DataSet isreworkFinishInput =
                getIsreworkFinishInputOnCostCenter(orgfilter, bookDateFilter, basefilter, appId);
            // 期末在产品
            DataSet endOnProduct = getEndInProduceQtyOnCostCenter(orgId, costaccountId, periodId);
            // 约当产量
            DataSet equivalent = getEquivalentOnCostCenter(orgId, costaccountId, periodId);
            // A null driver list here, where the new type passes the given ids.
            DataSet resource = getResourceUse(appId, resourceOrgfilter, bookDateFilter, basefilter, null, costaccountId,
                periodId, false, 0L);
            //字段数量，字段顺序，字段类型相同，才能求并集
            resource = resource.select("costdriver,org,manuorg,costcenter,value,unit");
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
            // The unit field is added once after the union, so every source needs only the five
            // shared fields up to that point.
            finishInput = finishInput.union(unionList.toArray(new DataSet[0])).addField("0", "unit");
            //和资源动用数据求并集
            finishInput = union(finishInput, resource);
            //成本对象的分配数据+次要作业的分配数据
            DataSet joinAndSecOnCostObject = getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter,
                costDriverIds, costaccountId);
            if (joinAndSecOnCostObject != null) {
                joinAndSecOnCostObject = joinAndSecOnCostObject
                    .groupBy(new String[]{"costdriver", "org", "manuorg", "costcenter"}).sum("value").finish();
                // The unit field is added after grouping, because the groupBy keeps only the key
                // fields and the sum.
                joinAndSecOnCostObject = joinAndSecOnCostObject.addField("0", "unit");
                //加上成本对象上和次要作业的数据
                finishInput = union(finishInput, joinAndSecOnCostObject);
            }
            return finishInput;
        }
    }

    /**
     * Null inputs are skipped, so a helper that finds no data leaves the union unchanged.
     */
    private void addDataSet(List<DataSet> unionList, DataSet ds) {
        if (ds != null) {
            unionList.add(ds);
        }
    }

    /** 在产品数量 */
    public DataSet getOnProductOnCostObject(QFilter accorgFilter, QFilter dateFilter, QFilter baseFilter,
        String appId) {
        List<QFilter> filters = new ArrayList<QFilter>(10);
        String algoKey = "MfgfeeAllocHelper#getOnProduct";
        filters.add(accorgFilter);
        filters.add(dateFilter);
        filters.add(baseFilter);
        // Only product type C is taken here.
        filters.add(new QFilter("costobject.producttype", "=", 'C'));

        logger.info("+++++在产品数量" + filters.toString());

        DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
            "id,billno,accountorg org,manuorg,costcenter,costobject,wipqty value,"
                + "costobject.material material,costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        // auxpty is queried but not grouped, so it is dropped and rows that differ only by it are
        // summed.
        onProduct = onProduct.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject",
            "material"}).sum("value").finish();
        // The cost driver constant depends on the app, and billtypenum tags each row with the bill
        // it came from.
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
        List<QFilter> filters = new ArrayList<QFilter>(10);
        String algoKey = "MfgfeeAllocHelper#getPlannedOutputDs";
        filters.add(accorgFilter);
        filters.add(dateFilter);
        filters.add(baseFilter);
        // Only product type C is taken, as in the finish input query.
        filters.add(new QFilter("costobject.producttype", "=", 'C'));

        logger.info("+++++计划生产数量" + filters.toString());

        //计划产量
        DataSet plannedOutput =
            QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
                "id,billno,accountorg org,manuorg,costcenter,costobject,qty value,"
                    + "costobject.material material,costobject.auxpty auxpty",
                filters.toArray(new QFilter[0]), null);
        // Rows are summed per bill and cost object. auxpty does not survive the grouping.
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
        // Without containJoin only product type C is counted.
        return getFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /** 完工入库数量 */
    public DataSet getFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId, boolean containJoin) {
        List<QFilter> filters = new ArrayList<QFilter>(10);
        String algoKey = "MfgfeeAllocHelper#getFinishInputDs";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        // Zero stays as the default when the filter names neither property.
        Long orgId = 0L;
        Long grpOrgId = 0L;
        if (orgFilter != null) {
            // A property of exactly "grporg" sets the group org id. Any other property containing
            // "org" sets the org id. The filter's value must then be one id whose text parses as a
            // long.
            if (orgFilter.getProperty().equals("grporg")) {
                grpOrgId = Long.parseLong(orgFilter.getValue().toString());
            } else if (orgFilter.getProperty().contains("org")) {
                orgId = Long.parseLong(orgFilter.getValue().toString());
            }
        }
        // The org filter is repeated on the cost object, so entries whose cost object belongs to
        // another org are left out.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(new QFilter("entryentity.costobject.org", "=", orgId));
        }
        if (!CadEmptyUtils.isEmpty(grpOrgId)) {
            filters.add(new QFilter("entryentity.costobject.grporg", "=", grpOrgId));
        }
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));
        // With containJoin, product type A is taken as well as C.
        if (containJoin) {
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[]{"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
        }
        logger.info("+++++完工入库数量" + filters.toString());

        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,"
                + "entryentity.costobject.material material,entryentity.costobject.auxpty auxpty",
            filters.toArray(new QFilter[0]), null);
        // auxpty is not a key, so entries of one bill that share cost object and material are
        // summed into one row.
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
}
