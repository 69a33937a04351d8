/*
 * Maps the two account types to the string codes stored in grouptype; GroupCostHelper compares
 * those codes with getValue.
 */
package kd.macc.cad.common.enums;

/**
 * 成本账簿类型：集团账簿或普通账簿。
 */
public enum GroupCostaccountTypeEnum {

    COSTACCOUNT_TYPE_GROUP("1"), COSTACCOUNT_TYPE_COMMON("0");

    private final String value;

    GroupCostaccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
