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

/**
 * Holds the working state of one BOM expansion: the node list, lookup maps between nodes, BOMs and
 * materials, and the sets that stop a node or material being expanded twice.
 */
public class BOMExpandDataSet implements Serializable { // NOSONAR

    private static final long serialVersionUID = -3323564916960422821L;
    private static final Log logger = LogFactory.getLog(BOMExpandDataSet.class);

    private List<BOMExpandNode> nodeList = new ArrayList<>();

    private List<Material> calculateMaterials = new ArrayList<>(10);
    private Map<String, List<CostBOMDyo>> costBomDyoForVirtualMatMap = new HashMap<>(16);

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
    private Set<Long> alreadyExpandedMatIds = Sets.newHashSet();
    // 记录需要计算的bom数据（卷算BOM控制范围）
    private List<CostBOMDyo> costBOMDyoList = new ArrayList<>(10);
    // 根节点
    private List<BOMExpandNode> roots = new ArrayList<>();
    // 包含联副产品的bom
    private List<String> coByProductWithBom = new ArrayList<>(10);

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
     * Only when isExpandBom is true are the node id and material id recorded, so that contained()
     * and bomContainsMaterial() return true for them; otherwise the node is listed but can still
     * be expanded again.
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

        return alreadyExpandedNodeIds.contains(node.getNodeId());
    }

    public boolean bomContainsMaterial(long materialId) {

        return alreadyExpandedMatIds.contains(materialId);
    }

    /**
     * 展开BOM（结构优化）
     */
    public void prepareBomDataForStruct(StandCostCalcParam standCostCalcParam) {
        // Fills the raw BOM data first; the tree build, the merge and the sub-item linking below
        // all read what this step produces, so their order must stay.
        if (standCostCalcParam.isStdCalcByRoute()) { // 根据工艺路线展开
            analysisBOMStruct(standCostCalcParam, Boolean.FALSE, Boolean.TRUE);
        } else {
            analysisBOMStruct(standCostCalcParam, Boolean.FALSE);
        }
        buildNodeList();
        mergeSameMaterialUnderSameBomForStruct();
        updateSubItemRelateBOM();
        if (standCostCalcParam.isDebug()) {
            writeDebugLog();
        }
    }

    // 获取成本类型下已审核、已启用的BOM设置：<BOM设置id, bomid>
    private Map<Long, Long> getBomIdByBomsetting(Long costTypeId) {
        QFilter filter = new QFilter("costtype.id", "=", costTypeId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        QFilter calcFilter = new QFilter("matcalcprop", "!=", "B");
        DataSet bomSettings = QueryServiceHelper.queryDataSet("getBomIdByBomsetting", "cad_bomsetting", "id,bom",
                new QFilter[]{filter, calcFilter}, null);
        Map<Long, Long> bomSettingIdMap = new HashMap<>(16);
        while (bomSettings.hasNext()) {
            Row row = bomSettings.next();
            Long bom = row.getLong("bom");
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
        // Scope type 0 returns an empty set and leaves keycols unchanged.
        if (scopeType == 0) {
            return calcKeycols;
        }
        // Seeded from keycols; a separate copy is passed alongside so the method has its own set
        // apart from this one.
        Set<String> upLevelMatIds = new HashSet<>(keycols);
        if (!isCalcCurLevel) {
            getMostHightLevelMaterialBySpeciMat(upLevelMatIds, new HashSet<>(upLevelMatIds), bomIds, 0);
            getCalcKeyCols(upLevelMatIds, calcKeycols, bomIds, 0);
            // This path adds the found keycols to the caller's list; the current-level path below
            // passes a copy and leaves it unchanged.
            keycols.addAll(calcKeycols);
        } else {
            getCalcKeyCols(new HashSet<>(keycols), calcKeycols, bomIds, 0);
        }
        return calcKeycols;
    }

    /**
     * 准备BOM展开数据，控制bom展开的范围
     */
    public void prepareBOMData(StandCostCalcParam standCostCalcParam) {
        // Route-based track or config calc expands at the finest level; otherwise PF routes take
        // their own analysis.
        if (standCostCalcParam.isStdCalcByRoute()) {
            // 如果为配置件核算或跟踪号核算，不按bom组件顺序展开，按最细层展开
            if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
                analysisBOMStruct(standCostCalcParam, Boolean.FALSE, Boolean.TRUE);
            } else {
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
                analysisBOMStructExt(standCostCalcParam, Boolean.FALSE);
            } else if (standCostCalcParam.isWBSCalc()) { // 如果为按WBS维度关联bom
                analysisBOMStruct(standCostCalcParam, Boolean.TRUE, Boolean.FALSE);
            } else if (standCostCalcParam.isStartBomRuleCalc()) { // BOM规则设置卷算
                Map<String, Long> matBomIdMap = new HashMap<>(16);

                DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
                logger.info("卷算-BOM展开：获取BOM规则设置id：{}", bomRuleSettingObj == null ? 0 : bomRuleSettingObj.getLong("id"));
                // With no rule setting the method returns before buildNodeList, so no tree is
                // built in this call.
                if (bomRuleSettingObj == null) {
                    return;
                }

                // BOM源实体
                String srcBomEntity = bomRuleSettingObj.getString("srcbom");
                Set<Long> productOrgs = standCostCalcParam.getProductOrgs();
                logger.info("卷算-BOM展开：根据核算成本类型对应的核算组织找到的其委托的生产组织：{}", productOrgs);
                // 版本优先级
                String bomPrio = bomRuleSettingObj.getString("bomprioritisation");
                // A null or unknown priority falls to the default-BOM branch, since the string
                // literal is the receiver of equals. In branches 1 and 2 the first lookup's map is
                // passed to the second as input.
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
                // An empty match also ends the method before any tree is built.
                if (CadEmptyUtils.isEmpty(matBomIdMap)) {
                    return;
                }

                // Narrows the matched BOMs only when specific keycols were requested.
                if (!CadEmptyUtils.isEmpty(standCostCalcParam.getKeycols())) {
                    matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, matBomIdMap, standCostCalcParam);
                }

                logger.info("卷算-BOM展开：参与计算的BOMid：{}", matBomIdMap.values());

                Set<Long> materialIds = new HashSet<>(200);
                Set<Long> bomIds = new HashSet<>(200);
                for (Map.Entry<String, Long> entry : matBomIdMap.entrySet()) {
                    String key = entry.getKey();
                    // Only the first "@" segment is used, parsed as the material id; for example,
                    // "1001@0@0@0" gives 1001. A non-numeric first segment throws
                    // NumberFormatException.
                    String[] split = key.split("@");
                    materialIds.add(Long.parseLong(split[0]));
                    bomIds.add(entry.getValue());
                }
                // Must be set before the next line, which reads the BOM id set back. Entry
                // materials are added so the info datasets also cover child items.
                standCostCalcParam.setBomIdSet(bomIds);
                materialIds.addAll(getBomItemMaterials(srcBomEntity, standCostCalcParam.getBomIdSet()));
                DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);// 物料信息
                DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgs, materialIds);// 物料组织信息

                boolean isJumpLevel = bomRuleSettingObj.getBoolean("isjumplevel");// 跳级计算
                // structBomItems需要的所有物料对应的虚拟件信息
                if (isJumpLevel) {
                    // A DataSet is read forward once, so each earlier consumer gets a copy() and
                    // structBomItems receives the originals last.
                    queryCalcVirtualMaterialInfoNew(srcBomEntity, matBomIdMap, standCostCalcParam);
                    // structBomItems需要的虚拟件结构
                    structBomVirtualItems(srcBomEntity, matBomIdMap, matInfoDataSet.copy(), matProduceInfoDataSet.copy(), bomRuleSettingObj, standCostCalcParam);
                }
                // 构建bom表头信息
                structBom(srcBomEntity, matBomIdMap, standCostCalcParam, matInfoDataSet.copy(), matProduceInfoDataSet.copy());

                structBomIdKeycolMap(standCostCalcParam);

                // 构建bom子项信息
                structBomItems(srcBomEntity, matBomIdMap, standCostCalcParam, matInfoDataSet, matProduceInfoDataSet);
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
                List<Long> bomIds = new ArrayList<>(bomSettingIdMap.values());
                Set<String> calcKeycols = getCalcKeycolsByBomSetting(standCostCalcParam.getKeycols(), bomIds, standCostCalcParam.getScopetype(),
                    standCostCalcParam.isCalcCurLevel());
                // 包含所有子项物料的bomId及一些标识<bomId, iscalcallinstock+isoutsrc>
                Map<Long, Tuple<Boolean, Boolean>> bomInfoMap = new HashMap<>(16);
                // Fills bomInfoMap; the virtual-item, item and co/by-product queries below use its
                // keys, so it must run first.
                queryBomParent(standCostCalcParam, calcKeycols, bomInfoMap, bomSettingIdMap.keySet());
                // Only route-rule calculation stores the BOM id set in this branch.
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
            mergeSameMaterialUnderSameBomForStruct();
        } else {
            mergeSameMaterialUnderSameBom();
        }
        // 标准上子项数据关联bom主表id
        updateSubItemRelateBOM();
        if (standCostCalcParam.isDebug()) {
            writeDebugLog();
        }
    }

    public void prepareBatchBomData(StandCostCalcParam standCostCalcParam, Map<String, Long> matBomIdMap, List<String> matKeycols, Set<Long> productOrgs) {
        // These modes return before anything is cleared, leaving nodeList and costBOMDyoList as
        // they were.
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc() || standCostCalcParam.isStdCalcByRoute()
            || standCostCalcParam.isWBSCalc()) {
            // 不支持
            return;
        }
        if (CadEmptyUtils.isEmpty(matBomIdMap)) {
            return;
        }

        // The batch path can run repeatedly on one instance, so the node list and BOM data are
        // reset here; the other maps and expanded-id sets are not cleared.
        nodeList.clear();
        costBOMDyoList.clear();
        if (standCostCalcParam.isStartBomRuleCalc()) { // BOM规则设置卷算
            DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
            logger.info("卷算-BOM展开：获取BOM规则设置id：{}", bomRuleSettingObj == null ? 0 : bomRuleSettingObj.getLong("id"));
            if (bomRuleSettingObj == null) {
                return;
            }
            // BOM源实体
            String srcBomEntity = bomRuleSettingObj.getString("srcbom");
            String matFields = "material.masterid material";
            // pdm_mftbom reaches the material master through one more masterid level.
            if ("pdm_mftbom".equals(srcBomEntity)) {
                matFields = "material.masterid.masterid material";
            }
            // 获取bomid对应物料、辅助属性、配置和wbs组合
            DataSet resultDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", srcBomEntity, "id,auxproperty,configuredcode,wbs," + matFields,
                    new QFilter[]{new QFilter("id", "in", matBomIdMap.values())}, null);
            Set<String> calcKeycols = new HashSet<>(100);
            calcKeycols.addAll(matKeycols);
            // 过滤条件
            QFilter bomRuleFilter = null;
            String filterStr = bomRuleSettingObj.getString("filter_tag");
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            // The rule filter is built only when it has filter rows; otherwise bomRuleFilter stays
            // null.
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
            // The inner join keeps only BOMs whose material, auxproperty, configuredcode and wbs
            // match a row to be calculated; the select keeps the left-hand columns only.
            resultDataSet = resultDataSet.join(keyColDataSetBySpecifyMat, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty")
                .on("configuredcode", "configuredcode").on("wbs", "wbs").select(resultDataSet.getRowMeta().getFieldNames()).finish();

            Set<Long> bomIds = new HashSet<>(200);
            Map<String, Long> calMatBomIdMap = new HashMap<>(16);
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();
                long material = row.getLong("material");
                long auxproperty = row.getLong("auxproperty");
                long configuredcode = row.getLong("configuredcode");
                long wbs = row.getLong("wbs");
                String key = material + "@" + auxproperty + "@" + configuredcode + "@" + wbs;
                // The first BOM read for a combination wins and later rows with the same key are
                // skipped, so each combination maps to one BOM; which one depends on row order.
                if (calMatBomIdMap.containsKey(key)) {
                    continue;
                }
                calMatBomIdMap.put(key, row.getLong("id"));
                bomIds.add(row.getLong("id"));
            }
            standCostCalcParam.setBomIdSet(bomIds);
            // Logs the number of combinations, not the ids.
            logger.info("卷算-BOM展开：参与计算的BOMid：{}", calMatBomIdMap.size());
            Set<Long> materialIds = new HashSet<>(200);
            for (Map.Entry<String, Long> entry : calMatBomIdMap.entrySet()) {
                String key = entry.getKey();
                String[] split = key.split("@");
                materialIds.add(Long.parseLong(split[0]));
            }

            materialIds.addAll(getBomItemMaterials(srcBomEntity, bomIds));
            DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);// 物料信息
            DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgs, materialIds);// 物料组织信息

            boolean isJumpLevel = bomRuleSettingObj.getBoolean("isjumplevel");// 跳级计算
            if (isJumpLevel) {
                queryCalcVirtualMaterialInfoNew(srcBomEntity, calMatBomIdMap, standCostCalcParam);
                structBomVirtualItems(srcBomEntity, calMatBomIdMap, matInfoDataSet.copy(), matProduceInfoDataSet.copy(), bomRuleSettingObj,
                        standCostCalcParam);
            }
            structBom(srcBomEntity, calMatBomIdMap, standCostCalcParam, matInfoDataSet.copy(), matProduceInfoDataSet.copy());

            // Takes the original datasets, after the copies above have been read.
            structBomItems(srcBomEntity, calMatBomIdMap, standCostCalcParam, matInfoDataSet, matProduceInfoDataSet);

            structCoByProduct(srcBomEntity, calMatBomIdMap, bomRuleSettingObj, standCostCalcParam);
        } else {
            Set<String> calcKeycols = new HashSet<>(100);
            calcKeycols.addAll(matKeycols);
            // Starts from a copy, so the set passed as the start is not the one being extended.
            getCalcKeyCols(new HashSet<>(calcKeycols), calcKeycols, new ArrayList<>(matBomIdMap.values()), 0);
            // BOM settings are limited to the expanded keycols.
            Map<Long, Long> bomSettingIdMap = StdCostBatchCalcHelper.getBomIdByBomsetting(standCostCalcParam.getCostTypeId(), calcKeycols);
            // 包含所有子项物料的bomId及一些标识<bomId, iscalcallinstock+isoutsrc>
            Map<Long, Tuple<Boolean, Boolean>> bomInfoMap = new HashMap<>(16);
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
     * Returns the master ids of the entry materials of the given BOMs; pdm_mftbom goes one
     * masterid level deeper. Repeated materials collapse in the set.
     */
    private Set<Long> getBomItemMaterials(String srcEntity, Set<Long> bomIdSet) {
        QFilter filter = new QFilter("id", "in", bomIdSet);
        String matFields = "entry.entrymaterial.masterid MaterialId";
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "entry.entrymaterial.masterid.masterid MaterialId";
        }
        DynamicObjectCollection bomDyos = QueryServiceHelper.query(srcEntity, matFields, new QFilter[]{filter});
        Set<Long> materialIds = new HashSet<>(200);
        bomDyos.forEach(p -> materialIds.add(p.getLong("MaterialId")));
        return materialIds;
    }
}
