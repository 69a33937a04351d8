/*
 * Reads each group into a list, builds a lookup from virtual-part key to that part's own cost
 * rows, and passes every row to expand. expand either emits the row unchanged or recursively
 * replaces it with scaled copies of the virtual part's rows. For simulation results the lookup is
 * virtualRowsCache, a per-instance map that is filled lazily by queries and reused across groups
 * and recursion. For track results the lookup is rebuilt from the group's own rows.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.StdCalcEliminateVirtualMatHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 消除虚拟件：结果中子项为虚拟件（物料属性 D）的下阶半成品行（数据类型 4），换成该虚拟件自身的
 * 本阶（2）和下阶半成品（4）成本行，数量和金额乘以虚拟件的用量；输出与输入同一行格式。
 * 卷算结果按 id 分组，虚拟件结果从同一成本类型、任务的主数据结果中读取；
 * 跟踪号结果按 pid 分组，虚拟件取同一结果中路径在该行之下的原始分录。
 */
public class DealStdCalcResultFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final String VIRTUAL_ATTR = "D";
    /**
     * Limits how deeply virtual parts nest; at depth 20 a row is emitted without expansion, which
     * also ends any cycle.
     */
    private static final int MAX_DEPTH = 20;

    private final RowMeta rowMeta;
    private final boolean isTrack;

    /** 卷算结果：虚拟件keycol -> 其成本行（非虚拟件为空列表） */
    private transient Map<String, List<RowX>> virtualRowsCache;

    public DealStdCalcResultFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        // Track mode is chosen by whether the row meta has a pid column.
        this.isTrack = rowMeta.getFieldIndex("pid", false) >= 0;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Rows are materialized because they are read more than once: once to build the lookup and
        // once to expand them.
        List<RowX> rowList = new ArrayList<>(16);
        for (RowX row : rows) {
            rowList.add(row);
        }
        Map<String, List<RowX>> virtualRows = isTrack ? getTrackVirtualRows(rowList) : getSimulationVirtualRows(rowList);
        for (RowX row : rowList) {
            expand(row, isTrack ? str(row, "entrytreepath1") : null, virtualRows, collector, 0);
        }
    }

    /**
     * path：跟踪号结果中该行所在节点的路径（虚拟件展开后为虚拟件的路径），用于查找下级虚拟件
     */
    private void expand(RowX row, String path, Map<String, List<RowX>> virtualRows, Collector collector, int depth) {
        // Key forms: track uses "parentPath#subkeycol", e.g. "100@5#K1"; simulation uses the
        // subkeycol alone.
        String key = isTrack ? path + "#" + str(row, "subkeycol1") : str(row, "subkeycol1");
        // Only datatype 4 rows under the depth limit are looked up. A non-virtual child maps to an
        // empty list or to no entry, and either way the row is emitted unchanged.
        List<RowX> subRows = "4".equals(str(row, "datatype1")) && depth < MAX_DEPTH ? virtualRows.get(key) : null;
        if (CadEmptyUtils.isEmpty(subRows)) {
            collector.collect(row);
            return;
        }
        // The using row's quantity is the multiplier for every row of the virtual part.
        BigDecimal qty = dec(row, "qty1");
        for (RowX subRow : subRows) {
            String dataType = str(subRow, "datatype1");
            // Rows of the virtual part with other data types are dropped.
            if (!"2".equals(dataType) && !"4".equals(dataType)) {
                continue;
            }
            RowX newRow = new RowX(rowMeta.getFieldCount());
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                // Head and entry columns come from the using row; cost columns come from the
                // virtual part's row.
                newRow.set(i, isHeadField(rowMeta.getFieldName(i)) ? row.get(i) : subRow.get(i));
            }
            // Example: a virtual-part row with qty1 2 and stdprice1 10, under a using row with
            // qty1 3, becomes qty1 6 and stdprice1 30.
            newRow.set(rowMeta.getFieldIndex("qty1"), dec(subRow, "qty1").multiply(qty));
            newRow.set(rowMeta.getFieldIndex("stdprice1"), dec(subRow, "stdprice1").multiply(qty));
            if (!isTrack) {
                // Loads the new row's own sub-part into the cache before recursing; the recursion
                // reads the same map object, so the return value is not needed.
                getSimulationVirtualRows(Collections.singletonList(newRow));
            }
            // For track results, the virtual part's own path becomes the parent path that its
            // children's keys are built from.
            expand(newRow, isTrack ? str(subRow, "entrytreepath1") : null, virtualRows, collector, depth + 1);
        }
    }

    /**
     * 跟踪号：按“上级路径#keycol”登记物料属性为 D 的原始分录的成本行
     */
    private Map<String, List<RowX>> getTrackVirtualRows(List<RowX> rowList) {
        Map<String, List<RowX>> virtualRows = new HashMap<>(16);
        for (RowX row : rowList) {
            String path = str(row, "entrytreepath1");
            // Only virtual entries whose path has a parent segment are registered; a root path
            // without '@' has no parent.
            if (!VIRTUAL_ATTR.equals(str(row, "entrymaterialattr1")) || path == null || path.lastIndexOf('@') < 0) {
                continue;
            }
            // Example: path "100@5@9" and keycol K1 give "100@5#K1", which is the key expand
            // builds from the parent's path and subkeycol.
            String key = path.substring(0, path.lastIndexOf('@')) + "#" + str(row, "keycol");
            virtualRows.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return virtualRows;
    }

    /**
     * 卷算结果：查询下阶半成品行子项中的虚拟件结果（同成本类型、任务的主数据）
     */
    private Map<String, List<RowX>> getSimulationVirtualRows(List<RowX> rowList) {
        // The cache is transient, so it is created on first use wherever the function runs.
        if (virtualRowsCache == null) {
            virtualRowsCache = new HashMap<>(16);
        }
        Set<String> keycols = new HashSet<>(16);
        for (RowX row : rowList) {
            String subKeycol = str(row, "subkeycol1");
            // Only subkeycols not yet cached are queried, so each keycol is looked up at most once
            // per instance.
            if ("4".equals(str(row, "datatype1")) && !CadEmptyUtils.isEmpty(subKeycol) && !virtualRowsCache.containsKey(subKeycol)) {
                keycols.add(subKeycol);
            }
        }
        if (keycols.isEmpty()) {
            return virtualRowsCache;
        }
        // Cost type and task come from the result whose id is on the first row; simulation groups
        // are grouped by id, so every row shares it.
        DynamicObject head = QueryServiceHelper.queryOne("cad_calcsimulationresult", "costtype,task",
                new QFilter[]{new QFilter("id", "=", rowList.get(0).get(rowMeta.getFieldIndex("id")))});
        for (String keycol : keycols) {
            // Every queried keycol is first cached with an empty list, so non-virtual or missing
            // parts are remembered as "no expansion" and not queried again.
            virtualRowsCache.put(keycol, new ArrayList<>(0));
        }
        if (head == null) {
            return virtualRowsCache;
        }
        QFilter filter = new QFilter("costtype", "=", head.getLong("costtype"));
        filter.and("task", "=", head.getLong("task"));
        filter.and("ismaindata", "=", true);
        filter.and("materialattr", "=", VIRTUAL_ATTR);
        filter.and("keycol", "in", keycols);
        DataSet dataSet = QueryServiceHelper.queryDataSet("DealStdCalcResultFunction", "cad_calcsimulationresult",
                StdCalcEliminateVirtualMatHelper.getCalcSimulaResultFields(), new QFilter[]{filter}, null);
        try {
            Map<String, Object> keycolResultId = new HashMap<>(16);
            for (Row row : dataSet) {
                String keycol = (String) row.get("keycol");
                Object id = row.get("id");
                // 同一虚拟件有多条结果时只取第一条
                Object firstId = keycolResultId.putIfAbsent(keycol, id);
                // Rows of a later result id for the same keycol are skipped, while all rows of the
                // first id are kept.
                if (firstId != null && !firstId.equals(id)) {
                    continue;
                }
                RowX rowX = new RowX(rowMeta.getFieldCount());
                for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                    // Values are copied by field name from the query row into row-meta order.
                    rowX.set(i, row.get(rowMeta.getFieldName(i)));
                }
                virtualRowsCache.get(keycol).add(rowX);
            }
        } finally {
            // Closed in finally so the dataset is released even if copying throws.
            dataSet.close();
        }
        return virtualRowsCache;
    }

    /** 表头/分录列保留原行：卷算结果的 id、keycol、materialattr，跟踪号另有 pid 和 entry* 列 */
    private boolean isHeadField(String name) {
        // Lowercased so the comparison ignores case.
        String field = name.toLowerCase();
        return "pid".equals(field) || "id".equals(field) || "keycol".equals(field) || "materialattr".equals(field)
                || field.startsWith("entry");
    }

    private String str(RowX row, String field) {
        Object value = row.get(rowMeta.getFieldIndex(field));
        // Null stays null; other values go through String.valueOf, so a numeric data type 4 still
        // equals "4".
        return value == null ? null : String.valueOf(value);
    }

    private BigDecimal dec(RowX row, String field) {
        BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
        return value == null ? BigDecimal.ZERO : value;
    }
}
