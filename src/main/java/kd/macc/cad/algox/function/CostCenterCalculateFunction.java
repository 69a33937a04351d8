/*
 * Evaluates one postfix driver formula per reduce group. The group's rows are first folded into
 * per-driver maps keyed by beneficiary. The tokens are then pushed onto a stack and combined
 * through calculate and apply. The single driver-valued result is turned back into rows, each
 * cloned from the first input row that had its key. Row meta and parameters are public fields set
 * by the constructor, and every other map lives only for one reduce call.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Group reduce step that evaluates one complex cost-center driver formula, given in postfix order
 * under the "exp" parameter, for the rows of one cost center (columns costdriver, org, manuorg,
 * costcenter, benefcostcenter, value). An operand is either a cost driver, whose values per
 * beneficiary cost center (and per manufacturing org when "enableMulFactory" is set) are taken
 * from the group's rows, or a plain number. Two driver operands combine per beneficiary: + keeps
 * the beneficiaries of both sides, - those of the left side, * and / those present on both sides.
 * A number applies to every beneficiary of the other side. Division by zero gives 0. The result's
 * rows are emitted in the input row meta with value set to the formula result.
 */
public class CostCenterCalculateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CostCenterCalculateFunction.class);
    /**
     * Any one-character token found in this string is treated as an operator.
     */
    private static final String OPERATOR = "+-*/()";
    /**
     * A digits-only token is a candidate driver id; when no driver with that id exists, it falls
     * through to the numeric check.
     */
    private static final Pattern INTEGER = Pattern.compile("[0-9]+");
    /**
     * Optional minus sign, digits and an optional fraction, e.g. "-2.5"; exponent forms are not
     * matched.
     */
    private static final Pattern NUMERIC = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");

    public RowMeta rowMeta;

    public Map<String, Object> paramMap;

    public CostCenterCalculateFunction(RowMeta rowMeta, Map<String, Object> paramMap) {
        this.rowMeta = rowMeta;
        this.paramMap = paramMap;
    }

    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Expected in postfix order, e.g. the infix formula (A + 2) * B arrives as [A, 2, +, B,
        // *].
        List<String> postfixExp = (List<String>) paramMap.get("exp");
        // Only Boolean.TRUE enables the flag; null or any other value counts as false.
        boolean enableMulFactory = Boolean.TRUE.equals(paramMap.get("enableMulFactory"));
        int driverIdx = rowMeta.getFieldIndex("costdriver");
        int manuOrgIdx = rowMeta.getFieldIndex("manuorg");
        int benefIdx = rowMeta.getFieldIndex("benefcostcenter");
        int valueIdx = rowMeta.getFieldIndex("value");
        int fieldCount = rowMeta.getFieldCount();

        // driver id -> (beneficiary key -> value); the first row of each key is kept as the
        // template of the emitted row.
        Map<Long, Map<String, BigDecimal>> driverValues = new HashMap<>(16);
        Map<String, Object[]> templates = new LinkedHashMap<>(16);
        for (RowX row : rows) {
            Object[] values = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = row.get(i);
            }
            // Beneficiary key, e.g. manuorg 7 and benefcostcenter 42 give "7@42" with the flag on
            // and "42" without it; null or non-numeric ids become 0.
            String key = (enableMulFactory ? toLong(values[manuOrgIdx]) + "@" : "") + toLong(values[benefIdx]);
            // Only the first row per key becomes the template; later rows with the same key only
            // add to the value.
            templates.putIfAbsent(key, values);
            // Rows repeating a driver and key are summed, e.g. 10 and 5 give 15.
            driverValues.computeIfAbsent(toLong(values[driverIdx]), k -> new LinkedHashMap<>(16))
                    .merge(key, toDecimal(values[valueIdx]), BigDecimal::add);
        }

        Stack<Operand> stack = new Stack<>();
        // Caches per token whether an integer is a driver, so the existence query runs at most
        // once per distinct token in a group.
        Map<String, Boolean> isDriver = new HashMap<>(8);
        for (String token : postfixExp) {
            if (token.length() == 1 && OPERATOR.contains(token)) {
                // An operator with fewer than two operands makes the expression invalid, and the
                // whole group emits nothing.
                if (stack.size() < 2) {
                    logger.error("illegal postfix expression: {}", postfixExp);
                    return;
                }
                // The right operand is popped first, so "a b -" computes a - b.
                Operand second = stack.pop();
                Operand first = stack.pop();
                stack.push(calculate(token, first, second));
            } else if (INTEGER.matcher(token).matches() && isDriver.computeIfAbsent(token,
                    t -> driverValues.containsKey(Long.valueOf(t)) || QueryServiceHelper.exists("cad_costdriver", Long.valueOf(t)))) {
                // An integer counts as a driver if this group has rows for it or a cad_costdriver
                // record with that id exists. A driver without rows here pushes an empty map, so
                // it removes every beneficiary under * and / and adds nothing under + and -.
                Map<String, BigDecimal> values = driverValues.get(Long.valueOf(token));
                // Copied so that a stack operand never shares the map held in driverValues.
                stack.push(new Operand(values == null ? new LinkedHashMap<>(0) : new LinkedHashMap<>(values), null));
            } else if (NUMERIC.matcher(token).matches()) {
                stack.push(new Operand(null, new BigDecimal(token)));
            } else {
                logger.error("unknown operand {} in postfix expression: {}", token, postfixExp);
                return;
            }
        }
        // Nothing is emitted when operands are left over or the result is a plain number, because
        // a number has no beneficiary row to write to.
        if (stack.size() != 1 || stack.peek().values == null) {
            return;
        }
        for (Map.Entry<String, BigDecimal> entry : stack.pop().values.entrySet()) {
            // Every result key comes from a driver map built from this group's rows, so a template
            // exists; it is cloned so each emitted row gets its own array.
            Object[] values = templates.get(entry.getKey()).clone();
            values[valueIdx] = entry.getValue();
            collector.collect(new RowX(values));
        }
    }

    /**
     * Combines two operands. Driver with driver: + over the union of beneficiaries (a missing side
     * counts 0), - over the left side's beneficiaries, * and / over the common ones.
     */
    private Operand calculate(String op, Operand first, Operand second) {
        // Two numbers combine into a number, e.g. "2 3 *" gives 6.
        if (first.values == null && second.values == null) {
            return new Operand(null, apply(op, first.number, second.number));
        }
        Map<String, BigDecimal> result = new LinkedHashMap<>(16);
        if (first.values == null || second.values == null) {
            Map<String, BigDecimal> values = first.values == null ? second.values : first.values;
            // The number is applied to each beneficiary with the operand order kept: "2 A -" gives
            // 2 - A[k], while "A 2 -" gives A[k] - 2.
            values.forEach((key, value) -> result.put(key, first.values == null
                    ? apply(op, first.number, value) : apply(op, value, second.number)));
            return new Operand(result, null);
        }
        // Example with A={x:10,y:4} and B={y:1,z:3}: + gives {x:10,y:5,z:3}, - gives {x:10,y:3},
        // and * gives {y:4}.
        first.values.forEach((key, value) -> {
            BigDecimal other = second.values.get(key);
            if (other != null) {
                result.put(key, apply(op, value, other));
            } else if ("+".equals(op) || "-".equals(op)) {
                result.put(key, value);
            }
        });
        if ("+".equals(op)) {
            // Keys present only on the right are added unchanged, after the left side's keys,
            // which keeps the output row order.
            second.values.forEach(result::putIfAbsent);
        }
        return new Operand(result, null);
    }

    private BigDecimal apply(String op, BigDecimal a, BigDecimal b) {
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            default:
                // Division uses MathContext.DECIMAL128 (34 significant digits), so 1/3 returns a
                // rounded value instead of throwing on a non-terminating quotient.
                return b.signum() == 0 ? BigDecimal.ZERO : a.divide(b, MathContext.DECIMAL128);
        }
    }

    private static long toLong(Object value) {
        // Null and non-numeric values map to 0, so rows with a missing org or beneficiary share
        // key part 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other Number types go through toString, so Double 0.1 becomes 0.1 rather than its binary
        // expansion; null and non-numbers become zero.
        return value instanceof Number ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
    }

    /**
     * A driver operand (values per beneficiary key) or a number.
     */
    private static class Operand {
        /**
         * As built by reduce and calculate, exactly one of values and number is non-null.
         */
        private final Map<String, BigDecimal> values;
        private final BigDecimal number;

        Operand(Map<String, BigDecimal> values, BigDecimal number) {
            this.values = values;
            this.number = number;
        }
    }
}
