// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public abstract class Algo {

    private final String name;

    protected Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name) {
        };
    }

    /** Data sets are plain memory here, so a context has nothing of its own to release. */
    public static AlgoContext newContext() {
        return () -> { };
    }

    /** A data set cached earlier with MemDataSet.cache(ds); an unknown id throws. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return MemDataSet.getCached(cacheId);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(MemDataSet.conform(rows.next(), rowMeta));
        }
        return new MemDataSet(rowMeta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] values) {
                list.add(MemDataSet.conform(values, rowMeta));
                return this;
            }

            @Override
            public DataSetBuilder append(Row row) {
                Object[] values = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                return append(values);
            }

            @Override
            public DataSet build() {
                return new MemDataSet(rowMeta, list);
            }
        };
    }

    @Override
    public String toString() {
        return "Algo(" + name + ")";
    }
}
