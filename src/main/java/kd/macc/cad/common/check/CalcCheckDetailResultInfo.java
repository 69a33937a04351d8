/*
 * Holds the text of one error found by a check item; SingleCalcCheckContext keeps a list of these
 * as the details of an item's result.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;

/**
 * 合法性检查结果明细：一条错误描述
 */
public class CalcCheckDetailResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String checkDetailResult;

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
