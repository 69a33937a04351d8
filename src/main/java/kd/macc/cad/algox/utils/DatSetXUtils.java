/*
 * Copies AlgoX rows into an in-memory DataSet with the given row layout, taking values by column
 * position.
 */
package kd.macc.cad.algox.utils;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class DatSetXUtils {

    /**
     * 把 AlgoX 分组内的行（RowX）按给定的行结构装成内存数据集。第二个参数未使用（调用方传 null）。
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, Object unused, RowMeta rowMeta) {
        DataSetBuilder builder = Algo.create(DatSetXUtils.class.getName()).createDataSetBuilder(rowMeta);
        int count = rowMeta.getFieldCount();
        for (RowX row : rows) {
            Object[] values = new Object[count];
            // Values are taken by index from 0 to fieldCount-1, so each RowX must carry at least
            // that many columns in the same order as rowMeta.
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            builder.append(values);
        }
        return builder.build();
    }
}
