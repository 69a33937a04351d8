/*
 * Runs one check item as a template method. execute creates a fresh single-item context and calls
 * the subclass's doCheck. Any exception is turned into a failing detail, so one broken check does
 * not stop the others. The outcome is then saved to cad_calccheckresult, and only after that is
 * the shared fail or remind counter raised. Batch runs call execute once per batch, and each call
 * merges its details into the same stored record.
 */
package kd.macc.cad.common.check;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 单个检查项的检查动作：子类在 doCheck 中把问题写入单项上下文，execute 负责保存检查结果
 * （cad_calccheckresult）并在不通过时累计强阻断/弱提醒数
 */
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    private static final Log logger = LogFactory.getLog(AbstractSingleCalcCheckAction.class);

    /** 检查通过 */
    public static final String RESULT_PASS = "0";

    /** 强阻断级别 */
    public static final String LEVEL_FAIL = "2";

    private SingleCalcCheckContext singleCheckContext;

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    public abstract void doCheck();

    @Override
    public final void execute() {
        // A new context on every call keeps results from an earlier run out of this one, so
        // doCheck must write through getSingleCheckContext.
        singleCheckContext = new SingleCalcCheckContext(getCheckItemId(), getCheckLevel());
        try {
            doCheck();
        } catch (Exception e) {
            logger.error("合法性检查项执行失败：" + getClass().getName(), e);
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult(String.format(ResManager.loadKDString("检查执行异常：%s",
                    "AbstractSingleCalcCheckAction_0", "macc-cad-algox"), e.getMessage()));
            singleCheckContext.getCheckDetailResult().add(info);
            singleCheckContext.setCheckResult(ResManager.loadKDString("查看详情", "AbstractSingleCalcCheckAction_1", "macc-cad-algox"));
            singleCheckContext.setPass(false);
        }
        // Saving runs on both the normal path and the exception path, before the counters change.
        saveCheckResult();
        if (!singleCheckContext.isPass()) {
            CalcCheckContext context = getContext();
            // Any level other than "2", including null, is counted as a reminder.
            if (LEVEL_FAIL.equals(getCheckLevel())) {
                context.setFailCount(context.getFailCount() + 1);
            } else {
                context.setRemindCount(context.getRemindCount() + 1);
            }
        }
    }

    /**
     * 按检查任务+检查项保存一条检查结果：非分批时替换原结果，分批时追加前批未记的明细、不通过状态保留
     */
    private void saveCheckResult() {
        Long checkTaskId = getContext().getCheckResultId();
        // With no task id nothing is saved, but execute still updates the shared counters.
        if (CadEmptyUtils.isEmpty(checkTaskId)) {
            return;
        }
        QFilter filter = new QFilter("checkitem", "=", getCheckItemId());
        filter.and("calctaskrecord", "=", checkTaskId);
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult",
                "checkitem,calctaskrecord,checkresult,checkresultdesc,entryentity.seq,entryentity.errordesc",
                new QFilter[]{filter});
        // Append mode needs both batchCount above 1 and an existing record, so the first batch
        // creates the record and replaces details like a single run does.
        boolean append = getBatchCount() > 1 && checkResult != null;
        if (checkResult == null) {
            checkResult = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
            checkResult.set("checkitem", getCheckItemId());
            checkResult.set("calctaskrecord", checkTaskId);
        }
        DynamicObjectCollection details = checkResult.getDynamicObjectCollection("entryentity");
        boolean pass = singleCheckContext.isPass();
        if (append) {
            // A batch passes only if the stored record also passed, so if batch 1 fails and batch
            // 2 passes, the record stays failed.
            pass = pass && RESULT_PASS.equals(checkResult.getString("checkresult"));
        } else {
            // In replace mode the old details are dropped so a rerun does not pile up rows.
            details.clear();
        }
        for (CalcCheckDetailResultInfo info : singleCheckContext.getCheckDetailResult()) {
            // 多批共有的子项（各批BOM树都含有的物料）只记一次
            if (append && details.stream().anyMatch(d -> Objects.equals(info.getCheckDetailResult(), d.getString("errordesc")))) {
                continue;
            }
            DynamicObject detail = details.addNew();
            // seq is the new size, so numbering stays continuous across batches: with 3 rows
            // already stored, the next gets 4.
            detail.set("seq", details.size());
            detail.set("errordesc", info.getCheckDetailResult());
        }
        String desc = singleCheckContext.getCheckResult();
        // The default text fills an empty description. In append mode a failure forces "查看详情", so
        // a later batch's pass text cannot hide an earlier failure.
        if (CadEmptyUtils.isEmpty(desc) || (append && !pass)) {
            desc = pass ? ResManager.loadKDString("检查通过", "AbstractSingleCalcCheckAction_2", "macc-cad-algox")
                    : ResManager.loadKDString("查看详情", "AbstractSingleCalcCheckAction_1", "macc-cad-algox");
        }
        checkResult.set("checkresultdesc", desc);
        // The stored result is "0" on a pass; otherwise it is the item's own level, so the record
        // shows whether it was a reminder or a block.
        checkResult.set("checkresult", pass ? RESULT_PASS : getCheckLevel());
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
    }
}
