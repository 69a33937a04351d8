/*
 * Joins ids in the set's own iteration order; the (-1) for an empty set keeps the in-clause valid
 * and matching nothing unless some id is -1.
 */
package kd.macc.cad.common.utils;

import java.util.Set;
import java.util.stream.Collectors;

import kd.macc.cad.algox.utils.CadEmptyUtils;

public class CadUtils {

    /**
     * id 集合转成 SQL/过滤表达式里的 in 列表，如 (1,2,3)；空集合得到 (-1)。
     */
    public static String setToSql(Set<Long> ids) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return "(-1)";
        }
        return ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }
}
