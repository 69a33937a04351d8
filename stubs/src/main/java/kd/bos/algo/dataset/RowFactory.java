// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;

public class RowFactory {

    private RowFactory() {
    }

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return new MemDataSet.RowImpl(rowMeta, MemDataSet.conform(values, rowMeta));
    }
}
