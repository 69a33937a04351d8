/*
 * Holds the preset price rule ids, one for each source a standard cost can be taken from.
 * Long.equals(long) boxes the primitive and compares values, so matches do not depend on the
 * boxing cache.
 */
package kd.macc.cad.common.constants;

/**
 * 预置取价规则ID（cad_pricerule 预置数据，见 preset/cad_pricerule.json）。
 * 用 Long：放入 Map&lt;String,Long&gt;，并与 long 用 equals 比较。
 */
public class PriceRuleConstants {

    /** 外购件：取采购价作为标准成本 */
    public static final Long PUR_STDCOST_ID = 2310000000000000001L;
    /** 委外件：取委外价作为标准成本 */
    public static final Long OUTPRI_STDCOST_ID = 2310000000000000002L;
    /** 自制资源：取资源费率作为标准成本 */
    public static final Long SELFRES_STDCOST_ID = 2310000000000000003L;
    /** 委外资源：取委外资源价作为标准成本 */
    public static final Long OUTRES_STDCOST_ID = 2310000000000000004L;

    private PriceRuleConstants() {
    }
}
