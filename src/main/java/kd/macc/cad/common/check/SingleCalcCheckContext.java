/*
 * Records the outcome of one check item. Its id and level are fixed at construction. pass starts
 * true, so an item counts as passed until an action sets it false. The summary text and the detail
 * list collect what the action found.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单个检查项的检查上下文：检查项、级别（1 弱提醒，2 强阻断）、是否通过及结果明细
 */
public class SingleCalcCheckContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long checkItemId;

    private final String checkLevel;

    private boolean pass = true;

    private String checkResult;

    /**
     * Returned live by getCheckDetailResult; callers add details to this list directly.
     */
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(10);

    public SingleCalcCheckContext(Long checkItemId, String checkLevel) {
        this.checkItemId = checkItemId;
        this.checkLevel = checkLevel;
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    public String getCheckLevel() {
        return checkLevel;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }
}
