/*
 * Fixed set of data-source codes, each carrying the lowercase string that is stored as a material
 * cost record's source.
 */
package kd.macc.cad.algox.constants;

/**
 * 物料成本信息（cad_matcostinfo.datasource）的数据来源。
 */
public enum MatCostInfoDataSourceEnum {

    STDCOSTCALCULATE("stdcostcalculate"), MANUAL_OUTSOURCE("manualoutsource"), COSTUPDATE("costupdate");

    private final String value;

    MatCostInfoDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
