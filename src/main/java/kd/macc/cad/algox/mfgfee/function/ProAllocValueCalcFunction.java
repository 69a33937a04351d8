/*
 * Spreads each row's value across its group in proportion to provalue: reduce sums provalue over
 * the group, then rewrites value as provalue × value ÷ that sum and emits every row, keeping the
 * input row layout.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class ProAllocValueCalcFunction extends GroupReduceFunction {

    /**
     * 这是一个序列化必须的依赖
     */
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;

    public ProAllocValueCalcFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        BigDecimal costobjectAllocValue = BigDecimal.ZERO;//当前成本核算下成本对象当前分配标准的实际金额
        List<RowX> listRow = new ArrayList<>();
        for (RowX row : rows) {
            // Every row's provalue must be non-null or the add fails; rows are kept in a list so
            // the second pass can use the finished total.
            costobjectAllocValue = costobjectAllocValue.add(row.getBigDecimal(rowMeta.getFieldIndex("provalue")));
            listRow.add(row);
        }
        for (RowX row : listRow) {
            BigDecimal provalue = row.getBigDecimal(rowMeta.getFieldIndex("provalue"));
            BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex("value"));
            if (!CadEmptyUtils.isEmpty(costobjectAllocValue)) {
                // Example: provalue 30 and 70 with value 200 give a total of 100, so the rows get
                // 30 × 2 = 60 and 70 × 2 = 140. When CadEmptyUtils counts the total as empty,
                // value is left unchanged and no division happens.
                row.set(rowMeta.getFieldIndex("value"), provalue.multiply(value.divide(costobjectAllocValue, 10, BigDecimal.ROUND_HALF_UP)));
            }
            collector.collect(row);
        }
    }

}
