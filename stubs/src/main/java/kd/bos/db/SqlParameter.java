// Stand-in for the host platform: a positional SQL parameter (the name and type are not kept; `?` binds in order).
package kd.bos.db;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
