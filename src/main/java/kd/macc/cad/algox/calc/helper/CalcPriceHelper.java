/*
 * Resolves, for a cost type, the calculation dimension key under which each material's prices are
 * looked up. It then fetches purchase prices, material cost records or sales prices for those keys
 * and groups them by key. getActualKeycolMap builds the material-to-key objects, reads the
 * material dimensions for the cost type and lets BomRuleSettingStdCalcHelper choose the actual
 * key. The three price methods take that map's values as the keys to query, intersect the found
 * ids with the ids the caller allows and load the matching rows.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.MatDimensionHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class CalcPriceHelper {


    /**
     * 获取物料的实际取价维度
     * @param costType 核算体系ID
     */
    public static Map<String,String> getActualKeycolMap(Long costType , List<String> materialKeyCols){

        // An empty key list returns an empty mutable map without any query.
        Map<String,String> actualKeycolMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(materialKeyCols)){
            return actualKeycolMap;
        }
        //1. 获取物料与关联的计算维度keyCol的实体
        Map<Long, List<DynamicObject>> materialKeyColObjMap =getMaterialKeyColObjMap(materialKeyCols);

        //2. 获取物料与成本维度keyCol的对应（核算体系、物料）
        Map<Long,DynamicObject> dimensionByMatIds = MatDimensionHelper.getDimensionByMatIds(costType, materialKeyColObjMap.keySet());


        //3. 获取物料实际keyCol (材料在核算体系下对应的成本维度，是关联到自己还是上级)
        actualKeycolMap = BomRuleSettingStdCalcHelper.getActualKeycolMap(materialKeyColObjMap, dimensionByMatIds);

        return actualKeycolMap;
    }

    /**
     * 获取物料与其关联的keyCol的实体
     */
    private static Map<Long, List<DynamicObject>> getMaterialKeyColObjMap(List<String> keyCols) {
        // 获取对应的keycol实体
        DynamicObjectCollection dyKeyCols = BomRuleSettingStdCalcHelper.getCalcKeyColDyo(new HashSet<>(keyCols));
        // Groups the key objects by their material id, so several keys for one material land in
        // the same list. The map's key set is the material set used for the dimension lookup.
        Map<Long, List<DynamicObject>> materialKeyColObjMap = new HashMap<>(16);
        for (DynamicObject dyKeyCol : dyKeyCols) {
            materialKeyColObjMap.computeIfAbsent(dyKeyCol.getLong("material"), key -> new ArrayList<>()).add(dyKeyCol);
        }
        return materialKeyColObjMap;
    }

    /**
     * 获取取价的map（keycol,采购价格）
     * @param purPriceObjIds （待选的采购价格Ids）
     */
    public static Map<String, List<DynamicObject>> getMatKeycolActualPurPriceMap(Long costType, List<Long> purPriceObjIds, Map<String,String> actualKeycolMap, Date calcDate){
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        // No actual keys means nothing to price, so an empty map is returned before any query.
        if (kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(actualKeycolMap)){
            return purPriceMap;
        }

        // 先过滤出核算体系对应的采购价格
        List<Long> costTypeIds = new ArrayList<>(2);
        costTypeIds.add(costType);

        List<String> keycols = new ArrayList<>(10);
        keycols.addAll(actualKeycolMap.values());
        // Ids are first limited by cost type, key and calcDate, then narrowed to the caller's
        // candidates by retainAll. For example, found {1, 2, 3} and passed {2, 3, 4} leave {2, 3}.
        List<Long> purPriceIds = StdCalculateHelper.getPurPriceIds(costTypeIds, keycols, calcDate);

        //根据传进的采购取价过滤
        purPriceIds.retainAll(purPriceObjIds);

        // The keycol filter is applied again when loading rows, so only rows whose key is one of
        // the actual keys are grouped.
        QFilter filter = new QFilter("id", "in", purPriceIds);
        filter.and(new QFilter("keycol", "in", actualKeycolMap.values()));

        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getPurPriceObjs(filter.toArray());
        // Rows are grouped by keycol in query order: two rows with key A and one with key B give
        // {A: [r1, r2], B: [r3]}.
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, key -> new ArrayList<>()).add(priceObj);
        }
        return purPriceMap;
    }

    /**
     * 取采购物料成本信息
     * 获取取价的map（keycol,物料成本信息）
     */
    public static Map<String, List<DynamicObject>> getMatKeycolPurPriceMapByMatCostInfo(Long hsCostType,Map<String, String> actualKeycolMap, Map<String, Long> purMatCostInfoMap, Date calcDate){
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        // Here the guard is on the candidate cost-info map rather than on actualKeycolMap. Its
        // values are the allowed record ids; its keys are not used.
        if (kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(purMatCostInfoMap)){
            return purPriceMap;
        }
        List<String> keycols = new ArrayList<>(10);
        keycols.addAll(actualKeycolMap.values());
        List<Long> matCostIds = StdCalculateHelper.getMatCostIds(hsCostType, keycols, calcDate);

        //根据传进的matCostIds过滤
        matCostIds.retainAll(purMatCostInfoMap.values());
        QFilter filter = new QFilter("id", "in",matCostIds);
        filter.and(new QFilter("keycol", "in", actualKeycolMap.values()));
        DynamicObjectCollection matCostInfoObjs = StdCalculateHelper.getMatCostInfoObjs(filter.toArray());
        for (DynamicObject matCostInfo : matCostInfoObjs) {
            String keycol = matCostInfo.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, key -> new ArrayList<>()).add(matCostInfo);
        }
        return purPriceMap;
    }

    /**
     * 获取取价的map（keycol,销售价格）
     * @param outPriceObjIds （待选的销售价格Ids）
     */
    public static Map<String, List<DynamicObject>> getMatKeycolActualOutPriceMap(Long costType, Long hsCostType, List<Long> outPriceObjIds, Map<String,String> actualKeycolMap, Date calcDate){
        Map<String, List<DynamicObject>> outPriceMap = new HashMap<>(16);
        if (kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(actualKeycolMap)){
            return outPriceMap;
        }

        // 先过滤出两个核算体系对应的价格
        List<Long> costTypeIds = new ArrayList<>(2);
        // Sales prices are looked up under both the cost type and hsCostType. The found ids are
        // then narrowed to outPriceObjIds as for purchase prices.
        costTypeIds.add(costType);
        costTypeIds.add(hsCostType);

        List<String> keycols = new ArrayList<>(10);
        keycols.addAll(actualKeycolMap.values());
        List<Long> outPriceIds = StdCalculateHelper.getOutPriceIds(costTypeIds, keycols, calcDate);

        //根据传进的销售取价过滤
        outPriceIds.retainAll(outPriceObjIds);

        QFilter filter = new QFilter("id", "in", outPriceIds);
        filter.and(new QFilter("keycol", "in", actualKeycolMap.values()));

        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            outPriceMap.computeIfAbsent(keycol, key -> new ArrayList<>()).add(priceObj);
        }
        return outPriceMap;
    }
}
