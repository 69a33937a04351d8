/*
 * Closes any number of DataSet objects while skipping nulls, and appends one DataSet's rows to
 * another after matching the second's columns to the first.
 */
package kd.macc.cad.algox.utils;

import kd.bos.algo.DataSet;
import kd.sdk.annotation.SdkDeprecated;

public class DataSetUtils {
    public static void colse(DataSet... dataSets) {
        if (dataSets == null || dataSets.length < 1) {
            return;
        }
        for (int i = 0; i < dataSets.length; i++) {
            DataSet dataSet = dataSets[i];
            // Null entries are skipped, so callers can pass datasets that were never opened.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    public static void colse(DataSet dataSet) {
        if (dataSet == null) {
            return;
        }
        dataSet.close();
    }

    /**
     * 合并数据集
     */
    @SdkDeprecated
    public static DataSet union(DataSet dataSet, DataSet dataSetOther) {
        // Selecting the first set's field names gives the second set the same columns in the same
        // order before the union.
        dataSetOther = dataSetOther.select(dataSet.getRowMeta().getFieldNames());
        dataSet = dataSet.union(dataSetOther);
        return dataSet;
    }
}
