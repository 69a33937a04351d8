package kd.macc.cad.algox.mfgfee.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class MfgfeeAllocHelper {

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
        DataSet alldiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver", "id,billno,costdriver,org,manuorg,costcenter,costcentergroup,entryentity.costobject as costobject,entryentity.costobject.material as material,entryentity.entryqty value", filters.toArray(new QFilter[0]), null);

        //拆分为有成本中心的，有成本中心组的，没有成本中心和成本中心组的
        DataSet centerDiyCostDriverDs = alldiyCostDriverDs.filter("costcenter != 0");
        //没有成本中心和成本中心组的
        DataSet noCenterDs = alldiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");

        // Rows that have a cost center group but no cost center fan out through the inner join to
        // one row per center in the group. Groups with no center for this org and period drop out.
        DataSet groupDiyCostDriverDs = alldiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0").removeFields(new String[]{"costcenter"});
        DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id").select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        DataSet diyCostDriverDs;
        Map<Long, Set<Long>> driverCenterMap = new HashMap<>(16);
        // The copy lets this iteration leave centerDiyCostDriverDs usable for the unions below.
        centerDiyCostDriverDs.copy().forEach(s -> driverCenterMap.computeIfAbsent(s.getLong("costdriver"), p -> new HashSet<>()).add(s.getLong("costcenter")));
        if (!CadEmptyUtils.isEmpty(driverCenterMap)) {
            DataSet allFilterGroupDiyCostDriverDs = null;
            for (Map.Entry<Long, Set<Long>> driverCenterEntry : driverCenterMap.entrySet()) {
                // For each driver that has rows with a direct cost center, group-expanded rows of
                // that driver are kept only for centers it does not name directly, so the direct
                // entry wins. Example: driver D has a row for center 10 and its group expands to
                // centers 10 and 11; only the group row for 11 is kept.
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
            // No direct-center rows exist, so every group-expanded row is kept.
            diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
        }
        // Rows with neither cost center nor group apply as they are.
        diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, noCenterDs);
        // Sums entry quantities per bill, driver, center, cost object and material. Example: two
        // entries of 5 and 3 for the same cost object in one bill give a single row with value 8.
        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,costobject,material,sum(value) value group by costdriver,id,billno,org,manuorg,costcenter,costobject,material").addField("'sca_diycostdriver'", "billtypenum");
        // With no requested drivers, only the custom-driver rows are returned; standard sources,
        // resource use and main/secondary product input are skipped.
        if (CadEmptyUtils.isEmpty(costDriverIds)) {
            return diyCostDriverDs.addField("0", "unit");
        }

        //定义数据集
        DataSet finishInput = null, outFinishInput = null, assistFinishInput = null, outAssistFinishInput = null, reWorkAssistFinishInput = null;
        DataSet plannedOutput = null, mftStock = null, onProduct = null;
        DataSet humanAndMachineHour = null, machineHour = null, humanHour = null, outHumanHour = null, actualHour = null, outActualHour = null;
        DataSet isreworkFinishInput = null, endInProduceQtyOnCostObject = null, equivalentOnCostObject = null;
        // Each known driver id triggers one source query. A dataset stays null when its driver is
        // not requested, and ids not listed here add nothing in this loop.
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
                // Planned output and on-product read by the planned output bill's org filter and
                // the period date filter, not the book date filter.
                plannedOutput = getPlannedOutputOnCostObject(accorgfilter, datefilter, basefilter, appnum);
            } else if ("1919779931978696704".equals(costDriverIdStr)) {
                mftStock = getMftStockOnCostObject(orgfilter, bookDateFilter, basefilter, appnum);
            } else if ("844090213742861323".equals(costDriverIdStr)) {
                onProduct = getOnProductOnCostObject(accorgfilter, datefilter, basefilter, appnum);
            } else if ("844090490004888577".equals(costDriverIdStr)) {
                // The five hour drivers share one query of all hours, built on first need and then
                // narrowed per driver.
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
        if (CadEmptyUtils.isEmpty(unionList)) {
            resultAllDs = diyCostDriverDs.addField("0", "unit");
        } else {
            // DataSet union matches columns by position, so every source must yield the same
            // columns in the same order as diyCostDriverDs. The unit column is added after the
            // union so all parts get it.
            resultAllDs = diyCostDriverDs.union(unionList.toArray(new DataSet[0])).addField("0", "unit");
        }
        // The resource rows are appended after unit was added, so they must already carry a unit
        // column of their own.
        resultAllDs = DataSetUtils.union(resultAllDs, resource);

        //主副产转入：包括联产品分摊的主产品的主副产转入成本；副产品的主副产转入成本
        DataSet joinAndSecDs = getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter, costDriverIds, costAccountId);
        // Null when no requested driver yields main/secondary product input.
        if (joinAndSecDs != null) {
            joinAndSecDs = joinAndSecDs.addField("0", "unit");
            resultAllDs = DataSetUtils.union(resultAllDs, joinAndSecDs);
        }
        return resultAllDs;
    }

    public DataSet getJoinAndSecOnCostObject(Long orgId, QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds, Long costaccountId) {
        // Defaults containJoin to false, so joint products are mapped to their main cost object.
        return getJoinAndSecOnCostObject(orgId, orgfilter, bookDateFilter, basefilter, costDriverIds, costaccountId, false);
    }

    /**
     * For requested drivers derived from another driver (srccostdriver set), builds
     * completed-quantity rows from cad_factnedoutputbill. Only drivers derived from
     * FINISH_INPUT_ACA contribute. Returns null when none match.
     */
    public DataSet getJoinAndSecOnCostObject(Long orgId, QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, Set<Long> costDriverIds, Long costaccountId, boolean containJoin) {
        DataSet finalFinishInput = null;
        //主副产
        QFilter qFilter = new QFilter("id", "in", costDriverIds);
        qFilter.and("srccostdriver", "!=", 0L);
        DataSet costDriverInfo = QueryServiceHelper.queryDataSet("getCostDriverInfo", "cad_costdriver", "id,isjoin,isweight,issecond,srccostdriver", qFilter.toArray(), null);
        if (!costDriverInfo.isEmpty()) {
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(orgfilter);
            filters.add(bookDateFilter);
            filters.add(basefilter);
            // Matches bills collected under this cost account or with none set (0).
            QFilter costAccountFilter = new QFilter("collcostaccount", "in", Sets.newHashSet(costaccountId, 0L));
            filters.add(costAccountFilter);
            filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));
            if (containJoin) {
                // With containJoin, main and joint products are taken at their own completed
                // quantity, with no weighting and no mapping to a main object.
                filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[]{"C", "A"}));
                DataSet finishInput = QueryServiceHelper.queryDataSet("getFactOutBill", "cad_factnedoutputbill", "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);
                // Summed per bill, center, cost object and material; auxpty is not a grouping key,
                // so rows differing only in it merge.
                finishInput = finishInput.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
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
                // Closed only when no derived dataset reads from it.
                if (!find) {
                    finishInput.close();
                }
                return finalFinishInput;
            }

            DataSet allFinishInput = QueryServiceHelper.queryDataSet("getFactOutBill", "cad_factnedoutputbill", "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject joincostobject,entryentity.costobject.material joinmaterial,entryentity.costobject.weight weight,entryentity.costobject.producttype producttype,entryentity.costobject.productgroup productgroup,entryentity.costobject.srcbillnumber srcbillnumber,entryentity.costobject.auxpty auxpty", filters.toArray(new QFilter[0]), null);
            //主成本对象
            DataSet groupDs = allFinishInput.copy().select("productgroup").distinct();
            Set<Long> groupIds = new HashSet<>(128);
            groupDs.forEach(s -> groupIds.add(s.getLong("productgroup")));
            // 0 means no product group; removing it keeps ungrouped objects from matching each
            // other.
            groupIds.remove(0L);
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
            // Worked example: main weight 2 and joint weight 4 give allocweight 0.5, so a
            // completed quantity of 10 becomes allocvalue 5.
            joinFinishInput = joinFinishInput.addField("allocweight * value", "allocvalue");
            //副产品
            DataSet secFinishInput = allFinishInput.filter("producttype == 'B'");

            // One driver may set both issecond and isjoin; it then gets rows from both sets.
            for (Row row : costDriverInfo) {
                long srcCostDriver = row.getLong("srccostdriver");
                long costDriverId = row.getLong("id");
                if (CommonConstant.FINISH_INPUT_ACA == srcCostDriver) {
                    boolean isJoin = row.getBoolean("isjoin");
                    boolean isWeight = row.getBoolean("isweight");
                    boolean isSecond = row.getBoolean("issecond");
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
                        // Main-product input is added for every FINISH_INPUT_ACA-derived driver
                        // whatever its flags, tagged with that driver's id.
                        mainFinishInput = mainFinishInput.select(costDriverId + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
                        finalFinishInput = unionDs(finalFinishInput, mainFinishInput);
                    }

                }
            }
        }
        return finalFinishInput;
    }
}
