/*
 * Rolls standard cost up a BOM calculation tree, from the leaves to the root. calculate() loads
 * the element and sub-element metadata, then computes each child's unit consumption.
 * sumCalculate() then collects purchased (leaf) and self-made (non-leaf) material keycols, loads
 * route costs and outsource and purchase prices into instance maps, and recurses from the root
 * through sumOneNode. Each node's sub-element list is rebuilt from its own price rows (type 2),
 * merged child detail (type 3), carried child rows (type 4) and one summary row (type 1), and
 * by-product deductions are then applied. The parameter object, the route cost helper and the tree
 * must be set before calculate(); the maps are shared state that later steps read.
 */
package kd.macc.cad.algox.function;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.Data.CalculationTree;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.ByJointProductHelper;
import kd.macc.cad.algox.calc.helper.CalcPriceHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Keeps all working state in instance fields. calculate() refills the price maps, the by-product
 * maps and the material defaults each time it runs, so one instance carries the results of its
 * most recent run.
 */
public class StandCostCalculate {

    private static final Log logger = LogFactory.getLog(StandCostCalculate.class);

    /** 常量100 */
    private static final BigDecimal THOUSAND = new BigDecimal(100);

    /**
     * 计算精度
     */
    public static final int CALC_SCALE = 10;

    /** 参数对象 */
    private CalcStandCostCalcParam standCostCalcParam = null;

    /** BOM树对象 */
    private CalculationTree tree = null;

    /**
     * Maps a material keycol to a route key and a route key to its cost rows.
     * prepareProcessRouterCost fills it before the roll-up, and calcMaterialCost reads from it, so
     * it must be set before calculate().
     */
    private ProcessRouteCost processRouteCost = null;

    public ProcessRouteCost getProcessRouteCost(){
        return processRouteCost;
    }

    public void setProcessRouteCost(ProcessRouteCost processRouteCost){
        this.processRouteCost = processRouteCost;
    }

    public CalcStandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    /**
     * Set this first: setTree reads its debug flag right away, and calculate and almost every
     * helper read it, so a null here fails on first use.
     */
    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /** 委外件价格目表 */
    private Map<String, List<DynamicObject>> matKeycolOutPriceMap = new HashMap<>(16);

    /** 外购件价格目表 */
    private Map<String, List<DynamicObject>> matKeycolPurPriceMap = new HashMap<>(16);

    /**
     * Keyed by a joint or by-product keycol that has its own BOM. Holds the cost rows of that
     * product taken from the simulation results; deductCost copies them negatively onto the main
     * product.
     */
    private Map<String, List<CalculationNodeSubElement>> byMatKeycolByProdPriceObjMap = new HashMap<>(16);

    /**
     * Keyed by the main product keycol. Holds one quantity-1 price row per purchase price entry of
     * each of its by-products that are priced from purchase lists; deductCost turns them into
     * negative rows.
     */
    private Map<String, List<CalculationNodeSubElement>> mainMatKeycolByProdPurPriceObjMap = new HashMap<>(16);

    /** 子要素类型Map */
    private Map<Long, String> subElementTypeMap = new HashMap<>(16);

    /** 成本要素Map */
    private Map<Long, DynamicObject> itemMap;

    /** 物料子要素Map */
    private Map<Long, Long[]> materialSubElementMap;

    /**
     * Fallback element used by setSubElement when a material has no default sub-element entry. It
     * is taken from the cost type's default for category 001 and stays 0 when that default has no
     * element id.
     */
    private long commonElement = 0;

    /**
     * Set only together with commonElement in getSubItemList(), so the pair always comes from the
     * same cost type default.
     */
    private long commonSubElement = 0;

    /**
     * 要素子要素Map
     */
    private Map<Long, Long> subElement2ElementMap;

    /** 是否考虑准备阶段 **/
    private Boolean consiPrepareProcessSatge = false;

    /**
     * 设置计算的树
     *
     * @param tree
     */
    public void setTree(CalculationTree tree) {
        // The tree is dumped to the log only in debug mode. The parameter object is read here, so
        // it has to be set before the tree.
        this.tree = tree;
        if (getStandCostCalcParam().isDebug()) {// 调试模式
            logger.info("计算BOM树=======");
            tree.toLog();
        }
    }

    public CalculationTree getTree() {
        return tree;
    }

    /**
     * 计算
     */
    public void calculate() {
        // The two metadata loads come first because the roll-up looks up subElement2ElementMap,
        // subElementTypeMap and itemMap. calcUnitQty must also run before sumCalculate, since
        // every carried and merged child row is multiplied by the child's unit quantity.
        getSubItemList();
        getItemList();
        // 1、计算每个节点的单位耗用量
        calcUnitQty();
        // 2、计算各个BOM节点的成本
        Long startTime = TimeServiceHelper.now().getTime();
        sumCalculate();
        // Timed entries go to the business log only in tracking mode. They do not change any
        // result.
        if (standCostCalcParam.isTrackCalc()) {// 追踪计算
            write2LogNew(ResManager.loadKDString("单个BOM树卷算", "StandCostCalculate_25", "macc-cad-algox",
                    new Object[0]), startTime, TimeServiceHelper.now().getTime(), Boolean.TRUE);
        }
    }

    /**
     * 卷算
     */
    private void sumCalculate() {
        // Both by-product maps are loaded before any node is rolled up, because deductCost reads
        // them for every node, the root included.
        Long startTime = TimeServiceHelper.now().getTime();
        byMatKeycolByProdPriceObjMap = getByMatKeycolByProdPriceObjMap();
        mainMatKeycolByProdPurPriceObjMap = getMatKeycolAndByProdPurPriceObjMap();
        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("获取工艺路线成本", "StandCostCalculate_26", "macc-cad-algox",
                    new Object[0]), startTime, TimeServiceHelper.now().getTime(), Boolean.TRUE);
        }

        // 1.获取叶子节点的物料信息
        CalculationNode root = tree.getRoot();
        // Leaf keycols go to the purchased list and every other keycol goes to the self-made list,
        // while the ids of all nodes go to the set for sub-element defaults. A material that
        // appears at several places is added once per place to the lists but only once to the set.
        List<String> purMaterialKeyCols = new ArrayList<>(10);
        List<String> selfMaterialKeyCols = new ArrayList<>(10);
        Set<Long> materialIds = new HashSet<>(10);
        // 收集外购件、自制件物料keycol及物料id
        getPurMaterialKeyCols(root, purMaterialKeyCols, selfMaterialKeyCols, materialIds);
        // Route costs are loaded for the full self-made list, before customer-supplied and virtual
        // materials are removed from it further down. Every non-leaf node's route therefore has
        // its cost rows.
        prepareProcessRouterCost(selfMaterialKeyCols);

        // Default element and sub-element per material id. setSubElement uses this map for each
        // summary row and for leaves that have no price entry.
        materialSubElementMap = getSubItemList(materialIds, standCostCalcParam.getCostTypeId());
        startTime = TimeServiceHelper.now().getTime();
        // 2.按物料查询取价
        // 2.1 获取外购件的价格
        purMaterialKeyCols.removeAll(standCostCalcParam.getCustomSuppliedMaterials());
        // Customer-supplied materials are removed first, so they never receive a purchase price.
        // The actual keycol map translates each tree keycol into the keycol under which prices are
        // stored for this cost type.
        Map<String, String> actualKeycolMap =
                CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), purMaterialKeyCols);
        // Price-list rows come first. Only the keycols still unpriced afterwards are looked up in
        // the material cost info.
        matKeycolPurPriceMap = getMatKeycolPurPriceMapForDimension(standCostCalcParam, purMaterialKeyCols, actualKeycolMap);

        // 2.2 把没有价目表的部分，按BOM设置取成本信息里的价格
        purMaterialKeyCols.removeAll(matKeycolPurPriceMap.keySet());
        // The priced keys were removed just above, so putAll adds only cost-info entries for
        // keycols that had no price-list rows and never overwrites one.
        matKeycolPurPriceMap.putAll(getMatKeycolPurMatCostInfoForDimension(standCostCalcParam, purMaterialKeyCols,
                standCostCalcParam.getPurMatCostInfoMap(), actualKeycolMap));
        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("获取外购价", "StandCostCalculate_27", "macc-cad-algox",
                    new Object[0]), startTime, TimeServiceHelper.now().getTime(), Boolean.TRUE);
        }

        startTime = TimeServiceHelper.now().getTime();
        // 2.3 获取委外加工件的价格
        // 去除自制件中客供物料和虚拟件
        selfMaterialKeyCols.removeAll(standCostCalcParam.getCustomSuppliedMaterials());
        selfMaterialKeyCols.removeAll(standCostCalcParam.getVirtualMaterials());
        // The actual keycol map is rebuilt for the self-made list and replaces the one used for
        // purchased materials.
        actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), selfMaterialKeyCols);
        matKeycolOutPriceMap = getMatKeycolOutPriceMapForDimension(standCostCalcParam, selfMaterialKeyCols, actualKeycolMap);
        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("获取委外价", "StandCostCalculate_28", "macc-cad-algox",
                    new Object[0]), startTime, TimeServiceHelper.now().getTime(), Boolean.TRUE);
        }

        // 获取是否考虑准备阶段
        consiPrepareProcessSatge = CadBgParamUtils.getCadBgParamForString("consiPrepareProcessSatge", "0").equals("1")
                ? Boolean.TRUE : Boolean.FALSE;
        // consiPrepareProcessSatge is set just above from a business parameter whose default is
        // "0", which means off. It must be known before sumOneNode runs, because calcQty,
        // reCalcCost, isExistPrepareStage and mergeSubItems all branch on it.
        startTime = TimeServiceHelper.now().getTime();
        // 3.计算
        sumOneNode(root);
        if (standCostCalcParam.isTrackCalc()) {
            write2LogNew(ResManager.loadKDString("计算", "StandCostCalculate_29", "macc-cad-algox",
                    new Object[0]), startTime, TimeServiceHelper.now().getTime(), Boolean.TRUE);
        }
        // This call passes no flag, and write2Log writes only when exactly one Boolean is passed,
        // so this line produces no output.
        write2Log(
                String.format(ResManager.loadKDString("计算BOM树%s", "StandCostCalculate_0", "macc-cad-algox",
                    new Object[0]), tree.getRoot().getBomTreeRootId()));
    }

    /**
     * 获取外购和自制的物料keycol
     *
     * @param node
     * @param purMaterials
     *            外购件物料keycol
     * @param selfMaterialKeyCols
     *            自制件物料keycol
     */
    private void getPurMaterialKeyCols(CalculationNode node, List<String> purMaterials, List<String> selfMaterialKeyCols,
                                       Set<Long> materialIds) {
        // The classification runs depth-first and includes the node itself. A tree whose root has
        // no children therefore puts its only material on the purchase list.
        if (node.isLeaf()) {
            purMaterials.add(node.getMaterial().getKeycol());
        } else {
            selfMaterialKeyCols.add(node.getMaterial().getKeycol());
        }
        materialIds.add(node.getMaterial().getMaterialId());
        if (!node.getSubNodes().isEmpty()) {
            for (CalculationNode subNode : node.getSubNodes()) {
                getPurMaterialKeyCols(subNode, purMaterials, selfMaterialKeyCols, materialIds);
            }
        }
    }

    /**
     * 加工一个节点
     *
     * @param node
     */
    private void sumOneNode(CalculationNode node) {
        // A node that is already marked calculated keeps its list untouched. The flag is set only
        // after the summary row and the deductions are in place, so the list is complete by then.
        if (node.isCalculated()) {// 如果这个节点已经卷算过了
            return;
        }

        // 清除这个节点上的成本数据后重新取价
        node.getSubElementList().clear();
        // The list was cleared just before this call, so rows from an earlier roll-up never pile
        // up. calcMaterialCost then adds this node's own type 2 rows: purchase prices, or route,
        // fee and outsource rows.
        calcMaterialCost(node);

        // The children are rolled up first (post-order). Each child's type 1 total and its type 2
        // and type 3 rows therefore exist when this parent reads them.
        if (!node.getSubNodes().isEmpty()) {// 如果有子件
            for (CalculationNode subNode : node.getSubNodes()) {
                sumOneNode(subNode);
            }

            // One merge map per parent gathers every child's type 2 and type 3 rows as type 3
            // rows, scaled by that child's unit quantity. It is appended only after all children
            // have been handled, so equal keys from different children add up.
            Map<String, CalculationNodeSubElement> mergeMap = new HashMap<>();
            for (CalculationNode subNode : node.getSubNodes()) {
                // 合并子成本项
                mergeSubItems(mergeMap, subNode, subNode.getUnitQty());

                // 按各阶直接成本要素归类，构建map结构为子要素类别-->物料map-->该子件的子项list
                Map<String, Map<Material, List<CalculationNodeSubElement>>> directLevelMap = new HashMap<>(16);
                // With prepare-stage handling on and B-stage type 2 rows present, reCalcCost
                // returns a copy with a recomputed total. Otherwise it returns the child itself,
                // which is never changed here.
                CalculationNode calculationNode = reCalcCost(subNode);
                // For a child that has children, only its type 1 total is carried up; for a leaf
                // child, its type 2 price rows are carried. Each carried row becomes type 4 and is
                // tagged with the child's material and process entry. Its quantity is the child's
                // unit quantity, or 1 for a B-stage row when that option is on. Cost is the
                // rounded price × quantity; for example price 2.5 with quantity 3 gives 7.5.
                for (CalculationNodeSubElement subElement : calculationNode.getSubElementList()) {
                    // 非叶子子件取合计，叶子子件取直接成本
                    if ((subElement.getType() == 1) && !subNode.getSubNodes().isEmpty()
                            || ((subElement.getType() == 2) && subNode.getSubNodes().isEmpty())) {
                        CalculationNodeSubElement subElement1 = subElement.copy();
                        // 更新为虚拟数据类
                        subElement1.setProcessEntryId(subNode.getProcessEntryId());
                        subElement1.setMaterial(subNode.getMaterial());
                        subElement1.setType(4);
                        subElement1.setQty(calcQty(subElement.getProcessStage(), subNode.getUnitQty()));
                        subElement1.setPrice(subElement.getPrice().setScale(standCostCalcParam.getPriceprecision(),
                            RoundingMode.HALF_UP));
                        subElement1.setCost(subElement1.getPrice().multiply(subElement1.getQty())
                            .setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));

                        // A carried row whose sub-element has no type in the loaded element
                        // details is dropped and never reaches the parent.
                        if (subElementTypeMap.get(subElement1.getSubElement()) == null) {
                            continue;
                        }
                        // The rows are grouped by sub-element type and then by material. This lets
                        // the fee rows (002) of a child be matched to its material rows (001)
                        // below.
                        directLevelMap
                            .computeIfAbsent(subElementTypeMap.get(subElement1.getSubElement()), p -> new HashMap<>())
                            .computeIfAbsent(subElement1.getMaterial(), p -> new ArrayList<>()).add(subElement1);
                    }
                }

                // 没有002类子要素，直接放入
                if (directLevelMap.get("002") == null) {
                    // 把上一层的各阶直接成本要素放入父件成本数据中
                    for (Map.Entry<String, Map<Material, List<CalculationNodeSubElement>>> directLevel : directLevelMap
                        .entrySet()) {
                        // When the child has no 002 group, every carried row is appended as it is
                        // and the loop moves on to the next child.
                        Map<Material, List<CalculationNodeSubElement>> value = directLevel.getValue();
                        Collection<List<CalculationNodeSubElement>> values = value.values();
                        values.forEach(p -> {
                            node.getSubElementList().addAll(p);
                        });
                    }
                    continue;
                }

                // When a 002 group exists together with a 001 group, the 002 rows are folded into
                // the 001 rows of the same material instead of being appended. A 002 group without
                // any 001 group fails the check below and is appended like any other group.
                for (Map.Entry<String, Map<Material, List<CalculationNodeSubElement>>> directLevel : directLevelMap
                    .entrySet()) {
                    String key = directLevel.getKey();
                    Map<Material, List<CalculationNodeSubElement>> subElementValues = directLevel.getValue();
                    if ("002".equals(key) && directLevelMap.containsKey("001")) {
                        Map<Material, List<CalculationNodeSubElement>> subElementForMatMap = directLevelMap.get("001");
                        Map<Material, List<CalculationNodeSubElement>> subElementForMatFeeMap =
                            directLevelMap.get("002");
                        for (Entry<Material, List<CalculationNodeSubElement>> subElementForMat : subElementForMatMap
                            .entrySet()) {
                            // Only fee rows whose material also has a 001 row are folded in. Fee
                            // rows of other materials are not appended, because the 002 group is
                            // skipped after this loop.
                            Material matKey = subElementForMat.getKey();
                            List<CalculationNodeSubElement> subElementForFeeList = subElementForMatFeeMap.get(matKey);
                            if (subElementForFeeList == null) {
                                continue;
                            }
                            // Fee costs are added to the first 001 row of that material, and its
                            // price is recomputed as cost / qty with half-up rounding. Example: a
                            // 001 row with qty 2 and cost 10 plus a fee of 4 gives cost 14 and
                            // price 7.
                            CalculationNodeSubElement value = subElementForMat.getValue().get(0);
                            for (CalculationNodeSubElement subElementForFee : subElementForFeeList) {
                                value.setCost(value.getCost().add(subElementForFee.getCost()));
                            }
                            BigDecimal qty = value.getQty();
                            // When the quantity is zero the price is left as it was, which avoids
                            // dividing by zero.
                            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                                value.setPrice(
                                    value.getCost().divide(qty, standCostCalcParam.getPriceprecision(), 4));
                            }
                            // Replacing the entry keeps only the first 001 row for that material,
                            // now carrying the added fees.
                            subElementForMatMap.put(matKey, Collections.singletonList(value));
                        }
                        continue;
                    }
                    // 把上一层的各阶直接成本要素放入父件成本数据中
                    Collection<List<CalculationNodeSubElement>> values = subElementValues.values();
                    values.forEach(subElement2 -> {
                        node.getSubElementList().addAll(subElement2);
                    });
                }
            }
            // 放入合并后的子成本项
            node.getSubElementList().addAll(mergeMap.values());
        }

        // A non-leaf total adds only the type 2 and type 4 rows, that is its own price rows and
        // the rows carried up from its children. The type 3 rows break the same child amounts down
        // and are not added again. A leaf total is the sum of its rows' prices, each row being for
        // one unit.
        BigDecimal cost = BigDecimal.ZERO;
        if (!node.isLeaf()) {// 如果是非叶子节点，汇总成本
            for (CalculationNodeSubElement subElement : node.getSubElementList()) {
                if (subElement.getType() == 2 || subElement.getType() == 4) {
                    cost = cost.add(subElement.getCost());
                }
            }
        } else {// 如果是叶子节点，就直接将元数据上的价格放上
            if (node.getSubElementList() == null || node.getSubElementList().size() <= 0) {
                cost = BigDecimal.ZERO;
            } else {
                for (int index = 0; index < node.getSubElementList().size(); index++) {
                    cost = cost.add(node.getSubElementList().get(index).getPrice());
                }
            }
        }

        // Each node gets exactly one type 1 row. Its quantity is 1, so price and cost both equal
        // the total, and it takes the material's default element and sub-element.
        CalculationNodeSubElement sumElement = new CalculationNodeSubElement();
        sumElement.setType(1);
        sumElement.setQty(BigDecimal.ONE);
        sumElement.setPrice(cost);
        sumElement.setCost(cost);
        setSubElement(sumElement, node.getMaterial());
        node.getSubElementList().add(sumElement);
        // The node is marked before the deductions. deductCost rewrites this summary row, so the
        // stored total is net of any by-product deductions.
        node.setCalculated(true);

        deductCost(node.getMaterial().getKeycol(), node.getSubElementList(), standCostCalcParam.getMainAndCoByProductWithOutBomMap());

        // For a main product with joint or by-products but no BOM, the calculation info text
        // records its by-product rate map. When the main product percent map is supplied, it also
        // records this material's main quantity, which defaults to 1.
        if(standCostCalcParam.getMainAndCoByProductWithOutBomMap().containsKey(node.getMaterial().getKeycol())){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cobyProductRate", standCostCalcParam.getMainAndCoByProductWithOutBomMap().get(node.getMaterial().getKeycol()));
            if(standCostCalcParam.getParams().get("mainProductPercentMap") != null){
                Map<String, Object> paramMap =
                        (Map<String, Object>) standCostCalcParam.getParams().get("mainProductPercentMap");
                jsonObject.put("mainProductQty", paramMap.get(node.getMaterial().getKeycol()) == null ? BigDecimal.ONE : paramMap.get(node.getMaterial().getKeycol()));
            }

            node.setCalcInfoText(jsonObject.toString());
        }

        write2Log(String.format(
                ResManager.loadKDString("卷算BOM节点%s", "StandCostCalculate_1", "macc-cad-algox", new Object[0]),
                node.getBomTreePath()));
    }

    /**
     * With prepare-stage handling on, a B-stage row keeps quantity 1 whatever the unit quantity
     * is; every other row uses the unit quantity. Example: with unit quantity 4, a B row gets 1
     * and any other row gets 4.
     */
    private BigDecimal calcQty(String processStage, BigDecimal qty) {
        if (consiPrepareProcessSatge && "B".equals(processStage)) {
            return BigDecimal.ONE;
        }
        return qty;
    }

    /**
     * Rebuilds a child's per-unit total so that B-stage costs are not scaled. B-stage type 2 and
     * type 3 costs are added once, all other type 2 and type 3 costs are multiplied by the unit
     * quantity, and the sum is divided by the unit quantity into the copy's type 1 row. Example:
     * unit qty 4, B cost 8 and other cost 3 give (8 + 12) / 4 = 5.
     */
    private CalculationNode reCalcCost(CalculationNode subNode) {
        // 数量不是1，需要考虑准备阶段重新计算
        BigDecimal unitQty = subNode.getUnitQty();
        BigDecimal cost = BigDecimal.ZERO;
        // With the option off, or with no B-stage type 2 row, the child is returned as it is and
        // its stored total is used.
        if (!consiPrepareProcessSatge) {
            return subNode;
        }
        // 没有准备阶段成本，无需重新计算
        if (!isExistPrepareStage(subNode)) {
            return subNode;
        }
        // Only the copy is rewritten, so the child's own summary row keeps the value from its own
        // roll-up.
        CalculationNode copyNode = subNode.copy();
        for (CalculationNodeSubElement subElement : copyNode.getSubElementList()) {
            if (!(subElement.getType() == 2 || subElement.getType() == 3)) {
                continue;
            }
            if ("B".equals(subElement.getProcessStage())) {
                cost = cost.add(subElement.getCost());
            } else {
                cost = cost.add(subElement.getCost().multiply(unitQty));
            }
        }

        for (CalculationNodeSubElement subElement : copyNode.getSubElementList()) {
            if (subElement.getType() == 1) {
                cost = cost.divide(unitQty, standCostCalcParam.getPriceprecision(), 4);
                subElement.setPrice(cost);
                subElement.setCost(cost);
            }
        }
        return copyNode;
    }

    /**
     * Only type 2 rows are checked. A child whose B-stage costs reach it only as merged type 3
     * rows counts as having no prepare stage.
     */
    private Boolean isExistPrepareStage(CalculationNode subNode) {
        if (subNode == null) {
            return Boolean.FALSE;
        }
        for (CalculationNodeSubElement subElement : subNode.getSubElementList()) {
            if (subElement.getType() != 2) {
                continue;
            }
            if ("B".equals(subElement.getProcessStage())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Adjusts a node's freshly built list for joint and by-products in three independent steps,
     * then recomputes the type 1 total from the type 2 and type 4 rows. The list passed in is the
     * node's own list, so every change lands on the node.
     */
    private void deductCost(String materialKeycol, List<CalculationNodeSubElement> curCalculationNodeSubElement, Map<String, Map<String, BigDecimal>> mainAndCoByProductMap){
        // An empty keycol leaves the list and its total exactly as sumOneNode built them.
        if (CadEmptyUtils.isEmpty(materialKeycol)) {
            return;
        }
        // 联副产品处理：有BOM配置
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithBomMap = standCostCalcParam.getMainAndCoByProductWithBomMap();
        // Step 1 covers by-products that have their own BOM. Each of their rolled-up rows is
        // copied with its quantity scaled by the configured by-product quantity, and the copy is
        // appended with negative quantity and cost.
        if(!CadEmptyUtils.isEmpty(mainAndCoByProductWithBomMap) && mainAndCoByProductWithBomMap.containsKey(materialKeycol)){
            Map<String, BigDecimal> byProductKcMap = mainAndCoByProductWithBomMap.get(materialKeycol);
            for (Entry<String, BigDecimal> byProductKc : byProductKcMap.entrySet()) {
                List<CalculationNodeSubElement> calculationNodeSubElementsForByCoProduct =
                    byMatKeycolByProdPriceObjMap.get(byProductKc.getKey());
                if (CadEmptyUtils.isEmpty(calculationNodeSubElementsForByCoProduct)) {
                    continue;
                }
                BigDecimal qty = byProductKc.getValue();
                for (CalculationNodeSubElement nodeSubElement : calculationNodeSubElementsForByCoProduct) {
                    CalculationNodeSubElement tmp = nodeSubElement.copy();
                    // The cost comes from price × scaled quantity, not from the stored cost, and
                    // the copy keeps its data type, so only type 2 and type 4 copies lower the
                    // total. Example: qty 2, price 3 and by-product qty 0.5 give qty −1 and cost
                    // −3.
                    BigDecimal newQty = tmp.getQty().multiply(qty).setScale(standCostCalcParam.getPriceprecision(), 4);
                    BigDecimal newCost = tmp.getPrice().multiply(newQty).setScale(standCostCalcParam.getPriceprecision(), 4);
                    tmp.setQty(BigDecimal.ZERO.subtract(newQty));
                    tmp.setCost(BigDecimal.ZERO.subtract(newCost));
                    curCalculationNodeSubElement.add(tmp);
                }
            }
        }

        // Step 2 covers by-products priced from purchase lists. Each stored row's cost (for qty 1)
        // is used as the price, multiplied by the by-product quantity for this main product, and
        // appended negated. Example: price 6 with qty 0.25 gives qty −0.25 and cost −1.5.
        if(mainMatKeycolByProdPurPriceObjMap.containsKey(materialKeycol)){
            List<CalculationNodeSubElement> calculationNodeSubElements =
                    mainMatKeycolByProdPurPriceObjMap.get(materialKeycol);
            Map<String, Map<String, BigDecimal>> byProductsMainMatMap =
                    standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
            Map<String, BigDecimal> byProductInfo = byProductsMainMatMap.get(materialKeycol);
            for (CalculationNodeSubElement nodeSubElement : calculationNodeSubElements) {
                String keycol = nodeSubElement.getMaterial().getKeycol();
                BigDecimal qty = byProductInfo.get(keycol);
                BigDecimal price = nodeSubElement.getCost();
                BigDecimal cost = price.multiply(qty).setScale(standCostCalcParam.getPriceprecision(), 4);
                CalculationNodeSubElement tmp = nodeSubElement.copy();
                tmp.setQty(BigDecimal.ZERO.subtract(qty));
                tmp.setPrice(price);
                tmp.setCost(BigDecimal.ZERO.subtract(cost));

                // The lowest process entry linking the main product and this by-product is
                // attached when one is found, so the deduction sits on that process.
                Long processEntryId = ByJointProductHelper.getMinProcessEntryId(
                        standCostCalcParam.getMaterialProcessInfoMap(), materialKeycol, keycol);
                if(!CadEmptyUtils.isEmpty(processEntryId)){
                    tmp.setProcessEntryId(processEntryId);
                }
                curCalculationNodeSubElement.add(tmp);
            }
        }

        // 若物料有联副产品
        if(!CadEmptyUtils.isEmpty(mainAndCoByProductMap) && mainAndCoByProductMap.containsKey(materialKeycol)){
            // Step 3 covers joint and by-products without a BOM. With route-based calculation,
            // only rows on the process entries the by-products share are scaled, through
            // clacMainNodeSubelement. Otherwise every row is scaled.
            if(standCostCalcParam.isStdCalcByRoute()){
                Map<String, BigDecimal> coByProductWithOutBomMap = mainAndCoByProductMap.get(materialKeycol);

                // 按涉及的工序数量归类各联副产品的工序
                Map<Integer, Map<String, List<Long>>> coByKeyColProcEntryIdMap = new HashMap<>(16);
                // By-products are grouped by how many process entries link them to the main
                // product; the number of entries is the group key.
                for (Entry<String, BigDecimal> entry : coByProductWithOutBomMap.entrySet()) {
                    String coByProductKeycol = entry.getKey();
                    List<Long> processEntryIds =
                            ByJointProductHelper.getProcessEntryIds(standCostCalcParam.getMaterialProcessInfoMap(),
                                    materialKeycol, coByProductKeycol);
                    coByKeyColProcEntryIdMap.computeIfAbsent(processEntryIds.size(),
                            p -> new HashMap<>()).put(coByProductKeycol, processEntryIds);
                }

                // qtyRate is the main product's share and first scales the rows on the shared
                // entries; the recursion then renormalises it for the later groups.
                BigDecimal qtyRate = (BigDecimal) standCostCalcParam.getMainProductMap().get(materialKeycol);
                clacMainNodeSubelement(qtyRate, coByKeyColProcEntryIdMap, curCalculationNodeSubElement,
                        coByProductWithOutBomMap, standCostCalcParam.getPriceprecision());
            }else{
                // Every row, the summary row included, gets quantity × rate and cost = quantity ×
                // price, and the rate is recorded on the row. Example: rate 0.6 turns qty 2 at
                // price 5 into qty 1.2 and cost 6. The summary row is recomputed below anyway.
                BigDecimal qtyRate = (BigDecimal) standCostCalcParam.getMainProductMap().get(materialKeycol);
                for(CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement){
                    // 数量 * 主副产品比例
                    calculationNodeSubElement.setQty(calculationNodeSubElement.getQty()
                            .multiply(qtyRate).setScale(standCostCalcParam.getPriceprecision(), 4));
                    //成本 = 单价 * 数量
                    calculationNodeSubElement.setCost(calculationNodeSubElement.getQty()
                            .multiply(calculationNodeSubElement.getPrice()).setScale(standCostCalcParam.getPriceprecision(), 4));
                    calculationNodeSubElement.setQtyRate(qtyRate);
                }
            }
        }

        // The total is recomputed from the type 2 and type 4 rows, which now include the negative
        // deduction rows. The first type 1 row gets quantity 1 and price = cost = that sum.
        BigDecimal sum = BigDecimal.ZERO;
        for(CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement){
            if (!(calculationNodeSubElement.getType() == 2 || calculationNodeSubElement.getType() == 4)) {
                continue;
            }
            sum = sum.add(calculationNodeSubElement.getCost());
        }

        // 更新合计
        for(CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement){
            if (calculationNodeSubElement.getType() == 1) {
                calculationNodeSubElement.setQty(new BigDecimal(1));
                calculationNodeSubElement.setPrice(sum);
                calculationNodeSubElement.setCost(sum);
                break;
            }
        }
    }

    /**
     * Works recursively on the process entries that the by-products share. Rows on the shared
     * entries are scaled by qtyRate and the first group is dropped; the shared entries are removed
     * from the other groups, and their rates are renormalised together with qtyRate for the next
     * round. It changes the row list, the group lists and coByProductWithOutBomMap in place.
     */
    private void clacMainNodeSubelement(BigDecimal qtyRate, Map<Integer, Map<String, List<Long>>> coByKeyColProcEntryIdMap,
                                        List<CalculationNodeSubElement> curCalculationNodeSubElement,
                                        Map<String, BigDecimal> coByProductWithOutBomMap, int priceprecision) {
        // 获取各联副产品共同涉及的工序
        Set<Long> comProcessEntryIds = new HashSet<>(10);
        // The shared set is a running intersection over every by-product's entry list. If it ever
        // becomes empty, the next list starts it again.
        for(Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()){
            // 获取Value
            Map<String, List<Long>> value = entry.getValue();
            for(Entry<String, List<Long>> listEntry : value.entrySet()){
                if(CadEmptyUtils.isEmpty(comProcessEntryIds)){
                    comProcessEntryIds.addAll(listEntry.getValue());
                }else{
                    comProcessEntryIds.retainAll(listEntry.getValue());
                }
            }
        }

        // 如果没有出现相同的
        if(CadEmptyUtils.isEmpty(comProcessEntryIds)){
            // When no process entry is shared, no row is scaled in this round and the recursion
            // stops.
            return;
        }

        // 遍历Map，处理第一组工序，并从其余组中剔除相同工序
        Iterator<Entry<Integer, Map<String, List<Long>>>> iterator =
                coByKeyColProcEntryIdMap.entrySet().iterator();
        // count marks the first group in iteration order. Only that group triggers the scaling,
        // and it is then removed through the iterator.
        int count = 1;
        while (iterator.hasNext()) {
            Entry<Integer, Map<String, List<Long>>> entry = iterator.next();
            // 第一组：相同工序的成本项乘上qtyRate，将联副产品比例添加到相同工序上，然后删除该组
            if(count == 1) {
                for(CalculationNodeSubElement calculationNodeSubElement : curCalculationNodeSubElement){
                    // Only rows whose process entry is shared are scaled, by quantity × qtyRate,
                    // with cost recomputed as quantity × price. Rows on other entries keep their
                    // full amounts.
                    if(comProcessEntryIds.contains(calculationNodeSubElement.getProcessEntryId())){
                        // 数量 * 主副产品比例
                        calculationNodeSubElement.setQty(calculationNodeSubElement.getQty()
                                .multiply(qtyRate).setScale(priceprecision, 4));
                        //成本 = 单价 * 数量
                        calculationNodeSubElement.setCost(calculationNodeSubElement.getQty()
                                .multiply(calculationNodeSubElement.getPrice()).setScale(priceprecision, 4));
                        calculationNodeSubElement.setQtyRate(qtyRate);
                    }
                }

                // 将联副产品的比例，添加到 相同工序 上
                setCoByProductMap(coByProductWithOutBomMap, comProcessEntryIds);
                // 删除 第一组
                iterator.remove();
            }else{ // 其他组，需要把相同的工序删除
                // Removing the shared entries from the later groups keeps those rows from being
                // scaled again in the next call. The lists are changed in place, so they must be
                // modifiable.
                Map<String, List<Long>> value = entry.getValue();
                for(Map.Entry<String, List<Long>> listEntry : value.entrySet()){
                    listEntry.getValue().removeAll(comProcessEntryIds);
                }
            }
            count++;
        }

        // 如果没有剩余的组
        if(CadEmptyUtils.isEmpty(coByKeyColProcEntryIdMap)){
            return;
        }else{
            // 如果Map结构,不是空的,重新计算qtyRate,然后递归
            BigDecimal newQtyRate = qtyRate;
            // The new denominator is qtyRate plus the rates of the by-products still grouped. Each
            // remaining rate and qtyRate are divided by it at scale 10. Example: qtyRate 0.5 and
            // one remaining rate 0.25 give 0.75, so the next qtyRate is 0.6666666667 and the rate
            // becomes 0.3333333333.
            for(Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()){
                Map<String, List<Long>> value = entry.getValue();
                for(Entry<String, List<Long>> subEntry : value.entrySet()){
                    String coByKeycol = subEntry.getKey();
                    BigDecimal rate = coByProductWithOutBomMap.get(coByKeycol);
                    newQtyRate = newQtyRate.add(rate);
                }
            }

            // 重计算联副产品比例
            for(Entry<Integer, Map<String, List<Long>>> entry : coByKeyColProcEntryIdMap.entrySet()){
                Map<String, List<Long>> value = entry.getValue();
                for(Entry<String, List<Long>> subEntry : value.entrySet()){
                    String coByKeycol = subEntry.getKey();
                    BigDecimal rate = coByProductWithOutBomMap.get(coByKeycol);
                    coByProductWithOutBomMap.put(coByKeycol, rate.divide(newQtyRate, 10, RoundingMode.HALF_UP));
                }
            }

            // Each round removes one group, so the recursion ends after at most as many rounds as
            // there were groups.
            newQtyRate = qtyRate.divide(newQtyRate, 10, RoundingMode.HALF_UP);
            clacMainNodeSubelement(newQtyRate, coByKeyColProcEntryIdMap, curCalculationNodeSubElement,
                    coByProductWithOutBomMap, priceprecision);
        }
    }

    /**
     * Adds a copy of each plain by-product rate under keycol@processEntryId for every shared
     * entry. Keys that already contain @ are skipped, so a rate tied to an entry is never tied
     * again. New keys are collected in a separate map and added after the loop, so the map is not
     * changed while its iterator runs.
     */
    private void setCoByProductMap(Map<String, BigDecimal> coByProductMap, Set<Long> processEntryIds){
        Iterator<Entry<String, BigDecimal>> iterator =
                coByProductMap.entrySet().iterator();
        Map<String, BigDecimal> map = new HashMap<>(16);
        while (iterator.hasNext()) {
            Entry<String, BigDecimal> coByProduct = iterator.next();
            String key = coByProduct.getKey();
            // 含有@的是已经设置过工序的，不需要重新设置
            if(key.contains("@")){
                continue;
            }
            for(Long processEntryId : processEntryIds){
                map.put(coByProduct.getKey()+"@"+processEntryId, coByProduct.getValue());
            }
        }
        coByProductMap.putAll(map);
    }

    /**
     * 获取投入涉及联副产品的投入比例
     * @param materialKeycol
     * @param mainAndCoByProductMap
     * @return
     */
    private BigDecimal getQtyRate(String materialKeycol,
                                  Map<String, Map<String, BigDecimal>> mainAndCoByProductMap){
        // Returns 1 when the keycol, the map or the product's by-product entry is empty.
        // Otherwise, with P the product of all rates, it returns P / (P + Σ P / rateᵢ). Example:
        // rates 2 and 4 give P = 8 and a total of 8 + 4 + 2 = 14, so the result is 0.5714285714.
        if (CadEmptyUtils.isEmpty(materialKeycol) ){
            return BigDecimal.ONE;
        }

        if (CadEmptyUtils.isEmpty(mainAndCoByProductMap) ){
            return BigDecimal.ONE;
        }

        Map<String, BigDecimal> coByProductMap = mainAndCoByProductMap.get(materialKeycol);
        if(CadEmptyUtils.isEmpty(coByProductMap)){
            return BigDecimal.ONE;
        }

        BigDecimal mutipleQty = BigDecimal.ONE;
        for(Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()){
            // 其他联副产品比例
            BigDecimal cqty = coByProduct.getValue();
            mutipleQty = mutipleQty.multiply(cqty);
        }

        BigDecimal totalCount = mutipleQty;
        for(Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
            BigDecimal byProductQty = coByProduct.getValue();
            BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, 10, RoundingMode.HALF_UP);
            totalCount = totalCount.add(mutipleQty.multiply(cqty));
        }

        return mutipleQty.divide(totalCount, 10, RoundingMode.HALF_UP);
    }

    /**
     * 将要素子要素设置成计算参数上的对应值
     *
     * @param subElement
     * @param material
     */
    private void setSubElement(CalculationNodeSubElement subElement, Material material) {
        // A material with no entry gets the common default pair. With an entry, each non-null half
        // overrides and a null half leaves that field as it was.
        Long[] data = materialSubElementMap.get(material.getMaterialId());
        if (data == null) {
            subElement.setElement(commonElement);
            subElement.setSubElement(commonSubElement);
        } else {
            if (data[0] != null) {
                subElement.setElement(data[0]);
            }
            if (data[1] != null) {
                subElement.setSubElement(data[1]);
            }
        }
    }

    /**
     * 合并子节点成本数据
     *
     * @param mergeMap
     */
    private void mergeSubItems(Map<String, CalculationNodeSubElement> mergeMap, CalculationNode subNode,
        BigDecimal unitQty) {
        // Only the child's type 2 and type 3 rows are folded in, each copied as type 3 with the
        // child's process entry. Quantity and cost are multiplied by the child's unit quantity, or
        // by 1 for B-stage rows when that option is on. Since type 3 rows fold too, detail from
        // every lower level reaches the parent, scaled at each level. Example: qty 2 and cost 6
        // with unit qty 3 become qty 6 and cost 18.
        List<CalculationNodeSubElement> subElementList = subNode.getSubElementList();
        for (CalculationNodeSubElement subElement : subElementList) {
            if (!(subElement.getType() == 3 || subElement.getType() == 2)) {// 只合并类型为2、3的成本项
                continue;
            }
            CalculationNodeSubElement subElement1 = subElement.copy();
            subElement1.setProcessEntryId(subNode.getProcessEntryId());
            subElement1.setType(3);
            subElement1.setQty(subElement1.getQty().multiply(calcQty(subElement.getProcessStage(), unitQty)));
            subElement1.setCost(subElement1.getCost().multiply(calcQty(subElement.getProcessStage(), unitQty))
                .setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
            // With cost items by sub-element, rows merge per sub-element, or per sub-element and
            // process entry when calculating by route. The other overload also recomputes the
            // price.
            if (standCostCalcParam.isItemBySubElement()) {
                String key = String.valueOf(subElement1.getSubElement());
                if (standCostCalcParam.isStdCalcByRoute()) {
                    key = subElement1.getSubElement() + "@" + subElement1.getProcessEntryId();
                }
                mergeSubItems(subElement1, mergeMap, key);
            } else {
                // Otherwise the key is sub-element, material, resource and calc basis, plus the
                // process stage when that option is on, so prepare and run rows of one resource
                // stay apart. Duplicates add quantity and cost but keep the first row's price.
                String key = subElement1.getSubElement() + "@"
                    + (subElement1.getMaterial() == null ? "0" : subElement1.getMaterial().toString()) + "@"
                    + subElement1.getResourceId() + "@" + subElement1.getCalcbasis();

                if (consiPrepareProcessSatge) {
                    key += "@" + subElement1.getProcessStage();
                }
                if (mergeMap.containsKey(key)) {
                    CalculationNodeSubElement subElement2 = mergeMap.get(key);
                    subElement2.setQty(subElement1.getQty().add(subElement2.getQty()));
                    subElement2.setCost(subElement1.getCost().add(subElement2.getCost()));
                } else {
                    // The first row for a key is stored with process entry 0. Its activity,
                    // operation and work-center fields are blanked unless it is a B-stage row with
                    // the option on. The merged row then carries no single operation's data, and
                    // later rows only add into it.
                    subElement1.setProcessEntryId(0L);
                    if (!consiPrepareProcessSatge) { // 没有区分准备阶段，
                        subElement1.setActivityId(0L);
                        subElement1.setProcessSeq("");
                        subElement1.setOperationNo("");
                        subElement1.setOperationId(0L);
                        subElement1.setOperationDesc("");
                        subElement1.setOperationDesc("");
                        subElement1.setResWorkCenterId(0L);
                    } else if (!"B".equals(subElement1.getProcessStage())) {
                        // 非准备阶段，需要清空工艺路线相关数据
                        subElement1.setActivityId(0L);
                        subElement1.setProcessSeq("");
                        subElement1.setOperationNo("");
                        subElement1.setOperationId(0L);
                        subElement1.setOperationDesc("");
                        subElement1.setOperationDesc("");
                        subElement1.setResWorkCenterId(0L);
                    }
                    mergeMap.put(key, subElement1);
                }
            }
        }
    }

    /**
     * 按合并键合并成本子项
     *
     * @param subElement
     * @param mergeMap
     * @param mergeKey
     */
    private void mergeSubItems(CalculationNodeSubElement subElement, Map<String, CalculationNodeSubElement> mergeMap, String mergeKey) {
        // Matching keys add quantity and cost and recompute price = cost / qty at price precision;
        // the price is left as it is when the quantity is zero. A new key's row is stored with
        // resource, material, activity, operation, work-center, calc basis and resource type
        // cleared, so the merged row describes only its key.
        if (mergeMap.containsKey(mergeKey)) {
            CalculationNodeSubElement subElement2 = mergeMap.get(mergeKey);
            subElement2.setQty(subElement.getQty().add(subElement2.getQty()));
            subElement2.setCost(subElement.getCost().add(subElement2.getCost()));
            if (subElement2.getQty().compareTo(BigDecimal.ZERO) != 0) {
                subElement2.setPrice(subElement2.getCost().divide(subElement2.getQty(),
                    standCostCalcParam.getPriceprecision(), 4));
            }
        } else {
            subElement.setResourceId(0L);
            subElement.setMaterial(null);
            subElement.setActivityId(0L);
            subElement.setProcessSeq("");
            subElement.setOperationNo("");
            subElement.setOperationId(0L);
            subElement.setOperationDesc("");
            subElement.setOperationDesc("");
            subElement.setResWorkCenterId(0L);
            subElement.setCalcbasis("");
            subElement.setResourceType("");

            mergeMap.put(mergeKey, subElement);
        }
    }

    /**
     * 费用项取价
     *
     * @param node
     */
    private void calcMaterialCost(CalculationNode node) {
        // Chooses one of three pricing paths. A node with neither BOM nor expanded BOM (unless
        // tracking) and any material flagged for purchase pricing take purchase price rows. Every
        // other node gets route costs, a material fee row and, when outsourcing is enabled,
        // outsource price and fee rows.
        if ((node.getBomId() == 0 && node.getExpandBomId() == 0) && !standCostCalcParam.isTrackCalc()) {
            // 叶子结点，仅取各外购件的除费用项外的价格
            List<DynamicObject> priceObjs = findPurPriceByMaterial(node.getMaterial());
            // 获取价格
            for (DynamicObject entryObj : priceObjs) {
                // Quantity and batch 1 keep the list price as it is. findPurPriceByMaterial
                // returns a single null when there is no price, which produces a zero-price row
                // with the material's default sub-element.
                calcOneSubItemPrice(entryObj, node, BigDecimal.ONE, BigDecimal.ONE, Boolean.FALSE, Boolean.FALSE);
            }
        } else if(node.getMaterial().isPurPrice()){//物料按外购取价
            // 仅取各外购件的除费用项外的价格
            List<DynamicObject> priceObjs = findPurPriceByMaterial(node.getMaterial());
            // 获取价格
            for (DynamicObject entryObj : priceObjs) {
                calcOneSubItemPrice(entryObj, node, BigDecimal.ONE, BigDecimal.ONE, Boolean.FALSE, Boolean.FALSE);
            }
        }else {// 非叶子节点，按成本BOM设置重新取价
            logger.info("工艺路线计算，当前节点keycol：{}，父节点bomid：{}，虚拟件：{}。", node.getMaterial().getKeycol(), node.getParentBomId(), standCostCalcParam.getVirtualMaterials());
            // A virtual material below a parent gets no costs of its own, no route, fee or price
            // rows; its children still roll up into it.
            if(node.getParentBomId() != 0 && standCostCalcParam.getVirtualMaterials().contains(node.getMaterial().getKeycol())){
                logger.info("虚拟件：{}，不计算工艺路线。", node.getMaterial().getKeycol());
                return;
            }

            // 获取工艺路线成本
            String routeKey = processRouteCost.findProcessRoute(node.getMaterial().getKeycol());
            List<CalculationNodeSubElement> routeCostList = processRouteCost.findProcessRouteCostNew(routeKey);

            if (routeCostList != null) {
                for (CalculationNodeSubElement subElement : routeCostList) {
                    // 重置类型
                    CalculationNodeSubElement subElement1 = subElement.copy();
                    subElement1.setType(2);
                    node.getSubElementList().add(subElement1);
                }
            }

            // 未启用委外，只计算物料费用
            if (!node.getMaterial().isEnableoutsource()) {
                // Both branches add the material fee row; outsourced materials then also add
                // outsource price rows and their fee rows.
                partMaterialCost(node);
            } else { // 委外件另取委外价及其费用项
                partMaterialCost(node);
                List<DynamicObject> priceObjs = findProdPriceByMaterial(node.getMaterial());
                if (priceObjs == null || CadEmptyUtils.isEmpty(priceObjs)) {
                    return;
                }
                // The first outsource row is priced as price divided by its batch; for example 50
                // with batch 10 gives 5 per unit. Then every row, the first included, adds its fee
                // row, and rows without a fee sub-element add nothing.
                calcOneSubItemPrice(priceObjs.get(0), node, BigDecimal.ONE, priceObjs.get(0).getBigDecimal("bat"),
                    Boolean.TRUE, Boolean.FALSE);
                // 获取价格
                for (DynamicObject priceObj : priceObjs) {
                    calcOneSubItemPrice(priceObj, node, BigDecimal.ONE, priceObj.getBigDecimal("bat"), Boolean.TRUE,
                        Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 卷算该物料费用项取价规则
     *
     * @param node
     */
    private void partMaterialCost(CalculationNode node) {
        // The expanded BOM id is used when the node has no BOM id. A missing setting, default fee
        // sub-element, rate, or element mapping for that sub-element each end the method without
        // adding a fee row.
        long bomId = node.getBomId() != 0 ? node.getBomId() : node.getExpandBomId();
        DynamicObject objSetting = (DynamicObject)tree.getBomSetting(bomId);
        if (objSetting == null) {
            write2Log(String.format(ResManager.loadKDString("未找到BOM“%s”的成本BOM设置信息。", "StandCostCalculate_2", "macc-cad-algox", new Object[0]),
                bomId));
            return;
        }
        if (objSetting.getLong("chargedefsubelement.id") == 0L) {
            write2Log(String.format(ResManager.loadKDString("BOM“%s”的成本BOM设置信息没有设置“物料费用默认子要素”信息。", "StandCostCalculate_3", "macc-cad-algox", new Object[0]),
                bomId));
            return;
        }
        if (objSetting.getBigDecimal("chargestdrate") == null) {
            write2Log(String.format(ResManager.loadKDString("BOM“%s”的成本BOM设置信息没有设置“物料费用标准费率”信息。", "StandCostCalculate_4", "macc-cad-algox", new Object[0]),
                bomId));
            return;
        }
        long subElementId = objSetting.getLong("chargedefsubelement.id");
        if (!subElement2ElementMap.containsKey(subElementId)) {
            write2Log(String.format(ResManager.loadKDString("数据错误，没有找到子要素“%s”对应的成本要素。", "StandCostCalculate_5", "macc-cad-algox", new Object[0]),
                subElementId));
            return;
        }
        long elmentId = ((Long)subElement2ElementMap.get(subElementId)).longValue();
        BigDecimal defRate = objSetting.getBigDecimal("chargestdrate");
        BigDecimal cost = BigDecimal.ZERO;

        // 取价逻辑 - 按子节点外购价取价
        for (CalculationNode subNode : node.getSubNodes()) {
            // The fee base is the sum, over leaf children only, of each purchase price × that
            // child's unit quantity, rounded per row. Null entries, meaning no price, add nothing.
            if (subNode.isLeaf()) {// 仅外购件可取
                List<DynamicObject> priceObjs = findPurPriceByMaterial(subNode.getMaterial());
                for (DynamicObject entryObj : priceObjs) {
                    if(entryObj == null){
                        continue;
                    }
                    cost =
                        cost.add(entryObj.getBigDecimal("price").multiply(subNode.getUnitQty()).setScale(
                            standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP));
                }
            }
        }

        // The rate is a percentage. Example: base 200 with rate 5 gives 200 × 5 / 100 = 10,
        // rounded half-up at price precision.
        cost = cost.multiply(defRate).divide(THOUSAND, standCostCalcParam.getPriceprecision(), 4);
        CalculationNodeSubElement subElement = new CalculationNodeSubElement();
        subElement.setElement(elmentId);
        subElement.setSubElement(subElementId);
        // subElementId was read from this same field, so the fee row is tied to the node's
        // material, and its qty of 1 makes price equal cost.
        if (subElementId == objSetting.getLong("chargedefsubelement.id")) { // 关联该成本BOM的物料
            subElement.setMaterial(node.getMaterial());
        }
        subElement.setQty(BigDecimal.ONE);
        subElement.setPrice(cost);
        subElement.setCost(cost);
        subElement.setType(2);
        node.getSubElementList().add(subElement);
    }

    /**
     * 子项目取价 计算子件在父件上的份数
     *
     * @param entryObj
     * @param node
     * @param unitQty
     * @param batch
     * @param isOutSource
     *            true:关联委外件取价标准
     * @param isAdditional
     *            true:关联委外件费用项取价标准
     */
    private void calcOneSubItemPrice(DynamicObject entryObj, CalculationNode node, BigDecimal unitQty, BigDecimal batch,
        Boolean isOutSource, Boolean isAdditional) {
        // Builds one type 2 row with cost = unitQty × price at price precision. Fee rows take the
        // amount and the extended element pair. Price rows divide the price by the batch at scale
        // 10, a zero batch counting as 1, and a null entry gets the material's default pair and
        // price 0. Example: price 120, batch 12 and unitQty 1 give price 10 and cost 10.
        BigDecimal price = BigDecimal.ZERO;
        CalculationNodeSubElement subElement = new CalculationNodeSubElement();
        if (isAdditional) {
            // 费用项取价
            long extSubElementId = entryObj.getLong("extsubelementId");
            // A fee entry without an extended sub-element adds nothing, and the method returns
            // before any row is created.
            if (CadEmptyUtils.isEmpty(extSubElementId)) {
                return;
            }
            long extElementId = entryObj.getLong("extelementId");
            // 取到的结果也是按照数量比例 1：所有成本要素金额 例：单位成本100元，费用A 10元，实际费用A是10元，所以卷算时要乘以数量
            price = entryObj.getBigDecimal("amount");
            subElement.setElement(extElementId);
            subElement.setSubElement(extSubElementId);
        } else if (entryObj != null) {
            // 设置了价格项，计算单个的定额价
            price = NumberUtils.divide(entryObj.getBigDecimal("price"),
                batch.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : batch, standCostCalcParam.getBizLogger(),
                ResManager.loadKDString("价格批量为0", "StandCostCalculate_6", "macc-cad-algox", new Object[0]),
                CALC_SCALE);
            subElement.setElement(entryObj.getLong("elementId"));
            subElement.setSubElement(entryObj.getLong("subelementId"));
        } else {
            setSubElement(subElement, node.getMaterial());
        }
        BigDecimal cost = unitQty.multiply(price).setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP);
        subElement.setQty(unitQty);
        subElement.setPrice(price);
        subElement.setCost(cost);
        subElement.setType(2);

        // Outsource rows are tied to the node's material. Leaf rows are tied to it as well when
        // their element is in itemMap, that is, an element with status C.
        if (isOutSource) {// 取委外价或附加项的委外价的信息
            subElement.setMaterial(node.getMaterial());
        }

        DynamicObject elementObj = itemMap.get(subElement.getElement());

        if (elementObj != null && node.isLeaf()) {
            subElement.setMaterial(node.getMaterial()); // 按照每个物料分，按要素分
        }

        // On a node with children, the row takes the first child's process entry.
        List<CalculationNode> subNodes = node.getSubNodes();
        if (!CadEmptyUtils.isEmpty(subNodes)) {
            subElement.setProcessEntryId(node.getSubNodes().get(0).getProcessEntryId());
        }

        node.getSubElementList().add(subElement);
    }

    /**
     * 计算每个节点的单位耗用量
     */
    private void calcUnitQty() {
        // The rule setting is loaded once for all nodes. It overrides each parent BOM's own
        // setting only when BOM rule calculation is started and the object exists.
        DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());

        // Every non-root node gets unitQty = numerator / denominator at scale 10, then the loss
        // and yield adjustments from its parent BOM's setting. The root keeps the unit quantity it
        // already had.
        for (CalculationNode node : tree.getNodeList()) {
            if (node.getParentBomId() != 0) {// 根节点不计算
                DynamicObject objSetting = tree.getBomSetting(node.getParentBomId());
                boolean isLossRate = false;
                String lossRateFormula = "1";
                boolean isYield = false;
                // Without a setting there is no loss or yield adjustment, and the formula stays
                // "1".
                if (objSetting != null) {
                    isLossRate = objSetting.getBoolean("considersubmaterialloss");
                    lossRateFormula = objSetting.getString("lossrateformula");
                    isYield = objSetting.getBoolean("consideryieldrate");
                }
                if (standCostCalcParam.isStartBomRuleCalc() && bomRuleSettingObj != null) {
                    isLossRate = bomRuleSettingObj.getBoolean("considersubmaterialloss");
                    lossRateFormula = bomRuleSettingObj.getString("lossrateformula");
                    isYield = bomRuleSettingObj.getBoolean("consideryieldrate");
                }

                // 单位耗用量=分子/分母，再按损耗、良率调整
                BigDecimal z = node.getQtynumerator();
                BigDecimal m = node.getQtydenominator();
                // 子项单位耗用量 = 分子/分母
                BigDecimal unitQty = NumberUtils.divide(z, m, standCostCalcParam.getBizLogger(),
                    String.format(
                        ResManager.loadKDString("BOM“%1$s”物料“%2$s”子项的分母为0。", "StandCostCalculate_21",
                            "macc-cad-algox", new Object[0]),
                        node.getParentBomId(), node.getMaterial().getMaterialId()),
                    CALC_SCALE);

                // Loss type A uses the scrap rate: formula 2 divides by (1 − rate) and any other
                // formula multiplies by (1 + rate). Example: qty 10 with rate 0.1 gives
                // 11.1111111111 or 11. Types B and C add the fixed scrap, and other types add
                // nothing.
                if (isLossRate) { // 考虑物料损耗
                    // 累计耗用方法(A,B,C)
                    if ("A".equals(node.getQtytype())) {
                        if ("2".equals(lossRateFormula)) {
                            unitQty = unitQty.divide(BigDecimal.ONE.subtract(node.getScraprate()), CALC_SCALE, 4);
                        } else {
                            unitQty = unitQty.multiply(BigDecimal.ONE.add(node.getScraprate())).setScale(CALC_SCALE, 4);
                        }
                    } else if ("B".equals(node.getQtytype())) {
                        unitQty = unitQty.add(node.getFixscrap());
                    } else if ("C".equals(node.getQtytype())) { // 阶梯
                        unitQty = unitQty.add(node.getFixscrap());
                    }
                }

                // Yield divides the quantity; for example 11 at yield 0.8 gives 13.75.
                if(isYield){ // 考虑物料良率
                    unitQty = unitQty.divide(node.getYieldrate(), CALC_SCALE, RoundingMode.HALF_UP);
                }

                node.setUnitQty(unitQty);
            }
        }

        write2Log(String.format(
                ResManager.loadKDString("计算BOM单位耗用量,节点数%s", "StandCostCalculate_8", "macc-cad-algox", new Object[0]),
                tree.getNodeList().size()));
    }

    /**
     * Reads the first quantity tier, ordered by batch start quantity, that is valid on the
     * calculation date for this child in its parent BOM, and computes a unit quantity from it.
     * With no tier, the node's current unit quantity is returned. Fixed step scrap is added;
     * otherwise the scrap rate is applied with the same two formulas as in calcUnitQty.
     */
    public BigDecimal ladderedQty(CalculationNode node, boolean isLossRate, String lossRateFormula) {
        QFilter filter = new QFilter("id", "=", node.getParentBomId());
        filter.and("entry.entrymaterial.masterid", "=", node.getMaterial().getMaterialId());
        // 过滤无效的层级
        filter.and("entry.qtyentry.qtyentryvaliddate", "<=", standCostCalcParam.getCalcDate());
        filter.and("entry.qtyentry.qtyentryinvaliddate", ">=", standCostCalcParam.getCalcDate());
        DynamicObjectCollection ladderedQtyCol = QueryServiceHelper.query(
                "kd.macc.cad.algox.function.getSubItemList", "cad_costbom",
                "entry.entrymaterial.masterid,entry.qtyentry.qtyentryqtynumerator,entry.qtyentry.qtyentryqtydenominator,entry.qtyentry.qtyentryfixscrap,entry.qtyentry.qtyentryscraprate,entry.qtyentry.qtyentryisstepfix",
                new QFilter[] {filter}, "entry.qtyentry.qtyentrybatchstartqty");
        if (ladderedQtyCol.size() == 0) {
            return node.getUnitQty();
        }
        DynamicObject ladderedQtyObj = ladderedQtyCol.get(0); // [0, 50],[50, 100],默认取第一层，未考虑批量的动态取值

        BigDecimal z = ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryqtynumerator");
        BigDecimal m = ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryqtydenominator");
        // 子项单位耗用量 = 分子/分母
        BigDecimal unitQty = NumberUtils.divide(z, m, standCostCalcParam.getBizLogger(),
            String.format(
                ResManager.loadKDString("BOM“%1$s”物料“%2$s”子项阶梯用量的分母为0。", "StandCostCalculate_19",
                    "macc-cad-algox", new Object[0]),
                node.getParentBomId(), node.getMaterial().getMaterialId()),
            CALC_SCALE);

        if (ladderedQtyObj.getBoolean("entry.qtyentry.qtyentryisstepfix")) {// 阶段式固定损耗
            unitQty = unitQty.add(ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryfixscrap")).setScale(CALC_SCALE,
                4);
        } else {// 阶段损耗率
            BigDecimal scrapRate = ladderedQtyObj.getBigDecimal("entry.qtyentry.qtyentryscraprate");
            if ("2".equals(lossRateFormula)) {
                unitQty = unitQty.divide(BigDecimal.ONE.subtract(scrapRate), CALC_SCALE, 4);
            } else {
                unitQty = unitQty.multiply(scrapRate.add(BigDecimal.ONE)).setScale(CALC_SCALE, 4);
            }
        }
        return unitQty;
    }

    /**
     * 获取费用项物料子要素默认设置
     *
     * @return
     */
    public Map<Long, Long[]> getSubItemList(Set<Long> materialId, Long costtypeId) {
        // Defaults are read for the first accounting organization of the cost type only. When the
        // cost type has no organization, the method returns null.
        List<Long> orgIds = CostTypeHelper.getOrgByCostType(costtypeId);
        if (CadEmptyUtils.isEmpty(orgIds)) {
            logger.info("根据成本类型未找到核算组织：{}", costtypeId);
            return null;
        }
        Map<Long, Long[]> matSubEleMap = ElementHelper.getDefSubEles(orgIds.get(0), materialId);
        write2Log(String.format(ResManager.loadKDString("获取物料子要素信息%s个。", "StandCostCalculate_11", "macc-cad-algox",
            new Object[0]), matSubEleMap.size()));
        return matSubEleMap;
    }

    /**
     * 获取要素对应子要素的关系
     */
    public void getSubItemList() {
        // A cost type without an element category stops the whole calculation with a business
        // exception.
        QFilter filter = new QFilter("id", "=", standCostCalcParam.getCostTypeId());
        DynamicObject costTypeCol = QueryServiceHelper.queryOne("cad_costtype", "elementtype.id", new QFilter[] {filter});
        if (costTypeCol == null || CadEmptyUtils.isEmpty(costTypeCol.getLong("elementtype.id"))) {
            throw new KDBizException(ResManager.loadKDString("未获取到成本类型的成本要素分类。", "StandCostCalculate_10",
                "macc-cad-algox", new Object[0]));
        }
        long elementTypeId = costTypeCol.getLong("elementtype.id");
        filter = new QFilter("elementtype.id", "=", elementTypeId);
        DataSet item2SubElement = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.getSubItemList",
            "cad_elementdetail", "element.id,subelement.id,subelement.defaultvalue,subelement.type,subelement.enable",
            new QFilter[] {filter}, null);

        // This map is recreated on each call, while subElementTypeMap only receives puts.
        subElement2ElementMap = new HashMap<>(16);
        // 获取公共要素子要素
        Long[] defaultSubEleAndEleId =
            SubElementHelper.getDefSubEleAndEleIdByCosttype(standCostCalcParam.getCostTypeId(), "001");
        // The common pair is set only when the default element id is not empty; otherwise both
        // stay 0.
        if (!CadEmptyUtils.isEmpty(defaultSubEleAndEleId[0])) {
            this.commonSubElement = defaultSubEleAndEleId[1];
            this.commonElement = defaultSubEleAndEleId[0];
        }
        // 获取子要素与要素关系Map
        while (item2SubElement.hasNext()) {
            // Each row maps a sub-element to its element and to its type, which sumOneNode uses to
            // group carried rows as 001 or 002.
            Row row = item2SubElement.next();
            if (row == null) {
                continue;
            }
            subElement2ElementMap.put(row.getLong("subelement.id"), row.getLong("element.id"));
            subElementTypeMap.put(row.getLong("subelement.id"), row.getString("subelement.type"));
        }

    }

    /**
     * 获取已审核的成本要素
     */
    private void getItemList() {
        // Only elements with status C are loaded. calcOneSubItemPrice uses itemMap to decide
        // whether a leaf's row is tied to its material.
        QFilter filter = new QFilter("status", "=", "C");
        DynamicObjectCollection items =
            QueryServiceHelper.query("kd.macc.cad.algox.function.getItemList", "cad_element", "id,type", new QFilter[] {filter}, null);
        itemMap = new HashMap<>();
        for (DynamicObject itemObj : items) {
            itemMap.put(itemObj.getLong("id"), itemObj);
        }
        write2Log(String.format(
                ResManager.loadKDString("获取成本要素%s个。", "StandCostCalculate_12", "macc-cad-algox", new Object[0]),
                itemMap.size()));
    }

    /**
     * 根据物料，从委外价目表中获取价格信息，仅取到外部价格+费用项部分
     *
     * @param material
     */
    private List<DynamicObject> findProdPriceByMaterial(Material material) {
        // Returns null when there is no outsource price list, which calcMaterialCost checks before
        // using it.
        String keycol = material.getKeycol();
        List<DynamicObject> priceList = matKeycolOutPriceMap.get(keycol);
        if (CadEmptyUtils.isEmpty(priceList)) {
            return null;
        }
        return priceList;
    }

    private List<DynamicObject> findPurPriceByMaterial(Material material) {
        // Returns a one-element list holding null when nothing is found, so callers loop once and
        // get a zero-price default row.
        List<DynamicObject> subItems = new ArrayList<>();
        String keycol = material.getKeycol();
        List<DynamicObject> priceList = matKeycolPurPriceMap.get(keycol);
        if (CadEmptyUtils.isEmpty(priceList)) {
            subItems.add(null);
            return subItems;
        }
        return priceList;
    }

    /**
     * 记录日志
     *
     * @param desc 待记录的内容
     */
    private void write2Log(String desc, Boolean... isWriteToDb) {
        // Exactly one flag is expected: FALSE writes to the server log, and TRUE writes to the
        // business logger when one is present. Calls with no flag, or with several, write nothing.
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format("卷算（BOM树）:%s", desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)) {
            if (standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
                standCostCalcParam.getBizLogger()
                    .writeInfo(ResManager.loadKDString("卷算（BOM树）", "StandCostCalculate_15", "macc-cad-algox", new Object[0]),
                        desc);
            }
        }
    }

    /**
     * Follows the same flag rule as write2Log, but the business entry also records the start and
     * end times.
     */
    private void write2LogNew(String desc, long startTime, long endTime, Boolean... isWriteToDb) {
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format("卷算（BOM树）:%s", desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)) {
            if (standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
                standCostCalcParam.getBizLogger()
                        .writeInfoNew(ResManager.loadKDString("卷算（BOM树）", "StandCostCalculate_15",
                                "macc-cad-algox", new Object[0]), desc, startTime, endTime);
            }
        }
    }

    /**
     * 根据物料，从委外价目表中获取价格信息(原价目表结构)
     *
     * @param standCostCalcParam
     * @param outSourceMaterialKeyCols
     *            委外物料keycol
     */
    public Map<String, List<DynamicObject>> getMatKeycolOutPriceMap(CalcStandCostCalcParam standCostCalcParam,
            List<String> outSourceMaterialKeyCols) {
        // Outsource lists of both the current and the accounting cost type that are valid on the
        // calculation date are found, then kept only if the parameter selects them.
        List<Long> costTypeIds = new ArrayList<>(2);
        costTypeIds.add(standCostCalcParam.getCostTypeId());
        costTypeIds.add(standCostCalcParam.getHsCostTypeId());
        // 获取委外价目表id
        List<Long> outPriceIds = StdCalculateHelper.getOutPriceIds(costTypeIds, outSourceMaterialKeyCols,
            standCostCalcParam.getCalcDate());
        outPriceIds.retainAll(standCostCalcParam.getOutPriceObjIds());

        QFilter filter = new QFilter("id", "in", outPriceIds);
        filter.and(new QFilter("keycol", "in", outSourceMaterialKeyCols));
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);

            // 核算成本类型的价目表按委外标准成本取价规则，其他按价目表上的取价规则
            long costtype = priceObj.getLong("costtype");
            // Rows of the accounting cost type get the outsource standard-cost price rule, and
            // other rows keep their own rule. With several rows per keycol, the last one's rule
            // and id are kept.
            if (standCostCalcParam.getHsCostTypeId().equals(costtype)) {
                standCostCalcParam.getMaterialPriceRuleMap().put(keycol, PriceRuleConstants.OUTPRI_STDCOST_ID);
            } else {
                standCostCalcParam.getMaterialPriceRuleMap().put(keycol, priceObj.getLong("pricerule"));
            }

            standCostCalcParam.getMaterialPriceIdMap().put(keycol, priceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("获取产品委外价目表%s个。", "StandCostCalculate_30", "macc-cad-algox",
            new Object[0]), outPriceObjs.size()));
        return purPriceMap;
    }

    /**
     * 根据物料，从维度价目表中获取价格信息
     *
     * @param standCostCalcParam
     * @param outMaterialKeyCols
     */
    public Map<String, List<DynamicObject>> getMatKeycolOutPriceMapForDimension(CalcStandCostCalcParam standCostCalcParam,
                                                                                List<String> outMaterialKeyCols,
                                                                                Map<String, String> actualKeycolMap) {
        // Prices are fetched by actual keycol and mapped back to each tree keycol. Several tree
        // keycols can share one actual keycol, and each of them gets the full list.
        Map<String, List<DynamicObject>> matKeycolActualOutPriceMap =
                CalcPriceHelper.getMatKeycolActualOutPriceMap(standCostCalcParam.getCostTypeId(),
                        standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getOutPriceObjIds(),
                        actualKeycolMap, standCostCalcParam.getCalcDate());
        Map<String, List<DynamicObject>> outPriceMap = new HashMap<>(16);
        int count = 0;
        for (String outMaterialKeyCol : outMaterialKeyCols) {
            // Keycols without an actual keycol or without price rows are left out. The price rule
            // and price id recorded in the parameter come from the first row.
            if (actualKeycolMap.containsKey(outMaterialKeyCol) && !outPriceMap.containsKey(outMaterialKeyCol)) {
                String actualKeycol = actualKeycolMap.get(outMaterialKeyCol);
                // 根据实际keycol取价
                List<DynamicObject> dynamicObjects = matKeycolActualOutPriceMap.get(actualKeycol);
                if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                    continue;
                }
                DynamicObject dynamicObject = dynamicObjects.get(0);
                outPriceMap.computeIfAbsent(outMaterialKeyCol, p -> new ArrayList<>()).addAll(dynamicObjects);
                standCostCalcParam.getMaterialPriceRuleMap().put(outMaterialKeyCol, dynamicObject.getLong("pricerule"));
                standCostCalcParam.getMaterialPriceIdMap().put(outMaterialKeyCol, dynamicObject.getLong("id"));
            }
        }
        count++;
        write2Log(String.format(ResManager.loadKDString("获取产品委外价目表%s个。", "StandCostCalculate_30", "macc-cad-algox",
                new Object[0]), count));
        return outPriceMap;
    }

    /**
     * 根据物料，从物料标准价目表中获取价格信息
     *
     * @param standCostCalcParam
     * @param purMaterialKeyCols
     *
     * @return
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurPriceMap(CalcStandCostCalcParam standCostCalcParam,
        List<String> purMaterialKeyCols) {
        // Purchase lists of both cost types valid on the date are found. retainAll then keeps only
        // the lists selected in the parameter, and the last row per keycol sets the rule and price
        // id.
        List<Long> costTypeIds = new ArrayList<Long>(2);
        costTypeIds.add(standCostCalcParam.getCostTypeId());
        costTypeIds.add(standCostCalcParam.getHsCostTypeId());
        List<Long> purPriceIds =
            StdCalculateHelper.getPurPriceIds(costTypeIds, purMaterialKeyCols, standCostCalcParam.getCalcDate());
        // 只保留参数中的价目表
        purPriceIds.retainAll(standCostCalcParam.getPruPriceObjIds());
        QFilter filter = new QFilter("id", "in", purPriceIds);
        filter.and(new QFilter("keycol", "in", purMaterialKeyCols));
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getPurPriceObjs(filter.toArray());
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(priceObj);
            standCostCalcParam.getMaterialPriceRuleMap().put(keycol, priceObj.getLong("pricerule"));
            standCostCalcParam.getMaterialPriceIdMap().put(keycol, priceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("获取物料标准价目表%s个。", "StandCostCalculate_22", "macc-cad-algox",
            new Object[0]), outPriceObjs.size()));
        return purPriceMap;
    }

    /**
     * 根据物料，从维度物料标准价目表中获取价格信息
     *
     * @param standCostCalcParam
     * @param purMaterialKeyCols
     *
     * @return
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurPriceMapForDimension(CalcStandCostCalcParam standCostCalcParam,
                                                                                List<String> purMaterialKeyCols,
                                                                                Map<String, String> actualKeycolMap) {
        // Unlike the outsource variant, only the current cost type's lists are queried, restricted
        // to the selected purchase price lists.
        Map<String, List<DynamicObject>> matKeycolActualPurPriceMap =
                CalcPriceHelper.getMatKeycolActualPurPriceMap(standCostCalcParam.getCostTypeId(),
                        standCostCalcParam.getPruPriceObjIds(), actualKeycolMap, standCostCalcParam.getCalcDate());
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        int count = 0;
        for (String purMaterialKeyCol : purMaterialKeyCols) {
            if (!actualKeycolMap.containsKey(purMaterialKeyCol)) {
                continue;
            }
            String actualKeycol = actualKeycolMap.get(purMaterialKeyCol);
            // A keycol already in the map is skipped, so a duplicate in the input list does not
            // add its rows twice.
            if (purPriceMap.containsKey(purMaterialKeyCol)) {
                continue;
            }
            List<DynamicObject> dynamicObjects = matKeycolActualPurPriceMap.get(actualKeycol);
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            DynamicObject dynamicObject = dynamicObjects.get(0);
            purPriceMap.computeIfAbsent(purMaterialKeyCol, p -> new ArrayList<>()).addAll(dynamicObjects);
            standCostCalcParam.getMaterialPriceRuleMap().put(purMaterialKeyCol, dynamicObject.getLong("pricerule"));
            standCostCalcParam.getMaterialPriceIdMap().put(purMaterialKeyCol, dynamicObject.getLong("id"));
        }
        count++;
        write2Log(String.format(ResManager.loadKDString("获取物料标准价目表%s个。", "StandCostCalculate_22", "macc-cad-algox",
                new Object[0]), count));
        return purPriceMap;
    }

    /**
     * 根据Bom上设置的物料成本信息(所有类型：按核算组织、按成本中心、按产品系列)获取物料成本信息
     *
     * @param purMaterialKeyCols
     * @param purMatCostInfoMap
     *            key：物料keycol，value:成本信息单据id
     * @return
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurPriceMapByMatCostInfo(List<String> purMaterialKeyCols,
        Map<String, Long> purMatCostInfoMap) {
        // An empty cost-info map returns an empty map. Cost-info ids of the accounting cost type
        // valid on the date are kept only when some keycol points to them, and every hit is
        // recorded with the purchase standard-cost rule.
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(purMatCostInfoMap)) {
            return purPriceMap;
        }
        List<Long> matCostIds =
            StdCalculateHelper.getMatCostIds(standCostCalcParam.getHsCostTypeId(), purMaterialKeyCols, standCostCalcParam.getCalcDate());
        matCostIds.retainAll(purMatCostInfoMap.values());

        QFilter filter = new QFilter("id", "in", matCostIds);
        filter.and(new QFilter("keycol", "in", purMaterialKeyCols));
        DynamicObjectCollection matCostInfoObjs = StdCalculateHelper.getMatCostInfoObjs(filter.toArray());
        for (DynamicObject matCostInfo : matCostInfoObjs) {
            String keycol = matCostInfo.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, p -> new ArrayList<>()).add(matCostInfo);
            standCostCalcParam.getMaterialPriceRuleMap().put(keycol, PriceRuleConstants.PUR_STDCOST_ID);
            standCostCalcParam.getMaterialPriceIdMap().put(keycol, matCostInfo.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("获取物料成本信息%s个。", "StandCostCalculate_31",
            "macc-cad-algox", new Object[0]), matCostInfoObjs.size()));
        return purPriceMap;
    }

    /**
     * 根据Bom上设置的物料成本信息(所有类型：按核算组织、按成本中心、按产品系列)获取物料成本信息,以实际keycol为map的key
     *
     * @param purMaterialKeyCols
     * @param purMatCostInfoMap
     *            key：物料keycol，value:成本信息单据id
     * @return
     */
    public Map<String, List<DynamicObject>> getMatKeycolPurMatCostInfoForDimension(CalcStandCostCalcParam standCostCalcParam,
                                                                                   List<String> purMaterialKeyCols,
                                                                                   Map<String, Long> purMatCostInfoMap,
                                                                                   Map<String, String> actualKeycolMap) {
        // Uses the same mapping back from actual keycols as the price-list lookup, with every
        // priced keycol recorded under the purchase standard-cost rule.
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(purMatCostInfoMap)) {
            return purPriceMap;
        }
        Map<String, List<DynamicObject>> matKeycolPurPriceMapByMatCostInfo =
                CalcPriceHelper.getMatKeycolPurPriceMapByMatCostInfo(standCostCalcParam.getHsCostTypeId(),
                        actualKeycolMap, purMatCostInfoMap, standCostCalcParam.getCalcDate());
        for (String purMaterialKeyCol : purMaterialKeyCols) {
            if (!actualKeycolMap.containsKey(purMaterialKeyCol)) {
                continue;
            }
            String actualKeycol = actualKeycolMap.get(purMaterialKeyCol);
            if (purPriceMap.containsKey(purMaterialKeyCol)) {
                continue;
            }
            List<DynamicObject> dynamicObjects = matKeycolPurPriceMapByMatCostInfo.get(actualKeycol);
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            DynamicObject dynamicObject = dynamicObjects.get(0);
            purPriceMap.computeIfAbsent(purMaterialKeyCol, p -> new ArrayList<>()).addAll(dynamicObjects);
            standCostCalcParam.getMaterialPriceRuleMap().put(purMaterialKeyCol, PriceRuleConstants.PUR_STDCOST_ID);
            standCostCalcParam.getMaterialPriceIdMap().put(purMaterialKeyCol, dynamicObject.getLong("id"));
        }

        write2Log(String.format(ResManager.loadKDString("获取物料成本信息%s个。", "StandCostCalculate_31",
                "macc-cad-algox", new Object[0]), matKeycolPurPriceMapByMatCostInfo.size()));
        return purPriceMap;
    }

    public Map<String, List<CalculationNodeSubElement>> getByMatKeycolByProdPriceObjMap() {
        // Empty when no by-product with a BOM is configured. Otherwise it reads this cost type's
        // and task's simulation results for those keycols, limited to data types 2, 3 and 4. Each
        // result becomes a cost row keyed by the by-product keycol, with cost taken from stdprice
        // and type taken from its data type.
        Map<String, List<CalculationNodeSubElement>> map = new HashMap<>(16);
        if(CadEmptyUtils.isEmpty(standCostCalcParam.getCoByProductWithBom())){
            return map;
        }

        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        filter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));
        filter.and(new QFilter("keycol", "in", standCostCalcParam.getCoByProductWithBom()));
        filter.and(new QFilter("entryentity.datatype", "in", new String[]{"2", "3", "4"}));
        DynamicObjectCollection results = QueryServiceHelper.query("cad_calcsimulationresult",
            "keycol,entryentity.resource resource,entryentity.element element,entryentity.subelement subelement,"
                + "entryentity.qty qty,entryentity.price price,"
                + "entryentity.stdprice stdprice,entryentity.submaterial submaterial,"
                + "entryentity.submatvers submatvers," + "entryentity.subauxproperty subauxproperty,"
                + "entryentity.sublot sublot," + "entryentity.subconfiguredcode subconfiguredcode,"
                + "entryentity.subtracknumber subtracknumber," + "entryentity.subproject subproject,"
                + "entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid,"
                + "entryentity.subkeycolid.wbs subwbs,entryentity.activity activity,"
                + "entryentity.datatype datatype,entryentity.calcbasis calcbasis",
            filter.toArray());
        for (DynamicObject result : results) {
            // 构建成本子项
            CalculationNodeSubElement calculationNodeSubElement = new CalculationNodeSubElement();
            // 物料
            Material material = new Material();
            // The material is rebuilt from the result's sub-material fields, and setKeycol is
            // called only after all of them are filled.
            material.setMaterialId(result.getLong("submaterial"));
            material.setMaterialVer(result.getLong("submatvers"));
            material.setAffectPrice(true);// 影响价格
            material.setIsuseauxpty(true);
            material.setMaterialAuxPropId(result.getLong("subauxproperty"));
            material.setConfiguredcode(result.getLong("subconfiguredcode"));
            material.setTracknumber(result.getLong("subtracknumber"));
            material.setProject(result.getLong("subproject"));
            material.setLot(result.getString("sublot"));
            material.setWbs(result.getLong("subwbs"));
            material.setKeycol();
            calculationNodeSubElement.setMaterial(material);

            calculationNodeSubElement.setElement(result.getLong("element"));
            calculationNodeSubElement.setSubElement(result.getLong("subelement"));
            calculationNodeSubElement.setResourceId(result.getLong("resource"));
            calculationNodeSubElement.setQty(result.getBigDecimal("qty"));
            calculationNodeSubElement.setPrice(result.getBigDecimal("price"));
            calculationNodeSubElement.setCost(result.getBigDecimal("stdprice"));
            calculationNodeSubElement.setActivityId(result.getLong("activity"));
            calculationNodeSubElement.setType(Integer.parseInt(result.getString("datatype")));
            calculationNodeSubElement.setCalcbasis(result.getString("calcbasis"));
            map.computeIfAbsent(result.getString("keycol"), p->new ArrayList<>()).add(calculationNodeSubElement);
        }

        write2Log(String.format(
            ResManager.loadKDString("获取有BOM设置的联副产品的成本%s个。", "StandCostCalculate_23", "macc-cad-algox",
                new Object[]{}), map.keySet()));
        return map;
    }

    public Map<String, List<CalculationNodeSubElement>> getMatKeycolAndByProdPurPriceObjMap(){
        // Empty when no by-product is priced from purchase lists. All by-products of all main
        // products are priced in one batch by actual keycol, and their material rows are read
        // once.
        Map<String, List<CalculationNodeSubElement>> map = new HashMap<>(16);
        if(CadEmptyUtils.isEmpty(standCostCalcParam.getMainAndCoByProductWithPurPriceMap())){
            return map;
        }

        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
        Set<String> byProducts = new HashSet<>(10);
        for(Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()){
            Map<String, BigDecimal> value = entry.getValue();
            byProducts.addAll(value.keySet());
        }

        Map<String, String> actualKeycolMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> matKeycolActualPurPriceMap = new HashMap<>(16);
        actualKeycolMap =
                CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), new ArrayList<>(byProducts));
        matKeycolActualPurPriceMap = CalcPriceHelper.getMatKeycolActualPurPriceMap(
                standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getPruPriceObjIds(), actualKeycolMap, standCostCalcParam.getCalcDate());

        DynamicObjectCollection calcKeyColDyos = BomRuleSettingStdCalcHelper.getCalcKeyColDyo(byProducts);
        Map<String, DynamicObject> kcDyoMap = new HashMap<>(16);
        for(DynamicObject calcKeyColDyo : calcKeyColDyos){
            kcDyoMap.put(calcKeyColDyo.getString("keycol"), calcKeyColDyo);
        }

        for(Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()){
            String key = entry.getKey();
            Map<String, BigDecimal> values = entry.getValue();

            for(Entry<String, BigDecimal> value : values.entrySet()){
                String purkey = value.getKey();
                // A by-product with no actual keycol, no price rows or no material row adds
                // nothing to its main product.
                if(!actualKeycolMap.containsKey(purkey)){
                    continue;
                }else{
                    if(CadEmptyUtils.isEmpty(actualKeycolMap.get(purkey))){
                        continue;
                    }
                }
                List<DynamicObject> results = matKeycolActualPurPriceMap.get(actualKeycolMap.get(purkey));
                if(CadEmptyUtils.isEmpty(results)){
                    continue;
                }

                for(DynamicObject result : results){
                    // Each price row becomes a type 2 row with qty 1 and cost = price, keyed by
                    // the main product; deductCost later scales it by the by-product quantity.
                    CalculationNodeSubElement calculationNodeSubElement = new CalculationNodeSubElement();
                    if(kcDyoMap.containsKey(purkey) && kcDyoMap.get(purkey) != null){
                        DynamicObject kcObject = kcDyoMap.get(purkey);
                        // 物料
                        Material material = new Material();
                        material.setMaterialId(kcObject.getLong("material"));
                        material.setMaterialVer(kcObject.getLong("matvers"));
                        material.setAffectPrice(true);// 影响价格
                        material.setIsuseauxpty(true);
                        material.setMaterialAuxPropId(kcObject.getLong("auxproperty"));
                        material.setConfiguredcode(kcObject.getLong("configuredcode"));
                        material.setTracknumber(kcObject.getLong("tracknumber"));
                        material.setProject(kcObject.getLong("project"));
                        material.setLot(kcObject.getString("lot"));
                        material.setWbs(kcObject.getLong("wbs"));
                        material.setKeycol();
                        calculationNodeSubElement.setMaterial(material);

                        calculationNodeSubElement.setElement(result.getLong("elementId"));
                        calculationNodeSubElement.setSubElement(result.getLong("subelementId"));
                        calculationNodeSubElement.setQty(BigDecimal.ONE);
                        calculationNodeSubElement.setPrice(result.getBigDecimal("price"));
                        calculationNodeSubElement.setCost(result.getBigDecimal("price"));
                        calculationNodeSubElement.setType(2);
                        map.computeIfAbsent(key, p->new ArrayList<>()).add(calculationNodeSubElement);
                    }
                }
            }
        }

        write2Log(String.format(
                ResManager.loadKDString("获取从外购取价的副产品的成本%s个。", "StandCostCalculate_24", "macc-cad-algox",
                        new Object[]{}), map.keySet()));
        return map;
    }

    /**
     * Collects the distinct material ids of every node in the tree.
     */
    private Set<Long> getTreeAllMatIds() {
        return getTree().getNodeList().stream()
            .map(item -> item.getMaterial().getMaterialId()).collect(Collectors.toSet());
    }

    /**
     * Collects the distinct keycols of every node in the tree.
     */
    private Set<String> getTreeAllMats() {
        return getTree().getNodeList().stream()
            .map(item -> item.getMaterial().getKeycol()).collect(Collectors.toSet());
    }

    private void prepareProcessRouterCost(List<String> selfMaterialKeyCols) {
        // The route id is the part before the first @ of each self-made material's route key. The
        // costs of all those routes for this cost type and task are then read in a single query.
        List<Long> processRouteIds = new ArrayList<>(10);
        for(String mat : selfMaterialKeyCols){
            String processRouteKey = processRouteCost.findProcessRoute(mat);
            String[] split = processRouteKey.split("@");
            if(CadEmptyUtils.isEmpty(split)){continue;}
            processRouteIds.add(Long.valueOf(split[0]));
        }

        // With no route ids, the helper keeps whatever route costs it already held.
        if(CadEmptyUtils.isEmpty(processRouteIds)){
            return;
        }

        final String selectFields = "router,resource,element,subelement,qty,price,cost,"
            + "processstage,activity,calcbasis,resourcetype,workcenter,operation,operationdesc,"
            + "material,auxpty,processseq,operationno,processentryid,workstation";
        QFilter processRouteIdFilter = new QFilter("router", "in", processRouteIds);
        QFilter costTypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        costTypeFilter.and("task", "=", standCostCalcParam.getTaskId());
        DataSet rows = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.StandCostCalculate."
                + "prepareProcessRouterCost", "cad_calprocessroutecost", selectFields,
            new QFilter[] { costTypeFilter, processRouteIdFilter }, null);
        // <工艺路线id@物料@属性id,加工费列表>
        Map<String, List<CalculationNodeSubElement>> routerIdAndNodeMap= new HashMap<>(16);
        for (Row row : rows) {
            Long routerId = row.getLong("router");
            Long resourceId = row.getLong("resource");
            Long elementId = row.getLong("element");
            Long subElementId = row.getLong("subelement");
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal price = row.getBigDecimal("price");
            BigDecimal cost = row.getBigDecimal("cost");
            Long activityId = row.getLong("activity");
            String calcBasis = row.getString("calcbasis");
            String resourceType = row.getString("resourcetype");

            CalculationNodeSubElement calculationNodeSubElement = new CalculationNodeSubElement();
            calculationNodeSubElement.setResourceId(resourceId);
            calculationNodeSubElement.setElement(elementId);
            calculationNodeSubElement.setSubElement(subElementId);
            calculationNodeSubElement.setQty(qty);
            calculationNodeSubElement.setPrice(price);
            calculationNodeSubElement.setCost(cost);
            calculationNodeSubElement.setActivityId(activityId);
            calculationNodeSubElement.setCalcbasis(calcBasis);
            calculationNodeSubElement.setResourceType(resourceType);
            // 设置工作中心、工序、资源物料、资源物料属性、处理阶段、工艺序列、工艺分录ID、工作站
            calculationNodeSubElement.setResWorkCenterId(row.getLong("workcenter"));
            calculationNodeSubElement.setOperationId(row.getLong("operation"));
            calculationNodeSubElement.setOperationDesc(row.getString("operationdesc"));
            calculationNodeSubElement.setResMaterialId(row.getLong("material"));
            calculationNodeSubElement.setResMaterialAuxptyId(row.getLong("auxpty"));
            calculationNodeSubElement.setProcessStage(row.getString("processstage"));
            calculationNodeSubElement.setProcessSeq(row.getString("processseq"));
            calculationNodeSubElement.setOperationNo(row.getString("operationno"));
            calculationNodeSubElement.setProcessEntryId(row.getLong("processentryid"));
            calculationNodeSubElement.setWorkStationId(row.getLong("workstation"));

            // Rows are grouped by route, resource material and its auxiliary property. The whole
            // map then replaces the helper's route costs, which calcMaterialCost reads for every
            // non-leaf node.
            String key = routerId + "@"
                    + calculationNodeSubElement.getResMaterialId() + "@"
                    + calculationNodeSubElement.getResMaterialAuxptyId();
            List<CalculationNodeSubElement> subElements = routerIdAndNodeMap.get(key);
            if (subElements == null) {
                subElements = new ArrayList<>(10);
                routerIdAndNodeMap.put(key, subElements);
            }
            subElements.add(calculationNodeSubElement);
        }
        processRouteCost.setProcessRouteCost(routerIdAndNodeMap);
    }
}
