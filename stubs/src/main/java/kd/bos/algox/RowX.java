// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.impl.Expr;

/** A mutable row of a dataflow job, addressed by field index; getters return boxed values. */
public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Long getLong(int index) {
        return Expr.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Expr.toInteger(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Expr.toBigDecimal(values[index]);
    }

    public String getString(int index) {
        return Expr.toStr(values[index]);
    }

    public Boolean getBoolean(int index) {
        return Expr.toBool(values[index]);
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
