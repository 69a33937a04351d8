// Stand-in for the host platform: a sharding hint (column, operator, value). The stand-in's one
// database is not sharded, so a hint keeps nothing.
package kd.bos.xdb.hint;

public class HintCondition {

    public HintCondition(String column, String cp, Object value) {
    }
}
