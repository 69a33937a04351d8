// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/** A step of a job's plan; nothing runs until JobSession.commit. */
public interface DataSetX {

    RowMeta getRowMeta();

    GroupbyDataSetX groupBy(String[] fields);

    /** All rows in one group (the function is called once, also for no rows). */
    DataSetX reduceGroup(GroupReduceFunction function);

    DataSetX map(MapFunction function);

    JoinDataSetX leftJoin(DataSetX other);

    DataSetX removeFields(String[] fields);

    void output(Output output);
}
