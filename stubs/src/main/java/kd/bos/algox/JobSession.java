// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public interface JobSession {

    DataSetX fromInput(Input... inputs);

    /** Runs every output's plan; rows written to a DataSetOutput are kept for readDataSet. */
    void commit(int timeout, TimeUnit unit);

    DataSet readDataSet(String outputId);
}
