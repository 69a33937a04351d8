/*
 * Each pid group is sorted with the shared sort and bucketed by original entry id in first-seen
 * order. The track result is then loaded under a sharding hint for its cost type and calc date.
 * Both the original entry collection and the detail entry collection are cleared and rebuilt in
 * parallel, one pair of entries per bucket, with cost sub-entries written through setCostEntry.
 * The result is saved inside the hint scope.
 */
package kd.macc.cad.algox.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 消除虚拟件后重写跟踪号卷算结果（cad_trackstdcalcresult）：按 pid（结果id）分组，按原始分录 id 重建
 * 原始分录及其成本子分录，并同样重建卷算明细（entryentity/subentryentity）；不输出行
 */
public class SaveTrackStdCalcResultFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /** 卷算明细分录上有的字段（原始分录字段为 orig + 字段名） */
    private static final List<String> ENTRY_FIELDS = Arrays.asList("entrykeycol", "entrykeycolid", "entryismaindata",
            "entrymaterial", "entryauxproperty", "entrymatvers", "entryproject", "entrytracknumber",
            "entryconfiguredcode", "entrylot", "entrybomid", "entryprocessrouteid", "entrytreepath", "entryisleaf",
            "entryrootnode", "entrylevel");

    /** 卷算明细成本子分录上有的字段（数量、单价、金额另写） */
    private static final List<String> SUB_ENTRY_FIELDS = Arrays.asList("calcbasis", "resource", "element",
            "subelement", "subkeycol", "subkeycolid", "submaterial", "submatvers", "subauxproperty", "subproject",
            "subtracknumber", "subconfiguredcode", "sublot", "datatype");

    private final RowMeta rowMeta;
    private final Long costTypeId;
    private final int pricePrecision;
    /**
     * Used only in the sharding hint, together with the cost type.
     */
    private final Date calcDate;

    public SaveTrackStdCalcResultFunction(RowMeta rowMeta, Long costTypeId, int pricePrecision, Date calcDate) {
        this.rowMeta = rowMeta;
        this.costTypeId = costTypeId;
        this.pricePrecision = pricePrecision;
        this.calcDate = calcDate;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> rowList = SaveStdCalcResultFunction.sortRows(rows, rowMeta);
        if (rowList.isEmpty()) {
            return;
        }
        Object pid = rowList.get(0).get(rowMeta.getFieldIndex("pid"));
        int idIndex = rowMeta.getFieldIndex("id");
        // Insertion order follows the sorted rows, and it sets the seq of the rebuilt entries.
        Map<Object, List<RowX>> entryRows = new LinkedHashMap<>(16);
        for (RowX row : rowList) {
            entryRows.computeIfAbsent(row.get(idIndex), k -> new ArrayList<>()).add(row);
        }
        // The hint routes load and save by fcosttypeid and fcalcdate; try-with-resources releases
        // it even on the early return.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut",
                new HintCondition[]{new HintCondition("fcosttypeid", "=", costTypeId),
                    new HintCondition("fcalcdate", "=", calcDate)})) {
            // Only a result whose cost type matches the function's cost type is rewritten.
            DynamicObject[] results = BusinessDataServiceHelper.load(new Object[]{pid},
                    MetadataServiceHelper.getDataEntityType("cad_trackstdcalcresult"));
            if (CadEmptyUtils.isEmpty(results) || results[0].getLong("costtype") != costTypeId) {
                return;
            }
            DynamicObjectCollection origEntries = results[0].getDynamicObjectCollection("origentryentity");
            DynamicObjectCollection entries = results[0].getDynamicObjectCollection("entryentity");
            // Both collections are rebuilt from scratch, so any entry without rows in this group
            // is removed.
            origEntries.clear();
            entries.clear();
            for (List<RowX> oneEntryRows : entryRows.values()) {
                // Every row in a bucket shares the entry id, so entry-level values come from the
                // first row.
                RowX first = oneEntryRows.get(0);
                DynamicObject origEntry = origEntries.addNew();
                origEntry.set("seq", origEntries.size());
                DynamicObject entry = entries.addNew();
                entry.set("seq", entries.size());
                // Keycol and material attribute come from the head columns, not from the entry*
                // columns.
                origEntry.set("origentrykeycol", first.get(rowMeta.getFieldIndex("keycol")));
                origEntry.set("origentrymaterialattr", first.get(rowMeta.getFieldIndex("materialattr")));
                for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                    String name = rowMeta.getFieldName(i).toLowerCase();
                    // Example: column "entrytreepath1" maps to field "entrytreepath", which is
                    // written as origentrytreepath on the original entry.
                    if (!name.startsWith("entry") || !name.endsWith("1")) {
                        continue;
                    }
                    String field = name.substring(0, name.length() - 1);
                    origEntry.set("orig" + field, first.get(i));
                    // Only the entry fields listed in ENTRY_FIELDS are copied to the detail entry;
                    // the rest go only to the original entry.
                    if (ENTRY_FIELDS.contains(field)) {
                        entry.set(field, first.get(i));
                    }
                }
                DynamicObjectCollection origSubEntries = origEntry.getDynamicObjectCollection("origsubentryentity");
                DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
                for (RowX row : oneEntryRows) {
                    // A head-only row still creates the entry pair but adds no cost sub-entry.
                    if (CadEmptyUtils.isEmpty(row.get(rowMeta.getFieldIndex("datatype1")))) {
                        continue;
                    }
                    DynamicObject origSub = origSubEntries.addNew();
                    origSub.set("seq", origSubEntries.size());
                    // The original sub-entry gets the "orig" prefix and the full SUB_FIELDS list.
                    SaveStdCalcResultFunction.setCostEntry(origSub, "orig", row, rowMeta, pricePrecision,
                            SaveStdCalcResultFunction.SUB_FIELDS);
                    DynamicObject sub = subEntries.addNew();
                    sub.set("seq", subEntries.size());
                    // The detail sub-entry has no prefix and a shorter field list, so it has no
                    // price rule, price id, operation or work center fields.
                    SaveStdCalcResultFunction.setCostEntry(sub, "", row, rowMeta, pricePrecision, SUB_ENTRY_FIELDS);
                }
            }
            // Saved inside the try block so the sharding hint still applies.
            SaveServiceHelper.save(results);
        }
    }
}
