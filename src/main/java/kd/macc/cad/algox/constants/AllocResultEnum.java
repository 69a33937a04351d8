/*
 * Maps each allocation outcome to the numeric string that the report status column holds: "1", "2"
 * or "3".
 */
package kd.macc.cad.algox.constants;

/**
 * 分配结果，写入分配报告的状态字段 fstatus（拼入SQL，所以取值为数字字符串）。
 */
public enum AllocResultEnum {

    ALLSUCCESS("1"), PartSUCCESS("2"), Failure("3");

    private final String result;

    AllocResultEnum(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
