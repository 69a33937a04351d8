// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo;

/** Aggregates added to a group-by; each call adds to this object and returns it. */
public interface GroupbyDataSet {

    GroupbyDataSet sum(String expr);

    GroupbyDataSet sum(String expr, String alias);

    GroupbyDataSet max(String expr);


    /** Per group, the value of {@code alias} from the row with the largest {@code field}; when the
     *  input has no field {@code alias}, the largest {@code field} itself under that name. */
    GroupbyDataSet maxP(String field, String alias);

    /** Number of rows per group, in a field named {@code alias}. */
    GroupbyDataSet count(String alias);

    GroupbyDataSet countDistinct(String[] fields, String alias);

    DataSet reduceGroup(ReduceGroupFunction function);

    DataSet finish();
}
