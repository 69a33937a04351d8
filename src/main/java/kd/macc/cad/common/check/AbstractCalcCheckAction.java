/*
 * Holds the state every check action needs. Because init is package-private, only classes in this
 * package can prepare an action, and init must run before execute. Until init runs, the getters
 * return null, or 0 for the batch count.
 */
package kd.macc.cad.common.check;

/**
 * 合法性检查动作：由 CalcCheckHelper 按检查方案创建，注入共享上下文及检查项
 */
public abstract class AbstractCalcCheckAction {

    /**
     * Shared by all actions of one check run, which add their fail and remind counts to it.
     */
    private CalcCheckContext context;

    private Long checkItemId;

    /** 检查级别：1 弱提醒，2 强阻断 */
    private String checkLevel;

    /** 分批检查的批数，大于0时为分批模式：各批结果追加到同一检查结果 */
    private int batchCount = 0;

    public CalcCheckContext getContext() {
        return context;
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public String getCheckLevel() {
        return checkLevel;
    }

    public int getBatchCount() {
        return batchCount;
    }

    /**
     * Replaces all four values at once, so an action reused for another item must be initialised
     * again.
     */
    void init(CalcCheckContext context, Long checkItemId, String checkLevel, int batchCount) {
        this.context = context;
        this.checkItemId = checkItemId;
        this.checkLevel = checkLevel;
        this.batchCount = batchCount;
    }

    public abstract void execute();
}
