package kd.macc.cad.common.check;

import java.io.Serializable;

/**
 * 合法性检查结果明细：一条错误描述及处理建议
 */
public class CalcCheckDetailResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String checkDetailResult;

    private String suggest;

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }
}
