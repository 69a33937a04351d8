/*
 * Runs the non-production manufacturing fee allocation for a set of allocation bills, splitting
 * each bill's amount across benefiting cost centers in proportion to cost driver standard values.
 * The public entry method reads the bills, optionally splits them by the cost center's accounting
 * org under group cost accounting, and calls the per-org overload. That overload first builds all
 * entry rows in memory through allocMethod, createCurList and dealCurList, then writes them in one
 * transaction. The entrys, bills and idSet fields carry those rows from the calculation step to
 * the write step, and a report entry records each check result.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.function.ProfitCenterFilterFunction;
import kd.macc.cad.algox.mfgfee.helper.CadDebugHelper;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocReportHelper;
import kd.macc.cad.algox.utils.CadDataSetXLogUtil;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.algox.utils.DataSetUtils;

import net.sf.json.JSONObject;

/**
 * 非生产制造费分配入口类
 */
public class NotProdAlloc {

    private Log logger = LogFactory.getLog(NotProdAlloc.class);

    /**
     * Placeholder order (FId, FEntryId, FSeq, benefiting cost center, amount, value) must match
     * the Object arrays that dealCurList puts into entrys; the plan statement below uses the same
     * order.
     */
    private static final String insert_notprdentry_sql = "INSERT INTO t_cad_nonprodallocentry (FId,FEntryId,FSeq,fbenefcostcenterid,fallocamt,fallocvalue) VALUES (?,?,?,?,?,?)";
    private static final String insert_plannotprdentry_sql = "INSERT INTO t_cad_plnonprodentry (FId,FEntryId,FSeq,fbenefcostcenterid,fallocamt,fallocvalue) VALUES (?,?,?,?,?,?)";
    /**
     * Parameter rows for the batch entry insert, one per benefiting cost center, filled by
     * dealCurList.
     */
    private List<Object[]> entrys = new ArrayList<>();
    /**
     * Parameter rows for the bill header update, in the order costdriver, unit, bill id, with one
     * row per allocated bill.
     */
    private List<Object[]> bills = new ArrayList<>();
    /**
     * Ids of the bills that received entries; the write step deletes their old entries and marks
     * their status using only these ids.
     */
    private Set<Long> idSet = new HashSet<>(128);
    /**
     * Scale used when rounding allocated amounts; the entry method overwrites this default with
     * the currency precision of the first bill.
     */
    private int amtprecision = 10;
    /**
     * Set at the start of the per-org overload, before buildReportParamStr reads it for starttime
     * and the final status update writes it as alloc time.
     */
    private Date startDate;
    private Long allocUser;

    /**
     * 入口方法
     *
     * @param ids
     * @param planData
     * @return
     */
    public String doNotProdAlloc(String entityType, List<Long> ids, String appNum, boolean planData, Long planschemeId) {

        // Precision, org, period and cost account are taken from the first returned bill only, so
        // all ids are expected to share them; an empty query result stops the run with an
        // exception.
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObjectCollection allocBills = QueryServiceHelper.query(entityType, "id,costcenter,org,costaccount,manuorg,period,currency.amtprecision amtprecision", idfilter.toArray());
        if (CadEmptyUtils.isEmpty(allocBills)) {
            throw new KDBizException(ResManager.loadKDString("没有可分配的单据。", "NotProdAlloc_0", "macc-cad-algox"));
        }
        amtprecision = allocBills.get(0).getInt("amtprecision");
        long orgId = allocBills.get(0).getLong("org");
        long periodId = allocBills.get(0).getLong("period");
        Long costAccountId = allocBills.get(0).getLong("costaccount");
        String result = "";
        // t1 appears to tell whether a type was found and t2 holds its value; only when both match
        // the group type are the bills split by cost center accounting org.
        Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);
        // 如果为集团统计法人取成本中心法人组织分配
        if (groupCostaccountType.t1 && GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(groupCostaccountType.t2)){
            // 获取所有单据中的成本中心
            List<Long> costCenterList = allocBills.stream().map(x -> x.getLong("costcenter")).collect(Collectors.toList());
            // Bills whose cost center is not returned here have no entry in the org map, so none
            // of the per-org calls picks them up.
            DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter",
                    "id,accountorg",new QFilter[]{new QFilter("id","in",costCenterList)});

            Set<Long> accountorg = new HashSet<>();
            Map<Long, Long> costCenterOrgMapperMap;
            if (!CadEmptyUtils.isEmpty(costCenters)) {
                accountorg = costCenters.stream().map(x -> x.getLong("accountorg")).collect(Collectors.toSet());
                // key= 成本中心 id value= 成本中心组织id
                costCenterOrgMapperMap = costCenters.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getLong("accountorg")));
            }else {
                costCenterOrgMapperMap = new HashMap<>();
            }
            // 根据组织分组分配
            for (Long org : accountorg){
                // Keeps only the bills whose cost center belongs to the current accounting org, so
                // each recursive call allocates a disjoint subset.
                List<Long> idList = allocBills.stream().filter(x -> org.equals(costCenterOrgMapperMap.get(x.getLong("costcenter"))))
                        .map(x -> x.getLong("id")).collect(Collectors.toList());
                String orgResult = doNotProdAlloc(entityType,idList,appNum,planData,planschemeId,org,periodId,groupCostaccountType);
                // Once any org returns the failure result it is kept; otherwise the latest org
                // result replaces it, so two orgs returning success then failure yield failure.
                if (!AllocResultEnum.Failure.getResult().equals(result)) {
                    result = orgResult;
                }
            }
        }else {
            result = doNotProdAlloc(entityType,ids,appNum,planData,planschemeId,orgId,periodId,groupCostaccountType);
        }
        return result;
    }

    /**
     * Allocates one org's bills in two phases: allocMethod computes the entries without touching
     * the tables, then a transaction replaces the stored entries and updates the bill headers.
     * Each path ends by writing the report and returning its result string.
     */
    public String doNotProdAlloc(String entityType, List<Long> ids, String appNum, boolean planData, Long planschemeId,Long orgId,Long periodId,Tuple2<Boolean, String> groupCostaccountType) {

        long start = System.currentTimeMillis();
        // startDate and allocUser must be set before buildReportParamStr, which reads both;
        // calling it first would fail on a null startDate.
        this.startDate = new Date();
        this.allocUser = Long.parseLong(RequestContext.get().getUserId());
        logger.info("非生产分配 org:"+orgId+",period:"+periodId);
        // In group mode the passed org, the cost center accounting org, becomes the report org,
        // while billOrgId keeps the bill's own org.
        String reportParamStr = buildReportParamStr(entityType, ids,orgId,
                groupCostaccountType.t1 && GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(groupCostaccountType.t2));
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum, planschemeId);

        try {
            // A false return means no bill row survived the standard or zero-total checks, so
            // nothing is written and the report is closed as a failure.
            if (!allocMethod(reportParamStr,reportId, ids, appNum, planData,planschemeId,groupCostaccountType)) {
                return MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
            }
        } catch (Exception e) {
            logger.error("成本中心内分配失败：", e);
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "NotProdAlloc_1", "macc-cad-algox"));
            String errorMessage = (e.getMessage() == null) ? ResManager.loadKDString("异常信息为空，请查日志分析。", "NotProdAlloc_2", "macc-cad-algox") : e.getMessage();
            // Error text is cut to its first 255 characters before it goes into the report entry.
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
            return AllocResultEnum.Failure.getResult();
        }
        // Both timing logs measure from the same start, so the second one shows the total time,
        // not just the write step.
        logger.info(String.format("【非生产分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis() - start));
        String result;
        // The delete, inserts and updates run inside one required transaction so that a failure
        // part way leaves the old entries in place.
        final TXHandle tx = TX.required();
        try {
            if (planData) {
                // Existing entries of the allocated bills are deleted first, which lets a rerun
                // replace earlier results instead of adding rows next to them.
                DB.execute(DBRoute.of("cal"), "delete from t_cad_plnonprodentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
            } else {
                DB.execute(DBRoute.of("cal"), "delete from t_cad_nonprodallocentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
            }

            // Plan data goes to the plan tables and actual data to the actual tables; the SQL
            // chosen must match the row layout built in dealCurList.
            if (entrys.size() > 0) {
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"), insert_plannotprdentry_sql, entrys);
                } else {
                    DB.executeBatch(DBRoute.of("cal"), insert_notprdentry_sql, entrys);
                }
            }
            if (bills.size() > 0) {
                if (planData) {
                    DB.executeBatch(DBRoute.of("cal"), "update t_cad_plannonprodalloc set fcostdriverid=?,fbaseunitid=? where fid =?", bills);
                } else {
                    DB.executeBatch(DBRoute.of("cal"), "update t_cad_nonprodalloc set fcostdriverid=?,fbaseunitid=? where fid =?", bills);
                }
            }
            // Parameters for the status update below: the user id goes to fallocorid and startDate
            // to falloctime.
            Object[] date = {allocUser, startDate};
            if (planData) {
                DB.execute(DBRoute.of("cal"), "update t_cad_plannonprodalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in " + MfgfeeAllocHelper.setToSql(idSet), date);
            } else {
                DB.execute(DBRoute.of("cal"), "update t_cad_nonprodalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in " + MfgfeeAllocHelper.setToSql(idSet), date);
            }
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.ALLSUCCESS.getResult());
        } catch (Exception e) {
            // The transaction is marked for rollback before commit, so the commit undoes the
            // delete and inserts instead of saving them.
            tx.markRollback();
            tx.commit();
            logger.error("非生产分配失败：", e);
            reportParamJs.put("seq", 99);
            reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "NotProdAlloc_1", "macc-cad-algox"));
            String errorMessage = (e.getMessage() == null) ? ResManager.loadKDString("异常信息为空，请查日志分析。", "NotProdAlloc_2", "macc-cad-algox") : e.getMessage();
            reportParamJs.put("checkdetail", errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
            reportParamJs.put("allocresult", "2");
            MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
            result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
        } finally {
            // close runs on both paths, releasing the transaction handle after either the commit
            // or the rollback.
            tx.close();
        }
        logger.info(String.format("【非生产分配-执行sql】耗时:%s", System.currentTimeMillis() - start));
        return result;

    }

    /**
     * 根据分配规则进行分配
     *
     * @param reportParamStr    分配日志关键参数
     * @param reportId          报告Id
     * @param ids               单据Ids
     * @param appNum            算法对应的appnum
     * @param planData          方案数据
     * @param groupCostaccountType 集团成本核算类型
     * @return
     */
    private boolean allocMethod(String reportParamStr, Long reportId, List<Long> ids, String appNum, boolean planData, Long planschemeId,
                                Tuple2<Boolean, String> groupCostaccountType) {

        String algokey = "kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc doNotProdAlloc()";
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        // org is the allocation org used to fetch standard values, while billOrgId, the bill's own
        // org, drives the multi-factory switch and the standard query.
        long orgId = reportParamJs.getLong("org");
        long billOrgId = reportParamJs.getLong("billOrgId");
        long costAccountId = reportParamJs.getLong("costaccount");
        long periodId = reportParamJs.getLong("period");
        String entityType = reportParamJs.getString("entitytype");

        boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(billOrgId);
        // 分配调试
        DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);
        String debugColName = "";
        String debugColVal = "";
        // 获取调试键值
        String debugString = CadDebugHelper.getDebugKeyword(entityType);
        // The debug keyword is expected in the form column=value; a keyword without '=' throws on
        // ss[1], which is only logged, and the debug filter then stays empty.
        try {
            if (StringUtils.isNotEmpty(debugString)) {
                String[] ss = debugString.split("=");
                debugColName = ss[0];
                debugColVal = ss[1];
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        QFilter idfilter = new QFilter("id", "in", ids);
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        mfgfeeAllocHelper.setSaveCalcReport(false);
        DataSet notProdStd = mfgfeeAllocHelper.getNotProdStd(billOrgId, costAccountId, appNum, periodId);
        CadDataSetXLogUtil.logDataSet(notProdStd, debugColName, debugColVal,
                ResManager.loadKDString("非生产分配标准", "NotProdAlloc_12","macc-cad-algox"), msgHandler);

        Set<Long> costDriverIds = new HashSet(); //需要取的所有分配标准ID
        Set<String> allocDimSet = new HashSet(6); //维度字段
        StringBuilder allocDimStr = new StringBuilder();
        // Collects every cost driver id the standards use and the extra dimension fields named in
        // allocdim; allocDimStr gets each new field once with a trailing comma, so "dept,project"
        // adds "dept,project,".
        notProdStd.copy().forEach(s -> {
            costDriverIds.add(s.getLong("costdriver"));
            String allocDim1 = s.getString("allocdim");
            if (!CadEmptyUtils.isEmpty(allocDim1)){
                String[] split = allocDim1.split(",");
                // An allocdim with a single field, or none, is skipped, so only lists of two or
                // more fields add dimensions.
                if (split == null || split.length<=1)
                    return;
                for (String arr : split){
                    if (CadEmptyUtils.isEmpty(arr))
                        continue;
                    if (allocDimSet.add(arr)){
                        allocDimStr.append(arr).append(",");
                    }
                }
            }
        });

        // Preset standard values carry no benefiting cost center, while custom values do; both are
        // later joined against the standards in different ways.
        DataSet stdValueNotDiy = mfgfeeAllocHelper.getStdValueNotDiy(orgId, costAccountId, periodId, appNum,
                costDriverIds, planData, planschemeId,groupCostaccountType);
        DataSet stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appNum,
                costDriverIds, planData, planschemeId,groupCostaccountType);
        // 获取复合成本动因值，参与被分配
        String complexDiyNestTips = "";
        // Composite cost driver values are added to the custom and preset sets when available; any
        // failure here is logged and reported, but allocation continues without them.
        try {

            DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum,
                    new ArrayList<>(costDriverIds), "COSTCENTER", enableMulFactory, planData, planschemeId, groupCostaccountType);

            if (complexDs != null) {
                CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal,
                        ResManager.loadKDString("成本中心级复合成本动因", "NotProdAlloc_13","macc-cad-algox"), msgHandler);
                // A constant 0 unit column is added so the composite rows have the same layout as
                // the rows they are unioned with.
                complexDs = complexDs.addField("0", "unit");
                stdValueDiy = DataSetUtils.union(complexDs, stdValueDiy);
            }
            DataSet complexNotDiyDs = mfgfeeAllocHelper.getComplexValueNotDiy(orgId, costAccountId, periodId, appNum,
                    new ArrayList<>(costDriverIds), enableMulFactory, planData, planschemeId, groupCostaccountType);
            if (complexNotDiyDs != null) {
                CadDataSetXLogUtil.logDataSet(complexNotDiyDs, debugColName, debugColVal,
                        ResManager.loadKDString("成本核算对象级复合成本动因", "NotProdAlloc_14", "macc-cad-algox"), msgHandler);
                complexNotDiyDs = complexNotDiyDs.addField("0", "unit");
                stdValueNotDiy = DataSetUtils.union(complexNotDiyDs, stdValueNotDiy);
            }
        } catch (Exception e) {
            // 复合成本动因无法获取分配标准值
            logger.error("复合成本动因无法获取分配标准值", e);
            complexDiyNestTips = ResManager.loadKDString("获取复合成本动因分配标准值失败。",
                    "NotProdAlloc_9", "macc-cad-algox");
        }

        // Rows that differ only in value are summed into one row per driver, org, manufacturing
        // org, cost center, benefiting cost center and unit, then reordered to a fixed column
        // order.
        stdValueDiy = stdValueDiy.executeSql("select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,benefcostcenter,unit");
        stdValueDiy = stdValueDiy.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit"); // 排序
        CadDataSetXLogUtil.logDataSet(stdValueDiy, debugColName, debugColVal,
                ResManager.loadKDString("自定义成本动因", "NotProdAlloc_11", "macc-cad-algox"), msgHandler);
        stdValueNotDiy = stdValueNotDiy.executeSql("select costdriver,org,manuorg,costcenter,unit,sum(value) value group by costdriver,org,manuorg,costcenter,unit");
        stdValueNotDiy = stdValueNotDiy.select("costdriver,org,manuorg,costcenter,value,unit");
        CadDataSetXLogUtil.logDataSet(stdValueNotDiy, debugColName, debugColVal,
                ResManager.loadKDString("预置成本动因", "NotProdAlloc_10","macc-cad-algox"), msgHandler);

        // 查询字段中补充利润中心
        if (!allocDimSet.contains("profitcenter"))
            allocDimStr.append("profitcenter,");
        DataSet notprodbill = QueryServiceHelper.queryDataSet(algokey, entityType, allocDimStr + "id,org,manuorg,costcenter,costcenter.name costcentername,expenseitem,expenseitem.name expenseitemname," +
                "expenseitem.number expenseitemnumber,amount", idfilter.toArray(), null);
        CadDataSetXLogUtil.logDataSet(notprodbill, debugColName, debugColVal,
                ResManager.loadKDString("非生产分配单", "NotProdAlloc_15", "macc-cad-algox"), msgHandler);
        DataSet diyResult;
        // With multi-factory enabled, the joins also match on manufacturing org; preset values
        // match the standard's benefiting cost center against their own cost center.
        if (enableMulFactory) {
            stdValueNotDiy = notProdStd.join(stdValueNotDiy, JoinType.INNER).on("costdriver", "costdriver")
                    .on("benefcostcenter", "costcenter").on("manuorg", "manuorg")
                    .select(
                            new String[]{"manuorg", "costcenter", "expenseitem", "costdriver", "benefcostcenter"},
                            new String[]{"value", "unit"}).finish();
            diyResult = notProdStd.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver").on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter").on("manuorg", "manuorg")
                    .select(
                            new String[]{"manuorg", "costcenter", "expenseitem", "costdriver", "benefcostcenter"},
                            new String[]{"value", "unit"}).finish();
        } else {
            stdValueNotDiy = notProdStd.join(stdValueNotDiy, JoinType.INNER).on("costdriver", "costdriver")
                    .on("benefcostcenter", "costcenter")
                    .select(
                            new String[]{"manuorg", "costcenter", "expenseitem", "costdriver", "benefcostcenter"},
                            new String[]{"value", "unit"}).finish();
            diyResult = notProdStd.join(stdValueDiy, JoinType.INNER).on("costdriver", "costdriver").on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(
                            new String[]{"manuorg", "costcenter", "expenseitem", "costdriver", "benefcostcenter"},
                            new String[]{"value", "unit"}).finish();
        }

        //合并
        DataSet stdAndValue = stdValueNotDiy.union(diyResult);
        // Custom values without a cost center apply to any sending cost center and serve as the
        // fallback for standards that found no value.
        DataSet stdValueDiy_costcenter_is_null = stdValueDiy.filter("costcenter is null or costcenter = 0"); // 某些受益无需考虑成本中心
        // 处理空的分配标准
        DataSet value_is_null = stdAndValue.filter("value is null").groupBy(stdAndValue.getRowMeta().getFieldNames()).finish();
        DataSet value_is_not_null = stdAndValue.filter("value is not null");
        Set<Long> allocCostcenters = new HashSet<>(16);
        for (Row row : value_is_not_null.copy()) {
            allocCostcenters.add(row.getLong("costcenter"));
        }
        // Cost centers that already have at least one valued row take no fallback values, so
        // fallback values only fill cost centers with no valued standard at all.
        value_is_null = value_is_null.filter("costcenter not in " + MfgfeeAllocHelper.setToSql(allocCostcenters));
        // The fallback matches on driver, manufacturing org and benefiting cost center, then
        // selects the fields in the valued set's order so the union below lines up.
        value_is_null = value_is_null.leftJoin(stdValueDiy_costcenter_is_null).on("costdriver", "costdriver").on("manuorg", "manuorg").on("benefcostcenter", "benefcostcenter")
                .select(new String[]{"manuorg", "costcenter", "expenseitem", "costdriver", "unit", "benefcostcenter"},
                new String[]{"value"}).finish().select(value_is_not_null.getRowMeta().getFieldNames());
        // Rows still without a value after the fallback are dropped, and the rest are summed per
        // manufacturing org, cost center, expense item, driver, unit and benefiting cost center.
        stdAndValue = value_is_not_null.union(value_is_null).filter("value is not null");
        stdAndValue = stdAndValue.groupBy(new String[]{"manuorg", "costcenter", "expenseitem", "costdriver", "unit", "benefcostcenter"}).sum("value").finish();
        // A left join keeps every bill row; rows that match no standard come out with a null
        // costdriver and are reported as missing a standard below.
        notprodbill = notprodbill.join(stdAndValue, JoinType.LEFT).on("costcenter", "costcenter").on("expenseitem", "expenseitem").on("manuorg", "manuorg").select(notprodbill.getRowMeta().getFieldNames(),
                new String[]{"costdriver", "unit", "benefcostcenter", "value"}).finish();
        // 启用利润中心核算时，按利润中心过滤受益成本中心
        boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(costAccountId);
        // The profit center filter runs before the missing-standard check, so any row it drops is
        // neither allocated nor listed in that report entry.
        if (isProfitCenter) {
            notprodbill = dealProfitCenterFilter(notprodbill, orgId);
        }

        // Report entry 1 lists the bill rows with no standard; allocresult 1 is written whether or
        // not any rows are listed.
        DataSet withoutStandard = notprodbill.copy().filter("costdriver is null");
        String fcheckitem ;
        String fcheckdetail ;
        int reportSeq = 0;
        fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值", "NotProdAlloc_3", "macc-cad-algox");
        fcheckdetail = ResManager.loadKDString("查看详情", "NotProdAlloc_4", "macc-cad-algox");
        reportSeq += 1;
        reportParamJs.put("seq",reportSeq);
        reportParamJs.put("checkitem",fcheckitem);
        reportParamJs.put("checkdetail",fcheckdetail);
        reportParamJs.put("allocresult","1");
        reportParamJs.put("detailInfo",ResManager.loadKDString("没有符合的分配标准/分配标准值", "NotProdAlloc_5", "macc-cad-algox"));
        MfgfeeAllocReportHelper.writeReportEntry(reportId,reportParamJs.toString(),withoutStandard);

        // Report entry 2 is written on every run; allocresult turns to 2 only when the composite
        // driver fetch failed.
        fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值。", "NotProdAlloc_6", "macc-cad-algox");
        reportSeq += 1;
        reportParamJs.put("seq",reportSeq);
        reportParamJs.put("checkitem",fcheckitem);
        reportParamJs.put("checkdetail",complexDiyNestTips);
        if (StringUtils.isNotEmpty(complexDiyNestTips))
            reportParamJs.put("allocresult","2");
        else
            reportParamJs.put("allocresult","1");
        MfgfeeAllocReportHelper.writeReportEntry(reportId,reportParamJs.toString(),null);

        notprodbill = notprodbill.filter("costdriver is not null");

        if (notprodbill.isEmpty()) {
            return false;
        }
        // Sums the values per bill, manufacturing org, cost center, expense item and every field
        // in allocDimStr, which always includes profitcenter, to get each share's denominator.
        DataSet totalnotprod = notprodbill.copy().executeSql("select id,manuorg,costcenter,expenseitem," + allocDimStr + "sum(value) totalvalue group by " + allocDimStr + "id,manuorg,costcenter,expenseitem");

        // The join back adds only the allocdim fields to the key, so profitcenter matches only
        // when it was named in an allocdim list.
        JoinDataSet billJoinDataSet = notprodbill.join(totalnotprod, JoinType.INNER).on("costcenter", "costcenter").on("expenseitem", "expenseitem").on("manuorg", "manuorg").on("id", "id");
        for (String allocDim :allocDimSet){
            billJoinDataSet = billJoinDataSet.on(allocDim,allocDim);
        }
        notprodbill = billJoinDataSet.select(notprodbill.getRowMeta().getFieldNames(), new String[]{"totalvalue"}).finish();

        // Report entry 3 lists rows whose total is zero; such rows, and rows with a zero value,
        // are removed before dividing.
        DataSet totalValueEuqalsZero = notprodbill.copy().filter("totalvalue=0");
        fcheckitem = ResManager.loadKDString("成本中心分配标准值合计为0。", "NotProdAlloc_7", "macc-cad-algox");
        reportSeq += 1;
        reportParamJs.put("seq",reportSeq);
        reportParamJs.put("checkitem",fcheckitem);
        reportParamJs.put("checkdetail",fcheckdetail);
        reportParamJs.put("allocresult","1");
        reportParamJs.put("detailInfo",ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新引入数据。", "NotProdAlloc_8", "macc-cad-algox"));
        MfgfeeAllocReportHelper.writeReportEntry(reportId,reportParamJs.toString(),totalValueEuqalsZero);

        notprodbill = notprodbill.filter("totalvalue!=0 and value!=0");
        if (notprodbill.isEmpty()) {
            return false;
        }

        // Each row's share is amount*value/totalvalue; for an amount of 100 and values 30 and 70
        // with total 100, the shares are 30 and 70.
        notprodbill = notprodbill.addField("amount*value/totalvalue", "allocamount");

        // Sorting by bill id is required, because createCurList groups consecutive rows with equal
        // ids into one bill.
        notprodbill = notprodbill.orderBy(new String[]{"id", "costcenter", "expenseitem", "value"});
        logger.info("非生产分配，分配数据dataset处理完成。");
        createCurList(notprodbill);
        return true;
    }

    /**
     * Looks up the profit center of each benefiting cost center in the bill's org, counting only
     * cost centers with a profit center id above 0, then lets ProfitCenterFilterFunction process
     * each bill's rows, passing it the four allocation fields; pfid is removed again before
     * returning.
     */
    private DataSet dealProfitCenterFilter(DataSet billDs, long billOrgId) {
        QFilter orgQf = new QFilter("accountorg", "=", billOrgId);
        orgQf.and("profitcenter", ">", 0L);
        DataSet costcenterDs = QueryServiceHelper.queryDataSet("costcenter", "bos_costcenter", "id csid,profitcenter pfid", orgQf.toArray(), null);
        // With a left join, a benefiting cost center without a profit center in this org keeps its
        // row, with a null pfid.
        billDs = billDs.leftJoin(costcenterDs).on("benefcostcenter", "csid").select(billDs.getRowMeta().getFieldNames(), new String[]{"pfid"}).finish();
        return billDs.groupBy(new String[]{"id"}).reduceGroup(new ProfitCenterFilterFunction(billDs.getRowMeta(), new String[]{"costdriver", "unit", "benefcostcenter", "value"}))
                .removeFields(new String[]{"pfid"});
    }

    /**
     * 按单据id分组处理分配行
     *
     * @param notprodbill
     */
    private void createCurList(DataSet notprodbill) {
        // Walks the sorted rows once, collecting the rows of one bill and passing them to
        // dealCurList whenever the id changes; -1 marks that no bill has been seen yet.
        List<Row> curList = new ArrayList<>(10);
        long flagId = -1L;
        for (Row row : notprodbill) {
            if (flagId == -1L) {
                flagId = row.getLong("id");
                curList.add(row);
                continue;
            }
            if (row.getLong("id").equals(flagId)) {
                curList.add(row);
            } else {
                dealCurList(curList);
                curList.clear();
                curList.add(row);
                flagId = row.getLong("id");
            }
        }
        // The last bill's rows are flushed after the loop; with no rows at all, dealCurList
        // receives an empty list and does nothing.
        dealCurList(curList);
    }

    /**
     * 根据单据构造多账簿参数，返回JSON字符串
     *
     * @param entityType
     * @param ids
     * @return
     */
    private String buildReportParamStr(String entityType, List<Long> ids,Long org ,Boolean groupCostAccount) {
        // Reads only one of the given bills and takes its org, cost account, manufacturing org,
        // period and currency as the report parameters for the whole run.
        QFilter idfilter = new QFilter("id", "in", ids);
        DynamicObject onebill = QueryServiceHelper.queryOne(entityType, "org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision", idfilter.toArray());
        long orgId = 0;
        // 实际单据法人
        long billOrgId = onebill.getLong("org");
        // In group mode the report org is the passed cost center accounting org, otherwise the
        // bill's own org.
        if (groupCostAccount){
            orgId = org;
        }else {
            orgId = billOrgId;
        }
        long manuorgId = onebill.getLong("manuorg");
        long periodId = onebill.getLong("period");
        long costAccountId = onebill.getLong("costaccount");
        long currencyId = onebill.getLong("currency");

        JSONObject reportParamJs = new JSONObject();

        // The plan bill entity gets its own task name and plan flag codes; every other entity type
        // gets the actual data codes.
        if ("cad_plannonprodalloc".equals(entityType)) {
            reportParamJs.put("taskname", "5");
            reportParamJs.put("isplandata", '1');
        } else {
            reportParamJs.put("taskname", "1");
            reportParamJs.put("isplandata", '0');
        }
        reportParamJs.put("entitytype", entityType); // 单据实体
        reportParamJs.put("org", orgId);
        reportParamJs.put("billOrgId", billOrgId);
        reportParamJs.put("manuorg", manuorgId);
        reportParamJs.put("costaccount", costAccountId);
        reportParamJs.put("period", periodId);
        reportParamJs.put("currency", currencyId);
        // Relies on startDate and allocUser having been set by the caller before this method runs.
        reportParamJs.put("starttime", startDate.getTime());
        reportParamJs.put("status", "4");
        reportParamJs.put("executor", allocUser);
        reportParamJs.put("detailInfo", "");
        return reportParamJs.toString();
    }

    /**
     * 构造单张单据的分配分录，尾差计入最后一行
     */
    private void dealCurList(List<Row> curList) {
        // Builds one entry per row of a single bill; all rows but the last are rounded half down,
        // and the last row takes the remaining amount so the entries add up exactly to the bill
        // amount.
        if (CadEmptyUtils.isEmpty(curList))
            return;
        int seq = 0;
        BigDecimal alloctotal = BigDecimal.ZERO;
        for (Row row : curList) {
            // The last row gets amount minus the rounded shares already given; with amount 100,
            // precision 2 and three equal values, the first two get 33.33 each and the last gets
            // 100 - 66.66 = 33.34.
            if (seq == curList.size() - 1) {
                BigDecimal lastamount = row.getBigDecimal("amount").subtract(alloctotal).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
                BigDecimal unit = row.getBigDecimal("value").setScale(10, BigDecimal.ROUND_HALF_UP);
                Object[] entry = {row.getLong("id"), MfgfeeAllocHelper.getId(), seq++, row.getLong("benefcostcenter"), lastamount, unit
                };
                entrys.add(entry);
                // 构造分配单
                Object[] bill = {row.getLong("costdriver"), row.getLong("unit"), row.getLong("id")};
                bills.add(bill);
                idSet.add(row.getLong("id"));
                continue;
            }
            // The standard value is stored with a scale of 10, while the allocated amount uses the
            // currency precision.
            BigDecimal allocamount = row.getBigDecimal("allocamount").setScale(amtprecision, BigDecimal.ROUND_HALF_DOWN);
            BigDecimal unit = row.getBigDecimal("value").setScale(10, BigDecimal.ROUND_HALF_UP);
            alloctotal = alloctotal.add(allocamount);
            Object[] entry = {row.getLong("id"), MfgfeeAllocHelper.getId(), seq++, row.getLong("benefcostcenter"), allocamount, unit};
            entrys.add(entry);
        }
    }

}
