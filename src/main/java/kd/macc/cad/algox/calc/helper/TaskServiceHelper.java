/*
 * Keeps a calculation task's progress record and appends rows to its execution log. updateProgress
 * and addProgress both go through getTaskRecord, which loads the task record or builds a new,
 * unsaved one for that id. They then change progress and save the record inside a TX.notSupported
 * scope. addTaskDetail builds one log row per call and stamps it from a shared counter that only
 * moves forward. Only updateProgress can set progress to 100; addProgress stops at 99.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 卷算/检查任务的进度与执行日志。
 * 任务记录 cad_calctaskrecord：progress 进度(0-100)，taskstatus 任务状态
 * （1 正常/完成，2 失败或强阻断，3 检查通过，5 检查通过但有弱提醒）；
 * 执行日志 cad_taskexecutelog：一次 BizLogger 写入一行。
 */
public class TaskServiceHelper {

    private static final Log logger = LogFactory.getLog(TaskServiceHelper.class);
    private static final String ENTITY_TASKRECORD = "cad_calctaskrecord";
    private static final String ENTITY_TASKLOG = "cad_taskexecutelog";
    /** 日志时间戳严格递增，合法性检查据此取最新一条日志 */
    private static final AtomicLong LAST_TIMESTAMP = new AtomicLong(0L);

    /**
     * 设置任务进度与状态
     */
    public static void updateProgress(Long costTypeId, Long taskId, int progress, int status) {
        // A null or empty taskId makes the call do nothing, so no task record is loaded or
        // created.
        if (CadEmptyUtils.isEmpty(taskId)) {
            return;
        }
        try (TXHandle tx = TX.notSupported()) {
            DynamicObject record = getTaskRecord(taskId, costTypeId);
            // Progress is clamped to the range 0 to 100: 120 is stored as 100 and -5 as 0. The int
            // status is stored as its decimal string, so 3 becomes "3".
            record.set("progress", Math.max(0, Math.min(progress, 100)));
            record.set("taskstatus", String.valueOf(status));
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * 增加任务进度，完成(100)只能由 updateProgress 设置
     */
    public static void addProgress(Long costTypeId, Long taskId, int delta) {
        if (CadEmptyUtils.isEmpty(taskId)) {
            return;
        }
        try (TXHandle tx = TX.notSupported()) {
            DynamicObject record = getTaskRecord(taskId, costTypeId);
            // A negative delta counts as 0, so this method never lowers progress.
            int progress = record.getInt("progress") + Math.max(delta, 0);
            // The total is capped at 99. For example, 95 + 10 = 105 is stored as 99, which keeps
            // completion for updateProgress.
            record.set("progress", Math.min(progress, 99));
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * 写任务执行日志
     *
     * @param level 2 错误，3 信息
     */
    public static void addTaskDetail(Long costTypeId, long taskId, Date start, long durationMs, int level, String catalog,
                                     String desc) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_TASKLOG);
        log.set("task", taskId);
        log.set("costtype", costTypeId);
        // The counter takes the larger of the current clock and the last value plus one. Two calls
        // in the same millisecond 1000 get 1000 and 1001. If the clock goes back, values still
        // increase. The counter is shared by every task in this class.
        log.set("timestamp", LAST_TIMESTAMP.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1)));
        log.set("starttime", start);
        log.set("time", durationMs);
        log.set("level", level);
        log.set("catalog", catalog);
        log.set("description", desc);
        // Only the save runs inside the transaction scope; the row is built before it.
        try (TXHandle tx = TX.notSupported()) {
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    /**
     * 取任务记录，不存在时按该id新建（开始时间为当前时间，状态为进行中）
     */
    static DynamicObject getTaskRecord(Long taskId, Long costTypeId) {
        // The task is looked up by its primary id alone; costTypeId plays no part in the lookup.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(ENTITY_TASKRECORD,
                "id,name,costtype,starttime,time,status,progress,taskstatus,scopetype,matscopeinfo,nextpagepara",
                new QFilter[]{new QFilter("id", "=", taskId)});
        if (record != null) {
            return record;
        }
        logger.info("任务记录{}不存在，新建任务记录。", taskId);
        // The new record is not saved here. It is persisted by the caller's save, and its id is
        // set to taskId so later lookups find the same row.
        record = BusinessDataServiceHelper.newDynamicObject(ENTITY_TASKRECORD);
        record.set("id", taskId);
        record.set("costtype", costTypeId);
        record.set("starttime", new Date());
        record.set("time", 0L);
        record.set("status", "1");
        record.set("progress", 0);
        record.set("taskstatus", "1");
        return record;
    }
}
