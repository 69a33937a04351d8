package kd.macc.cad.algox.Data;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.pojo.CostBOMDyo;
import kd.macc.cad.algox.function.BOMExpand;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;

public class BOMExpandDataSet implements Serializable {

    /**
     * Working list of expanded nodes. setCalcMap moves every node into the lookup maps and empties
     * this list, so updateSubItemRelateBOM must run before setCalcMap.
     */
    private List<BOMExpandNode> nodeList = new ArrayList();
    //实际进入计算的物料
    private List<Material> calculateMaterials = new ArrayList<>(10);
    /**
     * Child items of each virtual material, keyed by its keycol. The Struct variant looks it up by
     * the id as a string instead.
     */
    private Map<String, List<CostBOMDyo>> costBomDyoForVirtualMatMap = new HashMap(16);
    private StandCostCalcParam calcParam = null;
    private Map<Long, BOMExpandNode> bomExpandNodeMap = new HashMap<>(16);
    /**
     * Holds one node id per BOM id; a later node with the same BOM id replaces the earlier one.
     */
    private Map<Long, Long> bomIdAndNodeMap = new HashMap<>(16);
    /**
     * Parent BOM id to the ids of its child nodes. Root nodes are grouped under parent id 0.
     */
    private Map<Long, List<Long>> parentBomIdAndNodeMap = new HashMap<>(16);
    /**
     * Material keycol to every node carrying that material, since one material can appear under
     * many parents.
     */
    private Map<String, List<Long>> matKeycolAndNodeMap = new HashMap<>(16);
    private List<CostBOMDyo> costBOMDyoList = new ArrayList(10);
    private List<BOMExpandNode> roots = new ArrayList<BOMExpandNode>();

    /**
     * Reads the valid entries of the BOMs in matBomIdMap and turns each entry into a child
     * CostBOMDyo. Virtual materials are replaced by their own children, with the quantities
     * multiplied through.
     */
    public void structBomItems(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam, DataSet matInfoDataSet,
                               DataSet matProduceInfoDataSet) {
        QFilter calcFilter = new QFilter("id", "in", matBomIdMap.values());
        String matFields = "manuorg,material.masterid mainmaterial,entry.entrymaterial.masterid MaterialId,entry.ownertype ownertype";
        //生产
        if ("pdm_mftbom".equals(srcEntity)) {
            // Manufacturing BOMs name their fields differently. The org comes from createorg, and
            // the material master id is one hop deeper.
            matFields = "createorg manuorg,material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid MaterialId,entry.entryownertype ownertype";
        }
        QFilter bomRuleFilter = BomRuleSettingStdCalcHelper.getBomRuleFilter(standCostCalcParam.getBomRuleSetting(), srcEntity);
        // An entry counts only when the calc date falls inside its validity range, with both ends
        // included.
        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("structBomItems", srcEntity,
                "id,id bomId,id pid,0L bomSettingId,auxproperty mainauxproperty,configuredcode mainconfiguredcode,wbs,yieldrate,entry.id bomEntryId," +
                        "entry.entryversion.id MaterialVer,entry.entryauxproperty.id AuxPropId," +
                        "entry.entryunit.id unitId,entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator," +
                        "entry.entryqtydenominator entryqtydenominator,entry.entryfixscrap entryfixscrap,entry.entryscraprate entryscraprate," +
                        "entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate," +
                        "entry.entryconfiguredcode configuredcode," +
                        "entry.entryconfiguredcode.number configuredcodenumber," +
                        "' ' keycol," + matFields, new QFilter[]{calcFilter, timeFilter, bomRuleFilter}, null);
        // Left joins, so rows whose material has no info still come through with null flags;
        // createCostBomDyo checks for those nulls.
        dataSet = dataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"number", "name", "enableproduct", "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"})
                .finish();
        dataSet = dataSet.join(matProduceInfoDataSet, JoinType.LEFT).on("MaterialId", "masterid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialattr", "isoutsource"})
                .finish();

        int count = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype")) || "bd_customer".equals(row.getString("ownertype"));
            Long bomId = row.getLong("bomId");
            Map<String, Object> mainKeycolMap = new HashMap(16); //主物料特征键
            mainKeycolMap.put("material", row.get("mainmaterial"));
            mainKeycolMap.put("auxproperty", row.getLong("mainauxproperty"));
            mainKeycolMap.put("configuredcode", row.get("mainconfiguredcode"));
            mainKeycolMap.put("wbs", row.get("wbs"));
            String mainKeycol = CalcKeyHelper.getCalcKey(mainKeycolMap, new ArrayList(), true).getKeycol();   //主物料特征键
            Map<String, Object> keycolMap = new HashMap(16);
            keycolMap.put("material", row.get("MaterialId"));
            keycolMap.put("auxproperty", row.getLong("AuxPropId"));
            keycolMap.put("configuredcode", row.get("configuredcode"));
            keycolMap.put("wbs", row.get("wbs"));
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();   //子项物料特征键
            // A virtual child adds no row of its own. Its children are attached straight to this
            // BOM, scaled by the parent@child quantity, which defaults to zero when it has no
            // entry.
            if (standCostCalcParam.getVirtualMaterials().contains(keycol)) {    //含有虚拟件展开
                String parentkey = mainKeycol + "@" + keycol;
                BigDecimal qty = (BigDecimal) standCostCalcParam.getVirtualMaterialQtyMap().getOrDefault(parentkey, BigDecimal.ZERO);
                this.createCostBomDyoForVirtual(keycol, qty, bomId, 0L, standCostCalcParam.getVirtualMaterials(), count);
            } else {
                CostBOMDyo costBomDyo = this.createCostBomDyo(row, true, true);
                // Id 0 with parentId set to the BOM marks this row as a child item, not a BOM
                // header.
                costBomDyo.setId(0L);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(0L);
                // Keycols of items owned by a supplier or customer are collected into the calc
                // param.
                if (isSupplierCustomerMat) {
                    standCostCalcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
                // In cur_sub mode each child keycol is added once to the list of keycols to
                // calculate.
                if ("cur_sub".equals(this.calcParam.getCalcWay())) {
                    if (!this.calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                        this.calcParam.getKeycols().add(costBomDyo.getKeycol());
                    }
                }
            }
            this.transferConfigBomInfo(standCostCalcParam, row);
            count++;
        }
        this.write2Log(String.format(ResManager.loadKDString("获取BOM子项数据%s个。", "BOMExpandDataSet_12", "macc-cad-algox", new Object[0]), count));
    }

    /**
     * Returns null on a null row. BOM quantity fields are copied only for BOM items. When
     * isAddNodeList is set, the result is also kept in costBOMDyoList.
     */
    private CostBOMDyo createCostBomDyo(Row row, Boolean isBomItem, Boolean isAddNodeList) {
        if (row == null) {
            return null;
        }
        CostBOMDyo costBOMDyo = new CostBOMDyo();
        costBOMDyo.setId(row.getLong("bomId"));
        costBOMDyo.setBomSettingId(row.getLong("bomSettingId"));
        costBOMDyo.setMaterial(row.getLong("MaterialId"));
        costBOMDyo.setEnableProduct(row.getBoolean("enableproduct"));
        if (row.getBoolean("isoutsource") != null) {
            costBOMDyo.setOutSource(row.getBoolean("isoutsource"));
        }
        if (row.getBoolean("isenablematerialversion") != null) {
            costBOMDyo.setEnableMatversion(row.getBoolean("isenablematerialversion"));
        }
        if (row.getBoolean("isuseauxpty") != null) {
            costBOMDyo.setUseAuxpty(row.getBoolean("isuseauxpty"));
        }
        // Affect price is forced true whatever the material row holds.
        costBOMDyo.setAffectPrice(Boolean.TRUE);
        costBOMDyo.setMaterialAttr(row.getString("materialattr"));
        costBOMDyo.setMatAuxpty(row.getLong("AuxPropId"));
        if (costBOMDyo.isEnableMatversion()) {
            costBOMDyo.setMatVersion(row.getLong("MaterialVer"));
        }
        costBOMDyo.setConfiguredcode(row.getLong("configuredcode"));
        costBOMDyo.setWbs(row.getLong("wbs"));
        costBOMDyo.setYieldRate(row.getBigDecimal("yieldrate"));
        costBOMDyo.setBaseUnit(row.getLong("unitId"));
        String keycol = row.getString("keycol");
        // 特征键为空时按物料维度生成
        if (CadEmptyUtils.isEmpty(keycol)) {
            keycol = this.getKeyCol(costBOMDyo);
        }
        costBOMDyo.setKeycol(keycol);
        if (isBomItem) {
            costBOMDyo.setBaseUnit(row.getLong("unitId"));
            costBOMDyo.setQtyType(row.getString("entryqtytype"));
            costBOMDyo.setQtyNumerator(row.getBigDecimal("entryqtynumerator"));
            costBOMDyo.setQtyDenominator(row.getBigDecimal("entryqtydenominator"));
            costBOMDyo.setFixScrap(row.getBigDecimal("entryfixscrap"));
            costBOMDyo.setScrapRate(row.getBigDecimal("entryscraprate"));
        }
        if (isAddNodeList) {
            this.costBOMDyoList.add(costBOMDyo);
        }
        return costBOMDyo;
    }

    /**
     * Recurses through nested virtual materials, multiplying the quantity at each level. Example:
     * parent@V1 = 2 and V1@V2 = 3 give a leaf under V2 a numerator of numerator × 6. Only
     * non-virtual leaves are copied, with id 0, into costBOMDyoList under parentid.
     */
    private CostBOMDyo createCostBomDyoForVirtual(String keycol, BigDecimal qty, Long parentid, Long bomSettingId,
                                                  Set<String> allVirtualMaterials, int count) {
        if (CadEmptyUtils.isEmpty(keycol)) {
            return null;
        } else {
            List<CostBOMDyo> costBOMDyoList = this.costBomDyoForVirtualMatMap.get(keycol);
            if (CadEmptyUtils.isEmpty(costBOMDyoList)) {
                return null;
            } else {
                Iterator<CostBOMDyo> iterator = costBOMDyoList.iterator();

                while (iterator.hasNext()) {
                    CostBOMDyo costBOMDyo = iterator.next();
                    String matKeycol = costBOMDyo.getKeycol();
                    // A virtual child with no recorded children is treated as an ordinary leaf and
                    // copied.
                    if (allVirtualMaterials.contains(matKeycol) && !CadEmptyUtils.isEmpty(this.costBomDyoForVirtualMatMap.get(matKeycol))) {
                        String parentkey = keycol + "@" + matKeycol;   //主物料-子项虚拟件物料映射
                        BigDecimal subQty = (BigDecimal) this.calcParam.getVirtualMaterialQtyMap().getOrDefault(parentkey, BigDecimal.ZERO);
                        BigDecimal newQty = qty.multiply(subQty);
                        this.createCostBomDyoForVirtual(matKeycol, newQty, parentid, bomSettingId, allVirtualMaterials, count);
                    } else {
                        CostBOMDyo costBOMDyo1 = costBOMDyo.copy();
                        costBOMDyo1.setId(0L);
                        costBOMDyo1.setParentId(parentid);
                        costBOMDyo1.setBomSettingId(bomSettingId);
                        // The numerator is scaled on the copy, so the cached child in
                        // costBomDyoForVirtualMatMap keeps its original quantity.
                        costBOMDyo1.setQtyNumerator(costBOMDyo1.getQtyNumerator().multiply(qty));
                        count++;
                        this.costBOMDyoList.add(costBOMDyo1);
                    }
                }
                return null;
            }
        }
    }

    /**
     * Same expansion as createCostBomDyoForVirtual, but keyed by id strings, with bomSettingId
     * always set to 0.
     */
    private CostBOMDyo createCostBomDyoForVirtualStruct(String id, BigDecimal qty, Long parentid, Set<String> allVirtualMaterials, int count) {
        if (CadEmptyUtils.isEmpty(id)) {
            return null;
        } else {
            List<CostBOMDyo> costBOMDyoList = this.costBomDyoForVirtualMatMap.get(id);
            if (CadEmptyUtils.isEmpty(costBOMDyoList)) {
                return null;
            } else {
                Iterator<CostBOMDyo> iterator = costBOMDyoList.iterator();

                while (iterator.hasNext()) {
                    CostBOMDyo costBOMDyo = iterator.next();
                    String sid = String.valueOf(costBOMDyo.getId());
                    if (allVirtualMaterials.contains(sid) && !CadEmptyUtils.isEmpty(this.costBomDyoForVirtualMatMap.get(sid))) {
                        String parentkey = id + "@" + sid;
                        BigDecimal subqty = (BigDecimal) this.calcParam.getVirtualMaterialQtyMap().getOrDefault(parentkey, BigDecimal.ZERO);
                        BigDecimal newQty = qty.multiply(subqty);
                        this.createCostBomDyoForVirtualStruct(sid, newQty, parentid, allVirtualMaterials, count);
                    } else {
                        CostBOMDyo costBOMDyo1 = costBOMDyo.copy();
                        costBOMDyo1.setId(0L);
                        costBOMDyo1.setParentId(parentid);
                        costBOMDyo1.setBomSettingId(0L);
                        costBOMDyo1.setQtyNumerator(costBOMDyo1.getQtyNumerator().multiply(qty));
                        count++;
                        this.costBOMDyoList.add(costBOMDyo1);
                    }
                }
                return null;
            }
        }
    }

    private Material toMaterial(CostBOMDyo costBOMDyo, Map<String, String> matDimKeycolMap) {
        Material material = new Material();
        material.setMaterialId(costBOMDyo.getMaterial());
        if (costBOMDyo.isEnableProduct() != null) {
            material.setEnableproduct(costBOMDyo.isEnableProduct());
        }
        if (costBOMDyo.isOutSource() != null) {
            material.setEnableoutsource(costBOMDyo.isOutSource());
        }
        if (costBOMDyo.isEnableMatversion() != null) {
            material.setIsenablematerialversion(costBOMDyo.isEnableMatversion());
        }
        if (costBOMDyo.isUseAuxpty() != null) {
            material.setIsuseauxpty(costBOMDyo.isUseAuxpty());
        }
        material.setAffectPrice(Boolean.TRUE);
        // affectPrice was just set true, so the aux property is taken whenever the material uses
        // aux properties.
        if (material.isIsuseauxpty() && material.isAffectPrice()) {
            material.setMaterialAuxPropId(costBOMDyo.getMatAuxpty()); //物料辅助属性
        }

        if (material.isIsenablematerialversion()) {
            material.setMaterialVer(costBOMDyo.getMatVersion()); //物料版本
        }

        // This runs after the version is copied, so it overrides that version when the calc param
        // turns material versions off.
        if (material.isIsenablematerialversion() && this.calcParam != null && !this.calcParam.isUseMatVersion()) {
            material.setMaterialVer(0L);   //计算参数不使用物料版本时清空版本
        }

        material.setConfiguredcode(costBOMDyo.getConfiguredcode());
        material.setTracknumber(costBOMDyo.getTracknumber());
        material.setProject(costBOMDyo.getProject());
        material.setLot(costBOMDyo.getLot());
        material.setWbs(costBOMDyo.getWbs());

        // The seven dimensions joined by "@" key a cache. Materials with equal dimensions share
        // one keycol, and setKeycol() runs once per combination.
        String key = material.getMaterialId() + "@" + material.getMaterialAuxPropId() + "@" + material.getConfiguredcode() + "@" + material.getTracknumber() + "@" + material.getProject() + "@" + material.getLot() + "@" + material.getWbs();
        if (matDimKeycolMap.containsKey(key)) {
            material.setKeycol(matDimKeycolMap.get(key));
        } else {
            material.setKeycol();
            matDimKeycolMap.put(key, material.getKeycol());
        }
        String materialAttr = costBOMDyo.getMaterialAttr();
        material.setMaterialAttr(materialAttr);
        // Source attribute codes are mapped to one-letter codes. Any other non-empty value is kept
        // as is, and an empty one becomes B.
        if ("10030".equals(materialAttr)) {
            material.setMaterialAttr("A");
        } else if ("10040".equals(materialAttr)) {
            material.setMaterialAttr("B");
        } else if ("10050".equals(materialAttr)) {
            material.setMaterialAttr("C");
        } else if ("10020".equals(materialAttr)) {
            material.setMaterialAttr("D");
        } else if (CadEmptyUtils.isEmpty(material.getMaterialAttr())) {
            material.setMaterialAttr("B");
        }
        return material;
    }

    public List<Material> getCalculateMaterials() {
        return calculateMaterials;
    }

    public void setCalculateMaterials(List<Material> calculateMaterials) {
        this.calculateMaterials = calculateMaterials;
    }


    /**
     * 循环所有未展开的子项，把同物料且存在BOM的节点的bom id作为子项的展开bom id
     */
    public void updateSubItemRelateBOM() {
        // Child nodes that have a parent BOM but no expand BOM yet.
        List<Integer> subMatItemsIndexInNodeList = new ArrayList<>(nodeList.size());   //子项对BOM发生关系的Node节点索引列表
        List<BOMExpandNode> matItemsWithBomId = new ArrayList<>(nodeList.size());   //存在BOM的物料节点列表
        for (int index = 0; index < nodeList.size(); index++) {
            BOMExpandNode bomExpandNode = nodeList.get(index);
            long parentBomId = bomExpandNode.getParentBomId();
            // A parent BOM id of 0 marks a root, so roots never get an expand BOM here.
            if (parentBomId != 0 && bomExpandNode.getExpandBomId() == 0) {
                // 与父节点存在BOM关系的子项，且该子项没有扩展的BOM
                subMatItemsIndexInNodeList.add(index);
            }
            long bomId = bomExpandNode.getBomId();
            if (bomId != 0) {
                matItemsWithBomId.add(bomExpandNode);
            }
        }

        // 按子项物料分组，这样一次遍历就可以把所有的子项扩展的BOMId找出来了
        Map<String, List<BOMExpandNode>> subMatItemIndexMap = Maps.newHashMapWithExpectedSize(subMatItemsIndexInNodeList.size());
        for (int index = 0; index < subMatItemsIndexInNodeList.size(); index++) {
            Integer indexInNodeList = subMatItemsIndexInNodeList.get(index);
            BOMExpandNode bomExpandNode = nodeList.get(indexInNodeList);
            setMatKeycolAndNodeMap(bomExpandNode, subMatItemIndexMap);
        }

        // When several nodes with a BOM share a keycol, the last one in nodeList sets the expand
        // BOM id.
        for (BOMExpandNode matItemWithBomId : matItemsWithBomId) {
            String materialKeycol = matItemWithBomId.getMaterial().getKeycol();
            List<BOMExpandNode> subMatItemList = subMatItemIndexMap.get(materialKeycol);
            if (!CadEmptyUtils.isEmpty(subMatItemList)) {
                for (BOMExpandNode bomExpandNode : subMatItemList) {
                    bomExpandNode.setExpandBomId(matItemWithBomId.getBomId());
                }
            }
        }
        subMatItemsIndexInNodeList.clear();
        subMatItemIndexMap.clear();
        this.write2Log(ResManager.loadKDString("关联所有子项于父项关系", "BOMExpandDataSet_6", "macc-cad-algox", new Object[0]));
    }

    public void setCalcMap() {
        if (CadEmptyUtils.isEmpty(nodeList)) {
            return;
        }
        Iterator<BOMExpandNode> iterator = nodeList.iterator();
        while (iterator.hasNext()) {
            BOMExpandNode bomExpandNode = iterator.next();
            long bomId = bomExpandNode.getBomId();
            bomExpandNodeMap.put(bomExpandNode.getNodeId(), bomExpandNode);
            bomIdAndNodeMap.put(bomId, bomExpandNode.getNodeId());
            matKeycolAndNodeMap.computeIfAbsent(bomExpandNode.getMaterial().getKeycol(), key -> {
                return new ArrayList<>();
            }).add(bomExpandNode.getNodeId());
            parentBomIdAndNodeMap.computeIfAbsent(bomExpandNode.getParentBomId(), key -> {
                return new ArrayList<>();
            }).add(bomExpandNode.getNodeId());
            // Removing through the iterator empties nodeList, so after this call nodes are
            // reachable only through the maps.
            iterator.remove();
        }
    }

    /**
     * 把子项（展开）的物料和子项链接起来，因为可能有两个子项的物料和id都一样，所以列表保存
     */
    private void setMatKeycolAndNodeMap(BOMExpandNode bomExpandNode, Map<String, List<BOMExpandNode>> bomIdKeycolAndNodeMap) {
        String matKey = bomExpandNode.getMaterial().getEqualsCondition();
        bomIdKeycolAndNodeMap.computeIfAbsent(matKey, key -> {
            return new ArrayList<>();
        }).add(bomExpandNode);
    }

    /**
     * 查找节点下面的所有子节点
     *
     * @param parentNode 父节点
     * @return 子节点列表
     */
    public List<BOMExpandNode> findSubNodes(BOMExpandNode parentNode) {
        List<BOMExpandNode> subNodes = new ArrayList<>();
        // 优先从BOM ID中找
        long bomId = parentNode.getBomId() != 0 ? parentNode.getBomId() : parentNode.getExpandBomId();
        if (bomId == 0) {
            return subNodes;
        }
        List<Long> bomExpandNodes = parentBomIdAndNodeMap.get(bomId);
        if (CadEmptyUtils.isEmpty(bomExpandNodes)) {
            return subNodes;
        }
        for (Long nodeId : bomExpandNodes) {
            if (CadEmptyUtils.isEmpty(nodeId) || bomExpandNodeMap.get(nodeId) == null) {
                continue;
            }
            subNodes.add(bomExpandNodeMap.get(nodeId));
        }
        return subNodes;
    }

    /**
     * 查找物料所在节点的根节点
     *
     * @param material 物料
     * @return 根节点列表
     */
    public List<BOMExpandNode> findRoots(Material material) {
        List<BOMExpandNode> nodes = findNodes(material);
        return findRootsByOneNodes(nodes, null);
    }

    /**
     * 根据父bomid查找各节点的根节点
     *
     * @param nodes 节点列表
     * @param path 已经过的父BOM路径，用于判断是否嵌套
     * @return 根节点列表
     */
    private List<BOMExpandNode> findRootsByOneNodes(List<BOMExpandNode> nodes, String path) {
        List<BOMExpandNode> roots = new ArrayList<BOMExpandNode>();
        for (BOMExpandNode root : nodes) {
            List<BOMExpandNode> parentList = findParent(root, path);
            for (BOMExpandNode parentNode : parentList) {
                // Removes duplicates by equals, because different branches can climb to the same
                // root.
                if (!roots.contains(parentNode)) {
                    roots.add(parentNode); // 去重
                }
            }
        }
        return roots;
    }

    /**
     * 查找并处理递归父节点
     *
     * @param node 节点
     * @param path 已经过的父BOM路径
     * @return 根节点列表
     */
    private List<BOMExpandNode> findParent(BOMExpandNode node, String path) {
        List<BOMExpandNode> roots = new ArrayList<BOMExpandNode>();
        // A node with parent BOM id 0 is itself a root.
        if (node.getParentBomId() == 0) {
            roots.add(node);
            return roots;
        } else {
            // path collects the parent BOM ids climbed so far, for example "101@205", so a loop in
            // the BOM structure can be detected.
            if (path == null) {
                path = String.valueOf(node.getParentBomId());
            } else {
                path = path + "@" + node.getParentBomId();
            }
            // 判断是不是递归的
            if (BOMExpand.isNest(path)) {
                return roots;
            }
            BOMExpandNode parentNode = this.findNodeByBOM(node.getParentBomId());
            if (parentNode == null) {
                // A parent BOM that has no root node yields no roots for this branch.
                return new ArrayList<>(10);
            }
            // If the parent's material also appears as a child elsewhere, climbing goes on through
            // those occurrences. That is how one BOM reached from several places leads to several
            // top roots.
            List<BOMExpandNode> subItems = findNodeInSub(parentNode);
            if (subItems.isEmpty()) {
                roots.add(parentNode);
                return roots;
            } else { //是上阶或者层次展开的、同一个bom ID又被其他子项引用，衍生出多个最上级跟节点数据，需要处理
                // 子阶查找父母时，会重复出现父母，需要处理
                return this.findRootsByOneNodes(subItems, path);
            }
        }
    }


    /**
     * 按物料特征键查找节点
     *
     * @param material 物料
     * @return 具有该物料的节点列表
     */
    public List<BOMExpandNode> findNodes(Material material) {
        List<BOMExpandNode> nodes = new ArrayList<>();
        List<Long> bomExpandNodes = matKeycolAndNodeMap.get(material.getKeycol());
        if (CadEmptyUtils.isEmpty(bomExpandNodes)) {
            return nodes;
        }
        for (Long nodeId : bomExpandNodes) {
            if (CadEmptyUtils.isEmpty(nodeId) || bomExpandNodeMap.get(nodeId) == null) {
                continue;
            }
            nodes.add(bomExpandNodeMap.get(nodeId));
        }
        return nodes;
    }

    /**
     * 找出与该节点物料相同且作为子项的其他节点
     *
     * @param findNode 父节点
     * @return 子项节点
     */
    public List<BOMExpandNode> findNodeInSub(BOMExpandNode findNode) {
        List<BOMExpandNode> nodes = new ArrayList<>();
        List<Long> bomExpandNodes = matKeycolAndNodeMap.get(findNode.getMaterial().getKeycol());
        if (CadEmptyUtils.isEmpty(bomExpandNodes)) {
            return nodes;
        }
        for (Long nodeId : bomExpandNodes) {
            BOMExpandNode bomExpandNode = bomExpandNodeMap.get(nodeId);
            // Skips the node itself and root nodes, so only occurrences as a child item are
            // returned.
            if (bomExpandNode != null && !(findNode.equals(bomExpandNode)) && bomExpandNode.getParentBomId() != 0) {
                nodes.add(bomExpandNode);
            }
        }
        return nodes;
    }

    /**
     * Returns the node only if the one stored for this BOM id is a root. Otherwise it returns
     * null, as it does for an unknown BOM id.
     */
    public BOMExpandNode findNodeByBOM(long bomId) {
        //从 bomId 所有节点中找一个最上层节点
        Long nodeId = bomIdAndNodeMap.get(bomId);
        BOMExpandNode bomExpandNode = bomExpandNodeMap.get(nodeId);
        if (bomExpandNode != null && bomExpandNode.getParentBomId() == 0) {
            return bomExpandNode;
        }
        return null;
    }
}
