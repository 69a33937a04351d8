/*
 * Carries the state that all check actions of one legality check share: the id of the check task
 * that holds the results, a free parameter map, counters of failed blocking and reminding items,
 * and the set of top-level product keycols that failed a blocking check. CalcCheckHelper passes
 * this same instance to every action's init, so whatever one action writes here is visible to the
 * others. The counters start at 0 rather than null, so they can be added to without a null check.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一次合法性检查中所有检查动作共享的上下文
 */
public class CalcCheckContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 检查任务id（cad_calctaskrecord），检查结果挂在其下 */
    private Long checkResultId;

    /**
     * Handed out live by getParams, so callers put and read entries on this map directly; HashMap
     * is not synchronized.
     */
    private final Map<String, Object> params = new HashMap<>(16);

    /** 强阻断不通过的检查项数 */
    private Long failCount = 0L;

    /** 弱提醒不通过的检查项数 */
    private Long remindCount = 0L;

    /** 强阻断检查失败的顶层产品keycol */
    private final Set<String> failProductKeycols = new HashSet<>(16);

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    // 任务、任务类型、全局id、检查模式、成本类型与应用由调用方设置，检查动作都不读取，所以不保存
    public void setTaskId(Long taskId) {
    }

    public void setTaskType(String taskType) {
    }

    public void setGlobalId(long globalId) {
    }

    public void setCheckMode(int checkMode) {
    }

    public void setCostTypeId(Long costTypeId) {
    }

    public void setAppNum(String appNum) {
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Long getFailCount() {
        return failCount;
    }

    public void setFailCount(Long failCount) {
        this.failCount = failCount;
    }

    public Long getRemindCount() {
        return remindCount;
    }

    public void setRemindCount(Long remindCount) {
        this.remindCount = remindCount;
    }

    public Set<String> getFailProductKeycols() {
        return failProductKeycols;
    }
}
