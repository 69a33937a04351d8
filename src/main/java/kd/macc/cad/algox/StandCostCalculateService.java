/*
 * Runs the standard-cost roll-up. It deletes aged process-route cost rows, expands cost BOMs into
 * per-tree node sets and cuts them into batches. Each batch becomes an AlgoX job that groups rows
 * by BOM tree root and writes costs to the database, and purchased materials are then priced from
 * purchase price records. doCheckCalculate is the outer entry: it runs the validity checks,
 * decides whether to go on, calls calculate and releases the calculation lock in every case.
 * calculate chooses batchCalculate or calculateInner and then calculateForPurMaterial, while
 * calculateForStruct is the separate track-number path. The bizLogger field and the mutable
 * StandCostCalcParam (last-batch flag, check result, cleared lists) are shared state, so flags
 * must be set before each AlgoX job is built.
 */
package kd.macc.cad.algox;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.algox.Data.BOMExpandDataSet;
import kd.macc.cad.algox.Data.BOMExpandNode;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.CostTypeHelper;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.function.BOMExpand;
import kd.macc.cad.algox.function.NewFinishFunction;
import kd.macc.cad.algox.function.ProcessRouteCost;
import kd.macc.cad.algox.function.StandCostCalculationFunction;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MaccBizMetricsServiceHelper;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 标准成本自动卷算服务类
 */
public class StandCostCalculateService {

    private static final Log logger = LogFactory.getLog(StandCostCalculateService.class);
    /**
     * Logger of the most recent entry call. calculate, calculateForStruct and doCheckCalculate
     * each replace it, but calculateInner and calculateForPurMaterial write through it without
     * creating one, so an entry method must have set it first.
     */
    private BizLogger bizLogger = null;

    /**
     * 卷算入口：卷算自制件后再卷算外购件。
     *
     * @param standCostCalcParam
     */
    public void calculate(StandCostCalcParam standCostCalcParam) {
        // The new logger is bound to this task and cost type and stored in both the field and the
        // parameter, so buildCalcParam later hands the same logger to the AlgoX functions.
        bizLogger = new BizLogger();
        bizLogger.setTaskId(standCostCalcParam.getTaskId());
        bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        // Whether the cost type uses material versions is resolved once here and carried on the
        // parameter to every later step and batch.
        standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));
        standCostCalcParam.setBizLogger(bizLogger);
        bizLogger.writeInfo(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
                ResManager.loadKDString("开始进行卷算", "StandCostCalculateService_1", "macc-cad-algox"));
        long start = System.currentTimeMillis();
        // Result code for the metrics record: it stays 00 on success, becomes 02 for a
        // KDBizException and 01 for any other exception caught below.
        String resultCode = "00";
        try {
            // Background parameter with default 0. Only the value 1 together with scope type 0
            // routes the run through batchCalculate. That method reads the check result without a
            // fallback, so getCheckResult() must be non-null on that path.
            int batchCalcForAll = CadBgParamUtils.getCadParamForInt("batchCalcForAll", 0);
            if (standCostCalcParam.getScopetype() == 0 && 1 == batchCalcForAll) {
                batchCalculate(standCostCalcParam, standCostCalcParam.getCheckResult());
            } else {
                calculateInner(standCostCalcParam, standCostCalcParam.getCheckResult());
            }
            // Drops the parameter's reference to the check result with its cached BOM data sets
            // once the made-part roll-up has consumed them.
            standCostCalcParam.setCheckResult(null);
            // 合法性检查不通过时不卷算外购件
            if (standCostCalcParam.getScopetype() == 1 && !standCostCalcParam.isCalcCurLevel()) {
                // With a null item filter, any failed check item of this check task counts. A
                // non-empty result ends the run before purchased materials, though the finally
                // block still records metrics, progress and the report.
                String errCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
                if (!CadEmptyUtils.isEmpty(errCheckItem)) {
                    return;
                }
            }
            standCostCalcParam.setCheckResult(null);
            // Purchased materials are rolled up only after made parts. This call returns at once
            // when the parameter lists no purchased materials.
            calculateForPurMaterial(standCostCalcParam);
        } catch (Exception exp) {
            resultCode = exp instanceof KDBizException ? "02" : "01";
            logger.error("卷算出错:" + exp.getMessage(), exp);
            bizLogger.writeError(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"), exp);
            // The exception is rethrown after logging, so doCheckCalculate sees the failure;
            // resultCode is already set for the finally block.
            throw exp;
        } finally {
            // Runs on success, early return and failure alike, with the milliseconds elapsed since
            // start.
            recordBizMetrics(standCostCalcParam, resultCode, System.currentTimeMillis() - start);
            // Progress and the report are finished here only when no check type is set; otherwise
            // this method leaves both untouched.
            if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckType())) {
                TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 1);
                StdCalculateHelper.updateReport(standCostCalcParam);
            }
        }
    }

    /**
     * 跟踪号成本自动卷算。
     *
     * @param standCostCalcParam
     */
    public void calculateForStruct(StandCostCalcParam standCostCalcParam) {
        // Without configured BOM information there is nothing to roll up, so the method returns
        // before touching the report, route cost table or progress.
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getManuOrgConfigBomInfoJsStrList())) {
            return;
        }
        // Removes aged route cost rows before this run calculates new route costs.
        clearProcessRouterCost(standCostCalcParam);
        StdCalculateHelper.createReport(standCostCalcParam, ResManager.loadKDString("跟踪号成本自动卷算合法性检查", "StandCostCalculateService_10", "macc-cad-algox"),
                ResManager.loadKDString("跟踪号成本自动卷算", "StandCostCalculateService_11", "macc-cad-algox"));

        // 卷算前更新记录的物料信息
        StdCalculateHelper.updateRecordMatInfoBeforeCalc(standCostCalcParam.getTaskId(), standCostCalcParam.getCheckTaskId(), standCostCalcParam.getScopetype(),
                new HashSet<>(standCostCalcParam.getWizardMatScopInfos()));
        // Unlike calculate, this path does not resolve material-version use; it only binds a new
        // logger to the task and cost type and puts it on the parameter.
        bizLogger = new BizLogger();
        bizLogger.setTaskId(standCostCalcParam.getTaskId());
        bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        standCostCalcParam.setBizLogger(bizLogger);
        BOMExpand bomExpand = new BOMExpand();
        bomExpand.setStandCostCalcParam(standCostCalcParam);
        // prepareDataForStruct replaces the prepareData and prepareBomData pair used by
        // checkDataInner. expand must follow it before the expansion result can be read.
        bomExpand.prepareDataForStruct();
        bomExpand.expand();
        BOMExpandDataSet dataSet = bomExpand.getBomExpandResult();
        // 合法性检查
        StandCalcCheckHelper.doCheckForStruct(standCostCalcParam);
        // 检查完，清空物料范围数据
        standCostCalcParam.getWizardMatScopInfos().clear();

        // 计算工艺路线成本
        ProcessRouteCost processRouteCost = new ProcessRouteCost();
        processRouteCost.setStandCostCalcParam(standCostCalcParam);
        // Route costs are computed once here, and this same processRouteCost instance is handed to
        // every AlgoX job below.
        processRouteCost.calcAllProcessRouteCostForStruct();
        // 检查类型为1时清空工艺路线缓存
        if (standCostCalcParam.getCheckType() == 1) {
            standCostCalcParam.getRouterIdAndRouterObjMap().clear();
            standCostCalcParam.getRouterEntryIdMap().clear();
        }

        // Returns two counts: index 0 holds non-common-part trees and index 1 common-part trees.
        // Their sum is added to task progress after all jobs finish.
        int[] countArray = dataSet.countBomTree();
        int nonPartTreeCount = countArray[0], partTreeCount = countArray[1];
        DataSet bomExpandDataSet = dataSet.toDataSet();

        try {
            // An empty expansion returns here without clearing earlier results. The finally block
            // still sets progress to 100 and updates the report.
            if (bomExpandDataSet.isEmpty()) {
                return;
            }
            // 1. 清除之前的卷算结果
            NewStdCalculateHelper.clearCalcResultForStruct(standCostCalcParam);
            bizLogger.writeInfo(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
                    ResManager.loadKDString("清除上一次结果", "StandCostCalculateService_2", "macc-cad-algox"));
            // 2. 开始进行卷算
            Map<Long, Set<Long>> partBomInTrees = dataSet.getPartBomInTrees();
            bizLogger.writeInfo(ResManager.loadKDString("构建BOM树、嵌套检查", "StandCostCalculateService_3", "macc-cad-algox"),
                    String.format(ResManager.loadKDString("非公共件BOM树%1$s个，公共件BOM树%2$s个", "StandCostCalculateService_9", "macc-cad-algox"), nonPartTreeCount,
                            partTreeCount));

            // For example, 3 non-common plus 2 common trees gives 5, added to progress once at the
            // end.
            int quantity = nonPartTreeCount + partTreeCount;
            // The configured BOM list is emptied once the BOM trees have been built from it.
            standCostCalcParam.getConfigBomInfoList().clear();

            // 标记为最后一批卷算
            standCostCalcParam.setLastBatchCalculate(true);
            // Root ids are kept as strings so they can be joined straight into the bomTreeRootId
            // in (...) filter expressions below.
            Set<String> bomTreeRootIdWithByPro = new HashSet<>(10);
            Set<String> onlyCalcBomTreeRootIds = new HashSet<>(10);
            // 存在有BOM的联副产品或跟踪号物料时取其BOM树根节点
            if (!CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom()) || !CadEmptyUtils.isEmpty(standCostCalcParam.getMatConfigCodeTrackNumMap().keySet())) {
                // Trees containing a co-by-product with a BOM go into bomTreeRootIdWithByPro, and
                // trees containing any track-number material key go into onlyCalcBomTreeRootIds.
                // copy() is passed so the original data set can still be filtered afterwards.
                getBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCoByProductWithBom(), standCostCalcParam.getMatConfigCodeTrackNumMap().keySet(), bomTreeRootIdWithByPro, onlyCalcBomTreeRootIds);
            }

            Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
            if (standCostCalcParam.isCalcCurLevel()) {
                // In current-level mode, trees holding a material that failed the check are
                // removed from both root sets just below.
                notNeedCalBomTreeRootId = getNotNeedCalBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCheckFailMaterials());
            }

            onlyCalcBomTreeRootIds.removeAll(notNeedCalBomTreeRootId);
            bomTreeRootIdWithByPro.removeAll(notNeedCalBomTreeRootId);
            // On this path only trees reached from a track-number material or co-by-product are
            // rolled up, so an empty set ends the run. The finally block still completes progress.
            if (CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                logger.info("需要卷算的跟踪号物料根节点为空，结束计算。");
                return;
            }
            if (CadEmptyUtils.isEmpty(bomTreeRootIdWithByPro)) {
                // Example: roots {101, 205} give the filter bomTreeRootId in (101,205), and only
                // those trees go to a single AlgoX job.
                bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
            } else {
                // 先卷算含有BOM设置的联副产品的BOM树，再卷算其余BOM树
                DataSet bomExpandDataSetWithByPro = bomExpandDataSet.copy().filter("bomTreeRootId in (" + String.join(",", bomTreeRootIdWithByPro) + ")");
                bomExpandDataSet = bomExpandDataSet.copy().filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                if (!bomExpandDataSetWithByPro.isEmpty()) {
                    batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSetWithByPro);
                }
                if (!bomExpandDataSet.isEmpty()) {
                    batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                }
            }
            // Progress grows by the tree count only after every job has succeeded. A failure skips
            // this line and goes through the catch.
            TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), quantity);
        } catch (Exception exp) {
            logger.error("销售订单成本卷算出错:" + exp.getMessage(), exp);
            bizLogger.writeError(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"), exp);
            throw exp;
        } finally {
            // Forces progress to 100 with status 1 and refreshes the report, including after the
            // early returns and after an exception.
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 1);
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    /**
     * 标准成本方式卷算的内部方法，按批次调用AlgoX进行卷算。
     *
     * @param standCostCalcParam
     */
    public void calculateInner(StandCostCalcParam standCostCalcParam, CheckResult checkResult) {
        // Filled either by a fresh check or from the supplied checkResult, then passed unchanged
        // to every AlgoX job.
        Map<Long, Set<Long>> partBomInTrees = null;
        clearProcessRouterCost(standCostCalcParam);
        // 计算工艺路线成本
        ProcessRouteCost processRouteCost = new ProcessRouteCost();
        processRouteCost.setStandCostCalcParam(standCostCalcParam);
        // Fills the route caches on the parameter. The processRouteCost object keeps its parameter
        // here, unlike batchCalculate, and is reused by every batch.
        processRouteCost.calcAllProcessRouteCost();

        // 检查类型为1时清空工艺路线缓存
        if (standCostCalcParam.getCheckType() == 1) {
            standCostCalcParam.getRouterIdAndRouterObjMap().clear();
            standCostCalcParam.getRouterEntryIdMap().clear();
        }
        // Route costing accounts for 10 progress points. The batches add about 70 more before
        // progress is set to 95.
        TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 10);

        // 1. 获取BOM展开后按BOM树分批缓存的数据集
        List<DataSet> checkDataSetCaches = null;
        // A null checkResult triggers BOM expansion through checkDataInner, which also prepares
        // price and route data. Otherwise the caches built by an earlier checkData call are
        // reused.
        if (checkResult == null) {
            CheckResult result = checkDataInner(standCostCalcParam);
            checkDataSetCaches = result.getCheckDataSetCaches();
            partBomInTrees = result.getPartBomInTrees();
        } else {
            checkDataSetCaches = checkResult.getCheckDataSetCaches();
            partBomInTrees = checkResult.getPartBomInTrees();
        }
        // 2. 从缓存中加载BOM树
        bizLogger.writeInfo(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
                ResManager.loadKDString("从缓存中加载BOM树", "StandCostCalculateService_7", "macc-cad-algox"));
        // Each batch is worth an equal share of 70 points; for example, 4 caches give 17.5 each.
        // With no caches the loop never runs and the value goes unused.
        double percentPerEach = 70 / (double) checkDataSetCaches.size();
        // 清除上一次卷算结果
        if (checkDataSetCaches.size() > 0) {
            // Old results are removed only when at least one cache exists. isTrackCalc chooses
            // between the track-number helper and the regular clearing helper.
            if (standCostCalcParam.isTrackCalc()) {
                NewStdCalculateHelper.clearCalcResultForStruct(standCostCalcParam);
            } else {
                NewStdCalculateHelper.clearCalcResult(standCostCalcParam);
            }
            bizLogger.writeInfo(ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"),
                    ResManager.loadKDString("清除上一次结果", "StandCostCalculateService_2", "macc-cad-algox"));
        }
        // 3. 分批调用AlgoX进行卷算;
        int index = 1;
        logger.info("卷算开始");
        for (int cacheIndex = 0; cacheIndex < checkDataSetCaches.size(); cacheIndex++) {
            logger.info("第{}批卷算开始", index);
            DataSet bomExpandDataSet = checkDataSetCaches.get(cacheIndex);
            if (bomExpandDataSet != null) {
                // Only the final cache sets the last-batch flag, and nothing here resets it.
                // Earlier batches therefore carry whatever flag value the parameter held before.
                if (cacheIndex == checkDataSetCaches.size() - 1) {
                    standCostCalcParam.setLastBatchCalculate(true);
                }
                // The rounded cumulative share through this batch; with 4 caches it is 18, 35, 53
                // and 70. Each value is passed to addProgress after its batch.
                long progressPercent = Math.round(percentPerEach * (cacheIndex + 1));
                Set<String> bomTreeRootIdWithByPro = new HashSet<>(10);
                Set<String> onlyCalcBomTreeRootIds = new HashSet<>(10);
                // Root sets are resolved when co-by-products with a BOM exist or in current-level
                // mode. All of the run's key columns are passed as materials to locate, so
                // onlyCalcBomTreeRootIds collects every tree holding a requested material that is
                // not a co-by-product with a BOM.
                if (!CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom()) || standCostCalcParam.isCalcCurLevel()) {
                    getBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCoByProductWithBom(), new HashSet<>(standCostCalcParam.getKeycols()), bomTreeRootIdWithByPro, onlyCalcBomTreeRootIds);
                }
                Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
                if (standCostCalcParam.isCalcCurLevel()) {
                    // Trees holding any material that failed the check are collected so they can
                    // be filtered out of this batch.
                    notNeedCalBomTreeRootId = getNotNeedCalBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCheckFailMaterials());
                }
                bomTreeRootIdWithByPro.removeAll(notNeedCalBomTreeRootId);
                // Example: notNeed {7} and onlyCalc {3,7,9} apply bomTreeRootId not in (7), then
                // in (3,7,9), so trees 3 and 9 run in one job.
                if (CadEmptyUtils.isEmpty(bomTreeRootIdWithByPro)) {
                    logger.info("第{}批卷算，没有有BOM设置的联副产品", index);
                    if (!CadEmptyUtils.isEmpty(notNeedCalBomTreeRootId)) {
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in (" + String.join(",", notNeedCalBomTreeRootId) + ")");
                    }
                    if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                    }
                    batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                } else {
                    logger.info("第{}批卷算，存在有BOM设置的联副产品", index);
                    // The co-by-product trees are copied out first. The failed trees are then
                    // merged into the same set, so one not-in filter removes both groups from the
                    // remaining data set.
                    DataSet bomExpandDataSetWithByPro = bomExpandDataSet.copy().filter("bomTreeRootId in (" + String.join(",", bomTreeRootIdWithByPro) + ")");
                    bomTreeRootIdWithByPro.addAll(notNeedCalBomTreeRootId);
                    bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in (" + String.join(",", bomTreeRootIdWithByPro) + ")");
                    if (!bomExpandDataSetWithByPro.isEmpty()) {
                        // Co-by-product trees are costed in their own job before the rest, and
                        // each job ends with NewFinishFunction.
                        batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSetWithByPro);
                    }
                    if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                    }
                    if (!bomExpandDataSet.isEmpty()) {
                        batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                    }
                }
                index++;
                // Progress and index advance only for non-null caches; null entries are skipped
                // entirely.
                TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), (int) progressPercent);
            }
        }
        logger.info("卷算结束");
        // Leaves 5 points for the purchased-material step, which adds 5 and then sets 100.
        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 95, 1);
    }

    /**
     * 批量试算的时候使用的
     *
     * @param standCostCalcParam
     */
    public void batchCalculate(StandCostCalcParam standCostCalcParam, CheckResult checkResult) {
        // Besides the aged rows, this deletes every route cost row of this cost type or this task
        // before route costs are recalculated.
        batchClearProcessRouterCost(standCostCalcParam);
        // 计算工艺路线成本
        ProcessRouteCost processRouteCost = new ProcessRouteCost();
        processRouteCost.setStandCostCalcParam(standCostCalcParam);
        processRouteCost.calcAllProcessRouteCost();
        // 计算完成后释放卷算参数引用
        processRouteCost.setStandCostCalcParam(null);
        // Throughout this method, progress is reported only for check type 1; for other check
        // types it is left unchanged.
        if (standCostCalcParam.getCheckType() == 1) {
            TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 5);
        }

        // checkResult must be non-null here, since there is no fallback to checkDataInner as in
        // calculateInner.
        List<DataSet> checkDataSetCaches = checkResult.getCheckDataSetCaches();
        Map<Long, Set<Long>> partBomInTrees = checkResult.getPartBomInTrees();
        if (standCostCalcParam.getCheckType() == 1) {
            TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 15);
        }
        // Each batch's share of 80 points; with 2 caches the cumulative values are 40 and 80, on
        // top of the 5 and 15 added above.
        double percentPerEach = 80 / (double) checkDataSetCaches.size();
        int index = 1;
        logger.info("卷算开始");
        // The incoming last-batch flag is captured before the loop overwrites it. Only the final
        // cache of a run already marked last gets true, and every other batch is explicitly set to
        // false.
        Boolean isLast = standCostCalcParam.isLastBatchCalculate();
        for (int cacheIndex = 0; cacheIndex < checkDataSetCaches.size(); cacheIndex++) {
            logger.info("第{}批卷算开始", index);
            DataSet bomExpandDataSet = checkDataSetCaches.get(cacheIndex);
            if (bomExpandDataSet != null) {
                if (isLast && cacheIndex == checkDataSetCaches.size() - 1) {
                    standCostCalcParam.setLastBatchCalculate(true);
                } else {
                    standCostCalcParam.setLastBatchCalculate(false);
                }
                long progressPercent = Math.round(percentPerEach * (cacheIndex + 1));
                Set<String> bomTreeRootIdWithByPro = new HashSet<>(10);
                Set<String> onlyCalcBomTreeRootIds = new HashSet<>(10);
                if (!CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom()) || standCostCalcParam.isCalcCurLevel()) {
                    getBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCoByProductWithBom(),
                            new HashSet<>(standCostCalcParam.getKeycols()), bomTreeRootIdWithByPro, onlyCalcBomTreeRootIds);
                }
                Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
                if (standCostCalcParam.isCalcCurLevel()) {
                    notNeedCalBomTreeRootId = getNotNeedCalBomTreeRootId(bomExpandDataSet.copy(), standCostCalcParam.getCheckFailMaterials());
                }
                // Here the failed trees are removed only from the co-by-product set. The remaining
                // data set keeps them unless onlyCalcBomTreeRootIds leaves them out.
                bomTreeRootIdWithByPro.removeAll(notNeedCalBomTreeRootId);
                // 这一批没有有BOM设置的联副产品
                if (CadEmptyUtils.isEmpty(bomTreeRootIdWithByPro)) {
                    logger.info("第{}批卷算，没有有BOM设置的联副产品", index);
                    if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                    }
                    batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                } else {
                    // 先卷算含有BOM设置的联副产品的BOM树，再卷算其余BOM树
                    logger.info("第{}批卷算，存在有BOM设置的联副产品", index);
                    DataSet bomExpandDataSetWithByPro = bomExpandDataSet.copy().filter("bomTreeRootId in (" + String.join(",", bomTreeRootIdWithByPro) + ")");
                    // Everything outside the co-by-product trees stays for the second job,
                    // narrowed to onlyCalcBomTreeRootIds when that set is non-empty.
                    bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId not in (" + String.join(",", bomTreeRootIdWithByPro) + ")");
                    if (!bomExpandDataSetWithByPro.isEmpty()) {
                        batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSetWithByPro);
                    }
                    if (!CadEmptyUtils.isEmpty(onlyCalcBomTreeRootIds)) {
                        bomExpandDataSet = bomExpandDataSet.filter("bomTreeRootId in (" + String.join(",", onlyCalcBomTreeRootIds) + ")");
                    }
                    if (!bomExpandDataSet.isEmpty()) {
                        batchCalByBoomTreeDataSet(standCostCalcParam, partBomInTrees, processRouteCost, bomExpandDataSet);
                    }
                }
                index++;
                if (standCostCalcParam.getCheckType() == 1) {
                    TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), (int) progressPercent);
                }
            }
        }
        logger.info("卷算结束");
        if (standCostCalcParam.getCheckType() == 1) {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 95, 1);
        }
    }

    /**
     * Builds a quoted in-list from both key collections; for example, A1 and B2 become 'A1','B2'.
     * It filters the expansion to rows with those key columns and sorts each row's tree root:
     * co-by-product key columns go to bomTreeRootIdWithByPro, all others to
     * onlyCalcBomTreeRootIds. Both sets are filled in place, null target sets are skipped and rows
     * without a root id are ignored. With both key collections empty, it returns before filtering.
     */
    private void getBomTreeRootId(DataSet bomExpandDataSet, List<String> coByProductWithBom,
                                  Set<String> matConfigKCsByTrack, Set<String> bomTreeRootIdWithByPro,
                                  Set<String> onlyCalcBomTreeRootIds) {
        Set<String> keycols = new HashSet<>(10);
        // 联副产品成本对象
        for (String s : coByProductWithBom) {
            String str = "'" + s + "'";
            keycols.add(str);
        }
        // 需单独卷算的物料
        for (String s : matConfigKCsByTrack) {
            String str = "'" + s + "'";
            keycols.add(str);
        }
        if (CadEmptyUtils.isEmpty(keycols)) {
            return;
        }
        DataSet dataSet = bomExpandDataSet.filter("keycol in (" + String.join(",", keycols) + ")").select("keycol,bomTreeRootId");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String keycol = row.getString("keycol");
            String bomTreeRootId = row.getString("bomTreeRootId");
            if (CadEmptyUtils.isEmpty(bomTreeRootId)) {
                continue;
            }
            // The membership test uses the unquoted co-by-product list, because row key columns
            // come back without the added quotes.
            if (bomTreeRootIdWithByPro != null && coByProductWithBom.contains(keycol)) {
                bomTreeRootIdWithByPro.add(bomTreeRootId);
            } else if (onlyCalcBomTreeRootIds != null) {
                onlyCalcBomTreeRootIds.add(bomTreeRootId);
            }
        }
    }

    /**
     * Returns the roots of trees containing any material that failed the check. An empty or absent
     * failure set gives an empty result without reading the data set.
     */
    private Set<String> getNotNeedCalBomTreeRootId(DataSet bomExpandDataSet, Set<String> checkFailMaterials) {
        Set<String> notNeedCalBomTreeRootId = new HashSet<>(10);
        if (CadEmptyUtils.isEmpty(checkFailMaterials)) {
            return notNeedCalBomTreeRootId;
        }
        Set<String> keycols = new HashSet<>(10);
        for (String s : checkFailMaterials) {
            String str = "'" + s + "'";
            keycols.add(str);
        }
        DataSet dataSet = bomExpandDataSet.filter("keycol in (" + String.join(",", keycols) + ")").select("bomTreeRootId");
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String bomTreeRootId = row.getString("bomTreeRootId");
            if (CadEmptyUtils.isEmpty(bomTreeRootId)) {
                continue;
            }
            notNeedCalBomTreeRootId.add(bomTreeRootId);
        }
        return notNeedCalBomTreeRootId;
    }

    /**
     * Runs one AlgoX job over the given rows. Grouping by bomTreeRootId keeps each tree inside one
     * group for StandCostCalculationFunction, which writes to the database in chunks of
     * writeToDBBatch. NewFinishFunction then reduces that output, and the final output is
     * discarded through IgnoreOutput.
     */
    private void batchCalByBoomTreeDataSet(StandCostCalcParam standCostCalcParam, Map<Long, Set<Long>> partBomInTrees,
                                           ProcessRouteCost processRouteCost, DataSet bomExpandDataSet) {
        JobSession session = AlgoX.createSession("kd.macc.cad.algox.StandCostCal.calculate");
        // 将BOM展开数据集转换为DataSetX
        Input bomExpandInput = new DataSetInput(bomExpandDataSet);
        DataSetX fullDs = session.fromInput(bomExpandInput);
        // 写数据库批次参数，默认500
        Object batch = StdCalculateHelper.getParamValue("batch");
        // A stored batch parameter of 1000 gives 1000 rows per write; without the parameter, 500
        // is used. A non-numeric value makes parseInt throw.
        int writeToDBBatch = batch == null ? 500 : Integer.parseInt(String.valueOf(batch));
        // Built per job, so the parameter captures the last-batch flag exactly as the caller set
        // it just before this call.
        CalcStandCostCalcParam calcStandCostCalcParam = buildCalcParam(standCostCalcParam);
        logger.info("2.计算非公共件，包括公共件");
        StandCostCalculationFunction fun2NonPart = new StandCostCalculationFunction();
        fun2NonPart.setProcessRouteCost(processRouteCost);
        fun2NonPart.setStandCostCalcParam(calcStandCostCalcParam);
        fun2NonPart.setOutputType(StandCostCalculationFunction.OutputType.ToDB);
        fun2NonPart.setPartBomInTrees(partBomInTrees);
        fun2NonPart.setWriteToDBBatch(writeToDBBatch);
        // 按bomTreeRootId分组
        DataSetX mainDs = fullDs.groupBy(new String[]{"bomTreeRootId"}).reduceGroup(fun2NonPart);

        // finish
        NewFinishFunction finishFunction = new NewFinishFunction();
        finishFunction.setStandCostCalcParam(calcStandCostCalcParam);
        mainDs = mainDs.reduceGroup(finishFunction);
        mainDs.output(new IgnoreOutput());
        // Blocks until the job finishes, waiting at most five hours.
        session.commit(5, TimeUnit.HOURS);
        // dealFinalResult runs here after the job commits, and only when the parameter is flagged
        // as the last batch.
        if (standCostCalcParam.isLastBatchCalculate()) {
            finishFunction.dealFinalResult();
        }
    }

    /**
     * 展开成本BOM，并按BOM树分批生成缓存数据集，供卷算使用。
     *
     * @param standCostCalcParam
     */
    public CheckResult checkData(StandCostCalcParam standCostCalcParam) {
        return checkDataInner(standCostCalcParam);
    }

    /**
     * Expands the cost BOMs, turns the nodes into cached batch data sets and clears the expansion
     * state. The same BOMExpand then prepares price and route data. The returned CheckResult
     * carries only the caches and the common-part map.
     */
    private CheckResult checkDataInner(StandCostCalcParam standCostCalcParam) {
        BOMExpand bomExpand = new BOMExpand();
        bomExpand.setStandCostCalcParam(standCostCalcParam);
        bomExpand.prepareData();
        bomExpand.prepareBomData(standCostCalcParam);
        bomExpand.expand();
        BOMExpandDataSet bomExpandDataSet = bomExpand.getBomExpandResult();
        CheckResult result = new CheckResult();
        toCachedDataSetByBoomTreeId(result, bomExpandDataSet);
        // Expanded nodes are released once cached, before price and route data are loaded.
        bomExpand.clear();

        // 2. 准备价格数据
        bomExpand.preparePriceData(standCostCalcParam);

        // 3. 准备工艺路线数据
        bomExpand.prepareRouteData(standCostCalcParam);
        bomExpand.clear();
        return result;
    }

    /**
     * Batch variant: the caller supplies the BOMExpand and the material scope, and only BOM and
     * route data are prepared here. The expansion object is not cleared after route preparation,
     * so its route data stays with the caller's instance.
     */
    public CheckResult batchCheckDataInner(StandCostCalcParam standCostCalcParam, BOMExpand bomExpand, Map<String, Long> matBomIdMap, List<String> calcMaterials, Set<Long> productOrgs, Set<Long> materialIds) {
        CheckResult result = new CheckResult();
        bomExpand.prepareBatchBomData(matBomIdMap, calcMaterials, productOrgs);
        bomExpand.batchExpand(materialIds);
        BOMExpandDataSet bomExpandDataSet = bomExpand.getBomExpandResult();
        toCachedDataSetByBoomTreeId(result, bomExpandDataSet);
        bomExpand.clear();

        // 准备工艺路线数据
        bomExpand.prepareBatchRouteData(standCostCalcParam);
        return result;
    }

    /**
     * BOMExpandNode进行分组，每个BOM树作为一组，将每组的BOMExpandNode数据生成缓存数据集
     *
     * @param result
     * @param bomExpandDataSet
     */
    private void toCachedDataSetByBoomTreeId(CheckResult result, BOMExpandDataSet bomExpandDataSet) {
        // Nodes are grouped per tree root, so a tree is never split across two batches.
        Map<Long, List<BOMExpandNode>> bomTreeIdAndNodesMap = bomExpandDataSet.getNodeList().stream().collect(Collectors.groupingBy(BOMExpandNode::getBomTreeRootId));
        // The node limit comes from the first cad_stdcalbatchsizeparam row whose batchsize is not
        // 0; without such a row, the limit is 500,000 nodes.
        DynamicObjectCollection batchCalcSizes = QueryServiceHelper.query("cad_stdcalbatchsizeparam", "batchsize", new QFilter[]{new QFilter("batchsize", "!=", 0)});
        result.setCheckDataSetCaches(Lists.newArrayList());
        result.setPartBomInTrees(bomExpandDataSet.getPartBomInTrees());
        // 默认批量卷算的物料总数是50万
        int batchCalcSize = 500000;
        if (!CadEmptyUtils.isEmpty(batchCalcSizes)) {
            batchCalcSize = batchCalcSizes.get(0).getInt("batchsize");
        }
        int index = 0;
        List<BOMExpandNode> batchBomExpandNodes = new ArrayList<>(10);
        // BOM树的数量
        int boomTreeSize = bomTreeIdAndNodesMap.size();
        // 批量计算BOM树数量
        int batchCalcBoomTreeSize = 0;
        // Example with limit 8 and trees A=3, B=4, C=5, D=2 nodes: A is added (3), and B gives
        // 3+4=7<8 and is added. C gives 12>=8, so it is added and A+B+C flush as one batch of 12
        // nodes. D is the last tree and flushes alone. A batch can exceed the limit by the tree
        // that crosses it.
        for (Map.Entry<Long, List<BOMExpandNode>> entry : bomTreeIdAndNodesMap.entrySet()) {
            index++;
            batchCalcBoomTreeSize++;
            List<BOMExpandNode> bomExpandNodes = entry.getValue();
            // 是否是第一颗BOM树
            boolean isFirstBomTree = index == 1;
            // 是否不是最后一颗BOM树
            boolean isNotLastBomTree = index != boomTreeSize;
            // 是否既不是第一颗，也不是最后一颗BOM树
            boolean isNotFirstAndLastBomTree = index != 1 && isNotLastBomTree;
            // 是第一棵且不是唯一一棵BOM树直接放进去
            if (isFirstBomTree && isNotLastBomTree) {
                batchBomExpandNodes.addAll(bomExpandNodes);
            }
            // 预存BOM树节点集合长度
            int nextBatchBomExpandNodesSize = batchBomExpandNodes.size() + bomExpandNodes.size();
            // 不是第一棵和最后一棵且预存长度没有超出批次参数直接放进去
            if (isNotFirstAndLastBomTree && nextBatchBomExpandNodesSize < batchCalcSize) {
                batchBomExpandNodes.addAll(bomExpandNodes);
            }

            // 不是第一棵和最后一棵且预存长度超出批次参数则把批量数据集写入缓存并清空预存数据，并重置批计数
            if (isNotFirstAndLastBomTree && nextBatchBomExpandNodesSize >= batchCalcSize) {
                batchBomExpandNodes.addAll(bomExpandNodes);
                logger.info(String.format("按%s棵BOM树进行批次卷算，卷算的物料总数为：%s个", batchCalcBoomTreeSize, batchBomExpandNodes.size()));
                // Each flush freezes the collected nodes into a cached data set and starts a new
                // list, so batches never share nodes.
                result.getCheckDataSetCaches().add(bomExpandDataSet.toCacheDataSet(batchBomExpandNodes));
                batchBomExpandNodes.clear();
                batchCalcBoomTreeSize = 0;
            }
            // 当是最后一颗BOM树
            if (index == bomTreeIdAndNodesMap.size()) {
                batchBomExpandNodes.addAll(bomExpandNodes);
                logger.info(String.format("按%s棵BOM树进行批次卷算，卷算的物料总数为：%s个", batchCalcBoomTreeSize, batchBomExpandNodes.size()));
                // The last tree always flushes whatever is pending, so a single-tree expansion
                // gives exactly one cache and an empty expansion gives none.
                result.getCheckDataSetCaches().add(bomExpandDataSet.toCacheDataSet(batchBomExpandNodes));
                batchCalcBoomTreeSize = 0;
            }
        }
    }

    /**
     * Gathers the key columns of all expanded nodes and, for scope type 1 only, stores them in the
     * parameter map under specifyMaterialIds. An empty node list leaves the map untouched.
     */
    private void matIdsToCache(StandCostCalcParam standCostCalcParam, CheckResult result,
                               BOMExpandDataSet bomExpandDataSet) {
        List<BOMExpandNode> nodeList = bomExpandDataSet.getNodeList();
        if (CadEmptyUtils.isEmpty(nodeList)) {
            return;
        }
        Set<String> materialIds = nodeList.stream().map(item -> item.getMaterial().getKeycol()).collect(Collectors.toSet());
        // 范围类型为1时将物料存入卷算参数
        if (standCostCalcParam.getScopetype() == 1) {
            standCostCalcParam.getParams().put("specifyMaterialIds", materialIds);
        }
    }

    /**
     * Deletes cad_calprocessroutecost rows created before the cutoff computed two days back from
     * server time. At most clearProcessRouterCostSize ids (default 2,000,000) are taken per call,
     * and the rest stay for a later call. For example, 4,500 matching ids are deleted in chunks of
     * 2000, 2000 and 500.
     */
    private void clearProcessRouterCost(StandCostCalcParam standCostCalcParam) {
        // 两天前创建的数据
        QFilter timeFilter = new QFilter("createtime", "<", DateUtils.getPreSeveralBeginDay(TimeServiceHelper.now(), 2));
        DataSet pRouteData = QueryServiceHelper.queryDataSet(this.getClass().getName() + "getProRoute", "cad_calprocessroutecost", "id", timeFilter.toArray(), null);
        List<Long> ids = Lists.newArrayList();
        for (Row row : pRouteData) {
            ids.add(row.getLong("id"));
        }
        if (ids.size() > 0) {
            // 默认单次最多删除200w数据
            int clearProcessRouterCostSize = CadBgParamUtils.getCadParamForInt("clearProcessRouterCostSize", 2000000);
            if (ids.size() > clearProcessRouterCostSize) {
                ids = ids.subList(0, clearProcessRouterCostSize);
            }
            List<List<Long>> partLists = Lists.partition(ids, 2000);
            for (List<Long> list : partLists) {
                QFilter idFilter = new QFilter("id", "in", list);
                // Each chunk is deleted under TX.notSupported, outside any surrounding
                // transaction, so a later rollback does not restore it. If both the delete and
                // close fail, the close error is attached to the delete error as suppressed.
                TXHandle h = TX.notSupported();
                Throwable e = null;
                try {
                    DeleteServiceHelper.delete("cad_calprocessroutecost", new QFilter[]{idFilter});
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (h != null) {
                        if (e != null) {
                            try {
                                h.close();
                            } catch (Throwable e2) {
                                e.addSuppressed(e2);
                            }
                        } else {
                            h.close();
                        }
                    }
                }
            }
        }
    }

    private void batchClearProcessRouterCost(StandCostCalcParam standCostCalcParam) {
        clearProcessRouterCost(standCostCalcParam);
        // The or-combined filter matches rows of this cost type or of this task, whatever their
        // age.
        QFilter costTypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        costTypeFilter.or(new QFilter("task", "=", standCostCalcParam.getTaskId()));
        DeleteServiceHelper.delete("cad_calprocessroutecost", new QFilter[]{costTypeFilter});
    }

    /**
     * 合法性检查，通过后进行卷算
     *
     * @param standCostCalcParam
     */
    public void doCheckCalculate(StandCostCalcParam standCostCalcParam) {
        try {
            // This logger has no task or cost type set, and calculate later replaces the field.
            // The catch below writes through whichever logger was assigned last.
            bizLogger = new BizLogger();
            standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));
            StdCalculateHelper.createReport(standCostCalcParam, ResManager.loadKDString("卷算合法性检查", "StandCostCalculateService_8", "macc-cad-algox"),
                    ResManager.loadKDString("卷算", "StandCostCalculateService_0", "macc-cad-algox"));
            StdCalculateHelper.beforeCalc(standCostCalcParam, bizLogger);
            StandCalcCheckHelper.doCheck(standCostCalcParam);
            // In current-level mode, only the six check items listed below can stop the whole run
            // here.
            if (standCostCalcParam.isCalcCurLevel()) {
                List<Long> affectAllCheckItems = Lists.newArrayList(CheckerConstant.SCA_COSTTYPEREFCOSTUPDATEBILL_ITME,
                        CheckerConstant.ACA_COSTTYPEREFCOSTUPDATEBILL_ITME, CheckerConstant.SCA_DIRECTRANKCODECYCLE_ITME,
                        CheckerConstant.ACA_DIRECTRANKCODECYCLE_ITME, CheckerConstant.SCA_RECORDCASE_ITME, CheckerConstant.ACA_RECORDCASE_ITME);

                String errCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), affectAllCheckItems);
                // By operator precedence this reads as (not track and by-product checker) or no
                // listed item failed. In that case the run proceeds unless no product passed the
                // check, which ends with progress 100 and status 2.
                if (!standCostCalcParam.isTrackCalc() && standCostCalcParam.isExecutByProductsStdCostChecker() ||
                        CadEmptyUtils.isEmpty(errCheckItem)) {
                    if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckSuccessProducts())) {
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                        return;
                    }
                } else {
                    standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "StandCostCalculateService_12", "macc-cad-algox"),
                            new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "StandCostCalculateService_13", "macc-cad-algox"), errCheckItem)));
                    TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                    return;
                }
            } else {
                String errCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
                // Outside current-level mode, any failed item stops the run, except that a
                // non-track run using the by-product checker carries on.
                if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker())
                        && !CadEmptyUtils.isEmpty(errCheckItem)) {
                    standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "StandCostCalculateService_12", "macc-cad-algox"),
                            new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "StandCostCalculateService_13", "macc-cad-algox"), errCheckItem)));
                    TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                    return;
                }
            }

            standCostCalcParam.getConfigBomInfoList().clear();
            standCostCalcParam.getWizardMatScopInfos().clear();
            // calculate may throw. The catch here logs the error and sets progress to 100 with
            // status 2, so the exception does not reach this method's caller.
            calculate(standCostCalcParam);
            // Success is written again after calculate, which already finishes progress in its own
            // finally when no check type is set.
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 1);
        } catch (Exception e) {
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
            logger.error(e);
            bizLogger.writeError(ResManager.loadKDString("卷算失败", "StandCostCalculateService_12", "macc-cad-algox"), e);
        } finally {
            // 释放卷算锁
            if (standCostCalcParam.getScopetype() == 0 || !standCostCalcParam.isCalcCurLevel() && !standCostCalcParam.isTrackCalc()) {
                CalcMutexHelper.releaseXMutex("stdcalc", new HashSet<Long>() {{
                    add(standCostCalcParam.getCostTypeId());
                }});
            } else {
                RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", standCostCalcParam.getCostTypeId(),
                        new HashSet<>(standCostCalcParam.getKeycols()), standCostCalcParam.getAppNum());
                redisBatchLock.unlock(new HashSet(standCostCalcParam.getKeycols()));
            }
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    /**
     * 外购件自动卷算
     */
    public void calculateForPurMaterial(StandCostCalcParam standCostCalcParam) {
        // Returns before any progress change when the parameter lists no purchased materials.
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getCalcPurMaterials())) {
            return;
        }
        TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 5);
        try {
            // 1. 清除上一次结果
            logger.error("外购件卷算：清除上一次结果");
            QFilter costtypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
            QFilter purKCFilter = new QFilter("keycol", "in", standCostCalcParam.getCalcPurMaterials());
            // With record saving, earlier results for this record name, cost type and materials
            // are deleted from both the price result and the record table. Otherwise only price
            // results tied to no record (null or id <= 0) are removed.
            if (standCostCalcParam.isSaveRecord()) {
                QFilter recordFilter = new QFilter("calcrecord.name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[]{costtypeFilter, recordFilter, purKCFilter});
                recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
                DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[]{costtypeFilter, recordFilter, purKCFilter});
            } else {
                QFilter recordFilter = new QFilter("calcrecord", "is null", null);
                recordFilter.or(new QFilter("calcrecord", "<=", 0L));
                DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[]{costtypeFilter, recordFilter, purKCFilter});
            }

            bizLogger.writeInfo(ResManager.loadKDString("外购件卷算", "StandCostCalculateService_14", "macc-cad-algox"),
                    ResManager.loadKDString("清除上一次结果", "StandCostCalculateService_2", "macc-cad-algox"));
            // 2. 采购价目的价格
            String selectPurFields = "id,costtype,billno,currency,datasrc,material,matversion,auxpty,lot,configuredcode,tracknumber,project,wbs,pricerule,amount,keycol,keycolid,entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
            // 获取采购价目id，之后分批加载
            List<Long> purPriceObjIds = StdCalculateHelper.getPurPriceObjIds(standCostCalcParam.getCostTypeId(), standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(),
                    standCostCalcParam.getCalcDate(), standCostCalcParam.getPurMatCostInfoMap());

            // Ids are loaded in chunks of calcPurPriceBatchSize (default 200,000); 450,000 ids
            // give chunks of 200,000, 200,000 and 50,000. Each chunk is also filtered to this
            // run's purchased materials, and an empty chunk is skipped.
            int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
            for (List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds, calcPurPriceBatchSize)) {
                // 2.1 分批加载本次卷算外购件的采购价目
                QFilter filter = new QFilter("id", "in", purPriceObjIdList);
                filter.and(new QFilter("keycol", "in", standCostCalcParam.getCalcPurMaterials()));
                DynamicObject[] purPrices = BusinessDataServiceHelper.load("cad_purprices", selectPurFields, new QFilter[]{
                        filter
                });
                if (CadEmptyUtils.isEmpty(purPrices)) {
                    continue;
                }
                // 3. 将计算完成的结果，保存到结果表，包括要素明细(标准卷算)
                logger.error("外购件卷算：写结果表");
                // Each chunk is written to the result table first and then into material cost
                // info, which here receives the flag false; the overload below passes true.
                StdCalculateHelper.writeToCalcPurPrices(standCostCalcParam, purPrices);
                // 4. 将外购件单价卷算结果，写入到标准物料成本信息。
                logger.error("外购件卷算：写物料成本信息");
                StdCalculateHelper.writeToMatCostInfo(standCostCalcParam.getCostTypeId(), new ArrayList<>(standCostCalcParam.getCalcPurMaterials()), purPrices, false, standCostCalcParam.getCalcDate());
            }
            bizLogger.writeInfo(ResManager.loadKDString("外购件卷算", "StandCostCalculateService_14", "macc-cad-algox"),
                    ResManager.loadKDString("完成", "StandCostCalculateService_15", "macc-cad-algox"));
        } catch (Exception exp) {
            logger.error("外购件成本卷算出错:" + exp.getMessage(), exp);
            bizLogger.writeError(ResManager.loadKDString("外购件卷算", "StandCostCalculateService_14", "macc-cad-algox"), exp);
            throw exp;
        } finally {
            // Progress is set to 100 and the report is updated whether this step succeeds or
            // fails.
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
                    1);
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    /**
     * Rolls up purchased materials directly from the given price records of the named entity,
     * outside the task flow. It generates a global task id, loads the records, clears earlier
     * results for their key columns, then writes result rows and material cost info. No progress,
     * report or bizLogger is touched, and an empty id list or no loaded rows returns without
     * changes.
     */
    public void calculateForPurMaterial(Long costTypeId, List<Long> purPriceObjIds, Date calcDate, String entity) {
        if (CadEmptyUtils.isEmpty(purPriceObjIds)) {
            return;
        }
        try {
            Long taskId = DB.genGlobalLongId();
            // 2. 采购价目的价格
            String selectPurFields = "id,costtype,billno,datasrc,currency,material,auxpty,lot,configuredcode,tracknumber,project,wbs,pricerule,amount,keycol,entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
            // 批量调价单的查询字段不同
            if ("cad_batmodifyprice".equals(entity)) {
                // cad_batmodifyprice records are loaded without billno and entryentity.rate.
                selectPurFields = "id,costtype,datasrc,currency,material,auxpty,lot,configuredcode,tracknumber,project,wbs,pricerule,amount,keycol,entryentity.element,entryentity.subelement,entryentity.price";
            }
            DynamicObject[] purPrices = BusinessDataServiceHelper.load(entity, selectPurFields, new QFilter[]{new QFilter("id", "in", purPriceObjIds)});
            if (CadEmptyUtils.isEmpty(purPrices)) {
                return;
            }
            // 找到对应的物料，清除这些物料原来的结果
            List<String> purPricesMatKc = new ArrayList<>(10);
            for (DynamicObject purPrice : purPrices) {
                purPricesMatKc.add(purPrice.getString("keycol"));
            }
            logger.error("外购件成本卷算：清除上一次结果");
            // Only key columns found on the loaded records are cleared, so materials whose records
            // were not loaded keep their old results.
            StdCalculateHelper.clearCalcPurPricesResult(costTypeId, purPricesMatKc);
            // 3. 将计算完成的结果，保存到结果表，包括要素明细
            logger.error("外购件成本卷算：写结果表");
            StdCalculateHelper.writeToCalcPurPrices(calcDate, taskId, purPrices);
            // 4. 将外购件单价卷算结果，写入到标准物料成本信息。
            logger.error("外购件成本卷算：写物料成本信息");
            StdCalculateHelper.writeToMatCostInfo(costTypeId, purPricesMatKc, purPrices, true, calcDate);
        } catch (Exception exp) {
            logger.error("外购件成本卷算出错:" + exp.getMessage(), exp);
            throw exp;
        }
    }

    /**
     * Labels hold the cost type name (empty if the cost type is not found), the key column count
     * as both count and dataCount, the result code and the elapsed time. Any failure is logged and
     * swallowed, so an error here cannot replace the exception calculate rethrows before its
     * finally block runs.
     */
    private void recordBizMetrics(StandCostCalcParam standCostCalcParam, String resultCode, long elapsed) {
        try {
            Map<String, String> labels = new HashMap<>();
            String costTypeName = "";
            DynamicObject costTypeDyn = BusinessDataServiceHelper.loadSingleFromCache(standCostCalcParam.getCostTypeId(), "cad_costtype");
            if (costTypeDyn != null) {
                costTypeName = costTypeDyn.getString("name");
            }
            labels.put("costTypeName", costTypeName);
            int count = standCostCalcParam.getKeycols() != null ? standCostCalcParam.getKeycols().size() : 0;
            labels.put("count", String.valueOf(count));
            labels.put("resultCode", resultCode);
            labels.put("dataCount", String.valueOf(count));
            labels.put("cost", String.valueOf(elapsed));
            MaccBizMetricsServiceHelper.record(standCostCalcParam.getAppNum(), "cad_stdcalcnew", "cad_stdcostcal",
                    new Date(), labels, elapsed);
        } catch (Exception e) {
            logger.error("recordBizMetrics error", e);
        }
    }

    /**
     * 从 StandCostCalcParam 提取计算所需字段构建 CalcStandCostCalcParam
     */
    private CalcStandCostCalcParam buildCalcParam(StandCostCalcParam standCostCalcParam) {
        // Copies calculation settings into the separate parameter object handed to the AlgoX
        // functions. Getter results are passed on as returned, and flags such as
        // lastBatchCalculate are read at the moment of this call.
        CalcStandCostCalcParam calcStandCostCalcParam = new CalcStandCostCalcParam();
        // ==== 基本信息 ====
        calcStandCostCalcParam.setCostTypeId(standCostCalcParam.getCostTypeId());
        calcStandCostCalcParam.setHsCostTypeId(standCostCalcParam.getHsCostTypeId());
        calcStandCostCalcParam.setCalcDate(standCostCalcParam.getCalcDate());
        calcStandCostCalcParam.setTaskId(standCostCalcParam.getTaskId());
        calcStandCostCalcParam.setCheckTaskId(standCostCalcParam.getCheckTaskId());
        calcStandCostCalcParam.setScopetype(standCostCalcParam.getScopetype());
        calcStandCostCalcParam.setPriceRuleScheme(standCostCalcParam.getPriceRuleScheme());
        calcStandCostCalcParam.setCalcCurLevel(standCostCalcParam.isCalcCurLevel());
        calcStandCostCalcParam.setBomRuleSetting(standCostCalcParam.getBomRuleSetting());
        calcStandCostCalcParam.setTrackCalc(standCostCalcParam.isTrackCalc());
        calcStandCostCalcParam.setStartBomRuleCalc(standCostCalcParam.isStartBomRuleCalc());
        calcStandCostCalcParam.setStartRouteRuleCalc(standCostCalcParam.isStartRouteRuleCalc());
        // ==== 调试 ====
        calcStandCostCalcParam.setDebug(standCostCalcParam.isDebug());
        calcStandCostCalcParam.setBizLogger(standCostCalcParam.getBizLogger());
        // ==== 记录相关 ====
        calcStandCostCalcParam.setSaveRecord(standCostCalcParam.isSaveRecord());
        calcStandCostCalcParam.setRecordCount(standCostCalcParam.getRecordCount());
        calcStandCostCalcParam.setRecordName(standCostCalcParam.getRecordName());
        calcStandCostCalcParam.setAutoReplaceRecord(standCostCalcParam.isAutoReplaceRecord());
        calcStandCostCalcParam.setKeycols(standCostCalcParam.getKeycols());
        calcStandCostCalcParam.setExecutByProductsStdCostChecker(standCostCalcParam.isExecutByProductsStdCostChecker());
        calcStandCostCalcParam.setCoByProductWithBom(standCostCalcParam.getCoByProductWithBom());
        // ==== 最后一批卷算 ====
        calcStandCostCalcParam.setLastBatchCalculate(standCostCalcParam.isLastBatchCalculate());
        // ==== 联副产品 ====
        calcStandCostCalcParam.setMainAndCoByProductWithBomMap(standCostCalcParam.getMainAndCoByProductWithBomMap());
        // ==== 跟踪号 ====
        calcStandCostCalcParam.setMatConfigCodeTrackNumMap(standCostCalcParam.getMatConfigCodeTrackNumMap());
        calcStandCostCalcParam.setOutPriceObjIds(standCostCalcParam.getOutPriceObjIds());
        calcStandCostCalcParam.setPriceprecision(standCostCalcParam.getPriceprecision());
        calcStandCostCalcParam.setPruPriceObjIds(standCostCalcParam.getPruPriceObjIds());
        // ==== 物料版本 ====
        calcStandCostCalcParam.setUseMatVersion(standCostCalcParam.isUseMatVersion());
        // ==== 采购价相关 ====
        calcStandCostCalcParam.setPurMatCostInfoMap(standCostCalcParam.getPurMatCostInfoMap());
        calcStandCostCalcParam.setCustomSuppliedMaterials(standCostCalcParam.getCustomSuppliedMaterials());
        // ==== 无BOM联副产品、有采购价联副产品 ====
        calcStandCostCalcParam.setMainAndCoByProductWithOutBomMap(standCostCalcParam.getMainAndCoByProductWithOutBomMap());
        calcStandCostCalcParam.setMainAndCoByProductWithPurPriceMap(standCostCalcParam.getMainAndCoByProductWithPurPriceMap());
        // ==== 资源规则/价格 ====
        calcStandCostCalcParam.setResourcePriceRuleMap(standCostCalcParam.getResourcePriceRuleMap());
        calcStandCostCalcParam.setResourcePriceIdMap(standCostCalcParam.getResourcePriceIdMap());
        calcStandCostCalcParam.setAppNum(standCostCalcParam.getAppNum());
        calcStandCostCalcParam.setVirtualMaterials(standCostCalcParam.getVirtualMaterials());
        calcStandCostCalcParam.setDefaultConfigKeycols(standCostCalcParam.getDefaultConfigKeycols());
        calcStandCostCalcParam.setCheckSuccessProducts(standCostCalcParam.getCheckSuccessProducts());
        calcStandCostCalcParam.setBomIdSet(standCostCalcParam.getBomIdSet());
        calcStandCostCalcParam.setStdCalcByRoute(standCostCalcParam.isStdCalcByRoute());
        calcStandCostCalcParam.setMainProductMap(standCostCalcParam.getMainProductMap());
        calcStandCostCalcParam.setItemBySubElement(standCostCalcParam.isItemBySubElement());
        calcStandCostCalcParam.setMaterialProcessInfoMap(standCostCalcParam.getMaterialProcessInfoMap());
        // 复制 mainProductPercentMap
        Object paramMap = standCostCalcParam.getParams().get("mainProductPercentMap");
        // mainProductPercentMap is copied only when present, so otherwise the target's params map
        // has no such key.
        if (paramMap != null) {
            calcStandCostCalcParam.getParams().put("mainProductPercentMap", paramMap);
        }
        return calcStandCostCalcParam;
    }

}
