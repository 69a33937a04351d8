package kd.macc.cad.algox.mfgfee.helper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class MfgfeeAllocHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);

    /**
     * Static, so every instance and thread in the JVM shares this flag, and setSaveCalcReport on
     * any instance changes it for all. It must not be set to null, or the unboxing in
     * isDisableAllocCalcReport throws.
     */
    private static Boolean saveCalcReport = false;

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
        QFilter idFilter = new QFilter("id", "in", costDriverIds);
        QFilter baseFilter = new QFilter("status", "=", 'C');
        baseFilter.and("appnum", "=", appId);
        filters.add(idFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("iscomplexcd", "=", Boolean.TRUE));

        String algoKey = "MfgfeeAllocHelper#getComplexValueNotDiy";
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver",
            "id,formula,number,name,costtype", filters.toArray(new QFilter[0]), null);
        DataSet complexDriverDs = null;
        for (Row row : costCenterComplexDriverDs) {
            String formula = row.getString("formula");
            String currentNumber = row.getString("number");
            String currentName = row.getString("name");
            long complexDriverId = row.getLong("id");
            try {
                // On failure, the stored formula is logged before the exception is rethrown, so
                // the log shows the input that failed.
                formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
            } catch (KDBizException e) {
                logger.error("getCompleteFormula error, formula is:{}", formula);
                throw e;
            }
            Map<String, Object> paramMap = new HashMap<>();
            // A formula that mentions the STANDARD_COST_ACA driver id takes its simulated cost
            // type from this driver's costtype.
            if (formula.contains(String.valueOf(CostDriverIdConstant.STANDARD_COST_ACA))) {
                paramMap.put("simulCostTypeId", row.getLong("costtype"));
            }

            logger.info("formula is:{}", formula);
            List<String> suffixList = FormulaUtil.analyticFormula(formula);
            DataSet opResultDs = null;
            if (!CadEmptyUtils.isEmpty(suffixList)) {
                logger.info("suffixList is:{}", suffixList.toString());
                long start = System.currentTimeMillis();

                Set<Long> costDriverIdSet = new HashSet<>(16);
                // Only all-digit operands are taken as cost driver ids. Other operands are ignored
                // here but still passed on as suffixList.
                for (String suffix : suffixList) {
                    if (isInteger(suffix)) {
                        // A digit run longer than a long can hold passes isInteger and makes
                        // parseLong throw NumberFormatException.
                        costDriverIdSet.add(Long.parseLong(suffix));
                    }
                }

                QFilter driverFilter = new QFilter("id", "in", costDriverIdSet);
                QFilter qFilter = new QFilter("allocclass", "=", "COSTOBJECT");
                // If any referenced driver allocates by cost object, the value comes from
                // doCalculateOnCostObject. Otherwise it comes from resource use only when every
                // referenced driver is linked to resources. In any other case opResultDs stays
                // null and this driver adds nothing.
                boolean isExistCostObject =
                    QueryServiceHelper.exists("cad_costdriver", new QFilter[] {driverFilter, qFilter});
                if (!isExistCostObject) {
                    DynamicObjectCollection drivers =
                        QueryServiceHelper.query("cad_costdriver", "id, islinkresource", driverFilter.toArray());
                    // An empty query result leaves this true.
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
                        DataSet costObjectResourceUse = mfgfeeAllocHelper.getCOResourceUse(appId, orgFilter,
                            bookDateFilter, billFilter, costDriverIdSet, costAccountId, periodId, planData, planschemeId);
                        // Sums value per bill and cost-object combination, so repeated
                        // resource-use lines for the same key collapse to one row.
                        costObjectResourceUse =
                            costObjectResourceUse.executeSql("select costdriver,id,billno,org,manuorg,costcenter,"
                                + "costobject,material,sum(value) value "
                                + "group by costdriver,id,billno,org,manuorg,costcenter,costobject,material");
                        // Adds benefcostcenter equal to costcenter and the constant bill type
                        // sca_resourceuse to every row.
                        costObjectResourceUse = costObjectResourceUse.executeSql("select costdriver,id,billno,org,"
                            + "manuorg,costcenter,costcenter as benefcostcenter,costobject,material,value,'"
                            + "sca_resourceuse" + "'" + " as billtypenum");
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
                            opResultDs = FormulaUtil.startCostObjectCalculate(paramMap, costObjectResourceUse, null, false);
                            if (opResultDs != null) {
                                // With multiple factories, manuorg stays a grouping key. Otherwise
                                // manuorg is fixed at 0 and values from different manuorgs for the
                                // same org and costcenter are summed together.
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
                // The allocClass argument, not each row's own allocclass, picks the branch for
                // every driver in this call. It must not be null. Because of that, every result
                // unioned below has the same columns.
                if (allocClass.equals("COSTCENTER")) {
                    Set<Long> costDriverIdSet = new HashSet<>(16);
                    for (String suffix : suffixList) {
                        if (isInteger(suffix)) {
                            costDriverIdSet.add(Long.parseLong(suffix));
                        }
                    }

                    QFilter qFilter = new QFilter("id", "in", costDriverIdSet);
                    qFilter.and("allocclass", "=", "COSTOBJECT");
                    boolean isExistCostObject = QueryServiceHelper.exists("cad_costdriver", qFilter.toArray());
                    // If any referenced driver allocates by cost object, nothing is computed for
                    // this driver under COSTCENTER, and opResultDs stays null.
                    if (!isExistCostObject) {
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
                    // Under OPRNO, only drivers whose own allocclass is PROCESS produce rows.
                    // Every other driver contributes nothing.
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

            // The first non-null result becomes the base and later non-null results are unioned
            // onto it. Null results are skipped, so the method returns null when no driver
            // produced rows.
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
        logger.info("在产品分配标准获取分配标准值开始：{}", costDriverIds);

        QFilter filter = new QFilter("id", "in", costDriverIds);
        filter.and("status", "=", Character.valueOf('C'));
        filter.and("appnum", "=", appId);

        String algoKey = "MfgfeeAllocHelper#getComplexValueDiy";
        DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_costdriver",
            "id,iscomplexcd,allocclass", filter.toArray(), null);
        Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);

        // Callers must handle null both here and when no result set is produced.
        if (costCenterComplexDriverDs.isEmpty()) { // 未查到成本动因
            return null;
        }

        List<Long> comCCCostdriverIds = new ArrayList<>(10);
        List<Long> comCBCostdriverIds = new ArrayList<>(10);
        List<Long> comCBJoinCostdriverIds = new ArrayList<>(10);
        List<DataSet> resultDsList = new ArrayList<>(10);

        for (Row row : costCenterComplexDriverDs) {
            String allocclass = row.getString("allocclass");
            Long costdriverId = row.getLong("id");
            Boolean iscomplexcd = row.getBoolean("iscomplexcd");
            // A null iscomplexcd is treated as not complex.
            if (iscomplexcd != null && iscomplexcd) {
                if ("COSTCENTER".equals(allocclass)) {
                    comCCCostdriverIds.add(costdriverId);
                } else if ("COSTOBJECTJOIN".equals(allocclass)) {
                    comCBJoinCostdriverIds.add(costdriverId);
                } else {
                    comCBCostdriverIds.add(costdriverId);
                }
            } else {
                DataSet resultDs = FormulaUtil.getCostdriverStdValOnCostObject(costdriverId, orgId, costAccountId,
                    periodId, appId, enableMulFactory, "COSTOBJECTJOIN".equals(allocclass));
                if ("COSTCENTER".equals(allocclass)) {
                    if (resultDs != null) {
                        // The beneficiary cost center replaces costcenter, and the original
                        // costcenter column is dropped.
                        resultDs = resultDs.select("costdriver,benefcostcenter as costcenter,value,org");
                    }
                }
                if (resultDs != null) {
                    resultDsList.add(resultDs);
                }
            }

        }
        if (!CadEmptyUtils.isEmpty(comCCCostdriverIds)) {
            // Complex cost-center drivers go through both the custom and the non-custom
            // calculation. Both results are added and summed together by the groupBy below.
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
        if (!CadEmptyUtils.isEmpty(comCBCostdriverIds)) {
            // 复合动因(按产品)自定义计算方式
            DataSet resultDs =
                getComplexValueDiy(orgId, costAccountId, periodId, appId, comCBCostdriverIds,
                    "COSTOBJECT", enableMulFactory, false, 0L, groupCostaccountType);
            if (resultDs != null) {
                resultDsList.add(resultDs);
            }
        }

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
        for (DataSet resultDs : resultDsList) {
            // Results without cost objects get costobject 0, and every set is cut to the same four
            // columns in the same order so the union lines up.
            if (resultDs.getRowMeta().getFieldIndex("costobject", false) < 0) {
                resultDs = resultDs.addField("0L", "costobject");
            }
            resultDs = resultDs.select("costdriver,costobject,costcenter,value");
            resultDsList1.add(resultDs);
        }
        resultDsList = resultDsList1;
        logger.info("在产品分配标准获取分配标准值查询结束：{}", resultDsList.size());
        if (resultDsList.isEmpty()) {
            return null;
        }
        if (resultDsList.size() == 1) {
            unionDs = resultDsList.get(0);
        } else {
            unionDs = resultDsList.get(0);
            resultDsList.remove(0);
            // The first set is unioned with all the remaining ones in one call.
            unionDs = unionDs.union(resultDsList.toArray(new DataSet[0]));
        }
        // Rows with the same driver, cost object and cost center are summed. For example, values 2
        // and 5 for (3, 0, 10) become one row with 7.
        DataSet ds =
            unionDs.groupBy(new String[] {"costdriver", "costobject", "costcenter"}).sum("value").finish();
        // The copy is iterated, which lets ds itself still be joined below.
        DataSet copyDs = ds.copy();
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : copyDs) {
            Long costobjectId = row.getLong("costobject");
            if (!CadEmptyUtils.isEmpty(costobjectId)) {
                costobjectIds.add(costobjectId);
            }
        }
        if (!costobjectIds.isEmpty()) { // 按产品分配
            QFilter cbfilter = new QFilter("id", "in", costobjectIds);
            DataSet cbDs = QueryServiceHelper.queryDataSet("costobject", "cad_costobject", "id,costcenter benecostcenter",
                        cbfilter.toArray(), null);
            // Cost-object rows move to the cost object's own cost center. Rows with no match, such
            // as costobject 0, keep their costcenter.
            ds = ds.leftJoin(cbDs).on("costobject", "id")
                        .select(ds.getRowMeta().getFieldNames(), new String[] {"benecostcenter"}).finish();
            ds = ds.select("costdriver,costobject,value,case when benecostcenter is not null then benecostcenter else "
                + "costcenter end costcenter");
            // Regrouped because rows that now share a cost center merge. For example, (3, 20, 10)
            // with 4 and (3, 20, 11) with 6 become (3, 20, 11) with 10 when cost object 20 belongs
            // to 11.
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
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // Matches digits only, so a sign, decimal point or space gives false. A blank string
        // returns false before the match.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Returns the stored cad_bgparam value only while the shared saveCalcReport flag is on. It
     * returns false when the flag is off or no parameter row exists.
     */
    public Boolean isDisableAllocCalcReport(String appId) {
        // appId没有用到
        if (getSaveCalcReport()) {
            QFilter filter = new QFilter("key", "=", "disableAllocCalcReport");
            DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value", new QFilter[] {filter});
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
        // An absent parameter defaults to "1", which means the new allocation type is on.
        String newAllocType = CadBgParamUtils.getCadBgParamForString("newAllocType", "1");
        return "1".equals(newAllocType) ? true : false;
    }


    public Boolean getSaveCalcReport(){
        return MfgfeeAllocHelper.saveCalcReport;
    }

    public void setSaveCalcReport(Boolean saveCalcReport){
        MfgfeeAllocHelper.saveCalcReport = saveCalcReport;
    }


    private DataSet filterByPriority(DataSet costCenterExpense) {
        //按优先级过滤
        //成本账簿不为0的，优先级更高
        DataSet hasCostAccount = costCenterExpense.filter("costaccount >0 ");
        // A null cost account counts the same as 0, so these rows rank below rows that carry a
        // cost account.
        DataSet noCostAccount = costCenterExpense.filter("costaccount = 0 or costaccount is null");
        // The copy lets hasCostAccount be used again in the union below. The distinct (org,
        // costcenter, expenseitem) keys that have a cost account get flag 1.
        DataSet distinctDataSet = hasCostAccount.copy().
                groupBy(new String[]{"org","costcenter","expenseitem"}).finish().addField("1","flag");
        // A row without a cost account is kept only when its key has no flagged match. For
        // example, if key (1, 10, 5) has rows with costaccount 7 and 0, only the 7 row stays. A
        // key with only a 0 row keeps that row.
        noCostAccount = noCostAccount.leftJoin(distinctDataSet).on("org","org").
                on("costcenter","costcenter").on("expenseitem","expenseitem").
                select(noCostAccount.getRowMeta().getFieldNames(),new String[]{"flag"}).
                finish().filter("flag is null").removeFields(new String[]{"flag"});
        costCenterExpense = DataSetUtils.union(hasCostAccount,noCostAccount);
        // The result no longer has a costaccount column.
        costCenterExpense = costCenterExpense.removeFields(new String[]{"costaccount"});
        return costCenterExpense;
    }

}
