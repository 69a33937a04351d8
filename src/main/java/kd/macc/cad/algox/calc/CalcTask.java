/*
 * Runs one standard-cost roll-up for a cost type on a worker thread. It records progress through
 * TaskServiceHelper and releases the calculation lock however the run ends. run installs the
 * caller's RequestContext, then doTask picks the batched path (batchDoTask) only when the scope
 * type is 0 and the background parameter batchCalcForAll is 1; otherwise it does a single pass.
 * Both paths share one StandCostCalcParam that each step changes in place: checks fill or clear
 * its product and purchased-material lists, and StandCostCalculateService reads what is left. Each
 * finally block releases either a Redis batch lock over the key columns or the exclusive mutex on
 * the cost type, then refreshes the report.
 */
package kd.macc.cad.algox.calc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.CostTypeHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCostBatchCalcHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.function.BOMExpand;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Meant to be handed to an executor; the only state is the captured context, the shared parameter
 * object and a business logger created during the run.
 */
public class CalcTask implements Runnable {
    private static final Log logger = LogFactory.getLog(CalcTask.class);

    /**
     * Stays null until the single-pass branch or beforeBatchCalc creates it, so an exception
     * thrown before then is only written to the technical log, not the business log.
     */
    private BizLogger bizLogger = null;

    private RequestContext rc;

    private StandCostCalcParam standCostCalcParam;

    public CalcTask(RequestContext rc, String pageId, StandCostCalcParam standCostCalcParam) {
        this.rc = rc;
        this.standCostCalcParam = standCostCalcParam;
    }


    @Override
    public void run() {
        // Copies the context captured at construction onto this thread; beforeBatchCalc later
        // reads the user id from RequestContext.getOrCreate(), which depends on this having run
        // first.
        RequestContext.copyAndSet(rc);
        this.doTask();
    }

    private void doTask() {
        try {
            // Defaults to 0 when the parameter is absent; only the value 1, together with scope
            // type 0, switches to batched calculation.
            int batchCalcForAll = CadBgParamUtils.getCadParamForInt("batchCalcForAll", 0);
            if (standCostCalcParam.getScopetype() == 0 && 1 == batchCalcForAll) {
                //所有共用物料成本
                batchDoTask();
            } else {
                bizLogger = new BizLogger();
                // Set before beforeCalc and the checks so that every later step of this pass reads
                // the same setting.
                standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));
                //标记进行中
                TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 5);

                // Receives the field logger, so a later exception in this method can be written
                // through it by the catch block.
                StdCalculateHelper.beforeCalc(standCostCalcParam, bizLogger);

                //校验任务合法性
                StandCalcCheckHelper.doCheck(standCostCalcParam);

                //如果是分层卷算需要等所有检查都通过才能卷算
                if (standCostCalcParam.isCalcCurLevel()) {
                    //需要查询的检查项，因为数据量可能很大，这里不宜在前置把这些数据都加载出来
                    List<Long> affectAllCheckItems = Lists.newArrayList(CheckerConstant.SCA_COSTTYPEREFCOSTUPDATEBILL_ITME, CheckerConstant.ACA_COSTTYPEREFCOSTUPDATEBILL_ITME,
                            CheckerConstant.SCA_DIRECTRANKCODECYCLE_ITME, CheckerConstant.ACA_DIRECTRANKCODECYCLE_ITME);
                    // In level-by-level calculation only these four check items are queried, not
                    // the full result set of the check task.
                    String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), affectAllCheckItems);

                    // A failed check item stops the task only when this is a track calculation or
                    // the product-level checker was not run. Example: trackCalc false and
                    // executByProductsStdCostChecker true lets a failed item pass here, and it is
                    // handled at the clearing step below instead.
                    if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker()) && !CadEmptyUtils.isEmpty(noPassCheckItem)) {
                        standCostCalcParam.getCheckSuccessProducts().clear();
                        // Writes through the logger held by the parameter, not the bizLogger
                        // field.
                        standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]), new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "CalcTask_4", "macc-cad-algox", new Object[0]), noPassCheckItem)));
                        //标记进度完成
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                        // Returning inside try still runs the finally block, so the lock is
                        // released and the report refreshed even on this early exit.
                        return;
                    }
                    //获取本次卷算的产品
                    if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckSuccessProducts())) {
                        //标记进度完成
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                        // When no product passed the checks, nothing is calculated and the task is
                        // closed with status 2.
                        return;
                    }
                    // Reached with a failed item only when the earlier test let it through;
                    // clearing both lists means calculate receives no products or purchased
                    // materials from this run.
                    if(!CadEmptyUtils.isEmpty(noPassCheckItem)){
                        //存在不通过的检查项，清空本次卷算的产品和采购件
                        standCostCalcParam.getCheckSuccessProducts().clear();
                        standCostCalcParam.getCalcPurMaterials().clear();
                    }

                } else {
                    // Passes null where the level-by-level branch passes the four-item list.
                    String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
                    if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker()) && !CadEmptyUtils.isEmpty(noPassCheckItem)) {
                        standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]), new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "CalcTask_4", "macc-cad-algox", new Object[0]), noPassCheckItem)));
                        //标记进度完成
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                        return;
                    }

                }
                //清空参数
                standCostCalcParam.getConfigBomInfoList().clear();
                // These inputs are emptied so the calculation service receives the parameter
                // without them.
                standCostCalcParam.getWizardMatScopInfos().clear();
                standCostCalcParam.getMaterials().clear();

                //执行卷算
                StandCostCalculateService calcService = new StandCostCalculateService();
                // Progress reaches 100 with status 1 only if calculate returns without throwing;
                // any exception jumps to the catch, which sets status 2.
                calcService.calculate(standCostCalcParam);

                //标记进度完成
                TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                        standCostCalcParam.getTaskId(), 100, 1);
            }
        } catch (Exception e) {
            //标记进度失败
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(),
                    100, 2);
            // The progress update comes before logging, so the task leaves the running state even
            // if logging fails.
            logger.error(e);
            if (bizLogger != null) {
                bizLogger.writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]), e);
            }
        } finally {
            //一定会释放锁
            if (standCostCalcParam.getScopetype() != 0 && (standCostCalcParam.isCalcCurLevel() || standCostCalcParam.isTrackCalc())) {
                //分层卷算-部分成本主体互斥
                RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", standCostCalcParam.getCostTypeId(), new HashSet<>(standCostCalcParam.getKeycols()), standCostCalcParam.getAppNum());
                // The lock is rebuilt from the same name, cost type, key columns and app number as
                // the lock taken for this run, then unlocked for those key columns.
                redisBatchLock.unlock(new HashSet(standCostCalcParam.getKeycols()));
            } else {
                //正常卷算，释放锁
                CalcMutexHelper.releaseXMutex("stdcalc", new HashSet<Long>() {{
                    // Releases the exclusive mutex held on this single cost type id.
                    add(standCostCalcParam.getCostTypeId());
                }});
            }

            //刷新实时报表
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    /**
     * Batched roll-up over every upper-level material: checks and calculation run batch by batch,
     * while the check task and the main task are closed once after their last batch.
     */
    private void batchDoTask() {
        try {
            standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));
            BOMExpand bomExpand = new BOMExpand();
            bomExpand.setStandCostCalcParam(standCostCalcParam);
            // prepareData runs before beforeBatchCalc creates the logger, and preparePriceData
            // after it; an exception in prepareData is therefore not written to the business log.
            bomExpand.prepareData();
            //前置操作
            beforeBatchCalc(standCostCalcParam);
            bomExpand.preparePriceData(standCostCalcParam);
            // Filled by batchCheckData across all batches; its final size is the count stored by
            // saveCalcMatExpandRecord.
            Set<Long> materialIds = new HashSet<>(200);

            //构造大批量数据的物料对应的bomid，用于卷算
            Map<String, Long> matBomIdMap = StdCostBatchCalcHelper.getBOMIds(standCostCalcParam);
            //全产品成本的上级物料过滤
            Set<String> calcMaterials = StdCostBatchCalcHelper.getUpLevelMatIds(bomExpand, standCostCalcParam, matBomIdMap);
            // Earlier results are cleared only when there is at least one upper-level material to
            // recalculate.
            if (!CadEmptyUtils.isEmpty(calcMaterials)) { //执行分批卷算之前组成物料上级物料的卷算结果需要清理
                StdCostBatchCalcHelper.clearCalcResult(standCostCalcParam);
            }
            if (CadEmptyUtils.isEmpty(calcMaterials)) { //该成本类型下不存在上级物料，则赋值一个空字符串
                // A single empty entry makes the partition yield exactly one batch, so the checks
                // still run and the check task is still closed once; this needs the returned set
                // to accept additions.
                calcMaterials.add("");
            }
            //分批检查，记录已进行检查的物料，后面业务日志记录需要用
            //批量卷算-无法算的物料提示只提示一次-仅剔除
            Long[] failRemindCount = {0L, 0L};
            // a batch stopped by the checks leaves the task failed, as the single pass does
            boolean checkFailed = false;
            // One-based so it can be compared with partition.size() to detect the last batch.
            int index = 1;
            // A value of zero or less makes Guava's Lists.partition throw
            // IllegalArgumentException, which the catch turns into a failed task.
            int bomMaterialSize = CadBgParamUtils.getCadParamForInt("bomMaterialSize", 5000);
            // With the default size of 5000, 12000 materials give batches of 5000, 5000 and 2000.
            // The batch count is then 3; the index counts every batch, calculated or stopped by the
            // checks, so the last batch still closes the check task.
            List<List<String>> partition = Lists.partition(new ArrayList<>(calcMaterials), bomMaterialSize);
            for (List<String> calcMaterialList : partition) {
                logger.info("第{}批物料卷算开始。", index);
                //分批开始分批时进度标记进行中
                TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                        standCostCalcParam.getTaskId(), 5, 1);
                // The check task is set back to running at the start of every batch, not only the
                // first.
                TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                        standCostCalcParam.getCheckTaskId(), 5, 1);
                StdCostBatchCalcHelper.batchCheckData(standCostCalcParam, bomExpand, matBomIdMap, calcMaterialList, standCostCalcParam.getProductOrgs(), materialIds);
                // The running counters live in an array so doBatchCheck can update them across
                // calls. From the closing step below, slot 0 drives failure and slot 1 drives the
                // at-risk status.
                StandCalcCheckHelper.doBatchCheck(standCostCalcParam, partition.size(), failRemindCount);
                //更新检查是否失败 最后一批处理完进度
                if (index == partition.size()) {
                    //2.检查失败，系统任务进度标记失败。
                    if (failRemindCount[0] > 0) {
                        // Example: counts {0, 3} after the last batch give check-task status 5;
                        // {1, 3} give status 2; {0, 0} give status 3.
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), 100, 2);
                    } else if (failRemindCount[1] > 0) {
                        //3.合法性检查通过，但是存在有共用成本的物料不满足卷算条件，标记进度完成，但结果是具有失败风险。
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), 100, 5);
                    } else {
                        //1.检查通过，系统任务进度标记成功。
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), 100, 3);
                    }
                }
                //如果是分层卷算需要等所有检查都通过才能卷算
                if (standCostCalcParam.isCalcCurLevel()) {
                    //需要查询的检查项，因为数据量可能很大，这里不宜在前置把这些数据都加载出来
                    List<Long> affectAllCheckItems = Lists.newArrayList(CheckerConstant.SCA_COSTTYPEREFCOSTUPDATEBILL_ITME, CheckerConstant.ACA_COSTTYPEREFCOSTUPDATEBILL_ITME,
                            CheckerConstant.SCA_DIRECTRANKCODECYCLE_ITME, CheckerConstant.ACA_DIRECTRANKCODECYCLE_ITME);
                    // Repeats the single-pass decision for each batch, using the check results
                    // gathered so far.
                    String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), affectAllCheckItems);

                    if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker()) && !CadEmptyUtils.isEmpty(noPassCheckItem)) {
                        standCostCalcParam.getCheckSuccessProducts().clear();
                        standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]), new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "CalcTask_4", "macc-cad-algox", new Object[0]), noPassCheckItem)));
                        //标记进度完成
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                        // The task is marked 100/2 here, but the next batch sets it back to 5;
                        // checkFailed keeps the failure for the final update.
                        checkFailed = true;
                        // index must be advanced before continue, otherwise later batches would be
                        // numbered one short and the last-batch tests would never match.
                        index++;
                        continue;
                    }
                    //获取本次卷算的产品
                    if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckSuccessProducts())) {
                        //标记进度完成
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                        // An empty product list stops only this batch; later batches still run.
                        checkFailed = true;
                        index++;
                        continue;
                    }
                    if(!CadEmptyUtils.isEmpty(noPassCheckItem)){
                        //存在不通过的检查项，清空本次卷算的产品和采购件
                        standCostCalcParam.getCheckSuccessProducts().clear();
                        // Same clearing as in the single pass: this batch is calculated with empty
                        // product and purchased-material lists.
                        standCostCalcParam.getCalcPurMaterials().clear();
                    }
                } else {
                    String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
                    if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker()) && !CadEmptyUtils.isEmpty(noPassCheckItem)) {
                        standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]), new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "CalcTask_4", "macc-cad-algox", new Object[0]), noPassCheckItem)));
                        //标记进度完成
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
                        checkFailed = true;
                        index++;
                        continue;
                    }
                }
                //清空参数
                standCostCalcParam.getConfigBomInfoList().clear();
                // Emptied before each batch's calculation so ids from the previous batch are not
                // carried into this one.
                standCostCalcParam.getBomIdSet().clear();
                //最后一批标记
                if (index == partition.size()) {
                    // If the last batch is stopped by the checks, this flag is never set for the
                    // run.
                    standCostCalcParam.setLastBatchCalculate(true);
                }
                //执行本批卷算
                StandCostCalculateService calcService = new StandCostCalculateService();
                // One new service instance per batch, all sharing the same parameter object.
                calcService.calculate(standCostCalcParam);
                logger.info("第{}批物料卷算结束。", index);
                // Counts only batches that reach calculation here; skipped batches advance index
                // in their own branches.
                index++;
            }
            //保存卷算物料BOM展开明细信息
            saveCalcMatExpandRecord(materialIds.size());
            //卷算完成，标记进度完成
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), 100, checkFailed ? 2 : 1);
        } catch (Exception e) {
            //标记进度失败
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(),
                    standCostCalcParam.getTaskId(), 100, 2);
            // Same failure handling as the single pass: progress 100/2, then the technical log,
            // then the business log if it exists.
            logger.error(e);
            if (bizLogger != null) {
                bizLogger.writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]), e);
            }

        } finally {
            //一定会释放锁
            if (standCostCalcParam.getScopetype() != 0 && (standCostCalcParam.isCalcCurLevel() || standCostCalcParam.isTrackCalc())) {
                //分层卷算-部分成本主体互斥
                RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", standCostCalcParam.getCostTypeId(), new HashSet<>(standCostCalcParam.getKeycols()), standCostCalcParam.getAppNum());
                // Release is the same as in doTask, except the mutex set is a
                // Collections.singleton of the cost type id.
                redisBatchLock.unlock(new HashSet(standCostCalcParam.getKeycols()));
            } else {
                //正常卷算，释放锁
                CalcMutexHelper.releaseXMutex("stdcalc", Collections.singleton(standCostCalcParam.getCostTypeId()));
            }

            //刷新实时报表
            StdCalculateHelper.updateReport(standCostCalcParam);
        }

    }

    /**
     * 分批卷算前置
     *
     * @param standCostCalcParam 标准成本卷算参数
     */
    private void beforeBatchCalc(StandCostCalcParam standCostCalcParam) {
        // Creates the logger used by the catch block and attaches it to the parameter, tagged with
        // the task and cost type.
        bizLogger = new BizLogger();
        bizLogger.setTaskId(standCostCalcParam.getTaskId());
        bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        standCostCalcParam.setBizLogger(bizLogger);
        // Parses the current user id as a long; a non-numeric id throws NumberFormatException,
        // which batchDoTask's catch reports as a failed task.
        standCostCalcParam.setExecutorId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
        bizLogger.writeInfo(ResManager.loadKDString("卷算", "CalcTask_1", "macc-cad-algox", new Object[0]), ResManager.loadKDString("卷算预处理", "CalcTask_3", "macc-cad-algox", new Object[0]));
    }

    /**
     * 保存卷算物料BOM展开明细
     *
     * @param count BOM展开物料总数
     */
    private void saveCalcMatExpandRecord(int count) {
        // Any exception here is logged and swallowed, so failing to save the count never changes
        // the task's progress or status.
        try {
            //判断是否存在记录
            boolean exists = QueryServiceHelper.exists("cad_calcmatexpandrecord", standCostCalcParam.getTaskId());
            if(!exists){
                DynamicObject successRecord = BusinessDataServiceHelper.newDynamicObject("cad_calcmatexpandrecord");
                successRecord.set("calctask", standCostCalcParam.getTaskId());
                successRecord.set("successmatexpandcount", count);
                // In level-by-level mode the stored count is the number of distinct matids
                // instead. Example: matids [10, 10, 11] store 2, whatever count was passed in.
                if (standCostCalcParam.isCalcCurLevel()) {
                    Set<Long> removeDuplicate = new HashSet<>(standCostCalcParam.getMatids());
                    successRecord.set("successmatexpandcount", removeDuplicate.size());
                }
                SaveServiceHelper.save(new DynamicObject[]{successRecord});
            }
        } catch (Exception e) {
            // The message names the cost type id; the exception itself goes to the technical log.
            logger.error(String.format(ResManager.loadKDString("成本类型“%s”保存卷算bom展开物料数量失败。", "CalcTask_5", "macc-cad-algox", new Object[0]), standCostCalcParam.getCostTypeId()), e);

        }
    }


}
