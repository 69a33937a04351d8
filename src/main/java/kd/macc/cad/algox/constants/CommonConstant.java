/*
 * Holds the ids of preset cost drivers as long constants. Most drivers have an SCA id and an ACA
 * id. The five drivers at the end have a single id each. Because the values are long, string
 * concatenation renders them as plain decimal digits: ACTUAL_HOUR_SCA + " as costdriver" becomes
 * "1028146107680647170 as costdriver".
 */
package kd.macc.cad.algox.constants;

/**
 * 预置成本动因ID（cad_costdriver 预置数据，见 preset/cad_costdriver.json）。
 * 值会拼进 DataSet.select 表达式（如 ACTUAL_HOUR_SCA + " as costdriver"），也与 long 直接比较，所以用 long。
 * 取值与 MfgfeeAllocHelper、FormulaUtil 中按动因ID字符串分支的 case 一致：SCA 为标准成本核算（sca）的动因，ACA 为实际成本核算（aca）的动因。
 */
public class CommonConstant {

    /** 完工入库数量 */
    public static final long FINISH_INPUT_SCA = 844089614712364032L;
    /**
     * The SCA id is on the line above and the ACA id is on this line, for the same driver. The
     * same layout holds for every pair down to the actual-hour drivers.
     */
    public static final long FINISH_INPUT_ACA = 844089614712364043L;
    /** 委外完工入库数量 */
    public static final long OUT_FINISH_INPUT_SCA = 844089614712364033L;
    public static final long OUT_FINISH_INPUT_ACA = 844089614712364044L;
    /** 返工完工入库数量 */
    public static final long ISREWORK_FINISH_VALUE_SCA = 1620330732428060672L;
    /**
     * The two ids for rework finish quantity are not alike in form, so neither can be derived from
     * the other; always use the constants.
     */
    public static final long ISREWORK_FINISH_VALUE_ACA = 844090490004888582L;
    /** 联产品完工入库数量 */
    public static final long JOIN_FINISH_INPUT_SCA = 2249495155810073600L;
    public static final long JOIN_FINISH_INPUT_ACA = 2249492240567345152L;
    /** 副产品完工入库数量 */
    public static final long SIDE_FINISH_INPUT_SCA = 2249495530143195136L;
    /**
     * The SCA and ACA ids for by-product quantity are separate constants, just as the
     * joint-product ids above.
     */
    public static final long SIDE_FINISH_INPUT_ACA = 2249492609573822464L;
    /** 计划产量 */
    public static final long PLAN_OUTPUT_SCA = 844089929922698240L;
    public static final long PLAN_OUTPUT_ACA = 844089929922698251L;
    /** 在产品数量 */
    public static final long ON_PRODUCT_SCA = 844090213742861312L;
    public static final long ON_PRODUCT_ACA = 844090213742861323L;
    /** 机器工时 */
    public static final long MACHINE_HOUR_SCA = 1028144987130497024L;
    public static final long MACHINE_HOUR_ACA = 844090490004888577L;
    /** 人工工时 */
    public static final long HUMAN_HOUR_SCA = 1028146107680647168L;
    public static final long HUMAN_HOUR_ACA = 844090490004888578L;
    /** 委外人工工时 */
    public static final long OUT_HUMAN_HOUR_SCA = 1028146107680647169L;
    public static final long OUT_HUMAN_HOUR_ACA = 844090490004888579L;
    /** 实际工时 */
    public static final long ACTUAL_HOUR_SCA = 1028146107680647170L;
    public static final long ACTUAL_HOUR_ACA = 844090490004888580L;
    /** 委外实际工时 */
    public static final long OUT_ACTUAL_HOUR_SCA = 1028146107680647171L;
    /**
     * This is the last paired driver. The assist, rework-assist, end-of-period and equivalent
     * drivers below each have one id and no SCA or ACA counterpart in this class.
     */
    public static final long OUT_ACTUAL_HOUR_ACA = 844090490004888581L;
    /** 辅助生产完工入库数量 */
    public static final long ASSIST_FINISH_INPUT = 844090490004888583L;
    /** 委外辅助生产完工入库数量 */
    public static final long OUT_ASSIST_FINISH_INPUT = 844090490004888584L;
    /** 返工辅助生产完工入库数量 */
    public static final long RE_ASSIST_FINISH_INPUT = 844090490004888585L;
    /** 期末在产品数量 */
    public static final long END_IN_PRODUCE = 844090490004888586L;
    /** 约当产量 */
    public static final long EQUIVALENT = 844090490004888587L;

    /**
     * The private constructor stops instantiation, so the class serves only as a holder of static
     * constants.
     */
    private CommonConstant() {
    }
}
