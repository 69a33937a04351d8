/*
 * Holds the preset cost driver ids as constants, one pair per driver with an _SCA and an _ACA
 * variant. Because they are boxed Long objects, comparisons must use equals: == between two Long
 * values outside the small cached range compares references and gives false even for equal ids.
 */
package kd.macc.cad.common.constants;

/**
 * 预置成本动因ID（cad_costdriver 预置数据，见 preset/cad_costdriver.json）。
 * 用 Long：调用方用 equals 比较，也拼进 select 表达式、用 String.valueOf 与公式文本比较。
 * MFT_STOCK、PRO_* 的取值与 MfgfeeAllocHelper、FormulaUtil 中按动因ID字符串分支的 case 一致；STANDARD_COST 为预置数据自带的ID。
 */
public class CostDriverIdConstant {

    /** 生产备料（组件需求）数量 */
    public static final Long MFT_STOCK_SCA = 1919774047680688128L;
    public static final Long MFT_STOCK_ACA = 1919779931978696704L;
    /** 工序合格数量 */
    public static final Long PRO_QUALIFY_QTY_SCA = 2067496969244274688L;
    public static final Long PRO_QUALIFY_QTY_ACA = 2098549361813251072L;
    /** 工序报废数量 */
    public static final Long PRO_JUNK_QTY_SCA = 2067497495461654528L;
    public static final Long PRO_JUNK_QTY_ACA = 2098549875992978432L;
    /** 工序工时 */
    public static final Long PRO_HOUR_SCA = 2067497674768151552L;
    public static final Long PRO_HOUR_ACA = 2098550091529874432L;
    /** 工序完工数量 */
    public static final Long PRO_FINISH_QTY_SCA = 2067497285301859328L;
    public static final Long PRO_FINISH_QTY_ACA = 2098549644492565504L;
    /** 标准成本 */
    public static final Long STANDARD_COST_SCA = 2300000000000000001L;
    public static final Long STANDARD_COST_ACA = 2300000000000000002L;

    /**
     * Private, so the class cannot be instantiated from outside and serves only as a holder of
     * constants.
     */
    private CostDriverIdConstant() {
    }
}
