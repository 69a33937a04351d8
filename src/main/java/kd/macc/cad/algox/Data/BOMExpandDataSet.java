/*
 * Builds the flat list of BOM expansion nodes that a standard-cost roll-up works on. The nodes
 * come from one of three sources: cost BOM settings, manufacturing or cost BOMs chosen by a BOM
 * rule setting, or configured-BOM structures passed in on the calculation parameter. Each source
 * path fills costBOMDyoList, and fills costBomDyoForVirtualMatMap for jump-level virtual parts.
 * Along the way it registers keycols, customer-supplied materials, co-product ratios and
 * ConfigBomInfo entries on the shared StandCostCalcParam. buildNodeList then turns the collected
 * rows into BOMExpandNode objects, a merge step folds duplicate components under one parent, and
 * updateSubItemRelateBOM links each component to the BOM of the same material. setCalcMap later
 * moves the nodes into lookup maps that findSubNodes, findRoots and related queries read, while
 * partInPart copies sub-part trees into the larger trees that use them.
 */
package kd.macc.cad.algox.Data;

import com.google.common.collect.Sets;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.ByJointProductHelper;
import kd.macc.cad.algox.calc.helper.RouteCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCostBatchCalcHelper;
import kd.macc.cad.algox.calc.pojo.CostBOMDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.helper.CostTypeHelper;
import java.math.BigDecimal;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import java.math.RoundingMode;
import kd.macc.cad.algox.calc.helper.BomHelper;
import java.util.stream.Collectors;
import com.google.common.collect.Maps;
import java.util.Iterator;
import kd.macc.cad.algox.function.BOMExpand;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;

/**
 * Most build steps read the calcParam field rather than their argument: buildNodeList,
 * structSubMatDataSet, the merge steps, toMaterial and the keycol updates in queryBomParent and
 * structBom. So setCalcParam must be called before any prepare method runs. Only write2Log and
 * writeDebugLog check the field for null.
 */
public class BOMExpandDataSet implements Serializable { // NOSONAR

    private static final long serialVersionUID = -3323564916960422821L;
    private static final Log logger = LogFactory.getLog(BOMExpandDataSet.class);

    /**
     * Working list of expansion nodes. buildNodeList or batchBuildNodeList fills it, the merge
     * steps filter it, and partInPart appends copies to it. setCalcMap drains it into the lookup
     * maps, so after that call the list is empty.
     */
    private List<BOMExpandNode> nodeList = new ArrayList<>();

    /**
     * Materials of top-level nodes, that is nodes whose parent BOM id is 0, appended by
     * buildNodeList and batchBuildNodeList. The prepare methods do not clear this list, so it
     * keeps entries from earlier calls.
     */
    private List<Material> calculateMaterials = new ArrayList<>(10);
    /**
     * Component templates of virtual materials. In the keycol-based paths the key is the virtual
     * material's keycol. In the configured-structure path it is the virtual row's id as a string.
     * The createCostBomDyoForVirtual methods read these templates to put a virtual component's own
     * components in its place.
     */
    private Map<String, List<CostBOMDyo>> costBomDyoForVirtualMatMap = new HashMap<>(16);

    /**
     * It is dereferenced without a null check in buildNodeList, structSubMatDataSet, the merge
     * steps and the keycol updates, so it must be set before preparing data.
     */
    private StandCostCalcParam calcParam = null;                // 标准成本计算参数
    // 已经展开过的bom（所有组成部件bomid集合）
    private Map<Long, Set<Long>> partBomInTrees = new HashMap<>();
    // <nodeid, 节点对象>
    private Map<Long, BOMExpandNode> bomExpandNodeMap = new HashMap<>(16);
    // <bomid, 节点ID>
    private Map<Long, Long> bomIdAndNodeMap = new HashMap<>(16);
    //<子项bomid,父项bomid>
    private Map<Long, List<Long>> parentBomIdAndNodeMap = new HashMap<>(16);
    //<材料,子项材料的主bomid>
    private Map<String, List<Long>> matKeycolAndNodeMap = new HashMap<>(16);
    // 已展开的节点id
    private Set<Long> alreadyExpandedNodeIds = Sets.newHashSet();
    /**
     * Material ids of nodes added with isExpandBom true; bomContainsMaterial answers from this
     * set.
     */
    private Set<Long> alreadyExpandedMatIds = Sets.newHashSet();
    // 记录需要计算的bom数据（卷算BOM控制范围）
    private List<CostBOMDyo> costBOMDyoList = new ArrayList<>(10);
    // 根节点
    private List<BOMExpandNode> roots = new ArrayList<>();
    // 包含联副产品的bom
    private List<String> coByProductWithBom = new ArrayList<>(10);

    /**
     * Only the keys of this map are read in this class, by partInPart, to pick which part trees
     * get copied into the trees that reference them.
     */
    public Map<Long, Set<Long>> getPartBomInTrees() {
        return partBomInTrees;
    }

    public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) {
        this.partBomInTrees = partBomInTrees;
    }

    public StandCostCalcParam getCalcParam() {
        return calcParam;
    }

    public void setCalcParam(StandCostCalcParam calcParam) {
        this.calcParam = calcParam;
    }

    /**
     * Always appends. Only when isExpandBom is true are the node id and material id recorded,
     * which is what contained and bomContainsMaterial report. buildNodeList and batchBuildNodeList
     * pass false, so those sets stay untouched by the build steps here.
     */
    public void addNode(BOMExpandNode node, boolean isExpandBom) {
        nodeList.add(node);
        if (isExpandBom) {
            getAlreadyExpandedNodeIds().add(node.getNodeId());
            getAlreadyExpandedMatIds().add(node.getMaterial().getMaterialId());
        }
    }

    /**
     * 已经展开了的节点不再进行展开
     */
    public boolean contained(BOMExpandNode node) {

        // Matches by node id only, so a different node for the same material is not treated as
        // expanded.
        return alreadyExpandedNodeIds.contains(node.getNodeId());
    }

    public boolean bomContainsMaterial(long materialId) {

        return alreadyExpandedMatIds.contains(materialId);
    }

    /**
     * 展开BOM（结构优化）
     */
    public void prepareBomDataForStruct(StandCostCalcParam standCostCalcParam) {
        // For the route-based calculation, the three-argument analysisBOMStruct is called with
        // jump level off and the route parser on. Otherwise the two-argument variant parses the
        // JSON structures without route data.
        if (standCostCalcParam.isStdCalcByRoute()) { // 根据工艺路线展开
            analysisBOMStruct(standCostCalcParam, Boolean.FALSE, Boolean.TRUE);
        } else {
            analysisBOMStruct(standCostCalcParam, Boolean.FALSE);
        }
        // Must follow the analysis step, because it consumes the CostBOMDyo rows that step
        // collected in costBOMDyoList.
        buildNodeList();
        // The struct merge groups by material only and propagates merged standard quantities down
        // through redundBomId links. When isStdCalcByRoute is set, it delegates to the route
        // variant.
        mergeSameMaterialUnderSameBomForStruct();
        // Runs after merging so that only surviving nodes get linked to the BOM that expands them.
        updateSubItemRelateBOM();
        if (standCostCalcParam.isDebug()) {
            writeDebugLog();
        }
    }

    // 获取成本类型下已审核、已启用的BOM设置：<BOM设置id, bomid>
    private Map<Long, Long> getBomIdByBomsetting(Long costTypeId) {
        // Only settings of the given cost type with status C and enable 1 are read; the existing
        // comment above names these as audited and enabled.
        QFilter filter = new QFilter("costtype.id", "=", costTypeId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        // matcalcprop B is excluded. Elsewhere in this class attribute B is handled as purchased,
        // so settings with that calculation property contribute no BOM to expand.
        QFilter calcFilter = new QFilter("matcalcprop", "!=", "B");
        DataSet bomSettings = QueryServiceHelper.queryDataSet("getBomIdByBomsetting", "cad_bomsetting", "id,bom",
                new QFilter[]{filter, calcFilter}, null);
        // Keyed by setting id, not BOM id. Two settings that point at the same BOM keep separate
        // entries, so the values list built by the caller can hold the same BOM id twice.
        Map<Long, Long> bomSettingIdMap = new HashMap<>(16);
        while (bomSettings.hasNext()) {
            Row row = bomSettings.next();
            Long bom = row.getLong("bom");
            // Settings without a BOM are dropped, so every value in the returned map is a
            // non-empty BOM id.
            if (CadEmptyUtils.isEmpty(bom)) {
                continue;
            }
            bomSettingIdMap.put(row.getLong("id"), bom);
        }
        return bomSettingIdMap;
    }

    // 根据计算范围获取需要计算的物料维度；不计算本层时先找到最上层物料再向下展开
    private Set<String> getCalcKeycolsByBomSetting(List<String> keycols, List<Long> bomIds, int scopeType,
            Boolean isCalcCurLevel) {
        Set<String> calcKeycols = new HashSet<>(100);
        // Scope type 0 returns an empty set without querying. queryBomParent and queryCoByProduct
        // apply the keycol filter only when the scope type is 1.
        if (scopeType == 0) {
            return calcKeycols;
        }
        // Works on a copy, so the caller's keycols list changes only through the addAll below.
        Set<String> upLevelMatIds = new HashSet<>(keycols);
        // When the current level is not calculated, the search first climbs to the topmost
        // products that use the requested keycols, then walks down from them. Example: A's BOM
        // contains B, B's contains C, and only C has a BOM among its own parts. The climb from {C}
        // gives {A}, and the descent collects the BOM keycols A and B.
        if (!isCalcCurLevel) {
            getMostHightLevelMaterialBySpeciMat(upLevelMatIds, new HashSet<>(upLevelMatIds), bomIds, 0);
            getCalcKeyCols(upLevelMatIds, calcKeycols, bomIds, 0);
            // Side effect: the calculated keycols are appended to the caller's list, which
            // prepareBOMData passes in as the parameter's own keycols. Duplicates already in the
            // list are not filtered out here.
            keycols.addAll(calcKeycols);
        } else {
            // Calculating the current level starts the descent from the requested keycols
            // themselves, and the caller's list is not extended.
            getCalcKeyCols(new HashSet<>(keycols), calcKeycols, bomIds, 0);
        }
        return calcKeycols;
    }

    /**
     * 准备BOM展开数据，控制bom展开的范围
     */
    public void prepareBOMData(StandCostCalcParam standCostCalcParam) {
        if (standCostCalcParam.isStdCalcByRoute()) {
            // 如果为配置件核算或跟踪号核算，不按bom组件顺序展开，按最细层展开
            if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
                // Trace-number and default-configuration runs use the route parser without
                // jump-level substitution. Their rows are later merged with the struct merge
                // rather than the general merge.
                analysisBOMStruct(standCostCalcParam, Boolean.FALSE, Boolean.TRUE);
            } else {
                // A PF route rule reads pre-built per-organisation DataSets through
                // analysisPFBOMStruct. Any other route rule parses the JSON structures with
                // jump-level virtual parts resolved.
                if (RouteCalcHelper.isPFRoute(standCostCalcParam.getRouteRuleSetting())) { // 根据工艺路线展开
                    analysisPFBOMStruct(standCostCalcParam, Boolean.TRUE);
                } else {
                    analysisBOMStruct(standCostCalcParam, Boolean.TRUE, Boolean.TRUE);
                }
            }
        } else {
            if (standCostCalcParam.isTrackCalc()) { // 如果为跟踪号核算
                analysisBOMStruct(standCostCalcParam, Boolean.FALSE);
            } else if (standCostCalcParam.isDefaultConfigCalc()) { // 如果为配置件核算（默认结构的配置件，不按照bom组件顺序展开，按最细层展开）
                // This branch reads the per-organisation DataSets from
                // getManuOrgConfigBomInfoDataSet, not the JSON strings that the trace branch above
                // parses.
                analysisBOMStructExt(standCostCalcParam, Boolean.FALSE);
            } else if (standCostCalcParam.isWBSCalc()) { // 如果为按WBS维度关联bom
                // WBS runs resolve jump-level virtual parts but use the common parser, which also
                // registers the BOM ids found and builds co-products afterwards.
                analysisBOMStruct(standCostCalcParam, Boolean.TRUE, Boolean.FALSE);
            } else if (standCostCalcParam.isStartBomRuleCalc()) { // BOM规则设置卷算
                // Keys begin with the material id followed by @, and values are the chosen BOM
                // ids. The loop below relies on that to split out material ids.
                Map<String, Long> matBomIdMap = new HashMap<>(16);

                // A missing rule setting logs id 0 and returns before buildNodeList, leaving the
                // node list and parameter untouched.
                DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
                logger.info("卷算-BOM展开：获取BOM规则设置id：{}", bomRuleSettingObj == null ? 0 : bomRuleSettingObj.getLong("id"));
                if (bomRuleSettingObj == null) {
                    return;
                }

                // BOM源实体
                String srcBomEntity = bomRuleSettingObj.getString("srcbom");
                // Production organisations on the parameter restrict which BOMs and which
                // organisation-level material data are read.
                Set<Long> productOrgs = standCostCalcParam.getProductOrgs();
                logger.info("卷算-BOM展开：根据核算成本类型对应的核算组织找到的其委托的生产组织：{}", productOrgs);
                // 版本优先级
                String bomPrio = bomRuleSettingObj.getString("bomprioritisation");
                // Priorities 1 and 2 call the same two helpers in opposite order, each feeding its
                // first result into the second call. Priority 3 uses production versions alone,
                // and any other value uses the BOM lookup alone.
                if ("1".equals(bomPrio)) {
                    // BOM+物料+生产版本：物料+生产版本=bomid
                    Map<String, Long> matProduceVersionBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(bomRuleSettingObj, productOrgs,
                        standCostCalcParam.getCalcDate(), null);//物料+生产版本=bomid
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, bomRuleSettingObj, productOrgs, matProduceVersionBomIdMap);
                } else if ("2".equals(bomPrio)) {
                    // 物料+生产版本>BOM：物料+BOM=bomid
                    Map<String, Long> proMatBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, bomRuleSettingObj, productOrgs, null);// 物料+BOM=bomid
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(bomRuleSettingObj, productOrgs,
                        standCostCalcParam.getCalcDate(), proMatBomIdMap);//物料+生产版本=bomid
                } else if ("3".equals(bomPrio)) {
                    // 生产版本
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(bomRuleSettingObj, productOrgs,
                        standCostCalcParam.getCalcDate(), null);//物料+生产版本=bomid
                } else {
                    // 默认BOM
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, bomRuleSettingObj, productOrgs, null);// 物料+BOM=bomid
                }
                logger.info("卷算-BOM展开：根据BOM规则设置获取符合条件的BOM个数：{}", matBomIdMap.size());
                // An empty selection returns before buildNodeList, so no nodes are built for this
                // run.
                if (CadEmptyUtils.isEmpty(matBomIdMap)) {
                    return;
                }

                // When specific keycols were requested, the selection is narrowed again through
                // the helper using the parameter's keycols.
                if (!CadEmptyUtils.isEmpty(standCostCalcParam.getKeycols())) {
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, matBomIdMap, standCostCalcParam);
                }

                logger.info("卷算-BOM展开：参与计算的BOMid：{}", matBomIdMap.values());

                Set<Long> materialIds = new HashSet<>(200);
                Set<Long> bomIds = new HashSet<>(200);
                // Collects the head material ids from the map keys and the BOM ids from its
                // values; both sets drop duplicates.
                for (Map.Entry<String, Long> entry : matBomIdMap.entrySet()) {
                    String key = entry.getKey();
                    String[] split = key.split("@");
                    materialIds.add(Long.parseLong(split[0]));
                    bomIds.add(entry.getValue());
                }
                // bomIdSet is set here, before structCoByProduct and ByJointProductHelper read it
                // through bomIds or the parameter.
                standCostCalcParam.setBomIdSet(bomIds);
                // Component materials are added so that the material and production-info lookups
                // below cover both heads and components.
                materialIds.addAll(getBomItemMaterials(srcBomEntity, standCostCalcParam.getBomIdSet()));
                // The two lookup DataSets are shared by several consumers. Every consumer except
                // the last receives copy(), so the originals reach structBomItems, which uses them
                // at the end.
                DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);// 物料信息
                DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgs, materialIds);// 物料组织信息

                // With jump level on, the virtual parts and their component templates must be
                // registered before structBomItems. That method tests each component against
                // getVirtualMaterials and expands virtual ones from costBomDyoForVirtualMatMap.
                boolean isJumpLevel = bomRuleSettingObj.getBoolean("isjumplevel");// 跳级计算
                // structBomItems需要的所有物料对应的虚拟件信息
                if (isJumpLevel) {
                    queryCalcVirtualMaterialInfoNew(srcBomEntity, matBomIdMap, standCostCalcParam);
                    // structBomItems需要的虚拟件结构
                    structBomVirtualItems(srcBomEntity, matBomIdMap, matInfoDataSet.copy(), matProduceInfoDataSet.copy(), bomRuleSettingObj, standCostCalcParam);
                }
                // 构建bom表头信息
                structBom(srcBomEntity, matBomIdMap, standCostCalcParam, matInfoDataSet.copy(), matProduceInfoDataSet.copy());

                // Runs after structBom so the ConfigBomInfo list it reads already holds the BOM
                // heads. It does nothing unless the route rule is a PF route.
                structBomIdKeycolMap(standCostCalcParam);

                // 构建bom子项信息
                structBomItems(srcBomEntity, matBomIdMap, standCostCalcParam, matInfoDataSet, matProduceInfoDataSet);
                // Grouped co-product linking delegates to ByJointProductHelper with the selected
                // BOM ids. The rule-based path derives ratios from the BOM co-product entries.
                if (standCostCalcParam.isRelatMatByGroup()) {
                    // 构建联副产品结构信息
                    ByJointProductHelper.structCoByProduct(standCostCalcParam, bomIds, srcBomEntity);
                } else {
                    // 构建联副产品结构信息
                    structCoByProduct(srcBomEntity, matBomIdMap, bomRuleSettingObj, standCostCalcParam);
                }
            } else {
                // 否则，按照BOM设置中的bom进行展开
                Map<Long, Long> bomSettingIdMap = getBomIdByBomsetting(standCostCalcParam.getCostTypeId());
                // The full list of setting BOM ids drives the keycol search, before any keycol
                // scope is applied.
                List<Long> bomIds = new ArrayList<>(bomSettingIdMap.values());
                // Empty unless the scope type is non-zero. When the current level is not
                // calculated, the parameter's keycols are also extended with every BOM keycol
                // found.
                Set<String> calcKeycols = getCalcKeycolsByBomSetting(standCostCalcParam.getKeycols(), bomIds, standCostCalcParam.getScopetype(),
                    standCostCalcParam.isCalcCurLevel());
                // 包含所有子项物料的bomId及一些标识<bomId, iscalcallinstock+isoutsrc>
                Map<Long, Tuple<Boolean, Boolean>> bomInfoMap = new HashMap<>(16);
                // Fills bomInfoMap with each in-scope head BOM and its flags, collects head
                // CostBOMDyo rows, and replaces bomIdSet with those head BOM ids.
                queryBomParent(standCostCalcParam, calcKeycols, bomInfoMap, bomSettingIdMap.keySet());
                // For route-rule runs bomIdSet is widened again to every BOM named by an active
                // setting, not only the in-scope heads. The BOM-id-to-keycol map is then built
                // from the heads just parsed.
                if (standCostCalcParam.isStartRouteRuleCalc()) {
                    standCostCalcParam.setBomIdSet(new HashSet<>(bomIds));
                    structBomIdKeycolMap(standCostCalcParam);
                }
                // structBomItems需要的所有物料ID对应的虚拟件信息
                queryCalcVirtualMaterialInfo(standCostCalcParam, bomInfoMap.keySet());
                // structBomItems需要的虚拟件结构
                queryBomVirtualItems(standCostCalcParam, bomInfoMap, bomSettingIdMap.keySet());
                // 构建bom子项信息
                queryBomItems(standCostCalcParam, bomInfoMap, bomSettingIdMap.keySet());

                // Co-product handling runs last because it adds co-product keycols to the
                // parameter and reads the bomInfoMap flags filled above.
                if (standCostCalcParam.isRelatMatByGroup()) {
                    // 构建联副产品结构信息
                    ByJointProductHelper.structCoByProduct(standCostCalcParam, bomInfoMap.keySet(), "cad_costbom");
                } else {
                    // 构建联副产品结构信息
                    queryCoByProduct(standCostCalcParam, calcKeycols, bomInfoMap, bomSettingIdMap.keySet());
                }
            }
        }

        // 构建完整BOM树结构
        buildNodeList();
        // 合并同级别相同物料
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
            // Trace and default-configuration rows group duplicates by material only and carry
            // merged quantities down the structure.
            mergeSameMaterialUnderSameBomForStruct();
        } else {
            // Other runs group by material plus process entry id, and fold fractional usages into
            // one numerator over denominator 1.
            mergeSameMaterialUnderSameBom();
        }
        // 标准上子项数据关联bom主表id
        updateSubItemRelateBOM();
        // The debug dump shows the node list after linking and before setCalcMap drains it.
        if (standCostCalcParam.isDebug()) {
            writeDebugLog();
        }
    }

    /**
     * Prepares one batch of heads given by matBomIdMap. Unlike prepareBOMData, it clears nodeList
     * and costBOMDyoList first, so each batch starts from an empty node list.
     */
    public void prepareBatchBomData(StandCostCalcParam standCostCalcParam, Map<String, Long> matBomIdMap, List<String> matKeycols, Set<Long> productOrgs) {
        // Trace, default-configuration, route and WBS runs are not handled in batch mode. The
        // method returns before clearing anything, so earlier state stays as it was.
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc() || standCostCalcParam.isStdCalcByRoute()
            || standCostCalcParam.isWBSCalc()) {
            // 不支持
            return;
        }
        if (CadEmptyUtils.isEmpty(matBomIdMap)) {
            return;
        }

        nodeList.clear();
        costBOMDyoList.clear();
        // The rule-based branch re-reads the heads of the given BOMs, and the cost-BOM branch
        // walks BOM settings. Both end in the same build, merge and link steps.
        if (standCostCalcParam.isStartBomRuleCalc()) { // BOM规则设置卷算
            DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
            logger.info("卷算-BOM展开：获取BOM规则设置id：{}", bomRuleSettingObj == null ? 0 : bomRuleSettingObj.getLong("id"));
            if (bomRuleSettingObj == null) {
                return;
            }
            // BOM源实体
            String srcBomEntity = bomRuleSettingObj.getString("srcbom");
            // pdm_mftbom needs one more masterid hop, so both source entities yield the same kind
            // of material id in the material column.
            String matFields = "material.masterid material";
            if ("pdm_mftbom".equals(srcBomEntity)) {
                matFields = "material.masterid.masterid material";
            }
            // 获取bomid对应物料、辅助属性、配置和wbs组合
            DataSet resultDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", srcBomEntity, "id,auxproperty,configuredcode,wbs," + matFields,
                    new QFilter[]{new QFilter("id", "in", matBomIdMap.values())}, null);
            // Starts from the batch's own keycols; the helper below adds the keycols reached by
            // walking down the selected BOMs.
            Set<String> calcKeycols = new HashSet<>(100);
            calcKeycols.addAll(matKeycols);
            // 过滤条件
            QFilter bomRuleFilter = null;
            // The rule's stored filter is applied only when it deserialises to at least one filter
            // row. Otherwise null is passed and the walk is not filtered.
            String filterStr = bomRuleSettingObj.getString("filter_tag");
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(srcBomEntity);
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                filterBuilder.buildFilter();
                bomRuleFilter = filterBuilder.getQFilter();
            }
            // 获取需要计算的物料维度
            BomRuleSettingStdCalcHelper.getCalcKeyColsNew(srcBomEntity, new HashSet<>(matKeycols), calcKeycols, new HashSet<>(matBomIdMap.values()),
                standCostCalcParam.getCalcDate(), 0, bomRuleFilter);
            // 生产管理需要计算的物料数据集
            DataSet keyColDataSetBySpecifyMat = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(new HashSet<>(calcKeycols));
            // The inner join keeps only BOMs whose material, aux property, configured code and WBS
            // combination belongs to a keycol that must be calculated.
            resultDataSet = resultDataSet.join(keyColDataSetBySpecifyMat, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty")
                .on("configuredcode", "configuredcode").on("wbs", "wbs").select(resultDataSet.getRowMeta().getFieldNames()).finish();

            // bomIds receives exactly one BOM per combination, the first one the join returns.
            Set<Long> bomIds = new HashSet<>(200);
            Map<String, Long> calMatBomIdMap = new HashMap<>(16);
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();
                long material = row.getLong("material");
                long auxproperty = row.getLong("auxproperty");
                long configuredcode = row.getLong("configuredcode");
                long wbs = row.getLong("wbs");
                // The key uses the same material@aux@configuredcode@wbs layout that
                // structCoByProduct rebuilds when it checks whether a co-product has its own BOM.
                String key = material + "@" + auxproperty + "@" + configuredcode + "@" + wbs;
                // When several BOMs share a combination, the first row read wins and later ones
                // are ignored, so the result depends on the order of the joined DataSet.
                if (calMatBomIdMap.containsKey(key)) {
                    continue;
                }
                calMatBomIdMap.put(key, row.getLong("id"));
                bomIds.add(row.getLong("id"));
            }
            // Set before the struct steps, which read the BOM id set through the parameter.
            standCostCalcParam.setBomIdSet(bomIds);
            logger.info("卷算-BOM展开：参与计算的BOMid：{}", calMatBomIdMap.size());
            Set<Long> materialIds = new HashSet<>(200);
            for (Map.Entry<String, Long> entry : calMatBomIdMap.entrySet()) {
                String key = entry.getKey();
                String[] split = key.split("@");
                materialIds.add(Long.parseLong(split[0]));
            }

            // Component materials are added so attribute lookups cover every component of the
            // chosen BOMs.
            materialIds.addAll(getBomItemMaterials(srcBomEntity, bomIds));
            DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);// 物料信息
            DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgs, materialIds);// 物料组织信息

            boolean isJumpLevel = bomRuleSettingObj.getBoolean("isjumplevel");// 跳级计算
            if (isJumpLevel) {
                queryCalcVirtualMaterialInfoNew(srcBomEntity, calMatBomIdMap, standCostCalcParam);
                structBomVirtualItems(srcBomEntity, calMatBomIdMap, matInfoDataSet.copy(), matProduceInfoDataSet.copy(), bomRuleSettingObj,
                        standCostCalcParam);
            }
            // Heads are built from copies, which keeps the original lookup DataSets for
            // structBomItems below.
            structBom(srcBomEntity, calMatBomIdMap, standCostCalcParam, matInfoDataSet.copy(), matProduceInfoDataSet.copy());

            structBomItems(srcBomEntity, calMatBomIdMap, standCostCalcParam, matInfoDataSet, matProduceInfoDataSet);

            // Batch mode always uses the rule-based co-product path here, even when
            // isRelatMatByGroup is set.
            structCoByProduct(srcBomEntity, calMatBomIdMap, bomRuleSettingObj, standCostCalcParam);
        } else {
            // The cost-BOM branch walks down from the batch keycols through the given BOMs, using
            // up to 22 rounds of queries. It then loads the active settings for every keycol it
            // reached.
            Set<String> calcKeycols = new HashSet<>(100);
            calcKeycols.addAll(matKeycols);
            // The descent starts from a copy, so the result set can grow while the walk consumes
            // its own working set.
            getCalcKeyCols(new HashSet<>(calcKeycols), calcKeycols, new ArrayList<>(matBomIdMap.values()), 0);
            Map<Long, Long> bomSettingIdMap = StdCostBatchCalcHelper.getBomIdByBomsetting(standCostCalcParam.getCostTypeId(), calcKeycols);
            // 包含所有子项物料的bomId及一些标识<bomId, iscalcallinstock+isoutsrc>
            Map<Long, Tuple<Boolean, Boolean>> bomInfoMap = new HashMap<>(16);
            // Same sequence as the settings path of prepareBOMData: heads first, then virtual
            // info, virtual templates, components and co-products.
            queryBomParent(standCostCalcParam, calcKeycols, bomInfoMap, bomSettingIdMap.keySet());
            // structBomItems需要的所有材料对应的虚拟件信息
            queryCalcVirtualMaterialInfo(standCostCalcParam, bomInfoMap.keySet());
            // structBomItems需要的虚拟件结构
            queryBomVirtualItems(standCostCalcParam, bomInfoMap, bomSettingIdMap.keySet());
            // 构建bom子项信息
            queryBomItems(standCostCalcParam, bomInfoMap, bomSettingIdMap.keySet());
            // 构建联副产品结构信息
            queryCoByProduct(standCostCalcParam, calcKeycols, bomInfoMap, bomSettingIdMap.keySet());
        }
        // 构建完整BOM树结构
        batchBuildNodeList();
        // 合并同级别相同物料
        mergeSameMaterialUnderSameBom();
        // 标准上子项数据关联bom主表id
        updateSubItemRelateBOM();
        if (standCostCalcParam.isDebug()) {
            writeDebugLog();
        }
    }

    /**
     * Returns the distinct component material ids of the given BOMs. pdm_mftbom again needs a
     * second masterid hop to reach the same id kind.
     */
    private Set<Long> getBomItemMaterials(String srcEntity, Set<Long> bomIdSet) {
        QFilter filter = new QFilter("id", "in", bomIdSet);
        String matFields = "entry.entrymaterial.masterid MaterialId";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "entry.entrymaterial.masterid.masterid MaterialId";
        }
        DynamicObjectCollection bomDyos = QueryServiceHelper.query(srcEntity, matFields, new QFilter[]{filter});
        Set<Long> materialIds = new HashSet<>(200);
        // A Set removes materials that appear in more than one BOM or entry.
        bomDyos.forEach(p -> materialIds.add(p.getLong("MaterialId")));
        return materialIds;
    }

	/*
	 * 准备采购、委外的价目单数据
	 */
	public void preparePriceData(StandCostCalcParam standCostCalcParam) {
		// Purchase price-list object ids depend on both cost types, the customer-supplied
		// materials collected during BOM expansion, the price rule scheme and the calculation
		// date. This must run after the BOM data has been prepared.
		List<Long> purPriceObjIds = StdCalculateHelper
				.getPurPriceObjIds(standCostCalcParam.getCostTypeId(), standCostCalcParam.getHsCostTypeId(),
						standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(),
						standCostCalcParam.getCalcDate(), standCostCalcParam.getPurMatCostInfoMap());

		// Outsourcing price-list ids are resolved with the same inputs except the purchase
		// cost-info map.
		List<Long> outPriceObjIds = StdCalculateHelper.getOutPriceObjIds(standCostCalcParam.getCostTypeId(),
				standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getCustomSuppliedMaterials(),
				standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate());

		// Both lists replace whatever the parameter held before.
		standCostCalcParam.setPruPriceObjIds(purPriceObjIds);
		standCostCalcParam.setOutPriceObjIds(outPriceObjIds);
	}

	/**
	 * 准备工艺路线数据
	 * 
	 * @param standCostCalcParam
	 */
	public void prepareRouteData(StandCostCalcParam standCostCalcParam) {
		// The route materials come from the ConfigBomInfo list filled during BOM expansion, so
		// this must run after a prepare method.
		Set<String> calcRouteMaterials = getCalcRouteMaterials(standCostCalcParam.getConfigBomInfoList());

		Set<Object> routeIds = new HashSet<>(10);
		Set<Long> resourceIds = new HashSet<>(10);

		// The helper fills routeIds and resourceIds in place. Those sets decide below whether any
		// price lists are needed.
		RouteCalcHelper.prepareRouteData(standCostCalcParam, calcRouteMaterials, routeIds, resourceIds);
		// 获取计算工艺路线中的物料需要的加工费价目表的对象id
		if (CadEmptyUtils.isEmpty(routeIds)) {
			logger.info("没有需要计算的工艺路线");
			return;
		}
		// Collects the distinct non-empty cost types mapped from production organisations.
		// Organisations without a cost type are skipped.
		Set<Long> costTypes = new HashSet<>(10);
		Map<Long, Long> proOrgCostTypeMap = standCostCalcParam.getProOrgCostTypeMap();
		for (Map.Entry<Long, Long> entry : proOrgCostTypeMap.entrySet()) {
			Long costType = entry.getValue();
			if (CadEmptyUtils.isEmpty(costType)) {
				continue;
			}
			costTypes.add(costType);
		}
		logger.info("卷算-工艺路线处理，涉及的模拟成本类型：{}", SerializationUtils.toJsonString(costTypes));
		// Maps each collected cost type to its related accounting cost type. Both price-list
		// helpers receive this map, and it is stored on the parameter.
		Map<Long, Long> mnHsCostMapByMn = CostTypeHelper.getMnHsCostMapByMn(new ArrayList<>(costTypes));
		List<Long> inResourcObjIds = new ArrayList<>(10);
		List<Long> outResourcObjIds = new ArrayList<>(10);
		// Price lists are collected per cost type and concatenated, so an object id found for two
		// cost types appears twice in the list.
		for (Long costType : costTypes) {
			inResourcObjIds
					.addAll(StdCalculateHelper.getInResourcObjIds(costType, standCostCalcParam.getPriceRuleScheme(),
							standCostCalcParam.getCalcDate(), resourceIds, mnHsCostMapByMn));
			outResourcObjIds.addAll(StdCalculateHelper.getOutResourcObjIds(costType,
					standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate(), routeIds,
					mnHsCostMapByMn));
		}
		// When no route ids exist, the early return leaves all four of these values unset,
		// including calcRouteMaterials.
		standCostCalcParam.setMnHsCostTypeMap(mnHsCostMapByMn);
		standCostCalcParam.setInSourceObjIds(inResourcObjIds);
		standCostCalcParam.setOutSourceObjIds(outResourcObjIds);
		standCostCalcParam.setCalcRouteMaterials(calcRouteMaterials);
		logger.info("卷算-自制资源费率价目表id：{}", SerializationUtils.toJsonString(inResourcObjIds));
		logger.info("卷算-外协资源费率价目表id：{}", SerializationUtils.toJsonString(outResourcObjIds));
	}

	/**
	 * Selects keycols of ConfigBomInfo entries that are produced, outsourced, or virtual at top
	 * level (pid 0). Example: a virtual entry with pid 0 is included, while a virtual entry with
	 * pid 7 is not.
	 */
	private Set<String> getCalcRouteMaterials(List<ConfigBomInfo> configBomInfoList) {
		Set<String> calcRouteMaterials = new HashSet<>(16);
		if (CadEmptyUtils.isEmpty(configBomInfoList)) {
			return calcRouteMaterials;
		}
		for (ConfigBomInfo configBomInfo : configBomInfoList) {
			// Virtual entries reach pid 0 when transferConfigBomInfo resets the pid in trace,
			// default-configuration, route or WBS runs.
			if (configBomInfo.isProduce() || configBomInfo.isOutSource()
					|| ((configBomInfo.getPid().longValue() == 0L) && configBomInfo.isVirtual())) {
				calcRouteMaterials.add(configBomInfo.getKeycol());
			}
		}
		return calcRouteMaterials;
	}

	/*
	 * 解析外部传入BOM分录
	 */
	protected void analysisBOMStructExt(StandCostCalcParam calcParam, Boolean configJumpLevel) {
		// Per production organisation, the supplied DataSet is enriched with configured-code
		// numbers, material attributes and organisation-level production data, then unioned into
		// one DataSet. It is then split into head rows and component rows, as the other analysis
		// variants do.
		Date start = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构开始。时间：" + start);
		Set<Long> materialIds = new HashSet<>(200);
		List<Long> configCodeIds = new ArrayList<>(10);
		// The input map is cleared at the end, so a second call finds nothing and returns at once.
		Map<Long, DataSet> manuOrgConfigBomInfoDataSet = calcParam.getManuOrgConfigBomInfoDataSet();
		if (CadEmptyUtils.isEmpty(manuOrgConfigBomInfoDataSet)) {
			return;
		}
		DataSet configBomDataSet = null;
		for (Map.Entry<Long, DataSet> entry : manuOrgConfigBomInfoDataSet.entrySet()) {
			Long manuOrg = entry.getKey();
			DataSet subConfigBomDataSet = entry.getValue();
			// Organisations whose DataSet holds no rows are skipped without queries.
			if (subConfigBomDataSet.isEmpty()) {
				continue;
			}
			// The ids are read from a copy, so the original DataSet can still be joined below.
			DataSet copyDataSet = subConfigBomDataSet.copy();
			while (copyDataSet.hasNext()) {
				Row row = copyDataSet.next();
				Long materialId = row.getLong("MaterialId");
				if (!CadEmptyUtils.isEmpty(materialId)) {
					materialIds.add(materialId);
				}
				Long configCodeId = row.getLong("configuredcode");
				if (!CadEmptyUtils.isEmpty(configCodeId)) {
					configCodeIds.add(configCodeId);
				}
			}

			// The id lists are cleared at the end of each organisation, so each query sees only
			// that organisation's configured codes and materials.
			DataSet configCodeInfoDataSet = queryConfigCodeInfo(configCodeIds);
			subConfigBomDataSet = subConfigBomDataSet.join(configCodeInfoDataSet, JoinType.LEFT)
					.on("configuredcode", "id")
					.select(subConfigBomDataSet.getRowMeta().getFieldNames(),
							new String[] { "configuredcodenumber" })
					.finish();

			// Material master data is looked up by material id, and production data only for the
			// current organisation.
			DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);

			DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(manuOrg),
					materialIds);

			// Left joins keep rows whose material has no master or organisation data. Their
			// attribute fields stay null, and later mapping treats a null attribute as purchased.
			subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "material").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "number", "name",
									"enableproduct",
									"enableoutsource",
									"isuseauxpty", "isaffectprice",
									"isenablematerialversion" })
					.finish();
			subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "masterid").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "materialattr",
									"isoutsource" })
					.finish();
			// The first organisation's rows seed the accumulator through copy(); later
			// organisations are appended with union.
			if (configBomDataSet == null) {
				configBomDataSet = subConfigBomDataSet.copy();
			} else {
				configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
			}
			materialIds.clear();
			configCodeIds.clear();
			DataSetUtils.colse(new DataSet[] { subConfigBomDataSet, configCodeInfoDataSet, matInfoDataSet,
					matProduceInfoDataSet });
		}
		// No organisation produced rows, so nothing is parsed.
		if (configBomDataSet == null) {
			return;
		}
		DataSet jumpLevelDataSet = null;
		if (configJumpLevel) {
			// Rows with pid greater than 0 and attribute 10020, named virtual in
			// transferConfigBomInfo, register the virtual part ids and their unit quantities.
			jumpLevelDataSet = configBomDataSet.copy()
					.filter("pid>0 and materialattr=='10020'");
			queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
			// The component templates for those virtual ids are collected from the whole
			// structure. This must follow the virtual-id step, which fills the set it filters on.
			structVirtualMatDataSet(calcParam, configBomDataSet.copy());
		}

		// Heads are top-level rows plus every row that is not purchased (10040). A produced,
		// outsourced or virtual component therefore appears both as a head here and as a component
		// in the sub set below.
		DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
		// 解析主产物
		structMainMatDataSet(mainMatDataSet);
		// 解析子分录
		DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
		// Sub rows are parsed after the heads, and after the virtual templates so virtual
		// components can be replaced by their parts.
		structSubMatDataSet(subMatDataSet);
		// Clearing the input prevents the same structures from being parsed twice.
		calcParam.getManuOrgConfigBomInfoDataSet().clear();
		DataSetUtils.colse(new DataSet[] { configBomDataSet, jumpLevelDataSet });
		Date end = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构结束。时间：" + end + "；耗时" + (end.getTime() - start.getTime()));
	}

	/**
	 * Parses the per-organisation JSON structures through
	 * AnalysisBOMStructHelper.analysisBOMResult. It then enriches and splits the rows like the
	 * DataSet variant, but without grouping duplicates or registering BOM ids.
	 */
	protected void analysisBOMStruct(StandCostCalcParam calcParam, Boolean configJumpLevel) {
		Date start = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构开始。时间：" + start);
		Set<Long> materialIds = new HashSet<>(200);
		Set<Long> productOrgs = new HashSet<>(10);
		List<Long> configCodeIds = new ArrayList<>(10);
		// The JSON lists are cleared at the end, so a repeated call returns immediately.
		Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = calcParam.getManuOrgConfigBomInfoJsStrList();
		if (CadEmptyUtils.isEmpty(manuOrgConfigBomInfoJsStrList)) {
			return;
		}
		DataSet configBomDataSet = null;
		for (Map.Entry<Long, List<String>> entry : manuOrgConfigBomInfoJsStrList.entrySet()) {
			Long manuOrg = entry.getKey();
			List<String> configBomInfoJsStrList = entry.getValue();
			// Parsed rows are buffered and flushed into a DataSet whenever more than 5000
			// accumulate, which bounds the in-memory list. Example: three structures yielding 3000
			// rows each trigger one flush after the second (6000 rows), and the final 3000 are
			// flushed after the loop.
			List<Object[]> objects = new ArrayList<>(2000);
			DataSet subConfigBomDataSet = null;
			for (String configBomInfoJsStr : configBomInfoJsStrList) {
				// The helper appends the ids it meets to materialIds, productOrgs and
				// configCodeIds, which feed the lookups below.
				List<Object[]> subObjects = AnalysisBOMStructHelper.analysisBOMResult(calcParam, configBomInfoJsStr,
						materialIds, productOrgs, configCodeIds);
				objects.addAll(subObjects);
				if (objects.size() > 5000) {
					subConfigBomDataSet = createDataSet(subConfigBomDataSet, objects, false);
					objects.clear();
				}
			}
			if (objects.size() > 0) {
				subConfigBomDataSet = createDataSet(subConfigBomDataSet, objects, false);
				objects.clear();
			}
			// An organisation whose structures produced no rows is skipped.
			if (subConfigBomDataSet == null) {
				continue;
			}

			// Config codes and materials are looked up per organisation, because the id
			// collections are cleared at the end of each iteration.
			DataSet configCodeInfoDataSet = queryConfigCodeInfo(configCodeIds);
			subConfigBomDataSet = subConfigBomDataSet.join(configCodeInfoDataSet, JoinType.LEFT)
					.on("configuredcode", "id")
					.select(subConfigBomDataSet.getRowMeta().getFieldNames(),
							new String[] { "configuredcodenumber" })
					.finish();

			DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);

			DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(manuOrg),
					materialIds);

			subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "material").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "number", "name",
									"enableproduct",
									"enableoutsource",
									"isuseauxpty", "isaffectprice",
									"isenablematerialversion" })
					.finish();
			subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "masterid").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "materialattr",
									"isoutsource" })
					.finish();
			// Unlike the DataSet variant, the first organisation's DataSet is taken as is, without
			// copy().
			if (configBomDataSet == null) {
				configBomDataSet = subConfigBomDataSet;
			} else {
				configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
			}
			materialIds.clear();
			productOrgs.clear();
			configCodeIds.clear();
			DataSetUtils.colse(new DataSet[] { configCodeInfoDataSet, matInfoDataSet, matProduceInfoDataSet });
		}
		if (configBomDataSet == null) {
			return;
		}
		DataSet jumpLevelDataSet = null;
		if (configJumpLevel) {
			jumpLevelDataSet = configBomDataSet.copy()
					.filter("pid>0 and materialattr=='10020'");
			queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
			structVirtualMatDataSet(calcParam, configBomDataSet.copy());
		}

		DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
		// 解析主产物
		structMainMatDataSet(mainMatDataSet);
		// 解析子分录
		DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
		structSubMatDataSet(subMatDataSet);
		// 清除存储的json信息
		calcParam.getManuOrgConfigBomInfoJsStrList().clear();
		DataSetUtils.colse(new DataSet[] { configBomDataSet, jumpLevelDataSet });
		Date end = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构结束。时间：" + end + "；耗时" + (end.getTime() - start.getTime()));
	}

	private DataSet queryConfigCodeInfo(List<Long> configCodeIds) {
		QFilter filter = new QFilter("id", "in", configCodeIds);
		return QueryServiceHelper.queryDataSet("queryConfigCodeInfo", "bd_configuredcode",
				"id,number configuredcodenumber",
				new QFilter[] { filter }, null);
	}

	/**
	 * 解析外部传入BOM分录
	 * 
	 * @param calcParam       计算参数
	 * @param configJumpLevel 跳开层替换为物料
	 * @param isRouteCalc     是否计算工艺路线
	 */
	protected void analysisBOMStruct(StandCostCalcParam calcParam, Boolean configJumpLevel, Boolean isRouteCalc) {
		// Route and common parsing differ only in the helper used. Both helpers also fill
		// matBomIdMap with material@...-keyed BOM ids and matInfoIds, which later drive production
		// lookups, bomIdSet and co-products.
		Date start = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构开始。时间：" + start);
		Set<Long> materialIds = new HashSet<>(200);
		List<Long> configCodeIds = new ArrayList<>(10);
		Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = calcParam.getManuOrgConfigBomInfoJsStrList();
		if (CadEmptyUtils.isEmpty(manuOrgConfigBomInfoJsStrList)) {
			return;
		}
		DataSet configBomDataSet = null;
		// Shared across all organisations; its keys start with the material id, which the loop
		// after parsing splits out.
		Map<String, Long> matBomIdMap = new HashMap<>(16);
		Set<Long> matInfoIds = new HashSet<>(10);
		for (Map.Entry<Long, List<String>> entry : manuOrgConfigBomInfoJsStrList.entrySet()) {
			List<String> configBomInfoJsStrList = entry.getValue();
			List<Object[]> objects = new ArrayList<>(2000);
			DataSet subConfigBomDataSet = null;
			for (String configBomInfoJsStr : configBomInfoJsStrList) {
				// The flag picks the helper per structure, but both build rows with the route row
				// layout, since createDataSet is called with true below.
				if (isRouteCalc) {
					List<Object[]> subObjects = AnalysisBOMStructHelper.analysisBOMResultByRoute(calcParam,
							configBomInfoJsStr, materialIds, configCodeIds, matInfoIds, matBomIdMap);
					objects.addAll(subObjects);
				} else {
					List<Object[]> subObjects = AnalysisBOMStructHelper.analysisBOMResultByCommon(calcParam,
							configBomInfoJsStr, materialIds, configCodeIds, matInfoIds, matBomIdMap);
					objects.addAll(subObjects);
				}
				// The same 5000-row flush as in the two-argument variant keeps the buffer bounded.
				if (objects.size() > 5000) {
					subConfigBomDataSet = createDataSet(subConfigBomDataSet, objects, true);
					objects.clear();
				}
			}
			if (objects.size() > 0) {
				subConfigBomDataSet = createDataSet(subConfigBomDataSet, objects, true);
				objects.clear();
			}
			if (subConfigBomDataSet == null) {
				continue;
			}
			// Rows equal in every field except quantity and validity dates are collapsed into one
			// row. Example: two identical rows with numerators 2 and 3 become one row with
			// numerator 5. entryqty and the two dates are chosen by maxP over the numerator.
			List<String> grouyFields = new ArrayList<>(Arrays.asList(subConfigBomDataSet.getRowMeta().getFieldNames()));
			grouyFields.remove("entryqtynumerator");
			grouyFields.remove("entryqty");
			grouyFields.remove("entryvaliddate");
			grouyFields.remove("entryinvaliddate");

			subConfigBomDataSet = subConfigBomDataSet.groupBy(grouyFields.toArray(new String[0]))
					.sum("entryqtynumerator").maxP("entryqtynumerator", "entryqty")
					.maxP("entryqtynumerator", "entryvaliddate").maxP("entryqtynumerator", "entryinvaliddate").finish();

			DataSet configCodeInfoDataSet = queryConfigCodeInfo(configCodeIds);
			subConfigBomDataSet = subConfigBomDataSet.join(configCodeInfoDataSet, JoinType.LEFT)
					.on("configuredcode", "id")
					.select(subConfigBomDataSet.getRowMeta().getFieldNames(),
							new String[] { "configuredcodenumber" })
					.finish();

			DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);

			DataSet matProduceInfoDataSet = null;
			// Non-trace runs read production data by the ids the parser collected in matInfoIds.
			// Trace runs read it for the current organisation and the material ids.
			if (!calcParam.isTrackCalc()) {
				matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(new ArrayList<Long>(matInfoIds));
			} else {
				matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(entry.getKey()),
						materialIds);
			}

			subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "material").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "number", "name",
									"enableproduct",
									"enableoutsource",
									"isuseauxpty", "isaffectprice",
									"isenablematerialversion" })
					.finish();
			subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "masterid").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "materialattr",
									"isoutsource" })
					.finish();
			if (configBomDataSet == null) {
				configBomDataSet = subConfigBomDataSet;
			} else {
				configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
			}
			materialIds.clear();
			configCodeIds.clear();
			matInfoIds.clear();
			DataSetUtils.colse(new DataSet[] { configCodeInfoDataSet, matInfoDataSet, matProduceInfoDataSet });
		}

		// No organisation yielded rows, so no heads, components, BOM ids or co-products are
		// produced.
		if (configBomDataSet == null) {
			return;
		}
		DataSet jumpLevelDataSet = null;
		if (configJumpLevel) {
			jumpLevelDataSet = configBomDataSet.copy()
					.filter("pid>0 and materialattr=='10020'");
			queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
			structVirtualMatDataSet(calcParam, configBomDataSet.copy());
		}

		// The same head/component split as the other variants. A non-purchased component is parsed
		// both as a head and as a component.
		DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
		// 解析主产物
		structMainMatDataSet(mainMatDataSet);
		// 解析子分录
		DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
		structSubMatDataSet(subMatDataSet);

		// materialIds was cleared per organisation and is refilled here from matBomIdMap keys,
		// while bomIds receives every parsed BOM.
		Set<Long> bomIds = new HashSet<>(200);
		for (Map.Entry<String, Long> entry : matBomIdMap.entrySet()) {
			String key = entry.getKey();
			String[] split = key.split("@");
			materialIds.add(Long.parseLong(split[0]));
			bomIds.add(entry.getValue());
		}
		// The common parser registers its BOM ids on the parameter. The route parser instead lets
		// the helper derive further process entry ids from the route maps already on the
		// parameter.
		if (!isRouteCalc) {
			calcParam.setBomIdSet(bomIds);
		} else {
			AnalysisBOMStructHelper.setOtherProEntryIdForRoute(calcParam.getConfigBomKeycolRouteMap(),
					calcParam.getMaterialProcessInfoMap(), calcParam.getRouterEntryIdMap());
		}
		// Co-products are built only outside trace and default-configuration runs, and always
		// against pdm_mftbom.
		if (!calcParam.isTrackCalc() && !calcParam.isDefaultConfigCalc()) {
			if (calcParam.isRelatMatByGroup()) {
				// 用物料组结转联副产物
				ByJointProductHelper.structCoByProduct(calcParam, bomIds, "pdm_mftbom");
			} else {
				// 结转联副产物规则
				DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(calcParam.getBomRuleSetting());
				// The rule setting is looked up only on this path. structCoByProduct then reads
				// byproductpricerule from it.
				structCoByProduct("pdm_mftbom", matBomIdMap, bomRuleSettingObj, calcParam);
			}
		}
		// 清除存储的json信息
		calcParam.getManuOrgConfigBomInfoJsStrList().clear();
		DataSetUtils.colse(new DataSet[] { configBomDataSet, jumpLevelDataSet });
		Date end = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构结束。时间：" + end + "；耗时" + (end.getTime() - start.getTime()));
	}

    /**
     * 解析外部传入的BOM结构数据
     *
     * @param calcParam          计算参数
     * @param configJumpLevel    是否跳级
     */
    protected void analysisPFBOMStruct(StandCostCalcParam calcParam, Boolean configJumpLevel) {
        // Reads pre-built per-organisation DataSets, splits each into main rows and co/by-product
        // rows by prodtype, builds the configured structure from the main rows, and hands the
        // co/by-product rows to ByJointProductHelper. The last steps match the other analysis
        // variants.
        Date start = TimeServiceHelper.now();
        logger.info("解析外部传入的BOM结构开始。时间："+start);

        // The input map is cleared at the end, so each call consumes it once.
        Map<Long,DataSet> manuOrgConfigBomInfoDataSet = calcParam.getManuOrgConfigBomInfoDataSet();
        if (kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(manuOrgConfigBomInfoDataSet)){
            return;
        }
        Set<Long> materialIds = new HashSet<>(200);
        DataSet configBomDataSet = null;
        for (Map.Entry<Long,DataSet> entry:manuOrgConfigBomInfoDataSet.entrySet()){
            DataSet dataSet = entry.getValue();
            // Rows with prodtype A or B are taken from a copy, because the filter on the next line
            // consumes the original DataSet.
            DataSet coByDataSet = dataSet.copy().filter("prodtype='A' or prodtype='B'");
            DataSet mainDataSet = dataSet.filter("prodtype='D'");
            // The helper appends material ids for the main rows. An organisation that yields no
            // rows is skipped, and its co-product rows are ignored too.
            List<Object[]> objects = AnalysisBOMStructHelper.analysisBOMResultByPF(calcParam, mainDataSet, materialIds);
            if (CadEmptyUtils.isEmpty(objects)) {
                continue;
            }
            // Duplicate rows are removed before grouping, then rows equal apart from quantity and
            // dates are collapsed as in analysisBOMStruct.
            DataSet subConfigBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSetByRoute(objects).distinct();
            List<String> grouyFields = new ArrayList<>(Arrays.asList(subConfigBomDataSet.getRowMeta().getFieldNames()));
            grouyFields.remove("entryqtynumerator");
            grouyFields.remove("entryqty");
            grouyFields.remove("entryvaliddate");
            grouyFields.remove("entryinvaliddate");
            subConfigBomDataSet = subConfigBomDataSet.groupBy(grouyFields.toArray(new String[0])).sum("entryqtynumerator")
                    .maxP("entryqtynumerator", "entryqty").maxP("entryqtynumerator", "entryvaliddate")
                    .maxP("entryqtynumerator", "entryinvaliddate").finish();
            // The configured-code number column is added as null so the row layout matches what
            // transferConfigBomInfo reads in the other variants.
            subConfigBomDataSet = subConfigBomDataSet.addNullField("configuredcodenumber");
            DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);
            DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(entry.getKey()), materialIds);

            subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material")
                    .select(subConfigBomDataSet.getRowMeta().getFieldNames(),new String[]{"number","name","enableproduct",
                            "enableoutsource","isuseauxpty","isaffectprice","isenablematerialversion"}).finish();
            subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet,JoinType.LEFT).on("MaterialId","masterid")
                    .select(subConfigBomDataSet.getRowMeta().getFieldNames(),new String[]{"materialattr","isoutsource"}).finish();

            if (configBomDataSet == null){
                configBomDataSet = subConfigBomDataSet.copy();
            }else {
                configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
            }
            // ispercent is '0' when the output ratio is 0 and '1' otherwise. It decides below
            // whether the quantity comes from the ratio or from the numerator and denominator.
            coByDataSet = coByDataSet.addField("case when entryoutputratio =0 then '0' else '1' end", "ispercent");
            // Reshapes rows into the co-product layout. Type 10720 is used for prodtype A and
            // 10730 otherwise; configured code and WBS are 0 and the process sequence is '1'.
            // Example: entryoutputratio 25 gives quantity 0.25. A ratio of 0 with qtynumerator 1
            // and qtydenominator 4 also gives 0.25, rounded to 10 places. outputratio 80 becomes
            // headoutputpercent 0.8.
            coByDataSet = coByDataSet.select("id," + entry.getKey() + " as manuorg,material,auxpro as auxproperty,0L as configuredcode,0L as wbs,case when prodtype = 'A' then '10720' " +
                    "else '10730' end copentrytype,entrymaterial as copentrymaterial,entryauxproperty as copentryauxproperty," +
                    "ispercent,case when ispercent ='1' then entryoutputratio/100 else round(qtynumerator/qtydenominator,10) end copentryqty," +
                    "'1' as copentryprocessseq,entryprono as copentryoperationnum,outputratio/100 as headoutputpercent");

            // Uses materialIds, so it must run before the set is cleared on the next line.
            ByJointProductHelper.structCoByProductForPF(calcParam, coByDataSet, materialIds,"fmm_programe");
            materialIds.clear();
            DataSetUtils.colse(new DataSet[]{subConfigBomDataSet,matInfoDataSet,matProduceInfoDataSet});
        }

        if (configBomDataSet == null){
            return;
        }
        // 配置跳级时，处理虚拟物料子项结构
        DataSet jumpLevelDataSet = null;
        if (configJumpLevel) {
            // 获取虚拟物料子项集合
            jumpLevelDataSet = configBomDataSet.copy().filter("pid>0 and materialattr=='10020'");
            // 查询虚拟物料计算信息
            queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
            // 构建虚拟物料子项结构
            structVirtualMatDataSet(calcParam,configBomDataSet.copy());
        }

        /**
         * 获取主项计算物料DataSet
         */
        DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
        structMainMatDataSet(mainMatDataSet);

        /**
         * 获取子项物料DataSet
         */
        DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
        structSubMatDataSet(subMatDataSet);

        calcParam.getManuOrgConfigBomInfoDataSet().clear();
        DataSetUtils.colse(new DataSet[]{configBomDataSet,jumpLevelDataSet});

        Date end = TimeServiceHelper.now();
        logger.info("解析外部传入的BOM结构结束。时间："+end+"；耗时"+(end.getTime()-start.getTime()));
    }

    /**
     * Builds a DataSet from the buffered rows and unions it onto the accumulator. The result is
     * the new accumulator, which callers must assign back, because union returns a new DataSet.
     */
    private DataSet createDataSet(DataSet configBomDataSet,List<Object[]> objects,boolean isRouteCalcRowMeta){
        DataSet subConfigBomDataSet = null;
        // The route layout also drops exact duplicate rows with distinct; the plain layout keeps
        // them.
        if (isRouteCalcRowMeta) {
            subConfigBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSetByRoute(objects).distinct();
        }else {
            subConfigBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSet(objects);
        }
        if (configBomDataSet == null){
            configBomDataSet = subConfigBomDataSet;
        }else {
            configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
        }
        return configBomDataSet;
    }


    /**
     * Turns one parsed row into a ConfigBomInfo and appends it to the parameter's list, which
     * getCalcRouteMaterials and structBomIdKeycolMap read later. A null row is ignored.
     */
    private void transferConfigBomInfo(StandCostCalcParam calcParam,Row row){
        if (row == null){
            return;
        }
        ConfigBomInfo configBomInfo = new ConfigBomInfo();
        configBomInfo.setId(row.getLong("id"));
        configBomInfo.setPid(row.getLong("pid"));
        configBomInfo.setMaterial(row.getLong("MaterialId"));
        configBomInfo.setMatNumber(row.getString("number"));
        configBomInfo.setMatName(row.getString("name"));
        configBomInfo.setVersion(row.getLong("MaterialVer"));
        configBomInfo.setAuxpty(row.getLong("AuxPropId"));
        configBomInfo.setConfiguredCode(row.getLong("configuredcode"));
        configBomInfo.setConfiguredCodeNumber(row.getString("configuredcodenumber"));
        configBomInfo.setConfiguredCode(row.getLong("configuredcode"));
        configBomInfo.setWbs(row.getLong("wbs"));

        Boolean isUseAuxpty = row.getBoolean("isuseauxpty");
        if (isUseAuxpty != null) {
            configBomInfo.setUseAuxpty(isUseAuxpty);
        }
        // Affect price is set to true for every entry, whatever the row says.
        configBomInfo.setAffectPrice(true);
        configBomInfo.setEnableMaterialVersion(row.getBoolean("isenablematerialversion"));
        // The parent id is recorded before the attribute checks below, which may reset it to 0.
        if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc()) {
            calcParam.getBomPidsForTrackCalc().add(configBomInfo.getPid());
        }

        // Both numeric and letter attribute codes are accepted, because rows from settings carry
        // letters while rows from material data carry numbers.
        String materialAttr = row.getString("materialattr");
        if ("10030".equals(materialAttr) || "A".equals(materialAttr)) {
            // 自制
            configBomInfo.setProduce(Boolean.TRUE);
            // In trace, default-configuration, route and WBS runs, produced, outsourced and
            // virtual entries get pid 0, so getCalcRouteMaterials and later steps treat them as
            // top-level items.
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc() || calcParam.isStdCalcByRoute() || calcParam.isWBSCalc()) {
                configBomInfo.setPid(0L);
            }
        } else if ("10040".equals(materialAttr) || "B".equals(materialAttr)) {
            // 外购
            configBomInfo.setPurPrice(Boolean.TRUE);
        } else if ("10050".equals(materialAttr) || "C".equals(materialAttr)) {
            // 外协
            configBomInfo.setOutSource(Boolean.TRUE);
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc() || calcParam.isStdCalcByRoute() || calcParam.isWBSCalc()) {
                configBomInfo.setPid(0L);
            }
        } else if ("10020".equals(materialAttr) || "D".equals(materialAttr)) {
            // 虚拟
            configBomInfo.setVirtual(Boolean.TRUE);
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc() || calcParam.isStdCalcByRoute() || calcParam.isWBSCalc()) {
                configBomInfo.setPid(0L);
            }

        } else {
            // A null or unknown attribute is treated as purchased, matching toMaterial, which maps
            // an empty attribute to B.
            configBomInfo.setPurPrice(Boolean.TRUE);
        }
        // 计算主键
        Map<String, Object> value = new HashMap<>(5);
        // Unlike getKeyCol, this key always includes the aux property, whether or not the material
        // uses aux properties.
        value.put("material", configBomInfo.getMaterial());
        value.put("auxproperty",configBomInfo.getAuxpty());

        if (isUseAuxpty != null && isUseAuxpty) {//启用辅助属性赋值
            value.put("auxproperty",configBomInfo.getAuxpty());
        }
        value.put("configuredcode",configBomInfo.getConfiguredCode());
        value.put("wbs",configBomInfo.getWbs());

        Keycol calcKey = CalcKeyHelper.getCalcKey(value,new ArrayList(),false);
        configBomInfo.setKeycol(calcKey.getKeycol());

        // Appends without checking for duplicates, so a row parsed as both head and component
        // yields two entries.
        calcParam.getConfigBomInfoList().add(configBomInfo);
    }


    /**
     * Collects, for each virtual row id already registered, the components hanging under it as
     * templates in costBomDyoForVirtualMatMap. Later, createCostBomDyoForVirtualStruct copies them
     * under the real parent.
     */
    private void structVirtualMatDataSet(StandCostCalcParam calcParam,DataSet dataSet){
        // 计算日期
        long calcDate =  getCalcParam().getCalcDate().getTime();
        while (dataSet.hasNext()){
            Row row = dataSet.next();
            Long pid = row.getLong("pid");
            // Only rows whose parent id was registered as virtual by
            // queryCalcVirtualMaterialInfoForStruct are kept. That method stores row ids as
            // strings, hence the String.valueOf lookup.
            if (CadEmptyUtils.isEmpty(pid) || !calcParam.getVirtualMaterials().contains(String.valueOf(pid))){
                continue;
            }
            // Both bounds are inclusive, so an entry whose invalid date equals the calculation
            // date is still used.
            boolean isValid = (row.getDate("entryvaliddate").getTime()<=calcDate) && (row.getDate("entryinvaliddate").getTime()>=calcDate);
            if (!isValid){
                continue;
            }
            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                    || "bd_customer".equals(row.getString("ownertype"));
            // Created with isAddNodeList false, so the template itself never becomes a node; only
            // copies do.
            CostBOMDyo costBomDyo = createCostBomDyo(row,true,false);
            // The template keeps the row id, so createCostBomDyoForVirtualStruct can detect a
            // nested virtual part by this id.
            costBomDyo.setId(row.getLong("id"));
            costBomDyo.setProcessEntryId(row.getLong("processentryid"));
            // A zero standard quantity is replaced by 1 so that later multiplication does not wipe
            // out the component.
            costBomDyo.setStdQty(BigDecimal.ZERO.compareTo(row.getBigDecimal("entryqty")) == 0 ? BigDecimal.ONE : row.getBigDecimal("entryqty"));


            if (isSupplierCustomerMat){
                calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }
            // Virtual components always join the calculated keycols, unlike ordinary components,
            // which join only in some modes.
            if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())){
                calcParam.getKeycols().add(costBomDyo.getKeycol());
            }
            // Templates are grouped by the virtual parent's id, and several components of one
            // virtual part share the list in row order.
            costBomDyoForVirtualMatMap.computeIfAbsent(String.valueOf(pid), p -> new ArrayList<>()).add(costBomDyo);
        }

    }


    /**
     * Fallback keycol when a row carries none. The aux property enters the key only when the
     * material uses aux properties. Example: with useAuxpty false, two rows differing only in aux
     * property get the same keycol.
     */
    private String getKeyCol(CostBOMDyo costBOMDyo){
        // 计算主键
        Map<String, Object> value = new HashMap<>(5);
        value.put("material", costBOMDyo.getMaterial());
        Boolean isUseAuxpty = costBOMDyo.isUseAuxpty();
        if (isUseAuxpty != null && isUseAuxpty) {//启用辅助属性赋值
            value.put("auxproperty",costBOMDyo.getMatAuxpty());
        }
        value.put("configuredcode",costBOMDyo.getConfiguredcode());
        value.put("wbs",costBOMDyo.getWbs());
        Keycol calcKey = CalcKeyHelper.getCalcKey(value,new ArrayList(),true);
        return calcKey.getKeycol();
    }

    /**
     * Parses component rows valid on the calculation date. A virtual component is replaced by
     * copies of its own components, scaled by its unit quantity. Any other component becomes a
     * CostBOMDyo for buildNodeList.
     */
    private void structSubMatDataSet(DataSet subMatDataSet){
        if (subMatDataSet == null){
            return;
        }
        int count = 0;
        long calcDate =  calcParam.getCalcDate().getTime();
        while (subMatDataSet.hasNext()){
            Row row = subMatDataSet.next();
            // Inclusive on both ends, the same as in structVirtualMatDataSet.
            boolean isValid = (row.getDate("entryvaliddate").getTime()<=calcDate) && (row.getDate("entryinvaliddate").getTime()>=calcDate);
            if (!isValid){
                continue;
            }
            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                    || "bd_customer".equals(row.getString("ownertype"));
            Long pid = row.getLong("pid");
            Long id = row.getLong("id");
            Long bomId = row.getLong("bomId");

            // Virtual rows are matched by row id because in this path the virtual set holds ids,
            // not keycols.
            if (calcParam.getVirtualMaterials().contains(String.valueOf(id))){
                String key = pid + "@" + id;
                BigDecimal qty = (BigDecimal) calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                // The quantity key is parent id @ row id, as written by
                // queryCalcVirtualMaterialInfoForStruct. A missing key yields 0, which scales the
                // substituted components to a numerator of 0.
                createCostBomDyoForVirtualStruct(String.valueOf(id),qty,bomId, calcParam.getVirtualMaterials(),count);
            }else {
                CostBOMDyo costBomDyo = createCostBomDyo(row, true, true);
                // Id 0 marks a component rather than a head. The row id is kept as redundBomId
                // instead, which the struct merge uses to find the component's children.
                costBomDyo.setId(0L);
                costBomDyo.setRedundBomId(id);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(0L);
                costBomDyo.setStdQty(row.getBigDecimal("entryqty"));
                costBomDyo.setProcessEntryId(row.getLong("processentryid"));
                if (isSupplierCustomerMat){
                    calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
                // Trace runs and the cur_sub calculation way always add the component's keycol.
                // Other runs add it only when the current level is not calculated on its own.
                if (calcParam.isTrackCalc() || "cur_sub".equals(calcParam.getCalcWay())) {
                    if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                        calcParam.getKeycols().add(costBomDyo.getKeycol());
                    }
                } else if (!calcParam.isCalcCurLevel()) {
                    if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                        calcParam.getKeycols().add(costBomDyo.getKeycol());
                    }
                }
            }
            // Every valid row, virtual or not, is also recorded as a ConfigBomInfo.
            transferConfigBomInfo(calcParam,row);
            count++;
        }
        // The count covers every valid row processed, including virtual rows that were expanded
        // into other components.
        write2Log(String.format(ResManager.loadKDString("获取订单BOM子项数据%s个", "BOMExpandDataSet_13", "macc-cad-algox", new Object[0]), count));
    }

    private void structMainMatDataSet(DataSet mainMatDataSet){
        if (mainMatDataSet == null){
            return;
        }
        int count = 0;
        while (mainMatDataSet.hasNext()){
            Row row = mainMatDataSet.next();
            Long bomId = row.getLong("bomId");
            // Heads without a BOM id are logged and skipped, so they create no node.
            if (bomId == null){
                logger.error(String.format("物料Id：%s对应的订单bom不存在。",row.getLong("MaterialId")));
                continue;
            }
            // Created as a head, so no quantity fields are read, and added to costBOMDyoList so
            // buildNodeList turns it into a node.
            CostBOMDyo costBomDyo = createCostBomDyo(row,false,true);

            costBomDyo.setId(row.getLong("id"));
            costBomDyo.setProcessEntryId(row.getLong("processentryid"));
            // A zero head quantity is replaced by 1, as for virtual templates.
            costBomDyo.setStdQty(BigDecimal.ZERO.compareTo(row.getBigDecimal("entryqty")) == 0 ? BigDecimal.ONE : row.getBigDecimal("entryqty"));
            // Same keycol rule as for components: trace or cur_sub always adds the keycol,
            // otherwise only when the current level is not calculated.
            if (calcParam.isTrackCalc() || "cur_sub".equals(calcParam.getCalcWay())) {
                if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                    calcParam.getKeycols().add(costBomDyo.getKeycol());
                }
            } else if (!calcParam.isCalcCurLevel()) {
                if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                    calcParam.getKeycols().add(costBomDyo.getKeycol());
                }
            }
           transferConfigBomInfo(calcParam,row);
            count++;
        }

        write2Log(String.format(ResManager.loadKDString("获取订单BOM父项数据%s个。", "BOMExpandDataSet_14", "macc-cad-algox", new Object[0]), count));

    }

    /**
     * Turns every collected CostBOMDyo into a BOMExpandNode with a fresh node id. With nothing
     * collected it returns before clearing the virtual set, so that set keeps its earlier
     * contents.
     */
    private void buildNodeList() {
        if (CadEmptyUtils.isEmpty(costBOMDyoList)) {
            return;
        }
        // The virtual set is rebuilt from the nodes themselves. After this it holds keycols of
        // nodes with attribute D, replacing the ids or keycols the analysis steps put there.
        calcParam.getVirtualMaterials().clear();

        // Caches the keycol per dimension combination, so nodes with the same material, aux
        // property, configured code, track number, project, lot and WBS share one keycol string.
        Map<String, String> matDimKeycolMap = new HashMap<>(16);
        // 物料计算维度所需物料属性 状态等赋值
        for (CostBOMDyo costBOMDyo : costBOMDyoList) {
            BOMExpandNode node = new BOMExpandNode();
            node.setNodeId(BOMExpandNode.genNodeId());
            node.setBomId(costBOMDyo.getId());
            node.setRedundBomId(costBOMDyo.getRedundBomId());
            node.setBomSettingID(costBOMDyo.getBomSettingId());
            Material material = toMaterial(costBOMDyo, matDimKeycolMap);
            node.setMaterial(material);
            node.setParentBomId(costBOMDyo.getParentId());
            node.setYieldrate(costBOMDyo.getYieldRate());
            node.setUnitId(costBOMDyo.getBaseUnit());
            node.setQtytype(costBOMDyo.getQtyType());
            node.setQtynumerator(costBOMDyo.getQtyNumerator());
            node.setQtydenominator(costBOMDyo.getQtyDenominator());
            node.setFixscrap(costBOMDyo.getFixScrap());
            node.setScraprate(costBOMDyo.getScrapRate());
            node.setStdQty(costBOMDyo.getStdQty());
            node.setProcessEntryId(costBOMDyo.getProcessEntryId());
            addNode(node,false);
            // Only heads, with parent BOM id 0, count as materials to calculate; components do
            // not.
            if (node.getParentBomId() == 0L) {
                calculateMaterials.add(material);
            }
            if ("D".equals(material.getMaterialAttr())){
                calcParam.getVirtualMaterials().add(material.getKeycol());
            }

        }
        // Clearing the source rows prevents a second call from duplicating nodes.
        costBOMDyoList.clear();
        matDimKeycolMap.clear();
        write2Log(String.format(ResManager.loadKDString("获取计算物料%s个。", "BOMExpandDataSet_10", "macc-cad-algox", new Object[0]), calculateMaterials.size()));
    }

    /**
     * Batch variant of buildNodeList. It does not copy redundBomId or processEntryId onto the
     * nodes, and it leaves costBOMDyoList filled, which prepareBatchBomData clears at its start.
     */
    private void batchBuildNodeList() {
        if (CadEmptyUtils.isEmpty(costBOMDyoList)) {
            return;
        }
        calcParam.getVirtualMaterials().clear();

        Map<String, String> matDimKeycolMap = new HashMap<>(16);
        // 物料计算维度所需物料属性 状态等赋值
        for (CostBOMDyo costBOMDyo : costBOMDyoList) {
            BOMExpandNode node = new BOMExpandNode();
            node.setNodeId(BOMExpandNode.genNodeId());
            node.setBomId(costBOMDyo.getId());
            node.setBomSettingID(costBOMDyo.getBomSettingId());
            Material material = toMaterial(costBOMDyo, matDimKeycolMap);
            node.setMaterial(material);
            node.setParentBomId(costBOMDyo.getParentId());
            node.setYieldrate(costBOMDyo.getYieldRate());
            node.setUnitId(costBOMDyo.getBaseUnit());
            node.setQtytype(costBOMDyo.getQtyType());
            node.setQtynumerator(costBOMDyo.getQtyNumerator());
            node.setQtydenominator(costBOMDyo.getQtyDenominator());
            node.setFixscrap(costBOMDyo.getFixScrap());
            node.setScraprate(costBOMDyo.getScrapRate());
            node.setStdQty(costBOMDyo.getStdQty());
            addNode(node,false);
            if (node.getParentBomId() == 0L) {
                calculateMaterials.add(material);
            }
            if ("D".equals(material.getMaterialAttr())){
                calcParam.getVirtualMaterials().add(material.getKeycol());
            }

        }
        matDimKeycolMap.clear();
        write2Log(String.format(ResManager.loadKDString("获取计算物料%s个。", "BOMExpandDataSet_10", "macc-cad-algox", new Object[0]), calculateMaterials.size()));
    }

    /**
     * Builds co/by-product data for the cost-BOM settings path. Co-products that have their own
     * active setting are recorded as "with BOM". The rest have their quantities turned into output
     * shares through calcMainByProductQtyRate. Every co-product keycol is also added to the
     * parameter's keycols.
     */
    private void queryCoByProduct(StandCostCalcParam standCostCalcParam, Set<String> calcKeycols, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap, Set<Long> bomSettingIds) {

        // 1. 构建查询过滤条件
        QFilter filter = new QFilter("id", "in", bomSettingIds);
        // As in queryBomParent, the keycol scope is applied only for scope type 1.
        if(standCostCalcParam.getScopetype() == 1) {
            filter.and(new QFilter("keycol", "in", calcKeycols));
        }

        // Settings give each co-product keycol a matching setting row; a match means the
        // co-product has its own BOM setting.
        DataSet bomSetting = QueryServiceHelper.queryDataSet("queryCoByProduct1",
                "cad_bomsetting", "keycol bskeycol,auxprop,ispurprices,considervalidperiod,bom", new QFilter[] {filter}, null);


        // Only the in-scope heads flagged as co-product BOMs are read, and only entries of type
        // 10720 or 10730.
        QFilter bomFilter = new QFilter("id", "in", bomInfoMap.keySet());
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));
        bomFilter.and(new QFilter("copentry.copentrytype", "in", new String[]{"10720", "10730"}));

        // Entries must be valid on the calculation date, with both bounds inclusive.
        QFilter timeFilter = new QFilter("copentry.copentryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("copentry.copentryinvaliddate", ">=", standCostCalcParam.getCalcDate()));

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("queryCoByProduct2",
                "cad_costbom",
                "id,id bomId,keycol bkeycol,configuredcode,type.ispercent ispercent,copentry.copentrytype copentrytype,copentry.copentrykeycol copentrykeycol,case when headoutputpercent is null then 0.0 else headoutputpercent end headoutputpercent,case when copentry.outputpercent is null then 0.0 else copentry.outputpercent end outputpercent,case when copentry.copentryqty is null then 0.0 else copentry.copentryqty end copentryqty,copentry.copentryvaliddate copentryvaliddate,copentry.copentryinvaliddate copentryinvaliddate",
                new QFilter[]{bomFilter, timeFilter}, null);

        // Percentages become fractions. Example: headoutputpercent 80 becomes 0.8, and for a
        // percent-type BOM an outputpercent of 20 becomes quantity 0.2. For other types
        // copentryqty is used unchanged.
        bomDataSet = bomDataSet.select("id,bomId,bkeycol,configuredcode,ispercent,headoutputpercent/100 as headoutputpercent,copentrytype,copentrykeycol,"
                +"case when ispercent then outputpercent/100 else copentryqty end copentryqty,copentryvaliddate,copentryinvaliddate");


        // A copy is joined so bomDataSet can still be read in the second pass below.
        DataSet dataSet = bomDataSet.copy().join(bomSetting, JoinType.LEFT)
                .on("copentrykeycol", "bskeycol")
                .select(bomDataSet.getRowMeta().getFieldNames(), bomSetting.getRowMeta().getFieldNames())
                .finish();

        // Co-products that have their own setting are handled first, because their keycols fill
        // coByProductWithBom, which the next pass checks.
        DataSet coByProductWithBomDataSet = dataSet.copy().filter("bskeycol is not null");

        while(coByProductWithBomDataSet.hasNext()) {
            Row row = coByProductWithBomDataSet.next();
            Long bomId = row.getLong("bomId");
            if(CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            String coKeycol = row.getString("copentrykeycol");
            // bomInfo holds the head's considervalidperiod flag in item1 and ispurprices in item2.
            // A head with ispurprices set prices entries of type 10730 from purchase prices, and
            // that check takes precedence over having a BOM.
            Tuple<Boolean, Boolean> bomInfo = bomInfoMap.get(bomId);
            //优先于是否有bom判断
            if(bomInfo.item2 && "10730".equals(row.getString("copentrytype"))) {
                Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap()
                        .computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>());
                BigDecimal newValue = mainAndCoByProductWithPurPriceMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                mainAndCoByProductWithPurPriceMap.put(coKeycol, newValue);

            } else {
                coByProductWithBom.add(coKeycol);
            }
            if(!CadEmptyUtils.isEmpty(coKeycol) && !standCostCalcParam.getKeycols().contains(coKeycol)) {
                standCostCalcParam.getKeycols().add(coKeycol);
            }
        }

        standCostCalcParam.setCoByProductWithBom(coByProductWithBom);

        // Second pass over the full co-product rows. It sums quantities per head and co-product
        // for every co-product marked as having a BOM. Example: two entries of the same co-product
        // with 0.1 and 0.2 give 0.3.
        while(bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            String coKeycol = row.getString("copentrykeycol");
            if(!coByProductWithBom.contains(coKeycol)) {
                continue;
            }
            Map<String, BigDecimal> mainAndCoByProductWithBomMap = standCostCalcParam.getMainAndCoByProductWithBomMap()
                    .computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>());
            BigDecimal newValue = mainAndCoByProductWithBomMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
            mainAndCoByProductWithBomMap.put(coKeycol, newValue);
        }

        // Co-products without a setting get either the purchase-price map or a share of output,
        // split by whether the BOM type is percent.
        DataSet coByProductDataSet = dataSet.filter("bskeycol is null");
        while(coByProductDataSet.hasNext()) {
            Row row = coByProductDataSet.next();
            Long bomId = row.getLong("bomId");
            if(CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            String coKeycol = row.getString("copentrykeycol");
            Tuple<Boolean, Boolean> bomInfo = bomInfoMap.get(bomId);

            Boolean isPercent = row.getBoolean("ispercent");
            // For percent BOMs the head's output percent is stored in params. The co-product
            // quantity is then divided by it at 10 places. Example: quantity 0.2 with head percent
            // 0.8 gives 0.25.
            if(isPercent) {
                BomHelper.setMainProdPercentToParams(standCostCalcParam.getParams(), row.getString("bkeycol"),
                        row.getBigDecimal("headoutputpercent"));
                //优先于是否有bom判断
                if(bomInfo.item2 && "10730".equals(row.getString("copentrytype"))) {
                    Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap()
                            .computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>());
                    BigDecimal newValue = mainAndCoByProductWithPurPriceMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                    mainAndCoByProductWithPurPriceMap.put(coKeycol, newValue);
                } else {
                    Map<String, BigDecimal> materialInfo = standCostCalcParam.getMainAndCoByProductWithOutBomMap()
                            .computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>());
                    BigDecimal newValue = materialInfo.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO)
                            .add(row.getBigDecimal("copentryqty").divide(row.getBigDecimal("headoutputpercent"), 10, RoundingMode.HALF_UP));
                    materialInfo.put(coKeycol, newValue);
                }
            } else {
                //优先于是否有bom判断
                if(bomInfo.item2 && "10730".equals(row.getString("copentrytype"))) {
                    Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap()
                            .computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>());
                    BigDecimal newValue = mainAndCoByProductWithPurPriceMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                    mainAndCoByProductWithPurPriceMap.put(coKeycol, newValue);
                } else {
                    Map<String, BigDecimal> materialInfo = standCostCalcParam.getMainAndCoByProductWithOutBomMap()
                            .computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>());
                    BigDecimal newValue = materialInfo.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                    materialInfo.put(coKeycol, newValue);
                }
            }

            if(!CadEmptyUtils.isEmpty(coKeycol) && !standCostCalcParam.getKeycols().contains(coKeycol)) {
                standCostCalcParam.getKeycols().add(coKeycol);
            }
        }

        // The without-BOM map is converted from quantities to output shares in place, and the main
        // product's share goes to getMainProductMap.
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap();
        // 计算主产品与副产品的产出比例
        calcMainByProductQtyRate(standCostCalcParam.getMainProductMap(), mainAndCoByProductWithOutBomMap);

        standCostCalcParam.setCoByProductWithBom(coByProductWithBom);
    }

    /**
     * Rule-based counterpart of queryCoByProduct. It reads co-product entries straight from the
     * chosen BOMs and builds keycols from material, aux property, configured code and WBS. It
     * decides between the purchase-price, with-BOM and without-BOM maps, then records process and
     * operation data for each head/co-product pair.
     */
    private void structCoByProduct(String srcEntity, Map<String, Long> matBomIdMap, DynamicObject bomRuleSettingObj, StandCostCalcParam standCostCalcParam) {
        // 1. 构建查询过滤条件
        String matFields = "material.masterid material,copentry.copentrymaterial.masterid copentrymaterial";
        if("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid.masterid material,copentry.copentrymaterial.masterid.masterid copentrymaterial";
        }

        // Restricted to the chosen BOMs flagged as co-product BOMs, with entry types 10720 or
        // 10730, valid on the calculation date.
        QFilter bomFilter = new QFilter("id", "in", matBomIdMap.values());
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));
        bomFilter.and(new QFilter("copentry.copentrytype", "in", new String[]{"10720", "10730"}));

        QFilter timeFilter = new QFilter("copentry.copentryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("copentry.copentryinvaliddate", ">=", standCostCalcParam.getCalcDate()));

        // 2. 查询BOM单
        DataSet bomDataSet = null;
        // Cost BOMs carry no process sequence or operation number, so both are the constant
        // '999999'. Manufacturing BOMs use their own values and fall back to '999999' when blank.
        if("cad_costbom".equals(srcEntity)) {
            bomDataSet = QueryServiceHelper.queryDataSet("structCoByProduct", srcEntity,
                    "id,auxproperty,configuredcode,wbs,type.ispercent ispercent,copentry.copentrytype copentrytype,copentry.copentryauxproperty copentryauxproperty,case when headoutputpercent is null then 0.0 else headoutputpercent end headoutputpercent,case when copentry.outputpercent is null then 0.0 else copentry.outputpercent end outputpercent,case when copentry.copentryqty is null then 0.0 else copentry.copentryqty end copentryqty,copentry.copentryvaliddate copentryvaliddate,copentry.copentryinvaliddate copentryinvaliddate,'999999' as copentryprocessseq,'999999' as copentryoperationnum," + matFields,
                    new QFilter[]{bomFilter, timeFilter}, null);
        }else if("pdm_mftbom".equals(srcEntity)) {
            bomDataSet = QueryServiceHelper.queryDataSet("structCoByProduct", srcEntity,
                    "id,auxproperty,configuredcode,wbs,type.ispercent ispercent,copentry.copentrytype copentrytype,copentry.copentryauxproperty copentryauxproperty,case when headoutputpercent is null then 0.0 else headoutputpercent end headoutputpercent,case when copentry.outputpercent is null then 0.0 else copentry.outputpercent end outputpercent,case when copentry.copentryqty is null then 0.0 else copentry.copentryqty end copentryqty,copentry.copentryvaliddate copentryvaliddate,copentry.copentryinvaliddate copentryinvaliddate,case when copentry.copentryprocessseq = ' ' then '999999' else copentry.copentryprocessseq end copentryprocessseq,case when copentry.copentryoperationnum = ' ' then '999999' else copentry.copentryoperationnum end copentryoperationnum," + matFields,
                    new QFilter[]{bomFilter, timeFilter}, null);
        }

        // Any other source entity builds no query, and the method returns without touching the
        // parameter.
        if(bomDataSet == null) {
            return;
        }
        // Same fraction conversion as in queryCoByProduct: head percent divided by 100, and for
        // percent BOMs output percent divided by 100.
        bomDataSet = bomDataSet.select("id,auxproperty,configuredcode,wbs,ispercent,headoutputpercent/100 as headoutputpercent,copentrytype,copentryauxproperty,case when ispercent then outputpercent/100 else copentryqty end copentryqty,copentryvaliddate,copentryinvaliddate,copentryprocessseq,copentryoperationnum,material,copentrymaterial");

        String byProductPriceRule;
        byProductPriceRule = bomRuleSettingObj.getString("byproductpricerule");
        // byproductpricerule 1 sends entries of type 10730 to the purchase-price map, whatever
        // their quantity type.
        boolean isPurPrices = "1".equals(byProductPriceRule);

        while(bomDataSet.hasNext()) {
            Row row = bomDataSet.next();

            // The co-product keycol reuses the head's configured code and WBS, so both keycols
            // differ only in material and aux property.
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("material"));
            keycolMap.put("auxproperty", row.getLong("auxproperty"));
            keycolMap.put("configuredcode", row.get("configuredcode"));
            keycolMap.put("wbs", row.get("wbs"));
            String mainKeycol = CalcKeyHelper.getCalcKey(keycolMap,  new ArrayList<>(), true).getKeycol();

            Map<String, Object> coKeycolMap = new HashMap<>(16);
            coKeycolMap.put("material", row.get("copentrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("copentryauxproperty"));
            coKeycolMap.put("configuredcode", row.get("configuredcode"));
            coKeycolMap.put("wbs", row.get("wbs"));
            String coKeycol = CalcKeyHelper.getCalcKey(coKeycolMap,  new ArrayList<>(), true).getKeycol();
            Boolean isPercent = row.getBoolean("ispercent");
            // Percent BOMs never reach the with-BOM map; their shares come from dividing by the
            // head's output percent, as in queryCoByProduct.
            if(isPercent) {
                BomHelper.setMainProdPercentToParams(standCostCalcParam.getParams(), mainKeycol,
                        row.getBigDecimal("headoutputpercent"));
                if(isPurPrices && "10730".equals(row.getString("copentrytype"))) {
                    Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap()
                            .computeIfAbsent(mainKeycol, p -> new HashMap<>());
                    BigDecimal newValue = mainAndCoByProductWithPurPriceMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                    mainAndCoByProductWithPurPriceMap.put(coKeycol, newValue);
                } else {
                    Map<String, BigDecimal> materialInfo = standCostCalcParam.getMainAndCoByProductWithOutBomMap()
                            .computeIfAbsent(mainKeycol, p -> new HashMap<>());
                    BigDecimal newValue = materialInfo.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO)
                            .add(row.getBigDecimal("copentryqty").divide(row.getBigDecimal("headoutputpercent"), 10, RoundingMode.HALF_UP));
                    materialInfo.put(coKeycol, newValue);
                }
            } else {
                if(isPurPrices && "10730".equals(row.getString("copentrytype"))) {
                    Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap()
                            .computeIfAbsent(mainKeycol, p -> new HashMap<>());
                    BigDecimal newValue = mainAndCoByProductWithPurPriceMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                    mainAndCoByProductWithPurPriceMap.put(coKeycol, newValue);
                } else {
                    // 是否有bom
                    String key = row.getLong("copentrymaterial") + "@" + row.getLong("copentryauxproperty") + "@" + row.getLong("configuredcode") + "@" + row.getLong("wbs");
                    // The key repeats the material@aux@configuredcode@wbs layout of matBomIdMap. A
                    // co-product counts as having a BOM only when its combination, with the head's
                    // configured code and WBS, was among the selected BOMs.
                    if(matBomIdMap.containsKey(key)) {
                        coByProductWithBom.add(coKeycol);
                        Map<String, BigDecimal> mainAndCoByProductWithBomMap = standCostCalcParam.getMainAndCoByProductWithBomMap()
                                .computeIfAbsent(mainKeycol, p -> new HashMap<>());
                        BigDecimal newValue = mainAndCoByProductWithBomMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                        mainAndCoByProductWithBomMap.put(coKeycol, newValue);
                    } else {
                        Map<String, BigDecimal> materialInfo = standCostCalcParam.getMainAndCoByProductWithOutBomMap()
                                .computeIfAbsent(mainKeycol, p -> new HashMap<>());
                        BigDecimal newValue = materialInfo.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                        materialInfo.put(coKeycol, newValue);
                    }
                }
            }
            // Keyed by head keycol @ co-product keycol. Each value is a set of
            // sequence@operation@quantity strings, so identical entries collapse into one.
            Set<String> processOpList = standCostCalcParam.getMaterialProcessInfoMap().computeIfAbsent(mainKeycol + "@" + coKeycol, p -> new HashSet<>());
            processOpList.add(row.getString("copentryprocessseq") + "@" + row.getString("copentryoperationnum") + "@" + row.getString("copentryqty"));

            if(!CadEmptyUtils.isEmpty(coKeycol) && !standCostCalcParam.getKeycols().contains(coKeycol)) {
                standCostCalcParam.getKeycols().add(coKeycol);
            }
        }

        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap();
        // 计算主产品与副产品的产出比例
        calcMainByProductQtyRate(standCostCalcParam.getMainProductMap(), mainAndCoByProductWithOutBomMap);

        standCostCalcParam.setCoByProductWithBom(coByProductWithBom);
    }

    /**
     * Turns co-product quantities into shares of total output. The main product weighs 1 and each
     * co-product weighs 1 divided by its quantity. Shares are the weights over their total, scaled
     * by the product of the quantities, and each co-product value is replaced in place.
     */
    private void calcMainByProductQtyRate(Map<String, BigDecimal> mainProductMap, Map<String, Map<String, BigDecimal>> mainAndCoByProductMap) {
        if(CadEmptyUtils.isEmpty(mainAndCoByProductMap)) {
            return;
        }

        for(Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductMap.entrySet()) {
            Map<String, BigDecimal> coByProductMap = entry.getValue();
            if(CadEmptyUtils.isEmpty(coByProductMap)) {
                continue;
            }
            // Product of all co-product quantities; it scales every weight so the divisions stay
            // on comparable magnitudes.
            BigDecimal mutipleQty = BigDecimal.ONE;
            // 主产品数量是1，副产品数量*副产品数量
            for(Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal cqty = coByProduct.getValue();
                mutipleQty = mutipleQty.multiply(cqty);
            }
            // Total weight. Example: quantities 2 and 4 give product 8, plus 8/2 = 4, plus 8/4 =
            // 2, for a total of 14.
            BigDecimal totalCount = mutipleQty;
            for(Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal byProductQty = coByProduct.getValue();
                BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, 10, BigDecimal.ROUND_HALF_UP);
                totalCount = totalCount.add(mutipleQty.multiply(cqty));
            }

            // Continuing the example, the co-product shares are 4/14 ≈ 0.2857142857 and 2/14 ≈
            // 0.1428571429, each rounded to 10 places.
            for(Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal byProductQty = coByProduct.getValue();
                BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, 10, BigDecimal.ROUND_HALF_UP);
                coByProductMap.put(coByProduct.getKey(), (mutipleQty.multiply(cqty)).divide(totalCount, 10, BigDecimal.ROUND_HALF_UP));
            }

            // The main share in the example is 8/14 ≈ 0.5714285714. With one co-product of
            // quantity 0.25, the main share is 0.2 and the co-product share is 0.8.
            mainProductMap.put(entry.getKey(), (mutipleQty).divide(totalCount, 10, BigDecimal.ROUND_HALF_UP));
        }

    }

    /**
     * 查询关联到的BOM--虚拟件
     */
    private void queryBomVirtualItems(StandCostCalcParam standCostCalcParam,
                                      Map<Long, Tuple<Boolean, Boolean>> bomInfoMap,
                                      Set<Long> bomSettingIds) {
        // Only settings among the given ids whose keycol is a registered virtual material are
        // read. Without any, the method returns before querying BOMs.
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

        // The keycol filter applies to the BOM head, so this reads the components of the virtual
        // materials' own cost BOMs among the in-scope heads.
        QFilter qFilter = new QFilter("id", "in", bomInfoMap.keySet());
        // 虚拟件材料
        qFilter.and(new QFilter("keycol", "in", standCostCalcParam.getVirtualMaterials()));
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

        // affectprice turns the boolean into 1 or 0 so maxP can pick one value per component
        // below.
        dataSet = dataSet
                .select("bomId,mainmaterial,wbs,mainkeycol,yieldrate,bomEntryId,keycol,MaterialId,"
                        + "enableproduct,enableoutsource,isuseauxpty,"
                        + "isaffectprice,isenablematerialversion,MaterialVer,AuxPropId,unitId,entryqtytype,"
                        + "entryqtynumerator,entryqtydenominator,entryfixscrap,entryscraprate,"
                        + "entry.entryvaliddate,entry.entryinvaliddate,configuredcode,ownertype,"
                        + "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");

        // Rows that differ only in isaffectprice collapse into one component row per BOM entry.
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

        // Each valid component becomes a template stored under the virtual head's keycol, which
        // queryBomItems later expands into copies.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();

            Long bomId = row.getLong("bomId");

            if (CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }

            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                    || "bd_customer".equals(row.getString("ownertype"));

            String mainkeycol = row.getString("mainkeycol");

            CostBOMDyo costBomDyo = createCostBomDyo(row, true, false);

            if (isSupplierCustomerMat) {
                // 客供料
                standCostCalcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }

            // Templates are not added to costBOMDyoList, since createCostBomDyo was called with
            // isAddNodeList false; only the copies made during expansion become nodes.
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
        // The virtual keycols are read from the parameter, so queryCalcVirtualMaterialInfoNew must
        // have filled them first.
        Set<String> virtualMaterials = standCostCalcParam.getVirtualMaterials();
        QFilter qFilter = new QFilter("id", "in", matBomIdMap.values());
        // Translates virtual keycols back into material, aux property, configured code and WBS
        // columns, so the inner join below keeps only virtual heads.
        DataSet bomVirtualMatFilterByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(virtualMaterials);

        String matFields = "manuorg,material.masterid mainmaterial,entry.entrymaterial.masterid MaterialId,entry.ownertype ownertype";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "createorg manuorg,material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid MaterialId,entry.entryownertype ownertype";
        }

        // The rule's own filter and the calculation-date validity both restrict which component
        // entries are read.
        QFilter bomRuleFilter = BomRuleSettingStdCalcHelper.getBomRuleFilter(standCostCalcParam.getBomRuleSetting(), srcEntity);

        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));

        // Column names match what createCostBomDyo reads. Head columns are prefixed main, and
        // bomSettingId is always 0 because rule-based BOMs have no setting.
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

        dataSet = dataSet.join(bomVirtualMatFilterByKeyCol, JoinType.INNER)
                .on("mainmaterial", "material")
                .on("mainauxproperty", "auxproperty")
                .on("mainconfiguredcode", "configuredcode")
                .on("wbs", "wbs")
                .select(dataSet.getRowMeta().getFieldNames())
                .finish();

        // No selected BOM is a virtual part, so no templates are registered.
        if (dataSet.isEmpty()) {
            return;
        }

        // Left joins keep components without material or production data, leaving their attributes
        // null.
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
            keycolMap.put("wbs", row.get("wbs"));

            // The key is rebuilt from material, aux property, configured code and wbs. Rows whose
            // key is not a virtual material are dropped.
            String mainkeycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();

            if (!virtualMaterials.contains(mainkeycol)) {
                continue;
            }

            CostBOMDyo costBomDyo = createCostBomDyo(row, true, false);

            if (isSupplierCustomerMat) {
                // 客供料
                standCostCalcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }

            // Templates are keyed by the virtual head's keycol, the same key structBomItems uses
            // when it meets that virtual part as a component.
            costBomDyoForVirtualMatMap.computeIfAbsent(mainkeycol, p -> new ArrayList<>()).add(costBomDyo);
        }
    }

    /**
     * 合并同一个BOM下，相同物料组件的分子和分母
     */
    private void mergeSameMaterialUnderSameBom() {
        // Groups every node by parent BOM id. Top-level nodes all share parent 0, so duplicate
        // heads are merged like duplicate components.
        Map<Long, List<BOMExpandNode>> nodeListGroupByParentBomId = getNodeList()
                .stream()
                .collect(Collectors.groupingBy(BOMExpandNode::getParentBomId));
        // Counts removed nodes, not BOMs, despite the log text.
        long needMergeBomCount = 0;
        for (Map.Entry<Long, List<BOMExpandNode>> entry : nodeListGroupByParentBomId.entrySet()) {
            List<BOMExpandNode> nodeListWithSameBomId = entry.getValue();

            // Within one parent, nodes are duplicates when both the material's equals-condition
            // string and the process entry id match; the same material on two process entries
            // stays separate.
            Map<String, List<BOMExpandNode>> nodeListGroupByMatId = nodeListWithSameBomId.stream().collect(Collectors.groupingBy(item -> item.getMaterial().getEqualsCondition()+item.getProcessEntryId()));
            for (Map.Entry<String, List<BOMExpandNode>> entryNodes : nodeListGroupByMatId.entrySet()) {
                List<BOMExpandNode> bomExpandNodes = entryNodes.getValue();
                if (bomExpandNodes.size() > 1) {
                    // 同一个BOM下重复的物料
                    BigDecimal totalQtyNumerator = BigDecimal.ZERO;
                    BigDecimal totalQtyDenominator = BigDecimal.ONE;
                    BigDecimal stdQty = BigDecimal.ZERO;
                    for (int index = 0; index < bomExpandNodes.size(); index++) {
                        BOMExpandNode calculationNode = bomExpandNodes.get(index);
                        // Nodes with a null or zero denominator are neither summed nor deleted, so
                        // they survive next to the merged node.
                        if (calculationNode.getQtydenominator() != null && BigDecimal.ZERO.compareTo(calculationNode.getQtydenominator()) != 0) {
                            BigDecimal qty = calculationNode.getQtynumerator().divide(calculationNode.getQtydenominator(), 10,
                                    4);

                            totalQtyNumerator = totalQtyNumerator.add(qty);

                            //第一个用来合并分子和分母，其他删掉
                            if (index != 0) {
                                // Only nodes after the first are marked; the first node of each
                                // group receives the merged values even when its own denominator
                                // was skipped.
                                calculationNode.setDelete(true);
                                needMergeBomCount += 1L;
                            }
                            stdQty = stdQty.add(calculationNode.getStdQty());
                        }
                    }

                    // 按路线计算时，不重置其合并后的分子和分母
                    if (!calcParam.isStdCalcByRoute()) {
                        // Usage becomes the sum of the fractions over denominator 1, each fraction
                        // divided at 10 places with rounding mode 4 (BigDecimal.ROUND_HALF_UP).
                        // Example: 1/2 and 3/4 become 1.25/1. Route runs keep the first node's own
                        // numerator and denominator.
                        bomExpandNodes.get(0).setQtynumerator(totalQtyNumerator);
                        bomExpandNodes.get(0).setQtydenominator(totalQtyDenominator);
                    }
                    // The standard quantity is the sum of the merged nodes' standard quantities,
                    // in route runs too.
                    bomExpandNodes.get(0).setStdQty(stdQty);
                }
            }
        }

        // Marked nodes are dropped only when at least one was marked, which avoids rebuilding the
        // list otherwise.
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
        // Route runs keep every node and only add up and propagate standard quantities.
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

            // Unlike the general merge, the process entry id is not part of the grouping key.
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

                    // The surviving node's redundBomId is remembered with the merged standard
                    // quantity, so the quantity can be pushed into the levels below it.
                    long redundBomId = bomExpandNodes.get(0).getRedundBomId();
                    if (!CadEmptyUtils.isEmpty(Long.valueOf(redundBomId))) {
                        bomStdQtyMap.put(redundBomId, stdQty);
                    }
                }
            }
        }

        if (needMergeBomCount > 0L) {
            this.nodeList = this.nodeList.stream()
                    .filter(item -> !item.isDelete())
                    .collect(Collectors.toList());
        }

        // Builds parent BOM id → node for every node that has a redundBomId. A parent with several
        // such nodes keeps only the last one in list order.
        if (!CadEmptyUtils.isEmpty(bomStdQtyMap)) {
            Map<Long, BOMExpandNode> map = new HashMap<>(16);
            for (BOMExpandNode bomExpandNode : this.nodeList) {
                long redundBomId = bomExpandNode.getRedundBomId();

                if (CadEmptyUtils.isEmpty(Long.valueOf(redundBomId))) {
                    continue;
                }
                long parentBomId = bomExpandNode.getParentBomId();
                map.put(parentBomId, bomExpandNode);
            }

            // Each merged quantity is multiplied into the chain of nodes hanging under the merged
            // node, one node per level.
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
        // Route variant: duplicates are not deleted. Only the first node's standard quantity
        // becomes the group sum, and the count logged stays 0.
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
                    // The same null or zero denominator rule as the other merges decides which
                    // quantities are summed.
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
            // Unlike the struct merge, every node under a parent is kept, so the propagation
            // reaches all of them.
            Map<Long, List<BOMExpandNode>> map = new HashMap<>(16);
            for (BOMExpandNode bomExpandNode : this.nodeList) {
                long parentBomId = bomExpandNode.getParentBomId();
                if (CadEmptyUtils.isEmpty(Long.valueOf(parentBomId))) {
                    continue;
                }
                map.computeIfAbsent(parentBomId, p -> new ArrayList<>()).add(bomExpandNode);
            }

            // Propagation runs once for each merged node, keyed by its redundBomId.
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
        // No nodes under this key ends the recursion.
        List<BOMExpandNode> bomExpandNodes = map.get(key);
        if (CadEmptyUtils.isEmpty(bomExpandNodes)) {
            return;
        }
        for (BOMExpandNode bomExpandNode : bomExpandNodes) {
            // Each child's quantity is multiplied by the parent's merged quantity, then passed on
            // to the child's own children. Example: merged 3, child 2 becomes 6, and a grandchild
            // 5 becomes 30.
            bomExpandNode.setStdQty(bomExpandNode.getStdQty().multiply(value));
            resetStdQtyByRoute(map, bomExpandNode.getRedundBomId(), bomExpandNode.getStdQty());
        }
    }

    // 将上级合并后的标准用量逐级乘到下级BOM的组件上
    private void resetStdQty(Map<Long, BOMExpandNode> map, Long key, BigDecimal value) {
        // A missing node ends the chain.
        BOMExpandNode bomExpandNode = map.get(key);
        if (bomExpandNode == null) {
            return;
        }

        // Same multiply-and-descend as the route variant, following a single node per level.
        bomExpandNode.setStdQty(bomExpandNode.getStdQty().multiply(value));
        resetStdQty(map, bomExpandNode.getRedundBomId(), bomExpandNode.getStdQty());
    }


    /**
     * Reads the jump-level entries of the given cost BOMs and registers each entry keycol as
     * virtual, with its unit quantity keyed by head keycol @ entry keycol.
     */
    private void queryCalcVirtualMaterialInfo(StandCostCalcParam standCostCalcParam, Set<Long> bomIds) {
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", bomIds);
        filter.and(new QFilter("entry.entryisjumplevel", "=", Boolean.TRUE));
        // Only entries flagged entryisjumplevel count as virtual parts to replace.
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.bomexpand.queryCalculateVirtualMaterials", "cad_costbom", "keycol,entry.entrykeycol entrykeycol,entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator", new QFilter[]{filter}, null);
        if (dataSet.isEmpty()) {
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            // Unit quantity is the numerator over the denominator at 10 places, half up, and a
            // zero denominator gives 0. Example: 3/4 gives 0.75.
            BigDecimal unitQty = qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);
            virtualMaterialQtyMap.put(row.getString("keycol") + "@" + row.getString("entrykeycol"), unitQty);
            standCostCalcParam.getVirtualMaterials().add(row.getString("entrykeycol"));
        }
        // The quantity map is replaced only when rows were found. With none, the early return
        // leaves any earlier map in place.
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }

    /**
     * Rule-based counterpart of queryCalcVirtualMaterialInfo. It builds the keycols from material,
     * aux property, configured code and WBS, because these source entities are read without stored
     * keycols.
     */
    private void queryCalcVirtualMaterialInfoNew(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam) {
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", matBomIdMap.values());
        filter.and(new QFilter("entry.entryisjumplevel", "=", Boolean.TRUE));
        String matFields = "material.masterid mainmaterial,entry.entrymaterial.masterid entrymaterial";
        if ("pdm_mftbom".equals(srcEntity)){
             matFields = "material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid entrymaterial";
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryCalcVirtualMaterialInfoNew", srcEntity,
                "auxproperty mainauxproperty,configuredcode mainconfiguredcode,wbs,entry.entryauxproperty entryauxproperty," +
                        "entry.entryconfiguredcode entryconfiguredcode,entry.entryqtynumerator entryqtynumerator," +
                        "entry.entryqtydenominator entryqtydenominator," + matFields
                , new QFilter[]{filter}, null);
        if (dataSet.isEmpty()) {
            logger.info("卷算-BOM展开，本次计算没有获取到虚拟件，虚拟件处理结束。");
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("mainmaterial"));
            keycolMap.put("auxproperty", row.getLong("mainauxproperty"));
            keycolMap.put("configuredcode", row.get("mainconfiguredcode"));
            keycolMap.put("wbs",row.get("wbs"));
            // Head keycol; the materials come through masterid, or masterid.masterid for
            // pdm_mftbom, to match the keys built in structBomItems.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap,new ArrayList<>(),true).getKeycol();
            Map<String, Object> coKeycolMap = new HashMap<>(16);
            coKeycolMap.put("material", row.get("entrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            coKeycolMap.put("configuredcode", row.get("entryconfiguredcode"));
            coKeycolMap.put("wbs",row.get("wbs"));
            // The entry keycol takes the head's WBS, the same way structBomItems builds component
            // keycols, so the quantity keys line up.
            String entryKeycol = CalcKeyHelper.getCalcKey(coKeycolMap,new ArrayList<>(),true).getKeycol();
            String key = keycol + "@" + entryKeycol;
            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            BigDecimal unitQty = qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);

            virtualMaterialQtyMap.put(key, unitQty);
            standCostCalcParam.getVirtualMaterials().add(entryKeycol);
        }
        logger.info("卷算-BOM展开，虚拟件：{}",standCostCalcParam.getVirtualMaterials());
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }


    /**
     * Struct-path counterpart: registers virtual parts by row id, as a string, with unit
     * quantities keyed by parent id @ row id. structSubMatDataSet and
     * createCostBomDyoForVirtualStruct look them up with that key.
     */
    private void queryCalcVirtualMaterialInfoForStruct(StandCostCalcParam standCostCalcParam, DataSet dataSet) {
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);
        if (dataSet.isEmpty()) {
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long id = row.getLong("id");
            Long pid = row.getLong("pid");
            if (CadEmptyUtils.isEmpty(id)) {
                continue;
            }

            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            BigDecimal unitQty = qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);
            virtualMaterialQtyMap.put(pid + "@" + id, unitQty);
            // The virtual set now holds row ids. buildNodeList clears it later and refills it with
            // keycols.
            standCostCalcParam.getVirtualMaterials().add(String.valueOf(id));
        }
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }

    /**
     * 查询BOM母项
     *
     * @param standCostCalcParam
     */
    public void queryBomParent(StandCostCalcParam standCostCalcParam, Set<String> calcKeycols, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap, Set<Long> bomSettingIds) {
        // BOM父项数据
        QFilter filter = new QFilter("id", "in", bomSettingIds);
        // The keycol scope narrows the head settings only when the scope type is 1.
        if (standCostCalcParam.getScopetype() == 1) {
            filter.and(new QFilter("keycol", "in", calcKeycols));
        }

        // The setting's BOM id is read as both id and bomId, with pid 0, so each row describes a
        // top-level head.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBomParent", "cad_bomsetting", "bom id,0L pid,id as bomSettingId,keycol," +
                        "material.id MaterialId,material.number number,material.name name,bomversion.id MaterialVer," +
                        "auxprop.id AuxPropId,ispurprices,considervalidperiod,material.enableproduct enableproduct," +
                        "material.enableoutsource enableoutsource,matcalcprop materialattr," +
                        "case when matcalcprop='C' then '1' else '0' end isoutsource," +
                        "material.isuseauxpty isuseauxpty," +
                        "material.auxptyentry.isaffectprice isaffectprice," +
                        "material.isenablematerialversion isenablematerialversion," +
                        "bom.id bomId,bom.yieldrate yieldrate,bom.material.baseunit unitId," +
                        "configuredcode,configuredcode.number configuredcodenumber," +
                        "tracknumber,project,lot,wbs"
                , new QFilter[]{filter}, null);
        dataSet = dataSet.select("id,pid,bomSettingId,keycol,MaterialId,number,name,MaterialVer,AuxPropId,ispurprices,considervalidperiod," +
                "enableproduct,enableoutsource,materialattr,isoutsource,isuseauxpty,isaffectprice,isenablematerialversion,bomId,yieldrate,unitId," +
                "configuredcode,configuredcodenumber,tracknumber,project,lot,wbs," +
                "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");

        // Rows that differ only in isaffectprice collapse into one head row.
        dataSet = dataSet.groupBy(new String[]{"id", "pid", "bomSettingId", "keycol", "MaterialId", "number", "name", "MaterialVer", "AuxPropId",
                "ispurprices", "considervalidperiod", "enableproduct", "enableoutsource", "materialattr", "isoutsource", "isuseauxpty",
                "isenablematerialversion", "bomId", "yieldrate", "unitId",
                "configuredcode", "configuredcodenumber", "tracknumber", "project", "lot", "wbs"}).maxP("affectprice", "isaffectprice").finish();
        int count = 0;
        Set<Long> bomIds = new HashSet<>(200);
        // Heads without a BOM are logged and skipped; they do not enter bomInfoMap, so their
        // components are never queried.
        for (Row row : dataSet) {
            Long bomId = row.getLong("bomId");
            if (bomId == null) {
                logger.error(String.format("物料Id：%s对应的bom不存在。", row.getLong("MaterialId")));
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row, false, true);
            costBomDyo.setTracknumber(row.getLong("tracknumber"));
            costBomDyo.setProject(row.getLong("project"));
            costBomDyo.setLot(row.getString("lot"));
            // Track numbers are gathered per keycol, and one keycol may carry several.
            if (!CadEmptyUtils.isEmpty(costBomDyo.getTracknumber())) {
                standCostCalcParam.getMatConfigCodeTrackNumMap().computeIfAbsent(costBomDyo.getKeycol(), t -> new HashSet<>()).add(costBomDyo.getTracknumber());
            }
            // Keyed by BOM id, so two settings sharing one BOM leave only the flags of the last
            // row read.
            bomInfoMap.put(row.getLong("bomId"), new Tuple<>(row.getBoolean("considervalidperiod"), row.getBoolean("ispurprices")));
            bomIds.add(bomId);
            // This line reads the calcParam field, not the argument, when adding keycols for the
            // cur_sub calculation way.
            if ("cur_sub".equals(calcParam.getCalcWay()) && !calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                calcParam.getKeycols().add(costBomDyo.getKeycol());
            }
            transferConfigBomInfo(calcParam, row);
            count++;
        }
        // Replaces the BOM id set with the heads actually found.
        standCostCalcParam.setBomIdSet(bomIds);
        write2Log(String.format(ResManager.loadKDString("获取BOM父项数据%s个。", "BOMExpandDataSet_11", "macc-cad-algox"), count));
    }

    /**
     * Builds head rows for the rule-selected BOMs, enriched with material and organisation-level
     * production data, and records each head as a CostBOMDyo and a ConfigBomInfo.
     */
    public void structBom(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam, DataSet matInfoDataSet, DataSet matProduceInfoDataSet) {
        // BOM父项数据
        QFilter calcFilter = new QFilter("id", "in", matBomIdMap.values());
        // Manufacturing BOMs take the organisation from createorg and reach the material through
        // one more masterid hop.
        String matFields = "manuorg,material.masterid MaterialId,material.baseunit unitId";
        if ("pdm_mftbom".equals(srcEntity)){
            matFields = "createorg manuorg,material.masterid.masterid MaterialId,material.masterid.baseunit unitId";
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("structBom", srcEntity, "id,0L pid,id bomId,0L bomSettingId,version.id MaterialVer," +
                        "auxproperty.id AuxPropId," +
                        "configuredcode,configuredcode.number configuredcodenumber,wbs,' ' keycol,yieldrate,"+matFields, new QFilter[]{calcFilter}, null);

        // Left joins keep heads whose material has no master or production data. Those rows then
        // have a null attribute and are skipped below.
        dataSet = dataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{
                        "number", "name", "enableproduct", "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"
                }).finish();

        dataSet = dataSet.join(matProduceInfoDataSet, JoinType.LEFT).on("MaterialId", "masterid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{
                        "materialattr", "isoutsource"
                }).finish();

        int count = 0;
        for (Row row : dataSet) {
            Long bomId = row.getLong("bomId");
            if (bomId == null) {
                logger.error(String.format("物料Id：%s对应的bom不存在。", row.getLong("MaterialId")));
                continue;
            }
            String materialattr = row.getString("materialattr");
            // Heads with no production attribute, or with attribute 10040 (purchased), are not
            // expanded.
            if (materialattr == null || "10040".equals(materialattr)) {
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row, false, true);
            costBomDyo.setId(bomId);
            // Heads add their keycol only for the cur_sub calculation way.
            if ("cur_sub".equals(calcParam.getCalcWay()) && !calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                calcParam.getKeycols().add(costBomDyo.getKeycol());
            }
            transferConfigBomInfo(standCostCalcParam, row);
            count++;
        }
        write2Log(String.format(ResManager.loadKDString("获取BOM父项数据%s个。", "BOMExpandDataSet_11", "macc-cad-algox"), count));
    }

    /**
     * Maps each ConfigBomInfo id to its keycol and stores the map in params under bomIdKeycolMap.
     * It runs only for PF route rules. A later entry with the same id overwrites an earlier one.
     */
    private void structBomIdKeycolMap(StandCostCalcParam standCostCalcParam) {
        Boolean pfRoute = RouteCalcHelper.isPFRoute(standCostCalcParam.getRouteRuleSetting());
        if (!pfRoute) {
            return;
        }

        Map<Long, String> bomIdKeycolMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            bomIdKeycolMap.put(configBomInfo.getId(), configBomInfo.getKeycol());
        }
        standCostCalcParam.getParams().put("bomIdKeycolMap", bomIdKeycolMap);
    }

    /**
     * 获取指定物料的最上层产品物料集合
     *
     * @param upLevelMatKeycols
     * @param specifyMaterialKeycols
     * @param allBomIds
     * @param count
     */
    private void getMostHightLevelMaterialBySpeciMat(Set<String> upLevelMatKeycols, Set<String> specifyMaterialKeycols,
                                                     List<Long> allBomIds, int count) {
        // Walks upward: each round replaces the current keycols with the head keycols of BOMs that
        // use them. Keycols no BOM uses stay in upLevelMatKeycols as top-level products.
        if (CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
            return;
        }

        // Only the given BOMs are searched, so a parent outside that list ends the climb.
        QFilter idFilter = new QFilter("id", "in", allBomIds);
        QFilter kcFilter = new QFilter("entry.entrykeycol", "in", specifyMaterialKeycols);
        DataSet boms = QueryServiceHelper.queryDataSet("getMostHightLevelMaterialBySpeciMat#1",
                "cad_costbom", "id,keycol,entry.entrykeycol entrykeycol",
                new QFilter[]{idFilter, kcFilter}, null);
        // The working set is reused for the next level, so the caller's set is consumed.
        specifyMaterialKeycols.clear();
        boms.forEach(bom -> {
            upLevelMatKeycols.remove(bom.getString("entrykeycol"));
            specifyMaterialKeycols.add(bom.getString("keycol"));
        });
        upLevelMatKeycols.addAll(specifyMaterialKeycols);

        // Stops after at most 22 rounds of queries, even if parents remain.
        if (count > 20) {
            return;
        }

        count++;
        getMostHightLevelMaterialBySpeciMat(upLevelMatKeycols, specifyMaterialKeycols, allBomIds, count);
    }

    /**
     * Walks downward: each round records the head keycols of BOMs whose keycol is in the working
     * set. Their component and co-product keycols become the next round's set. Materials without
     * their own BOM never land in calcKeycols.
     */
    private void getCalcKeyCols(Set<String> specifyKeycols, Set<String> calcKeycols, List<Long> bomIds, int count) {
        if (CadEmptyUtils.isEmpty(specifyKeycols)) {
            return;
        }

        // Restricted to the given BOM ids.
        QFilter idFilter = new QFilter("id", "in", bomIds);
        QFilter kcFilter = new QFilter("keycol", "in", specifyKeycols);
        DataSet boms = QueryServiceHelper.queryDataSet("getCalcKeyCols#1",
                "cad_costbom", "keycol,entry.entrykeycol entrykeycol," +
                        "copentry.copentrykeycol copentrykeycol",
                new QFilter[]{idFilter, kcFilter}, null);
        // The caller's working set is cleared and refilled each round.
        specifyKeycols.clear();
        boms.forEach(bom -> {
            calcKeycols.add(bom.getString("keycol"));
            specifyKeycols.add(bom.getString("entrykeycol"));
            if (!CadEmptyUtils.isEmpty(bom.getString("copentrykeycol"))) {
                specifyKeycols.add(bom.getString("copentrykeycol"));
            }
        });

        // Stops after at most 22 rounds, so deeper levels are not collected.
        if (count > 20) {
            return;
        }

        count++;
        getCalcKeyCols(specifyKeycols, calcKeycols, bomIds, count);
    }


    /**
     * 查询BOM子项及虚拟件数据
     *
     * @param standCostCalcParam
     */
    public void queryBomItems(StandCostCalcParam standCostCalcParam, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap, Set<Long> bomSettingIds) {
        // An empty head map means no components are queried.
        if (CadEmptyUtils.isEmpty(bomInfoMap)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", bomSettingIds);
        // Settings are loaded to attach a setting id and calculation attribute to every component
        // that has its own setting.
        DataSet bomSettingDataSet = QueryServiceHelper.queryDataSet("queryBomItems", "cad_bomsetting", "id,keycol,material,bom," +
                        "considervalidperiod,matcalcprop materialattr," +
                        "case when matcalcprop='C' then '1' else '0' end isoutsource",
                new QFilter[]{filter}, null);

        // Components of the in-scope heads, valid on the calculation date with inclusive bounds.
        QFilter qFilter = new QFilter("id", "in", bomInfoMap.keySet());
        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBomItems", "cad_costbom",
                "id,id pid,id bomId,material mainmaterial,wbs,keycol mainkeycol,yieldrate yieldrate," +
                        "entry.id bomEntryId,entry.entrykeycol keycol," +
                        "entry.entrymaterial.masterid MaterialId,entry.entrymaterial.number number," +
                        "entry.entrymaterial.name name,entry.entrymaterial.enableproduct enableproduct," +
                        "entry.entrymaterial.enableoutsource enableoutsource," +
                        "entry.entrymaterial.isuseauxpty isuseauxpty," +
                        "entry.entrymaterial.auxptyentry.isaffectprice isaffectprice," +
                        "entry.entrymaterial.isenablematerialversion isenablematerialversion," +
                        "entry.entryversion.id MaterialVer,entry.entryauxproperty.id AuxPropId," +
                        "entry.entryunit.id unitId,entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator," +
                        "entry.entryqtydenominator entryqtydenominator,entry.entryfixscrap entryfixscrap,entry.entryscraprate entryscraprate," +
                        "entry.entryvaliddate,entry.entryinvaliddate,entry.entryconfiguredcode configuredcode," +
                        "entry.entryconfiguredcode.number configuredcodenumber,entry.ownertype ownertype",
                new QFilter[]{qFilter, timeFilter}, null);

        dataSet = dataSet.select("id,pid,bomId,mainmaterial,wbs,mainkeycol,yieldrate,bomEntryId,keycol,MaterialId,number,name,enableproduct,enableoutsource,isuseauxpty,isaffectprice,isenablematerialversion," +
                "MaterialVer,AuxPropId,unitId,entryqtytype,entryqtynumerator,entryqtydenominator,entryfixscrap,entryscraprate,entry.entryvaliddate,entry.entryinvaliddate,configuredcode,configuredcodenumber,ownertype," +
                "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");

        dataSet = dataSet.groupBy(new String[]{"id", "pid", "bomId", "mainmaterial", "wbs", "mainkeycol", "yieldrate", "bomEntryId", "keycol",
                "MaterialId", "number", "name", "enableproduct", "enableoutsource", "isuseauxpty", "isenablematerialversion",
                "MaterialVer", "AuxPropId", "unitId", "entryqtytype", "entryqtynumerator",
                "entryqtydenominator", "entryfixscrap", "entryscraprate", "entry.entryvaliddate", "entry.entryinvaliddate",
                "configuredcode", "configuredcodenumber", "ownertype"}).maxP("affectprice", "isaffectprice").finish();

        // A component without a matching setting keeps a null bomSettingId and null attribute,
        // which toMaterial later maps to purchased.
        dataSet = dataSet.leftJoin(bomSettingDataSet).on("keycol", "keycol")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{
                        "id as bomSettingId", "materialattr", "isoutsource"
                }).finish();


        int count = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long bomId = row.getLong("bomId");
            if (CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }

            // 供应商或客户提供的物料
            boolean isSupplierCustomerMat = ("bd_supplier".equals(row.getString("ownertype")) || ("bd_customer".equals(row.getString("ownertype"))));

            // Read before the virtual check, so substituted components inherit the virtual part's
            // setting id.
            Long bomSettingId = row.getLong("bomSettingId");
            // 卷算，虚拟件处理
            if (standCostCalcParam.getVirtualMaterials().contains(row.getString("keycol"))) {
                // The quantity key is head keycol @ virtual keycol, matching
                // queryCalcVirtualMaterialInfo; a missing key scales the substitutes to 0.
                String keycol = row.getString("keycol");
                String mainKeycol = row.getString("mainkeycol");
                String key = mainKeycol + "@" + keycol;
                BigDecimal qty = calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                createCostBomDyoForVirtual(keycol, qty, bomId, bomSettingId, standCostCalcParam.getVirtualMaterials(), count);
            } else {
                // An ordinary component: id 0 marks it as not a head, and its parent is the BOM it
                // belongs to.
                CostBOMDyo costBomDyo = createCostBomDyo(row, true, true);
                costBomDyo.setId(0L);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(bomSettingId);
                if (isSupplierCustomerMat) {
                    calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
                if ("cur_sub".equals(calcParam.getCalcWay()) && !calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                    calcParam.getKeycols().add(costBomDyo.getKeycol());
                }
            }
            // Virtual rows are recorded as ConfigBomInfo too, even though their node is replaced
            // by substitutes.
            transferConfigBomInfo(calcParam, row);
            count++;
        }
        write2Log(String.format(ResManager.loadKDString("获取BOM子项数据%s个。", "BOMExpandDataSet_12", "macc-cad-algox"), count));
    }

    public void structBomItems(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam, DataSet matInfoDataSet,
                               DataSet matProduceInfoDataSet) {
        // Rule-based counterpart of queryBomItems over the chosen BOMs. The setting id is always
        // 0, and keycols are computed here rather than read.
        QFilter calcFilter = new QFilter("id", "in", matBomIdMap.values());
        String matFields = "manuorg,material.masterid mainmaterial,entry.entrymaterial.masterid MaterialId,entry.ownertype ownertype";
        //生产
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "createorg manuorg,material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid MaterialId,entry.entryownertype ownertype";
        }
        // The rule filter and the calculation-date validity both narrow the entries.
        QFilter bomRuleFilter = BomRuleSettingStdCalcHelper.getBomRuleFilter(standCostCalcParam.getBomRuleSetting(), srcEntity);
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
            // Head keycol from the head's material, aux property, configured code and WBS.
            String mainKeycol = CalcKeyHelper.getCalcKey(mainKeycolMap, new ArrayList(), true).getKeycol();   //主物料特征键
            Map<String, Object> keycolMap = new HashMap(16);
            keycolMap.put("material", row.get("MaterialId"));
            keycolMap.put("auxproperty", row.getLong("AuxPropId"));
            keycolMap.put("configuredcode", row.get("configuredcode"));
            keycolMap.put("wbs", row.get("wbs"));
            // The component keycol uses the head's WBS, matching queryCalcVirtualMaterialInfoNew,
            // so virtual lookups find their quantity.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();   //子项物料特征键
            if (standCostCalcParam.getVirtualMaterials().contains(keycol)) {    //含有虚拟件展开
                String parentkey = mainKeycol + "@" + keycol;
                BigDecimal qty = (BigDecimal) standCostCalcParam.getVirtualMaterialQtyMap().getOrDefault(parentkey, BigDecimal.ZERO);
                // A virtual component is replaced by scaled copies of its templates, with the head
                // as parent.
                this.createCostBomDyoForVirtual(keycol, qty, bomId, 0L, standCostCalcParam.getVirtualMaterials(), count);
            } else {
                // The row's blank keycol makes createCostBomDyo fall back to getKeyCol, which
                // includes the aux property only for materials using it.
                CostBOMDyo costBomDyo = this.createCostBomDyo(row, true, true);
                costBomDyo.setId(0L);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(0L);
                if (isSupplierCustomerMat) {
                    standCostCalcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
                if ("cur_sub".equals(this.calcParam.getCalcWay())) {
                    if (!this.calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                        this.calcParam.getKeycols().add(costBomDyo.getKeycol());
                    }
                }
            }
            // Every row, virtual or not, is recorded as a ConfigBomInfo.
            this.transferConfigBomInfo(standCostCalcParam, row);
            count++;
        }
        this.write2Log(String.format(ResManager.loadKDString("获取BOM子项数据%s个。", "BOMExpandDataSet_12", "macc-cad-algox", new Object[0]), count));
    }

    /**
     * Copies one row into a CostBOMDyo. Heads take identity and attributes only, while components
     * also take the quantity fields. A null row yields null.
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
        // Affect price is always true, matching transferConfigBomInfo and toMaterial.
        costBOMDyo.setAffectPrice(Boolean.TRUE);
        costBOMDyo.setMaterialAttr(row.getString("materialattr"));
        costBOMDyo.setMatAuxpty(row.getLong("AuxPropId"));
        // The material version is read only when the material enables versions.
        if (costBOMDyo.isEnableMatversion()) {
            costBOMDyo.setMatVersion(row.getLong("MaterialVer"));
        }
        costBOMDyo.setConfiguredcode(row.getLong("configuredcode"));
        costBOMDyo.setWbs(row.getLong("wbs"));
        costBOMDyo.setYieldRate(row.getBigDecimal("yieldrate"));
        costBOMDyo.setBaseUnit(row.getLong("unitId"));
        // A row keycol is used as is. When empty, the keycol is built from material, aux property
        // when used, configured code and WBS.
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
        // Because this same object goes into costBOMDyoList, setters the caller applies afterwards
        // still reach the node that buildNodeList builds from it.
        if (isAddNodeList) {
            this.costBOMDyoList.add(costBOMDyo);
        }
        return costBOMDyo;
    }

    /**
     * Replaces a virtual component with copies of its templates under the real parent, scaling
     * each numerator by the accumulated quantity. Nested virtual parts are followed recursively.
     * It always returns null; results are only appended to costBOMDyoList.
     */
    private CostBOMDyo createCostBomDyoForVirtual(String keycol, BigDecimal qty, Long parentid, Long bomSettingId,
                                                  Set<String> allVirtualMaterials, int count) {
        if (CadEmptyUtils.isEmpty(keycol)) {
            return null;
        } else {
            // A virtual part without templates contributes no components, so it simply disappears
            // from the structure.
            List<CostBOMDyo> costBOMDyoList = this.costBomDyoForVirtualMatMap.get(keycol);
            if (CadEmptyUtils.isEmpty(costBOMDyoList)) {
                return null;
            } else {
                Iterator<CostBOMDyo> iterator = costBOMDyoList.iterator();

                while (iterator.hasNext()) {
                    CostBOMDyo costBOMDyo = iterator.next();
                    String matKeycol = costBOMDyo.getKeycol();
                    // A template is itself virtual only when it is registered and has its own
                    // templates. Otherwise it is copied like an ordinary component.
                    if (allVirtualMaterials.contains(matKeycol) && !CadEmptyUtils.isEmpty(this.costBomDyoForVirtualMatMap.get(matKeycol))) {
                        String parentkey = keycol + "@" + matKeycol;   //主物料-子项虚拟件物料映射
                        BigDecimal subQty = (BigDecimal) this.calcParam.getVirtualMaterialQtyMap().getOrDefault(parentkey, BigDecimal.ZERO);
                        // Quantities multiply along the path. Example: the parent uses V at 2, V
                        // uses virtual W at 0.5, and W uses Y with numerator 4, so Y is added
                        // under the parent with numerator 2 × 0.5 × 4 = 4.
                        BigDecimal newQty = qty.multiply(subQty);
                        this.createCostBomDyoForVirtual(matKeycol, newQty, parentid, bomSettingId, allVirtualMaterials, count);
                    } else {
                        // Works on costBOMDyo.copy() rather than the stored template, so the
                        // template can be reused for other parents.
                        CostBOMDyo costBOMDyo1 = costBOMDyo.copy();
                        costBOMDyo1.setId(0L);
                        costBOMDyo1.setParentId(parentid);
                        costBOMDyo1.setBomSettingId(bomSettingId);
                        // Only the numerator is scaled; the denominator and standard quantity are
                        // left as the template had them.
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
     * Struct-path counterpart keyed by row ids instead of keycols. Nesting is detected by the
     * template's id, which structVirtualMatDataSet set to its row id.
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
                    // Nested quantity key is virtual id @ template id, as stored by
                    // queryCalcVirtualMaterialInfoForStruct.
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

    /**
     * Builds the Material of a node from a CostBOMDyo, fills only the dimensions the material
     * enables, reuses cached keycols, and maps the attribute code to a letter.
     */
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
        // Affect price is set true just above, so the aux property is kept whenever the material
        // uses aux properties.
        if (material.isIsuseauxpty() && material.isAffectPrice()) {
            material.setMaterialAuxPropId(costBOMDyo.getMatAuxpty()); //物料辅助属性
        }

        if (material.isIsenablematerialversion()) {
            material.setMaterialVer(costBOMDyo.getMatVersion()); //物料版本
        }

        // When the calculation does not use material versions, the version is reset to 0, so nodes
        // that differ only by version share a keycol.
        if (material.isIsenablematerialversion() && this.calcParam != null && !this.calcParam.isUseMatVersion()) {
            material.setMaterialVer(0L);   //计算参数不使用物料版本时清空版本
        }

        material.setConfiguredcode(costBOMDyo.getConfiguredcode());
        material.setTracknumber(costBOMDyo.getTracknumber());
        material.setProject(costBOMDyo.getProject());
        material.setLot(costBOMDyo.getLot());
        material.setWbs(costBOMDyo.getWbs());

        // The cache key holds seven dimensions. Two nodes equal in all of them reuse one keycol
        // string instead of computing it again.
        String key = material.getMaterialId() + "@" + material.getMaterialAuxPropId() + "@" + material.getConfiguredcode() + "@" + material.getTracknumber() + "@" + material.getProject() + "@" + material.getLot() + "@" + material.getWbs();
        if (matDimKeycolMap.containsKey(key)) {
            material.setKeycol(matDimKeycolMap.get(key));
        } else {
            material.setKeycol();
            matDimKeycolMap.put(key, material.getKeycol());
        }
        // 10030, 10040, 10050 and 10020 map to A, B, C and D, and an empty attribute becomes B.
        // Letters or other codes are kept unchanged.
        String materialAttr = costBOMDyo.getMaterialAttr();
        material.setMaterialAttr(materialAttr);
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
        // Holds positions rather than nodes, so the second pass reads the nodes straight from
        // nodeList.
        List<Integer> subMatItemsIndexInNodeList = new ArrayList<>(nodeList.size());   //子项对BOM发生关系的Node节点索引列表
        List<BOMExpandNode> matItemsWithBomId = new ArrayList<>(nodeList.size());   //存在BOM的物料节点列表
        for (int index = 0; index < nodeList.size(); index++) {
            BOMExpandNode bomExpandNode = nodeList.get(index);
            long parentBomId = bomExpandNode.getParentBomId();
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
        // Components are grouped by the material's equals-condition string, so each head below
        // needs only one map lookup.
        for (int index = 0; index < subMatItemsIndexInNodeList.size(); index++) {
            Integer indexInNodeList = subMatItemsIndexInNodeList.get(index);
            BOMExpandNode bomExpandNode = nodeList.get(indexInNodeList);
            setMatKeycolAndNodeMap(bomExpandNode, subMatItemIndexMap);
        }

        // Heads are matched by keycol against those groups. When several nodes with BOMs share a
        // keycol, the last one in list order sets the expansion BOM id.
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

    /**
     * Moves every node from nodeList into the lookup maps and removes it from the list, so
     * nodeList is empty afterwards. The find methods need this call, while toDataSet, countBomTree
     * and partInPart read nodeList and see nothing after it.
     */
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
            // bomIdAndNodeMap keeps only the last node per BOM id. Components all have BOM id 0,
            // so key 0 ends up with the last component.
            matKeycolAndNodeMap.computeIfAbsent(bomExpandNode.getMaterial().getKeycol(), key -> {
                return new ArrayList<>();
            }).add(bomExpandNode.getNodeId());
            parentBomIdAndNodeMap.computeIfAbsent(bomExpandNode.getParentBomId(), key -> {
                return new ArrayList<>();
            }).add(bomExpandNode.getNodeId());
            // Removing through the iterator avoids a ConcurrentModificationException while
            // draining the list.
            iterator.remove();
        }
    }

    /**
     * 把子项（展开）的物料和子项链接起来，因为可能有两个子项的物料和id都一样，所以列表保存
     */
    private void setMatKeycolAndNodeMap(BOMExpandNode bomExpandNode, Map<String, List<BOMExpandNode>> bomIdKeycolAndNodeMap) {
        // Keyed by the equals-condition string; updateSubItemRelateBOM looks these lists up with a
        // head's keycol.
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
        // Children are found through the node's own BOM id, or through its expansion BOM id for a
        // component linked by updateSubItemRelateBOM. With neither, it has no children.
        List<BOMExpandNode> subNodes = new ArrayList<>();
        // 优先从BOM ID中找
        long bomId = parentNode.getBomId() != 0 ? parentNode.getBomId() : parentNode.getExpandBomId();
        if (bomId == 0) {
            return subNodes;
        }
        // Relies on the maps filled by setCalcMap; node ids missing from the node map are skipped.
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
        // Collects the top-level ancestors of every node with this material's keycol, without
        // duplicates.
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
        // Duplicates are removed with List.contains, which uses the nodes' equals.
        List<BOMExpandNode> roots = new ArrayList<BOMExpandNode>();
        for (BOMExpandNode root : nodes) {
            List<BOMExpandNode> parentList = findParent(root, path);
            for (BOMExpandNode parentNode : parentList) {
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
        // A node with parent BOM id 0 is its own root.
        if (node.getParentBomId() == 0) {
            roots.add(node);
            return roots;
        } else {
            // The path records every parent BOM id visited, joined by @, so BOMExpand.isNest can
            // end a cycle with an empty result.
            if (path == null) {
                path = String.valueOf(node.getParentBomId());
            } else {
                path = path + "@" + node.getParentBomId();
            }
            // 判断是不是递归的
            if (BOMExpand.isNest(path)) {
                return roots;
            }
            // The parent is accepted only if the node found for that BOM id is top-level.
            // Otherwise the branch yields no root.
            BOMExpandNode parentNode = this.findNodeByBOM(node.getParentBomId());
            if (parentNode == null) {
                return new ArrayList<>(10);
            }
            List<BOMExpandNode> subItems = findNodeInSub(parentNode);
            // When the parent's material is not used as a component anywhere else, the parent is
            // the root. Example: X sits in BOM 10, whose head A is used nowhere else, so the root
            // is A.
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
        // Looks nodes up by keycol through the setCalcMap maps; ids without a node are skipped.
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
        // Returns the other component nodes with the same keycol, excluding the given node by
        // equals, so findParent can climb through every use of a material.
        List<BOMExpandNode> nodes = new ArrayList<>();
        List<Long> bomExpandNodes = matKeycolAndNodeMap.get(findNode.getMaterial().getKeycol());
        if (CadEmptyUtils.isEmpty(bomExpandNodes)) {
            return nodes;
        }
        for (Long nodeId : bomExpandNodes) {
            BOMExpandNode bomExpandNode = bomExpandNodeMap.get(nodeId);
            if (bomExpandNode != null && !(findNode.equals(bomExpandNode)) && bomExpandNode.getParentBomId() != 0) {
                nodes.add(bomExpandNode);
            }
        }
        return nodes;
    }

    /**
     * Returns the node stored for this BOM id only when it is top-level. An unknown BOM id makes
     * both lookups miss and returns null.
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

    /**
     * For every part tree listed in partBomInTrees, gathers its non-root nodes by tree root id,
     * then appends copies of those nodes wherever another tree's node expands that part BOM.
     */
    public void partInPart(){
        Map<Long, Set<Long>> partInTreeMap = getPartBomInTrees();

        if(partInTreeMap.isEmpty() ) {
            return;
        }

        Map<Long, List<BOMExpandNode>> listMap = new HashMap<>();

        for(BOMExpandNode node : nodeList){

            // A tree's root node, whose tree root id equals its BOM id, is not copied, because the
            // expanding node already stands in for it.
            if(node.getBomTreeRootId() == node.getBomId()) {
                continue;
            }

            // Only nodes of trees registered in partBomInTrees are gathered.
            if(getPartBomInTrees().containsKey(node.getBomTreeRootId())){

                if(listMap.containsKey(node.getBomTreeRootId())){

                    listMap.get(node.getBomTreeRootId()).add(node);

                }else{

                    List<BOMExpandNode> list = new ArrayList<>();
                    list.add(node);
                    listMap.put(node.getBomTreeRootId(), list);

                }
            }
        }

        // Copies are added to nodeList while this loop runs, but the loop reads only the grouped
        // map, so the new nodes do not change it.
        for(Long treeId: partBomInTrees.keySet()){
            copySubPartTree2BigPart(treeId, listMap);
        }

    }

    /**
     * Merges every gathered node of this tree; trees without gathered nodes are skipped.
     */
    private void copySubPartTree2BigPart (long bigPartTreeId, Map<Long, List<BOMExpandNode>> listMap){

        for(BOMExpandNode node : listMap.getOrDefault(bigPartTreeId, Collections.emptyList())){

            merge(node,node.getBomTreePath(), listMap);
        }
    }

    /**
     * Copies the sub-part tree under a node that expands it. The copy's path takes the node's path
     * as prefix and its level is recomputed from the path. Each copy is merged again, so nested
     * parts are copied too.
     */
    private void merge(BOMExpandNode node, String rootPth, Map<Long, List<BOMExpandNode>> listMap){

        // 判断当前物料是否也是已经被展开过的
        if(node.getExpandBomId() != 0L && listMap.containsKey(node.getExpandBomId())) {
            // The copied path's expand-BOM prefix is swapped for the current node's path. Example:
            // node path 100@150 expands part 200, and a part node path 200@201@202 becomes
            // 100@150@201@202 at level 3.
            String oldBomTreePathPrex = node.getExpandBomId() + "@";
            String newBomTreePathPrex = rootPth + "@";

            // 复制子部件树的节点，并把树路径前缀替换为当前节点的路径
            for (BOMExpandNode subNode : listMap.get(node.getExpandBomId())) {

                // Works on subNode.copy(), so the original part tree keeps its own paths and
                // roots.
                BOMExpandNode subNodeNew = subNode.copy();
                String treePath = subNodeNew.getBomTreePath();
                treePath = treePath.replace(oldBomTreePathPrex,newBomTreePathPrex);

                String[] children = treePath.split("@");

                subNodeNew.setBomTreeRootId(node.getBomTreeRootId());
                subNodeNew.setBomTreePath(treePath);
                // Level is the number of path segments minus one, so a path of four ids gives
                // level 3.
                subNodeNew.setLevel(children.length -1 );

                nodeList.add(subNodeNew);

                merge(subNodeNew, subNodeNew.getBomTreePath(), listMap);
            }
        }
    }

    // 统计BOM树的个数：不包含小部件 ，包含小部件
    public int[] countBomTree(){

        // Counts distinct tree root ids, ignoring 0. Each tree is classified by the node type of
        // the first node seen with that root: type 10 counts as a non-part tree and any other type
        // as a part tree.
        int nonPartTreeCount = 0;
        int partTreeCount = 0;

        Set<Long> bomTreeRootIdMap = new HashSet<>();

        for(BOMExpandNode node : nodeList){

            if(node.getBomTreeRootId() != 0L && !bomTreeRootIdMap.contains(node.getBomTreeRootId())){
                bomTreeRootIdMap.add(node.getBomTreeRootId());
                if (node.getNodeType() == 10 ){
                    nonPartTreeCount++ ;
                }else {
                    partTreeCount ++;
                }
            }
        }

        return new int[]{nonPartTreeCount, partTreeCount};

    }

    /**
     * Builds a DataSet from nodeList with BOMExpandNode's row layout. Called after setCalcMap it
     * yields an empty DataSet.
     */
    public DataSet toDataSet(){

        Algo algo = Algo.create("kd.macc.cad.algox.Data.BOMExpandDataSet.toDataSet");
        DataSetBuilder builder = algo.createDataSetBuilder(BOMExpandNode.getRowMeta());

        for (BOMExpandNode node : nodeList) {
            builder.append(node.toRow());
        }

        return builder.build();
    }


    /**
     * Builds a DataSet from the given list. When the parameter calBomDistinct is "1", only the
     * first node per keycol is kept, checked by a linear scan of the seen keycols.
     */
    public DataSet toCacheDataSet(List<BOMExpandNode> nodeList) {
        DataSetBuilder dsb = Algo.create("kd.macc.cad.algox.Data.BOMExpandDataSet.fromCacheId")
                .createDataSetBuilder(BOMExpandNode.getRowMeta());
        List<String> existKcs = new ArrayList<>(200);
        Object calBomDistinct = StdCalculateHelper.getParamValue("calBomDistinct");
        Boolean isDistinct = "1".equals(calBomDistinct) ? Boolean.TRUE : Boolean.FALSE;
        for (BOMExpandNode bomExpandNode : nodeList) {
            if(isDistinct){
                if(existKcs.contains(bomExpandNode.getMaterial().getKeycol())){
                    continue;
                }
                existKcs.add(bomExpandNode.getMaterial().getKeycol());
            }
            dsb.append(bomExpandNode.values());
        }

        return dsb.build();

    }

    /**
     * Business-log entries are written only when both calcParam and its biz logger exist;
     * otherwise the message is dropped.
     */
    private void write2Log(String desc) {
        if (calcParam != null && calcParam.getBizLogger() != null) {
            calcParam.getBizLogger().writeInfo(
                    ResManager.loadKDString("构建BOM树", "BOMExpandDataSet_7", "macc-cad-algox", new Object[0]),
                    desc);
        }
    }

    /**
     * 将bom树记录到debug日志中
     */
    public void writeDebugLog() {
        // Writes a header row and then one debug line per node in nodeList, so after setCalcMap
        // only the header appears.
        if (calcParam != null && calcParam.getBizLogger() != null) {
            calcParam.getBizLogger().writeDebug(
                    ResManager.loadKDString("BOM树", "BOMExpandDataSet_8", "macc-cad-algox", new Object[0]),
                    ResManager.loadKDString("Node ID\tBOM ID\t Material \t ParentBomId \tExpandBomId\tBOM TreeID\tBOM TreePath\tLevel\tIs Part\tIs Leaf\t成品率\t分子\t分母\t", "BOMExpandDataSet_9", "macc-cad-algox", new Object[0]));
            for (BOMExpandNode node : nodeList) {
                calcParam.getBizLogger().writeDebug(
                        ResManager.loadKDString("BOM树", "BOMExpandDataSet_8", "macc-cad-algox", new Object[0]),
                        node.toDebugLog());
            }
        }
    }

    public List<BOMExpandNode> getNodeList() {
        return nodeList;
    }

    /**
     * Groups nodes by parent BOM id into the given map, creating a list for a new key.
     */
    private void setParentBomIdAndNodeMap(BOMExpandNode bomExpandNode, Map<Long, List<BOMExpandNode>> nodeMap) {
        long parentBomId = bomExpandNode.getParentBomId();
        nodeMap.computeIfAbsent(parentBomId, p -> new ArrayList<>()).add(bomExpandNode);
    }

    public Set<Long> getAlreadyExpandedNodeIds() {
        return alreadyExpandedNodeIds;
    }

    public Set<Long> getAlreadyExpandedMatIds() {
        return alreadyExpandedMatIds;
    }

    public List<BOMExpandNode> getRoots(){
        return this.roots;
    }

    /**
     * These setters replace the lookup maps that setCalcMap would fill. The find methods read
     * whichever maps are set.
     */
    public void setBomIdAndNodeMap(Map<Long, Long> bomIdAndNodeMap) {
        this.bomIdAndNodeMap = bomIdAndNodeMap;
    }

    public void setMatKeycolAndNodeMap(Map<String, List<Long>> matKeycolAndNodeMap) {
        this.matKeycolAndNodeMap = matKeycolAndNodeMap;
    }

    public void setParentBomIdAndNodeMap(Map<Long, List<Long>> parentBomIdAndNodeMap) {
        this.parentBomIdAndNodeMap = parentBomIdAndNodeMap;
    }

    public Map<Long, BOMExpandNode> getBomExpandNodeMap() {
        return bomExpandNodeMap;
    }

    public void setBomExpandNodeMap(Map<Long, BOMExpandNode> bomExpandNodeMap) {
        this.bomExpandNodeMap = bomExpandNodeMap;
    }
}
