/*
 * Fixed ids of preset check items, two per check: the SCA_ id for standard costing and the ACA_ id
 * for actual costing. createCyclePathCheck chooses between them by app number "aca".
 */
package kd.macc.cad.algox.calc.checker;

/**
 * 预置检查项id（cad_checkitem，见预置数据 preset/cad_checkitem.json），SCA_ 标准成本，ACA_ 实际成本
 */
public class CheckerConstant {

    /** 成本类型被成本更新单引用 */
    public static final Long SCA_COSTTYPEREFCOSTUPDATEBILL_ITME = 1108L;
    public static final Long ACA_COSTTYPEREFCOSTUPDATEBILL_ITME = 1208L;

    /** BOM直接级次码循环（嵌套） */
    public static final Long SCA_DIRECTRANKCODECYCLE_ITME = 1109L;
    public static final Long ACA_DIRECTRANKCODECYCLE_ITME = 1209L;

    /** 标准成本计算记录档案 */
    public static final Long SCA_RECORDCASE_ITME = 1107L;
    public static final Long ACA_RECORDCASE_ITME = 1207L;

    /** 副产品标准成本有效性检查 */
    public static final Long SCA_BYPRODUCTSSTDCOSTINVALI_ITME = 1110L;
    public static final Long ACA_BYPRODUCTSSTDCOSTINVALI_ITME = 1210L;
}
