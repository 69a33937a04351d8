/*
 * Assigns each material a BOM and groups the materials by that BOM's organization, driven by a BOM
 * rule setting; the other two methods only pass through to BomStructHelper. The rule setting
 * supplies the BOM entity, a saved filter and sort fields. One query fetches enabled BOMs with
 * status C for the given materials and organizations. The first row per material, aux property,
 * configured code and WBS key is kept. Each material is then looked up by its own WBS, falling
 * back to WBS 0.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class ProcessCostCalcHelper {

    private static final Log logger = LogFactory.getLog(ProcessCostCalcHelper.class);

    /**
     * Pure delegation to BomStructHelper with the same arguments; failMatIdSet is handed through
     * unchanged.
     */
    public static List<String> getConfigBomInfoJsStrByRoute(Long manuOrg, List<Material> materials, Date calcDate,
                                                            Long expandConfigId, Set<Long> failMatIdSet) {
        return BomStructHelper.getConfigBomInfoJsStrByRoute(manuOrg,materials,calcDate,expandConfigId,failMatIdSet);
    }

    public static DataSet getConfigBomInfoDataSetByPF(Long manuOrg, List<Material> materials, Date calcDate, Set<Long> failMatIdSet) {
        return BomStructHelper.getBomInfoDataSetByPF(manuOrg,materials,calcDate,failMatIdSet);
    }

    /**
     * 根据bom关联设置优先规则，获取备料组织与材料列表
     *
     * @param bomRuleSettingId
     * @return key:备料组织，value:材料列表
     */
    public static Map<Long, List<Material>> getManuOrgMatsByBom(Long bomRuleSettingId, Set<Long> productOrgs,
                                                                List<Material> materials) {
        Map<Long, List<Material>> manuOrgMatMap = new HashMap<>(16);
        // An empty rule setting id returns an empty map at once, so no material gets a BOM id set
        // and none is grouped.
        if(CadEmptyUtils.isEmpty(bomRuleSettingId)){
            return manuOrgMatMap;
        }
        Set<Long> matIds = new HashSet<>(10);
        for(Material material : materials){
            matIds.add(material.getMaterialId());
        }
        //bom 关联设置，根据过滤条件获取对应的bom
        DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(bomRuleSettingId);
        String entity = bomRuleSettingObj.getString("srcbom");
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        // The saved filter is only applied when it parses and has at least one filter row;
        // otherwise only the fixed filters below are used.
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        String orgField = "manuorg";
        String matField = "material";
        // For pdm_mftbom the organization is read from createorg, and materials are matched
        // through material.masterid instead of material.
        if ("pdm_mftbom".equals(entity)){
            orgField = "createorg";
            matField="material.masterid";
        }
        //按组织控制过滤
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs),entity);
        filterList.add(orgFilter);
        filterList.add(new QFilter(matField,"in",matIds));
        filterList.add(new QFilter("enable","=","1"));
        filterList.add(new QFilter("status","=","C"));
        DynamicObjectCollection entryEntitys = bomRuleSettingObj.getDynamicObjectCollection("entryentity");
        StringBuilder orderStr = new StringBuilder();
        orderStr.append("ctrlstrategy desc");
        // Each entry with a non-empty srcfield is appended after the fixed first key, so entries
        // (number, asc) and (version, desc) give "ctrlstrategy desc,number asc,version desc".
        for(int i=0;i<entryEntitys.size();i++){
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (!kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(srcfield)) {
                if (kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(orderStr.toString())) {
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                } else {
                    orderStr.append(",");
                    orderStr.append(srcfield);
                    orderStr.append(" ");
                    orderStr.append(sequence);
                }
            }
        }
        // The sort order matters, because only the first row for each key is kept below.
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getManuOrgByBom",entity,
                orgField+",id,auxproperty,configuredcode,wbs,"+matField,
                filterList.toArray(new QFilter[0]),orderStr.toString());
        //key:物料+辅助属性+配置码+wbs,value:bomid+manuorg
        Map<String,String> matBomInfoMap = new HashMap<>(16);
        while(bomDataSet.hasNext()){
            Row row = bomDataSet.next();
            //无组织的bom跳过
            Long org = row.getLong(orgField);
            // BOM rows without an organization cannot be grouped, so they are skipped.
            if(CadEmptyUtils.isEmpty(org)){
                continue;
            }
            // For example, material 100, aux property 0, configured code 7 and WBS 5 give the key
            // "100@0@7@5".
            String key = row.getLong(matField)+"@"+row.getLong("auxproperty")+"@"+row.getLong("configuredcode")+"@"+row.getLong("wbs");
            // A key that is already present means an earlier, higher-sorted row won, so later rows
            // for the same key are ignored.
            if(matBomInfoMap.containsKey(key)){
                continue;
            }
            // The value packs BOM id and organization as "bomId@orgId", which is split again when
            // materials are matched.
            matBomInfoMap.put(key,row.getLong("id")+"@"+row.getLong(orgField));
        }
        bomDataSet.close();

        //从map中取对应的bom与组织
        for(Material material : materials){
            // Both ids stay 0 when no BOM matches, so such materials end up under organization key
            // 0 with BOM id 0.
            Long bomId = 0L;
            Long orgId = 0L;
            //先校验有wbs的
            String key = material.getMaterialId()+"@"+material.getMaterialAuxPropId()+"@"+material.getConfiguredcode()+"@"+material.getWbs();
            if(matBomInfoMap.containsKey(key)){
                String bomInfo = matBomInfoMap.get(key);
                String[] split = bomInfo.split("@");
                bomId = Long.valueOf(split[0]);
                orgId = Long.valueOf(split[1]);
            }else{
                //取不到有wbs的bom，取无wbs的bom
                key = material.getMaterialId()+"@"+material.getMaterialAuxPropId()+"@"+material.getConfiguredcode()+"@0";
                String bomInfo = matBomInfoMap.get(key);
                if(!CadEmptyUtils.isEmpty(bomInfo)){
                    String[] split = bomInfo.split("@");
                    bomId = Long.valueOf(split[0]);
                    orgId = Long.valueOf(split[1]);
                }
            }
            // The BOM id is written onto the caller's own Material objects, so the input list is
            // changed as well as grouped.
            material.setBomId(bomId);
            manuOrgMatMap.computeIfAbsent(orgId,p->new ArrayList<>()).add(material);
        }

        return manuOrgMatMap;
    }

}
