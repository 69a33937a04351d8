/*
 * Computes standard resource costs of process routes for a standard cost run and saves them, one
 * record per cost line, to cad_calprocessroutecost. A caller sets the StandCostCalcParam, then
 * runs calcAllProcessRouteCost or calcAllProcessRouteCostForStruct. Either one loads the price
 * records and their attached cost rows once, works out which route serves which material keycol,
 * and calls calcProcessRouteCost for each route. That method walks the operations: outsourced ones
 * go to calcOutSourceOperation, the rest through summed activity times into calcOperation,
 * calcAttachCost and calActitityCost, which append CalculationNodeSubElement lines. Along the way
 * materialKeycolRouteMap and commonProcessRouteId are filled, so findProcessRoute can later turn a
 * keycol into a route key.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.RouteCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * 计算成本工艺路线的成本
 **/
public class ProcessRouteCost implements Serializable {
    private static final Log logger = LogFactory.getLog(ProcessRouteCost.class);

    /**
     * Sub-element type codes used as a filter in getResourceRateIdAndAttachCostMap, so only price
     * records whose sub-element type is one of these two codes contribute attached cost rows; the
     * list is built by an anonymous ArrayList subclass that adds both codes.
     */
    private List<String> resourceAndOutSourcingProcess = new ArrayList<String>(10) {
        {
            add("004");
            add("005");
        }
    };

    private static final long serialVersionUID = 1L;
    /**
     * Holds every input of the run. The calc and lookup methods read it without a null check, so
     * setStandCostCalcParam must come first. getResourceAndObjMap and getOutResourceAndObjMap also
     * write price-rule and price-id entries back into it.
     */
    private StandCostCalcParam standCostCalcParam;

    public StandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    public void setStandCostCalcParam(StandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /**
     * key:物料分录keycol
     * value:成本工艺路线id,物料id,辅助属性id
     */
    private Map<String, String> materialKeycolRouteMap = new HashMap<>();
    /**
     * 工艺路线成本
     * key:成本工艺路线id,物料id,辅助属性id
     */
    private Map<String, List<CalculationNodeSubElement>> processRouteCost = new HashMap<>();
    /**
     * Id of the first route typed C met in calcRouteForSetting or calcRouteForRule. A value of 0
     * means none was found, and findProcessRoute then falls back to the key 0@0@0.
     */
    private long commonProcessRouteId = 0;

    /**
     * Returns the key routeId@materialId@auxptyId registered for the keycol. An unmapped keycol
     * gets the common route with zero material and auxiliary property; e.g. with
     * commonProcessRouteId 88 the result is 88@0@0. Results are only meaningful after a calc
     * method has filled the map.
     */
    public String findProcessRoute(String materialKeycol) {
        return materialKeycolRouteMap.getOrDefault(materialKeycol, commonProcessRouteId + "@" + 0L + "@" + 0L);
    }

    /**
     * Exact lookup in the map supplied through setProcessRouteCost; returns null when the key is
     * absent.
     */
    public List<CalculationNodeSubElement> findProcessRouteCost(String routeKey) {
        return processRouteCost.get(routeKey);
    }

    /**
     * Combines the costs stored for the exact key with those stored for the same route under zero
     * material and auxiliary property. For example 101@5@7 returns the entries of 101@5@7 followed
     * by those of 101@0@0. An empty key returns an empty list, and a key missing from the map
     * contributes nothing.
     */
    public List<CalculationNodeSubElement> findProcessRouteCostNew(String routeKey) {
        List<CalculationNodeSubElement> calculationNodeSubElementList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(routeKey)) {
            return calculationNodeSubElementList;
        }
        // 精准匹配的工艺路线成本，再追加该工艺路线不区分物料辅助属性的成本
        if (processRouteCost.containsKey(routeKey)){
            calculationNodeSubElementList.addAll(processRouteCost.get(routeKey));
        }
        String nrouteKey = "";
        String[] split = routeKey.split("@");
        if (!CadEmptyUtils.isEmpty(split)) {
            // Rebuilds the generic key from the route id part alone; concatenating 0L yields the
            // digit 0, matching the keys built elsewhere in this class.
            nrouteKey = split[0] + "@" + 0L + "@" + 0L;
        }
        // When the caller already asked for the generic key, its entries were added above, so
        // returning here keeps them from appearing twice.
        if (routeKey.equals(nrouteKey)) {
            return calculationNodeSubElementList;
        }
        if (processRouteCost.containsKey(nrouteKey)){
            calculationNodeSubElementList.addAll(processRouteCost.get(nrouteKey));
        }
        return calculationNodeSubElementList;
    }

    /**
     * 计算所有工艺路线的成本
     */
    public void calcAllProcessRouteCostForStruct() {
        // Struct-input variant. With transferred ids the routes always come from pdm_route,
        // otherwise from the preloaded map. Every route is costed without a material-group map and
        // without setting the prepare-time flag on the built route object.
        write2Log(ResManager.loadKDString("结构传入-开始计算成本工艺路线的成本", "ProcessRouteCost_29", "macc-cad-algox"), Boolean.TRUE);
        Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct = null;
        if (standCostCalcParam.isTransferRouteId()) {
            routerIdAndRouterObjMapForStruct = RouteCalcHelper.getProcessRouteCost("pdm_route", standCostCalcParam.getRouterEntryIdMap());
        } else {
            routerIdAndRouterObjMapForStruct = standCostCalcParam.getRouterIdAndRouterObjMap();
        }

        if (CadEmptyUtils.isEmpty(routerIdAndRouterObjMapForStruct)) {
            write2Log(ResManager.loadKDString("没有需要计算的成本工艺路线。", "ProcessRouteCost_33", "macc-cad-algox"), Boolean.TRUE);
            return;
        }
        // 当前成本类型|资源Id：标准资源费用项目对象
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = getResourceRateIdAndAttachCostMap();
        // All three lookups are built once per run and shared by every route. Each one is keyed
        // first by cost type, so an operation only sees the records of the cost type resolved for
        // it.
        Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = getResourceAndObjMap();
        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = getOutResourceAndObjMap();
        // Inverts the configured keycol-to-route map into route id to keycols, so each route can
        // register all keycols configured for it; e.g. {k1:7, k2:7} becomes {7:[k1,k2]}.
        Map<Long, List<String>> routeIdKeyColMap = new HashMap<>(16);
        for (Map.Entry<String, Long> configBomKeycolRoute : standCostCalcParam.getConfigBomKeycolRouteMap().entrySet()) {
            routeIdKeyColMap.computeIfAbsent(configBomKeycolRoute.getValue(), p -> new ArrayList<>()).add(configBomKeycolRoute.getKey());
        }
        for (Map.Entry<Object, DynamicObject> routerIdAndRouterObjMap : routerIdAndRouterObjMapForStruct.entrySet()) {
            DynamicObject processRoute = routerIdAndRouterObjMap.getValue();
            // getCostProcessRoute already registers the route's own keycol. The loop below adds
            // the configured keycols, overwriting any earlier mapping for the same keycol.
            CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);

            if (routeIdKeyColMap.containsKey(costProcessRoute.getId())) {
                List<String> matKeyCols = routeIdKeyColMap.get(costProcessRoute.getId());
                for (String matKeyCol : matKeyCols) {
                    materialKeycolRouteMap.put(matKeyCol, costProcessRoute.getId() + "@" + costProcessRoute.getMaterial() + "@" + costProcessRoute.getAuxpty());
                }
            }
            calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
        }
        write2Log(ResManager.loadKDString("结构传入-结束计算成本工艺路线的成本", "ProcessRouteCost_30", "macc-cad-algox"), Boolean.TRUE);

    }

    /**
     * 计算所有工艺路线的成本
     */
    public void calcAllProcessRouteCost() {
        // Main entry point. It decides the route source entity and loads the shared price lookups.
        // Then it either costs every route directly (route-driven, tracking, default-config and
        // WBS runs) or hands off to rule-based or setting-based matching of routes to materials.
        write2Log(ResManager.loadKDString("开始计算成本工艺路线的成本", "ProcessRouteCost_0", "macc-cad-algox"), Boolean.TRUE);
        Map<Object, DynamicObject> routerMap = null;
        if (standCostCalcParam.isTransferRouteId()) {
            // Source selection: cad_router by default; pdm_route for tracking or default-config
            // runs; otherwise, in rule mode, the srcroute of the route rule setting when that
            // setting is found.
            String srcEntity = "cad_router";
            if (standCostCalcParam.isTrackCalc()
                    || standCostCalcParam.isDefaultConfigCalc()){
                srcEntity = "pdm_route";
            }else{
                if (standCostCalcParam.isStartRouteRuleCalc()){
                    DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
                    if (routeRuleSettingObj != null){
                        srcEntity = routeRuleSettingObj.getString("srcroute");
                    }
                }
            }
            routerMap = RouteCalcHelper.getProcessRouteCost(srcEntity, standCostCalcParam.getRouterEntryIdMap());
        } else {
            routerMap = standCostCalcParam.getRouterIdAndRouterObjMap();
        }

        // With no routes, no cost lines are saved and materialKeycolRouteMap stays as it was, so
        // findProcessRoute only yields the common default.
        if (CadEmptyUtils.isEmpty(routerMap)) {
            write2Log(ResManager.loadKDString("没有需要计算的成本工艺路线。", "ProcessRouteCost_33", "macc-cad-algox"), Boolean.TRUE);
            return;
        }
        // 当前成本类型|资源Id：标准资源费用项目对象
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = getResourceRateIdAndAttachCostMap();
        Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = getResourceAndObjMap();
        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = getOutResourceAndObjMap();

        // In these modes the route for each material comes from configBomKeycolRouteMap, so no
        // setting or rule matching runs and commonProcessRouteId is not assigned.
        if (standCostCalcParam.isStdCalcByRoute() || standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc() || standCostCalcParam.isWBSCalc()) {
            Map<Long, List<String>> routeIdKeyColMap = new HashMap<>(16);
            for (Map.Entry<String, Long> configBomKeycolRoute : standCostCalcParam.getConfigBomKeycolRouteMap().entrySet()) {
                routeIdKeyColMap.computeIfAbsent(configBomKeycolRoute.getValue(), p -> new ArrayList<>()).add(configBomKeycolRoute.getKey());
            }
            for (Map.Entry<Object, DynamicObject> routerIdAndRouterObjMap : routerMap.entrySet()) {
                DynamicObject processRoute = routerIdAndRouterObjMap.getValue();
                CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);

                if (routeIdKeyColMap.containsKey(costProcessRoute.getId())) {
                    List<String> matKeyCols = routeIdKeyColMap.get(costProcessRoute.getId());
                    for (String matKeyCol : matKeyCols) {
                        materialKeycolRouteMap.put(matKeyCol, costProcessRoute.getId() + "@" + costProcessRoute.getMaterial() + "@" + costProcessRoute.getAuxpty());
                    }
                }
                calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
            }
        } else {
            // Rule mode is tested first; the setting path runs whenever rule mode is off.
            if (standCostCalcParam.isStartRouteRuleCalc()) {
                calcRouteForRule(standCostCalcParam, routerMap, resourceRateIdAndAttachCostMap, resourceIdAndObjMap, outResourceAndObjMap);
            } else {
                calcRouteForSetting(standCostCalcParam, routerMap, resourceRateIdAndAttachCostMap, resourceIdAndObjMap, outResourceAndObjMap);
            }
        }
        write2Log(ResManager.loadKDString("结束计算成本工艺路线的成本", "ProcessRouteCost_3", "macc-cad-algox"), Boolean.TRUE);

    }

    /**
     * 按成本工艺路线设置计算工艺路线的成本
     *
     * @param standCostCalcParam
     * @param cadRouterMap
     * @param resourceRateIdAndAttachCostMap
     * @param resourceIdAndObjMap
     * @param outResourceAndObjMap
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void calcRouteForSetting(StandCostCalcParam standCostCalcParam, Map<Object, DynamicObject> cadRouterMap, Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap,
                                     Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap, Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap) {
        // Assigns material keycols to routes from the cost type's route settings. Routes of other
        // types bound to explicit materials take precedence, then material-group routes (B), and
        // the common route (C) takes whatever is left. Each configured route is then costed.
        if (CadEmptyUtils.isEmpty(cadRouterMap)) {
            return;
        }
        // Only settings for this cost type with status C and enable 1 are returned, and only those
        // whose router is among the loaded routes.
        DynamicObject[] routesSetting = getProcessRoute(standCostCalcParam.getCostTypeId(), cadRouterMap.keySet());
        Map<Long, Set<String>> matGroupCommonRouteKeycolsMap = new HashMap<>(16);
        Set<String> calcRouteMaterials = standCostCalcParam.getCalcRouteMaterials();
        // 通用工艺路线
        Long commonRoute = 0L;
        // The first pass collects material-group routes and the common route. If several settings
        // are typed C, the last one read here becomes commonRoute.
        for (DynamicObject routeSet : routesSetting) {
            // 物料组限制
            if ("B".equals(routeSet.getString("routertype"))) {
                DynamicObjectCollection materialEntry = routeSet.getDynamicObjectCollection("materialentry");
                for (DynamicObject matObj : materialEntry) {
                    matGroupCommonRouteKeycolsMap.computeIfAbsent(routeSet.getLong("router.id"), p -> new HashSet<>()).add(matObj.getString("keycol"));
                    materialKeycolRouteMap.put(matObj.getString("keycol"), routeSet.getLong("router.id") + "@" + matObj.getLong("material.id") + "@" + matObj.getLong("auxpty.id"));
                }
            }
            if ("C".equals(routeSet.getString("routertype"))) {
                commonRoute = routeSet.getLong("router.id");
            }
        }
        Set<String> matRouteKeycol = new HashSet<>(10);
        // The second pass handles material-specific settings. It runs after the group pass, so its
        // put overwrites a group mapping for the same keycol.
        for (DynamicObject routeSet : routesSetting) {
            if ("B".equals(routeSet.getString("routertype"))
                    || "C".equals(routeSet.getString("routertype"))) {
                continue;
            }
            // 物料限制
            DynamicObjectCollection materialEntry = routeSet.getDynamicObjectCollection("materialentry");
            for (DynamicObject matObj : materialEntry) {
                matRouteKeycol.add(matObj.getString("keycol"));
                materialKeycolRouteMap.put(matObj.getString("keycol"), routeSet.getLong("router.id") + "@" + matObj.getLong("material.id") + "@" + matObj.getLong("auxpty.id"));
            }
        }
        //物料指定工艺路线，不需要计算bom
        calcRouteMaterials.removeAll(matRouteKeycol);
        // Worked example: materials {k1,k2,k3,k4}, a specific route for k1, and a group route
        // covering {k1,k2}. k1 leaves the materials and the group set, so the group keeps {k2}. k2
        // then leaves the materials, so {k3,k4} fall to the common route. These removeAll calls
        // change the set object returned by getCalcRouteMaterials, and that same object becomes
        // the common route's entry.
        for (Map.Entry<Long, Set<String>> entry : matGroupCommonRouteKeycolsMap.entrySet()) {
            Set<String> value = entry.getValue();
            value.removeAll(matRouteKeycol);
            calcRouteMaterials.removeAll(value);
        }
        // 剔除掉物料指定及工艺路线的，算通用工艺路线
        matGroupCommonRouteKeycolsMap.put(commonRoute, calcRouteMaterials);
        // Reads the material and auxiliary property of each leftover keycol and maps that keycol
        // to the common route. The DataSet is closed once the rows have been read.
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(calcRouteMaterials);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            if (row == null) {
                continue;
            }
            materialKeycolRouteMap.put(row.getString("keycol"), commonRoute + "@" + row.getString("material") + "@" + row.getString("auxproperty"));
        }
        bomMatDataSetByKeyCol.close();
        for (DynamicObject routeSet : routesSetting) {
            // The prepare-time flag comes from each setting row. Settings whose router is not in
            // the loaded map are skipped below.
            boolean includePrepareTime = routeSet.getBoolean("considerpreparetime");
            DynamicObject processRoute = cadRouterMap.get(routeSet.get("router.id"));
            if (processRoute != null) {
                if ("C".equals(routeSet.getString("routertype"))) {
                    // Only the first C route becomes commonProcessRouteId; any later one is only
                    // reported through write2Log.
                    if (commonProcessRouteId == 0) {
                        commonProcessRouteId = processRoute.getLong("id");
                    } else {
                        write2Log(ResManager.loadKDString("存在多个通用工艺路线", "ProcessRouteCost_1", "macc-cad-algox"));
                    }
                }
                CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
                costProcessRoute.setIncludePrepareTime(includePrepareTime);
                calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, matGroupCommonRouteKeycolsMap);
            }
        }

        if (commonProcessRouteId == 0) {
            write2Log(ResManager.loadKDString("没有通用工艺路线", "ProcessRouteCost_2", "macc-cad-algox"));
        }
        // Clearing empties only this local map; the key sets it referenced, including the
        // materials set, keep their contents.
        matGroupCommonRouteKeycolsMap.clear();
    }

    /**
     * 按工艺路线规则设置计算工艺路线的成本
     *
     * @param standCostCalcParam
     * @param routerMap
     * @param resourceRateIdAndAttachCostMap
     * @param resourceIdAndObjMap
     * @param outResourceAndObjMap
     */
    private void calcRouteForRule(StandCostCalcParam standCostCalcParam, Map<Object, DynamicObject> routerMap, Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap,
                                  Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap, Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap) {
        // Rule-driven variant. With srcroute fmm_programe every route is costed without keycol
        // matching. Otherwise, material-group (B), material-specific and common (C) routes are
        // matched to keycols as in calcRouteForSetting, with groups resolved through material
        // manufacturing info.
        if (CadEmptyUtils.isEmpty(routerMap)) {
            return;
        }
        DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
        // Without a rule setting, the method returns before any route is costed.
        if (routeRuleSettingObj == null) {
            return;
        }
        String srcRoute = routeRuleSettingObj.getString("srcroute");
        // One prepare-time flag from the rule setting applies to every route, unlike the per-row
        // flag in calcRouteForSetting.
        boolean includePrepareTime = routeRuleSettingObj.getBoolean("considerpreparetime");
        if ("fmm_programe".equals(srcRoute)) {
            for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
                DynamicObject processRoute = route.getValue();
                if (processRoute == null) {
                    continue;
                }
                CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
                costProcessRoute.setIncludePrepareTime(includePrepareTime);
                calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
            }
        } else {
            // 物料组限制
            Set<String> calcRouteMaterials = standCostCalcParam.getCalcRouteMaterials();
            Map<Long, Set<String>> matGroupCommonRouteKeycolsMap = new HashMap<>(16);
            // 通用工艺路线
            Long commonRoute = 0L;
            // Maps each material-group route id to its material group id; if several routes are
            // typed C, the last one read becomes commonRoute.
            Map<Object, Long> routeMatGroupMap = new HashMap<>(16);
            for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
                DynamicObject value = route.getValue();
                if ("B".equals(value.getString("processtype"))) {
                    routeMatGroupMap.put(route.getKey(), value.getLong("materialgroup.id"));
                }
                if ("C".equals(value.getString("processtype"))) {
                    // The map key is parsed as the route id, so its string form must be a number.
                    commonRoute = Long.parseLong(route.getKey().toString());
                }
            }
            // Group materials are mapped before the specific routes below, so a specific route's
            // put overrides a group mapping for the same keycol.
            setMatKeyColRouteMap(routeMatGroupMap, matGroupCommonRouteKeycolsMap, calcRouteMaterials);
            Set<String> matRouteKeycol = new HashSet<>(10);
            for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
                DynamicObject value = route.getValue();
                if ("B".equals(value.getString("processtype"))
                        || "C".equals(value.getString("processtype"))) {
                    continue;
                }
                // The keycol is built through CalcKeyHelper from the route's material master id
                // and auxiliary property. The resulting key is recorded both as a specific keycol
                // and as the route key's target.
                Map<String, Object> keycolMap = new HashMap<>(16);
                keycolMap.put("material", value.get("material.masterid"));
                keycolMap.put("auxproperty", value.get("auxproperty.id"));
                String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();
                matRouteKeycol.add(keycol);
                materialKeycolRouteMap.put(keycol, value.getLong("id") + "@" + value.get("material.masterid") + "@" + value.get("auxproperty.id"));
            }
            // Same exclusion as in calcRouteForSetting. Specific keycols leave both the material
            // set and every group set, then the remaining group keycols leave the material set.
            calcRouteMaterials.removeAll(matRouteKeycol);
            for (Map.Entry<Long, Set<String>> entry : matGroupCommonRouteKeycolsMap.entrySet()) {
                Set<String> value = entry.getValue();
                value.removeAll(matRouteKeycol);
                calcRouteMaterials.removeAll(value);
            }
            // 剔除掉物料指定及工艺路线的，算通用工艺路线
            matGroupCommonRouteKeycolsMap.put(commonRoute, calcRouteMaterials);

            DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(calcRouteMaterials);
            while (bomMatDataSetByKeyCol.hasNext()) {
                Row row = bomMatDataSetByKeyCol.next();
                if (row == null) {
                    continue;
                }
                materialKeycolRouteMap.put(row.getString("keycol"), commonRoute + "@" + row.getString("material") + "@" + row.getString("auxproperty"));
            }
            bomMatDataSetByKeyCol.close();
            for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
                DynamicObject processRoute = route.getValue();
                if (processRoute == null) {
                    continue;
                }
                // Here processtype C marks the common route, in place of routertype in the setting
                // path.
                if ("C".equals(processRoute.getString("processtype"))) {
                    if (commonProcessRouteId == 0) {
                        commonProcessRouteId = processRoute.getLong("id");
                    } else {
                        write2Log(ResManager.loadKDString("存在多个通用工艺路线", "ProcessRouteCost_1", "macc-cad-algox"));
                    }
                }
                CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
                costProcessRoute.setIncludePrepareTime(includePrepareTime);
                calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, matGroupCommonRouteKeycolsMap);
            }

            if (commonProcessRouteId == 0) {
                write2Log(ResManager.loadKDString("没有通用工艺路线", "ProcessRouteCost_2", "macc-cad-algox"));
            }
            matGroupCommonRouteKeycolsMap.clear();
        }
    }

    /**
     * Resolves material-group routes to concrete materials. It finds manufacturing info rows with
     * status C and enable 1 whose control entry points at one of the groups, keeps materials whose
     * material-only keycol is in calcRouteMaterials, and maps each to its group's route with
     * auxiliary property 0.
     */
    private void setMatKeyColRouteMap(Map<Object, Long> routeMatGroupMap, Map<Long, Set<String>> matGroupCommonRouteKeycolsMap, Set<String> calcRouteMaterials) {
        if (CadEmptyUtils.isEmpty(routeMatGroupMap)) {
            return;
        }
        // 物料组:物料keycol:物料id
        Map<Long, Map<String, Long>> groupIdMats = new HashMap<>(16);
        QFilter mftFilter = new QFilter("mftcontrolentry.materialcontrol.id", "in", routeMatGroupMap.values());
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        // materialcontrol is the alias under which the control entry's group id is read, so it can
        // be used for grouping below.
        DynamicObjectCollection materialMftInfos = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid,materialattr," +
                "mftcontrolentry.materialcontrol materialcontrol", new QFilter[]{mftFilter, status, enable});
        for (DynamicObject materialMftInfo : materialMftInfos) {
            long material = materialMftInfo.getLong("masterid");
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", material);
            // The keycol is built from the material alone. Rows whose keycol is not among the
            // materials to cost are dropped.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();
            if (!calcRouteMaterials.contains(keycol)) {
                continue;
            }
            // groupIdMats maps a group id to keycol, and keycol to material id.
            groupIdMats.computeIfAbsent(materialMftInfo.getLong("materialcontrol"), p -> new HashMap<>()).put(keycol, material);
        }
        for (Map.Entry<Object, Long> entry : routeMatGroupMap.entrySet()) {
            Object key = entry.getKey();
            Long value = entry.getValue();
            Map<String, Long> matInfos = groupIdMats.get(value);
            // A group with no matching materials gets neither keycol mappings nor an entry in
            // matGroupCommonRouteKeycolsMap.
            if (CadEmptyUtils.isEmpty(matInfos)) {
                logger.info("routeMatGroupMap的key：{}，value：{}，物料组id集合：{}，该物料组工艺路线处理结束。", key, value, matInfos);
                continue;
            }
            for (Map.Entry<String, Long> matInfo : matInfos.entrySet()) {
                String keycol = matInfo.getKey();
                Long material = matInfo.getValue();
                Long auxpty = 0L;
                // An existing mapping wins. So when two routes share a group, e.g. routes 11 and
                // 12 both on group 5, keycol k1 stays with whichever route the HashMap yields
                // first.
                if (materialKeycolRouteMap.containsKey(keycol)) {
                    continue;
                }
                materialKeycolRouteMap.put(keycol, Long.parseLong(key.toString()) + "@" + material + "@" + auxpty);
            }
            // The stored set is the keySet view of the inner map. Routes sharing a group therefore
            // share one set object, and the removeAll calls in calcRouteForRule also remove
            // entries from that inner map.
            matGroupCommonRouteKeycolsMap.put(Long.parseLong(key.toString()), matInfos.keySet());
        }
    }

    /**
     * Builds the route object through the helper, passing the configured keycol map, and registers
     * the route's own keycol as routeId@material@auxpty. Every costing path calls this, so each
     * costed route resolves its own keycol and overwrites any earlier mapping for it.
     */
    public CostProcessRouteDyo getCostProcessRoute(DynamicObject processRoute) {
        CostProcessRouteDyo costProcessRoute = BomRuleSettingStdCalcHelper.getCostProcessRoute(processRoute, standCostCalcParam.getConfigBomKeycolRouteMap());
        materialKeycolRouteMap.put(costProcessRoute.getKeycol(), costProcessRoute.getId() + "@" + costProcessRoute.getMaterial() + "@" + costProcessRoute.getAuxpty());
        return costProcessRoute;
    }

    /**
     * 计算工艺路线的成本
     *
     * @param costProcessRoute
     * @param resourceIdAndObjMap
     * @param matGroupCommonRouteKeycolsMap 物料组维度的通用工艺路线
     */
    public void calcProcessRouteCost(CostProcessRouteDyo costProcessRoute, Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap,
                                     Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap,
                                     Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap, Map<Long, Set<String>> matGroupCommonRouteKeycolsMap) {
        // Cost lines of all operations of this route go into listCost and are saved together at
        // the end. An empty list saves nothing, since partitioning it yields no batch.
        List<CalculationNodeSubElement> listCost = new ArrayList<>();
        List<CostProcessRouteDyo.processEntryRow> processEntryRows = costProcessRoute.getProcessEntryRows();
        logger.info("工艺路线id：{}，工序个数：{}", costProcessRoute.getId(), processEntryRows.size());
        if (CadEmptyUtils.isEmpty(processEntryRows)) {
            return;
        }
        // manuOrg selects the cost type for outsourced operations, while calcOperation uses each
        // operation's production org.
        Long manuOrg = costProcessRoute.getManuOrg();
        Long materialId = costProcessRoute.getMaterial();
        Long auxptyId = costProcessRoute.getAuxpty();
        Long id = costProcessRoute.getId();
        Long processRouteId = costProcessRoute.getProcessRouteId();
        for (CostProcessRouteDyo.processEntryRow processEntryRow1 : processEntryRows) {
            // Operations of machining type 1004 add no cost lines.
            if ("1004".equals(processEntryRow1.getMachiningType())) {
                logger.info("工艺路线id：{}，工序号：{}，工序加工类型为不限制，不参与计算。", id, processEntryRow1.getOperationNo());
                continue;
            }
            String parent = processEntryRow1.getParent();
            String operationNo = processEntryRow1.getOperationNo();
            // Outsourcing is looked up by routeId@processSeq@operationNo; a missing entry counts
            // as in-house.
            Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(id + "@" + parent + "@" + operationNo);
            if (isOutSource != null && isOutSource) {
                calcOutSourceOperation(id, processRouteId, manuOrg, materialId, auxptyId, processEntryRow1, outResourceAndObjMap, resourceRateIdAndAttachCostMap, listCost);
            } else {
                List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = processEntryRow1.getActEntryRows();
                // Activity times are summed per activity@resource before costing, so
                // calActitityCost reads one total per pair.
                Map<String, BigDecimal> activityTimeMap = calcOperationTime(actEntryRows, costProcessRoute.getIncludePrepareTime());
                write2Log(String.format(ResManager.loadKDString("活动工时信息：%s", "ProcessRouteCost_21", "macc-cad-algox"), activityTimeMap));
                calcOperation(id, materialId, auxptyId, processEntryRow1, resourceIdAndObjMap, resourceRateIdAndAttachCostMap, activityTimeMap, costProcessRoute.getIncludePrepareTime(), listCost);
            }
        }
        // 保存工艺路线计算记录
        saveProcessRouteCosts(costProcessRoute.getId(), listCost);
        write2Log(String.format(ResManager.loadKDString("计算工艺路线[%s]", "ProcessRouteCost_22", "macc-cad-algox"), costProcessRoute.getId()));

    }

    /**
     * Costs one in-house operation. It picks activities by stage, takes the cost type from the
     * operation's production org, and merges any linked cost type's price and attach maps. For
     * each activity@resource it then finds the price record and adds a main line by calcbasis,
     * plus attached-cost lines.
     */
    private void calcOperation(Long id, Long materialId, Long auxptyId, CostProcessRouteDyo.processEntryRow processEntryRow1,
                               Map<Long, Map<String, DynamicObject>> costTypeResourceIdAndObjMap, Map<Long, Map<Long, List<DynamicObject>>> costTypeResourceRateIdAndAttachCostMap, Map<String, BigDecimal> activityTimeMap, Boolean includePrepareTime, List<CalculationNodeSubElement> listCost) {
        // 基本批量
        BigDecimal batchQty = processEntryRow1.getBaseBatchQty();
        // 工作中心
        Long workCenterId = processEntryRow1.getWorkCenterId();
        // 生产组织
        Long productionOrg = processEntryRow1.getProductionOrg();
        // Keyed by activity@resource. When several rows share a key, the last qualifying row is
        // kept and supplies the stage for its lines.
        Map<String, CostProcessRouteDyo.processEntryRow.ActEntryRow> activityMap = new HashMap<>(16);
        List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = processEntryRow1.getActEntryRows();
        for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
            // 不考虑准备时间时，只纳入阶段为C的活动。
            if (includePrepareTime || "C".equals(actEntryRow.getProcessStage())) {
                activityMap.put(actEntryRow.getActivity() + "@" + actEntryRow.getActResource(), actEntryRow);
            }
        }

        // No qualifying activity, for example only non-C stages with prepare time off, means no
        // lines for this operation.
        if (CadEmptyUtils.isEmpty(activityMap)) {
            return;
        }
        // 当前计算成本类型
        Long costType = standCostCalcParam.getProOrgCostTypeMap().get(productionOrg);
        logger.info("工艺路线id：{}，工序：{}，成本类型id：{}", id, processEntryRow1.getOperationNo(), costType);
        if (CadEmptyUtils.isEmpty(costType)) {
            logger.info("计算工艺路线-当前生产组织{}没有找到对应的成本类型，结束计算。", productionOrg);
            return;
        }
        Map<String, DynamicObject> resourceIdAndObjMap = costTypeResourceIdAndObjMap.get(costType);
        Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(costType);
        Map<Long, Long> mnHsCostTypeMap = standCostCalcParam.getMnHsCostTypeMap();
        //主表、从表
        if (mnHsCostTypeMap.containsKey(costType)) {
            Map<String, DynamicObject> subResourceIdAndObjMap = costTypeResourceIdAndObjMap.get(mnHsCostTypeMap.get(costType));
            if (resourceIdAndObjMap == null) {
                resourceIdAndObjMap = subResourceIdAndObjMap;
            } else if (subResourceIdAndObjMap != null) {
                resourceIdAndObjMap.putAll(subResourceIdAndObjMap);
            }

            Map<Long, List<DynamicObject>> subResourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(mnHsCostTypeMap.get(costType));
            if (resourceRateIdAndAttachCostMap == null) {
                resourceRateIdAndAttachCostMap = subResourceRateIdAndAttachCostMap;
            } else if (subResourceRateIdAndAttachCostMap != null) {
                resourceRateIdAndAttachCostMap.putAll(subResourceRateIdAndAttachCostMap);
            }
        }

        for (Map.Entry<String, CostProcessRouteDyo.processEntryRow.ActEntryRow> activity : activityMap.entrySet()) {
            CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = activity.getValue();
            long resourceId = actEntryRow.getActResource();
            String processStage = actEntryRow.getProcessStage();
            // Looks up the price record for this work center first, then the one stored without a
            // work center.
            DynamicObject resourcePriceObj = findResourcePrice(workCenterId, resourceId, resourceIdAndObjMap);
            write2Log(String.format(ResManager.loadKDString("当前计算资源获取的价目表数据：%s", "ProcessRouteCost_7", "macc-cad-algox"), resourcePriceObj));
            // With a price record, a main line is added for calcbasis 001, 002 or 003. Attached
            // costs are then added for any calcbasis, even one that matched none of these.
            if (resourcePriceObj != null) {
                BigDecimal resourceQty = BigDecimal.ZERO;
                write2Log(String.format(ResManager.loadKDString("当前计算资源获取的计算依据：%s。", "ProcessRouteCost_8", "macc-cad-algox"), resourcePriceObj.getString("calcbasis")));
                // 资源工时
                if ("001".equals(resourcePriceObj.getString("calcbasis").trim())) {
                    resourceQty = resourcePriceObj.getBigDecimal("qty");
                    write2Log(String.format(ResManager.loadKDString("依据为“资源工时”时，资源“%1$s”资源标准费用价目表的单价：%2$s", "ProcessRouteCost_23", "macc-cad-algox"), resourceId, resourceQty));
                    calActitityCost(resourcePriceObj, activityTimeMap, resourceQty, resourcePriceObj.getLong("element.id"), resourcePriceObj.getLong("subelement.id"), listCost, processEntryRow1, actEntryRow, "1", workCenterId, materialId, auxptyId);
                } else if ("002".equals(resourcePriceObj.getString("calcbasis").trim())) {
                    resourceQty = resourcePriceObj.getBigDecimal("amount");
                    CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                    subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                    subElement.setResourceType("1");
                    subElement.setElement(resourcePriceObj.getLong("element.id"));
                    subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
                    subElement.setQty(BigDecimal.ONE);
                    subElement.setPrice(resourceQty);
                    subElement.setCost(resourceQty);
                    subElement.setProcessStage(processStage);
                    subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                    setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow1);
                    listCost.add(subElement);
                } else if ("003".equals(resourcePriceObj.getString("calcbasis").trim())) {
                    resourceQty = resourcePriceObj.getBigDecimal("amount");
                    CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                    subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                    subElement.setResourceType("1");
                    subElement.setElement(resourcePriceObj.getLong("element.id"));
                    subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
                    subElement.setQty(BigDecimal.ONE);
                    // 基本批量为0的不处理。
                    resourceQty = NumberUtils.divide(resourceQty, batchQty, standCostCalcParam.getBizLogger(), String.format(ResManager.loadKDString("工序“%s”基本批量为0。", "ProcessRouteCost_10", "macc-cad-algox"), processEntryRow1.getOperation()), standCostCalcParam.getPriceprecision());
                    subElement.setPrice(resourceQty);
                    subElement.setCost(resourceQty);
                    subElement.setProcessStage(processStage);
                    subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                    setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow1);
                    listCost.add(subElement);
                }
                //计算资源的附加成本
                calcAttachCost(resourcePriceObj, resourceRateIdAndAttachCostMap, activityTimeMap, listCost, processEntryRow1, actEntryRow, "1", workCenterId, materialId, auxptyId);
            } else {
                write2Log(String.format(ResManager.loadKDString("资源%s没有资源标准费用价目表。", "ProcessRouteCost_11", "macc-cad-algox"), resourceId));
            }

        }


    }

    /**
     * Costs an outsourced operation from the outsourced price records keyed
     * routeId@processSeq@operationNo. Each record gives one line of resource type 2 with its
     * amount. Each of its attached cost rows adds one more line with its attaamt. All these lines
     * have quantity 1 and no activity or process stage.
     */
    private void calcOutSourceOperation(Long id, Long processRouteId, Long manuOrg, Long materialId, Long auxptyId, CostProcessRouteDyo.processEntryRow processEntryRow1,
                                        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap,
                                        Map<Long, Map<Long, List<DynamicObject>>> costTypeResourceRateIdAndAttachCostMap, List<CalculationNodeSubElement> listCost) {

        String outSourceKey = id + "@" + processEntryRow1.getParent() + "@" + processEntryRow1.getOperationNo();
        // Rows flagged isManftechRowForRoute are looked up under processRouteId instead of the
        // cost route id.
        if (processEntryRow1.isManftechRowForRoute()) {
            outSourceKey = processRouteId + "@" + processEntryRow1.getParent() + "@" + processEntryRow1.getOperationNo();
        }
        // The cost type comes from the route's manufacturing org, not the operation's production
        // org.
        Long costType = standCostCalcParam.getProOrgCostTypeMap().get(manuOrg);
        if (CadEmptyUtils.isEmpty(costType)) {
            logger.info("计算工艺路线外协资源-当前生产组织{}没有找到对应的成本类型，结束计算。", manuOrg);
            return;
        }
        logger.info("工艺路线id：{}，工序：{}，成本类型id：{}", id, processEntryRow1.getOperationNo(), costType);
        Map<String, List<DynamicObject>> resourceKeyAndObjMap = outResourceAndObjMap.get(costType);
        Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(costType);
        //判断成本类型是否主表
        Map<Long, Long> mnHsCostTypeMap = standCostCalcParam.getMnHsCostTypeMap();
        // Same linked-cost-type merge as in calcOperation, with the same lasting effect on the
        // shared maps.
        if (mnHsCostTypeMap.containsKey(costType)) {
            Map<String, List<DynamicObject>> subResourceIdAndObjMap = outResourceAndObjMap.get(mnHsCostTypeMap.get(costType));
            if (resourceKeyAndObjMap == null) {
                resourceKeyAndObjMap = subResourceIdAndObjMap;
            } else if (subResourceIdAndObjMap != null) {
                resourceKeyAndObjMap.putAll(subResourceIdAndObjMap);
            }

            Map<Long, List<DynamicObject>> subResourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(mnHsCostTypeMap.get(costType));
            if (resourceRateIdAndAttachCostMap == null) {
                resourceRateIdAndAttachCostMap = subResourceRateIdAndAttachCostMap;
            } else if (subResourceRateIdAndAttachCostMap != null) {
                resourceRateIdAndAttachCostMap.putAll(subResourceRateIdAndAttachCostMap);
            }
        }


        // With no outsourced records for this cost type or key, the operation adds no lines.
        if (!CadEmptyUtils.isEmpty(resourceKeyAndObjMap)) {
            List<DynamicObject> dynamicObjects = resourceKeyAndObjMap.get(outSourceKey);
            if (!CadEmptyUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject resourcePriceObj : dynamicObjects) {
                    CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                    subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                    subElement.setResourceType("2");
                    subElement.setElement(resourcePriceObj.getLong("element.id"));
                    subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
                    subElement.setQty(BigDecimal.ONE);
                    subElement.setPrice(resourcePriceObj.getBigDecimal("amount"));
                    subElement.setCost(resourcePriceObj.getBigDecimal("amount"));
                    subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                    setResourceInfo(subElement, processEntryRow1.getWorkCenterId(), materialId, auxptyId, processEntryRow1);
                    listCost.add(subElement);

                    //外协附加交货费用，不需要根据活动计算
                    //计算外协费用项目的附加成本
                    long recId = resourcePriceObj.getLong("id");
                    // Attached rows are found by price record id; each row read in
                    // getResourceRateIdAndAttachCostMap carries one attach entry's element,
                    // sub-element and amount.
                    List<DynamicObject> attachList = resourceRateIdAndAttachCostMap == null ? null : resourceRateIdAndAttachCostMap.get(recId);
                    if (attachList != null && !CadEmptyUtils.isEmpty(attachList)) {
                        for (DynamicObject obj : attachList) {
                            long subElementId = obj.getLong("entryentity.attasubelement.id");
                            long elementId = obj.getLong("entryentity.attaelement.id");
                            BigDecimal value = obj.getBigDecimal("entryentity.attaamt");
                            CalculationNodeSubElement attSubElement = new CalculationNodeSubElement();
                            attSubElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                            attSubElement.setResourceType("2");
                            attSubElement.setElement(elementId);
                            attSubElement.setSubElement(subElementId);
                            attSubElement.setQty(BigDecimal.ONE);
                            attSubElement.setPrice(value);
                            attSubElement.setCost(value);
                            attSubElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                            setResourceInfo(attSubElement, processEntryRow1.getWorkCenterId(), materialId, auxptyId, processEntryRow1);
                            listCost.add(attSubElement);
                            write2Log(String.format(ResManager.loadKDString("按物料计算活动成本因子—>成本要素：%1$s成本子要素：%2$s单价：%3$s数量：%4$s", "ProcessRouteCost_34", "macc-cad-algox"), elementId, subElementId, value, 1));
                        }
                    }
                }
            }
        }

    }

    /**
     * Copies the route's material, auxiliary property and work center, plus the operation's
     * details, onto a line, so saveProcessRouteCosts can store them with it.
     */
    private void setResourceInfo(CalculationNodeSubElement subElement, Long workCenterId, Long materialId, Long auxptyId, CostProcessRouteDyo.processEntryRow
            processEntryRow1) {
        subElement.setResMaterialId(materialId);
        subElement.setResMaterialAuxptyId(auxptyId);
        subElement.setResWorkCenterId(workCenterId);
        subElement.setOperationId(processEntryRow1.getOperation());
        subElement.setOperationDesc(processEntryRow1.getOperationDesc());
        subElement.setProcessSeq(processEntryRow1.getParent());
        subElement.setOperationNo(processEntryRow1.getOperationNo());
        subElement.setProcessEntryId(processEntryRow1.getProcessEntryId());
        subElement.setWorkStationId(processEntryRow1.getWorkStationId());
    }

    /**
     * 过滤出来活动和活动资源是唯一的行。
     */
    private Map<String, DynamicObject> getUnRepeatedActivities(DynamicObject processEntryObj) {
        DynamicObjectCollection actEntryEntity = processEntryObj.getDynamicObjectCollection("actentryentity");
        if (CadEmptyUtils.isEmpty(actEntryEntity)) {
            return new HashMap<>(16);
        }
        Map<String, DynamicObject> activityMap = actEntryEntity.stream().collect(Collectors.toMap(item -> item.getLong("activity.id") + "@" + item.getLong("actresource.id"), item -> item, (v1, v2) -> v1));
        return activityMap;
    }

    /**
     * Turns each attached cost row of the price record into lines through calActitityCost. The
     * attach row's calcbasis decides the value: attaqty, attaamt divided by the base batch, or
     * plain attaamt. calActitityCost then branches on the price record's calcbasis to multiply
     * that value by time or use it once.
     */
    private void calcAttachCost(DynamicObject resourcePriceObj, Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap, Map<String, BigDecimal> activityTimeMap,
                                List<CalculationNodeSubElement> listCost, CostProcessRouteDyo.processEntryRow processEntryRow1,
                                CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow, String resourceType, Long workCenterId, Long materialId, Long auxptyId) {
        long recId = resourcePriceObj.getLong("id");
        // 附加成本
        List<DynamicObject> attachList = resourceRateIdAndAttachCostMap == null ? null : resourceRateIdAndAttachCostMap.get(recId);
        // No attach map for the cost type, or no rows for this record, adds nothing.
        if (attachList == null || attachList.isEmpty()) {
            return;
        }
        for (DynamicObject obj : attachList) {
            long subElementId = obj.getLong("entryentity.attasubelement.id");
            long elementId = obj.getLong("entryentity.attaelement.id");
            BigDecimal value = BigDecimal.ZERO;
            // For calcbasis 001, attaqty is the rate that calActitityCost multiplies by the
            // activity time when the price record is also 001.
            if ("001".equals(obj.getString("calcbasis").trim())) {
                value = obj.getBigDecimal("entryentity.attaqty");
            } else if ("003".equals(obj.getString("calcbasis").trim())) {
                BigDecimal batchQty = processEntryRow1.getBaseBatchQty();
                value = obj.getBigDecimal("entryentity.attaamt");
                // 基本批量为0的不处理。
                value = NumberUtils.divide(value, batchQty, standCostCalcParam.getBizLogger(), String.format(ResManager.loadKDString("工序“%s”基本批量为0。", "ProcessRouteCost_10", "macc-cad-algox"), processEntryRow1.getOperation()), standCostCalcParam.getPriceprecision());
            } else {
                // 附加项目的计算依据只有工时和物料，否则默认为按批次的。
                value = obj.getBigDecimal("entryentity.attaamt");
            }
            calActitityCost(resourcePriceObj, activityTimeMap, value, elementId, subElementId, listCost, processEntryRow1, actEntryRow, resourceType, workCenterId, materialId, auxptyId);
        }
    }

    /**
     * 获得活动成本和活动成本。
     *
     * @param resourcePriceObj
     * @param activityTimeMap
     * @param resourceQty
     * @param elementId
     * @param subElementId
     * @param listCost
     */
    private void calActitityCost(DynamicObject resourcePriceObj, Map<String, BigDecimal> activityTimeMap, BigDecimal resourceQty,
                                 long elementId, long subElementId, List<CalculationNodeSubElement> listCost, CostProcessRouteDyo.processEntryRow processEntryRow1,
                                 CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow, String resourceType, Long workCenterId, Long materialId, Long auxptyId) {
        String processStage = actEntryRow.getProcessStage();
        // Resource-hour pricing: the rate is converted to the same time unit that
        // calcOperationTime converts base quantities into, then multiplied by the summed time of
        // the matching activity@resource.
        if ("001".equals(resourcePriceObj.getString("calcbasis").trim())) {
            long resourceId = actEntryRow.getActResource();
            long activityId = actEntryRow.getActivity();
            //按资源工时计算活动
            // 将资源标准费用价目表的转换成本单位的单价转换成本分钟的单价
            BigDecimal minuteValue = TimeConverter.convertPriceByConversionFactor(resourcePriceObj.getLong("resourceunit.id"), 9L, resourceQty);
            write2Log(String.format(ResManager.loadKDString("资源标准费用价目表的转换成本单位分钟的单价：%s", "ProcessRouteCost_12", "macc-cad-algox"), minuteValue));
            // Only the entry for this row's activity and resource matches, and keys are unique, so
            // at most one line is added per call.
            for (Map.Entry<String, BigDecimal> activityTime : activityTimeMap.entrySet()) {
                if (CadEmptyUtils.isEmpty(activityTime.getKey())) {
                    continue;
                }
                String[] activityIdAndResourceId = activityTime.getKey().split("@");
                if (activityIdAndResourceId.length >= 2) {
                    // Key parts are activity first, then resource, as built in calcOperationTime.
                    long resourceIdInMap = Long.parseLong(activityIdAndResourceId[1]);
                    long activityIdInMap = Long.parseLong(activityIdAndResourceId[0]);
                    if (resourceIdInMap == resourceId && activityIdInMap == activityId) {
                        BigDecimal totalTime = activityTime.getValue();
                        // Worked example: 90 time units at 0.5 per unit give 45, rounded half up
                        // to the price precision.
                        BigDecimal resourceCost = totalTime.multiply(minuteValue).setScale(standCostCalcParam.getPriceprecision(), BigDecimal.ROUND_HALF_UP);
                        CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                        subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                        subElement.setResourceType(resourceType);
                        subElement.setElement(elementId);
                        subElement.setSubElement(subElementId);
                        subElement.setQty(totalTime);
                        subElement.setPrice(minuteValue);
                        subElement.setCost(resourceCost);
                        subElement.setActivityId(Long.parseLong(activityIdAndResourceId[0]));
                        subElement.setProcessStage(processStage);
                        subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                        setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow1);
                        listCost.add(subElement);
                        write2Log(String.format(ResManager.loadKDString("计算活动成本因子—>活动：%1$s成本要素：%2$s成本子要素：%3$s单价：%4$s数量：%5$s", "ProcessRouteCost_24", "macc-cad-algox"),
                                activityTime.getKey(), elementId, subElementId, minuteValue, totalTime));
                    }
                }
            }
        } else {
            // For other bases, one line with quantity 1 carries the given value as both price and
            // cost.
            CalculationNodeSubElement subElement = new CalculationNodeSubElement();
            subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
            subElement.setResourceType(resourceType);
            subElement.setElement(elementId);
            subElement.setSubElement(subElementId);
            subElement.setQty(BigDecimal.ONE);
            subElement.setPrice(resourceQty);
            subElement.setCost(resourceQty);
            subElement.setProcessStage(processStage);
            subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
            setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow1);
            listCost.add(subElement);
            write2Log(String.format(ResManager.loadKDString("按批次或物料计算活动成本因子—>成本要素：%1$s成本子要素：%2$s单价：%3$s数量：%4$s", "ProcessRouteCost_25", "macc-cad-algox"), elementId, subElementId, resourceQty, 1));
        }
    }

    /**
     * 计算工时
     *
     * @param actEntryRows
     * @return
     */
    private Map<String, BigDecimal> calcOperationTime(List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows, boolean includePrepareTime) {
        // Sums converted base quantities per activity@resource. Stage C rows always count; other
        // stages count only with prepare time, yet their key is still stored, with 0 if nothing
        // counted. E.g. rows of 30 (stage C) and 10 (other stage) for the same pair give 40 with
        // prepare time and 30 without.
        Map<String, BigDecimal> activityTimeMap = new HashMap<>(16);
        for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
            long activeId = actEntryRow.getActivity();
            long actResourceId = actEntryRow.getActResource();
            String key = activeId + "@" + actResourceId;
            BigDecimal ts;
            if (activityTimeMap.containsKey(key)) {
                ts = activityTimeMap.get(key);
            } else {
                ts = BigDecimal.ZERO;
            }
            // 转换成本分钟。
            BigDecimal minuteQty = TimeConverter.convertHourByConversionFactor(actEntryRow.getActivityUnit(), 9L, actEntryRow.getBaseQty());
            // Rows are still converted before the stage check, so a row that is excluded costs a
            // conversion but adds nothing.
            if ("C".equals(actEntryRow.getProcessStage())) {
                ts = ts.add(minuteQty);
            } else if (includePrepareTime) {
                //其他阶段且准备时间勾选了计算
                ts = ts.add(minuteQty);
            }
            activityTimeMap.put(key, ts);
        }
        write2Log(String.format(ResManager.loadKDString("活动工时数据个数：%s", "ProcessRouteCost_15", "macc-cad-algox"), activityTimeMap.size()));
        return activityTimeMap;
    }


    /**
     * 获取价格计算维度成本法维度下的工艺路线
     */
    public DynamicObject[] getProcessRoute(Long costTypeId, Set<Object> routerIds) {
        // 工艺路线 成本类型id
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        // Filters route settings by cost type, the given router ids, status C and enable 1,
        // loading only the material entry, router, prepare-time and type fields used by
        // calcRouteForSetting.
        filter.and("router", "in", routerIds);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObject[] processRoute = BusinessDataServiceHelper.load("cad_routersetting", "materialentry.keycol,materialentry.material,materialentry.auxpty,router.id,considerpreparetime,routertype", new QFilter[]{filter}, null);
        write2Log(String.format(ResManager.loadKDString("获取工艺路线%s个。", "ProcessRouteCost_26", "macc-cad-algox"), processRoute.length));
        return processRoute;
    }

    /**
     * Uses the key format of getResourceAndObjMap, where a record without a work center is stored
     * under 0. It returns null on an empty map or when both keys miss; e.g. work center 5 and
     * resource 9 try 1@5@9, then 1@0@9.
     */
    private DynamicObject findResourcePrice(Long workCenterId, Long resourceId, Map<String, DynamicObject> resourceIdAndObjMap) {
        DynamicObject resourceObj = null;
        if (CadEmptyUtils.isEmpty(resourceIdAndObjMap)) {
            return resourceObj;
        }
        resourceObj = resourceIdAndObjMap.get("1@" + workCenterId + "@" + resourceId);
        if (resourceObj == null) {
            resourceObj = resourceIdAndObjMap.get("1@" + 0 + "@" + resourceId);
        }
        return resourceObj;
    }

    /**
     * 从工艺路线的工序里面找到该工序资源对应的附加成本
     */
    private List<DynamicObject> findAttachCostListByResource(long recId, Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap) {
        //附加成本
        List<DynamicObject> attachCostList = resourceRateIdAndAttachCostMap.get(recId);
        // Returns the stored list, or a new empty list when none is stored, so a caller with a
        // non-null map always gets a list.
        if (!CadEmptyUtils.isEmpty(attachCostList)) {
            return attachCostList;
        }
        return new ArrayList<>(10);
    }

    /**
     * 查询自制及外协资源价目表的附加费用项目
     *
     * @return
     */
    public Map<Long, Map<Long, List<DynamicObject>>> getResourceRateIdAndAttachCostMap() {
        // Loads in-house (cad_resourcerate) and outsourced (cad_resourceout) price records with
        // billstatus C that have an attached element and a sub-element type in
        // resourceAndOutSourcingProcess, grouped by cost type and then by price record id.
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getInSourceObjIds());
        QFilter outFilter = new QFilter("id", "in", standCostCalcParam.getOutSourceObjIds());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter typeFilter = new QFilter("subelement.type", "in", resourceAndOutSourcingProcess);
        QFilter attFilter = new QFilter("entryentity.attaelement.id", "is not null", null);
        // Each returned row carries one attach entry's fields, so a record with several attach
        // entries yields one row per entry under its id.
        DynamicObjectCollection priceList = QueryServiceHelper.query("cad_resourcerate", "id,costtype,resource.id,calcbasis,entryentity.attaelement.id,entryentity.attasubelement.id,entryentity.attaamt,entryentity.attaqty",
                new QFilter[]{filter, statusFilter, typeFilter, attFilter});
        DynamicObjectCollection outPriceList = QueryServiceHelper.query("cad_resourceout", "id,costtype,resource.id,calcbasis,entryentity.attaelement.id,entryentity.attasubelement.id,entryentity.attaamt,entryentity.attaqty",
                new QFilter[]{outFilter, statusFilter, typeFilter, attFilter});
        logger.info("自制资源-价目表id：{}，附加制造费用{}个。", standCostCalcParam.getInSourceObjIds(), priceList.size());
        logger.info("外协资源-价目表id：{}，附加制造费用{}个。", standCostCalcParam.getOutSourceObjIds(), outPriceList.size());
        // Merging both lists lets a single map serve in-house and outsourced records alike.
        priceList.addAll(outPriceList);
        for (DynamicObject resourcePriceObj : priceList) {
            Long id = resourcePriceObj.getLong("id");
            Map<Long, List<DynamicObject>> costTypeAttrResourceMap = resourceRateIdAndAttachCostMap.computeIfAbsent(resourcePriceObj.getLong("costtype"), p -> new HashMap<>());
            costTypeAttrResourceMap.computeIfAbsent(id, p -> new ArrayList<>()).add(resourcePriceObj);
        }
        write2Log(String.format(ResManager.loadKDString("附加制造费用%s个", "ProcessRouteCost_27", "macc-cad-algox"), priceList.size()));
        return resourceRateIdAndAttachCostMap;
    }

    /**
     * 自制资源（自制资源-计算维度）对应的标准费用项目
     */
    public Map<Long, Map<String, DynamicObject>> getResourceAndObjMap() {
        // key 自制资源、工作中心
        Map<Long, Map<String, DynamicObject>> resourceAndObjMap = new HashMap<>(16);
        // Indexes in-house price records by cost type and by 1@workCenter@resource, with 0 for a
        // missing work center. For each kept record it also stores, under the same key in
        // standCostCalcParam, the price record id and a price rule. The rule is the constant
        // SELFRES_STDCOST_ID unless the cost type is a key of mnHsCostTypeMap, in which case the
        // record's own pricerule is used.
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getInSourceObjIds());
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getInResourceObjs(filter.toArray());
        for (DynamicObject resourcePriceObj : resourceObjs) {
            Long workCenterId = resourcePriceObj.get("workcenter.id") == null ? 0L : resourcePriceObj.getLong("workcenter.id");
            Long resourceId = resourcePriceObj.getLong("resource.id");
            Long costtype = resourcePriceObj.getLong("costtype");
            String key = "1@" + workCenterId + "@" + resourceId;
            Map<String, DynamicObject> map = resourceAndObjMap.computeIfAbsent(costtype, p -> new HashMap<>());
            // The first record for a key wins; later duplicates are skipped entirely, including
            // their price-rule and id entries.
            if (map.containsKey(key)) {
                continue;
            }
            map.put(key, resourcePriceObj);
            if (!standCostCalcParam.getMnHsCostTypeMap().containsKey(costtype)) {
                standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, PriceRuleConstants.SELFRES_STDCOST_ID);
            } else {
                standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, resourcePriceObj.getLong("pricerule"));
            }
            standCostCalcParam.getResourcePriceIdMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, resourcePriceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("自制资源标准费用价目表数据个数：%s", "ProcessRouteCost_31", "macc-cad-algox"), resourceObjs.size()));
        return resourceAndObjMap;
    }

    /**
     * 外协资源对应的标准费用项目
     */
    public Map<Long, Map<String, List<DynamicObject>>> getOutResourceAndObjMap() {
        // key 工艺路线，工序号
        Map<Long, Map<String, List<DynamicObject>>> resourceAndObjMap = new HashMap<>(16);
        // Groups outsourced price records by cost type and routeId@processSeq@operationNo, keeping
        // every record; a missing route becomes 0.
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getOutSourceObjIds());
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getOutResourceObjs(filter.toArray());
        for (DynamicObject resourcePriceObj : resourceObjs) {
            Long routeId = resourcePriceObj.get("route.id") == null ? 0L : resourcePriceObj.getLong("route.id");
            String processSeq = resourcePriceObj.getString("processseq");
            String operationNo = resourcePriceObj.getString("operationno");
            Long resourceId = resourcePriceObj.getLong("resource.id");
            Long costtype = resourcePriceObj.getLong("costtype");
            // The rule and id maps use the longer key that adds a 2 prefix and the resource; a
            // later record with the same key replaces the earlier one there, while the grouped
            // list keeps both.
            String key = "2@" + routeId + "@" + processSeq + "@" + operationNo + "@" + resourceId;
            Map<String, List<DynamicObject>> map = resourceAndObjMap.computeIfAbsent(costtype, p -> new HashMap<>());
            map.computeIfAbsent(routeId + "@" + processSeq + "@" + operationNo, p -> new ArrayList<>()).add(resourcePriceObj);
            if (!standCostCalcParam.getMnHsCostTypeMap().containsKey(costtype)) {
                standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, PriceRuleConstants.OUTRES_STDCOST_ID);
            } else {
                standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, resourcePriceObj.getLong("pricerule"));
            }
            standCostCalcParam.getResourcePriceIdMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, resourcePriceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("外协资源标准费用价目表数据个数：%s", "ProcessRouteCost_32", "macc-cad-algox"), resourceObjs.size()));
        return resourceAndObjMap;
    }

    private void saveProcessRouteCosts(Long processRouteId, List<CalculationNodeSubElement> listCost) {
        // Saves lines in batches of at most 1000 records, with one save call per batch; e.g. 2500
        // lines produce saves of 1000, 1000 and 500.
        Lists.partition(listCost, 1000).forEach((list) -> {
            List<DynamicObject> processRouteCosts = new ArrayList<>(10);
            for (CalculationNodeSubElement subElement : list) {
                DynamicObject processRouteCost = BusinessDataServiceHelper.newDynamicObject("cad_calprocessroutecost");
                // Each record gets the run's costTypeId and task, status A, the current user and
                // the current time, together with the line's own fields; the cost type is not the
                // per-operation cost type used for pricing.
                processRouteCost.set("costtype", standCostCalcParam.getCostTypeId());
                processRouteCost.set("router", processRouteId);
                processRouteCost.set("resource", subElement.getResourceId());
                processRouteCost.set("resourcetype", subElement.getResourceType());
                processRouteCost.set("element", subElement.getElement());
                processRouteCost.set("subelement", subElement.getSubElement());
                processRouteCost.set("qty", subElement.getQty());
                processRouteCost.set("price", subElement.getPrice());
                processRouteCost.set("cost", subElement.getCost());
                processRouteCost.set("activity", subElement.getActivityId());
                processRouteCost.set("calcbasis", subElement.getCalcbasis());
                processRouteCost.set("billstatus", "A");
                processRouteCost.set("task", standCostCalcParam.getTaskId());
                processRouteCost.set("creator", RequestContext.get().getCurrUserId());
                processRouteCost.set("workcenter", subElement.getResWorkCenterId());
                processRouteCost.set("operation", subElement.getOperationId());
                processRouteCost.set("operationdesc", subElement.getOperationDesc());
                processRouteCost.set("material", subElement.getResMaterialId());
                processRouteCost.set("auxpty", subElement.getResMaterialAuxptyId());
                processRouteCost.set("createtime", new Date());
                processRouteCost.set("processstage", subElement.getProcessStage());
                processRouteCost.set("processSeq", subElement.getProcessSeq());
                processRouteCost.set("operationno", subElement.getOperationNo());
                processRouteCost.set("processentryid", subElement.getProcessEntryId());
                processRouteCost.set("workstation", subElement.getWorkStationId());
                processRouteCosts.add(processRouteCost);
            }
            SaveServiceHelper.save(processRouteCosts.toArray(new DynamicObject[0]));
        });
    }

    private void write2Log(String desc, Boolean... isWriteToDb) {
        // Writes to the business logger only when exactly one flag is passed, that flag is TRUE,
        // and a param with a logger is set; calls without the flag write nothing.
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("计算工艺路线的工费成本", "ProcessRouteCost_20", "macc-cad-algox"), desc);
        }
    }

    /**
     * Replaces the map read by findProcessRouteCost and findProcessRouteCostNew; none of the calc
     * methods of this class fill it.
     */
    public void setProcessRouteCost(Map<String, List<CalculationNodeSubElement>> processRouteCost) {
        this.processRouteCost = processRouteCost;
    }
}
