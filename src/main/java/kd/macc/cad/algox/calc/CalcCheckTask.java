/*
 * Runs the standard-cost legality check as a background Runnable under a copied request context.
 * If the scope type is 0 and the batchCalcForAll background parameter is 1, batchDoTask expands
 * BOMs, gathers the upper-level materials and checks them in partitions. The partitions share one
 * failure-count array that sets the check task's final progress status after the last partition.
 * Otherwise one pass runs beforeCalc and then doCheck. On either path an exception sets progress
 * to 100 with status 2, and the report is updated in finally.
 */
package kd.macc.cad.algox.calc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.helper.CostTypeHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCostBatchCalcHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.function.BOMExpand;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class CalcCheckTask implements Runnable {
    private final static Log logger = LogFactory.getLog(CalcTask.class);

    private BizLogger bizLogger = null;
    private StandCostCalcParam standCostCalcParam;
    private RequestContext rc;

    /**
     * pageId is accepted but not kept; only the context and parameter object are held for the
     * worker thread.
     */
    public CalcCheckTask(RequestContext rc, String pageId, StandCostCalcParam standCostCalcParam) {
        this.rc = rc;
        this.standCostCalcParam = standCostCalcParam;
    }

    @Override
    public void run() {
        // The caller's context must be installed before any helper runs, because later steps such
        // as beforeBatchCalc read the user id from the current context.
        RequestContext. copyAndSet(rc);
        doTask();
    }
    private void doTask(){
        try {
            // The default of 0 keeps the single-pass path unless the parameter is explicitly set
            // to 1.
            int batchCalcForAll = CadBgParamUtils.getCadParamForInt("batchCalcForAll", 0);
            if(standCostCalcParam.getScopetype() == 0 && 1 == batchCalcForAll){
                batchDoTask();
                return;
            }
            bizLogger = new BizLogger();
            //更新校验进度
            TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 5);
            // beforeCalc gets the fresh bizLogger and must finish before doCheck reads the
            // prepared parameters.
            StdCalculateHelper.beforeCalc(standCostCalcParam, bizLogger);
            // 校验任务流程
            StandCalcCheckHelper.doCheck(standCostCalcParam);
        }
        catch (Exception e){
            // 更新进度为错误
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
            logger.error("\u8c03\u7528\u5408\u6cd5\u6027\u68c0\u67e5\u9519\u8bef\u3002" , e);
        }
        finally {
            // Runs whether the check succeeded or threw, so the report always reflects the
            // outcome.
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    private void batchDoTask() {
        try {
            // 使用物料版本
            standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));
            BOMExpand bomExpand = new BOMExpand();
            bomExpand.setStandCostCalcParam(standCostCalcParam);
            // 初始化数据
            bomExpand.prepareData();

            // 开始预处理
            this.beforeBatchCalc(standCostCalcParam);
            // 准备单价数据
            bomExpand.preparePriceData(standCostCalcParam);

            // Created once and passed to every batchCheckData call without being cleared, so
            // anything added in one batch is still there in later batches.
            Set<Long> materialIds = new HashSet<>(200);
            Map<String, Long> matBomIdMap = StdCostBatchCalcHelper.getBOMIds(standCostCalcParam);
            // 获取父层级物料ID集合，去重
            Set<String> calcMaterials = StdCostBatchCalcHelper.getUpLevelMatIds(bomExpand, standCostCalcParam, matBomIdMap);

            // [0]-强阻断计数，[1]-弱提醒计数
            Long[] failRemindCount = new Long[] {0L, 0L};
            // 拆批计数
            int index = 1;
            //标准成本校验标准cad_stdcalcnew
            String calType = "cad_stdcalcnew";
            //查询获取校验规则
            DynamicObjectCollection checkItems = CalcCheckHelper.getCheckItems(calType, new  ArrayList<>(standCostCalcParam.getCheckItemIdSet()), standCostCalcParam.getAppNum());
            //副产品标准成本有效性检查
            Boolean isCalc = Boolean.FALSE;
            // The loop stops at the first item whose checkitemid matches either by-product
            // constant, so duplicate matches change nothing.
            for (DynamicObject checkItem : checkItems) {
                if (CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid")) ||  CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME.equals(checkItem.getLong("checkitemid")) ) {
                    isCalc = Boolean.TRUE;
                    break;
                }
            }
            //勾选副产品有效性检查时清空计算结果
            if (isCalc && ! CadEmptyUtils.isEmpty(calcMaterials)) {
                // This runs before the empty-string placeholder is added below, so an empty
                // material set never triggers the clear.
                StdCostBatchCalcHelper.clearCalcResult(standCostCalcParam);
            }
            if(CadEmptyUtils.isEmpty(calcMaterials)){
                // Lists.partition of an empty list yields no partitions, so the loop would never
                // reach the final status update. With [""] the partition size is 1, index 1 equals
                // 1, and the check task still gets its closing status.
                calcMaterials.add("");
            }
            // With the default of 5000, 12,000 materials become partitions of 5000, 5000 and 2000.
            // A value of 0 or less makes Lists.partition throw, which the catch turns into status
            // 2.
            int bomMaterialSize = CadBgParamUtils.getCadParamForInt("bomMaterialSize", 5 * 1000);
            List<List<String>> partition = Lists.partition(new ArrayList<>(calcMaterials), bomMaterialSize);
            // 按照BOM扩展数据量拆批 默认5000
            for (List<String> calcMaterialList : partition) {
                logger.info("\u7b2c{}\u6279\u7269\u6599\u5377\u7b97\u5f00\u59cb\u3002", index);

                //更新校验进度
                TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 5, 1);
                // 批量校验数据
                StdCostBatchCalcHelper.batchCheckData(standCostCalcParam, bomExpand, matBomIdMap, calcMaterialList, standCostCalcParam.getProductOrgs(), materialIds);

                // 执行批量校验
                StandCalcCheckHelper.doBatchCheck(standCostCalcParam, partition.size(), failRemindCount);

                // 每批后清空卷算参数无效BOM列表数据，不进行累计
                standCostCalcParam.getConfigBomInfoList().clear();
                // Clearing per batch keeps BOM ids from one partition out of the next check.
                standCostCalcParam.getBomIdSet().clear();
                // Only after the last partition is the status set, on the check task id rather
                // than the task id. Any blocking count gives status 2, otherwise any reminder
                // count gives 5, else 3.
                if(index == partition.size()){
                    if(failRemindCount[0] > 0L){
                        //强阻断
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), 100, 2);
                    }else if(failRemindCount[1] > 0L){
                        //弱提醒
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), 100, 5);
                    }else {
                        TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), 100, 3);
                    }
                }
                index++;
            }
        }
        catch (Exception e){
            // 更新进度为错误
            TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100, 2);
            logger.error("\u8c03\u7528\u5408\u6cd5\u6027\u68c0\u67e5\u9519\u8bef\u3002" , e);
        }
        finally {
            StdCalculateHelper.updateReport(standCostCalcParam);
        }
    }

    private void beforeBatchCalc(StandCostCalcParam standCostCalcParam) {
        // 卷算预处理过程日志输出
        bizLogger = new BizLogger();
        bizLogger.setTaskId(standCostCalcParam.getTaskId());
        bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        standCostCalcParam.setBizLogger(bizLogger);
        // A user id that is not numeric makes parseLong throw, which batchDoTask's catch records
        // as an error.
        standCostCalcParam.setExecutorId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
        bizLogger.writeInfo(ResManager.loadKDString("\u5377\u7b97","CalcCheckTask_1","macc-cad-algox", new Object[0]), ResManager.loadKDString("\u5377\u7b97\u9884\u5904\u7406","CalcCheckTask_3","macc-cad-algox", new Object[0]));
    }
}
