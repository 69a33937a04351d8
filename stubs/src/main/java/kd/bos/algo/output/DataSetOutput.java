// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

/** The rows written here are read back with JobSession.readDataSet(getId()) after commit. */
public class DataSetOutput implements Output {

    private final String id = "output-" + UUID.randomUUID();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
