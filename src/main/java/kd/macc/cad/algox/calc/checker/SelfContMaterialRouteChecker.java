/*
 * Checks that each produce-flagged material in the configured BOM list resolves to a route or
 * formula. It collects the produce keycols and material ids, then picks the source entity from the
 * calculation flags. It gathers process entry ids from the parameter and queries type A and type B
 * route rows. Materials with no type A row matching their material and auxiliary property get a
 * second chance through type B rows, matched on their manufacturing-info material control group.
 * Materials still unmatched are reported once per keycol, optionally flag their top-level
 * products, and fail the check.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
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
 * 自制物料无有效的工艺路线检查
 */
public class SelfContMaterialRouteChecker extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        // Without the standard cost parameter the check returns at once and leaves the
        // single-check context untouched.
        if (context.getParams().get("standCostCalcParam") == null)
            return;
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams()
                .get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        // Holds the keycols of produce entries; they select the BOM material rows loaded at 103.
        Set<String> matKeycols = new HashSet<>(10);
        //配置生产BOM物料id
        Set<Long> proMaterialIds = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(configBomInfoList)) {
            for (ConfigBomInfo configBomInfo : configBomInfoList) {
                // Only produce entries are collected, so a list with no produce entries ends the
                // check at 58.
                if (configBomInfo.isProduce()) {
                    proMaterialIds.add(configBomInfo.getMaterial());
                    matKeycols.add(configBomInfo.getKeycol());
                }
            }
        }
        if (CadEmptyUtils.isEmpty(proMaterialIds)) {
            return;
        }
        // Source precedence is route-based calculation first, then track or default-config
        // calculation, then the route rule setting. For example, if route-based calculation is on
        // and the rule setting is a formula, the source is fmm_programe even when track
        // calculation is also on.
        String srcEntity = "cad_router";
        //按工艺路线计算成本
        if (standCostCalcParam.isStdCalcByRoute()) {
            srcEntity = "pdm_route";
            //如果是配方则取配方表
            if (RouteCalcHelper.isPFRoute(standCostCalcParam.getRouteRuleSetting())) {
                srcEntity = "fmm_programe";
            }
            //跟踪号计算或默认配置计算
        } else if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
            srcEntity = "pdm_route";//pdm工艺路线
        } else if (standCostCalcParam.isStartRouteRuleCalc()) {
            //取工艺路线规则设置
            DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
            // If no rule setting object is found, the source stays cad_router.
            if (routeRuleSettingObj != null) {
                srcEntity = routeRuleSettingObj.getString("srcroute");
            }
        }
        List<Long> processEntryIds = new ArrayList<>(200);
        // Entry ids come either from the precomputed router entry map, skipping null lists, or
        // from the entry collection of each loaded router object. Formulas keep their entries
        // under entryentity instead of processentry.
        if (standCostCalcParam.isTransferRouteId()) {
            Map<Long, List<Long>> routerEntryIdMap = standCostCalcParam.getRouterEntryIdMap();
            for(Map.Entry<Long, List<Long>> routerEntry:routerEntryIdMap.entrySet()){
                List<Long> value = routerEntry.getValue();
                if (value == null)
                    continue;
                processEntryIds.addAll(value);
            }
        } else {
            String processEntryField = "processentry";
            if ("fmm_programe".equals(srcEntity)) {
                processEntryField = "entryentity";
            }
            Map<Object, DynamicObject> routerIdAndRouterObjMap = standCostCalcParam.getRouterIdAndRouterObjMap();
            for(Map.Entry<Object, DynamicObject> routerIdAndRouterObj:routerIdAndRouterObjMap.entrySet()){
                DynamicObject value = routerIdAndRouterObj.getValue();
                if (value == null)
                    continue;
                DynamicObjectCollection processEntrys = value.getDynamicObjectCollection(processEntryField);
                for(DynamicObject processEntry:processEntrys){
                    processEntryIds.add(processEntry.getLong("id"));
                }
            }
        }
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(matKeycols);
        //获取工艺资源
        DataSet routeDataSet = getRouterResources(srcEntity, processEntryIds);
        //物料A工序
        DataSet matRouteDataSet = routeDataSet.filter("processtype = 'A'");
        DataSet matGroupRouteDataSet = routeDataSet.filter("processtype = 'B'");
        //获取物料A工序工艺路线关联情况
        bomMatDataSetByKeyCol = bomMatDataSetByKeyCol
                .join(matRouteDataSet, JoinType.LEFT).on("material", "material")
                .on("auxproperty", "auxproperty")
                .select(bomMatDataSetByKeyCol.getRowMeta().getFieldNames(),
                        new String[]{"routeid", "materialgroup", "processtype", "manuorg"})
                .finish();
        //筛选不存在A工序工艺路线的数据
        DataSet nonMatRouteDataSet = bomMatDataSetByKeyCol.filter("routeid is null");
        Map<Long, List<String>> nonRouteMatIdMap = new HashMap<>(16);
        // One material can sit under several keycols, so each material id maps to all of its
        // unmatched keycols. Rows with an empty material id are skipped.
        while (nonMatRouteDataSet.hasNext()) {
            Row row = nonMatRouteDataSet.next();
            Long material = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(material))
                nonRouteMatIdMap.computeIfAbsent(material, p -> new ArrayList<>()).add(row.getString("keycol"));
        }
        if (CadEmptyUtils.isEmpty(nonRouteMatIdMap))
            return;
        // Reads the manufacturing info of the unmatched materials within the calculation's product
        // orgs. Each material-control entry yields one row, so a material can bring several group
        // candidates.
        DataSet matGroupIdDataSet = getMatGroupIdDataSet(standCostCalcParam.getProductOrgs(), new ArrayList<>(nonRouteMatIdMap.keySet()));
        DataSet resultDataSet = matGroupIdDataSet
                .join(matGroupRouteDataSet, JoinType.LEFT)
                .on("materialcontrol", "materialgroup")
                .select(matGroupIdDataSet.getRowMeta().getFieldNames(), new String[]{"routeid"})
                .finish();
        // A single group hit clears the whole material with all its keycols. For example, if
        // material 100 has keycols k1 and k2 and any of its control groups has a type B route,
        // neither keycol is reported.
        DataSet hasRouteDataSet = resultDataSet
                .filter("routeid is not null");
        while (hasRouteDataSet.hasNext()) {
            Row row = hasRouteDataSet.next();
            Long material = row.getLong("material");
            nonRouteMatIdMap.remove(material);
        }
        if (CadEmptyUtils.isEmpty(nonRouteMatIdMap))
            return;
        Set<String> nonRouteMats = new HashSet<>(10);
        nonRouteMatIdMap.forEach((material, keycols) -> {
            nonRouteMats.addAll(keycols);
        });
        // Reloads BOM rows for only the still-failing keycols, to get the number, name, auxiliary
        // property, configured code and track number for the messages.
        DataSet noRouteDataSet = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nonRouteMats);
        Map<String, Object[]> matInfosMap = new HashMap<>(16);
        Set<Long> auxptyIds = new HashSet<>(16);
        while (noRouteDataSet.hasNext()) {
            Row row = noRouteDataSet.next();
            String keycol = row.getString("keycol");
            String matName = row.getString("matname");
            String matNumber = row.getString("matnumber");
            Long auxpty = row.getLong("auxproperty");
            String configuredcodenum = row.getString("configuredcodenum");
            String tracknumbernum = row.getString("tracknumbernum");
            if (!CadEmptyUtils.isEmpty(auxpty)) {
                auxptyIds.add(auxpty);
            }
            // Array slots are 0 number, 1 name, 2 auxiliary property id, 3 configured code and 4
            // track number. Only slots 0 to 2 are read when building messages.
            matInfosMap.put(keycol, new Object[]{matNumber, matName
                    , auxpty, configuredcodenum, tracknumbernum});
        }
        if (CadEmptyUtils.isEmpty(matInfosMap))
            return;
        Map<Long, String> auxptyMap = new HashMap<>(16);
        Map<String, String> typeNameMap = new HashMap<>(16);
        Map<Long, String> auxpValueMap = new HashMap<>(16);
        //获取辅助属性信息
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        //构建配置BOM keycol与上级id的映射
        Map<String,Set<Long>> configBomKeycolPidsMap =  new HashMap<>(16);
        Map<Long,ConfigBomInfo> idConfigBomMap =  new HashMap<>(16);
        // Built over the whole configured list, not only produce entries. Each keycol maps to its
        // non-zero parent ids, and root entries (pid 0) are indexed by id, so the helper at 219
        // can walk up from any keycol to its top-level product.
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()){
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if (configBomInfo.getPid() != 0)
                pids.add(configBomInfo.getPid());
            if (configBomInfo.getPid() == 0)
                idConfigBomMap.put(configBomInfo.getId(),configBomInfo);
        }
        //错误提示：物料“编码：xxx；名称：xxx；辅助属性：...”未获取到有效的工艺路线。
        //错误提示：物料“编码：xxx；名称：xxx”未获取到有效的工艺路线。
        String errorMsg1 = ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”未获取到有效的工艺路线。", "SelfContMaterialRouteChecker_1", "macc-cad-algox", new Object[0]);
        String errorMsg2 = ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”未获取到有效的工艺路线。", "SelfContMaterialRouteChecker_2", "macc-cad-algox", new Object[0]);
        // With a formula source, both messages say formula instead of route.
        if ("fmm_programe".equals(srcEntity)) {
            //错误提示：物料“编码：xxx；名称：xxx；辅助属性：...”未获取到有效的配方。
            //错误提示：物料“编码：xxx；名称：xxx”未获取到有效的配方。
            errorMsg1 = ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”未获取到有效的配方。", "SelfContMaterialRouteChecker_4", "macc-cad-algox", new Object[0]);
            errorMsg2 = ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”未获取到有效的配方。", "SelfContMaterialRouteChecker_5", "macc-cad-algox", new Object[0]);
        }
        for(Map.Entry<String, Object[]> matInfo:matInfosMap.entrySet()){
            String mainKeycol = matInfo.getKey();
            Object[] objects = matInfo.getValue();
            Long auxproperty = Long.parseLong(String.valueOf(objects[2]));
            String error = "";
            // Each auxiliary entry renders as "type:value;". A purely numeric value that is a
            // known value id is shown as its display value; otherwise the raw value is shown. The
            // text up to the last ';' is kept, so two pairs come out as "TypeA:Blue;TypeB:red".
            if (!CadEmptyUtils.isEmpty(auxproperty)) {
                String auxValueStr = auxptyMap.get(auxproperty);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                // If the auxiliary JSON is missing or unparseable, this keycol gets no detail line
                // at all.
                if (value == null)
                    continue;
                StringBuilder auxStr = new StringBuilder();
                for(Map.Entry<String, Object> val:value.entrySet()){
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    } else {
                        auxStr.append(val.getValue()).append(';');
                    }
                }
                error = String.format(errorMsg1,objects[0],objects[1],auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            } else {
                error = String.format(errorMsg2,objects[0],objects[1]);
            }
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(error);
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            // Only for current-level calculation at check level "2". The helper receives this
            // keycol, the parent maps and the context's failed-product keycol collection, so the
            // failing top-level products can be traced.
            if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())){
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(mainKeycol);
                StandCalcCheckHelper.getCalcTopLevelMat(mainKeycol,configBomKeycolPidsMap,idConfigBomMap,getContext().getFailProductKeycols(),path,tempPath);
            }
        }
        // The check is marked failed only when the detail list is non-empty.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult()))
            return;
        //查看详情
        String result = ResManager.loadKDString("查看详情", "SelfContMaterialRouteChecker_3", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }

    /**
     * Returns cad_keycol rows whose keycol is in the list and whose material is also in the id
     * set, with number, name and auxiliary property.
     */
    public static DataSet getBomMatDataSetByKeyCol(List<String> specifyMaterialKeycols, Set<Long> proOutSourceMaterialIds) {
        QFilter kcFilter = new QFilter("keycol", "in", specifyMaterialKeycols);
        kcFilter.and(new QFilter("material", "in", proOutSourceMaterialIds));
        DataSet keyColsDataSet = QueryServiceHelper.queryDataSet("getBomMatFilterByKeyCol", "cad_keycol",
                "keycol,material,material.number matnumber,material.name matname,auxproperty",
                new QFilter[]{kcFilter}, null);
        return keyColsDataSet;
    }

    /**
     * Route rows of type A or B that belong to the given process entries, with id aliased as
     * routeid. For pdm_route, createorg is aliased as manuorg so every source yields the same
     * columns.
     */
    private DataSet getRouterResources(String entity, List<Long> processEntryIds) {
        if ("fmm_programe".equals(entity)) {
            return getPFResources(processEntryIds);
        }
        QFilter filter = new QFilter("processtype", "in", new String[]{"A", "B"});
        QFilter routeFilter = new QFilter("processentry.id", "in", processEntryIds);
        String fields = "manuorg";
        //pdm工艺路线取创建组织作为生产组织
        if ("pdm_route".equals(entity)) {
            fields = "createorg as manuorg";
        }
        return QueryServiceHelper.queryDataSet("getRouterResources", entity,
                "id routeid,material,materialgroup,auxproperty,processtype," + fields,
                new QFilter[]{filter, routeFilter}, null);
    }

    /**
     * 获取配方
     */
    private DataSet getPFResources(List<Long> processEntryIds) {
        // Formula rows are shaped like route rows, with materialgroup fixed to 0 and processtype
        // fixed to 'A'. They can therefore only satisfy the material match, never the group match.
        QFilter filter = new QFilter("entryentity.id", "in", processEntryIds);
        return QueryServiceHelper.queryDataSet("getPFResources", "fmm_programe",
                "id routeid,material,0L as materialgroup,auxpro as auxproperty,'A' as processtype,createorg as manuorg"
                , new QFilter[]{filter}, null);
    }

    /**
     * Restricts manufacturing info to the org-control filter for the given orgs, status C and
     * enable 1. masterid is aliased as material so the rows can be keyed by material id at 137.
     */
    private DataSet getMatGroupIdDataSet(Set<Long> manuOrgs, List<Long> matIds) {
        QFilter filter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(manuOrgs), "bd_materialmftinfo");
        QFilter matFilter = new QFilter("masterid", "in", matIds);
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DataSet matGroupDataSet = QueryServiceHelper.queryDataSet("getMatGroupIdDataSet", "bd_materialmftinfo",
                "id matinfoid,masterid material,materialattr,mftcontrolentry.materialcontrol materialcontrol",
                new QFilter[]{filter, matFilter, status, enable}, null);
        return matGroupDataSet;
    }
}
