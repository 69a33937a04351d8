/*
 * Recognizes the plan allocation bill entity types by exact, case-sensitive lookup in a fixed set;
 * any other name, null included, gives false.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 计划费用分配. The plan variants of the allocation bills, which carry plan-scheme data.
 */
public class PlanFeeAllocHelper {

    private static final Set<String> PLAN_FEE_BILLS = new HashSet<>(
            Arrays.asList("cad_planbasicalloc", "cad_planauxprodalloc", "cad_plannonprodalloc"));

    public static boolean isPlanFeeBill(String entityType) {
        return PLAN_FEE_BILLS.contains(entityType);
    }
}
