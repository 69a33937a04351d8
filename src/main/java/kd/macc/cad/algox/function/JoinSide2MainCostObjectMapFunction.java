/*
 * Replaces a row's cost object and material with its main cost object and main material whenever a
 * main cost object id is present, keeping the row layout unchanged.
 */
package kd.macc.cad.algox.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 遍历数据，如果成本对象有取得主要成本对象，修改成本对象和物料为主要成本对象的
 */
public class JoinSide2MainCostObjectMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    @Override
    public RowX map(RowX rowX) {
        Long mainCostObjectId = rowX.getLong(getSourceRowMeta().getFieldIndex("mainCostObjectId"));
        Long mainMaterial = rowX.getLong(getSourceRowMeta().getFieldIndex("mainMaterial"));
        // A null or 0 main cost object leaves the row as it came.
        if (mainCostObjectId == null || mainCostObjectId == 0L) {
            return rowX;
        }
        rowX.set(getSourceRowMeta().getFieldIndex("costobject"), mainCostObjectId);
        rowX.set(getSourceRowMeta().getFieldIndex("material"), mainMaterial);
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Columns are only overwritten, so the output layout equals the input layout.
        return sourceRowMeta;
    }

}
