/*
 * Checks that the process activities a standard cost calculation will cost have a resource and,
 * for in-house resources, a standard hourly rate. doCheck reads the StandCostCalcParam from the
 * check context and collects the produced and outsourced materials of the configured BOM. It then
 * picks the routing entity (router, route or formula) and gathers process entry ids.
 * getRouterResources loads one row per activity resource, and getNoSetResourceRouter sorts the
 * rows into missing-resource and missing-rate lists. getRouterMatMap ties each routing to the
 * materials it serves, so doCheck can write one detail message per material and routing and mark
 * the check failed.
 */
package kd.macc.cad.algox.calc.checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.RouteCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;

/**
 * 标准工时费率未设置
 */
public class ResourceRateSettingChecker extends AbstractSingleCalcCheckAction {

    /**
     * Runs the check in stages and returns early, adding no detail, when a stage has nothing to
     * work on: no parameter, no routing maps, no produced or outsourced material, no process
     * entries or no resource rows.
     */
    @Override
    public void doCheck() {

        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        // 判断是否按工艺路线计算
        if (CadEmptyUtils.isEmpty(standCostCalcParam.getRouterIdAndRouterObjMap()) && CadEmptyUtils.isEmpty(standCostCalcParam.getRouterEntryIdMap())) {
            // Neither routing map is filled, so the calculation does not use routings and there is
            // nothing to check.
            return;
        }
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        List<String> matKeycols = new ArrayList<>(10);
        Set<Long> proOutSourceMaterialIds = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(configBomInfoList)) {
            for (ConfigBomInfo configBomInfo : configBomInfoList) {
                // 存储自制、委外物料
                if (!configBomInfo.isProduce() && !configBomInfo.isOutSource() && (configBomInfo.getPid() != 0 || !configBomInfo.isVirtual())) {
                    // 顶层虚拟件也需保留
                    continue;
                }
                // Reaching here means the entry is produced or outsourced, or is a virtual part at
                // the top level (pid 0); keycols and material ids are kept in step for the keycol
                // query later.
                proOutSourceMaterialIds.add(configBomInfo.getMaterial());
                matKeycols.add(configBomInfo.getKeycol());
            }
        }
        if (CadEmptyUtils.isEmpty(proOutSourceMaterialIds)) {
            return;
        }
        // 工艺路线所属实体
        String srcEntity = "cad_router";
        // The entity name chosen here decides which query getRouterResources runs and which
        // message wording is used; "fmm_programe" switches both to formula fields.
        if (standCostCalcParam.isStdCalcByRoute()) {// 按路线计算
            srcEntity = "pdm_route";
            if (RouteCalcHelper.isPFRoute(standCostCalcParam.getRouteRuleSetting())) {
                srcEntity = "fmm_programe";
            }
        } else {// 按来源计算
            if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
                srcEntity = "pdm_route";
            } else {// 向导方案计算
                if (standCostCalcParam.isStartRouteRuleCalc()) {
                    DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
                    if (routeRuleSettingObj != null) {
                        // The route rule setting names its own source entity; if the setting
                        // object is not found, the default "cad_router" stays.
                        srcEntity = routeRuleSettingObj.getString("srcroute");
                    }
                }
            }
        }
        List<Long> processEntryIds = new ArrayList<>(200);
        // Either the entry ids are already grouped per routing in the parameter, or they are read
        // from the entry collection of each loaded routing object.
        if (standCostCalcParam.isTransferRouteId()) {
            Map<Long, List<Long>> routerEntryIdMap = standCostCalcParam.getRouterEntryIdMap();
            for (Map.Entry<Long, List<Long>> routerEntry : routerEntryIdMap.entrySet()) {
                List<Long> value = routerEntry.getValue();
                if (value == null) {
                    continue;
                }
                processEntryIds.addAll(value);
            }
        } else {
            String processEntryField = "processentry";
            if ("fmm_programe".equals(srcEntity)) {
                // Formula objects keep their process lines in "entryentity" instead of
                // "processentry".
                processEntryField = "entryentity";
            }
            Map<Object, DynamicObject> routerIdAndRouterObjMap = standCostCalcParam.getRouterIdAndRouterObjMap();
            for (Map.Entry<Object, DynamicObject> routerIdAndRouterObj : routerIdAndRouterObjMap.entrySet()) {
                DynamicObject value = routerIdAndRouterObj.getValue();
                if (value == null) {
                    continue;
                }
                DynamicObjectCollection processEntrys = value.getDynamicObjectCollection(processEntryField);
                for (DynamicObject processEntry : processEntrys) {
                    processEntryIds.add(processEntry.getLong("id"));
                }
            }
        }
        if (CadEmptyUtils.isEmpty(processEntryIds)) {
            return;
        }
        // 工艺路线资源
        DynamicObjectCollection resuorceCollection = getRouterResources(srcEntity, processEntryIds);
        if (CadEmptyUtils.isEmpty(resuorceCollection)) {
            return;
        }
        // calMatInfos holds "material@auxproperty" keys, e.g. material 101 with no aux property
        // gives "101@0", matching the key built for process type "A" rows in
        // getNoSetResourceRouter.
        Set<String> calMatInfos = new HashSet<>(200);
        Map<Long, String[]> matInfoMap = new HashMap<>(16);
        // 获取成品所有层级的自制、委外件
        DataSet matInfoDataSet = getBomMatDataSetByKeyCol(matKeycols, proOutSourceMaterialIds);
        while (matInfoDataSet.hasNext()) {
            Row row = matInfoDataSet.next();
            Long material = row.getLong("material");
            String matStr = material + "@" + row.getLong("auxproperty");
            calMatInfos.add(matStr);
            // A material can appear under several keycols or aux properties; only the first row's
            // number and name are kept for messages.
            if (!matInfoMap.containsKey(material)) {
                matInfoMap.put(material, new String[] {row.getString("matnumber"), row.getString("matname")});
            }
        }
        List<String> notSetResourceRouters = new ArrayList<>(10);
        List<String> notSetResourceRates = new ArrayList<>(10);
        // 获取未设置资源的工艺路线、未设置资源费率的工艺路线
        getNoSetResourceRouter(resuorceCollection, standCostCalcParam.getInSourceObjIds(), notSetResourceRouters, notSetResourceRates, calMatInfos,
            standCostCalcParam.getProcessSeqOutSourceMap(), standCostCalcParam.getProOrgCostTypeMap(), standCostCalcParam.getMnHsCostTypeMap());
        // 获取工艺路线对应的物料
        Map<Long, Set<Long>> routerMatMap = getRouterMatMap(resuorceCollection, proOutSourceMaterialIds);

        // Despite its name this maps each material id to the ids of its BOM parents; top-level
        // entries (pid 0) are indexed by their own id in idConfigBomMap.
        Map<Long, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);// 成品BOM
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);// 成品BOM
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getMaterial(), p -> new HashSet<Long>());
            if (configBomInfo.getPid() != 0) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }

        // Placeholders %1 and %2 take the material number and name, %3 and %4 the routing number
        // and name, and %5 the process sequence.
        String errorMsg1 = ResManager.loadKDString(
            "物料“编码：%1$s；名称：%2$s”对应的工艺路线“编码：%3$s；名称：%4$s”在工序号“%5$s”对应的工序活动中未设置资源。",
            "ResourceRateSettingChecker_7", "macc-cad-algox", new Object[0]);
        String errorMsg2 = ResManager.loadKDString(
            "物料“编码：%1$s；名称：%2$s”对应的工艺路线“编码：%3$s；名称：%4$s”在工序号“%5$s”对应的工序活动中设置的自制资源“编码：%6$s；名称：%7$s”没有设置标准工时费率。",
            "ResourceRateSettingChecker_8", "macc-cad-algox", new Object[0]);
        // Formula routings reuse the same argument layout but say "formula" instead of "routing"
        // in the message.
        if ("fmm_programe".equals(srcEntity)) {
            errorMsg1 = ResManager.loadKDString(
                "物料“编码：%1$s；名称：%2$s”对应的配方“编码：%3$s；名称：%4$s”在工序号“%5$s”对应的工序活动中未设置资源。",
                "ResourceRateSettingChecker_9", "macc-cad-algox", new Object[0]);
            errorMsg2 = ResManager.loadKDString(
                "物料“编码：%1$s；名称：%2$s”对应的配方“编码：%3$s；名称：%4$s”在工序号“%5$s”对应的工序活动中设置的自制资源“编码：%6$s；名称：%7$s”没有设置标准工时费率。",
                "ResourceRateSettingChecker_10", "macc-cad-algox", new Object[0]);
        }
        for (String routerInfo : notSetResourceRouters) {
            String[] routerInfos = routerInfo.split("@");
            // Entries have the form number@name@processseq@operationno@routingId, so index 4 is
            // the routing id used to find its materials.
            String routerId = routerInfos[4];
            Set<Long> matIds = routerMatMap.get(Long.parseLong(routerId));
            if (CadEmptyUtils.isEmpty(matIds)) {
                // A routing with no mapped material produces no message even though it lacks a
                // resource.
                continue;
            }
            for (Long matId : matIds) {
                String[] infos = matInfoMap.get(matId);
                if (infos == null) {
                    // Materials without a keycol row have no number or name and are skipped.
                    continue;
                }
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                String error = String.format(errorMsg1, infos[0], infos[1], routerInfos[0], routerInfos[1], routerInfos[2], routerInfos[3]);
                detailinfo.setCheckDetailResult(error);
                this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
                // Only when the calculation is limited to the current level and the check level is
                // "2" is the helper handed matId, the parent map, the top-level entries and the
                // context's failed-product keycols.
                if (standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(String.valueOf(matId));
                    StandCalcCheckHelper.getCalcTopLevelMat(matId, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path,
                        tempPath);
                }
            }
        }
        for (String notSetResourceRate : notSetResourceRates) {
            String[] resourceInfos = notSetResourceRate.split("@");
            // Rate entries carry two more fields than routing entries: resource number at index 5
            // and resource name at index 6.
            String routerId = resourceInfos[4];
            Set<Long> matIds = routerMatMap.get(Long.parseLong(routerId));
            if (CadEmptyUtils.isEmpty(matIds)) {
                continue;
            }
            for (Long matId : matIds) {
                String[] infos = matInfoMap.get(matId);
                if (infos == null) {
                    continue;
                }
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                // The seven arguments are material number and name, routing number, name and
                // process sequence (indexes 0 to 2), then resource number and name (indexes 5 and
                // 6).
                String error =
                    String.format(errorMsg2, infos[0], infos[1], resourceInfos[0], resourceInfos[1], resourceInfos[2], resourceInfos[5], resourceInfos[6]);
                detailinfo.setCheckDetailResult(error);
                this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
                if (standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(String.valueOf(matId));
                    StandCalcCheckHelper.getCalcTopLevelMat(matId, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path,
                        tempPath);
                }
            }
        }
        // The check is marked failed only when at least one detail line was recorded.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "ResourceRateSettingChecker_2", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }

    /**
     * Builds routing id to material ids in three steps: materials named on a routing, materials
     * controlled by a routing's material group, and leftover materials attached to the first
     * common routing.
     */
    private Map<Long, Set<Long>> getRouterMatMap(DynamicObjectCollection resuorceCollection, Set<Long> proOutSourceMaterialIds) {
        // 工艺路线ID-物料
        Map<Long, Set<Long>> matRouterMap = new HashMap<>(16);
        Set<Long> materialGroups = new HashSet<>(10);
        Map<Long, DynamicObject> matGroupRouterMap = new HashMap<>(16);
        DynamicObject commonRouter = null;
        for (DynamicObject dynamicObject : resuorceCollection) {
            long id = dynamicObject.getLong("id");
            long material = dynamicObject.getLong("material");
            long materialGroup = dynamicObject.getLong("materialgroup");
            // A routing with several rows, one per activity resource, adds the same material
            // repeatedly; the set keeps one copy.
            if (!CadEmptyUtils.isEmpty(material)) {
                matRouterMap.computeIfAbsent(id, p -> new HashSet<>()).add(material);
            }
            if (!CadEmptyUtils.isEmpty(materialGroup)) {
                materialGroups.add(materialGroup);
                // When several routings share a material group, the later row overwrites the
                // earlier one, so only one routing per group receives the group's materials.
                matGroupRouterMap.put(materialGroup, dynamicObject);
            }
            // Only the first row with process type "C" becomes the common routing; later "C"
            // routings get no leftover materials.
            if (commonRouter == null && "C".equals(dynamicObject.getString("processtype"))) {
                commonRouter = dynamicObject;
            }
        }
        if (!CadEmptyUtils.isEmpty(matGroupRouterMap)) {
            // 获取物料组和物料的对应关系
            QFilter filter = new QFilter("mftcontrolentry.materialcontrol", "in", materialGroups);
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            // Reads the group-to-material links from audited ("C") and enabled ("1") manufacturing
            // info records.
            DynamicObjectCollection infos = QueryServiceHelper.query("bd_materialmftinfo", "mftcontrolentry.materialcontrol materialcontrol,masterid",
                new QFilter[] {filter, status, enable});
            Map<Long, List<Long>> materialGroupMap = new HashMap<>(10);
            // Materials with a router of their own keep it and are not attached to a group router.
            Set<Long> ownRouterMaterials = new HashSet<>(16);
            matRouterMap.values().forEach(ownRouterMaterials::addAll);
            for (DynamicObject info : infos) {
                long material = info.getLong("masterid");
                if (ownRouterMaterials.contains(material)) {
                    continue;
                }
                materialGroupMap.computeIfAbsent(info.getLong("materialcontrol"), p -> new ArrayList<>()).add(material);
            }
            for (Map.Entry<Long, List<Long>> entry : materialGroupMap.entrySet()) {
                Long matGroup = entry.getKey();
                List<Long> matIds = entry.getValue();
                DynamicObject router = matGroupRouterMap.get(matGroup);
                // A group found on manufacturing info but not on any loaded routing row is
                // ignored.
                if (router == null) {
                    continue;
                }
                for (Long matId : matIds) {
                    matRouterMap.computeIfAbsent(router.getLong("id"), p -> new HashSet<>()).add(matId);
                }
            }
        }
        for (Set<Long> routerMats : matRouterMap.values()) {
            // This removes materials from the caller's set, so after the call
            // proOutSourceMaterialIds holds only materials no routing claimed.
            proOutSourceMaterialIds.removeAll(routerMats);
        }
        if (commonRouter != null) {
            for (Long proOutSourceMaterialId : proOutSourceMaterialIds) {
                // Every material still unclaimed is assigned to the common routing; with no common
                // routing these materials get no messages.
                matRouterMap.computeIfAbsent(commonRouter.getLong("id"), p -> new HashSet<>()).add(proOutSourceMaterialId);
            }
        }
        return matRouterMap;
    }

    /**
     * Returns the keycol rows that match both the given keycols and the given materials, with
     * number and name joined in; doCheck reads the DataSet once, row by row.
     */
    public static DataSet getBomMatDataSetByKeyCol(List<String> specifyMaterialKeycols, Set<Long> proOutSourceMaterialIds) {
        QFilter kcFilter = new QFilter("keycol", "in", specifyMaterialKeycols);
        kcFilter.and(new QFilter("material", "in", proOutSourceMaterialIds));
        DataSet keyColsDataSet = QueryServiceHelper.queryDataSet("getBomMatFilterByKeyCol", "cad_keycol",
            "keycol,material,material.number matnumber,material.name matname,auxproperty", new QFilter[] {kcFilter}, null);
        return keyColsDataSet;
    }

    private DynamicObjectCollection getRouterResources(String entity, List<Long> processEntryIds) {
        // An empty id list returns an empty collection without querying, which doCheck treats as
        // nothing to check.
        if (CadEmptyUtils.isEmpty(processEntryIds)) {
            return new DynamicObjectCollection();
        }
        if ("fmm_programe".equals(entity)) {
            return getPFResources(processEntryIds);
        }
        QFilter routeFilter = new QFilter("processentry.id", "in", processEntryIds);
        // Process entries with machining type "1002" are left out of the result and so are never
        // checked.
        QFilter machiningtypeFilter = new QFilter("processentry.machiningtype", "!=", "1002");
        String fields = "manuorg,";
        if ("pdm_route".equals(entity)) {
            // The route entity has no manuorg field, so its create org is aliased to manuorg and
            // later code reads one name for both entities.
            fields = "createorg as manuorg,";
        }
        DynamicObjectCollection resuorceCollection = QueryServiceHelper.query(entity,
            "id,number,name,material,materialgroup,auxproperty,processtype," + fields
                + "processentry.workcenter workcenter,processentry.workcenter.name workcenterName,processentry.parent processseq,"
                + "processentry.operationno operationno,processentry.machiningtype machiningtype,processentry.productionorg productionorg,"
                + "processentry.actentryentity.processstage processstage,processentry.actentryentity.actresource.id resourceId,"
                + "processentry.actentryentity.actresource.number resourceNum,processentry.actentryentity.actresource.name resourceName",
            new QFilter[] {routeFilter, machiningtypeFilter});
        return resuorceCollection;
    }

    /**
     * Loads formula process lines in the same column layout as getRouterResources, so
     * getNoSetResourceRouter can treat formula rows like routing rows.
     */
    private DynamicObjectCollection getPFResources(List<Long> processEntryIds) {
        if (CadEmptyUtils.isEmpty(processEntryIds)) {
            return new DynamicObjectCollection();
        }
        QFilter routeFilter = new QFilter("entryentity.id", "in", processEntryIds);
        // Constant columns fill fields formulas lack: material group 0, process type "A", process
        // sequence "1" and an empty machining type, with the create org as both manuorg and
        // production org.
        DynamicObjectCollection resuorceCollection = QueryServiceHelper.query("fmm_programe",
            "id,number,name,material,0L materialgroup,auxpro auxproperty,'A' processtype,createorg as manuorg,proroute workcenter,"
                + "proroute.name workcenterName,'1' processseq,entryentity.processno operationno,'' machiningtype,createorg productionorg,"
                + "entryentity.prostatge processstage,entryentity.activeentity.resouce resourceId,"
                + "entryentity.activeentity.resouce.number resourceNum,entryentity.activeentity.resouce.name resourceName",
            new QFilter[] {routeFilter});
        return resuorceCollection;
    }

    /**
     * 获取未设置资源的工艺路线、未设置资源费率的工艺路线
     * 
     * @param inResourceObjIds
     * @param notSetResourceRouters
     * @param processSeqOutSourceMap
     * @param calMatInfos
     */
    private void getNoSetResourceRouter(DynamicObjectCollection resuorceCollection, List<Long> inResourceObjIds, List<String> notSetResourceRouters,
        List<String> notSetResourceRates, Set<String> calMatInfos, Map<String, Boolean> processSeqOutSourceMap, Map<Long, Long> proOrgCostTypeMap,
        Map<Long, Long> mnHsCostTypeMap) {
        // Looks up rates once, grouped by cost type, before scanning rows, so each row needs only
        // map lookups.
        Map<Long, Map<String, DynamicObject>> costTypeResourceIdAndObjMap = getResourceAndObjMap(inResourceObjIds);
        List<Long> matIds = new ArrayList<>(10);
        // Only the material part of each "material@auxproperty" key is used to find material
        // groups.
        for (String calMatInfo : calMatInfos) {
            String[] split = calMatInfo.split("@");
            String matId = split[0];
            matIds.add(Long.parseLong(matId));
        }
        Set<Long> matGroupIds = getMatGroupIds(resuorceCollection, matIds);
        for (DynamicObject resuorce : resuorceCollection) {
            // The key routingId@processseq@operationno must match the keys of the parameter's
            // process-outsourcing map; outsourced processes need no resource or rate.
            String isOutSourcekey = resuorce.getString("id") + "@" + resuorce.getString("processseq") + "@" + resuorce.getString("operationno");
            Boolean isOutSource = processSeqOutSourceMap.get(isOutSourcekey);
            if (isOutSource != null && isOutSource) {// 判断是否是工序委外
                continue;
            }
            DynamicObject resourceObj = null;
            Long manuOrg = resuorce.getLong("manuorg");
            Long materialId = resuorce.getLong("material");
            Long auxptyId = resuorce.getLong("auxproperty");
            String key = materialId + "@" + auxptyId;
            // Type "A" rows count only when their material and aux property pair is being
            // calculated, unless nothing is; type "B" rows count only when their group controls a
            // calculated material; other types pass straight through.
            if ("A".equals(resuorce.getString("processtype"))) {
                if (!CadEmptyUtils.isEmpty(calMatInfos)) {
                    if (!calMatInfos.contains(key)) {
                        continue;
                    }
                }
            } else if ("B".equals(resuorce.getString("processtype"))) {
                long materialGroup = resuorce.getLong("materialgroup");
                if (!matGroupIds.contains(materialGroup)) {
                    continue;
                }
            }

            Long resourceId = resuorce.getLong("resourceId");
            // A row with no activity resource is recorded as a missing resource and not checked
            // for a rate.
            if (CadEmptyUtils.isEmpty(resourceId)) {
                String routerNumber = resuorce.getString("number");
                String routerName = resuorce.getString("name");
                String processSeq = resuorce.getString("processseq");
                String operationNo = resuorce.getString("operationno");
                String routerInfos = routerNumber + "@" + routerName + "@" + processSeq + "@" + operationNo + "@" + resuorce.getLong("id");
                // Rows for the same routing, sequence and operation share one entry, so one
                // process with several empty activities is reported once.
                if (!notSetResourceRouters.contains(routerInfos)) {
                    notSetResourceRouters.add(routerInfos);
                }
                continue;
            } else {// 有资源，判断是否设置资源费率
                String machiningType = resuorce.getString("machiningtype");
                long workCenterId = resuorce.getLong("workcenter");

                Long prodOrg = resuorce.getLong("productionorg");
                Long costType = 0L;
                // For machining type "1003" the cost type comes from the production org of the
                // process; for every other type it comes from the routing's manuorg.
                if ("1003".equals(machiningType)) {// 本厂委外--生产组织类型
                    costType = proOrgCostTypeMap.get(prodOrg);
                } else {
                    costType = proOrgCostTypeMap.get(manuOrg);
                }
                if (CadEmptyUtils.isEmpty(costType)) {
                    // With no cost type for the org there is no rate table to check against, so
                    // the row is neither reported nor checked further.
                    continue;
                }

                Map<String, DynamicObject> resourceIdAndObjMap = costTypeResourceIdAndObjMap.get(costType);
                if (mnHsCostTypeMap.containsKey(costType)) {
                    // A cost type found in mnHsCostTypeMap also accepts rates stored under the
                    // mapped cost type.
                    Map<String, DynamicObject> subResourceIdAndObjMap = costTypeResourceIdAndObjMap.get(mnHsCostTypeMap.get(costType));
                    if (resourceIdAndObjMap == null) {
                        resourceIdAndObjMap = subResourceIdAndObjMap;
                    } else if (subResourceIdAndObjMap != null) {
                        // putAll writes into the map held in costTypeResourceIdAndObjMap, so later
                        // rows with this cost type also see the merged rates.
                        resourceIdAndObjMap.putAll(subResourceIdAndObjMap);
                    }
                }
                if (!CadEmptyUtils.isEmpty(resourceIdAndObjMap)) {
                    // 由于标准费率是根据资源及工序匹配，首匹比较严格，若设置了工序资源费率则优先取此费率，否则取不限工序的资源费率
                    resourceObj = resourceIdAndObjMap.get("1@" + workCenterId + "@" + resourceId);
                    if (resourceObj == null) {
                        // Example: workcenter 5 and resource 9 try "1@5@9" first, then "1@0@9",
                        // which matches a rate row that has no workcenter because
                        // getResourceAndObjMap stores those under 0.
                        resourceObj = resourceIdAndObjMap.get("1@0@" + resourceId);
                    }
                }
                // Also reached when the cost type has no rates at all, so every resource under it
                // is reported as missing a rate.
                if (resourceObj == null) {
                    String routerNumber = resuorce.getString("number");
                    String routerName = resuorce.getString("name");
                    String processSeq = resuorce.getString("processseq");
                    String operationNo = resuorce.getString("operationno");
                    String resourceNum = resuorce.getString("resourceNum");
                    String resourceName = resuorce.getString("resourceName");
                    String routerInfos = routerNumber + "@" + routerName + "@" + processSeq + "@" + operationNo + "@" + resuorce.getLong("id") + "@"
                        + resourceNum + "@" + resourceName;
                    if (!notSetResourceRates.contains(routerInfos)) {
                        notSetResourceRates.add(routerInfos);
                    }
                }
            }
        }
    }

    /**
     * Returns the material groups that control the given materials, read from manufacturing info
     * that the routing orgs may see under org control.
     */
    private Set<Long> getMatGroupIds(DynamicObjectCollection resuorceCollection, List<Long> matIds) {
        Set<Long> matGroupIds = new HashSet<>(10);
        Set<Long> manuOrgs = new HashSet<>(10);
        for (DynamicObject object : resuorceCollection) {
            long manuorg = object.getLong("manuorg");
            if (!CadEmptyUtils.isEmpty(manuorg)) {
                manuOrgs.add(manuorg);
            }
        }
        // The org filter is built from every non-empty manuorg on the resource rows.
        QFilter filter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(manuOrgs), "bd_materialmftinfo");
        QFilter matFilter = new QFilter("masterid", "in", matIds);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection materialMftInfos = QueryServiceHelper.query("bd_materialmftinfo",
            "id,masterid,materialattr,mftcontrolentry.materialcontrol materialcontrol", new QFilter[] {filter, matFilter, status, enable});
        for (DynamicObject materialMftInfo : materialMftInfos) {
            long materialcontrol = materialMftInfo.getLong("materialcontrol");
            // An empty material control value is skipped, so group 0 never matches type "B" rows.
            if (!CadEmptyUtils.isEmpty(materialcontrol)) {
                matGroupIds.add(materialcontrol);
            }
        }
        return matGroupIds;
    }

    /**
     * 获取标准资源费率已设置的资源，按成本类型分组
     * 
     * @param inResourceObjIds
     * @return
     */
    public Map<Long, Map<String, DynamicObject>> getResourceAndObjMap(List<Long> inResourceObjIds) {
        // Groups rate rows by cost type, and within a cost type keys them as
        // "1@workcenterId@resourceId" so getNoSetResourceRouter can look up a resource with or
        // without a workcenter.
        Map<Long, Map<String, DynamicObject>> resourceAndObjMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", inResourceObjIds);
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getInResourceObjs(filter.toArray());
        // 构建费率表每个资源下的工作中心信息
        for (DynamicObject resourcePriceObj : resourceObjs) {
            // A rate row without a workcenter is keyed under 0, the fallback key tried when no
            // workcenter-specific rate exists.
            Long workCenterId = resourcePriceObj.get("workcenter.id") == null ? 0L : resourcePriceObj.getLong("workcenter.id");
            Long resourceId = resourcePriceObj.getLong("resource.id");
            Long costtype = resourcePriceObj.getLong("costtype");
            String key = "1@" + workCenterId + "@" + resourceId;
            Map<String, DynamicObject> map = resourceAndObjMap.computeIfAbsent(costtype, p -> new HashMap<>());
            // When two rate rows share a cost type, workcenter and resource, the first one read is
            // kept.
            if (map.containsKey(key)) {
                continue;
            }
            map.put(key, resourcePriceObj);
        }
        return resourceAndObjMap;
    }
}
