/*
 * Each reduce call sorts the group's rows and loads the single simulation result named by the
 * first row's id. It discards that result's cost entries, appends one entry per row that has a
 * data type, and saves the result. sortRows and setCostEntry are package-level statics that the
 * track saver also uses, so their ordering and field mapping apply to both outputs.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 消除虚拟件后重写卷算结果（cad_calcsimulationresult）的成本分录：按 id 分组，每行是合并后的一条分录
 * （列名为分录字段名加 1），单价按 金额/数量 以单价精度重算；不输出行
 */
public class SaveStdCalcResultFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /** 成本分录中按原值写回的字段（列名为字段名加 1） */
    static final List<String> SUB_FIELDS = Arrays.asList("resource", "element", "subelement", "submaterial",
            "submatvers", "subauxproperty", "sublot", "subconfiguredcode", "subtracknumber", "subproject", "subkeycol",
            "subkeycolid", "processentryid", "operation", "operationdesc", "workcenter", "workstation", "activity",
            "calcbasis", "resourcetype", "datatype", "pricerule", "priceid", "processseq", "operationno");

    private final RowMeta rowMeta;
    /**
     * Scale used for both the amount and the unit price.
     */
    private final int pricePrecision;

    public SaveStdCalcResultFunction(RowMeta rowMeta, int pricePrecision) {
        this.rowMeta = rowMeta;
        this.pricePrecision = pricePrecision;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<RowX> rowList = sortRows(rows, rowMeta);
        // An empty group has no id, so there is nothing to load.
        if (rowList.isEmpty()) {
            return;
        }
        Object id = rowList.get(0).get(rowMeta.getFieldIndex("id"));
        DynamicObject[] results = BusinessDataServiceHelper.load(new Object[]{id},
                MetadataServiceHelper.getDataEntityType("cad_calcsimulationresult"));
        // When no result with this id exists, the group's rows are dropped.
        if (CadEmptyUtils.isEmpty(results)) {
            return;
        }
        DynamicObjectCollection entries = results[0].getDynamicObjectCollection("entryentity");
        // Entries are replaced entirely, so the group must carry every entry the result should
        // keep.
        entries.clear();
        for (RowX row : rowList) {
            // A row with an empty datatype1 carries only head data and produces no entry.
            if (CadEmptyUtils.isEmpty(row.get(rowMeta.getFieldIndex("datatype1")))) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            // Seq is 1-based in write order, because addNew has already grown the collection.
            entry.set("seq", entries.size());
            setCostEntry(entry, "", row, rowMeta, pricePrecision, SUB_FIELDS);
        }
        // One save per group, covering exactly one result.
        SaveServiceHelper.save(results);
    }

    /**
     * 本阶及下阶行在前、下阶原材料行其后、小计行最后
     */
    static List<RowX> sortRows(Iterable<RowX> rows, RowMeta rowMeta) {
        List<RowX> rowList = new ArrayList<>(16);
        for (RowX row : rows) {
            rowList.add(row);
        }
        int index = rowMeta.getFieldIndex("datatype1");
        rowList.sort(Comparator.comparingInt(row -> {
            String dataType = row.getString(index);
            // Sort ranks: data type 1 gets 2, data type 3 gets 1, and all others, including null,
            // get 0. List.sort is stable, so rows keep their order within a rank.
            return "1".equals(dataType) ? 2 : ("3".equals(dataType) ? 1 : 0);
        }));
        return rowList;
    }

    /**
     * 写一条成本分录：fields 中存在于行格式的字段原值写入，数量、金额、单价按精度写入；字段名为 prefix + 字段名
     */
    static void setCostEntry(DynamicObject entry, String prefix, RowX row, RowMeta rowMeta, int pricePrecision,
                             Collection<String> fields) {
        for (String field : fields) {
            // Field names are given without the "1" suffix that the row columns use; fields
            // missing from the row meta are skipped.
            int index = rowMeta.getFieldIndex(field + "1", false);
            if (index >= 0) {
                entry.set(prefix + field, row.get(index));
            }
        }
        BigDecimal qty = toDecimal(row.getBigDecimal(rowMeta.getFieldIndex("qty1")));
        BigDecimal stdPrice = toDecimal(row.getBigDecimal(rowMeta.getFieldIndex("stdprice1")))
                .setScale(pricePrecision, RoundingMode.HALF_UP);
        // Example at precision 2: qty 3 and amount 10 give 10.00 / 3 = 3.33. With qty 0 the row's
        // own price1 is kept, rounded to the precision.
        BigDecimal price = qty.compareTo(BigDecimal.ZERO) == 0
                ? toDecimal(row.getBigDecimal(rowMeta.getFieldIndex("price1"))).setScale(pricePrecision, RoundingMode.HALF_UP)
                : stdPrice.divide(qty, pricePrecision, RoundingMode.HALF_UP);
        entry.set(prefix + "qty", qty);
        entry.set(prefix + "price", price);
        entry.set(prefix + "stdprice", stdPrice);
    }

    private static BigDecimal toDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
