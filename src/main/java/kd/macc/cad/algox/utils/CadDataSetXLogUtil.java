/*
 * Sends the rows of a DataSet whose named column equals a given value to a DebugInfoMsgHandler,
 * one message per row listing every field in column order.
 */
package kd.macc.cad.algox.utils;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;

public class CadDataSetXLogUtil {

    /**
     * 调试输出：debugColName 非空且数据集有该列时，把 debugColName = debugColVal 的行（在数据集副本上筛选，
     * 不消耗原数据集）以“列=值”的形式交给 handler，标题为 title。
     */
    public static void logDataSet(DataSet ds, String debugColName, String debugColVal, String title,
                                  DebugInfoMsgHandler handler) {
        if (ds == null || handler == null || CadEmptyUtils.isEmpty(debugColName)) {
            return;
        }
        String[] fields = ds.getRowMeta().getFieldNames();
        // The column name is matched case-insensitively, and a column the DataSet lacks ends the
        // call silently.
        if (Arrays.stream(fields).noneMatch(debugColName::equalsIgnoreCase)) {
            return;
        }
        // Values that look numeric are used bare, and anything else is single-quoted, so "12.5"
        // stays 12.5 while "A01" becomes 'A01'.
        String value = debugColVal.matches("-?\\d+(\\.\\d+)?") ? debugColVal : "'" + debugColVal + "'";
        DataSet filtered = ds.copy().filter(debugColName + " = " + value);
        for (Row row : filtered) {
            StringBuilder sb = new StringBuilder();
            for (String field : fields) {
                // Builds a line such as "a=1,b=x", with the comma added only after the first
                // field.
                sb.append(sb.length() == 0 ? "" : ",").append(field).append('=').append(row.get(field));
            }
            handler.addMsg(title, sb.toString());
        }
        // Only the filtered copy is closed here, and the original DataSet stays with the caller.
        filtered.close();
    }
}
