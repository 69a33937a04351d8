// Stand-in for the host platform: a sharding hint (column, operator, value). The stand-in's one
// database is not sharded, so hints only describe the query.
package kd.bos.xdb.hint;

public class HintCondition {

    private final String column;
    private final String cp;
    private final Object value;

    public HintCondition(String column, String cp, Object value) {
        this.column = column;
        this.cp = cp;
        this.value = value;
    }
}
