// Stand-in for the host platform: the sharding hint scope of a table. The stand-in's one database is
// not sharded, so the scope changes nothing; it only has to be closed.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private ShardingHintContext() {
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
