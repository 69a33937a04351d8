/*
 * Filters one group of rows by profit center, keeping each row whose pfid is null, whose profit
 * center is empty, or whose pfid equals its profit center. Kept rows are copied field by field,
 * using the row metadata given to the constructor. If no row qualifies, the group still yields one
 * row: a copy of its first row with every configured clear field set to null. Output uses the same
 * metadata as the input.
 */
package kd.macc.cad.algox.mfgfee.alloc.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class ProfitCenterFilterFunction extends ReduceGroupFunction {
    private RowMeta rowmeta;
    private Set<String> clearField;

    public ProfitCenterFilterFunction(RowMeta rowmeta, String[] clearField) {
        this.rowmeta = rowmeta;
        this.clearField = new HashSet<>(10);
        this.clearField.addAll(Arrays.asList(clearField));
    }

    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        Row baseRow = null;
        List<Row> sucRows = new ArrayList<>();

        while(iterator.hasNext()) {
            Row row = iterator.next();
            Long profitcenter = row.getLong("profitcenter");
            Long pfid = row.getLong("pfid");
            // A row passes on any of the three conditions; for example, pfid 5 with profit center
            // 7 is dropped, but pfid 5 with an empty profit center is kept.
            if (pfid == null || CadEmptyUtils.isEmpty(profitcenter) || pfid.equals(profitcenter)) {
                sucRows.add(row);
            }

            if (baseRow == null) {
                baseRow = row;
            }
        }

        // Capacity is at least 1, because the fallback branch adds one row.
        List<Object[]> objs = new ArrayList<>(sucRows.size() == 0 ? 1 : sucRows.size());
        Object[] obj;
        int i;
        if (!sucRows.isEmpty()) {
            Iterator<Row> sucRowIterator = sucRows.iterator();

            while(sucRowIterator.hasNext()) {
                Row row = sucRowIterator.next();
                obj = new Object[this.rowmeta.getFieldCount()];

                for(i = 0; i < this.rowmeta.getFieldCount(); ++i) {
                    obj[i] = row.get(i);
                }

                objs.add(obj);
            }
        } else if (baseRow != null) {
            // no row matched: keep the first row with the clear fields emptied
            obj = new Object[this.rowmeta.getFieldCount()];

            for(i = 0; i < this.rowmeta.getFieldCount(); ++i) {
                String fieldName = this.rowmeta.getFieldName(i);
                // Fields are matched by name against the clear set; a row with a.b listed keeps
                // every other field's value.
                obj[i] = this.clearField.contains(fieldName) ? null : baseRow.get(i);
            }

            objs.add(obj);
        }

        return objs.iterator();
    }

    public RowMeta getResultRowMeta() {
        return this.rowmeta;
    }
}
