/*
 * Keeps a row only when its operation, workstation and operation description each match the field
 * of the same name prefixed "pro". Each check applies only when the row's own value is not empty,
 * so an empty value imposes no constraint. The checks run in sequence, and the first mismatch
 * skips the row. The result uses the inherited source row metadata.
 */
package kd.macc.cad.algox.mfgfee.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class InnerProAllocDimFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    
    private static final String PRO_DIM_PRE = "pro";
    
    private static final String OPROPERATION = "oproperation";
    
    private static final String WORKSTATION = "workstation";
    
    private static final String OPRDESCRIPTION = "oprdescription";
    
    /**
     * 输入表行元数据
     */
    private RowMeta rowMeta;

    public InnerProAllocDimFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        for (RowX row : rows) {
            Long oprOperationId = row.getLong(rowMeta.getFieldIndex(OPROPERATION));
            Long workstationId = row.getLong(rowMeta.getFieldIndex(WORKSTATION));
            String oprDescription = row.getString(rowMeta.getFieldIndex(OPRDESCRIPTION));
            if(!CadEmptyUtils.isEmpty(oprOperationId)){
                Long allocOprOperationId = row.getLong(rowMeta.getFieldIndex(PRO_DIM_PRE + OPROPERATION));
                // The comparison uses equals on the row's value, so operation 10 against a null
                // prooproperation drops the row.
                if(!oprOperationId.equals(allocOprOperationId)){
                    continue;
                }
            }
            if(!CadEmptyUtils.isEmpty(workstationId)){
                Long allocWorkstationId = row.getLong(rowMeta.getFieldIndex(PRO_DIM_PRE + WORKSTATION));
                if(!workstationId.equals(allocWorkstationId)){
                    continue;
                }
            }
            if(!CadEmptyUtils.isEmpty(oprDescription)){
                String allocOprDescription = row.getString(rowMeta.getFieldIndex(PRO_DIM_PRE + OPRDESCRIPTION));
                if(!oprDescription.equals(allocOprDescription)){
                    continue;
                }
            }
            // A row reaches here only if every non-empty dimension matched its "pro" counterpart.
            collector.collect(row);
        }
    }
}
