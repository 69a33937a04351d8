/*
 * Keeps the rows of a group whose allocation dimensions agree with the matching cost-object
 * dimensions. The dimension list comes from paramMap under the key "costCenter@costDriver". The
 * cost center is read from costcenter or benefcostcenter, depending on isCostCenterAlloc. Rows
 * with no list, or with a single-entry list, pass unchanged. Otherwise each listed dimension is
 * compared with the field of the same name prefixed "costobject". The result uses the inherited
 * source row metadata.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class InnerAllocDimFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    
    private static final String COSTOBJECT_DIM_PRE = "costobject";

    /**
     * 输入表行元数据
     */
    private RowMeta rowMeta;

    /**
     * 是否为成本中心分配
     */
    private boolean isCostCenterAlloc;

    /**
     * 是否过滤空维度值
     */
    private boolean filterEmptyDim;

    private Map<String, String> paramMap;
    public InnerAllocDimFunction(RowMeta rowMeta, Map<String, String> param, boolean isCostCenterAlloc, boolean filterEmptyDim){
        this.rowMeta = rowMeta;
        this.paramMap = param;
        this.isCostCenterAlloc = isCostCenterAlloc;
        this.filterEmptyDim = filterEmptyDim;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        for (RowX row : rows) {
            int costCenterIndex;
            if(this.isCostCenterAlloc){
                // The field index is resolved again for every row, from the flag fixed at
                // construction.
                costCenterIndex = rowMeta.getFieldIndex("costcenter");
            }else{
                costCenterIndex = rowMeta.getFieldIndex("benefcostcenter");
            }
            Long costCenter = row.getLong(costCenterIndex);
            Long costDriver = row.getLong(rowMeta.getFieldIndex("costdriver"));
            // Both ids are joined by string concatenation; for example, cost center 100 and driver
            // 200 look up "100@200", and a null id becomes the text "null".
            String allocDim = paramMap.get(costCenter+"@"+costDriver);
            if(CadEmptyUtils.isEmpty(allocDim)){
                collector.collect(row);
                continue;
            }
            String[] split = allocDim.split(",");
            // A list such as "material" with only one entry is never compared; checking starts at
            // two comma-separated entries.
            if(split == null || split.length <= 1){
                collector.collect(row);
                continue;
            }
            boolean isSameAllocDim = true;
            for(String arr: split){
                if(CadEmptyUtils.isEmpty(arr)){
                    continue;
                }
                Object innerBillDim = row.get(rowMeta.getFieldIndex(arr));
                // Unless filterEmptyDim is set, a dimension whose value converts to an empty
                // string is skipped rather than compared.
                if(!filterEmptyDim && CadEmptyUtils.isEmpty(String.valueOf(innerBillDim))){
                    continue;
                }
                Object costObjectDim = row.get(rowMeta.getFieldIndex(COSTOBJECT_DIM_PRE + arr));
                // A null dimension value never rejects the row. A non-null one must equal its
                // costobject counterpart; for example, "material" is compared with
                // "costobjectmaterial", and the first mismatch drops the row.
                if(innerBillDim != null && !innerBillDim.equals(costObjectDim)){
                    isSameAllocDim = false;
                    break;
                }
            }
            if(isSameAllocDim){
                collector.collect(row);
            }
        }

    }

}
