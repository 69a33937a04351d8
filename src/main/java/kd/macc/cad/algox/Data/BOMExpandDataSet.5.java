package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.pojo.CostBOMDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Holds the expanded BOM component nodes and the components found under virtual materials, which
 * are keyed by the parent's keycol. The merge steps below replace nodeList with a new filtered
 * list rather than removing items from it in place.
 */
public class BOMExpandDataSet implements Serializable {
    private final static Log logger = LogFactory.getLog(BOMExpandDataSet.class);

    private List<BOMExpandNode> nodeList = new ArrayList<>();

    /**
     * 虚拟件下的BOM组件
     * 其中key是父级的物料keycol，比如适用范围里选择了虚拟件a,则键是a的keycol
     */
    private Map<String, List<CostBOMDyo>> costBomDyoForVirtualMatMap = new HashMap<>(16);

    /**
     * Read by the merge methods through isStdCalcByRoute(). It starts as null, so it must be set
     * before any merge runs.
     */
    private StandCostCalcParam calcParam = null;

    /**
     * 查询关联到的BOM--虚拟件
     */
    private void queryBomVirtualItems(StandCostCalcParam standCostCalcParam,
                                      Map<Long, Tuple<Boolean, Boolean>> bomInfoMap,
                                      Set<Long> bomSettingIds) {
        // First query: BOM settings that are in the given ids and whose keycol is a virtual
        // material. If nothing matches, the method returns and adds nothing.
        QFilter filter = new QFilter("id", "in", bomSettingIds);
        // 虚拟件材料
        filter.and(new QFilter("keycol", "in", standCostCalcParam.getVirtualMaterials()));
        DataSet bomSettingDataSet = QueryServiceHelper.queryDataSet("queryBomVirtualItems",
                "cad_bomsetting",
                "id,keycol,material,bom,considervalidperiod,matcalcprop materialattr," +
                        "case when matcalcprop='C' then '1' else '0' end isoutsource",
                new QFilter[]{filter}, null);

        // BOM适用范围里没有关联虚拟件
        if (bomSettingDataSet.isEmpty()) {
            return;
        }

        QFilter qFilter = new QFilter("id", "in", bomInfoMap.keySet());
        // 虚拟件材料
        qFilter.and(new QFilter("keycol", "in", standCostCalcParam.getVirtualMaterials()));
        // Both ends are inclusive. An entry counts only if entryvaliddate <= calcDate <=
        // entryinvaliddate.
        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.macc.cad.algox.function.bomexpand.buildVirtualMatConstruct",
                "cad_costbom",
                "id bomId,keycol mainkeycol,material mainmaterial,wbs,yieldrate yieldrate,"
                        + "entry.id bomEntryId,entry.entrymaterial.masterid MaterialId,"
                        + "entry.entrymaterial.enableproduct enableproduct,"
                        + "entry.entrymaterial.enableoutsource enableoutsource,"
                        + "entry.entrymaterial.isuseauxpty isuseauxpty,"
                        + "entry.entrymaterial.auxptyentry.isaffectprice isaffectprice,"
                        + "entry.entrymaterial.isenablematerialversion isenablematerialversion,"
                        + "entry.entryversion.id MaterialVer,entry.entryauxproperty.id AuxPropId,"
                        + "entry.entryunit.id unitId,"
                        + "entry.entryqtytype entryqtytype,"
                        + "entry.entryqtynumerator entryqtynumerator,"
                        + "entry.entryqtydenominator entryqtydenominator,"
                        + "entry.entryfixscrap entryfixscrap,"
                        + "entry.entryscraprate entryscraprate,"
                        + "entry.entryvaliddate,entry.entryinvaliddate,entry.entrykeycol keycol,"
                        + "entry.entryconfiguredcode configuredcode,"
                        + "entry.ownertype ownertype",
                new QFilter[]{qFilter, timeFilter}, null);

        // isaffectprice comes from the aux property entries, so one BOM entry can come back as
        // several rows. Here it is turned into 1L/0L so it can be reduced with max below.
        dataSet = dataSet
                .select("bomId,mainmaterial,wbs,mainkeycol,yieldrate,bomEntryId,keycol,MaterialId,"
                        + "enableproduct,enableoutsource,isuseauxpty,"
                        + "isaffectprice,isenablematerialversion,MaterialVer,AuxPropId,unitId,entryqtytype,"
                        + "entryqtynumerator,entryqtydenominator,entryfixscrap,entryscraprate,"
                        + "entry.entryvaliddate,entry.entryinvaliddate,configuredcode,ownertype,"
                        + "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");

        // Grouping by every other field collapses those rows back to one per BOM entry. The max
        // keeps isaffectprice as 1 if any aux entry affects price, e.g. rows 0 and 1 become 1.
        dataSet = dataSet.groupBy(new String[]{"bomId", "mainmaterial", "wbs", "mainkeycol", "yieldrate", "bomEntryId",
                        "keycol", "MaterialId", "enableproduct", "enableoutsource", "isuseauxpty", "isenablematerialversion",
                        "MaterialVer", "AuxPropId", "unitId", "entryqtytype", "entryqtynumerator", "entryqtydenominator",
                        "entryfixscrap", "entryscraprate", "entry.entryvaliddate", "entry.entryinvaliddate", "configuredcode",
                        "ownertype"})
                .maxP("affectprice", "isaffectprice")
                .finish();

        // 关联虚拟件
        dataSet = dataSet.leftJoin(bomSettingDataSet)
                .on("keycol", "keycol")
                .select(dataSet.getRowMeta()
                                .getFieldNames(),
                        new String[]{"id as bomSettingId", "materialattr", "isoutsource"
                        }).finish();

        // 说明经过了BOM选择范围过滤，最终没数据
        if (dataSet.isEmpty()) {
            return;
        }

        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            Long bomId = row.getLong("bomId");

            // Rows whose bomId CadEmptyUtils treats as empty are skipped and produce no component.
            if (CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }

            // Components owned by a supplier or customer are customer-supplied. Their keycol is
            // added to the shared set on the calc param as well as being stored below.
            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                    || "bd_customer".equals(row.getString("ownertype"));

            String mainkeycol = row.getString("mainkeycol");

            CostBOMDyo costBomDyo = createCostBomDyo(row, true, false);

            if (isSupplierCustomerMat) {
                // 客供料
                standCostCalcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }

            // Components are grouped under the parent BOM's keycol and appended. A second call
            // adds the same components again.
            costBomDyoForVirtualMatMap.computeIfAbsent(mainkeycol, p -> new ArrayList<>()).add(costBomDyo);
        }

    }

    /**
     * 查询BOM结构中虚拟件的组件
     *
     * @param matBomIdMap          物料对应的BOM id map
     * @param matInfoDataSet       物料属性数据集
     */
    private void structBomVirtualItems(String srcEntity,
                                       Map<String, Long> matBomIdMap,
                                       DataSet matInfoDataSet,
                                       DataSet matProduceInfoDataSet,
                                       DynamicObject bomRuleSettingObj,
                                       StandCostCalcParam standCostCalcParam) {
        Set<String> virtualMaterials = standCostCalcParam.getVirtualMaterials();
        QFilter qFilter = new QFilter("id", "in", matBomIdMap.values());
        DataSet bomVirtualMatFilterByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(virtualMaterials);

        // Field paths differ by source entity. pdm_mftbom takes createorg as manuorg, goes one
        // masterid deeper, and reads the owner type from entryownertype.
        String matFields = "manuorg,material.masterid mainmaterial,entry.entrymaterial.masterid MaterialId,entry.ownertype ownertype";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "createorg manuorg,material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid MaterialId,entry.entryownertype ownertype";
        }

        QFilter bomRuleFilter = BomRuleSettingStdCalcHelper.getBomRuleFilter(standCostCalcParam.getBomRuleSetting(), srcEntity);

        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));

        // pid, bomSettingId 0L and keycol ' ' are fixed placeholders. They give these rows the
        // same columns that createCostBomDyo reads from the cost BOM query.
        DataSet dataSet = QueryServiceHelper.queryDataSet("structBomVirtualItems",
                srcEntity,
                "id,id bomId,id pid,0L bomSettingId,auxproperty mainauxproperty,configuredcode mainconfiguredcode,"
                        + "wbs,yieldrate,entry.id bomEntryId,entry.entryversion.id MaterialVer,entry.entryauxproperty.id AuxPropId,"
                        + "entry.entryunit.id unitId,"
                        + "entry.entryqtytype entryqtytype,"
                        + "entry.entryqtynumerator entryqtynumerator,"
                        + "entry.entryqtydenominator entryqtydenominator,"
                        + "entry.entryfixscrap entryfixscrap,"
                        + "entry.entryscraprate entryscraprate,"
                        + "entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate,"
                        + "entry.entryconfiguredcode configuredcode,"
                        + "entry.entryconfiguredcode.number configuredcodenumber,"
                        + "' ' keycol,"
                        + matFields,
                new QFilter[]{qFilter, timeFilter, bomRuleFilter}, null);

        // This inner join keeps only BOMs whose header matches a virtual material on material, aux
        // property, configured code and wbs. With no match the method returns early.
        dataSet = dataSet.join(bomVirtualMatFilterByKeyCol, JoinType.INNER)
                .on("mainmaterial", "material")
                .on("mainauxproperty", "auxproperty")
                .on("mainconfiguredcode", "configuredcode")
                .on("wbs", "wbs")
                .select(dataSet.getRowMeta().getFieldNames())
                .finish();

        if (dataSet.isEmpty()) {
            return;
        }

        // Left joins add material and production attributes. Those columns are null for components
        // with no matching material row.
        dataSet = dataSet.join(matInfoDataSet, JoinType.LEFT)
                .on("MaterialId", "material")
                .select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"number", "name", "enableproduct",
                                "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"
                        }).finish();

        dataSet = dataSet.join(matProduceInfoDataSet, JoinType.LEFT)
                .on("MaterialId", "masterid")
                .select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"materialattr", "isoutsource"
                        }).finish();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                    || "bd_customer".equals(row.getString("ownertype"));

            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("mainmaterial"));
            keycolMap.put("auxproperty", row.getLong("mainauxproperty"));
            keycolMap.put("configuredcode", row.get("mainconfiguredcode"));

            // The key is rebuilt from material, aux property and configured code only (wbs is not
            // part of it). Rows whose key is not a virtual material are dropped.
            String mainkeycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();

            if (!virtualMaterials.contains(mainkeycol)) {
                continue;
            }

            CostBOMDyo costBomDyo = createCostBomDyo(row, true, false);

            if (isSupplierCustomerMat) {
                // 客供料
                standCostCalcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }

            costBomDyoForVirtualMatMap.computeIfAbsent(mainkeycol, p -> new ArrayList<>()).add(costBomDyo);
        }
    }

    /**
     * 合并同一个BOM下，相同物料组件的分子和分母
     */
    private void mergeSameMaterialUnderSameBom() {
        // Outside route mode, merging is done per parent BOM and per material plus process entry.
        // The same material at two process entries stays as two nodes.
        Map<Long, List<BOMExpandNode>> nodeListGroupByParentBomId = getNodeList()
                .stream()
                .collect(Collectors.groupingBy(BOMExpandNode::getParentBomId));
        long needMergeBomCount = 0;
        for (Map.Entry<Long, List<BOMExpandNode>> entry : nodeListGroupByParentBomId.entrySet()) {
            List<BOMExpandNode> nodeListWithSameBomId = entry.getValue();

            Map<String, List<BOMExpandNode>> nodeListGroupByMatId = nodeListWithSameBomId.stream().collect(Collectors.groupingBy(item -> item.getMaterial().getEqualsCondition()+item.getProcessEntryId()));
            for (Map.Entry<String, List<BOMExpandNode>> entryNodes : nodeListGroupByMatId.entrySet()) {
                List<BOMExpandNode> bomExpandNodes = entryNodes.getValue();
                if (bomExpandNodes.size() > 1) {
                    // 同一个BOM下重复的物料
                    BigDecimal totalQtyNumerator = BigDecimal.ZERO;
                    BigDecimal totalQtyDenominator = BigDecimal.ONE;
                    BigDecimal stdQty = BigDecimal.ZERO;
                    // Each duplicate becomes numerator/denominator at scale 10, rounding mode 4
                    // (HALF_UP), and the results are summed over a denominator of 1. For example,
                    // 1/3 and 2/4 give 0.3333333333 + 0.5 = 0.8333333333 over 1.
                    for (int index = 0; index < bomExpandNodes.size(); index++) {
                        BOMExpandNode calculationNode = bomExpandNodes.get(index);
                        // Nodes with a null or zero denominator are left out entirely. They are
                        // not summed, not deleted, and their stdQty is not added.
                        if (calculationNode.getQtydenominator() != null && BigDecimal.ZERO.compareTo(calculationNode.getQtydenominator()) != 0) {
                            BigDecimal qty = calculationNode.getQtynumerator().divide(calculationNode.getQtydenominator(), 10,
                                    4);

                            totalQtyNumerator = totalQtyNumerator.add(qty);

                            //第一个用来合并分子和分母，其他删掉
                            if (index != 0) {
                                calculationNode.setDelete(true);
                                // This counts removed duplicate nodes, not BOMs.
                                needMergeBomCount += 1L;
                            }
                            stdQty = stdQty.add(calculationNode.getStdQty());
                        }
                    }

                    // 按路线计算时，不重置其合并后的分子和分母
                    if (!calcParam.isStdCalcByRoute()) {
                        bomExpandNodes.get(0).setQtynumerator(totalQtyNumerator);
                        bomExpandNodes.get(0).setQtydenominator(totalQtyDenominator);
                    }
                    bomExpandNodes.get(0).setStdQty(stdQty);
                }
            }
        }

        // The list is rebuilt only when something was marked deleted.
        if (needMergeBomCount > 0L) {
            this.nodeList = this.nodeList.stream()
                    .filter(item -> !item.isDelete())
                    .collect(Collectors.toList());
        }

        // 日志
        write2Log(String.format(ResManager.loadKDString(
                "合并同一BOM下相同物料组件的分子和分母，一共合并%s个BOM", "BOMExpandDataSet_0",
                "macc-cad-algox", new Object[0]), needMergeBomCount));
        logger.info("合并同一BOM下相同物料组件的分子和分母，一共合并{}个BOM", needMergeBomCount);
    }

    /**
     * 合并同一个BOM下，相同物料组件的分子和分母
     */
    private void mergeSameMaterialUnderSameBomForStruct() {
        // In route mode nothing is deleted; only stdQty is merged, so the work is handed to a
        // separate method.
        if (calcParam.isStdCalcByRoute()) {
            mergeSameMaterialUnderSameBomByRoute();
            return;
        }
        Map<Long, List<BOMExpandNode>> nodeListGroupByParentBomId = getNodeList()
                .stream()
                .collect(Collectors.groupingBy(BOMExpandNode::getParentBomId));
        long needMergeBomCount = 0;
        Map<Long, BigDecimal> bomStdQtyMap = new HashMap<>(16);
        for (Map.Entry<Long, List<BOMExpandNode>> entry : nodeListGroupByParentBomId.entrySet()) {
            List<BOMExpandNode> nodeListWithSameBomId = entry.getValue();

            // Unlike the method above, this groups by material only, so duplicates at different
            // process entries are merged too.
            Map<String, List<BOMExpandNode>> nodeListGroupByMatId = nodeListWithSameBomId.stream().collect(Collectors.groupingBy(item -> item.getMaterial().getEqualsCondition()));
            for (Map.Entry<String, List<BOMExpandNode>> entryNodes : nodeListGroupByMatId.entrySet()) {
                List<BOMExpandNode> bomExpandNodes = entryNodes.getValue();
                if (bomExpandNodes.size() > 1) {
                    // 同一个BOM下重复的物料
                    BigDecimal totalQtyNumerator = BigDecimal.ZERO;
                    BigDecimal totalQtyDenominator = BigDecimal.ONE;
                    BigDecimal stdQty = BigDecimal.ZERO;
                    for (int index = 0; index < bomExpandNodes.size(); index++) {
                        BOMExpandNode calculationNode = bomExpandNodes.get(index);
                        if (calculationNode.getQtydenominator() != null && BigDecimal.ZERO.compareTo(calculationNode.getQtydenominator()) != 0) {
                            BigDecimal qty = calculationNode.getQtynumerator().divide(calculationNode.getQtydenominator(), 10,
                                    4);

                            totalQtyNumerator = totalQtyNumerator.add(qty);

                            //第一个用来合并分子和分母，其他删掉
                            if (index != 0) {
                                calculationNode.setDelete(true);
                                needMergeBomCount += 1L;
                            }
                            stdQty = stdQty.add(calculationNode.getStdQty());
                        }
                    }

                    bomExpandNodes.get(0).setQtynumerator(totalQtyNumerator);
                    bomExpandNodes.get(0).setQtydenominator(totalQtyDenominator);
                    bomExpandNodes.get(0).setStdQty(stdQty);

                    // When the surviving node expands further (non-empty redundBomId), its merged
                    // stdQty is recorded. Lower levels are then scaled by it.
                    long redundBomId = bomExpandNodes.get(0).getRedundBomId();
                    if (!CadEmptyUtils.isEmpty(Long.valueOf(redundBomId))) {
                        bomStdQtyMap.put(redundBomId, stdQty);
                    }
                }
            }
        }

        // Deleted nodes must be removed before the parent map is built below. Otherwise a deleted
        // duplicate could become the node that gets scaled.
        if (needMergeBomCount > 0L) {
            this.nodeList = this.nodeList.stream()
                    .filter(item -> !item.isDelete())
                    .collect(Collectors.toList());
        }

        if (!CadEmptyUtils.isEmpty(bomStdQtyMap)) {
            // Only one node is kept per parentBomId, the last one with a non-empty redundBomId.
            // Other expanding nodes under the same BOM are not scaled.
            Map<Long, BOMExpandNode> map = new HashMap<>(16);
            for (BOMExpandNode bomExpandNode : this.nodeList) {
                long redundBomId = bomExpandNode.getRedundBomId();

                if (CadEmptyUtils.isEmpty(Long.valueOf(redundBomId))) {
                    continue;
                }
                long parentBomId = bomExpandNode.getParentBomId();
                map.put(parentBomId, bomExpandNode);
            }

            for (Map.Entry<Long, BigDecimal> entry : bomStdQtyMap.entrySet()) {
                Long key = entry.getKey();
                BigDecimal value = entry.getValue();
                resetStdQty(map, key, value);
            }
        }

        // 日志
        write2Log(String.format(ResManager.loadKDString(
                "合并同一BOM下相同物料组件的分子和分母，一共合并%s个BOM", "BOMExpandDataSet_0",
                "macc-cad-algox", new Object[0]), needMergeBomCount));
        logger.info("合并同一BOM下相同物料组件的分子和分母，一共合并{}个BOM", needMergeBomCount);
    }

    /**
     * 按路线计算时，合并同一个BOM下相同物料组件的标准用量
     */
    private void mergeSameMaterialUnderSameBomByRoute() {
        // Duplicates are not removed here. The first node's stdQty becomes the sum, and the other
        // nodes keep their own values and stay in the list.
        Map<Long, List<BOMExpandNode>> nodeListGroupByParentBomId = getNodeList()
                .stream()
                .collect(Collectors.groupingBy(BOMExpandNode::getParentBomId));
        long needMergeBomCount = 0;
        Map<Long, BigDecimal> bomStdQtyMap = new HashMap<>(16);
        for (Map.Entry<Long, List<BOMExpandNode>> entry : nodeListGroupByParentBomId.entrySet()) {
            List<BOMExpandNode> nodeListWithSameBomId = entry.getValue();

            Map<String, List<BOMExpandNode>> nodeListGroupByMatId = nodeListWithSameBomId.stream().collect(Collectors.groupingBy(item -> item.getMaterial().getEqualsCondition()));
            for (Map.Entry<String, List<BOMExpandNode>> entryNodes : nodeListGroupByMatId.entrySet()) {
                List<BOMExpandNode> bomExpandNodes = entryNodes.getValue();
                if (bomExpandNodes.size() > 1) {
                    // 同一个BOM下重复的物料
                    BigDecimal stdQty = BigDecimal.ZERO;
                    for (int index = 0; index < bomExpandNodes.size(); index++) {
                        BOMExpandNode calculationNode = bomExpandNodes.get(index);
                        if (calculationNode.getQtydenominator() != null && BigDecimal.ZERO.compareTo(calculationNode.getQtydenominator()) != 0) {
                            stdQty = stdQty.add(calculationNode.getStdQty());
                        }
                    }

                    bomExpandNodes.get(0).setStdQty(stdQty);

                    long redundBomId = bomExpandNodes.get(0).getRedundBomId();
                    if (!CadEmptyUtils.isEmpty(Long.valueOf(redundBomId))) {
                        bomStdQtyMap.put(redundBomId, stdQty);
                    }
                }
            }
        }

        if (!CadEmptyUtils.isEmpty(bomStdQtyMap)) {
            // Every node under a BOM is collected, including leaves. Nodes whose parentBomId is
            // empty are never keys, so a lookup by an empty id finds nothing.
            Map<Long, List<BOMExpandNode>> map = new HashMap<>(16);
            for (BOMExpandNode bomExpandNode : this.nodeList) {
                long parentBomId = bomExpandNode.getParentBomId();
                if (CadEmptyUtils.isEmpty(Long.valueOf(parentBomId))) {
                    continue;
                }
                map.computeIfAbsent(parentBomId, p -> new ArrayList<>()).add(bomExpandNode);
            }

            for (Map.Entry<Long, BigDecimal> entry : bomStdQtyMap.entrySet()) {
                Long key = entry.getKey();
                BigDecimal value = entry.getValue();
                resetStdQtyByRoute(map, key, value);
            }
        }

        // 日志
        write2Log(String.format(ResManager.loadKDString(
                "合并同一BOM下相同物料组件的分子和分母，一共合并%s个BOM", "BOMExpandDataSet_0",
                "macc-cad-algox", new Object[0]), needMergeBomCount));
        logger.info("合并同一BOM下相同物料组件的分子和分母，一共合并{}个BOM", needMergeBomCount);
    }

    // 将上级合并后的标准用量逐级乘到下级BOM的组件上
    private void resetStdQtyByRoute(Map<Long, List<BOMExpandNode>> map, Long key, BigDecimal value) {
        // Every component of BOM key is multiplied by value, then the recursion descends with that
        // component's new stdQty. For example, a merged 3 on the parent and a child stdQty of 2
        // give 6, and the grandchildren are multiplied by 6. The parent/redund chain must not
        // loop, or the recursion never ends.
        List<BOMExpandNode> bomExpandNodes = map.get(key);
        if (CadEmptyUtils.isEmpty(bomExpandNodes)) {
            return;
        }
        for (BOMExpandNode bomExpandNode : bomExpandNodes) {
            bomExpandNode.setStdQty(bomExpandNode.getStdQty().multiply(value));
            resetStdQtyByRoute(map, bomExpandNode.getRedundBomId(), bomExpandNode.getStdQty());
        }
    }

    // 将上级合并后的标准用量逐级乘到下级BOM的组件上
    private void resetStdQty(Map<Long, BOMExpandNode> map, Long key, BigDecimal value) {
        // This follows the single-node chain: key -> node -> node.redundBomId, multiplying as it
        // goes. It stops when no node has that parent id, and it needs an acyclic chain to end.
        BOMExpandNode bomExpandNode = map.get(key);
        if (bomExpandNode == null) {
            return;
        }

        bomExpandNode.setStdQty(bomExpandNode.getStdQty().multiply(value));
        resetStdQty(map, bomExpandNode.getRedundBomId(), bomExpandNode.getStdQty());
    }
}
