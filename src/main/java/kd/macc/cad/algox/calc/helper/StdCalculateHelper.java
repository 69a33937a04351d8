/*
 * Shared steps of the standard cost calculation. beforeCalc fills the logger and executor on the
 * param and stores the expansion and check result. createReport and updateRecordMatInfoBeforeCalc
 * set up the task records, and updateReport fills in counts and times. The price lookups take
 * audited rows valid on the calculation date, either one id per keycol through getLatestIds or all
 * rows through getValidIds. Purchase prices are written out as calculated price rows, and through
 * writeToMatCostInfo by deleting and rebuilding material cost info.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.EntityUtil;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 标准成本卷算的公共服务：卷算前预处理、任务报告、价目表/资源费率取数、外购件结果回写。
 * 价目类单据只取已审核、且在卷算日期有效（生效日期<=卷算日期<失效日期，日期为空视为不限）的记录。
 */
public class StdCalculateHelper {

    private static final Log logger = LogFactory.getLog(StdCalculateHelper.class);
    private static final String ALGOKEY = StdCalculateHelper.class.getName();
    private static final String ENTITY_PURPRICES = "cad_purprices";
    private static final String ENTITY_OUTPRICE = "cad_outsourceprice";
    private static final String ENTITY_MATCOSTINFO = "cad_matcostinfo";
    private static final String ENTITY_CALCPURPRICES = "cad_calcpurprices";
    private static final String ENTITY_TASKRECORD = "cad_calctaskrecord";
    /** 同一keycol有多条有效价格时，取生效日期最新的一条 */
    private static final String ORDER_LATEST = "effectdate desc,id desc";

    /**
     * 卷算预处理：展开BOM、准备价目表与工艺路线数据，供合法性检查与卷算使用。
     * 展开结果按BOM树分批缓存在参数的checkResult中，卷算时不再重复展开。
     */
    public static void beforeCalc(StandCostCalcParam standCostCalcParam, BizLogger bizLogger) {
        // The logger gets the task and cost type before anything is written through it; a null
        // task id is logged as 0.
        bizLogger.setTaskId(nvl(standCostCalcParam.getTaskId()));
        bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        standCostCalcParam.setBizLogger(bizLogger);
        // The executor is the current user id parsed as a long, so the request context must carry
        // a numeric user id.
        standCostCalcParam.setExecutorId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
        bizLogger.writeInfo(ResManager.loadKDString("卷算", "StdCalculateHelper_0", "macc-cad-algox"),
                ResManager.loadKDString("卷算预处理", "StdCalculateHelper_1", "macc-cad-algox"));
        // checkData runs here, before the calculation, and its result replaces any earlier one on
        // the param.
        standCostCalcParam.setCheckResult(new StandCostCalculateService().checkData(standCostCalcParam));
    }

    /**
     * 初始化合法性检查任务与卷算任务的记录：开始时间、进行中、进度0
     */
    public static void createReport(StandCostCalcParam standCostCalcParam, String checkTitle, String calcTitle) {
        // Index 0 pairs the check task with checkTitle, and index 1 pairs the calculation task
        // with calcTitle.
        Long[] taskIds = {standCostCalcParam.getCheckTaskId(), standCostCalcParam.getTaskId()};
        String[] titles = {checkTitle, calcTitle};
        // The records are saved with any enclosing transaction suspended, so they are written on
        // their own rather than with the caller's work.
        try (TXHandle tx = TX.notSupported()) {
            for (int i = 0; i < taskIds.length; i++) {
                // A run without a check task, or without a calculation task, initialises only the
                // other record.
                if (CadEmptyUtils.isEmpty(taskIds[i])) {
                    continue;
                }
                DynamicObject record = TaskServiceHelper.getTaskRecord(taskIds[i], standCostCalcParam.getCostTypeId());
                record.set("name", titles[i]);
                record.set("costtype", standCostCalcParam.getCostTypeId());
                record.set("starttime", new Date());
                record.set("time", 0L);
                record.set("status", "1");
                record.set("progress", 0);
                record.set("taskstatus", "1");
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
        }
    }

    /**
     * 刷新任务报告：耗时、成功物料数、检查失败物料数、不通过与弱提醒的检查项数
     */
    public static void updateReport(StandCostCalcParam standCostCalcParam) {
        Long taskId = nvl(standCostCalcParam.getTaskId());
        Long checkTaskId = nvl(standCostCalcParam.getCheckTaskId());
        // With neither task there is no record to update.
        if (taskId == 0L && checkTaskId == 0L) {
            return;
        }
        // 成功卷算的物料：本任务写出的卷算结果、跟踪号结果与外购件价格的keycol
        Set<String> successKeycols = new HashSet<>(16);
        // A keycol found in several of these entities is counted once, so the success count is the
        // number of distinct materials.
        for (String entity : new String[]{"cad_calcsimulationresult", "cad_trackstdcalcresult", ENTITY_CALCPURPRICES}) {
            QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
            filter.and("task", "=", taskId);
            for (DynamicObject row : QueryServiceHelper.query(entity, "keycol", new QFilter[]{filter})) {
                if (!CadEmptyUtils.isEmpty(row.getString("keycol"))) {
                    successKeycols.add(row.getString("keycol"));
                }
            }
        }
        // Materials that failed checking come from the param; a null set counts as 0.
        long failMatCount = standCostCalcParam.getCheckFailMaterials() == null ? 0 : standCostCalcParam.getCheckFailMaterials().size();
        // 检查结果：2 强阻断（不通过），0 通过，其余为弱提醒
        int[] failCheckCount = {0, 0, getCheckMillis(standCostCalcParam, checkTaskId)};
        for (DynamicObject result : QueryServiceHelper.query("cad_calccheckresult", "checkresult",
                new QFilter[]{new QFilter("calctaskrecord", "=", checkTaskId)})) {
            String checkResult = result.getString("checkresult");
            if (CalcCheckerHelper.LEVEL_FAIL.equals(checkResult)) {
                failCheckCount[0]++;
            } else if (!CadEmptyUtils.isEmpty(checkResult) && !"0".equals(checkResult)) {
                failCheckCount[1]++;
            }
        }
        NewStdCalculateHelper.updateRecord(taskId, checkTaskId, (long) successKeycols.size(), failMatCount, failCheckCount);
    }

    /**
     * 检查耗时：从检查任务开始到检查完成时最后一条执行日志（checkLogTimeStamp），没有时到当前
     */
    private static int getCheckMillis(StandCostCalcParam standCostCalcParam, Long checkTaskId) {
        DynamicObject record = QueryServiceHelper.queryOne(ENTITY_TASKRECORD, "starttime",
                new QFilter[]{new QFilter("id", "=", checkTaskId)});
        // Without a start time the check time is 0.
        if (record == null || record.getDate("starttime") == null) {
            return 0;
        }
        Object end = standCostCalcParam.getParams().get("checkLogTimeStamp");
        // checkLogTimeStamp is used only when it is a positive number; otherwise the time runs to
        // now.
        long endTime = end instanceof Number && ((Number) end).longValue() > 0 ? ((Number) end).longValue() : System.currentTimeMillis();
        // Negative spans become 0 and spans beyond the int range are capped, so the cast cannot
        // wrap. Example: a start at t and an end at t plus 90000 give 90000.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, endTime - record.getDate("starttime").getTime()));
    }

    /**
     * 卷算前在任务记录上登记本次卷算范围（范围类型与卷算内容）
     */
    public static void updateRecordMatInfoBeforeCalc(Long taskId, Long checkTaskId, Integer scopeType, Set<String> wizardMatScopInfos) {
        // A null scope set is stored as the JSON of an empty set, "[]".
        String matInfos = JSON.toJSONString(wizardMatScopInfos == null ? Collections.emptySet() : wizardMatScopInfos);
        try (TXHandle tx = TX.notSupported()) {
            for (Long id : new Long[]{taskId, checkTaskId}) {
                if (CadEmptyUtils.isEmpty(id)) {
                    continue;
                }
                DynamicObject record = TaskServiceHelper.getTaskRecord(id, null);
                // A null scope type is stored as 0.
                record.set("scopetype", scopeType == null ? 0 : scopeType);
                record.set("matscopeinfo", matInfos);
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
        }
    }

    /**
     * 后台参数（cad_bgparam）的值，未设置时返回null
     */
    public static Object getParamValue(String key) {
        // null is passed as the default, so an unset key answers null.
        return CadBgParamUtils.getCadBgParamForString(key, null);
    }

    /**
     * BOM规则设置，未指定或不存在时返回null
     */
    public static DynamicObject getBomRuleSettingObj(Long id) {
        return loadSetting("cad_bomrulesetting", id, "id,srcbom,filter_tag,bomprioritisation,isjumplevel,consideryieldrate,"
                + "considersubmaterialloss,lossrateformula,byproductpricerule,entryentity.srcfield,entryentity.sequence");
    }

    /**
     * 工艺路线规则设置，未指定或不存在时返回null
     */
    public static DynamicObject getRouteRuleSettingObj(Long id) {
        return loadSetting("cad_routerulesetting", id,
                "id,srcroute,filter_tag,routeprioritisation,considerpreparetime,entryentity.srcfield,entryentity.sequence");
    }

    private static DynamicObject loadSetting(String entity, Long id, String fields) {
        // An empty id gives null without any query.
        if (CadEmptyUtils.isEmpty(id)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(entity, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 模拟成本类型在卷算日期对应的生产组织：成本类型（及其核算成本类型）与组织的有效对应关系，
     * 没有对应关系时取成本类型核算组织下的生产组织
     */
    public static Set<Long> getProductOrgsByImitateCostType(Long costTypeId, Date calcDate) {
        Set<Long> productOrgs = new HashSet<>(16);
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            return productOrgs;
        }
        List<Long> hsCostTypes = kd.macc.cad.common.helper.CostTypeHelper.getHsCostByMn(costTypeId);
        // The cost type itself is appended after its accounting cost types, so one query matches
        // all of them.
        List<Long> costTypes = new ArrayList<>(CadEmptyUtils.isEmpty(hsCostTypes) ? Collections.emptyList() : hsCostTypes);
        costTypes.add(costTypeId);
        List<QFilter> filters = dateFilters(calcDate, "effectdate", "invaliddate");
        filters.add(new QFilter("costtype", "in", costTypes));
        // Only mappings in business status 1 and valid on the date count; with a null date, every
        // such mapping of these cost types counts.
        filters.add(new QFilter("bizstatus", "=", "1"));
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "storageorgunit", filters.toArray(new QFilter[0]))) {
            if (!CadEmptyUtils.isEmpty(row.getLong("storageorgunit"))) {
                productOrgs.add(row.getLong("storageorgunit"));
            }
        }
        // The fallback runs only when no mapping gave an org. It passes the first accounting cost
        // type, or 0 when there is none.
        if (productOrgs.isEmpty()) {
            Long calcOrg = OrgHelper.getCalcOrgByCostType(costTypeId, CadEmptyUtils.isEmpty(hsCostTypes) ? 0L : hsCostTypes.get(0), "sca");
            if (!CadEmptyUtils.isEmpty(calcOrg)) {
                productOrgs.addAll(OrgHelper.getProOrgIdsByCalcOrg(calcOrg));
            }
        }
        return productOrgs;
    }

    /**
     * 卷算取价的采购价目表id：成本类型下有效的采购价格，每个keycol取最新一条，不含客供料；
     * 没有采购价格的物料，取核算成本类型有效的物料成本信息，登记到purMatCostInfoMap（keycol→物料成本信息id）。
     * 取价规则方案没有可用的规则明细，按上述默认顺序取价。
     */
    public static List<Long> getPurPriceObjIds(Long costType, Long hsCostType, Set<String> customSuppliedMaterials,
                                               Long priceRuleScheme, Date calcDate, Map<String, Long> purMatCostInfoMap) {
        // Customer-supplied keycols are passed as the exclude set, so they never get a purchase
        // price id.
        Map<String, Long> purPriceIds = getLatestIds(ENTITY_PURPRICES, billFilter(), Collections.singletonList(costType),
                null, customSuppliedMaterials, calcDate);
        if (!CadEmptyUtils.isEmpty(hsCostType) && purMatCostInfoMap != null) {
            // Material cost info is read only for keycols without a purchase price that are not
            // customer-supplied. Example: A has a purchase price, B has none, C is
            // customer-supplied. The list holds A's price id, and purMatCostInfoMap gains only B.
            Set<String> excludes = new HashSet<>(purPriceIds.keySet());
            if (customSuppliedMaterials != null) {
                excludes.addAll(customSuppliedMaterials);
            }
            Map<String, Long> matCostIds = getLatestIds(ENTITY_MATCOSTINFO, matCostFilter(), Collections.singletonList(hsCostType),
                    null, excludes, calcDate);
            // putIfAbsent keeps entries the caller already put in the map.
            matCostIds.forEach(purMatCostInfoMap::putIfAbsent);
        }
        logger.info("卷算-成本类型{}有效采购价目{}个，取物料成本信息{}个", costType, purPriceIds.size(),
                purMatCostInfoMap == null ? 0 : purMatCostInfoMap.size());
        // Only purchase price ids are returned; material cost info ids travel through the map.
        return new ArrayList<>(purPriceIds.values());
    }

    /**
     * 卷算取价的委外价目表id：成本类型与核算成本类型下有效的委外价格，每个keycol取一条（成本类型优先），不含客供料
     */
    public static List<Long> getOutPriceObjIds(Long costType, Long hsCostType, Set<String> customSuppliedMaterials,
                                               Long priceRuleScheme, Date calcDate) {
        // The list order gives the cost type precedence over the accounting cost type; a null
        // accounting cost type is skipped inside getLatestIds.
        return new ArrayList<>(getLatestIds(ENTITY_OUTPRICE, billFilter(), Lists.newArrayList(costType, hsCostType), null,
                customSuppliedMaterials, calcDate).values());
    }

    /**
     * 工艺路线资源的标准资源费率id（成本类型及其核算成本类型）
     */
    public static List<Long> getInResourcObjIds(Long costType, Long priceRuleScheme, Date calcDate, Set<Long> resourceIds,
                                                Map<Long, Long> mnHsCostMap) {
        if (CadEmptyUtils.isEmpty(resourceIds)) {
            return new ArrayList<>(0);
        }
        return getValidIds("cad_resourcerate", costType, mnHsCostMap, new QFilter("resource", "in", resourceIds), calcDate);
    }

    /**
     * 工艺路线外协工序的外协资源价格id（成本类型及其核算成本类型）
     */
    public static List<Long> getOutResourcObjIds(Long costType, Long priceRuleScheme, Date calcDate, Set<Object> routeIds,
                                                 Map<Long, Long> mnHsCostMap) {
        if (CadEmptyUtils.isEmpty(routeIds)) {
            return new ArrayList<>(0);
        }
        return getValidIds("cad_resourceout", costType, mnHsCostMap, new QFilter("route", "in", routeIds), calcDate);
    }

    private static List<Long> getValidIds(String entity, Long costType, Map<Long, Long> mnHsCostMap, QFilter filter, Date calcDate) {
        List<Long> costTypes = Lists.newArrayList(costType);
        // The accounting cost type comes from this cost type's entry in the map and is added only
        // when present.
        if (mnHsCostMap != null && !CadEmptyUtils.isEmpty(mnHsCostMap.get(costType))) {
            costTypes.add(mnHsCostMap.get(costType));
        }
        List<QFilter> filters = dateFilters(calcDate, "effectdate", "expdate");
        filters.add(new QFilter("costtype", "in", costTypes));
        filters.add(billFilter());
        filters.add(filter);
        // Unlike getLatestIds, this keeps every valid row, several per resource or route, newest
        // first.
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]), ORDER_LATEST)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 成本类型下物料在卷算日期有效的采购价格id，每个keycol一条（按成本类型顺序优先）
     */
    public static List<Long> getPurPriceIds(List<Long> costTypeIds, List<String> keycols, Date calcDate) {
        return new ArrayList<>(getLatestIds(ENTITY_PURPRICES, billFilter(), costTypeIds, keycols, null, calcDate).values());
    }

    /**
     * 成本类型下物料在卷算日期有效的委外价格id，每个keycol一条（按成本类型顺序优先）
     */
    public static List<Long> getOutPriceIds(List<Long> costTypeIds, List<String> keycols, Date calcDate) {
        return new ArrayList<>(getLatestIds(ENTITY_OUTPRICE, billFilter(), costTypeIds, keycols, null, calcDate).values());
    }

    /**
     * 核算成本类型下物料在卷算日期有效的物料成本信息id，每个keycol一条
     */
    public static List<Long> getMatCostIds(Long hsCostType, List<String> keycols, Date calcDate) {
        return new ArrayList<>(getLatestIds(ENTITY_MATCOSTINFO, matCostFilter(), Collections.singletonList(hsCostType), keycols,
                null, calcDate).values());
    }

    /**
     * 按成本类型顺序取有效记录，每个keycol保留第一个成本类型中生效日期最新的一条
     */
    private static Map<String, Long> getLatestIds(String entity, QFilter statusFilter, List<Long> costTypeIds,
                                                  Collection<String> keycols, Set<String> excludeKeycols, Date calcDate) {
        Map<String, Long> keycolIds = new LinkedHashMap<>(16);
        // A null keycol collection means all keycols, while an empty one means none and returns at
        // once without a query.
        if (costTypeIds == null || keycols != null && keycols.isEmpty()) {
            return keycolIds;
        }
        // Cost types are queried one at a time in list order. putIfAbsent then keeps the first
        // cost type that has a keycol, and within it the first row in effect-date order, the
        // larger id winning a tie. Example: keycol K with two valid rows in the first cost type
        // and one in the second keeps the later-effective row of the first.
        for (Long costTypeId : costTypeIds) {
            if (CadEmptyUtils.isEmpty(costTypeId)) {
                continue;
            }
            List<QFilter> filters = dateFilters(calcDate, "effectdate", "expdate");
            filters.add(new QFilter("costtype", "=", costTypeId));
            filters.add(statusFilter);
            if (keycols != null) {
                filters.add(new QFilter("keycol", "in", new HashSet<>(keycols)));
            }
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,keycol", filters.toArray(new QFilter[0]), ORDER_LATEST)) {
                String keycol = row.getString("keycol");
                // Excluded keycols are dropped after the query, not in the filter.
                if (excludeKeycols == null || !excludeKeycols.contains(keycol)) {
                    keycolIds.putIfAbsent(keycol, row.getLong("id"));
                }
            }
        }
        // The linked map returns ids in the order their keycols were first found.
        return keycolIds;
    }

    private static QFilter billFilter() {
        // Status C is the only bill status the price lookups accept.
        return new QFilter("billstatus", "=", "C");
    }

    private static QFilter matCostFilter() {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        return filter;
    }

    /**
     * 在date有效：开始日期为空或<=date，结束日期为空或>date；date为空时不限
     */
    private static List<QFilter> dateFilters(Date date, String beginField, String endField) {
        List<QFilter> filters = new ArrayList<>(4);
        // A null date adds no filters, so rows with any date range qualify.
        if (date != null) {
            // Both bounds allow null; the start must be on or before the date and the end strictly
            // after it. So a row ending on the calculation date is already out of force, while one
            // starting on it is in force.
            filters.add(new QFilter(beginField, "is null", null).or(new QFilter(beginField, "<=", date)));
            filters.add(new QFilter(endField, "is null", null).or(new QFilter(endField, ">", date)));
        }
        return filters;
    }

    /**
     * 采购价格，每个要素明细一行：价格price，要素elementId，子要素subelementId
     */
    public static DynamicObjectCollection getPurPriceObjs(QFilter[] filters) {
        // The aliases elementId, subelementId and price are the names callers read. A bill with
        // several entries gives several rows with the same id and keycol.
        return QueryServiceHelper.query(ENTITY_PURPRICES, "id,keycol,costtype,pricerule,entryentity.element elementId,"
                + "entryentity.subelement subelementId,entryentity.price price", filters);
    }

    public static DynamicObjectCollection getPurPriceObjsOnlyKeycol(QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY_PURPRICES, "keycol", filters);
    }

    /**
     * 委外价格，每个费用项一行：委外单价price/批量bat（要素elementId、子要素subelementId），
     * 费用项金额amount（要素extelementId、子要素extsubelementId）
     */
    public static DynamicObjectCollection getOutPriceObjs(QFilter[] filters) {
        // Price and batch quantity come from the header and repeat on every fee entry row.
        return QueryServiceHelper.query(ENTITY_OUTPRICE, "id,keycol,costtype,pricerule,element elementId,subelement subelementId,"
                + "price,batchqty bat,entryentity.extelement extelementId,entryentity.extsubelement extsubelementId,"
                + "entryentity.extamount amount", filters);
    }

    /**
     * 物料成本信息，每个要素明细一行：标准成本作为价格price
     */
    public static DynamicObjectCollection getMatCostInfoObjs(QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY_MATCOSTINFO, "id,keycol,costtype,entryentity.element elementId,"
                + "entryentity.subelement subelementId,entryentity.standardcost price", filters);
    }

    public static DynamicObjectCollection getMatCostInfoObjsOnlyKeycol(QFilter[] filters) {
        return QueryServiceHelper.query(ENTITY_MATCOSTINFO, "keycol", filters);
    }

    /**
     * 标准资源费率，同一资源与工作中心生效日期最新的在前
     */
    public static DynamicObjectCollection getInResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourcerate", "id,costtype,pricerule,workcenter.id,resource.id,element.id,"
                + "subelement.id,resourceunit.id,calcbasis,qty,amount", filters, ORDER_LATEST);
    }

    /**
     * 外协资源价格，生效日期最新的在前
     */
    public static DynamicObjectCollection getOutResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourceout", "id,costtype,pricerule,route.id,processseq,operationno,resource.id,"
                + "element.id,subelement.id,calcbasis,amount", filters, ORDER_LATEST);
    }

    /**
     * 外购件卷算结果写入卷算物料标准价目表；保存档案时每个物料建一条卷算档案并关联
     */
    public static void writeToCalcPurPrices(StandCostCalcParam standCostCalcParam, DynamicObject[] purPrices) {
        Map<String, Long> recordIds = new HashMap<>(16);
        // Records are built first because each price row links to the record of its keycol; one
        // record serves all price rows of that keycol.
        if (standCostCalcParam.isSaveRecord()) {
            List<DynamicObject> records = new ArrayList<>(purPrices.length);
            for (DynamicObject purPrice : purPrices) {
                if (!recordIds.containsKey(purPrice.getString("keycol"))) {
                    // generateStdCalcRecord assigns the id up front, so it can go into the map
                    // before the records are saved.
                    DynamicObject record = generateStdCalcRecord(purPrice, standCostCalcParam.getCostTypeId(),
                            standCostCalcParam.getRecordName(), standCostCalcParam.getCalcDate());
                    records.add(record);
                    recordIds.put(purPrice.getString("keycol"), record.getLong("id"));
                }
            }
            // Records are saved before the price rows that point at them.
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        // Without saving records the map stays empty and no price row gets a calcrecord.
        saveCalcPurPrices(standCostCalcParam.getCalcDate(), standCostCalcParam.getTaskId(), purPrices, recordIds);
    }

    /**
     * 价目表单据的价格写入卷算物料标准价目表
     */
    public static void writeToCalcPurPrices(Date calcDate, Long taskId, DynamicObject[] purPrices) {
        // Bills given here are first cut to one per keycol, while the calculation path writes
        // every price it is given.
        saveCalcPurPrices(calcDate, taskId, latestPerKeycol(purPrices, calcDate), Collections.emptyMap());
    }

    /**
     * 同一物料（keycol）有多张价目单据时只取一张：计算日期有效的单据优先，其次生效日期最新，再次id最大，与卷算取价一致；
     * 单据没有生效日期时（批量调价单）取id最大的
     */
    private static DynamicObject[] latestPerKeycol(DynamicObject[] purPrices, Date calcDate) {
        // Null or a single bill needs no choice and is returned as given.
        if (purPrices == null || purPrices.length < 2) {
            return purPrices;
        }
        Map<Long, DynamicObject> billsById = new HashMap<>(purPrices.length);
        for (DynamicObject purPrice : purPrices) {
            billsById.put(purPrice.getLong("id"), purPrice);
        }
        // The entity name is taken from the first bill, so all bills must be of one type.
        String entity = purPrices[0].getDataEntityType().getName();
        QFilter idFilter = new QFilter("id", "in", billsById.keySet());
        // Only cad_purprices is filtered by validity and ordered by effect date; other bill types
        // fall back to the largest id.
        boolean dated = ENTITY_PURPRICES.equals(entity);
        List<QFilter> inForce = dated ? dateFilters(calcDate, "effectdate", "expdate") : new ArrayList<>(1);
        inForce.add(idFilter);
        Map<String, DynamicObject> latest = new HashMap<>(16);
        // The first pass takes bills in force on calcDate. The second uses only the id filter and
        // fills keycols that had none, since putIfAbsent keeps the first pass's choice. Example: K
        // with bill 1 in force and expired bill 2 keeps 1; L with only expired bills keeps its
        // latest-effective one.
        for (QFilter[] filters : Arrays.asList(inForce.toArray(new QFilter[0]), idFilter.toArray())) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id,keycol", filters, dated ? ORDER_LATEST : "id desc")) {
                latest.putIfAbsent(row.getString("keycol"), billsById.get(row.getLong("id")));
            }
        }
        // 保持单据原来的顺序
        List<DynamicObject> kept = new ArrayList<>(latest.size());
        for (DynamicObject purPrice : purPrices) {
            // Matching against the chosen bills keeps the caller's order instead of the query
            // order.
            if (latest.containsValue(purPrice)) {
                kept.add(purPrice);
            }
        }
        return kept.toArray(new DynamicObject[0]);
    }

    private static void saveCalcPurPrices(Date calcDate, Long taskId, DynamicObject[] purPrices, Map<String, Long> recordIds) {
        // Null or empty input writes nothing.
        if (CadEmptyUtils.isEmpty(purPrices)) {
            return;
        }
        long userId = RequestContext.getOrCreate().getCurrUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> calcPurPrices = new ArrayList<>(purPrices.length);
        for (DynamicObject purPrice : purPrices) {
            DynamicObject calcPurPrice = BusinessDataServiceHelper.newDynamicObject(ENTITY_CALCPURPRICES);
            // All properties but the id are copied, so each row gets a new id while priceid keeps
            // the source bill's id.
            EntityUtil.copyPropertiesWithOutId(calcPurPrice, purPrice);
            calcPurPrice.set("calcdate", calcDate);
            calcPurPrice.set("task", taskId);
            // Rows are written already in status C. Creator, modifier and auditor are all the
            // current user, stamped with the same instant.
            calcPurPrice.set("billstatus", "C");
            calcPurPrice.set("priceid", purPrice.getLong("id"));
            calcPurPrice.set("creator", userId);
            calcPurPrice.set("createtime", now);
            calcPurPrice.set("modifier", userId);
            calcPurPrice.set("modifytime", now);
            calcPurPrice.set("auditor", userId);
            calcPurPrice.set("auditdate", now);
            // A keycol with no record in the map leaves calcrecord unset.
            Long recordId = recordIds.get(purPrice.getString("keycol"));
            if (recordId != null) {
                calcPurPrice.set("calcrecord", recordId);
            }
            calcPurPrices.add(calcPurPrice);
        }
        int batchSize = CadBgParamUtils.getCadParamForInt("writeToCalcPurPricesBatch", 10000);
        // The batch size comes from the writeToCalcPurPricesBatch parameter, default 10000 and at
        // least 1. Example: 25000 rows with the default are saved as 10000, 10000 and 5000.
        for (List<DynamicObject> batch : Lists.partition(calcPurPrices, Math.max(batchSize, 1))) {
            SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 外购件价格写入物料成本信息：删除这些物料在成本类型下原有的物料成本信息，再按价格重建。
     * 模拟成本类型下已有自制卷算结果（非叶子）的物料保留卷算成本，不被价格覆盖。
     *
     * @param keycols    本次卷算的外购件，只处理其中的价格
     * @param standalone 由价目单据直接更新（数据来源为手工外购，同一物料多张单据按计算日期calcDate取一张），否则为标准成本卷算
     */
    public static void writeToMatCostInfo(Long costTypeId, List<String> keycols, DynamicObject[] purPrices, boolean standalone,
                                          Date calcDate) {
        DynamicObject costType = CostTypeHelper.getCostType(costTypeId, null);
        // Nothing is written when there are no prices or the cost type cannot be found.
        if (CadEmptyUtils.isEmpty(purPrices) || costType == null) {
            return;
        }
        Set<String> calcKeycols = keycols == null ? Collections.emptySet() : new HashSet<>(keycols);
        Set<String> priceKeycols = new HashSet<>(16);
        List<Long> priceIds = new ArrayList<>(purPrices.length);
        // A standalone update first cuts the bills to one per keycol; an empty keycols list takes
        // every price.
        for (DynamicObject purPrice : standalone ? latestPerKeycol(purPrices, calcDate) : purPrices) {
            String keycol = purPrice.getString("keycol");
            if (calcKeycols.isEmpty() || calcKeycols.contains(keycol)) {
                priceKeycols.add(keycol);
                priceIds.add(purPrice.getLong("id"));
            }
        }
        // For a cost type of type "1", keycols that already have a non-leaf calculation result are
        // dropped, so their calculated cost is neither deleted nor replaced.
        if ("1".equals(costType.getString("type")) && !priceKeycols.isEmpty()) {
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and("isleaf", "=", "0");
            filter.and("keycol", "in", priceKeycols);
            for (DynamicObject row : QueryServiceHelper.query("cad_calcsimulationresult", "keycol", new QFilter[]{filter})) {
                priceKeycols.remove(row.getString("keycol"));
            }
        }
        // When every keycol was dropped, nothing is deleted or written.
        if (priceKeycols.isEmpty()) {
            return;
        }
        QFilter deleteFilter = new QFilter("costtype", "=", costTypeId);
        deleteFilter.and("keycol", "in", priceKeycols);
        // Old material cost info of the kept keycols is deleted before the rebuild, so each keycol
        // ends with rows from these prices only.
        DeleteServiceHelper.delete(ENTITY_MATCOSTINFO, new QFilter[]{deleteFilter});
        // 价目单据没有keycol id、物料版本字段时（如批量调价单）按0处理
        DynamicObject first = purPrices[0];
        // Whether keycolid and matversion exist is judged on the first bill alone, so all bills
        // are read with the same field list.
        String fields = "costtype,costtype.currency,keycol," + (first.containsProperty("keycolid") ? "keycolid" : "0L as keycolid")
                + ",material," + (first.containsProperty("matversion") ? "matversion matvers" : "0L as matvers")
                + ",auxpty auxproperty,project,tracknumber,configuredcode,lot,wbs,entryentity.element,entryentity.subelement,"
                + "entryentity.price stdprice,0 as stepamt";
        QFilter filter = new QFilter("id", "in", priceIds);
        // The keycol filter also keeps out prices of keycols dropped above, even though their ids
        // are still in priceIds.
        filter.and("keycol", "in", priceKeycols);
        // The data set is sorted by keycol before saveMatCostInfo reads it.
        DataSet priceDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, first.getDataEntityType().getName(), fields,
                new QFilter[]{filter}, "keycol");
        Map<String, Long> matCostInfo = NewStdCalculateHelper.saveMatCostInfo(priceDataSet, new HashMap<>(0), new HashMap<>(0),
                costType, true, new Date(), false, standalone);
        logger.info("外购件卷算：成本类型{}写入物料成本信息{}条", costTypeId, matCostInfo.size());
    }

    /**
     * 清除成本类型下这些物料以前的卷算物料标准价目（不含卷算档案中的）
     */
    public static void clearCalcPurPricesResult(Long costTypeId, List<String> keycols) {
        if (CadEmptyUtils.isEmpty(keycols)) {
            return;
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("keycol", "in", new HashSet<>(keycols));
        // Only rows whose calcrecord is null or not above 0 are deleted; rows linked to a
        // calculation record are kept.
        QFilter recordFilter = new QFilter("calcrecord", "is null", null);
        recordFilter.or(new QFilter("calcrecord", "<=", 0L));
        // Both filters apply together: this cost type and these keycols, and no linked record.
        DeleteServiceHelper.delete(ENTITY_CALCPURPRICES, new QFilter[]{filter, recordFilter});
    }

    /**
     * 按卷算结果（或外购件价格）生成一条标准成本卷算档案，由调用方保存
     */
    public static DynamicObject generateStdCalcRecord(DynamicObject result, Long costTypeId, String recordName, Date calcDate) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cad_stdcalcrecord");
        // The id is set before saving, so callers can link other rows to the record first.
        record.set("id", DB.genGlobalLongId());
        record.set("name", recordName);
        record.set("costtype", costTypeId);
        record.set("createtime", TimeServiceHelper.now());
        // calcdate is set only when the entity has that property.
        if (record.containsProperty("calcdate")) {
            record.set("calcdate", calcDate);
        }
        record.set("keycol", result.getString("keycol"));
        record.set("lot", result.getString("lot"));
        // Calculation results name the field auxproperty and price bills name it auxpty; whichever
        // exists is read.
        record.set("auxpty", refId(result.get(result.containsProperty("auxproperty") ? "auxproperty" : "auxpty")));
        for (String field : new String[]{"material", "configuredcode", "tracknumber", "project"}) {
            record.set(field, refId(result.get(field)));
        }
        return record;
    }

    private static Object refId(Object value) {
        // Reference fields hold objects, so their primary key is stored; plain ids pass through
        // unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Long nvl(Long id) {
        return id == null ? 0L : id;
    }
}
