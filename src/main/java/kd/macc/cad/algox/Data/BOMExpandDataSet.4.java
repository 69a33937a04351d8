package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Sorts co- and by-products of each main product into three param maps: priced by purchase price,
 * having their own BOM, and without a BOM. The last group is turned into output shares.
 */
public class BOMExpandDataSet implements Serializable {

    /**
     * This is an instance field, so entries from earlier calls on the same object stay in the
     * list. The same list is handed to the param.
     */
    private List<String> coByProductWithBom = new ArrayList<>(10);

    /**
     * Builds the co-product maps from cost BOMs and BOM settings. bomInfoMap must hold an entry
     * for every bomId returned by the query.
     */
    private void queryCoByProduct(StandCostCalcParam standCostCalcParam, Set<String> calcKeycols, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap, Set<Long> bomSettingIds) {

        // 1. 构建查询过滤条件
        QFilter filter = new QFilter("id", "in", bomSettingIds);
        // Scope type 1 limits BOM settings to the keycols under calculation, and other scope types
        // take all given ids.
        if(standCostCalcParam.getScopetype() == 1) {
            filter.and(new QFilter("keycol", "in", calcKeycols));
        }

        DataSet bomSetting = QueryServiceHelper.queryDataSet("queryCoByProduct1",
                "cad_bomsetting", "keycol bskeycol,auxprop,ispurprices,considervalidperiod,bom", new QFilter[] {filter}, null);


        QFilter bomFilter = new QFilter("id", "in", bomInfoMap.keySet());
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));
        bomFilter.and(new QFilter("copentry.copentrytype", "in", new String[]{"10720", "10730"}));

        // Only co-product entries valid on the calc date are read, and both bounds are inclusive.
        QFilter timeFilter = new QFilter("copentry.copentryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("copentry.copentryinvaliddate", ">=", standCostCalcParam.getCalcDate()));

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("queryCoByProduct2",
                "cad_costbom",
                "id,id bomId,keycol bkeycol,configuredcode,type.ispercent ispercent,copentry.copentrytype copentrytype,copentry.copentrykeycol copentrykeycol,case when headoutputpercent is null then 0.0 else headoutputpercent end headoutputpercent,case when copentry.outputpercent is null then 0.0 else copentry.outputpercent end outputpercent,case when copentry.copentryqty is null then 0.0 else copentry.copentryqty end copentryqty,copentry.copentryvaliddate copentryvaliddate,copentry.copentryinvaliddate copentryinvaliddate",
                new QFilter[]{bomFilter, timeFilter}, null);

        // Percentages become fractions here, e.g. 80 becomes 0.8. For percent-type BOMs
        // copentryqty then carries the output fraction, otherwise the absolute quantity, and later
        // steps rely on that.
        bomDataSet = bomDataSet.select("id,bomId,bkeycol,configuredcode,ispercent,headoutputpercent/100 as headoutputpercent,copentrytype,copentrykeycol,"
                +"case when ispercent then outputpercent/100 else copentryqty end copentryqty,copentryvaliddate,copentryinvaliddate");


        DataSet dataSet = bomDataSet.copy().join(bomSetting, JoinType.LEFT)
                .on("copentrykeycol", "bskeycol")
                .select(bomDataSet.getRowMeta().getFieldNames(), bomSetting.getRowMeta().getFieldNames())
                .finish();

        DataSet coByProductWithBomDataSet = dataSet.copy().filter("bskeycol is not null");

        while(coByProductWithBomDataSet.hasNext()) {
            Row row = coByProductWithBomDataSet.next();
            Long bomId = row.getLong("bomId");
            if(CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }
            String coKeycol = row.getString("copentrykeycol");
            Tuple<Boolean, Boolean> bomInfo = bomInfoMap.get(bomId);
            //优先于是否有bom判断
            if(bomInfo.item2 && "10730".equals(row.getString("copentrytype"))) {
                Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap()
                        .computeIfAbsent(row.getString("bkeycol"), p -> new HashMap<>());
                // Quantities add up, so the same co-product on several rows of one main keycol is
                // summed.
                BigDecimal newValue = mainAndCoByProductWithPurPriceMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                mainAndCoByProductWithPurPriceMap.put(coKeycol, newValue);

            } else {
                coByProductWithBom.add(coKeycol);
            }
            // The co-product keycol is added to the calculation set. The contains check keeps each
            // keycol in it only once.
            if(!CadEmptyUtils.isEmpty(coKeycol) && !standCostCalcParam.getKeycols().contains(coKeycol)) {
                standCostCalcParam.getKeycols().add(coKeycol);
            }
        }

        standCostCalcParam.setCoByProductWithBom(coByProductWithBom);

        // This must run after the first loop, because coByProductWithBom is only complete then.
        // Rows whose co keycol is not in that list are skipped.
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

        // These are the co-products with no BOM setting. They go to the purchase-price map or the
        // without-BOM map, never the with-BOM map.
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
            if(isPercent) {
                // Percent BOMs record the main product's head fraction for its keycol before the
                // co-product is sorted.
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
                    // Percent BOMs hold fractions here, so this gives co-product per unit of main
                    // product. With the main product at 0.8 and the co-product at 0.2, the result
                    // is 0.2/0.8=0.25, kept to 10 places with HALF_UP.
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

        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap();
        // 计算主产品与副产品的产出比例
        calcMainByProductQtyRate(standCostCalcParam.getMainProductMap(), mainAndCoByProductWithOutBomMap);

        standCostCalcParam.setCoByProductWithBom(coByProductWithBom);
    }

    /**
     * Builds the same maps from BOM rows and a rule setting. matBomIdMap values are the BOM ids to
     * read.
     */
    private void structCoByProduct(String srcEntity, Map<String, Long> matBomIdMap, DynamicObject bomRuleSettingObj, StandCostCalcParam standCostCalcParam) {
        // 1. 构建查询过滤条件
        String matFields = "material.masterid material,copentry.copentrymaterial.masterid copentrymaterial";
        // pdm_mftbom reaches the material through one more masterid level, so both sources yield
        // the same material and copentrymaterial columns.
        if("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid.masterid material,copentry.copentrymaterial.masterid.masterid copentrymaterial";
        }

        QFilter bomFilter = new QFilter("id", "in", matBomIdMap.values());
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));
        bomFilter.and(new QFilter("copentry.copentrytype", "in", new String[]{"10720", "10730"}));

        QFilter timeFilter = new QFilter("copentry.copentryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("copentry.copentryinvaliddate", ">=", standCostCalcParam.getCalcDate()));

        // 2. 查询BOM单
        DataSet bomDataSet = null;
        if("cad_costbom".equals(srcEntity)) {
            bomDataSet = QueryServiceHelper.queryDataSet("structCoByProduct", srcEntity,
                    "id,auxproperty,configuredcode,wbs,type.ispercent ispercent,copentry.copentrytype copentrytype,copentry.copentryauxproperty copentryauxproperty,case when headoutputpercent is null then 0.0 else headoutputpercent end headoutputpercent,case when copentry.outputpercent is null then 0.0 else copentry.outputpercent end outputpercent,case when copentry.copentryqty is null then 0.0 else copentry.copentryqty end copentryqty,copentry.copentryvaliddate copentryvaliddate,copentry.copentryinvaliddate copentryinvaliddate,'999999' as copentryprocessseq,'999999' as copentryoperationnum," + matFields,
                    new QFilter[]{bomFilter, timeFilter}, null);
        }else if("pdm_mftbom".equals(srcEntity)) {
            bomDataSet = QueryServiceHelper.queryDataSet("structCoByProduct", srcEntity,
                    "id,auxproperty,configuredcode,wbs,type.ispercent ispercent,copentry.copentrytype copentrytype,copentry.copentryauxproperty copentryauxproperty,case when headoutputpercent is null then 0.0 else headoutputpercent end headoutputpercent,case when copentry.outputpercent is null then 0.0 else copentry.outputpercent end outputpercent,case when copentry.copentryqty is null then 0.0 else copentry.copentryqty end copentryqty,copentry.copentryvaliddate copentryvaliddate,copentry.copentryinvaliddate copentryinvaliddate,case when copentry.copentryprocessseq = ' ' then '999999' else copentry.copentryprocessseq end copentryprocessseq,case when copentry.copentryoperationnum = ' ' then '999999' else copentry.copentryoperationnum end copentryoperationnum," + matFields,
                    new QFilter[]{bomFilter, timeFilter}, null);
        }

        // Any srcEntity other than the two handled above returns with the param unchanged.
        if(bomDataSet == null) {
            return;
        }
        bomDataSet = bomDataSet.select("id,auxproperty,configuredcode,wbs,ispercent,headoutputpercent/100 as headoutputpercent,copentrytype,copentryauxproperty,case when ispercent then outputpercent/100 else copentryqty end copentryqty,copentryvaliddate,copentryinvaliddate,copentryprocessseq,copentryoperationnum,material,copentrymaterial");

        String byProductPriceRule;
        byProductPriceRule = bomRuleSettingObj.getString("byproductpricerule");
        // Only rule value "1" sends co-products of type 10730 to the purchase-price map.
        boolean isPurPrices = "1".equals(byProductPriceRule);

        while(bomDataSet.hasNext()) {
            Row row = bomDataSet.next();

            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("material"));
            keycolMap.put("auxproperty", row.getLong("auxproperty"));
            keycolMap.put("configuredcode", row.get("configuredcode"));
            keycolMap.put("wbs", row.get("wbs"));
            String mainKeycol = CalcKeyHelper.getCalcKey(keycolMap,  new ArrayList<>(), true).getKeycol();

            Map<String, Object> coKeycolMap = new HashMap<>(16);
            coKeycolMap.put("material", row.get("copentrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("copentryauxproperty"));
            // The co-product key reuses the main row's configuredcode and wbs, and only material
            // and auxproperty come from the entry.
            coKeycolMap.put("configuredcode", row.get("configuredcode"));
            coKeycolMap.put("wbs", row.get("wbs"));
            String coKeycol = CalcKeyHelper.getCalcKey(coKeycolMap,  new ArrayList<>(), true).getKeycol();
            Boolean isPercent = row.getBoolean("ispercent");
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
                    String key = row.getLong("copentrymaterial") + "@" + row.getLong("copentryauxproperty") + "@" + row.getLong("configuredcode");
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
            // The set is keyed by main@co pair and drops repeated sequence, operation and quantity
            // combinations.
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
     * Turns the quantities per main keycol into output shares with the main product counted as 1.
     * Each value becomes (product of all quantities / own quantity) / total, so the shares are
     * proportional to 1 : 1/q1 : 1/q2 and add up to about 1. After this call the inner maps hold
     * shares, not quantities.
     */
    private void calcMainByProductQtyRate(Map<String, BigDecimal> mainProductMap, Map<String, Map<String, BigDecimal>> mainAndCoByProductMap) {
        // Nothing is written to mainProductMap when there are no co-products.
        if(CadEmptyUtils.isEmpty(mainAndCoByProductMap)) {
            return;
        }

        for(Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductMap.entrySet()) {
            Map<String, BigDecimal> coByProductMap = entry.getValue();
            if(CadEmptyUtils.isEmpty(coByProductMap)) {
                continue;
            }
            // Example with q1=2 and q2=4: mutipleQty=8, totalCount=8+4+2=14, so
            // main=8/14≈0.5714285714, first=4/14≈0.2857142857, second=2/14≈0.1428571429.
            BigDecimal mutipleQty = BigDecimal.ONE;
            // 主产品数量是1，副产品数量*副产品数量
            for(Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal cqty = coByProduct.getValue();
                mutipleQty = mutipleQty.multiply(cqty);
            }
            BigDecimal totalCount = mutipleQty;
            for(Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal byProductQty = coByProduct.getValue();
                // Reciprocals are cut to 10 decimal places, so the shares may miss 1 by a rounding
                // step.
                BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, 10, BigDecimal.ROUND_HALF_UP);
                totalCount = totalCount.add(mutipleQty.multiply(cqty));
            }

            for(Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal byProductQty = coByProduct.getValue();
                BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, 10, BigDecimal.ROUND_HALF_UP);
                // Only existing keys are overwritten, so the map is not structurally changed while
                // its entry set is iterated.
                coByProductMap.put(coByProduct.getKey(), (mutipleQty.multiply(cqty)).divide(totalCount, 10, BigDecimal.ROUND_HALF_UP));
            }

            // The main product's share is stored under the same main keycol.
            mainProductMap.put(entry.getKey(), (mutipleQty).divide(totalCount, 10, BigDecimal.ROUND_HALF_UP));
        }

    }

}
