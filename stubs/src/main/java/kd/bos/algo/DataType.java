// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    /** Type of a column whose values have no known type (null literal, addNullField). */
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public static DataType createBigDecimalType(int scale) {
        // The scale argument is ignored in this stub: every call returns the one shared
        // BigDecimalType, while the platform's method gives a decimal type that carries the
        // requested scale.
        return BigDecimalType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public boolean isNumber() {
        return Number.class.isAssignableFrom(javaType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && ((DataType) o).javaType == javaType;
    }

    @Override
    public int hashCode() {
        return javaType.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
