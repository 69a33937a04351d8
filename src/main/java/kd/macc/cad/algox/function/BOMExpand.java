/*
 * Runs the BOM expansion step of a standard-cost roll-up. It first prepares the shared
 * StandCostCalcParam: production organisations, the material scope, locks and configured-BOM data.
 * It then loads BOM, price and route data into a full BOMExpandDataSet and walks each calculation
 * material's root BOMs downward into a second data set holding the expansion result. Nearly every
 * method reads and changes the parameter given to setStandCostCalcParam, and prepareData
 * dereferences it, so it has to be set first. The usual order is prepareData, then the price, BOM
 * and route preparation, then expand or batchExpand. Expansion ends by nulling the full data set,
 * and a repeated BOM id on a tree path is reported as a cycle instead of being expanded.
 */
package kd.macc.cad.algox.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.BOMExpandDataSet;
import kd.macc.cad.algox.Data.BOMExpandNode;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.BomStructHelper;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.DownCalculateHelper;
import kd.macc.cad.algox.calc.helper.ProcessCostCalcHelper;
import kd.macc.cad.algox.calc.helper.RouteCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Keeps two data sets, the loaded source and the expansion result, plus the keycols whose BOMs
 * must not be expanded further. The calculation parameter is held by reference and changed in
 * place, so callers see every setting made here.
 */
public class BOMExpand implements Serializable {
    private static final long serialVersionUID = -3574110484172899332L;
    private static final Log logger = LogFactory.getLog(BOMExpand.class);
    /**
     * Source of all loaded BOM nodes and lookup maps. clear and clearMap set it to null, which is
     * why each prepare method rebuilds it when it is null.
     */
    private BOMExpandDataSet fullBomExpandDataSet = new BOMExpandDataSet();//全量bom数据集
    /**
     * Collects every node added by bomDownExpand; getBomExpandResult, materailIsExpanded,
     * batchExpand and saveCalcMatExpandRecord all read it.
     */
    private BOMExpandDataSet bomExpandResult = new BOMExpandDataSet();//bom展开的结果
    /**
     * Keycols configured so that their BOM is not costed downward. It is filled only by
     * prepareBomData when BOM-rule calculation is off, and bomDownExpand turns any node with such
     * a keycol into a leaf.
     */
    private Set<String> isNotDownCalcMaterialIdsWithBom = Sets.newHashSet();//物料是否允许向下核算
    /**
     * Stays null until setStandCostCalcParam is called; write2Log checks for null, but the prepare
     * and expand methods use it directly.
     */
    private StandCostCalcParam standCostCalcParam = null;

    public void setStandCostCalcParam(StandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    //准备数据
    public void prepareData() {
        // Both data sets get the parameter first. Then production orgs are resolved and stored on
        // the parameter before preDealCalcData runs, because the scope refresh and configured-BOM
        // lookups inside it read getProductOrgs. The multi-factory flag is decided last, from the
        // calculation org.
        fullBomExpandDataSet.setCalcParam(standCostCalcParam);
        bomExpandResult.setCalcParam(standCostCalcParam);
        Set<Long> productOrgs = new HashSet<>(10);
        // For the "aca" app the orgs are those the user may access under the cost type's creating
        // org, with 0 passed when the cost type is not found. For every other app they come from
        // the imitate cost type at the calculation date.
        if("aca".equals(standCostCalcParam.getAppNum())){
            // BOM核算初始化拟制成本类型核算组织
            DynamicObject costType = CostTypeHelper.getCostType(standCostCalcParam.getCostTypeId(),
                    "createorg");
            productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(
                    costType == null ? 0L : costType.getLong("createorg.id"), "04"));
        } else {
            productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(
                    standCostCalcParam.getCostTypeId(), standCostCalcParam.getCalcDate()));
        }
        standCostCalcParam.setProductOrgs(productOrgs);
        // Reads the background parameter isTransferRouteId; only the exact string "1" switches
        // route-id transfer on, and the default "0" leaves it off.
        standCostCalcParam.setTransferRouteId("1".equals(CadBgParamUtils.getCadBgParamForString(
                "isTransferRouteId", "0")));
        preDealCalcData(standCostCalcParam);

        //根据成本类型获取核算组织id
        Long calOrg = OrgHelper.getCalcOrgByCostType(standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getHsCostTypeId(),standCostCalcParam.getAppNum());
        // The multi-factory flag is overwritten only when a calculation org is found; otherwise
        // the parameter keeps whatever value it already had.
        if (!CadEmptyUtils.isEmpty(calOrg)) {
            standCostCalcParam.setEnableMulFactory(OrgHelper.isOrgEnableMultiFactory(calOrg));
        }
        logger.info("卷算-核算组织：{}，是否开启多工厂：{}", calOrg, standCostCalcParam.isEnableMulFactory());
    }

    public void preparePriceData(StandCostCalcParam standCostCalcParam) {
        // Purchase and outsourcing price-object ids are both looked up from the same cost types,
        // customer-supplied materials, price rule scheme and calculation date, then stored on the
        // parameter for later pricing. Only the purchase lookup also receives the purchase
        // material cost info map.
        List<Long> purPriceObjIds = StdCalculateHelper.getPurPriceObjIds(standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(),
                standCostCalcParam.getCalcDate(),standCostCalcParam.getPurMatCostInfoMap() );
        List<Long> outPriceObjIds = StdCalculateHelper.getOutPriceObjIds(standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getHsCostTypeId(),standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(),
                standCostCalcParam.getCalcDate());
        standCostCalcParam.setPruPriceObjIds(purPriceObjIds);
        standCostCalcParam.setOutPriceObjIds(outPriceObjIds);
        // Passing TRUE sends the step name to the business logger of the calculation rather than
        // to the application log; see write2Log.
        write2Log(ResManager.loadKDString("准备价目表数据", "BOMExpand_17", "macc-cad-algox"),
                Boolean.TRUE);
    }

    /**
     * 准备BOM数据
     *
     * @param standCostCalcParam
     */
    public void prepareBomData(StandCostCalcParam standCostCalcParam) {
        // The data sets are rebuilt here because clear or an earlier expand may have set them to
        // null.
        if (fullBomExpandDataSet == null) {
            fullBomExpandDataSet = new BOMExpandDataSet();
        }
        if (bomExpandResult == null) {
            bomExpandResult = new BOMExpandDataSet();
        }
        fullBomExpandDataSet.setCalcParam(standCostCalcParam);
        bomExpandResult.setCalcParam(standCostCalcParam);
        // 准备bom有关的数据
        fullBomExpandDataSet.prepareBOMData(standCostCalcParam);

        // The down-calculation restriction is loaded only when BOM-rule calculation is off. With
        // rule calculation on, the set keeps its earlier contents, which start out empty.
        if (standCostCalcParam.isStartBomRuleCalc() == false) {
            // 获取bom上设置的物料不允许向下核算的配置
            isNotDownCalcMaterialIdsWithBom = DownCalculateHelper
                    .getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(),standCostCalcParam.getBizLogger());
        }
        write2Log(ResManager.loadKDString("准备BOM数据", "BOMExpand_0", "macc-cad-algox"),
                Boolean.TRUE);
    }

    /**
     * BOM分批获取数据
     */
    public void prepareBatchBomData(Map<String, Long> matBomIdMap, List<String> bomMaterialKclist,
                               Set<Long> productOrgs) {
        // Unlike prepareBomData, this works on the field parameter and not on an argument, so
        // setStandCostCalcParam must already have been called.
        if (fullBomExpandDataSet == null) {
            fullBomExpandDataSet = new BOMExpandDataSet();
        }
        if (bomExpandResult == null) {
            bomExpandResult = new BOMExpandDataSet();
        }
        fullBomExpandDataSet.setCalcParam(standCostCalcParam);
        bomExpandResult.setCalcParam(standCostCalcParam);

        // Empties the per-batch maps on the shared parameter before the batch is loaded. This
        // keeps co-product, outsourcing, resource price, virtual quantity and org cost type
        // entries from the previous batch out of this one.
        standCostCalcParam.getMainAndCoByProductWithBomMap().clear();
        standCostCalcParam.getMainAndCoByProductWithOutBomMap().clear();
        standCostCalcParam.getMainAndCoByProductWithPurPriceMap().clear();
        standCostCalcParam.getProcessSeqOutSourceMap().clear();
        standCostCalcParam.getCoByProductWithBom().clear();
        standCostCalcParam.getResourcePriceRuleMap().clear();
        standCostCalcParam.getResourcePriceIdMap().clear();
        standCostCalcParam.getVirtualMaterialQtyMap().clear();
        standCostCalcParam.getProOrgCostTypeMap().clear();
        // 准备bom有关的数据
        fullBomExpandDataSet.prepareBatchBomData(standCostCalcParam,matBomIdMap,bomMaterialKclist,productOrgs);
        write2Log(ResManager.loadKDString("准备BOM数据", "BOMExpand_0", "macc-cad-algox"),
                Boolean.TRUE);
    }


    public void prepareRouteData(StandCostCalcParam standCostCalcParam) {
        if (fullBomExpandDataSet == null) {
            fullBomExpandDataSet = new BOMExpandDataSet();
        }
        fullBomExpandDataSet.setCalcParam(standCostCalcParam);
        fullBomExpandDataSet.prepareRouteData(standCostCalcParam);
        // After route data is loaded, the parameter's material list and BOM id set are emptied.
        // Any step that still needs those lists must run before this method.
        standCostCalcParam.getMaterials().clear();
        standCostCalcParam.getBomIdSet().clear();
        write2Log(ResManager.loadKDString("准备工艺路线数据", "BOMExpand_18", "macc-cad-algox"),
                Boolean.TRUE);
    }


    /**
     * Preparation used for BOM-structure analysis instead of a cost run. It skips preDealCalcData
     * and product-org resolution and loads the BOM, price and route data in one pass.
     */
    public void prepareDataForStruct() {
        fullBomExpandDataSet.setCalcParam(standCostCalcParam);
        bomExpandResult.setCalcParam(standCostCalcParam);
        List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(standCostCalcParam.getCostTypeId());
        if (!CadEmptyUtils.isEmpty(hsCostTypes)) {
            // When several accounting cost types map to the cost type, only the first one returned
            // is used.
            standCostCalcParam.setHsCostTypeId(hsCostTypes.get(0));
        }
        //根据成本类型获取核算组织id
        Long calOrg = OrgHelper.getCalcOrgByCostType(standCostCalcParam.getCostTypeId(),
                standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getAppNum());
        if (!CadEmptyUtils.isEmpty(calOrg)) {
            standCostCalcParam.setEnableMulFactory(OrgHelper.isOrgEnableMultiFactory(calOrg));
        }
        logger.info("卷算-核算组织：{}，是否开启多工厂：{}", calOrg, standCostCalcParam.isEnableMulFactory());
        standCostCalcParam.setTransferRouteId("1".equals(CadBgParamUtils
                .getCadBgParamForString("isTransferRouteId", "0")));

        // 准备bom有关的数据
        fullBomExpandDataSet.prepareBomDataForStruct(standCostCalcParam);
        fullBomExpandDataSet.preparePriceData(standCostCalcParam);
        fullBomExpandDataSet.prepareRouteData(standCostCalcParam);
        write2Log(ResManager.loadKDString("准备BOM数据", "BOMExpand_0", "macc-cad-algox"),
                Boolean.TRUE);
    }

    //bom展开
    public void expand() {
        //获取配置的待计算物料
        List<Material> calcMaterials = fullBomExpandDataSet.getCalculateMaterials();
        // For each calculation material, every root BOM from findRoots is seeded as a level-0 tree
        // node and then expanded depth-first into bomExpandResult. A root that is already in the
        // result is skipped, so a BOM reached from several materials is expanded only once.
        logger.info("BOM展开，calcMaterials个数：{}", calcMaterials.size());
        //根据待计算物料设置Map映射，用于从根节点向下遍历
        fullBomExpandDataSet.setCalcMap();

        int count = 0;
        // An explicit iterator lets each material be removed from the list returned by
        // getCalculateMaterials as soon as its roots are done.
        for (Iterator<Material> iterator = calcMaterials.iterator(); iterator.hasNext(); ) {
            Material material = iterator.next();
            //找到物料对应的所有的根BOM及其下属层级
            List<BOMExpandNode> roots = fullBomExpandDataSet.findRoots(material);
            //遍历向下找到所有的子项
            for (BOMExpandNode root : roots) {
                //如果结果bomExpand中已包含该根BOM或者根据该物料的keycol对已在 isNotDownCalcMaterialIdsWithBom，则跳过
                if (bomExpandResult.contained(root)) {
                    continue;
                }
                if (materailIsExpanded(material) && bomExpandResult.contained(root)) {
                    // 如果设置了半成品物料不核算下级成本（一个物料可能对应多个bom），那么后面的bom的树形结构就不要再展开了，
                    // 直接跳过就行，直接回到上面的遍历（同一个materialKeycol，找ID不同的BOM重新展开）。
                    if (!isNotDownCalcMaterialIdsWithBom.contains(material.getKeycol())) {
                        continue;
                    }

                }
                //设置根节点的根节点ID为自身的bom id，设置根节点的树形路径为当前bom id。同时设置level为0
                buildTreeNode(null, root, 0);
                //遍历向下找到所有的子项
                bomDownExpand(root, 0, count);
            }
            // Removal happens after all roots of the material are handled, even when every root
            // was skipped.
            iterator.remove();
        }
        logger.info("共耗数量：{}", count);
        // From here on findRoots and findSubNodes can no longer be used; another expand needs a
        // fresh prepare first.
        clearMap();

        // Runs once, after every root tree has been added to the result.
        bomExpandResult.partInPart();
        if (standCostCalcParam.isDebug()) {
            write2Log(ResManager.loadKDString("BOM展开结果", "BOMExpand_1", "macc-cad-algox"),
                    Boolean.TRUE);
            bomExpandResult.writeDebugLog();
        }
        write2Log(ResManager.loadKDString("BOM展开", "BOMExpand_2", "macc-cad-algox"),
                Boolean.TRUE);
        // Saved last so the record counts the finished result; any failure inside is logged and
        // does not abort the expansion.
        saveCalcMatExpandRecord();
    }

    // 清理bom批量获取的数据
    public void clear() {
        // Drops both data sets. The prepare methods recreate them, but expand, batchExpand and
        // materailIsExpanded need a prepare call first.
        fullBomExpandDataSet = null;
        bomExpandResult = null;
    }

    /**
     * Walks the trees the same way as expand, but skips partInPart and the expansion record.
     * Instead it reports, through the caller's set, the material ids of every non-leaf node so the
     * calculation content can be updated.
     */
    public void batchExpand(Set<Long> materialIds) {
        //获取配置的待计算物料--start
        List<Material> calcMaterials = fullBomExpandDataSet.getCalculateMaterials();
        logger.info("BOM展开，calcMaterials个数：{}", calcMaterials.size());
        //获取配置的待计算物料--end
        //根据待计算物料设置Map映射，用于从根节点向下遍历--start
        fullBomExpandDataSet.setCalcMap();

        int count = 0;
        for (Iterator<Material> iterator = calcMaterials.iterator(); iterator.hasNext(); ) {
            Material material = iterator.next();
            //找到物料对应的所有的根BOM及其下属层级
            List<BOMExpandNode> roots = fullBomExpandDataSet.findRoots(material);
            //遍历向下找到所有的子项
            for (BOMExpandNode root : roots) {
                //如果结果bomExpand中已包含该根BOM或者根据该物料的keycol对已在 isNotDownCalcMaterialIdsWithBom，则跳过
                if (bomExpandResult.contained(root)) {
                    continue;
                }
                if (materailIsExpanded(material) && bomExpandResult.contained(root)) {
                    if (!isNotDownCalcMaterialIdsWithBom.contains(material.getKeycol())) {
                        continue;
                    }
                }
                //设置根节点的根节点ID为自身的bom id，设置根节点的树形路径为当前bom id。同时设置level为0
                buildTreeNode(null, root, 0);
                //遍历向下找到所有的子项
                bomDownExpand(root, 0, count);
            }
            iterator.remove();
        }
        logger.info("共耗数量：{}", count);
        //根据待计算物料设置Map映射，用于从根节点向下遍历--end

        clearMap();

        //展开BOM的半成品ID用于更新卷算内容
        Set<Long> matIds = bomExpandResult.getNodeList().stream().filter(item -> !item.isLeaf())
                .map(item -> item.getMaterial().getMaterialId()).collect(Collectors.toSet());
        // The caller's set is changed in place; ids already in it stay, and ids here are added
        // once each.
        materialIds.addAll(matIds);

        if (standCostCalcParam.isDebug()) {
            write2Log(ResManager.loadKDString("BOM展开结果", "BOMExpand_1", "macc-cad-algox"),
                    Boolean.TRUE);
            bomExpandResult.writeDebugLog();
        }
        write2Log(ResManager.loadKDString("BOM展开", "BOMExpand_2", "macc-cad-algox"),
                Boolean.TRUE);
    }

    /**
     * bom向下分解
     *
     * @param currentNode 当前节点
     * @param level       层级
     */
    private void bomDownExpand(BOMExpandNode currentNode, int level, int count) {
        // 当前节点直接加入到结果集中，因为进入该方法的节点是之前判断合适的节点
        bomExpandResult.addNode(currentNode, true);
        //根据父节点找到所有子节点
        List<BOMExpandNode> subItems = fullBomExpandDataSet.findSubNodes(currentNode);

        //单独判断半成品是否允许下级核算, 如果半成品下级不核算则跳过
        boolean isNotDownCalcSemiProduct = isNotDownCalcMaterialIdsWithBom.contains(currentNode.getMaterial().getKeycol());
        //如果子节点为空或者配置了不允许向下核算，那么当前节点设置为叶子节点，并将该物料设置为采购物料，结束。
        if (subItems.isEmpty() || isNotDownCalcSemiProduct) {
            // A node with no child items, or whose keycol is in the no-down-calculation set, ends
            // the branch. It is marked as a leaf and its material is flagged to be priced instead
            // of rolled up. The warning is written only when the node carries a non-zero expand
            // BOM id.
            if (currentNode.getExpandBomId() != 0L) {
                write2Log(String.format(
                        ResManager.loadKDString(
                                "成本BOM“%s”对应的所有子项，卷算日期内无有效日期。",
                                "BOMExpand_3",
                                "macc-cad-algox"),
                        currentNode.getExpandBomId()));
            }
            currentNode.setLeaf(true);
            // The flag is set on the Material object that the node holds, and
            // saveCalcMatExpandRecord and batchExpand later read leaf status from these nodes.
            currentNode.getMaterial().setPurPrice(true);
            return;
        }

        //如果不为空，则遍历所有子节点
        for (int i = 0; i < subItems.size(); i++) {
            // First pass over the children. A child already in the result is replaced by a copy
            // parented to the current node. The stored node keeps its own parent, and this
            // occurrence gets its own node, which the second loop then builds and expands again.
            BOMExpandNode subNode = subItems.get(i);
            //如果当前子节点对应的根物料，在分析的结果中已经存在，那么直接使用，不在继续分析
            if (bomExpandResult.contained(subNode)) {
                BOMExpandNode subNodeCopy = subNode.copy();
                subNodeCopy.setParentBomExpandNodeId(currentNode.getNodeId());
                subItems.set(i, subNodeCopy);
                count++;
            }
        }
        // The level rises once for all children, so the children of a level-0 root are at level 1,
        // their children at level 2, and so on.
        level += 1;
        for (BOMExpandNode subNode : subItems) {
            boolean ok = buildTreeNode(currentNode, subNode, level);
            // When buildTreeNode finds a cycle it has already reported it. Returning here stops
            // this node's remaining siblings as well, not just the looping branch.
            if (!ok) {
                return;
            }
            // The parent id is set only after the path check passes, and then the child is
            // expanded depth-first with the new level.
            subNode.setParentBomExpandNodeId(currentNode.getNodeId());
            bomDownExpand(subNode, level, count);
        }
    }

    /**
     * Sets a node's tree identity. A root uses its own BOM id as both tree root id and path. A
     * child is appended to its parent's path, and when the path then repeats a BOM id the cycle is
     * reported, the path is cleared and the root id zeroed, and false is returned. For example, a
     * parent path 100@200 with child BOM 100 gives 100@200@100, which is a cycle.
     */
    private boolean buildTreeNode(BOMExpandNode parentNode, BOMExpandNode node, int level) {
        if (parentNode == null) {
            //设置根节点的根节点ID为自身的bom id，设置根节点的树形路径为当前bom id。同时设置level为0
            node.setBomTreeRootId(node.getBomId());
            node.setBomTreePath(String.valueOf(node.getBomId()));
            node.setLevel(level);
            return true;
        }

        node.appendToParent(parentNode, level);

        // isNest needs the path that appendToParent just built, so the check must come after the
        // append.
        if (isNest(node.getBomTreePath())) {
            reportBomNest(node.getBomTreePath());
            node.setBomTreePath(null);
            node.setBomTreeRootId(0L);
            return false;
        }

        return true;
    }

    /**
     * 上报嵌套
     * @param bomTreePath bom树形路径
     */
    private void reportBomNest(String bomTreePath) {
        // Passes the calculation parameter and the full looping path to the checker, which records
        // a cycle-path check result for the run.
        CalcCheckerHelper.createCyclePathCheck(standCostCalcParam, bomTreePath);
    }


    /**
     * Splits the path on '@' and returns true as soon as any BOM id appears a second time. For
     * "1@2@3@2" the set holds 1, 2 and 3 when the second 2 arrives, giving true. A single-segment
     * path such as "5" is never a cycle. The path must not be null.
     */
    public static boolean isNest(String bomTreePath) {
        String[] bomIds = bomTreePath.split("@");
        if (bomIds.length > 1) {
            Set<String> bomSet = new HashSet<>(16);
            for (String bomId : bomIds) {
                if (bomSet.contains(bomId)) {
                    return true;
                } else {
                    bomSet.add(bomId);
                }
            }
        }
        return false;
    }

    //判断物料是否已经展开
    public boolean materailIsExpanded(Material material) {
        // True once any node in the result holds this material id, whatever BOM or keycol it came
        // from.
        return bomExpandResult.bomContainsMaterial(material.getMaterialId());
    }

    // 展开结果
    public BOMExpandDataSet getBomExpandResult() {
        // Returns the live result set, not a copy; it is null after clear.
        return bomExpandResult;
    }

    /**
     * 批量展开时获取工艺路线数据
     */
    public void prepareBatchRouteData(StandCostCalcParam standCostCalcParam) {
        // Same steps as prepareRouteData: it loads route data and then empties the parameter's
        // material list and BOM id set.
        if (fullBomExpandDataSet == null) {
            fullBomExpandDataSet = new BOMExpandDataSet();
        }
        fullBomExpandDataSet.setCalcParam(standCostCalcParam);
        fullBomExpandDataSet.prepareRouteData(standCostCalcParam);
        standCostCalcParam.getMaterials().clear();
        standCostCalcParam.getBomIdSet().clear();
        write2Log(ResManager.loadKDString("准备工艺路线数据", "BOMExpand_18", "macc-cad-algox"),
                Boolean.TRUE);
    }

    /**
     * Only a single flag argument is acted on. FALSE writes to the application log, and TRUE
     * writes to the calculation's business logger when both the parameter and its logger exist.
     * With no flag, or with more than one, nothing is written.
     */
    private void write2Log(String desc, Boolean... isWriteToDb) {
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format("BOM展开:%s", desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)
                && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfo(
                    ResManager.loadKDString("BOM展开", "BOMExpand_2", "macc-cad-algox"),
                    desc);
        }
    }

    /**
     * Same flag rule as write2Log. The catalog is used as the format string for the application
     * log, so desc replaces its %s, and as the title in the business log.
     */
    private void write2LogCustom(String catalog, String desc, Boolean... isWriteToDb) {
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
            logger.info(String.format(catalog, desc));
        }
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)
                && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfo(catalog, desc);
        }
    }

    private void clearMap() {
        // The calculation materials and the four node lookup maps inside the data set are nulled
        // before the reference itself is dropped.
        fullBomExpandDataSet.setCalculateMaterials(null);
        fullBomExpandDataSet.setBomExpandNodeMap(null);
        fullBomExpandDataSet.setBomIdAndNodeMap(null);
        fullBomExpandDataSet.setMatKeycolAndNodeMap(null);
        fullBomExpandDataSet.setParentBomIdAndNodeMap(null);
        fullBomExpandDataSet = null;
    }

    /**
     * Writes at most one cad_calcmatexpandrecord per calculation task; if a record already exists
     * for the task id, nothing is written. Failures are only logged, so the expansion result is
     * never affected.
     */
    private void saveCalcMatExpandRecord() {
        try {
            // 如果已经存在，直接返回
            boolean exists = QueryServiceHelper.exists("cad_calcmatexpandrecord", standCostCalcParam.getTaskId());
            if (exists) {
                return;
            }
            DynamicObject successRecord = BusinessDataServiceHelper.newDynamicObject("cad_calcmatexpandrecord");
            successRecord.set("calctask", standCostCalcParam.getTaskId());
            // The count is the number of distinct keycols among non-leaf nodes. For example, two
            // non-leaf nodes with keycol K from different BOMs plus one leaf give a count of 1.
            Set<String> materialIds = bomExpandResult.getNodeList().stream().filter(item -> !item.isLeaf())
                    .map(item -> item.getMaterial().getKeycol()).collect(Collectors.toSet());
            successRecord.set("successmatexpandcount", materialIds.size());
            // When only the current level is calculated, the count is replaced by the distinct
            // keycols of the parameter's materials that are not flagged for a purchase price.
            if (standCostCalcParam.isCalcCurLevel()) {
                Set<String> removeDuplicate = new HashSet<>(10);
                for (Material material : standCostCalcParam.getMaterials()) {
                    if (!material.isPurPrice()) {
                        removeDuplicate.add(material.getKeycol());
                    }
                }
                successRecord.set("successmatexpandcount", removeDuplicate.size());
            }
            SaveServiceHelper.save(new DynamicObject[]{successRecord});

        } catch (Exception e) {
            logger.error(String.format("成本类型%s保存卷算bom展开物料数量失败。", standCostCalcParam.getCostTypeId()), e);
        }
    }

    /**
     * @param calcParam
     * @description 卷算数据的预处理
     */
    private void preDealCalcData(StandCostCalcParam calcParam) {
        /**
         * 由系统参数决定是否更新卷算内容：
         * 引用成本BOM，在卷算内容的行上维护物料和物料属性
         */
        int calcLimitSize = CadBgParamUtils.getCadParamForInt("calcLimitSize", 100000);
        // The run is rejected when either the raw scope entries or the resolved materials exceed
        // calcLimitSize, a background parameter with default 100000. The test is strictly greater,
        // so exactly 100000 passes and 100001 fails.
        if (isExceedLimitMat(calcParam.getMatEntryInfos().size(), calcLimitSize) ||
                isExceedLimitMat(calcParam.getMaterials().size(), calcLimitSize)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("当前指定卷算的物料超过%s个，请重新选择。", "BOMExpand_4",
                            "macc-cad-algox"), calcLimitSize));
        }
        // When the caller supplied no materials, they are derived from the scope entries. The
        // material attribute is refreshed first, then materials are built by scope type.
        // getScopeTypeAndMaterials returns a single-entry map, so the loop sets the scope type and
        // material list once.
        if (CadEmptyUtils.isEmpty(calcParam.getMaterials())) {
            List<String> updateMatInfos = getUpdateMatInfos(calcParam.getCostTypeId(), calcParam.getProductOrgs(), calcParam.getMatEntryInfos(), calcParam.isStartBomRuleCalc());
            calcParam.setMatEntryInfos(updateMatInfos);
            Map<Integer, List<Material>> scopeTypeAndMaterials = getScopeTypeAndMaterials(calcParam.getCostTypeId(), calcParam.getScopetype()
                    , calcParam.getMatEntryInfos(), calcParam.getMatGroupStd(), calcParam.isConfigMat(), calcParam.getCalcDate(), calcParam.isStartBomRuleCalc());
            for (Map.Entry<Integer, List<Material>> entry : scopeTypeAndMaterials.entrySet()) {
                calcParam.setScopetype(entry.getKey());
                calcParam.setMaterials(entry.getValue());
            }

        }
        // A null app number becomes "sca" here; checkLock and later steps receive this value.
        if (calcParam.getAppNum() == null) {
            calcParam.setAppNum("sca");
        }
        if (!CadEmptyUtils.isEmpty(calcParam.getMaterials())) {
            // Removes materials with a repeated keycol and keeps the first one: keycols k1, k2, k1
            // become k1, k2. Scope entries and group-derived materials can overlap, which is why
            // this step is needed.
            Set<String> seenKeycols = new HashSet<>(calcParam.getMaterials().size());
            calcParam.getMaterials().removeIf(material -> !seenKeycols.add(material.getKeycol()));
        }

        //更新卷算内容信息
        List<String> wizardMatScopInfos = new ArrayList<>(10);
        // Fills the parameter's keycol list and track-number map and builds the scope strings. It
        // runs before checkLock so the lock covers every keycol, and before purchase materials are
        // removed below.
        setCalcMaterialInfos(calcParam.getMaterials(),calcParam.getKeycols(), calcParam.getMatConfigCodeTrackNumMap(),wizardMatScopInfos, calcParam.isTrackCalc());
        calcParam.setWizardMatScopInfos(wizardMatScopInfos);

        //设置需要校验的物料信息
        calcParam.setCheckSuccessProducts(getCalcMatKeycols(calcParam.getMaterials()));
        // Only check type 1 takes the calculation lock.
        if (calcParam.getCheckType() == 1) {
            checkLock(calcParam.getCostTypeId(), calcParam.getKeycols(), calcParam.getScopetype(), calcParam.isCalcCurLevel(),
                    calcParam.isTrackCalc(), calcParam.getAppNum());
        }
        //更新卷算内容 存储成本控制单ID/物料集合OR成本BOM
        StdCalculateHelper.updateRecordMatInfoBeforeCalc(calcParam.getTaskId(), calcParam.getCheckTaskId(), calcParam.getScopetype(),
                new HashSet<>(wizardMatScopInfos));

        //判断是否获取默认配置号
        int getDefaultConmfig = CadBgParamUtils.getCadParamForInt("getDefaultConfig", 0);
        // Default-config calculation needs the getDefaultConfig background parameter set to 1, a
        // run that is not track calculation, and configured materials.
        calcParam.setDefaultConfigCalc(getDefaultConmfig == 1
                && !calcParam.isTrackCalc() && calcParam.isConfigMat());

        // Outside track calculation, purchase-priced materials leave the material list and their
        // keycols move to calcPurMaterials; in track calculation they stay in the list.
        if (!calcParam.isTrackCalc()) {
            //过滤出材料和虚拟件
        Iterator<Material> materialList = calcParam.getMaterials().iterator();
            while (materialList.hasNext()) {
                Material material = materialList.next();
                if(material.isPurPrice()){
                    calcParam.getCalcPurMaterials().add(material.getKeycol());
                    materialList.remove();
                }
            }
        }
        // The accounting cost type is resolved again from the first of the list, so steps below
        // use it even if prepareData did not set it.
        List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(calcParam.getCostTypeId());
        if (!CadEmptyUtils.isEmpty(hsCostTypes)) {
            calcParam.setHsCostTypeId(hsCostTypes.get(0));
        }
        //展开配置bom：按生产组织+工序+配置号获取
        if (calcParam.isStdCalcByRoute()) {
            // 配置号列表
            //结构里获取所有物料的配置bom内容,查询两次，一次用于不勾选核算配置号，一次用于核算配置
            Set<Long> failMatIds = Sets.newHashSetWithExpectedSize(16);
            // Route-based run with track or default config: configured-BOM strings are fetched per
            // production org for a shrinking material list. After the first org, failMatIds holds
            // that org's failures. Each later org intersects it and narrows the list. For example,
            // orgs O1, O2 and O3: O1 fails {1,2,3} and O2 fails {2,3,4}, so the set becomes {2,3}
            // and O3 is queried only for 2 and 3.
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc()) {
                List<Material> materialList = new ArrayList<>(calcParam.getMaterials());
                int count = 1;
                //items 变为生产组织
                for (Long manuOrg : calcParam.getProductOrgs()) {
                    Set<Long> failMatIdSet = Sets.newHashSetWithExpectedSize(16);
                    List<String> configBomInfoJsStrList = ProcessCostCalcHelper.getConfigBomInfoJsStrByRoute(manuOrg,
                            materialList,
                            calcParam.getCalcDate(),
                            calcParam.getExpandconfig(),
                            failMatIdSet
                    );
                    // Each org's string list is stored under the org and replaces any earlier list
                    // for that org.
                    calcParam.getManuOrgConfigBomInfoJsStrList().put(manuOrg, configBomInfoJsStrList);
                    if (count == 1) {
                        failMatIds.addAll(failMatIdSet);
                    } else {
                        if (!CadEmptyUtils.isEmpty(failMatIds)) {
                            failMatIds.retainAll(failMatIdSet);
                            materialList.removeIf(mat -> !failMatIds.contains(mat.getMaterialId()));
                        }
                    }
                    count++;
                }
            } else if (RouteCalcHelper.isPFRoute(calcParam.getRouteRuleSetting())) {
                // 按工序物料分配获取配置bom数据集
                Map<Long, List<Material>> manuOrgMatMap
                        = ProcessCostCalcHelper.getManuOrgMatsByBom(calcParam.getBomRuleSetting(),
                        calcParam.getProductOrgs(),
                        calcParam.getMaterials());
                // Route with process-material allocation: materials are grouped by production org
                // under the BOM rule, and each org's configured BOM is stored as a DataSet instead
                // of JSON strings.
                for (Map.Entry<Long, List<Material>> entry : manuOrgMatMap.entrySet()) {
                    Long manuOrg = entry.getKey();
                    List<Material> materials = entry.getValue();
                    DataSet configBomInfoDataSet = ProcessCostCalcHelper.getConfigBomInfoDataSetByPF(manuOrg,
                            materials,
                            calcParam.getCalcDate(),
                            failMatIds
                    );
                    calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg, configBomInfoDataSet);
                }
            } else {
                // Any other route setting uses the same grouping, but the results are JSON strings
                // fetched by route.
                Map<Long, List<Material>> manuOrgMatMap
                        = ProcessCostCalcHelper.getManuOrgMatsByBom(calcParam.getBomRuleSetting(),
                        calcParam.getProductOrgs(),
                        calcParam.getMaterials());
                for (Map.Entry<Long, List<Material>> entry : manuOrgMatMap.entrySet()) {
                    Long manuOrg = entry.getKey();
                    List<Material> materials = entry.getValue();
                    List<String> configBomInfoJsStrList = ProcessCostCalcHelper.getConfigBomInfoJsStrByRoute(manuOrg,
                            materials,
                            calcParam.getCalcDate(),
                            calcParam.getExpandconfig(),
                            failMatIds
                    );
                    calcParam.getManuOrgConfigBomInfoJsStrList().put(manuOrg, configBomInfoJsStrList);
                }
            }
            // Materials still without a result are reported once, by number and name, to the
            // business log.
            if (failMatIds.size() > 0) {
                logErrorMaterialInfoForConfig(failMatIds,
                        ResManager.loadKDString("物料“%s”按工序物料分配BOM展开没有获取到结果。", "BOMExpand_19",
                                "macc-cad-algox"));
            }
        } else if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc()) { // 跟踪号单独获取配置BOM
            // 配置号列表
            Map<Long, Map<Long, List<Material>>> manuOrgMatMap = getManuOrgMatsByBom(calcParam.getBomRuleSetting(), calcParam.getProductOrgs(), calcParam.getMaterials());
            dealConfigBomStruct(calcParam, manuOrgMatMap);
        } else if (calcParam.isWBSCalc()) {
            // WBS卷算下，查询配置BOM
            Set<Long> failMatIds = Sets.newHashSetWithExpectedSize(16);
            // WBS calculation groups materials by org through the process helper and fetches
            // configured-BOM strings with the common structure lookup.
            Map<Long, List<Material>> manuOrgMatMap = ProcessCostCalcHelper.getManuOrgMatsByBom(calcParam.getBomRuleSetting(),
                    calcParam.getProductOrgs(),
                    calcParam.getMaterials());
            for (Map.Entry<Long, List<Material>> entry : manuOrgMatMap.entrySet()) {
                Long manuOrg = entry.getKey();
                List<Material> materials = entry.getValue();
                List<String> configBomInfoJsStrList = BomStructHelper.getConfigBomInfoJsStrByCommon(manuOrg,
                        materials,
                        calcParam.getCalcDate(),
                        calcParam.getExpandconfig(),
                        failMatIds);
                calcParam.getManuOrgConfigBomInfoJsStrList().put(manuOrg, configBomInfoJsStrList);
            }
        }
    }

    /**
     * Returns a boxed Boolean that is unboxed in the caller's condition; 100001 against a limit of
     * 100000 gives TRUE.
     */
    private Boolean isExceedLimitMat(int count, int calcLimitSize) {
        if (count > calcLimitSize) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * @param costTypeId
     * @param productOrgs
     * @param matEntryInfos 卷算范围内的物料
     * @return List<String>
     * @description 获取卷算内容中需要获取"物料属性"的信息
     */
    private List<String> getUpdateMatInfos(Long costTypeId, Set<Long> productOrgs, List<String> matEntryInfos, Boolean isStartBomRuleCalc) {
        // Scope entries are '@'-separated: 0 material, 1 aux property, 2 config code, 3 track
        // number, 4 project, 5 lot, 6 material attribute, 7 material group, 8 WBS. This refresh is
        // off unless the background parameter calcUpdateMatInfo is "1", and then the input is
        // returned untouched.
        String updateMatInfo = CadBgParamUtils.getCadBgParamForString("calcUpdateMatInfo", "0");
        if (!"1".equals(updateMatInfo)) {
            return matEntryInfos;
        }
        if (CadEmptyUtils.isEmpty(matEntryInfos)) {
            return matEntryInfos;
        }
        // Ids come from the first field, and entries with an empty first field are skipped. When
        // no id is found, the input list is returned as it is.
        Set<Long> matIds = new HashSet<>(10);
        for (String matEntryInfo : matEntryInfos) {
            String[] split = matEntryInfo.split("@");
            if (CadEmptyUtils.isEmpty(split[0])) {
                continue;
            }
            matIds.add(Long.parseLong(split[0]));
        }
        if (CadEmptyUtils.isEmpty(matIds)) {
            return matEntryInfos;
        }
        // Rewritten entries go to this new list, and each rewritten entry is removed from the
        // input list. The caller's list therefore keeps only entries with an empty first field.
        List<String> matEntryInfoList = new ArrayList<>(10);

        //缓存卷算内容，存储物料与物料属性信息
        Map<String, String> matInfoMap = new HashMap<>(16);
        // With rule calculation, the attribute comes from the material production info of the
        // production orgs. The first row per material wins, and the four recognised attribute
        // codes map to the letters A to D; rows with any other code add nothing.
        if (isStartBomRuleCalc) {
            //生产组织为空时直接返回
            if (CadEmptyUtils.isEmpty(productOrgs)) {
                // With no production orgs, an empty list is returned and the input is not touched,
                // so the caller drops every scope entry.
                return matEntryInfoList;
            }
            DataSet matProduceInfo = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgs, matIds);
            while (matProduceInfo.hasNext()) {
                Row row = matProduceInfo.next();
                String material = row.getString("masterid");
                if (kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(material) || matInfoMap.containsKey(material)) {
                    continue;
                }
                String materialAttr = row.getString("materialattr");
                if ("10030".equals(materialAttr)) {
                    matInfoMap.put(material, "A");
                } else if ("10040".equals(materialAttr)) {
                    matInfoMap.put(material, "B");
                } else if ("10050".equals(materialAttr)) {
                    matInfoMap.put(material, "C");
                } else if ("10020".equals(materialAttr)) {
                    matInfoMap.put(material, "D");
                }
            }
            Iterator<String> iterator = matEntryInfos.iterator();
            while (iterator.hasNext()) {
                String matEntryInfo = iterator.next();
                // Every entry must split into at least nine fields.
                String[] split = matEntryInfo.split("@");
                if (CadEmptyUtils.isEmpty(split[0])) {
                    continue;
                }
                // Only field 6 is replaced, and a material with no production info defaults to B.
                // For example, "11@2@3@4@5@L@A@7@9" with a mapped C becomes "11@2@3@4@5@L@C@7@9".
                String matAttr = matInfoMap.getOrDefault(split[0], "B");
                matEntryInfo = split[0] + "@" + split[1] + "@" + split[2] + "@" + split[3] + "@" + split[4]
                        + "@" + split[5] + "@" + matAttr + "@" + split[7] + "@" + split[8];
                iterator.remove();
                matEntryInfoList.add(matEntryInfo);
            }
        } else {
            //获取"成本BOM"中的物料对应的卷算内容
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and(new QFilter("material", "in", matIds));
            filter.and(new QFilter("enable", "=", Boolean.TRUE));
            filter.and(new QFilter("status", "=", "C"));
            DataSet matCalcProp = QueryServiceHelper.queryDataSet("updateMatInfo",
                    "cad_bomsetting",
                    "material,auxprop,configuredcode,tracknumber,project,lot,wbs,matcalcprop",
                    new QFilter[]{filter}, null);
            while (matCalcProp.hasNext()) {
                Row row = matCalcProp.next();
                String material = row.getString("material");
                if (kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                String auxprop = row.getString("auxprop");
                String configuredcode = row.getString("configuredcode");
                String tracknumber = row.getString("tracknumber");
                String project = row.getString("project");
                String lot = row.getString("lot");
                String wbs = row.getString("wbs");
                String materialAttr = row.getString("matcalcprop");
                String key = material + "@" + auxprop + "@" + configuredcode + "@" + tracknumber + "@"
                + project + "@" + lot + "@" + wbs;
                if (matInfoMap.containsKey(key)) {
                    continue;
                }
                matInfoMap.put(key, materialAttr);
            }
            Iterator<String> iterator = matEntryInfos.iterator();
            while (iterator.hasNext()) {
                String matEntryInfo = iterator.next();
                String[] split = matEntryInfo.split("@");
                if (CadEmptyUtils.isEmpty(split[0])) {
                    continue;
                }
                // The lookup key uses fields 0 to 5 plus field 8, in the same order as the query
                // key. An entry with no matching setting defaults to B.
                String key = split[0] + "@" + split[1] + "@" + split[2] + "@" + split[3]
                        + "@" + split[4] + "@" + split[5] + "@" + split[8];
                String matAttr = matInfoMap.getOrDefault(key, "B");
                matEntryInfo = split[0] + "@" + split[1] + "@" + split[2] + "@" + split[3] + "@" + split[4]
                        + "@" + split[5] + "@" + matAttr + "@" + split[7] + "@" + split[8];
                iterator.remove();
                matEntryInfoList.add(matEntryInfo);
            }
        }
        return matEntryInfoList;
    }

    /**
     * @param bomRuleSettingId 规则方案
     * @param productOrgs      生产组织
     * @param materials        物料
     * @return 生产组织 -> wbs -> 物料
     * @description 根据bom分配获取物料对应的生产组织
     */
    private Map<Long, Map<Long, List<Material>>> getManuOrgMatsByBom(Long bomRuleSettingId, Set<Long> productOrgs,
                                                                     List<Material> materials) {
        // Builds a map from production org to WBS to materials, taking the org from the
        // best-ranked BOM of the rule's source entity for each material. Without a rule id the map
        // is empty. All material ids are queried, but only materials with a non-empty config code
        // are placed in the map.
        Map<Long, Map<Long, List<Material>>> manuOrgMatMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(bomRuleSettingId)) {
            return manuOrgMatMap;
        }
        //过滤逻辑保持两个，一个用于存储物料集合，可以判断是否存在配置信息，另外一个用于查询条件
        Map<Long, List<Material>> matMap = new HashMap<>(16);
        Set<Long> matIds = new HashSet<>(10);
        for (Material material : materials) {
            Long key = material.getMaterialId();
            if (!CadEmptyUtils.isEmpty(Long.valueOf(material.getConfiguredcode()))) {
                matMap.computeIfAbsent(key, p -> new ArrayList<>()).add(material);
                //无配置时，不在获取相应的生产组织和配置信息
            }
            matIds.add(material.getMaterialId());
        }
        //查询bom规则方案
        DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(bomRuleSettingId);
        //1、根据规则方案中的数据源，获取其值
        String entity = bomRuleSettingObj.getString("srcbom");
        //根据规则方案中的过滤条件设置查询条件
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        // The rule's stored filter is turned into a query filter only when it has at least one
        // row; otherwise only the fixed filters below apply.
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        //过滤条件
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        //根据数据源查询对应的生产组织，因为使用的字段会存在对应关系，所以可以查询出来处理成Set使用
        String orgField = "manuorg";
        String matField = "material";
        if ("pdm_mftbom".equals(entity)) {
            //pdm_mftbom使用字段为createorg、material.masterid
            orgField = "createorg";
            matField = "material.masterid";
        }
        // Limits rows to BOMs visible under the org-control rules for the production orgs, and to
        // enabled BOMs with status C.
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), entity);
        filterList.add(orgFilter);
        filterList.add(new QFilter(matField, "in", matIds));
        filterList.add(new QFilter("enable","=", "1"));
        filterList.add(new QFilter("status","=", "C"));
        // 拼接排序规则，让上面获取到的值为最匹配的值
        DynamicObjectCollection entryEntitys = bomRuleSettingObj.getDynamicObjectCollection("entryentity");
        // Sorting starts with ctrlstrategy descending, then each rule entry with a source field is
        // appended after a comma. Entries (f1, asc) and (f2, desc) give "ctrlstrategy desc,f1
        // asc,f2 desc", and entries with a blank field are skipped.
        StringBuilder orderStr = new StringBuilder();
        orderStr.append("ctrlstrategy desc");
        for (int i=0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (CadEmptyUtils.isEmpty(srcfield)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(orderStr.toString())) {
                orderStr.append(srcfield);
                orderStr.append(" ");
                orderStr.append(sequence);
            } else  {
                orderStr.append(",");
                orderStr.append(srcfield);
                orderStr.append(" ");
                orderStr.append(sequence);
            }
        }
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getManuOrgByBom", entity
                , orgField  + ",auxproperty,configuredcode,wbs," + matField, filterList.toArray(new QFilter[0]), orderStr.toString());
        matIds.clear();
        Set<Long> existMats = new HashSet<>(100);
        // Rows arrive in the order above, and only the first row with an org is used for each
        // material. Rows without an org are skipped without marking the material, so a later row
        // can still decide its org.
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Long org = row.getLong(orgField);
            if (CadEmptyUtils.isEmpty(org)) {
                continue;
            }
            long material = row.getLong(matField);
            if (existMats.contains(material)) {
                continue;
            }
            // All Material objects sharing the material id go to that single org and are split by
            // their WBS.
            if (matMap.containsKey(material)) {
                List<Material> mats = matMap.get(material);
                Map<Long, List<Material>> map = manuOrgMatMap.computeIfAbsent(org, p -> new HashMap<>());
                for (Material mat : mats) {
                    map.computeIfAbsent(mat.getWbs(), p -> new ArrayList<>()).add(mat);
                }
            }
            existMats.add(material);
        }
        return manuOrgMatMap;
    }

    /**
     * Scope type 0 never locks, and the lock is taken only when calculating the current level or
     * by track number. Keycols are locked under "stdcalc" for this cost type and app. If any lock
     * fails and the failed keycols resolve to BOM materials, the lock is released and the run
     * stops with the materials listed. A lock that succeeds is left held.
     */
    private void checkLock(Long costTypeId, List<String> keycols, int scopType, Boolean calcCurLevel, Boolean trackCalc,
                           String appNum) {
        if (scopType == 0) {
            return;
        }
        if (calcCurLevel || trackCalc) {
            RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", costTypeId, new HashSet<>(keycols), appNum);
            redisBatchLock.lock();
            Set<String> lockFailedKeys = redisBatchLock.getLockFailedKeys();
            DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(lockFailedKeys);
            String lockMsg = "";
            while (bomMatDataSetByKeyCol.hasNext()) {
                // 根据获取获取唯一值，表示同一对象
                Row row = bomMatDataSetByKeyCol.next();
                String matnumber = row.getString("matnumber");
                String matname = row.getString("matname");
                String auxproperty = row.getString("auxproperty");
                String configuredcodenum = row.getString("configuredcodenum");
                String msg = "";
                // The description includes the aux property and the config number only when they
                // are present, giving four message forms.
                if (!CadEmptyUtils.isEmpty(auxproperty) && !CadEmptyUtils.isEmpty(configuredcodenum)) {
                    msg = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性id：%3$s；配置号：%4$s】", "BOMExpand_5"
                            , "macc-cad-algox"), matnumber, matname, auxproperty, configuredcodenum);
                } else if (!CadEmptyUtils.isEmpty(auxproperty)) {
                    msg = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性id：%3$s】", "BOMExpand_6",
                            "macc-cad-algox"), matnumber, matname, auxproperty);
                } else if (!CadEmptyUtils.isEmpty(configuredcodenum)) {
                    msg = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】", "BOMExpand_7",
                            "macc-cad-algox"), matnumber, matname, configuredcodenum);
                } else {
                    msg = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】", "BOMExpand_8",
                            "macc-cad-algox"), matnumber, matname);
                }
                // Descriptions are joined with "、"; for example, two materials give "A、B" inside
                // the error message.
                if (CadEmptyUtils.isEmpty(lockMsg)) {
                    lockMsg = msg;
                } else {
                    lockMsg = lockMsg + "、" + msg;
                }
            }
            if (!CadEmptyUtils.isEmpty(lockMsg)) {
                String errorMsg = ResManager.loadKDString("%1$s正在进行卷算，请稍后再执行。", "BOMExpand_9",
                        "macc-cad-algox");
                redisBatchLock.unlock();
                logger.info(String.format(errorMsg, lockMsg));
                throw new KDBizException(String.format(errorMsg, lockMsg));
            }
        }
    }


    //处理配置bom结构
    private void dealConfigBomStruct(StandCostCalcParam calcParam, Map<Long, Map<Long, List<Material>>> manuOrgMatMap) {
        // Default-config runs handle each org and WBS group. Materials with a non-empty id have
        // their keycols added to the parameter's default-config list and removed from the purchase
        // set. The default config numbers are then fetched, and the run fails only when the
        // accumulated default list is still empty.
        if (calcParam.isDefaultConfigCalc()) {
            for (Map.Entry<Long, Map<Long, List<Material>>> entry : manuOrgMatMap.entrySet()) {
                Long manuOrg = entry.getKey();
                Map<Long, List<Material>> wbsMaterialIdMap = entry.getValue();
                calcParam.getManuOrgConfigBomInfoDataSet().remove(manuOrg);
                for(Map.Entry<Long, List<Material>> wbsMatMap : wbsMaterialIdMap.entrySet()){
                    Long wbs = wbsMatMap.getKey();
                    List<Material> materials = wbsMatMap.getValue();
                    //获取默认配置号
                    List<String> defaultConfigKeycols = new ArrayList<>(10);
                    Set<Long> matIds = new HashSet<>(10);
                    for (Material material : materials) {
                        if (CadEmptyUtils.isEmpty(Long.valueOf(material.getMaterialId()))) {
                            continue;
                        }
                        defaultConfigKeycols.add(material.getKeycol());
                        matIds.add(material.getMaterialId());
                    }
                    calcParam.getDefaultConfigKeycols().addAll(defaultConfigKeycols);
                    if(CadEmptyUtils.isEmpty(calcParam.getDefaultConfigKeycols())){
                        throw new KDBizException(
                                ResManager.loadKDString("没有需要计算的配置件。 ", "BOMExpand_11",
                                        "macc-cad-algox"));
                    }
                    // 默认配置号获取到后将其剔除采购物料
                    defaultConfigKeycols.forEach(calcParam.getCalcPurMaterials()::remove);
                    getConfigBomInfoJsStrExt(calcParam,manuOrg, wbs, matIds, calcParam.getCalcDate());
                }
            }
        } else if (calcParam.isTrackCalc()) {
            // Track runs split each org and WBS group into materials with a config code, fetched
            // by config id, and materials without one, fetched by material id. Both results are
            // appended to the org's string list, and failures from every org are reported together
            // at the end.
            Set<Long> failMatIds = Sets.newHashSetWithExpectedSize(16);
            for (Map.Entry<Long, Map<Long, List<Material>>> entry : manuOrgMatMap.entrySet()) {
                Long manuOrg = entry.getKey();
                Map<Long, List<Material>> wbsConfigIdMap = entry.getValue();
                for(Map.Entry<Long, List<Material>> wbsConfigMap : wbsConfigIdMap.entrySet()){
                    Long wbs = wbsConfigMap.getKey();
                    List<Material> materials = wbsConfigMap.getValue();
                    Set<Long> configCodeIds = new HashSet<>(10);
                    Set<Long> materialIds = new HashSet<>(10);
                    for (Material material : materials) {
                        if (CadEmptyUtils.isEmpty(Long.valueOf(material.getConfiguredcode()))) {
                            materialIds.add(material.getMaterialId());
                            continue;
                        }
                        configCodeIds.add(material.getConfiguredcode());
                    }
                    List<String> configBomInfoJsStr = new ArrayList<>(10);
                    if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                        configBomInfoJsStr.addAll(kd.macc.cad.common.helper.StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, wbs, new ArrayList<>(configCodeIds),
                                calcParam.getCalcDate(), false, failMatIds));
                    }
                    if (!CadEmptyUtils.isEmpty(materialIds)) {
                        configBomInfoJsStr.addAll(kd.macc.cad.common.helper.StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, materialIds, wbs,
                                calcParam.getCalcDate(), false, failMatIds));
                    }
                    calcParam.getManuOrgConfigBomInfoJsStrList().computeIfAbsent(manuOrg, p -> new ArrayList<>()).addAll(configBomInfoJsStr);
                }
            }
            if (failMatIds.size() > 0) {
                logErrorMaterialInfoForConfig(failMatIds,
                        ResManager.loadKDString("物料“%s”没有获取到选配清单。", "BOMExpand_12",
                                "macc-cad-algox"));
            }
        }
    }

    /**
     * @param materials
     * @return List<String>
     * @description 获取本次卷算需要卷算的所有物料的信息
     */
    private List<String> getCalcMatKeycols(List<Material> materials) {
        // Gives the keycols the checker should confirm. A material without a track number uses its
        // own keycol. A tracked one gets a keycol built from material, config code and lot only,
        // plus the aux property when aux is used and affects price.
        if (CadEmptyUtils.isEmpty(materials)) {
            return new ArrayList<>();
        }
        List<String> calcMatKeycols = new ArrayList<>(10);
        for (Material material : materials) {
            long tracknumber = material.getTracknumber();
            // 无跟踪号时直接使用物料的keycol
            if (CadEmptyUtils.isEmpty(Long.valueOf(tracknumber))) {
                calcMatKeycols.add(material.getKeycol());
            } else {
                // 有跟踪号时，按物料、配置号、批次重新计算keycol
                Map<String, Object> keycolMap = new HashMap<>(16);
                keycolMap.put("material", material.getMaterialId());
                keycolMap.put("configuredcode", material.getConfiguredcode());
                keycolMap.put("lot", material.getLot());
                // 如果影响价格，存在辅助属性，那么需要处理辅助属性
                if (material.isIsuseauxpty() && material.isAffectPrice()) {
                    keycolMap.put("auxproperty", material.getMaterialAuxPropId());
                }
                String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(),
                        true).getKeycol();
                calcMatKeycols.add(keycol);
            }
        }
        return calcMatKeycols;
    }

    /**
     * @param materials 详细物料
     * @param keycols
     * @param matConfigCodeTrackNumMap
     * @param wizardMatScopInfos
     * @param trackCalc
     * @description 设置卷算内容相关信息
     */
    private void setCalcMaterialInfos(List<Material> materials, List<String> keycols,
                                      Map<String, Set<Long>> matConfigCodeTrackNumMap,List<String> wizardMatScopInfos, Boolean trackCalc) {
        // Appends one keycol per material to the parameter's keycol list. Tracked materials use a
        // keycol built from material, WBS and config code, and the others use their own keycol. In
        // track calculation the track number is also recorded under that keycol, and one ten-field
        // scope string is added per material.
        if (CadEmptyUtils.isEmpty(materials)) {
            return;
        }
        for (Material material : materials) {
            Long matId = material.getMaterialId();
            Long auxpty = material.getMaterialAuxPropId();
            Long configuredCodeId = material.getConfiguredcode();
            Long trackNumberId = material.getTracknumber();
            Long projectId = material.getProject();
            String lot = material.getLot();
            material.getWbs();
            // 物料属性/卷算方式
            String matcalcprop = material.getMaterialAttr();
            // A single space stands in as the config keycol for untracked materials and is written
            // into the ninth field of the scope string.
            String configKeycolForTrack = " ";
            if (!CadEmptyUtils.isEmpty(trackNumberId)) {
                Map<String, Object> values = new HashMap<>(16);
                values.put("material", material.getMaterialId());
                values.put("wbs", material.getWbs());
                values.put("configuredcode", material.getConfiguredcode());
                Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
                configKeycolForTrack = calcKey.getKeycol();
                // 自定义卷算,携带keycol值前端列表使用
                keycols.add(configKeycolForTrack);
            } else {
                keycols.add(material.getKeycol());
            }
            if (trackCalc) {
                if (!CadEmptyUtils.isEmpty(trackNumberId)) {
                    matConfigCodeTrackNumMap.computeIfAbsent(configKeycolForTrack, p -> new HashSet<>()).add(trackNumberId);
                } else {
                    matConfigCodeTrackNumMap.computeIfAbsent(material.getKeycol(), p -> new HashSet<>()).add(trackNumberId);
                }
            }
            //更新卷算内容 存储卷算范围相关属性，mat+"@"+auxproperty+"@"+configuedcode+"@"+tracknumber+"@"+lot+"@"+project+"@"+matcalcprop
            String matInfoStr = matId + "@" + auxpty + "@" + configuredCodeId + "@" + trackNumberId + "@" + lot + "@"
                    + projectId + "@" + matcalcprop + "@" + material.getKeycol() + "@" + configKeycolForTrack + "@" + material.getKeycolId();
            wizardMatScopInfos.add(matInfoStr);
        }
    }

    /**
     * @param manuOrg     生产组织
     * @param materialIds 物料
     * @description 配置物料无配置号时，获取默认配置号并解析配置bom结构
     */
    private void getConfigBomInfoJsStrExt(StandCostCalcParam calcParam, Long manuOrg, Long wbs, Set<Long> materialIds, Date calcDate) {
        // With no material ids, no service call is made and nothing is added for this org.
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return;
        }
        // The service request is a JSON array holding one {material, org} object per material, all
        // with the same production org.
        JSONArray array = new JSONArray();
        for (Long materialId : materialIds) {
            JSONObject json = new JSONObject();
            json.put("material", materialId);
            json.put("org", manuOrg);
            array.add(json);
        }
        Set<Long> hasConfigMaterialId = Sets.newHashSetWithExpectedSize(16);
        List<Long> configCodeIds = new ArrayList<>();
        try {
            logger.info("调用接口，获取默认配置号开始。参数：生产组织：{}，物料：{}。", manuOrg, materialIds);
            String jsonObjectString = (String) DispatchServiceHelper.invokeService("zhny.mmc.pdm.servicehelper", "pdm",
                    "ConfigCodeSearchService", "getDefaultConfigCode", new Object[]{array.toString()});
            logger.info("调用接口，获取默认配置号结束。接口返回结果：{}", jsonObjectString);
            // A response with no "data" array ends the method without reporting missing materials.
            // Each returned entry marks its material as answered, even when its config id is
            // empty, but only non-empty ids are collected.
            JSONObject jsonObject = JSONObject.parseObject(jsonObjectString);
            JSONArray configList = (JSONArray) jsonObject.get("data");
            if (configList == null) {
                return;
            }
            for (int i = 0; i < configList.size(); i++) {
                JSONObject config = (JSONObject) configList.get(i);
                Long configId = (Long) config.get("id");
                hasConfigMaterialId.add(config.getLong("material"));
                if (CadEmptyUtils.isEmpty(configId)) {
                    continue;
                }
                configCodeIds.add(configId);
            }
            logger.info("调用接口，获取默认配置号完成。配置号：{}", configCodeIds);
        } catch (NumberFormatException e) {
            logger.error("调用接口，获取默认配置号失败。", e);
            throw new KDBizException(
                    ResManager.loadKDString("调用获取默认配置号接口失败。", "BOMExpand_13",
                            "macc-cad-algox"));
        }

        // What remains are the requested materials the service did not answer for. The caller's
        // set is changed in place.
        materialIds.removeAll(hasConfigMaterialId);
        logger.info("BOMExpand hasConfigMaterialId:{}", hasConfigMaterialId);
        logger.info("BOMExpand materialIds:{}", materialIds);

        if (!materialIds.isEmpty()) {
            logErrorMaterialInfoForConfig(materialIds,
                    ResManager.loadKDString("物料“%s”没有获取到默认配置号。", "BOMExpand_14",
                            "macc-cad-algox"));
        }
        if (CadEmptyUtils.isEmpty(configCodeIds)) {
            return;
        }
        // Fails when more config numbers than configBomMaxSize (default 20000) come back; exactly
        // the limit passes.
        int size = CadBgParamUtils.getCadParamForInt("configBomMaxSize", 20000);
        if (configCodeIds.size() > size) {
            throw new KDBizException(ResManager.loadKDString("当前卷算物料获取默认的配置号超过%s个，请重新选择。", "BOMExpand_15",
                    "macc-cad-algox", size));
        }
        logger.info("获取配置bom总数量,{}", configCodeIds.size());
        Set<Long> failMatId = Sets.newHashSetWithExpectedSize(16);
        // A one-element array lets the lambda advance the batch number shown in the log.
        final int[] count = {1};
        // The org's entry is removed once per org in dealConfigBomStruct, so the first non-empty
        // batch result starts the data set with distinct, and later ones are unioned onto it.
        //分批处理配置bom结构
        int partitionSize = CadBgParamUtils.getCadParamForInt("configBomPartitionSize", 200);
        Lists.partition(configCodeIds, partitionSize).forEach(configCodeIdSubList -> {
            logger.info("解析第{}批bom结构开始。", count[0]);
            //根据配置号获获取配置bom
            List<String> configBomInfoJsStrExts = kd.macc.cad.common.helper.StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, wbs, configCodeIdSubList,
                    calcDate, false, failMatId);
            for (String configBomInfoJsStrExt : configBomInfoJsStrExts) {
                if (CadEmptyUtils.isEmpty(configBomInfoJsStrExt)) {
                    continue;
                }
                // Each non-empty JSON string is parsed into rows against the calculation parameter
                // and turned into a DataSet before merging.
                List<Object[]> objects = AnalysisBOMStructHelper.analysisBOMResultExt(calcParam,configBomInfoJsStrExt);
                DataSet configBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSet(objects);
                if(calcParam.getManuOrgConfigBomInfoDataSet().get(manuOrg)== null ){
                    calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg, configBomDataSet.distinct());
                }else{
                    DataSet dataSet = calcParam.getManuOrgConfigBomInfoDataSet().get(manuOrg).union(configBomDataSet);
                    calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg, dataSet);
                }
            }
            logger.info("解析第{}批bom结构结束。", count[0]);
            count[0]++;
        });

        // Materials without a selection list in any batch are reported once, after all batches.
        if (failMatId.size() > 0) {
            logErrorMaterialInfoForConfig(failMatId,
                    ResManager.loadKDString("物料“%s”没有获取到选配清单。", "BOMExpand_12",
                            "macc-cad-algox"));
        }
    }

    /**
     * Looks up the materials' numbers and names and joins them with "、" (for example
     * "M1/Bolt、M2/Nut"). The joined text fills the %s of msg, and the result goes to the business
     * log under the default-config catalog. Ids not found in bd_material are left out.
     */
    private void logErrorMaterialInfoForConfig(Set<Long> materialIds, String msg) {
        QFilter qf = new QFilter("id", "in", materialIds);
        DataSet ds = QueryServiceHelper.queryDataSet("macc-cad.BOMExpand",
                "bd_material", "number,name", qf.toArray(), null);
        StringBuilder matMsg = new StringBuilder();
        while (ds.hasNext()) {
            Row row = ds.next();
            String number = row.getString("number");
            String name = row.getString("name");
            if (matMsg.length() == 0) {
                matMsg.append(number).append('/').append(name);
            } else {
                matMsg.append('、').append(number).append('/').append(name);
            }
        }
        logger.info("调用接口，获取默认配置号完成。物料：{}，没有获取到选配清单。", matMsg);
        write2LogCustom(ResManager.loadKDString("默认配置号卷算", "BOMExpand_16",
                "macc-cad-algox"), String.format(msg, matMsg), Boolean.TRUE);
    }

    /**
     * @param costTypeId
     * @param scopeType 卷算范围
     * @param matEntryInfos 卷算内容的物料属性拼接字符串
     * @param matGroupStd 物料分组标准
     * @param configMat 是否只配置号
     * @param calcDate 卷算日期
     * @param startRuleCalc 是否启动规则卷算
     * @return Map<Integer, List<Material>>
     * @description 根据卷算范围，获取物料信息
     */
    private Map<Integer, List<Material>> getScopeTypeAndMaterials(Long costTypeId, int scopeType,
                                                                  List<String> matEntryInfos, Long matGroupStd, Boolean configMat, Date calcDate, Boolean startRuleCalc) {
        // Only scope type 1 yields materials: the explicit entries plus every material expanded
        // from the listed groups. Any other scope type maps to an empty list. Overlaps between the
        // two sources are removed later, by keycol, in preDealCalcData.
        Map<Integer, List<Material>> scopeTypeAndMaterials = new HashMap<>(16);
        List<Material> materials = new ArrayList<>(200);
        if (scopeType == 1) {
            materials.addAll(getMaterials(matEntryInfos));
            //按物料分组补充物料
            materials.addAll(getMaterialByGroupIds(costTypeId, matEntryInfos, matGroupStd, configMat, calcDate, startRuleCalc));
        }
        scopeTypeAndMaterials.put(scopeType, materials);
        return scopeTypeAndMaterials;
    }

    /**
     * @param matEntryInfos 卷算内容的物料属性拼接字符串
     * @return List<Material>
     * @description 根据卷算内容解析物料信息
     */
    private List<Material> getMaterials(List<String> matEntryInfos) {
        // Builds one Material per entry whose first field is set; every other field is optional.
        List<Material> materials = new ArrayList<>(matEntryInfos.size());
        if (CadEmptyUtils.isEmpty(matEntryInfos)) {
            return materials;
        }
        for (String matEntryInfo : matEntryInfos) {
            String[] split = matEntryInfo.split("@");
            if (CadEmptyUtils.isEmpty(split[0])) {
                continue;
            }
            Material material = new Material();
            material.setMaterialId(Long.parseLong(split[0]));
            // A present aux property also marks the material as using aux properties that affect
            // price, so the aux id becomes part of the keycol.
            if (!CadEmptyUtils.isEmpty(split[1])) {
                material.setIsuseauxpty(true);
                material.setAffectPrice(true);
                material.setMaterialAuxPropId(Long.parseLong(split[1]));
            }
            if (!CadEmptyUtils.isEmpty(split[2])) {
                material.setConfiguredcode(Long.parseLong(split[2]));
            }
            if (!CadEmptyUtils.isEmpty(split[3])) {
                material.setTracknumber(Long.parseLong(split[3]));
            }
            if (!CadEmptyUtils.isEmpty(split[4])) {
                material.setProject(Long.parseLong(split[4]));
            }
            if (!CadEmptyUtils.isEmpty(split[5])) {
                material.setLot(split[5]);
            }
            if (!CadEmptyUtils.isEmpty(split[8])) {
                material.setWbs(Long.parseLong(split[8]));
            }
            // 物料属性为B时按采购物料处理
            String matcalcprop = split[6];
            // Attribute B marks the material for a purchase price, and preDealCalcData later moves
            // it out of the material list.
            if ("B".equals(matcalcprop)) {
                material.setPurPrice(Boolean.TRUE);
            }
            material.setMaterialAttr(matcalcprop);
            // The keycol is computed after every field is set, because it is derived from them.
            material.setKeycol();
            materials.add(material);
        }
        return materials;
    }

    /**
     * @param costTypeId
     * @param matEntryInfos
     * @param matGroupStdId
     * @param configMat
     * @param calcDate
     * @param startRuleCalc
     * @return List<Material>
     * @description 根据物料分组获取物料信息
     */
    private List<Material> getMaterialByGroupIds(Long costTypeId,List<String> matEntryInfos, Long matGroupStdId, Boolean configMat, Date calcDate, Boolean startRuleCalc) {
        // Expands the group ids in field 7 into materials. Groups are loaded, their classified
        // materials are resolved under the group standard and filtered by config property, and a
        // Material is then built from either the production attributes or the cost BOM settings.
        List<Material> materials = new ArrayList<>();
        if (CadEmptyUtils.isEmpty(matEntryInfos)) {
            return  materials;
        }
        DynamicObject matGroupStd = BusinessDataServiceHelper.loadSingleFromCache(matGroupStdId, "bd_materialgroupstandard");
        DynamicObjectCollection matGroupItems = new DynamicObjectCollection();
        List<Long> matGroupIds = new ArrayList<>(10);
        for (String matEntryInfo : matEntryInfos) {
            String[] split = matEntryInfo.split("@");
            if (CadEmptyUtils.isEmpty(split[7])) {
                continue;
            }
            matGroupIds.add(Long.parseLong(split[7]));
        }

        DynamicObject[] dyos = BusinessDataServiceHelper.load(matGroupIds.toArray(), EntityMetadataCache.getDataEntityType("bd_materialgroup"));
        matGroupItems.addAll(Arrays.asList(dyos));
        // When no group object loads, no material is added.
        if (CadEmptyUtils.isEmpty(matGroupItems)) {
            return  materials;
        }
        Set<Long> classifiedMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(matGroupItems, false, matGroupStd);
        //获取子项物料的明细物料集合，需要根据是否获取配置号判断
        classifiedMaterialIds = getDetailMatIds(classifiedMaterialIds, configMat);
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("status", "=", "C");
        QFilter matFilter = new QFilter("material", "in", classifiedMaterialIds);
        // Production orgs are recomputed from the imitate cost type at the calculation date here,
        // not taken from the parameter.
        Set<Long> productOrgs = StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcDate);
        Map<Long, String> matInfoMap = getMatInfoMap(productOrgs, classifiedMaterialIds);

        // With rule calculation, each classified material becomes one Material whose attribute
        // comes from its production info; a material with no production info gets B and is
        // purchase-priced.
        if (startRuleCalc) {
            for (Long classifiedMaterialId : classifiedMaterialIds) {
                Material material = new Material();
                material.setMaterialId(classifiedMaterialId);
                material.setMaterialAttr(matInfoMap.get(classifiedMaterialId) == null ? "B" : matInfoMap.get(classifiedMaterialId));
                if ("B".equals(material.getMaterialAttr())) {
                    material.setPurPrice(Boolean.TRUE);
                }
                material.setKeycol();
                materials.add(material);
            }
        } else {
            //使用“成本BOM”中的数据
            DynamicObjectCollection bomSettingInfoList = QueryServiceHelper.query("cad_bomsetting",
                    "material.id material,bomversion.id matversion,auxprop.id auxpty,configuredcode,tracknumber,project,lot,wbs,matcalcprop,"
                            + "material.isuseauxpty isuseauxpty,material.auxptyentry.isaffectprice isaffectprice,material.isenablematerialversion isenablematerialversion",
                    new QFilter[]{filter, matFilter});
            // Without rule calculation, each cost BOM setting row with status C becomes one
            // Material, so a material with several settings yields several entries.
            for (DynamicObject dynamicObject : bomSettingInfoList) {
                Material material = toMaterial(dynamicObject);
                String matcalcprop = dynamicObject.getString("matcalcprop");
                material.setMaterialAttr(matcalcprop);
                if ("B".equals(matcalcprop)) {
                    material.setPurPrice(Boolean.TRUE);
                }
                materials.add(material);
            }
        }
        return materials;
    }

    /**
     * @param classifiedMaterialIds 物料
     * @param configMat
     * @description 获取明细物料
     */
    private Set<Long> getDetailMatIds(Set<Long> classifiedMaterialIds, Boolean configMat) {
        // Keeps only materials whose config property is "2" when configured materials are wanted,
        // and "1" or "3" otherwise; the master ids of the matches are returned.
        QFilter idFilter = new QFilter("id", "in", classifiedMaterialIds);
        if(configMat) {
            idFilter.and(new QFilter("configproperties", "=", "2"));
        }else {
            idFilter.and(new QFilter("configproperties", "in", new String[]{"1", "3"}));
        }
        DynamicObjectCollection results = QueryServiceHelper.query("bd_material", "masterid", new QFilter[]{idFilter});
        Set<Long> matIds = new HashSet<>(200);
        for (DynamicObject result : results) {
            matIds.add(result.getLong("masterid"));
        }
        return matIds;
    }

    /**
     * @param productOrgs
     * @param ids
     * @return Map<Long, String>
     * @description 获取物料在生产组织下的物料属性
     */
    private Map<Long, String> getMatInfoMap(Set<Long> productOrgs, Set<Long> ids) {
        // Rows count when their creating org is one of the production orgs, or when their control
        // strategy is "5", and they must be enabled with status C. Attribute codes map to A to D
        // and any other code maps to B. When several rows share a master id, the last row read
        // wins.
        QFilter orgFilter = new QFilter("createorg", "in", productOrgs);
        orgFilter.or(new QFilter("ctrlstrategy", "=", "5"));
        QFilter matInfoFilter = new QFilter("masterid", "in", ids);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection results = QueryServiceHelper.query("bd_materialmftinfo", "masterid,materialattr", new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter});
        Map<Long, String> matInfoMap = new HashMap<>(16);
        for (DynamicObject result : results) {
            String materialAttr = result.getString("materialattr");
            if ("10030".equals(materialAttr)) {
                matInfoMap.put(result.getLong("masterid"), "A");
            } else if ("10040".equals(materialAttr)) {
                matInfoMap.put(result.getLong("masterid"), "B");
            } else if ("10050".equals(materialAttr)) {
                matInfoMap.put(result.getLong("masterid"), "C");
            } else if ("10020".equals(materialAttr)) {
                matInfoMap.put(result.getLong("masterid"), "D");
            } else {
                matInfoMap.put(result.getLong("masterid"), "B");
            }
        }
        return matInfoMap;
    }

    /**
     * @param dyo dyo
     * @return Material
     * @description 转化对象
     */
    private Material toMaterial(DynamicObject dyo) {
        // The aux id is kept only when the material uses aux properties that affect price. The
        // keycol is computed after all fields are set.
        Material material = new Material();
        material.setMaterialId(dyo.getLong("material"));
        material.setConfiguredcode(dyo.getLong("configuredcode"));
        material.setIsuseauxpty(dyo.getBoolean("isuseauxpty"));
        material.setAffectPrice(dyo.getBoolean("isaffectprice"));
        if (material.isIsuseauxpty() && material.isAffectPrice()) {
            material.setMaterialAuxPropId(dyo.getLong("auxpty"));
        }
        material.setTracknumber(dyo.getLong("tracknumber"));
        material.setLot(dyo.getString("lot"));
        material.setProject(dyo.getLong("project"));
        material.setWbs(dyo.getLong("wbs"));
        material.setKeycol();
        return material;
    }

    /**
     * @param srcEntity 源实体
     * @param bomIdSet  bomId集合
     * @return Set<String>
     */
    public Set<String> getBomMaterialKcs(String srcEntity, Set<Long> bomIdSet) {
        // Returns the distinct keycols, built from material, aux property and config code, of the
        // given BOMs. For pdm_mftbom the material master is one level deeper, and BOMs with an
        // empty material are skipped.
        QFilter filter = new QFilter("id", "in", bomIdSet);
        //获取物料使用的字段
        String matFields = "material.masterid material";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid.masterid material";
        }
        DynamicObjectCollection bomDyos = QueryServiceHelper.query(srcEntity, "auxproperty,configuredcode," + matFields, new QFilter[]{filter});
        Set<String> materialKcs = new HashSet<>(200);
        for (DynamicObject bomDyo : bomDyos) {
            if (CadEmptyUtils.isEmpty(Long.valueOf(bomDyo.getLong("material")))) {
                continue;
            }
            Map<String, Object> values = new HashMap<>(5);
            values.put("material", bomDyo.getLong("material"));
            values.put("auxproperty", bomDyo.getLong("auxproperty"));
            values.put("configuredcode", bomDyo.getLong("configuredcode"));
            Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
            materialKcs.add(calcKey.getKeycol());
        }
        return materialKcs;
    }
}
