/*
 * Checks before a standard cost calculation that the materials in scope can get a BOM, and records
 * one detail message for each material that fails. When the scope type is 0, it only checks that
 * some BOM ids, purchase-priced materials or config BOM entries were given. For any other scope
 * type, it gathers the calculation keys to check from the config BOM list and the wizard's
 * appointed materials. It drops top-level keys and virtual parts without a BOM, queries the
 * remaining keys and turns each returned row into a readable message. Any recorded detail marks
 * the check as failed at the end of doCheck.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * 成本计算BOM检查
 */
public class BomChecker extends AbstractSingleCalcCheckAction {

    /**
     * Reads the StandCostCalcParam that callers store under the key "standCostCalcParam"; both
     * branches only add detail rows, and the pass flag is set once at the end.
     */
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();

        // Without the parameter nothing is recorded, so the check keeps whatever result the
        // context already holds.
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }

        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        if (standCostCalcParam.getScopetype() == 0) {
            // 指定物料校验
            Set<Long> bomIdSet = standCostCalcParam.getBomIdSet();
            Set<String> calcPurMaterials = standCostCalcParam.getCalcPurMaterials();
            // The three pass conditions are tried in order; an error is written only when
            // bomIdSet, calcPurMaterials and the config BOM list are all empty.
            if (CadEmptyUtils.isEmpty(bomIdSet) && !CadEmptyUtils.isEmpty(calcPurMaterials)) {
                // 未指定BOM，指定外购算件物料，直接通过
                return;
            } else if (CadEmptyUtils.isEmpty(bomIdSet) && !CadEmptyUtils.isEmpty(standCostCalcParam.getConfigBomInfoList())) {
                // 未指定BOM，但是有配置数据，直接通过
                return;
            } else if (!CadEmptyUtils.isEmpty(bomIdSet)) {
                // 指定bom,直接通过
                return;
            }
            // 以下情况不通过
            // 1、既没有指定外购算件物料
            // 2、也没有指定BOM
            // 3、也没有配置数据
            CalcCheckDetailResultInfo detailinfo =  new CalcCheckDetailResultInfo();
            String error = ResManager.loadKDString("请检查BOM/BOM设置数据是否正确。", "BomChecker_0", "macc-cad-algox");
            detailinfo.setCheckDetailResult(error);
            // This detail names no material; the block at the end of doCheck still turns it into a
            // failed check.
            this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        } else {
            // 指定计算范围，按照范围检查
            Set<String> proOVMaterialKcs = new HashSet<String>(10);
            // Maps each keycol to the ids of its parents; top-level keycols get an empty set from
            // computeIfAbsent, so every keycol in the list has a key here.
            Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
            // Holds only top-level entries (pid 0), which the helper at the end of the row loop
            // uses as the stopping points when walking up from a failing keycol.
            Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
            // 所有顶层BOM的keycol
            Set<String> pidKeycols = new HashSet<>(16);
            // 虚件物料，以及虚件配置BOM的id与keycol
            Set<Long> virmatIds = new HashSet<>(10);
            // Keyed by the config entry id, not by material, so it can be matched against the BOM
            // ids found later.
            Map<Long, String> virbomIdKcMap = new HashMap<>(16);
            for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
                // A purchase-priced entry is left out here, but its keycol can still come back
                // through appointMats added after the loop.
                if (!configBomInfo.isPurPrice()) {
                    // 排除外购算临时件 （不存在BOM）
                    proOVMaterialKcs.add(configBomInfo.getKeycol());
                }
                // Virtual parts are collected only when BOM rule calculation is on; otherwise no
                // virtual part is excluded from the check.
                if (standCostCalcParam.isStartBomRuleCalc() && configBomInfo.isVirtual()) {
                    // 需要检查的虚件信息
                    virmatIds.add(configBomInfo.getMaterial());
                    virbomIdKcMap.put(configBomInfo.getId(), configBomInfo.getKeycol());
                }

                if (CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
                    pidKeycols.add(configBomInfo.getKeycol());
                }
                Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), key -> new HashSet<>());
                // A keycol used under several parents gathers all of them, e.g. keycol K under
                // parents 11 and 12 maps to {11, 12}.
                if (configBomInfo.getPid() != 0) {
                    pids.add(configBomInfo.getPid());
                }
                // 收集顶层的项目
                if (configBomInfo.getPid() == 0) {
                    idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
                }
            }

            Set<String> appointMats = new HashSet<>(10);
            // Tracking or default-config calculations check every appointed material; otherwise
            // the helper is given the filter list A, C, D.
            if (!(standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc())) {
                // 非跟踪单且非指定配置计算，只取A、C、D类物料
                appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("A", "C", "D"));
            } else {
                // 否则取全部指定物料
                appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(),  null);
            }
            proOVMaterialKcs.addAll(appointMats);
            // 除去最上层的keycol
            proOVMaterialKcs.removeAll(pidKeycols);

            // 取不到虚件BOM的虚件不做检查
            Map<Long, String> bomIdVirtureMatMap  = getBomIdVirtureMatMap(virmatIds,standCostCalcParam.getBomRuleSetting(),standCostCalcParam.getCalcDate());
            // Removes every virtual entry whose id matches a BOM found by the query; the entries
            // left have no matching BOM. With virtual entries 5 and 6 and only BOM 5 found, entry
            // 6 stays in the map.
            Iterator<Map.Entry<Long, String>> iterator = bomIdVirtureMatMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, String> next = iterator.next();
                virbomIdKcMap.remove(next.getKey());
            }
            // Removal is by keycol value, so the keycol of an unmatched virtual entry is also
            // dropped for any other entry that shares it.
            proOVMaterialKcs.removeAll(virbomIdKcMap.values());

            // Nothing left to check means no detail is added and the check is not marked failed.
            if (CadEmptyUtils.isEmpty(proOVMaterialKcs)) {
                return;
            }
            // 查要检查的物料配置关系
            DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(proOVMaterialKcs);
            Set<Long> auxptyIds = new HashSet<>(16);
            // The copy is read for auxiliary ids so that the original DataSet can still be read
            // row by row below.
            DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
            // 收集辅助属性id
            while (cpDataSet.hasNext()) {
                Row row = cpDataSet.next();
                Long auxpty = row.getLong("auxproperty"); // 物料配置辅助属性id
                if (!CadEmptyUtils.isEmpty(auxpty)) {
                    auxptyIds.add(auxpty);
                }
            }
            // 获取辅助属性信息
            Map<Long,String> auxptyMap = new HashMap<>(16);
            Map<String,String> typeNameMap = new HashMap<>(16);
            Map<Long, String> auxpValueMap = new HashMap<>(16);
            // Fills the three maps in place: aux id to its JSON value string, JSON key to a
            // display name, and numeric value to a display text.
            BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds,auxptyMap,typeNameMap,auxpValueMap);
            while (bomMatDataSetByKeyCol.hasNext()) {
                Row row = bomMatDataSetByKeyCol.next();
                String keycol = row.getString("keycol"); // 计算键
                Long material = row.getLong("material"); //物料
                Long auxpropId = row.getLong("auxproperty"); // 辅助属性
                Long configuredcode = row.getLong("configuredcode"); // 配置号
                // Rows without a material produce no message.
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                String error = "";
                CalcCheckDetailResultInfo detailinfo =  new CalcCheckDetailResultInfo();
                // Four message variants follow, chosen by whether the row has an auxiliary
                // property, a configuration code, both or neither.
                if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredcode)) {
                    // 三者均不为空
                    String auxValueStr = auxptyMap.get(auxpropId);
                    JSONObject value = (JSONObject)JSON.parse(auxValueStr);
                    // An aux id with no entry in auxptyMap gives a null string, which fastjson
                    // parses to null, so the row is skipped without any message.
                    if (value == null) {
                        // 辅助属性id不存在
                        continue;
                    }
                    StringBuilder auxStr = new StringBuilder();
                    // Builds "name:value;" pairs; a value that is all digits and found in
                    // auxpValueMap is replaced by its display text, and any other value is printed
                    // as it is.
                    for (Map.Entry<String, Object> val : value.entrySet()) {
                        auxStr.append(typeNameMap.get(val.getKey())).append(':');
                        if(String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                            // 如果解析出该辅助属性下面对应的组合值是类似基础资料，这种动态属性需要去特殊取基础资料的名称，但是需要判断是否存在该基础资料
                            auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                        } else {
                            // 普通值直接取值
                            auxStr.append(val.getValue()).append(';');
                        }
                    }
                    // The substring cuts the text at the last ';', e.g. "Size:42;Color:Red;"
                    // becomes "Size:42;Color:Red".
                    error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未获取到BOM。", "BomChecker_2", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";")), row.getString("configuredcodenum"));
                } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                    // 两者不为空
                    String auxValueStr = auxptyMap.get(auxpropId);
                    JSONObject value = (JSONObject)JSON.parse(auxValueStr);
                    if (value == null) {
                        continue;
                    }
                    StringBuilder auxStr = new StringBuilder();
                    for (Map.Entry<String, Object> val : value.entrySet()) {
                        auxStr.append(typeNameMap.get(val.getKey())).append(':');
                        if(String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                            auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                        }else {
                            auxStr.append(val.getValue()).append(';');
                        }
                    }
                    // Same text as the previous branch, without the configuration number.
                    error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未获取到BOM。", "BomChecker_3", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";")));
                } else if (!CadEmptyUtils.isEmpty(configuredcode)) {
                    // 两者不为空
                    error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未获取到BOM。", "BomChecker_4", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"),  row.getString("configuredcodenum"));
                } else {
                    // 只存在物料
                    error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未获取到BOM。", "BomChecker_5", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"));
                }
                detailinfo.setCheckDetailResult(error);
                this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);

                // 收集未通过的keycol
                if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(keycol);
                    // 收集未通过产品
                    StandCalcCheckHelper.getCalcTopLevelMat(keycol,configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
                }
            }
        }

        // A detail from either branch fails the whole check and shows the view-details summary
        // text.
        if (!CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            String result = ResManager.loadKDString("查看详情", "BomChecker_1", "macc-cad-algox");
            getSingleCheckContext().setCheckResult(result);
            getSingleCheckContext().setPass(false);
        }
    }

    /**
     * 按BOM设置查询虚件物料的BOM，返回BOM id与计算键的映射
     */
    private Map<Long,String> getBomIdVirtureMatMap(Set<Long> virmatIds,Long bomRuleSettingId,Date calcDate){
        Map<Long,String> bomIdVirtureMatMap = new HashMap<>(16);
        // Returns an empty map when there are no virtual materials, no rule setting id or no
        // setting record, so no virtual part is excluded.
        if(CadEmptyUtils.isEmpty(virmatIds) || CadEmptyUtils.isEmpty(bomRuleSettingId)){
            return bomIdVirtureMatMap;
        }
        // 自制虚件BOM设置
        DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(bomRuleSettingId);
        if(bomRuleSettingObj == null) {
            return bomIdVirtureMatMap;
        }
        // srcbom names the BOM entity to query; pdm_mftbom needs one more masterid step to reach
        // the material.
        String srcEntity = bomRuleSettingObj.getString("srcbom");
        // BOM表名称，不同BOM字段不一样
        String matFields = "material.masterid";
        if ("pdm_mftbom".equals(srcEntity)){
            // 标准BOM取数
            matFields = "material.masterid.masterid";
        }

        QFilter calcFilter = new QFilter(matFields, "in", virmatIds);
        // Keeps only BOM entries whose validity window contains calcDate, inclusive at both ends.
        QFilter timeFilter =  new QFilter("entry.entryvaliddate", "<=", calcDate);
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", calcDate));
        // BOM设置中的过滤条件
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        // filter_tag holds a serialized FilterCondition; it is added to the query only when it has
        // at least one filter row.
        FilterCondition filterCondition = (FilterCondition)SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.add(calcFilter);
        filterList.add(timeFilter);
        if(filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(srcEntity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }

        // Same material path as above, now aliased as MaterialId for the select list.
        matFields = "material.masterid MaterialId";
        if ("pdm_mftbom".equals(srcEntity)){
            // 标准BOM取数
            matFields = "material.masterid.masterid MaterialId";
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("structBom", srcEntity,
                "id,version.id MaterialVer,auxproperty.id AuxPropId,configuredcode,wbs," + matFields ,
                filterList.toArray(new QFilter[0]), null);
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            // The calculation key is built from material, auxiliary property, configuration code
            // and WBS; several rows for the same BOM id overwrite each other, so the last row
            // wins.
            Map<String,Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material",row.get("MaterialId"));
            keycolMap.put("auxproperty",row.getLong("AuxPropId"));
            keycolMap.put("configuredcode",row.get("configuredcode"));
            keycolMap.put("wbs",row.get("wbs"));
            // 构造计算键
            String mainKeycol = CalcKeyHelper.getCalcKey(keycolMap,new ArrayList<>(),false).getKeycol();
            bomIdVirtureMatMap.put(row.getLong("id"),mainKeycol);
        }
        return bomIdVirtureMatMap;
    }

}
