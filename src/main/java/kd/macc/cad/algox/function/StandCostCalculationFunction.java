/*
 * Each reduce call receives the rows of one BOM tree and builds a CalculationTree through
 * CalculationTreeInitial. It rolls costs up with StandCostCalculate, then turns the nodes into
 * result objects that are buffered in saveList and saved in batches by flush. The setters must be
 * called before the job runs. standCostCalcParam chooses track or simulation output and supplies
 * task, cost type, date and price maps. processRouteCost supplies route ids, and partBomInTrees
 * adds tree entries for shared sub-trees. Any failure is logged, and the group still emits exactly
 * one row, so downstream counting sees every tree.
 */
package kd.macc.cad.algox.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.Data.CalculationTree;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 按BOM树卷算：每组（一个bomTreeRootId）构建计算树、卷算，并把各节点的卷算结果写入
 * 卷算结果（cad_calcsimulationresult）或跟踪号卷算结果（cad_trackstdcalcresult）。
 * 每棵树输出一行，供结束函数计数。
 */
public class StandCostCalculationFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(StandCostCalculationFunction.class);

    /**
     * Has a single value; reduce writes results only when the output type is ToDB.
     */
    public enum OutputType {
        /** 卷算结果写数据库 */
        ToDB
    }

    /**
     * Null until its setter is called; the error path in reduce checks for null before logging
     * through it.
     */
    private CalcStandCostCalcParam standCostCalcParam = null;
    private ProcessRouteCost processRouteCost = null;
    private OutputType outputType = OutputType.ToDB;
    /** 公共件BOM树根 -> 引用它的BOM树根 */
    private Map<Long, Set<Long>> partBomInTrees = new HashMap<>(16);
    /**
     * Number of buffered results that triggers an intermediate save.
     */
    private int writeToDBBatch = 500;

    /**
     * Transient buffer, recreated for each tree in reduce.
     */
    private transient List<DynamicObject> saveList;

    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    public void setProcessRouteCost(ProcessRouteCost processRouteCost) {
        this.processRouteCost = processRouteCost;
    }

    public void setOutputType(OutputType outputType) {
        this.outputType = outputType;
    }

    public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) {
        // Maps a shared-part tree root to the roots of the trees that reference it. Null is
        // replaced with an empty map so lookups need no null check.
        this.partBomInTrees = partBomInTrees == null ? new HashMap<>(16) : partBomInTrees;
    }

    public void setWriteToDBBatch(int writeToDBBatch) {
        // Zero or negative values fall back to 500.
        this.writeToDBBatch = writeToDBBatch <= 0 ? 500 : writeToDBBatch;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Start time used to report the tree's duration in the log.
        long startTime = TimeServiceHelper.now().getTime();
        // Placeholder row as wide as the node row meta; it is emitted when the tree has no root or
        // the calculation throws.
        RowX outRow = new RowX(getResultRowMeta().getFieldCount());
        try {
            CalculationTreeInitial treeInitial = new CalculationTreeInitial();
            treeInitial.setStandCostCalcParam(standCostCalcParam);
            CalculationTree tree = treeInitial.init(rows);
            if (tree == null || tree.getRoot() == null) {
                logger.info("BOM树没有根节点，不卷算。");
            } else {
                StandCostCalculate calculate = new StandCostCalculate();
                calculate.setStandCostCalcParam(standCostCalcParam);
                calculate.setProcessRouteCost(processRouteCost);
                calculate.setTree(tree);
                calculate.calculate();
                if (outputType == OutputType.ToDB) {
                    // A fresh buffer per tree means objects left by a tree that failed before its
                    // final flush are never saved.
                    saveList = new ArrayList<>(writeToDBBatch);
                    if (standCostCalcParam.isTrackCalc()) {
                        addTrackResult(tree);
                    } else {
                        addSimulationResults(tree);
                    }
                    // Forced flush that saves whatever is left for this tree.
                    flush(true);
                }
                // The emitted row carries the root node's values.
                outRow = new RowX(tree.getRoot().values());
                write2Log(String.format(ResManager.loadKDString("卷算BOM树%1$s，节点%2$s个",
                        "StandCostCalculationFunction_0", "macc-cad-algox"), tree.getRoot().getBomTreeRootId(),
                        tree.getNodeList().size()), startTime);
            }
        } catch (Exception e) {
            // Catches any exception, so one failing tree does not stop the job; results already
            // flushed for this tree stay saved.
            logger.error("BOM树卷算失败", e);
            if (standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
                standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算BOM树",
                        "StandCostCalculationFunction_1", "macc-cad-algox"), e);
            }
        }
        // 每棵树一行
        collector.collect(outRow);
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Same row meta as the values taken from the root node.
        return CalculationNode.getRowMeta();
    }

    /**
     * 非叶子节点（及根）各写一条结果，同一keycol只写一条，其出现的每条路径记为树形分录
     */
    private void addSimulationResults(CalculationTree tree) {
        CalculationNode root = tree.getRoot();
        Map<String, DynamicObject> resultMap = new LinkedHashMap<>(16);
        for (CalculationNode node : tree.getNodeList()) {
            if (node.isLeaf() && node != root) {
                continue;
            }
            String keycol = node.getMaterial().getKeycol();
            DynamicObject result = resultMap.get(keycol);
            if (result == null) {
                // Header fields come from the first node with this keycol in node-list order.
                result = newSimulationResult(node, root);
                resultMap.put(keycol, result);
            }
            addTreeEntry(result, node);
        }
        for (DynamicObject result : resultMap.values()) {
            saveList.add(result);
            // Checked after each add, so a save happens every writeToDBBatch results.
            flush(false);
        }
    }

    private DynamicObject newSimulationResult(CalculationNode node, CalculationNode root) {
        Material material = node.getMaterial();
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
        result.set("task", standCostCalcParam.getTaskId());
        result.set("calcdate", standCostCalcParam.getCalcDate());
        result.set("costtype", standCostCalcParam.getCostTypeId());
        setMaterialFields(result, "", material);
        result.set("keycol", material.getKeycol());
        result.set("keycolid", material.getKeycolId());
        result.set("matvers", material.getMaterialVer());
        result.set("auxproperty", material.getMaterialAuxPropId());
        result.set("materialattr", material.getMaterialAttr());
        // The root id is stored as a string.
        result.set("rootnode", String.valueOf(root.getBomTreeRootId()));
        result.set("treepath", node.getBomTreePath());
        // The current-level flag can only be set on the root's own result.
        result.set("iscalccurlevel", standCostCalcParam.isCalcCurLevel() && node == root);
        result.set("ismaindata", true);
        // Always false for the nodes that reach here, because leaves other than the root are
        // skipped.
        result.set("isleaf", node.isLeaf() && node != root);
        result.set("level", node.getLevel());
        result.set("bom", getBomId(node));
        long routeId = getProcessRouteId(material.getKeycol());
        result.set("processroute", routeId);
        // Empty calculation info is stored as "{}".
        result.set("calcinfotext_tag", CadEmptyUtils.isEmpty(node.getCalcInfoText()) ? "{}" : node.getCalcInfoText());
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        for (CalculationNodeSubElement subElement : node.getSubElementList()) {
            DynamicObject entry = entries.addNew();
            entry.set("seq", entries.size());
            // withPrice is true here, so the price rule and price id are written too.
            setSubElementFields(entry, "", subElement, routeId, true);
            entry.set("resource", subElement.getResourceId());
            entry.set("qty", subElement.getQty());
            entry.set("price", subElement.getPrice());
            entry.set("stdprice", subElement.getCost());
            entry.set("qtyrate", subElement.getQtyRate());
            entry.set("operation", subElement.getOperationId());
            entry.set("operationdesc", subElement.getOperationDesc());
            entry.set("workcenter", subElement.getResWorkCenterId());
            entry.set("workstation", subElement.getWorkStationId());
            entry.set("processentryid", subElement.getProcessEntryId());
            entry.set("activity", subElement.getActivityId());
            entry.set("calcbasis", subElement.getCalcbasis());
            entry.set("resourcetype", subElement.getResourceType());
            // The type is stored as text, e.g. 4 becomes "4", which is the form the virtual-part
            // step compares against.
            entry.set("datatype", String.valueOf(subElement.getType()));
            entry.set("processseq", subElement.getProcessSeq());
            entry.set("operationno", subElement.getOperationNo());
        }
        return result;
    }

    /**
     * 树形分录：本树路径；公共件树的结果再为引用它的每棵树各记一条
     */
    private void addTreeEntry(DynamicObject result, CalculationNode node) {
        String path = node.getBomTreePath();
        // The sub-root is the first path segment, e.g. "100@5@9" gives "100"; a null path falls
        // back to the node's tree root id.
        String subRoot = path == null ? String.valueOf(node.getBomTreeRootId()) : path.split("@")[0];
        addTreeEntry(result, subRoot, path);
        Set<Long> ownerTrees = partBomInTrees.get(node.getBomTreeRootId());
        if (ownerTrees != null) {
            for (Long ownerTree : ownerTrees) {
                // For a shared-part tree there is one more entry per owning tree, e.g. owner 200
                // gives sub-root "200" and path "200@100@5@9".
                addTreeEntry(result, String.valueOf(ownerTree), ownerTree + "@" + path);
            }
        }
    }

    private void addTreeEntry(DynamicObject result, String subRoot, String subTreePath) {
        DynamicObjectCollection treeEntries = result.getDynamicObjectCollection("treeentry");
        DynamicObject treeEntry = treeEntries.addNew();
        treeEntry.set("seq", treeEntries.size());
        treeEntry.set("subcosttype", standCostCalcParam.getCostTypeId());
        treeEntry.set("subroot", subRoot);
        treeEntry.set("subtreepath", subTreePath);
        treeEntry.set("subcalcdate", standCostCalcParam.getCalcDate());
    }

    /**
     * 跟踪号卷算：每棵树一条结果（根物料），每个节点一行原始分录，节点成本项为原始子分录；
     * 卷算明细（entryentity）同样写一份，消除虚拟件后会重写
     */
    private void addTrackResult(CalculationTree tree) {
        CalculationNode root = tree.getRoot();
        Material rootMaterial = root.getMaterial();
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
        result.set("task", standCostCalcParam.getTaskId());
        result.set("calcdate", standCostCalcParam.getCalcDate());
        result.set("costtype", standCostCalcParam.getCostTypeId());
        setMaterialFields(result, "", rootMaterial);
        result.set("matvers", rootMaterial.getMaterialVer());
        result.set("auxproperty", rootMaterial.getMaterialAuxPropId());
        result.set("keycol", rootMaterial.getKeycol());
        result.set("keycolid", rootMaterial.getKeycolId());
        result.set("ismaindata", true);
        DynamicObjectCollection origEntries = result.getDynamicObjectCollection("origentryentity");
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        for (CalculationNode node : tree.getNodeList()) {
            Material material = node.getMaterial();
            long routeId = getProcessRouteId(material.getKeycol());
            // The root is never flagged as a leaf, even in a single-node tree.
            boolean isLeaf = node.isLeaf() && node != root;
            DynamicObject origEntry = origEntries.addNew();
            origEntry.set("seq", origEntries.size());
            setMaterialFields(origEntry, "origentry", material);
            origEntry.set("origentrymatvers", material.getMaterialVer());
            origEntry.set("origentryauxproperty", material.getMaterialAuxPropId());
            origEntry.set("origentrykeycol", material.getKeycol());
            origEntry.set("origentrykeycolid", material.getKeycolId());
            origEntry.set("origentrymaterialattr", material.getMaterialAttr());
            origEntry.set("origentrybomid", getBomId(node));
            origEntry.set("origentryprocessrouteid", routeId);
            origEntry.set("origentryrootnode", String.valueOf(root.getBomTreeRootId()));
            origEntry.set("origentrytreepath", node.getBomTreePath());
            origEntry.set("origentryisleaf", isLeaf);
            origEntry.set("origentryismaindata", true);
            origEntry.set("origentryiscalccurlevel", standCostCalcParam.isCalcCurLevel() && node == root);
            origEntry.set("origentrylevel", node.getLevel());
            // The standard quantity is written only on the original entry.
            origEntry.set("origentrystdqty", node.getStdQty());
            DynamicObject entry = entries.addNew();
            entry.set("seq", entries.size());
            setMaterialFields(entry, "entry", material);
            entry.set("entrymatvers", material.getMaterialVer());
            entry.set("entryauxproperty", material.getMaterialAuxPropId());
            entry.set("entrykeycol", material.getKeycol());
            entry.set("entrykeycolid", material.getKeycolId());
            entry.set("entryismaindata", true);
            entry.set("entrybomid", getBomId(node));
            entry.set("entryprocessrouteid", routeId);
            entry.set("entrytreepath", node.getBomTreePath());
            entry.set("entryisleaf", isLeaf);
            entry.set("entryrootnode", String.valueOf(root.getBomTreeRootId()));
            entry.set("entrylevel", node.getLevel());
            // Each cost item is written twice: an original sub-entry with price info and a detail
            // sub-entry without it.
            DynamicObjectCollection origSubEntries = origEntry.getDynamicObjectCollection("origsubentryentity");
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("subentryentity");
            for (CalculationNodeSubElement subElement : node.getSubElementList()) {
                DynamicObject origSub = origSubEntries.addNew();
                origSub.set("seq", origSubEntries.size());
                setSubElementFields(origSub, "orig", subElement, routeId, true);
                origSub.set("origresource", subElement.getResourceId());
                origSub.set("origqty", subElement.getQty());
                origSub.set("origprice", subElement.getPrice());
                origSub.set("origstdprice", subElement.getCost());
                origSub.set("origoperation", subElement.getOperationId());
                origSub.set("origoperationdesc", subElement.getOperationDesc());
                origSub.set("origworkcenter", subElement.getResWorkCenterId());
                origSub.set("origworkstation", subElement.getWorkStationId());
                origSub.set("origprocessentryid", subElement.getProcessEntryId());
                origSub.set("origactivity", subElement.getActivityId());
                origSub.set("origcalcbasis", subElement.getCalcbasis());
                origSub.set("origresourcetype", subElement.getResourceType());
                origSub.set("origdatatype", String.valueOf(subElement.getType()));
                origSub.set("origprocessseq", subElement.getProcessSeq());
                origSub.set("origoperationno", subElement.getOperationNo());
                DynamicObject sub = subEntries.addNew();
                sub.set("seq", subEntries.size());
                // withPrice is false, so the detail sub-entry gets no price rule or price id.
                setSubElementFields(sub, "", subElement, routeId, false);
                sub.set("resource", subElement.getResourceId());
                sub.set("qty", subElement.getQty());
                sub.set("price", subElement.getPrice());
                sub.set("stdprice", subElement.getCost());
                sub.set("calcbasis", subElement.getCalcbasis());
                sub.set("datatype", String.valueOf(subElement.getType()));
            }
        }
        // One result per tree; the final flush in reduce saves it.
        saveList.add(result);
    }

    /** 物料及其维度：prefix + material/configuredcode/tracknumber/project/lot */
    private static void setMaterialFields(DynamicObject obj, String prefix, Material material) {
        // Example: prefix "origentry" writes origentrymaterial, origentrylot and so on.
        obj.set(prefix + "material", material.getMaterialId());
        obj.set(prefix + "configuredcode", material.getConfiguredcode());
        obj.set(prefix + "tracknumber", material.getTracknumber());
        obj.set(prefix + "project", material.getProject());
        obj.set(prefix + "lot", material.getLot());
    }

    /**
     * 成本项的要素、子要素、子项物料维度及（withPrice 时）取价信息，字段名为 prefix + 名称
     */
    private void setSubElementFields(DynamicObject obj, String prefix, CalculationNodeSubElement subElement, long routeId,
                                     boolean withPrice) {
        obj.set(prefix + "element", subElement.getElement());
        obj.set(prefix + "subelement", subElement.getSubElement());
        Material material = subElement.getMaterial();
        // A cost item without material, such as a resource cost, leaves the sub-material fields
        // unset.
        if (material != null) {
            obj.set(prefix + "submaterial", material.getMaterialId());
            obj.set(prefix + "submatvers", material.getMaterialVer());
            obj.set(prefix + "subauxproperty", material.getMaterialAuxPropId());
            obj.set(prefix + "subconfiguredcode", material.getConfiguredcode());
            obj.set(prefix + "subtracknumber", material.getTracknumber());
            obj.set(prefix + "subproject", material.getProject());
            obj.set(prefix + "sublot", material.getLot());
            obj.set(prefix + "subkeycol", material.getKeycol());
            obj.set(prefix + "subkeycolid", material.getKeycolId());
        }
        if (withPrice) {
            // The returned array holds the rule at index 0 and the price id at index 1.
            long[] priceInfo = getPriceInfo(subElement, routeId);
            obj.set(prefix + "pricerule", priceInfo[0]);
            obj.set(prefix + "priceid", priceInfo[1]);
        }
    }

    /**
     * 成本项所取价格的{取价规则, 价格id}：资源按资源价目（自制 1@工作中心@资源，委外 2@工艺路线@工序@作业@资源），
     * 物料按物料价目；取不到为0
     */
    private long[] getPriceInfo(CalculationNodeSubElement subElement, long routeId) {
        if (subElement.getResourceId() != 0) {
            // Keys are tried in this order: specific work center, work center 0, specific route,
            // then route 0. Example: work center 11 and resource 7 try "1@11@7" before "1@0@7".
            String[] keys = {"1@" + subElement.getResWorkCenterId() + "@" + subElement.getResourceId(),
                "1@0@" + subElement.getResourceId(),
                "2@" + routeId + "@" + subElement.getProcessSeq() + "@" + subElement.getOperationNo() + "@" + subElement.getResourceId(),
                "2@0@" + subElement.getProcessSeq() + "@" + subElement.getOperationNo() + "@" + subElement.getResourceId()};
            // Price lists are scanned in the map's iteration order, and the first list holding any
            // key wins. The rule is looked up under the same list and key, and a missing rule
            // becomes 0.
            for (Map.Entry<Long, Map<String, Long>> priceIds : standCostCalcParam.getResourcePriceIdMap().entrySet()) {
                for (String key : keys) {
                    Long priceId = priceIds.getValue().get(key);
                    if (priceId != null) {
                        Map<String, Long> rules = standCostCalcParam.getResourcePriceRuleMap().get(priceIds.getKey());
                        Long rule = rules == null ? null : rules.get(key);
                        return new long[]{rule == null ? 0L : rule, priceId};
                    }
                }
            }
        } else if (subElement.getMaterial() != null) {
            // A material's price is found by its keycol, with no fallback key.
            String keycol = subElement.getMaterial().getKeycol();
            Long priceId = standCostCalcParam.getMaterialPriceIdMap().get(keycol);
            if (priceId != null) {
                Long rule = standCostCalcParam.getMaterialPriceRuleMap().get(keycol);
                return new long[]{rule == null ? 0L : rule, priceId};
            }
        }
        // When nothing is found, both the rule and the price id are 0.
        return new long[]{0L, 0L};
    }

    private static long getBomId(CalculationNode node) {
        // A zero BOM id falls back to the expand BOM id.
        return node.getBomId() != 0 ? node.getBomId() : node.getExpandBomId();
    }

    private long getProcessRouteId(String keycol) {
        if (processRouteCost == null) {
            return 0L;
        }
        String routeKey = processRouteCost.findProcessRoute(keycol);
        try {
            // The route id is the first segment of the route key, e.g. "123@..." gives 123; a
            // non-numeric segment gives 0.
            return Long.parseLong(routeKey.split("@")[0]);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 达到写库批量或结束时保存
     */
    private void flush(boolean isEnd) {
        // An intermediate call saves only when the buffer has reached the batch size; the final
        // call saves any remainder; an empty buffer never triggers a save.
        if (saveList.isEmpty() || (!isEnd && saveList.size() < writeToDBBatch)) {
            return;
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        // Cleared after saving so the same objects are not saved twice.
        saveList.clear();
    }

    private void write2Log(String desc, long startTime) {
        // The business log is used only for track calculation with a logger present; otherwise the
        // message goes to the system log.
        if (standCostCalcParam != null && standCostCalcParam.getBizLogger() != null && standCostCalcParam.isTrackCalc()) {
            standCostCalcParam.getBizLogger().writeInfoNew(ResManager.loadKDString("卷算（BOM树）",
                    "StandCostCalculationFunction_2", "macc-cad-algox"), desc, startTime, TimeServiceHelper.now().getTime());
        } else {
            logger.info(desc);
        }
    }
}
