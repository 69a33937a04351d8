/*
 * Builds the route (or process-plan) data that standard cost calculation prices, and keeps the
 * chosen process entries in the shared StandCostCalcParam. prepareRouteData picks the source
 * entity and collects route ids according to the calculation mode. It then loads those routes in
 * batches, trims each loaded route down to its selected process entries, and passes the result to
 * BomRuleSettingStdCalcHelper.dealRoute, which yields resource ids. The set-based loaders must
 * fill the param's routerEntryIdMap before they load objects, because the trimming step reads that
 * map back. getProcessRouteCost reuses a route-entry map that is already filled, to rebuild routes
 * for back-calculating costs.
 */
package kd.macc.cad.algox.calc.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 计算准备路线
 *
 */
public class RouteCalcHelper {

    private static final Log logger = LogFactory.getLog(RouteCalcHelper.class);

    /**
     * 获取物料的路线用于反算工序成本和总成本
     *
     * @param srcEntity
     * @param routerEntryIdMap
     * @return
     */
    public static Map<Object, DynamicObject> getProcessRouteCost(String srcEntity, Map<Long, List<Long>> routerEntryIdMap) {

        Map<Object, DynamicObject> routerMap = new HashMap<>(16);
        // With no route-to-entry map there is nothing to load, so an empty map is returned;
        // otherwise the map-based loader keeps only the listed entries of each route.
        if (CadEmptyUtils.isEmpty(routerEntryIdMap)) {
            return routerMap;
        }

        return getRouterIdAndRouterObjMap(srcEntity, routerEntryIdMap);
    }

    /**
     * 准备路线如相关资源数据(样例rout,pur等)  +  根据BOM进行路线& 标准路线动态替换
     *
     * @param standCostCalcParam
     * @param calcRouteMaterials
     * @param routeIds
     * @param resourceIds
     */
    public static void prepareRouteData(StandCostCalcParam standCostCalcParam, Set<String> calcRouteMaterials,
                                        Set<Object> routeIds, Set<Long> resourceIds) {
        // This set is what gets added to routeIds at the end, so an early return leaves routeIds
        // unchanged.
        Set<Long> processRouteIds = new HashSet<>(10);
        if (standCostCalcParam.isStdCalcByRoute()) {
            //2.根据标准路线依次替换
            processRouteIds = new HashSet<>(standCostCalcParam.getRouterEntryIdMap().keySet());
            if (CadEmptyUtils.isEmpty(processRouteIds)) {
                return;
            }
            String srcEntity = "pdm_route";
            // isPFRoute queries the rule setting, so the source switches to process plans only
            // when that setting's srcroute says so.
            if (isPFRoute(standCostCalcParam.getRouteRuleSetting())) {
                srcEntity = "fmm_programe";
            }
            // The entry ids are already known here, so the map-based loader is used, and no date
            // or rule filter is applied again.
            Map<Object, DynamicObject> routerIdAndRouterObjMap = getRouterIdAndRouterObjMap(srcEntity, standCostCalcParam.getRouterEntryIdMap());
            resourceIds.addAll(BomRuleSettingStdCalcHelper.dealRoute(routerIdAndRouterObjMap, standCostCalcParam));
            // When route ids are not transferred, the entry map is dropped and the trimmed objects
            // are kept in the param instead; otherwise the entry map stays and the objects are not
            // stored.
            if (!standCostCalcParam.isTransferRouteId()) {
                //释放内存
                standCostCalcParam.getRouterEntryIdMap().clear();
                standCostCalcParam.getRouterIdAndRouterObjMap().putAll(routerIdAndRouterObjMap);
            }
        } else {
            String srcEntity = "";
            // For tracking and default-config calculation, the route ids are the values of
            // configBomKeycolRouteMap, which must already be filled.
            if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
                //跟踪计算 路线直接从单据上取
                srcEntity = "pdm_route";
                if (!CadEmptyUtils.isEmpty(standCostCalcParam.getConfigBomKeycolRouteMap())) {
                    processRouteIds.addAll(standCostCalcParam.getConfigBomKeycolRouteMap().values());
                }
            } else {
                if (standCostCalcParam.isWBSCalc()) {//wbs计算
                    DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(
                            standCostCalcParam.getRouteRuleSetting());
                    // A missing rule setting ends preparation with nothing added to routeIds or
                    // resourceIds.
                    if (routeRuleSettingObj == null) {
                        return;
                    }
                    srcEntity = routeRuleSettingObj.getString("srcroute");
                    // For a process-plan source, the ids are the plan ids mapped per material by
                    // the rule setting.
                    if ("fmm_programe".equals(srcEntity)) {
                        Map<String, Long> matPFIdMap = BomRuleSettingStdCalcHelper.getMatPFIdMap(routeRuleSettingObj, standCostCalcParam);
                        processRouteIds.addAll(matPFIdMap.values());
                    } else {
                        // The set is replaced by the rule-based result, and then each config BOM
                        // row is given its own route.
                        processRouteIds = BomRuleSettingStdCalcHelper.getProcessRouteNew(routeRuleSettingObj, srcEntity,
                                standCostCalcParam.getBomIdSet(), calcRouteMaterials, standCostCalcParam.getCostTypeId(),
                                standCostCalcParam.getCalcDate(), standCostCalcParam.getAppNum());
                        //按物料+辅助属性+wbs处理成单据行对应的路线
                        dealRouteByWbsCalc(standCostCalcParam, processRouteIds);
                    }
                } else if (standCostCalcParam.isStartRouteRuleCalc()) {
                    DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(
                            standCostCalcParam.getRouteRuleSetting());
                    // Same lookup as the WBS branch, but without assigning a route to each row.
                    if (routeRuleSettingObj == null) {
                        return;
                    }
                    srcEntity = routeRuleSettingObj.getString("srcroute");
                    if ("fmm_programe".equals(srcEntity)) {
                        Map<String, Long> matPFIdMap = BomRuleSettingStdCalcHelper.getMatPFIdMap(routeRuleSettingObj, standCostCalcParam);
                        processRouteIds.addAll(matPFIdMap.values());
                    } else {
                        processRouteIds = BomRuleSettingStdCalcHelper.getProcessRouteNew(routeRuleSettingObj, srcEntity,
                                standCostCalcParam.getBomIdSet(), calcRouteMaterials, standCostCalcParam.getCostTypeId(),
                                standCostCalcParam.getCalcDate(), standCostCalcParam.getAppNum());
                    }
                } else {
                    // Without a route rule, routes come from cad_router, looked up by cost type,
                    // material and calculation date.
                    srcEntity = "cad_router";
                    processRouteIds = BomRuleSettingStdCalcHelper.getProcessRoutes(standCostCalcParam.getCostTypeId(),
                            calcRouteMaterials, standCostCalcParam.isStartBomRuleCalc(),
                            standCostCalcParam.getCalcDate(), standCostCalcParam.getAppNum());
                }
            }
            if (CadEmptyUtils.isEmpty(processRouteIds)) {
                return;
            }
            // Ids are loaded in chunks of 100000 so that each "in" filter stays bounded; for
            // example, 250000 ids give batches of 100000, 100000 and 50000.
            for (List<Long> list : Lists.partition(new ArrayList<>(processRouteIds), 100000)) {
                Map<Object, DynamicObject> routerIdAndRouterObjMap = new HashMap<>(16);
                // Both loaders also add entries to routerEntryIdMap as a side effect; process
                // plans need their own loader because their entries live in entryentity.
                if ("fmm_programe".equals(srcEntity)) {
                    routerIdAndRouterObjMap = getPFIdAndPFObjMap(new HashSet<>(list),
                            standCostCalcParam);
                } else {
                    routerIdAndRouterObjMap =
                            getRouterIdAndRouterObjMap(new HashSet<>(list), srcEntity, standCostCalcParam);
                }

                resourceIds.addAll(BomRuleSettingStdCalcHelper.dealRoute(routerIdAndRouterObjMap, standCostCalcParam));
                // Clearing happens inside the loop, so the entry map holds at most one batch while
                // the trimmed objects pile up in the param across batches.
                if (!standCostCalcParam.isTransferRouteId()) {
                    //释放内存
                    standCostCalcParam.getRouterEntryIdMap().clear();
                    standCostCalcParam.getRouterIdAndRouterObjMap().putAll(routerIdAndRouterObjMap);
                }
            }
        }
        // Every collected id is added, including ids whose routes loaded nothing after filtering.
        routeIds.addAll(processRouteIds);
    }

    /**
     * Builds three lookups from pdm_route rows and then writes one route id per config BOM row
     * into configBomKeycolRouteMap.
     */
    private static void dealRouteByWbsCalc(StandCostCalcParam standCostCalcParam, Set<Long> processRouteIds) {
        if (CadEmptyUtils.isEmpty(processRouteIds))
            return;
        // The DataSet is closed on both the empty path and after the loop.
        DataSet routeDataSet = QueryServiceHelper.queryDataSet("prepareRouteData", "pdm_route",
                "id,processtype,materialgroup,material,auxproperty,wbs", new QFilter[]{new QFilter("id", "in", processRouteIds)}, null);
        if (routeDataSet.isEmpty()) {
            routeDataSet.close();
            return;
        }
        // Zero means no common route has been found yet; it is also the last fallback value given
        // to rows.
        Long commonRoute = 0L;
        Map<Long, Long> matGroupMap = new HashMap<>(16);
        Map<String, Long> matRouteIdMap = new HashMap<>(16);
        Row row = null;
        while (routeDataSet.hasNext()) {
            row = routeDataSet.next();
            if (row == null)
                continue;
            String key = "";
            String processtype = row.getString("processtype");
            // Only the first type-C row becomes the common route; a later C row fails this test
            // and is keyed by material, like an ordinary row.
            if ("C".equals(processtype) && CadEmptyUtils.isEmpty(commonRoute)) {
                commonRoute = row.getLong("id");
                continue;
            } else {
                if ("B".equals(processtype)) {
                    // Type-B routes are keyed by material group, and a later row for the same
                    // group overwrites the earlier one.
                    matGroupMap.put(row.getLong("materialgroup"), row.getLong("id"));
                    continue;
                } else {
                    long material = row.getLong("material");
                    long auxproperty = row.getLong("auxproperty");
                    long wbs = row.getLong("wbs");
                    key = material + "@" + auxproperty + "@" + wbs;
                    // The first route for a key wins; two rows for material 5, aux 0, wbs 7 both
                    // build "5@0@7", and only the first id is kept.
                    if (matRouteIdMap.containsKey(key))
                        continue;
                    matRouteIdMap.put(key, row.getLong("id"));
                }
            }
        }
        routeDataSet.close();
        // Finds approved, enabled materials whose manufacturing control points at the group of a
        // type-B route.
        QFilter mftFilter = new QFilter("mftcontrolentry.materialcontrol.id", "in", matGroupMap.keySet());
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection materialMftInfos = QueryServiceHelper.query("bd_materialmftinfo",
                "id,masterid,materialattr,mftcontrolentry.materialcontrol materialcontrol",
                new QFilter[]{mftFilter, status, enable});
        for (DynamicObject materialMftInfo : materialMftInfos) {
            long material = materialMftInfo.getLong("masterid");
            long materialControl = materialMftInfo.getLong("materialcontrol");
            if (!matGroupMap.containsKey(materialControl))
                continue;
            // Stored under the bare material id with no "@", so it cannot clash with the composite
            // keys.
            matRouteIdMap.put(String.valueOf(material), matGroupMap.get(materialControl));
        }
        matGroupMap.clear();
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            // Lookup order for material 5, aux 3, wbs 9: "5@3@9", then "5@3@0", then "5" from a
            // group route, then commonRoute, which may be 0.
            String key = configBomInfo.getMaterial() + "@" + configBomInfo.getAuxpty() + "@" + configBomInfo.getWbs();
            if (matRouteIdMap.containsKey(key)) {
                standCostCalcParam.getConfigBomKeycolRouteMap().put(configBomInfo.getKeycol(), matRouteIdMap.get(key));
            } else {
                //物料+辅助属性+wbs 找不到则用物料+辅助属性+0
                key = configBomInfo.getMaterial() + "@" + configBomInfo.getAuxpty() + "@" + 0;
                if (matRouteIdMap.containsKey(key)) {
                    standCostCalcParam.getConfigBomKeycolRouteMap().put(configBomInfo.getKeycol(), matRouteIdMap.get(key));
                } else {
                    standCostCalcParam.getConfigBomKeycolRouteMap().put(configBomInfo.getKeycol(),
                            matRouteIdMap.getOrDefault(String.valueOf(configBomInfo.getMaterial()), commonRoute));
                }
            }
        }
    }


    /**
     * 执行计算获取数据（路线）
     *
     * @param routeIds
     * @param srcEntity
     * @param standCostCalcParam
     */
    private static Map<Object, DynamicObject> getRouterIdAndRouterObjMap(Set<Long> routeIds, String srcEntity, StandCostCalcParam standCostCalcParam) {

        // Loads the routes that have process entries valid on the calculation date, keeps only the
        // chosen entries, and records them in routerEntryIdMap.
        Map<Object, DynamicObject> cadRouterMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(routeIds)) {
            return cadRouterMap;
        }
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter idFilter = new QFilter("id", "in", routeIds);
        // An entry counts only if entryvaliddate ≤ calcDate ≤ entryinvaliddate.
        QFilter timeFilter = new QFilter("processentry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("processentry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        filterList.add(idFilter);
        filterList.add(timeFilter);
        // Tracking and default-config calculations, and calculations with no route rule, keep
        // sequence types A and B; route-rule calculation uses the rule's own filter instead.
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
            //跟踪计算 路线直接从单据上取
            filterList.add(new QFilter("entryentity.processseqtype", "in", new String[]{"A", "B"}));
        } else {
            if (standCostCalcParam.isStartRouteRuleCalc()) {
                DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(
                        standCostCalcParam.getRouteRuleSetting());
                if (routeRuleSettingObj == null) {
                    // A missing rule setting returns an empty map before any query runs.
                    return cadRouterMap;
                }
                String filterStr = routeRuleSettingObj.getString("filter_tag");
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                // The saved filter_tag JSON is applied only when it has at least one filter row.
                if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(srcEntity);
                    FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                    filterBuilder.buildFilter();
                    filterList.add(filterBuilder.getQFilter());
                }
            } else {
                filterList.add(new QFilter("entryentity.processseqtype", "in", new String[]{"A", "B"}));
            }
        }
        // The first pass gathers, for each route, the process-sequence values that pass every
        // filter.
        DynamicObjectCollection processDynamicObjects =
                QueryServiceHelper.query(srcEntity, "id,entryentity.processseq processseq", filterList.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(processDynamicObjects)) {
            return cadRouterMap;
        }
        Map<Long, Set<String>> routeProcessMap = new HashMap<>(16);
        for (DynamicObject processDynamicObject : processDynamicObjects) {
            routeProcessMap.computeIfAbsent(processDynamicObject.getLong("id"), p -> new HashSet<>())
                    .add(processDynamicObject.getString("processseq"));
        }

        // The second pass, with the same filters, lists each process entry together with its
        // parent sequence.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(srcEntity, "id,processentry.parent parent,processentry.id processentryid", filterList.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return cadRouterMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            //获取父工序
            String parent = dynamicObject.getString("parent");
            //父工序不在路线的工序序列中则跳过
            if (routeProcessMap.containsKey(id) && routeProcessMap.get(id) != null
                    && !routeProcessMap.get(id).contains(parent)) {
                continue;
            }
            standCostCalcParam.getRouterEntryIdMap().computeIfAbsent(dynamicObject.getLong("id"), p -> new ArrayList<>())
                    .add(dynamicObject.getLong("processentryid"));
        }
        routeProcessMap.clear();
        // Loaded by id only, with all entries, which are then cut down to the recorded entry ids.
        DynamicObject[] cadRouters = BusinessDataServiceHelper.load(srcEntity,
                BomRuleSettingStdCalcHelper.getRouteFields(srcEntity), new QFilter[]{idFilter});
        if (CadEmptyUtils.isEmpty(cadRouters)) {
            // An empty load returns an empty map even though routerEntryIdMap has already been
            // filled above.
            return new HashMap<>(16);
        }
        // 工序维度
        for (DynamicObject cadRouter : cadRouters) {
            Object routerId = cadRouter.getPkValue();
            // The primary key goes through String to long so that it matches the Long keys of the
            // entry map.
            List<Long> processEntryIds = standCostCalcParam.getRouterEntryIdMap().get(Long.parseLong(String.valueOf(routerId)));
            if (CadEmptyUtils.isEmpty(processEntryIds)) {
                continue;
            }
            DynamicObjectCollection processEntrys = cadRouter.getDynamicObjectCollection("processentry");
            if (CadEmptyUtils.isEmpty(processEntrys)) {
                continue;
            }
            // Entries are removed in place from the loaded object; a route with no recorded
            // entries, or with an empty entry collection, is left out of the result.
            for (Iterator<DynamicObject> iterator = processEntrys.iterator(); iterator.hasNext(); ) {
                DynamicObject processEntry = iterator.next();
                long id = processEntry.getLong("id");
                if (!processEntryIds.contains(id)) {
                    iterator.remove();
                }
            }
            cadRouterMap.put(routerId, cadRouter);
        }
        return cadRouterMap;
    }

    /**
     * Works like the route loader, but for process plans: the dates are checked on
     * entryentity.validate/invalidate, there is no parent-sequence check, and the rule filter
     * always applies when the setting exists.
     */
    private static Map<Object, DynamicObject> getPFIdAndPFObjMap(Set<Long> pfIds, StandCostCalcParam standCostCalcParam) {

        Map<Object, DynamicObject> pfMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(pfIds)) {
            return pfMap;
        }
        String srcEntity = "fmm_programe";
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter idFilter = new QFilter("id", "in", pfIds);
        QFilter timeFilter = new QFilter("entryentity.validate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entryentity.invalidate", ">=", standCostCalcParam.getCalcDate()));
        filterList.add(idFilter);
        filterList.add(timeFilter);

        DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(
                standCostCalcParam.getRouteRuleSetting());
        // Without a rule setting, no plan is loaded at all.
        if (routeRuleSettingObj == null) {
            return pfMap;
        }
        String filterStr = routeRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(srcEntity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(srcEntity,
                "id,entryentity.id processentryid", filterList.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(dynamicObjects)) {
            return pfMap;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            // Every plan entry that passes the filters is appended to the shared entry map before
            // loading.
            standCostCalcParam.getRouterEntryIdMap().computeIfAbsent(id, p -> new ArrayList<>())
                    .add(dynamicObject.getLong("processentryid"));
        }
        DynamicObject[] pfObjs = BusinessDataServiceHelper.load(srcEntity, BomRuleSettingStdCalcHelper.getPFFields(), new QFilter[]{idFilter});
        if (CadEmptyUtils.isEmpty(pfObjs)) {
            return new HashMap<>(16);
        }
        for (DynamicObject pf : pfObjs) {
            Object routerId = pf.getPkValue();
            List<Long> processEntryIds = standCostCalcParam.getRouterEntryIdMap().get(Long.parseLong(String.valueOf(routerId)));
            if (CadEmptyUtils.isEmpty(processEntryIds)) {
                continue;
            }
            DynamicObjectCollection processEntrys = pf.getDynamicObjectCollection("entryentity");
            if (CadEmptyUtils.isEmpty(processEntrys)) {
                continue;
            }
            for (Iterator<DynamicObject> iterator = processEntrys.iterator(); iterator.hasNext(); ) {
                DynamicObject processEntry = iterator.next();
                long id = processEntry.getLong("id");
                if (!processEntryIds.contains(id)) {
                    iterator.remove();
                }
            }
            pfMap.put(routerId, pf);
        }
        return pfMap;
    }

    /**
     * Trusts the given entry ids as they are: it applies no date or rule filter and only chooses
     * the entry collection that suits the source.
     */
    private static Map<Object, DynamicObject> getRouterIdAndRouterObjMap(String srcEntity, Map<Long, List<Long>> routerEntryIdMap) {

        Map<Object, DynamicObject> cadRouterMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(routerEntryIdMap)) {
            return cadRouterMap;
        }

        QFilter idFilter = new QFilter("id", "in", routerEntryIdMap.keySet());

        DynamicObject[] cadRouters = BusinessDataServiceHelper.load(srcEntity,
                BomRuleSettingStdCalcHelper.getRouteFields(srcEntity), new QFilter[]{idFilter});
        if (CadEmptyUtils.isEmpty(cadRouters)) {
            return cadRouterMap;
        }

        String entryField = "processentry";

        // Process plans keep their steps in entryentity, while route entities use processentry.
        if ("fmm_programe".equals(srcEntity)) {
            entryField = "entryentity";
        }

        for (DynamicObject cadRouter : cadRouters) {
            Object routerId = cadRouter.getPkValue();
            // Routes whose id has no entry list are dropped from the result.
            List<Long> processEntryIds = routerEntryIdMap.get(Long.parseLong(String.valueOf(routerId)));
            if (CadEmptyUtils.isEmpty(processEntryIds)) {
                continue;
            }
            DynamicObjectCollection processEntrys = cadRouter.getDynamicObjectCollection(entryField);
            if (CadEmptyUtils.isEmpty(processEntrys)) {
                continue;
            }
            for (Iterator<DynamicObject> iterator = processEntrys.iterator(); iterator.hasNext(); ) {
                DynamicObject processEntry = iterator.next();
                long id = processEntry.getLong("id");
                if (!processEntryIds.contains(id)) {
                    iterator.remove();
                }
            }
            cadRouterMap.put(routerId, cadRouter);
        }
        return cadRouterMap;
    }

    /**
     * Gathers the keycol of each BOM row that is produced, outsourced, or virtual at the top level
     * (pid 0).
     */
    private static Set<String> getCalcRouteMaterials(List<ConfigBomInfo> configBomInfoList) {

        Set<String> calcRouteMaterials = new HashSet<>(16);

        if (CadEmptyUtils.isEmpty(configBomInfoList)) {
            return calcRouteMaterials;
        }

        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            if (configBomInfo.isProduce() || configBomInfo.isOutSource() ||
                    ((configBomInfo.getPid().longValue() == 0) && configBomInfo.isVirtual())) {
                calcRouteMaterials.add(configBomInfo.getKeycol());
            }
        }

        return calcRouteMaterials;
    }

    /**
     *
     * 路线来源是否为工序方案
     *
     * @param routeRuleSettingId
     * @return
     */
    public static Boolean isPFRoute(Long routeRuleSettingId) {
        // Returns FALSE when the setting is missing; it is true only when srcroute equals
        // fmm_programe.
        QFilter filter = new QFilter("id", "=", routeRuleSettingId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_routerulesetting", "srcroute", new QFilter[]{filter});
        if (dynamicObject == null) {
            return Boolean.FALSE;
        }
        return "fmm_programe".equals(dynamicObject.getString("srcroute"));
    }
}
