/*
 * Builds joint-product and by-product cost coefficients for a standard cost calculation and writes
 * them into the StandCostCalcParam passed in: main-product coefficients, purchase-priced
 * by-product quantities, quantity- or weight-based co-product rates, process-info strings and the
 * list of co keys. The public entry points take their rows from one of three sources: cost BOMs,
 * manufacturing BOMs, or manufacturing order entries (or a caller's dataset when the entity is
 * "fmm_programe"). They split the documents by whether they carry a 10720 co entry and route each
 * part to a handler that either uses document quantities directly or weighs them through product
 * groups. Rows that find no product group or no by-product weight are gathered under "nonPrdGroup"
 * and "nonByJointPrdGroup" in the params map. getProcessEntryIds and getMinProcessEntryId later
 * read the "@"-joined process strings these handlers store.
 */
package kd.macc.cad.algox.calc.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.ProductGroupHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static methods; all results go into the StandCostCalcParam argument rather
 * than return values, apart from the two process lookups.
 */
public class ByJointProductHelper {


    /**
     * 构造联副产品系数
     */
    public static void structCoByProduct(StandCostCalcParam standCostCalcParam, Set<Long> bomIds, String entity) {

        //含有联副产品的父项物料
        Set<Long> materialIds = new HashSet<>(10);
        // Only configured BOM entries not priced by purchase contribute materials; this set later
        // limits which product groups the weighted path loads.
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            if (configBomInfo.isPurPrice()) {
                continue;
            }
            materialIds.add(configBomInfo.getMaterial());
        }
        // With no such material neither path runs, even for documents that would not need a
        // product group.
        if (CadEmptyUtils.isEmpty(materialIds)) {
            return;
        }
        List<Long> noByProductBomIds = new ArrayList<>(10);
        List<Long> byProductBomIds = new ArrayList<>(10);

        // groupBomIds fills both lists in place: a BOM with any 10720 co entry valid on the calc
        // date goes to the weighted list, a BOM whose valid co entries are all 10730 goes to the
        // other.
        groupBomIds(entity, bomIds, standCostCalcParam.getCalcDate(), noByProductBomIds, byProductBomIds);
        //主产品一个副产品单据取联副产品明细系数
        if (!CadEmptyUtils.isEmpty(noByProductBomIds)) {
            // Passing null as dataset means the handler queries the BOMs itself unless entity is
            // "fmm_programe".
            dealNoByProductByGroup(standCostCalcParam, noByProductBomIds, entity,null);
        }
        //主联副按公式取系数
        if (!CadEmptyUtils.isEmpty(byProductBomIds)) {
            // materialIds restricts the product groups loaded for weighting to the non-purchase
            // main products gathered above.
            dealByJointProductByGroup(standCostCalcParam, byProductBomIds, materialIds, entity,null);
        }
    }
    /**
     * 构造联副产品系数(排产)
     */
    public static void structCoByProductForPF(StandCostCalcParam standCostCalcParam, DataSet coByDataSet, Set<Long> materialIds, String entity) {


        if(CadEmptyUtils.isEmpty(materialIds)){
            return;
        }
        List<Long> noByProductPFIds = new ArrayList<>(10);
        List<Long> byProductPFIds = new ArrayList<>(10);

        // The loop reads a copy and the original is filtered below; each row is one co entry, so
        // an id with any 10720 row ends up only in byProductPFIds once removeAll runs.
        DataSet copy = coByDataSet.copy();
        while(copy.hasNext()){
            Row row = copy.next();
            String copentryType = row.getString("copentrytype");
            if ("10720".equals(copentryType)) {
                byProductPFIds.add(row.getLong("id"));
            }
            noByProductPFIds.add(row.getLong("id"));
        }
        noByProductPFIds.removeAll(byProductPFIds);
        //主产品一个副产品单据取联副产品明细系数
        DataSet noByProductDataSet = coByDataSet.filter("id in ("+StringUtils.join(noByProductPFIds, ',')+")");
        DataSet byProductDataSet = coByDataSet.filter("id in ("+StringUtils.join(byProductPFIds, ',')+")");
        if (!CadEmptyUtils.isEmpty(noByProductPFIds)) {
            dealNoByProductByGroup(standCostCalcParam, noByProductPFIds, entity,noByProductDataSet);
        }
        //主联副按公式取系数
        if (!CadEmptyUtils.isEmpty(byProductPFIds)) {
            dealByJointProductByGroup(standCostCalcParam, byProductPFIds, materialIds, entity,byProductDataSet);
        }
    }
    /**
     * 构造联副产品系数-历史成本预发
     */
    public static void structHsCoByProductByGroupForOrder(StandCostCalcParam standCostCalcParam, Set<Long> orgIds, Set<Long> materialIds, Set<Long> orderEntryIds, String entity) {
        List<Long> noByProductBomIds = new ArrayList<>(10);
        List<Long> byProductBomIds = new ArrayList<>(10);

        // Always reads manufacturing BOMs from the param's BOM id set, whatever bill entity the
        // orders come from.
        groupBomIds("pdm_mftbom", standCostCalcParam.getBomIdSet(), standCostCalcParam.getCalcDate(), noByProductBomIds, byProductBomIds);

        //主产品一个副产品单据取联副产品明细系数
        if (!CadEmptyUtils.isEmpty(noByProductBomIds)) {
            DataSet bomDataSet = getCoByBomDataSet(noByProductBomIds, standCostCalcParam.getCalcDate(), "pdm_mftbom");
            DataSet mftOrderDataSet = getMftOrderDataSet(noByProductBomIds, orderEntryIds, Boolean.FALSE, entity);
            DataSet coByMatMftOrderDataSet = getCoByMatMftOrderDataSet(noByProductBomIds, orderEntryIds, entity);
            // The inner join keeps only order entries that have child entries pointing at them
            // through pid, giving one row per child with the main entry's planqty beside the
            // child's copplanqty.
            mftOrderDataSet = mftOrderDataSet.join(coByMatMftOrderDataSet, JoinType.INNER).on("entryid", "pid")
                    .select(new String[]{"manuorg", "entryid", "bomid", "material", "auxproperty", "planqty"},
                            new String[]{"producttype", "copentryid", "copseq", "copmaterial", "copauxproperty", "coptracknumber", "copconfiguredcode", "coplot", "copproject", "copwbs", "copplanqty"}).finish();
            // Matching each child to its BOM co entry by BOM, material and auxiliary property adds
            // the process sequence and operation number; children with no matching valid BOM co
            // entry are dropped.
            mftOrderDataSet = mftOrderDataSet.join(bomDataSet, JoinType.INNER).on("bomid","id").on("copmaterial", "copentrymaterial").on("copauxproperty", "copentryauxproperty")
                    .select(mftOrderDataSet.getRowMeta().getFieldNames(),
                            new String[]{"copentryprocessseq", "copentryoperationnum"}).finish();
            dealHsNoByProductByGroup(standCostCalcParam, mftOrderDataSet);
        }
        //主联副按公式取系数
        if (!CadEmptyUtils.isEmpty(byProductBomIds)) {
            // Product groups here are looked up by the given orgs and materials with "1" and the
            // calc date, not by cost type as in dealByJointProductByGroup.
            DataSet prdGroupDataSet = ProductGroupHelper.getStdCalcPrdGroupDataSet(orgIds, materialIds, "1", standCostCalcParam.getCalcDate());
            DataSet bomDataSet = getCoByBomDataSet(byProductBomIds, standCostCalcParam.getCalcDate(), "pdm_mftbom");
            DataSet mftOrderDataSet = getMftOrderDataSet(byProductBomIds, orderEntryIds, Boolean.FALSE, entity);
            DataSet coByMatMftOrderDataSet = getCoByMatMftOrderDataSet(byProductBomIds, orderEntryIds, entity);
            mftOrderDataSet = mftOrderDataSet.join(coByMatMftOrderDataSet, JoinType.INNER).on("entryid", "pid")
                    .select(new String[]{"manuorg", "entryid", "bomid", "material", "auxproperty", "planqty"},
                            new String[]{"producttype", "copentryid", "copseq", "copmaterial", "copauxproperty", "coptracknumber", "copconfiguredcode", "coplot", "copproject", "copwbs", "copplanqty"}).finish();
            mftOrderDataSet = mftOrderDataSet.join(bomDataSet, JoinType.INNER).on("bomid","id").on("copmaterial", "copentrymaterial").on("copauxproperty", "copentryauxproperty")
                    .select(mftOrderDataSet.getRowMeta().getFieldNames(),
                            new String[]{"copentryprocessseq", "copentryoperationnum"}).finish();
            dealHsByJointProductByGroup(standCostCalcParam, prdGroupDataSet, mftOrderDataSet);
        }
    }

    /**
     * Handles documents whose valid co entries are all 10730: the main coefficient comes from the
     * head output percent or is one, and each by-product quantity is stored for purchase pricing
     * without weighting.
     */
    private static void dealNoByProductByGroup(StandCostCalcParam standCostCalcParam, List<Long> noByProductBomIds, String entity, DataSet noByProductDataSet) {
        if (CadEmptyUtils.isEmpty(noByProductBomIds)) {
            return;
        }
        DataSet bomDataSet = null;

        // getCoByBomDataSet returns null for entities other than cad_costbom and pdm_mftbom, which
        // ends the method below.
        if ("fmm_programe".equals(entity)) {
            bomDataSet = noByProductDataSet;
        } else {
            bomDataSet = getCoByBomDataSet(noByProductBomIds, standCostCalcParam.getCalcDate(), entity);
        }
        if (bomDataSet == null) {
            return;
        }
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            String keycol = "";
            String coKeycol = "";
            // Cost BOM rows carry stored keys; for other sources both keys are built from
            // material, auxiliary property, configured code and wbs, and the co key reuses the
            // main row's configured code and wbs.
            if ("cad_costbom".equals(entity)) {
                keycol = row.getString("bkeycol");
                coKeycol = row.getString("copentrykeycol");
            } else {
                //构造主产品key
                Map<String, Object> keycolMap = new HashMap<>(16);

                keycolMap.put("material", row.get("material"));
                keycolMap.put("auxproperty", row.getLong("auxproperty"));
                keycolMap.put("configuredcode", row.get("configuredcode"));
                keycolMap.put("wbs", row.get("wbs"));
                keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
                //构造联副产品key
                Map<String, Object> coKeycolMap = new HashMap<>(16);

                coKeycolMap.put("material", row.get("copentrymaterial"));
                coKeycolMap.put("auxproperty", row.getLong("copentryauxproperty"));
                coKeycolMap.put("configuredcode", row.get("configuredcode"));
                coKeycolMap.put("wbs", row.get("wbs"));
                coKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList<>(), true).getKeycol();
            }

            String productType = row.getString("copentrytype");
            // Only the first row of a main key sets its coefficient. Example: ispercent with
            // headoutputpercent 80 gives 0.8000000000, which is also recorded in params through
            // BomHelper; without ispercent the coefficient is 1.
            if (!standCostCalcParam.getMainProductMap().containsKey(keycol)) {

                if (row.getBoolean("ispercent")) {
                    BigDecimal headOutputPercent = row.getBigDecimal("headoutputpercent").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                    standCostCalcParam.getMainProductMap().put(keycol, headOutputPercent);
                    BomHelper.setMainProdPercentToParams(standCostCalcParam.getParams(), keycol, headOutputPercent);
                } else {
                    standCostCalcParam.getMainProductMap().put(keycol, BigDecimal.ONE);
                }
            }
            // copentryqty is already outputpercent/100 for percent BOMs (see getCoByBomDataSet); a
            // later row for the same main and co key overwrites the earlier value.
            if ("10730".equals(productType)) {
                Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(keycol, p -> new HashMap<>());
                mainAndCoByProductWithPurPriceMap.put(coKeycol, row.getBigDecimal("copentryqty"));
                //不计算采购类副产品系数
            }
            //汇总需要取数的工序


            standCostCalcParam.getMaterialProcessInfoMap().computeIfAbsent(keycol + "@" + coKeycol, p -> new HashSet<>())
                    .add(row.getString("copentryprocessseq") + "@" + row.getString("copentryoperationnum"));
            // A non-empty co key is added to the key list only when not already present, so each
            // appears once.
            if (!CadEmptyUtils.isEmpty(coKeycol)) {
                if (!standCostCalcParam.getKeycols().contains(coKeycol)) {
                    standCostCalcParam.getKeycols().add(coKeycol);
                }
            }
        }
    }


    /**
     * Order version of the unweighted path: keys are order entry ids as strings, the main
     * coefficient is the entry's planqty, and only children of product type "B" produce by-product
     * data.
     */
    private static void dealHsNoByProductByGroup(StandCostCalcParam standCostCalcParam, DataSet mftOrderDataSet) {
        if (mftOrderDataSet == null) {
            return;
        }
        while (mftOrderDataSet.hasNext()) {
            Row row = mftOrderDataSet.next();
            Long entryId = row.getLong("entryid");
            String productType = row.getString("producttype");
            //主产品系数
            if (!standCostCalcParam.getMainProductMap().containsKey(String.valueOf(entryId))) {
                standCostCalcParam.getMainProductMap().put(String.valueOf(entryId), row.getBigDecimal("planqty"));
            }
            //副产品系数
            if ("B".equals(productType)) {
                //构造联副产品key
                Map<String, Object> keycolMap = new HashMap<>(16);

                // The co key uses seven child dimensions, including tracking number, project and
                // lot, unlike the four used on the BOM path.
                keycolMap.put("material", row.get("copmaterial"));
                keycolMap.put("auxproperty", row.getLong("copauxproperty"));
                keycolMap.put("configuredcode", row.get("copconfiguredcode"));
                keycolMap.put("tracknumber", row.get("coptracknumber"));
                keycolMap.put("project", row.get("copproject"));
                keycolMap.put("lot", row.get("coplot"));
                keycolMap.put("wbs", row.get("copwbs"));
                String coKeycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
                Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(String.valueOf(entryId), p -> new HashMap<>());
                // The stored value is the main entry's planqty, not the child's copplanqty; the
                // process string below has five "@" fields: sequence, operation, child entry id,
                // child seq and that planqty.
                mainAndCoByProductWithPurPriceMap.put(coKeycol, row.getBigDecimal("planqty"));

                //汇总需要取数的工序
                standCostCalcParam.getMaterialProcessInfoMap().computeIfAbsent(entryId + "@" + coKeycol, p -> new HashSet<>())
                        .add(row.getString("copentryprocessseq") + "@" + row.getString("copentryoperationnum") + "@" + row.getString("copentryid") + "@" + row.getString("copseq") + "@" + row.getBigDecimal("planqty"));
            }
        }
    }

    /**
     * Weighted path for BOMs with 10720 co entries: each BOM row is matched to a product group for
     * its main product, each co entry to a weight in that group, and coefficients are shares of
     * the summed weights.
     */
    private static void dealByJointProductByGroup(StandCostCalcParam standCostCalcParam, List<Long> byProductBomCoEntryIds, Set<Long> materialIds, String entity, DataSet byProductDataSet) {
        if (CadEmptyUtils.isEmpty(byProductBomCoEntryIds)) {
            return;
        }
        DataSet bomDataSet = null;

        if ("fmm_programe".equals(entity)) {
            bomDataSet = byProductDataSet;
        } else {
            bomDataSet = getCoByBomDataSet(byProductBomCoEntryIds, standCostCalcParam.getCalcDate(), entity);
        }
        if (bomDataSet == null) {
            return;
        }

        // Groups are loaded by cost type, materials and calc date; producttype 'C' rows give the
        // main product and its weight, the other rows give joint and by products with their
        // weights.
        DataSet prdGroupDataSet = ProductGroupHelper.getStdCalcPrdGroupDataSet(standCostCalcParam.getCostTypeId(), materialIds, standCostCalcParam.getCalcDate());
        DataSet mainDataSet = prdGroupDataSet.filter("producttype = 'C'");
        DataSet byJointDataSet = prdGroupDataSet.filter("producttype != 'C'");
        // distinct keeps one main row per group, org, material and auxiliary property, so repeated
        // main rows do not multiply BOM rows in the left joins below.
        mainDataSet = mainDataSet.select("prdgroupid,calorg,manuorg,material,auxpty,weight maniweight,producttype").distinct();

        // 筛选bomDataSet按单据组织+物料过滤
        DataSet proMainDataSet = mainDataSet.filter("manuorg>0");
        DataSet nonproMainDataSet = mainDataSet.filter("manuorg=0");
        DataSet proDataSet = bomDataSet.copy().join(proMainDataSet,JoinType.LEFT).on("manuorg","manuorg").on("material","material").on("auxproperty","auxpty")
                .select(bomDataSet.getRowMeta().getFieldNames(),new String[]{"prdgroupid","maniweight"}).finish();
        // After a left join, prdgroupid is null for rows that found no group, which splits matched
        // from unmatched rows.
        DataSet manuorg_is_not_null = proDataSet.filter("prdgroupid > 0");
        DataSet nonProDataSet = proDataSet.filter("prdgroupid is null");
        // Re-selecting drops the prdgroupid and maniweight columns added by the first join so the
        // second join can add them again; cost BOMs keep their stored key columns.
        if("cad_costbom".equals(entity)) {
            nonProDataSet = nonProDataSet.select("id,manuorg,bkeycol,material,auxproperty,configuredcode,wbs,copentrytype,copentrykeycol,copentrymaterial,copentryauxproperty,ispercent,copentryqty,copentryprocessseq,copentryoperationnum,headoutputpercent");
        }else{
            nonProDataSet = nonProDataSet.select("id,manuorg,material,auxproperty,configuredcode,wbs,copentrytype,copentrymaterial,copentryauxproperty,ispercent,copentryqty,copentryprocessseq,copentryoperationnum,headoutputpercent");
        }
        nonProDataSet = nonProDataSet.join(nonproMainDataSet,JoinType.LEFT).on("material","material").on("auxproperty","auxpty")
                .select(nonProDataSet.getRowMeta().getFieldNames(),new String[]{"prdgroupid","maniweight"}).finish();
        // Rows still without a group end in nonDataSet and are reported instead of getting
        // coefficients.
        DataSet manuorg_is_null = nonProDataSet.filter("prdgroupid > 0");
        DataSet nonDataSet = nonProDataSet.filter("prdgroupid is null");
        DataSet prdDataSet = manuorg_is_not_null.union(manuorg_is_null);

        // Group product types B and A are translated to the BOM codes 10730 and 10720 so they can
        // be joined against copentrytype.
        byJointDataSet = byJointDataSet.select("prdgroupid as byprdgroupid,calorg,manuorg,material,auxpty,weight,element,subelement,allocweight,case when producttype='B' then '10730' when producttype='A' then '10720' else producttype end producttype");

        //取副产品组对应权重
        prdDataSet = prdDataSet.join(byJointDataSet, JoinType.LEFT).on("prdgroupid", "byprdgroupid")
                .on("copentrytype", "producttype")
                .on("copentrymaterial", "material")
                .on("copentryauxproperty", "auxpty")
                .select(prdDataSet.getRowMeta().getFieldNames(), new String[]{"byprdgroupid", "weight", "element", "subelement", "allocweight"}).finish();
        // newweight is co entry quantity times group weight; rows with no matching group weight
        // are split off just below.
        prdDataSet = prdDataSet.addField("copentryqty*weight", "newweight");
        //筛选出联副产品权重表中副产品组id不为空的数据
        DataSet dataSet = prdDataSet.filter("byprdgroupid > 0");
        DataSet nonByJointDataSet = prdDataSet.filter("byprdgroupid is null");
        //计算出每个联副产品组权重和
        DataSet copyDataSet = dataSet.copy();
        // Sums newweight over all matched co rows of a BOM id, 10730 rows included. Example: main
        // weight 2 without percent, a 10720 row with quantity 1 and weight 3 (newweight 3) and a
        // 10730 row with quantity 2 and weight 1 (newweight 2) give bysumweight 5 and sumWeight 7.
        DataSet byWeightDataSet = copyDataSet.groupBy(new String[]{"id"}).sum("newweight", "bysumweight").finish();
        // 将每个副产品组权重和更新到联副产品表联副产品权重表中
        dataSet = dataSet.join(byWeightDataSet, JoinType.INNER).on("id", "id")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"bysumweight"}).finish();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String keycol = "";
            String coKeycol = "";
            if ("cad_costbom".equals(entity)) {
                keycol = row.getString("bkeycol");
                coKeycol = row.getString("copentrykeycol");
            } else {
                //构造主产品key
                Map<String, Object> keycolMap = new HashMap<>(16);

                keycolMap.put("material", row.get("material"));
                keycolMap.put("auxproperty", row.getLong("auxproperty"));
                keycolMap.put("configuredcode", row.get("configuredcode"));
                keycolMap.put("wbs", row.get("wbs"));
                keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
                //构造联副产品key
                Map<String, Object> coKeycolMap = new HashMap<>(16);

                coKeycolMap.put("material", row.get("copentrymaterial"));
                coKeycolMap.put("auxproperty", row.getLong("copentryauxproperty"));
                coKeycolMap.put("configuredcode", row.get("configuredcode"));
                coKeycolMap.put("wbs", row.get("wbs"));
                coKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList<>(), true).getKeycol();
            }
            BigDecimal maniweight = BigDecimal.ZERO;
            // With ispercent the group main weight is scaled by headoutputpercent/100, e.g. weight
            // 2 at 50 percent gives 1; the percent is also recorded in params.
            if (row.getBoolean("ispercent")) {
                BigDecimal outputPercent = row.getBigDecimal("headoutputpercent").divide(new BigDecimal("100"), 10, RoundingMode.HALF_UP);
                maniweight = row.getBigDecimal("maniweight").multiply(outputPercent);
                BomHelper.setMainProdPercentToParams(standCostCalcParam.getParams(), keycol, outputPercent);
            } else {
                maniweight = row.getBigDecimal("maniweight");
            }
            BigDecimal sumWeight = maniweight.add(row.getBigDecimal("bysumweight"));

            String productType = row.getString("copentrytype");
            if (!standCostCalcParam.getMainProductMap().containsKey(keycol)) {
                // Continuing the example, the main coefficient is 2/7 = 0.2857142857, written only
                // for the first row of the key; a zero sumWeight makes divide throw
                // ArithmeticException.
                standCostCalcParam.getMainProductMap().put(keycol, maniweight.divide(sumWeight, 10, RoundingMode.HALF_UP));
            }
            //副产品系数
            if ("10730".equals(productType)) {
                // 10730 rows keep their raw quantity for purchase pricing, yet their weight still
                // counts in sumWeight above.
                Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(keycol, p -> new HashMap<>());
                mainAndCoByProductWithPurPriceMap.put(coKeycol, row.getBigDecimal("copentryqty"));
                //采购类联副产品不计算权重

            } else if ("10720".equals(productType)) {
                Map<String, BigDecimal> byProductInfoMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap().computeIfAbsent(keycol, p -> new HashMap<>());
                // A 10720 coefficient is newweight/sumWeight, 3/7 = 0.4285714286 in the example,
                // so main and 10720 shares leave room for the 10730 weight.
                byProductInfoMap.put(coKeycol, row.getBigDecimal("newweight").divide(sumWeight, 10, RoundingMode.HALF_UP));
            }
            //汇总需要取数的工序
            standCostCalcParam.getMaterialProcessInfoMap().computeIfAbsent(keycol + "@" + coKeycol, p -> new HashSet<>())
                    .add(row.getString("copentryprocessseq") + "@" + row.getString("copentryoperationnum") + "@" + row.getString("copentryqty"));
            // A non-empty co key is added to the key list only once.
            if (!CadEmptyUtils.isEmpty(coKeycol)) {
                if (!standCostCalcParam.getKeycols().contains(coKeycol)) {
                    standCostCalcParam.getKeycols().add(coKeycol);
                }
            }
        }
        // Unmatched rows are reported after the loop; each call replaces any earlier value stored
        // under the same params key.
        dealNoProdGroupMainCheckResult(standCostCalcParam, nonDataSet, entity);
        dealNotAllByJointProdCheckResult(standCostCalcParam, nonByJointDataSet, entity);
    }


    /**
     * Order version of the weighted path; rows are order children of type A or B keyed by order
     * entry id, and groups may be bound to a particular order entry through probill.
     */
    private static void dealHsByJointProductByGroup(StandCostCalcParam standCostCalcParam, DataSet prdGroupDataSet, DataSet mftOrderDataSet) {
        if (mftOrderDataSet == null || prdGroupDataSet == null) {
            return;
        }
        DataSet mainDataSet = prdGroupDataSet.filter("producttype = 'C'");
        DataSet byJointDataSet = prdGroupDataSet.filter("producttype != 'C'");
        mainDataSet = mainDataSet.select("probill,prdgroupid,calorg,manuorg,material,auxpty,alloctype mainalloctype,weight maniweight,producttype").distinct();

        // 筛选mftOrderDataSet按单据组织+物料过滤
        DataSet proMainDataSet = mainDataSet.filter("manuorg>0");
        DataSet nonproMainDataSet = mainDataSet.filter("manuorg=0");
        // proMainDataSet is copied here because it is filtered and joined again for the second
        // tier.
        DataSet proDataSet = mftOrderDataSet.copy().join(proMainDataSet.copy(),JoinType.LEFT).on("manuorg","manuorg").on("entryid","probill").on("material","material").on("auxproperty","auxpty")
                .select(mftOrderDataSet.getRowMeta().getFieldNames(),new String[]{"prdgroupid","mainalloctype","maniweight"}).finish();
        DataSet manuorg_probill = proDataSet.filter("prdgroupid > 0");
        DataSet proProbillDataSet = proDataSet.filter("prdgroupid is null");
        // Re-selecting the order columns drops the group fields the last join added, so the next
        // tier's join can add them afresh; the same is done before each later tier.
        proProbillDataSet = proProbillDataSet.select("manuorg,entryid,bomid,material,auxproperty,planqty,producttype,copentryid,copseq,copmaterial,copauxproperty"
                + ",coptracknumber,copconfiguredcode,coplot,copproject,copwbs,copplanqty,copentryprocessseq,copentryoperationnum");
        proMainDataSet = proMainDataSet.filter("probill=0");
        proProbillDataSet = proProbillDataSet.join(proMainDataSet,JoinType.LEFT).on("manuorg","manuorg").on("material","material").on("auxproperty","auxpty")
                .select(proProbillDataSet.getRowMeta().getFieldNames(),new String[]{"prdgroupid","mainalloctype","maniweight"}).finish();
        DataSet manuorg_nonprobill = proProbillDataSet.filter("prdgroupid > 0");

        DataSet proOrgDataSet = proProbillDataSet.filter("prdgroupid is null");
        proOrgDataSet = proOrgDataSet.select("manuorg,entryid,bomid,material,auxproperty,planqty,producttype,copentryid,copseq,copmaterial,copauxproperty"
                + ",coptracknumber,copconfiguredcode,coplot,copproject,copwbs,copplanqty,copentryprocessseq,copentryoperationnum");
        proOrgDataSet = proOrgDataSet.join(nonproMainDataSet.copy(),JoinType.LEFT).on("entryid","probill").on("material","material").on("auxproperty","auxpty")
                .select(proOrgDataSet.getRowMeta().getFieldNames(),new String[]{"prdgroupid","mainalloctype","maniweight"}).finish();
        DataSet org_probill = proOrgDataSet.filter("prdgroupid > 0");

        DataSet orgProbillDataSet = proOrgDataSet.filter("prdgroupid is null");
        orgProbillDataSet = orgProbillDataSet.select("manuorg,entryid,bomid,material,auxproperty,planqty,producttype,copentryid,copseq,copmaterial,copauxproperty"
                + ",coptracknumber,copconfiguredcode,coplot,copproject,copwbs,copplanqty,copentryprocessseq,copentryoperationnum");
        nonproMainDataSet = nonproMainDataSet.filter("probill=0");
        orgProbillDataSet = orgProbillDataSet.join(nonproMainDataSet,JoinType.LEFT).on("material","material").on("auxproperty","auxpty")
                .select(orgProbillDataSet.getRowMeta().getFieldNames(),new String[]{"prdgroupid","mainalloctype","maniweight"}).finish();
        DataSet org_nonprobill = orgProbillDataSet.filter("prdgroupid > 0");
        DataSet nonDataSet = orgProbillDataSet.filter("prdgroupid is null");
        // The four matched tiers have identical columns, so they can be unioned into one set.
        DataSet prdDataSet = manuorg_probill.union(manuorg_nonprobill).union(org_probill).union(org_nonprobill);

        // Product type codes stay A and B here because order children use the same codes.
        byJointDataSet = byJointDataSet.select("prdgroupid as byprdgroupid,calorg,manuorg,material,auxpty,alloctype,weight,element,subelement,allocweight,producttype");
        prdDataSet = prdDataSet.join(byJointDataSet, JoinType.LEFT)
                .on("prdgroupid", "byprdgroupid")
                .on("producttype","producttype")
                .on("copmaterial","material")
                .on("copauxproperty","auxpty")
                .select(prdDataSet.getRowMeta().getFieldNames(), new String[]{"byprdgroupid", "alloctype","weight", "element", "subelement", "allocweight"}).finish();
        // Normalises quantities per unit of main plan: planqty becomes 1 (or stays 0), copplanqty
        // becomes copplanqty/planqty, and the original planqty is kept as mainplanqty. Example:
        // planqty 100 and copplanqty 20 give copplanqty 0.2.
        prdDataSet = prdDataSet.select("manuorg,entryid,bomid,material,auxproperty,planqty as mainplanqty,case when planqty!=0 then planqty/planqty else planqty end planqty,producttype,copentryid,copseq,copmaterial,copauxproperty"
                + ",coptracknumber,copconfiguredcode,coplot,copproject,copwbs,case when planqty!=0 then copplanqty/planqty else copplanqty end copplanqty,copentryprocessseq,copentryoperationnum,"
                + "prdgroupid,mainalloctype,maniweight,byprdgroupid,alloctype,weight,element,subelement,allocweight");
        // newweight is per-unit child quantity times group weight, e.g. 0.2 × 0.5 = 0.1.
        prdDataSet = prdDataSet.addField("copplanqty*weight", "newweight");
        //筛选出联副产品权重表中副产品组id不为空的数据
        DataSet dataSet = prdDataSet.filter("byprdgroupid > 0");
        DataSet nonByJointDataSet = prdDataSet.filter("byprdgroupid is null");
        //计算出每个联副产品组权重和
        DataSet copyDataSet = dataSet.copy().filter("producttype!='B'");
        DataSet byWeightDataSet = copyDataSet.groupBy(new String[]{"entryid"}).sum("newweight", "bysumweight").finish();
        // 将每个副产品组权重和更新到联副产品表联副产品权重表中
        dataSet = dataSet.join(byWeightDataSet, JoinType.INNER).on("entryid", "entryid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"bysumweight"}).finish();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long entryId = row.getLong("entryid");
            //构造联副产品key
            Map<String, Object> keycolMap = new HashMap<>(16);

            keycolMap.put("material", row.get("copmaterial"));
            keycolMap.put("auxproperty", row.getLong("copauxproperty"));
            keycolMap.put("configuredcode", row.get("copconfiguredcode"));
            keycolMap.put("tracknumber", row.get("coptracknumber"));
            keycolMap.put("project", row.get("copproject"));
            keycolMap.put("lot", row.get("coplot"));
            keycolMap.put("wbs", row.get("copwbs"));
            String coKeycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
            // Example: maniweight 1 and a single A child with newweight 0.1 give sumWeight 1.1,
            // main coefficient 0.9090909091 and child coefficient 0.0909090909.
            BigDecimal sumWeight = row.getBigDecimal("maniweight").add(row.getBigDecimal("bysumweight"));

            String productType = row.getString("producttype");
            if (!standCostCalcParam.getMainProductMap().containsKey(String.valueOf(entryId))) {
                // A zero sum leaves the main coefficient unset instead of dividing; the A branch
                // below has the same guard.
                if(BigDecimal.ZERO.compareTo(sumWeight) != 0) {
                	  standCostCalcParam.getMainProductMap().put(String.valueOf(entryId), row.getBigDecimal("maniweight").divide(sumWeight, 10, RoundingMode.HALF_UP));
                }
            }
            //副产品系数
            BigDecimal qty = row.getBigDecimal("copplanqty").multiply(row.getBigDecimal("mainplanqty"));
            if ("B".equals(productType)) {//采购副产品不按权重
                Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(String.valueOf(entryId), p -> new HashMap<>());
                mainAndCoByProductWithPurPriceMap.put(coKeycol, qty);
            } else if ("A".equals(productType) && BigDecimal.ZERO.compareTo(sumWeight) != 0) {
                Map<String, BigDecimal> byProductInfoMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap().computeIfAbsent(String.valueOf(entryId), p -> new HashMap<>());
                byProductInfoMap.put(coKeycol, row.getBigDecimal("newweight").divide(sumWeight, 10, RoundingMode.HALF_UP));
            }
            // The process string holds sequence, operation, child entry id, child seq and the
            // restored quantity.
            standCostCalcParam.getMaterialProcessInfoMap().computeIfAbsent(entryId + "@" + coKeycol, p -> new HashSet<>())
                    .add(row.getString("copentryprocessseq") + "@" + row.getString("copentryoperationnum") + "@" + row.getString("copentryid")+ "@" + row.getString("copseq")+ "@" + qty);
        }

        // Order versions of the reports key by order entry id instead of product keys.
        dealNoProdGroupMainCheckResult(standCostCalcParam, nonDataSet);
        dealNotAllByJointProdCheckResult(standCostCalcParam, nonByJointDataSet);
    }



    /**
     * Loads co entries of type 10720 or 10730 for the given co-product BOMs that are valid on the
     * date (valid date ≤ date ≤ invalid date), one row per co entry; returns null for any entity
     * other than cad_costbom and pdm_mftbom.
     */
    private static DataSet getCoByBomDataSet(List<Long> BomIds, Date date, String entity) {

        QFilter bomFilter = new QFilter("id", "in", BomIds);
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));
        bomFilter.and(new QFilter("copentry.copentrytype", "in", new String[]{"10720", "10730"}));
        QFilter timeFilter = new QFilter("copentry.copentryvaliddate", "<=", date);
        timeFilter.and(new QFilter("copentry.copentryinvaliddate", ">=", date));

        DataSet bomDataSet = null;
        if ("cad_costbom".equals(entity)) {
            // Cost BOMs give every co entry process sequence and operation number '999999', so in
            // getProcessEntryIds every process numbered at or below that passes the filter.
            bomDataSet = QueryServiceHelper.queryDataSet("getCoByBomDataSet#1", entity,
                    "id,manuorg,keycol bkeycol,material,auxproperty,configuredcode,wbs,copentry.copentrytype copentrytype,copentry.copentrykeycol copentrykeycol"
                            + ",copentry.copentrymaterial copentrymaterial,copentry.copentryauxproperty copentryauxproperty,type.ispercent ispercent,headoutputpercent,copentry.outputpercent outputpercent,copentry.copentryqty copentryqty,'999999' as copentryprocessseq,'999999' as copentryoperationnum"
                    , new QFilter[]{bomFilter, timeFilter}, null);

            // For percent-type BOMs copentryqty is replaced by outputpercent/100, e.g. 25 becomes
            // 0.25, so callers read one quantity column whatever the BOM type.
            bomDataSet = bomDataSet.select("id,manuorg,bkeycol,material,auxproperty,configuredcode,wbs,copentrytype,copentrykeycol,copentrymaterial,copentryauxproperty,ispercent,case when ispercent then outputpercent/100 else copentryqty end copentryqty,copentryprocessseq,copentryoperationnum,headoutputpercent");
        } else if ("pdm_mftbom".equals(entity)) {
            // Manufacturing BOMs return master material ids for main and co material, and a blank
            // process sequence or operation number becomes '999999'.
            bomDataSet = QueryServiceHelper.queryDataSet("getCoByBomDataSet#2", entity,
                    "id,createorg manuorg,material.masterid.masterid material,auxproperty,configuredcode,wbs,copentry.copentrytype copentrytype,copentry.copentrymaterial.masterid.masterid copentrymaterial,copentry.copentryauxproperty copentryauxproperty,type.ispercent ispercent,headoutputpercent,copentry.outputpercent outputpercent,copentry.copentryqty copentryqty,"
                            + "case when copentry.copentryprocessseq = ' ' then '999999' else copentry.copentryprocessseq end copentryprocessseq,case when copentry.copentryoperationnum = ' ' then '999999' else copentry.copentryoperationnum end copentryoperationnum",
                    new QFilter[]{bomFilter, timeFilter}, null);

            bomDataSet = bomDataSet.select("id,manuorg,material,auxproperty,configuredcode,wbs,copentrytype,copentrymaterial,copentryauxproperty,ispercent,case when ispercent then outputpercent/100 else copentryqty end copentryqty,copentryprocessseq,copentryoperationnum,headoutputpercent");
        }
        return bomDataSet;
    }

    /**
     * Reads entries of bills with billstatus C and planstatus C, restricted to the given entry ids
     * and BOMs; with isContainCoByMat the children of those entries are included too, though
     * callers here pass false.
     */
    private static DataSet getMftOrderDataSet(List<Long> BomIds, Set<Long> orderEntryIds, Boolean isContainCoByMat, String entity) {

        QFilter idFilter = new QFilter("treeentryentity.id", "in", orderEntryIds);
        if (isContainCoByMat) {
            idFilter.or(new QFilter("treeentryentity.pid", "in", orderEntryIds));
        }
        QFilter bomFilter = new QFilter("treeentryentity.bomid", "in", BomIds);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        statusFilter.and("treeentryentity.planstatus", "=", "C");

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMftOrderDataSet", entity,
                "org.id as manuorg,treeentryentity.id as entryid,treeentryentity.material.masterid as material,treeentryentity.auxproperty as auxproperty,"
                        + "treeentryentity.tracknumber as tracknumber,treeentryentity.configuredcode as configuredcode,treeentryentity.batchno as lot,treeentryentity.bdproject as project,"
                        + "treeentryentity.wbs as wbs,treeentryentity.bomid as bomid,treeentryentity.planqty as planqty"
                , new QFilter[]{idFilter, bomFilter, statusFilter}, null);

        return bomDataSet;
    }

    /**
     * Reads child entries (pid in the given ids) of bills with billstatus C and planstatus C, with
     * product type, seq and planned quantity; these are the joint and by products joined to their
     * main entries by pid.
     */
    private static DataSet getCoByMatMftOrderDataSet(List<Long> BomIds, Set<Long> orderEntryIds, String entity) {

        QFilter idFilter = new QFilter("treeentryentity.pid", "in", orderEntryIds);
        QFilter bomFilter = new QFilter("treeentryentity.bomid", "in", BomIds);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        statusFilter.and("treeentryentity.planstatus", "=", "C");

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMftOrderDataSet", entity,
                "org.id as manuorg,treeentryentity.id as copentryid,treeentryentity.pid as pid,treeentryentity.seq as copseq,treeentryentity.producttype as producttype,treeentryentity.material.masterid as copmaterial,treeentryentity.auxproperty as copauxproperty,"
                        + "treeentryentity.tracknumber as coptracknumber,treeentryentity.configuredcode as copconfiguredcode,treeentryentity.planqty as copplanqty,treeentryentity.batchno as coplot,treeentryentity.bdproject as copproject,"
                        + "treeentryentity.wbs as copwbs"
                , new QFilter[]{idFilter, bomFilter, statusFilter}, null);

        return bomDataSet;
    }


    /**
     * Collects main keys of BOM rows without a product group into a set stored as "nonPrdGroup";
     * nothing is stored when the set is empty, leaving any earlier value in place.
     */
    private static void dealNoProdGroupMainCheckResult(StandCostCalcParam standCostCalcParam, DataSet noProdGroupMainDataSet, String entity) {
        Set<String> mainKeycols = new HashSet<>(10);
        while (noProdGroupMainDataSet.hasNext()) {
            Row row = noProdGroupMainDataSet.next();
            String keycol = "";
            if ("cad_costbom".equals(entity)) {
                keycol = row.getString("bkeycol");
            } else {
                //构造主产品key
                Map<String, Object> keycolMap = new HashMap<>(16);

                keycolMap.put("material", row.get("material"));
                keycolMap.put("auxproperty", row.getLong("auxproperty"));
                keycolMap.put("configuredcode", row.get("configuredcode"));
                keycolMap.put("wbs", row.get("wbs"));
                keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
            }

            mainKeycols.add(keycol);
        }
        if (!CadEmptyUtils.isEmpty(mainKeycols)) {
            standCostCalcParam.getParams().put("nonPrdGroup", mainKeycols);
        }
    }

    /**
     * Order version: the distinct order entry ids, as strings, are stored as "nonPrdGroup".
     */
    private static void dealNoProdGroupMainCheckResult(StandCostCalcParam standCostCalcParam, DataSet noProdGroupMainDataSet) {
        DataSet dataSet = noProdGroupMainDataSet.select("entryid").distinct();
        Set<String> orderIds = new HashSet<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            orderIds.add(row.getString("entryid"));
        }
        if (!CadEmptyUtils.isEmpty(orderIds)) {
            standCostCalcParam.getParams().put("nonPrdGroup", orderIds);
        }
    }

    /**
     * Groups unweighted co rows as mainKey@prdgroupid, then product type, then co keys, and stores
     * the map as "nonByJointPrdGroup" when it is not empty.
     */
    private static void dealNotAllByJointProdCheckResult(StandCostCalcParam standCostCalcParam, DataSet notAllByJointProdDataSet, String entity) {
        if (notAllByJointProdDataSet == null) {
            return;
        }
        Map<String, Map<String, Set<String>>> byJointInfoMap = new HashMap<>(16);
        while (notAllByJointProdDataSet.hasNext()) {
            Row row = notAllByJointProdDataSet.next();
            String keycol = "";
            String coKeycol = "";
            if ("cad_costbom".equals(entity)) {
                keycol = row.getString("bkeycol");
                coKeycol = row.getString("copentrykeycol");
            } else {
                //构造主产品key
                Map<String, Object> keycolMap = new HashMap<>(16);

                keycolMap.put("material", row.get("material"));
                keycolMap.put("auxproperty", row.getLong("auxproperty"));
                keycolMap.put("configuredcode", row.get("configuredcode"));
                keycolMap.put("wbs", row.get("wbs"));
                keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
                //构造联副产品key
                Map<String, Object> coKeycolMap = new HashMap<>(16);

                coKeycolMap.put("material", row.get("copentrymaterial"));
                coKeycolMap.put("auxproperty", row.getLong("copentryauxproperty"));
                coKeycolMap.put("configuredcode", row.get("configuredcode"));
                coKeycolMap.put("wbs", row.get("wbs"));
                coKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList<>(), true).getKeycol();
            }

            String productType = row.getString("copentrytype");
            // prdgroupid here is the main product's group, which matched, while the co entry found
            // no weight in it.
            Map<String, Set<String>> map = byJointInfoMap.computeIfAbsent(keycol + "@" + row.getLong("prdgroupid"), p -> new HashMap<>());
            map.computeIfAbsent(productType, p -> new HashSet<>()).add(coKeycol);
        }
        if (!CadEmptyUtils.isEmpty(byJointInfoMap)) {
            standCostCalcParam.getParams().put("nonByJointPrdGroup", byJointInfoMap);
        }

    }

    /**
     * Order version: the outer key is entryid@prdgroupid, and the co key is built from material,
     * auxiliary property, configured code and tracking number only, fewer than the seven
     * dimensions used for coefficient keys in this class.
     */
    private static void dealNotAllByJointProdCheckResult(StandCostCalcParam standCostCalcParam, DataSet notAllByJointProdDataSet) {
        if (notAllByJointProdDataSet == null) {
            return;
        }
        Map<String, Map<String, Set<String>>> byJointInfoMap = new HashMap<>(16);
        while (notAllByJointProdDataSet.hasNext()) {
            Row row = notAllByJointProdDataSet.next();
            //构造联副产品key
            Map<String, Object> keycolMap = new HashMap<>(16);

            keycolMap.put("material", row.get("copmaterial"));
            keycolMap.put("auxproperty", row.getLong("copauxproperty"));
            keycolMap.put("configuredcode", row.get("copconfiguredcode"));
            keycolMap.put("tracknumber", row.get("coptracknumber"));
            String coKeycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();

            String productType = row.getString("producttype");
            Map<String, Set<String>> map = byJointInfoMap.computeIfAbsent(row.getLong("entryid") + "@" + row.getLong("prdgroupid"), p -> new HashMap<>());
            map.computeIfAbsent(productType, p -> new HashSet<>()).add(coKeycol);
        }
        if (!CadEmptyUtils.isEmpty(byJointInfoMap)) {
            standCostCalcParam.getParams().put("nonByJointPrdGroup", byJointInfoMap);
        }
    }

    /**
     * Splits BOM ids by co entries valid on calcDate. Example: BOM 1 with a 10720 and a 10730 row
     * and BOM 2 with one 10730 row give byProductBomIds [1] and noByProductBomIds [2]. BOMs
     * without a valid co entry go to neither list, and an id repeats when a BOM has several
     * matching rows of the same kind.
     */
    private static void groupBomIds(String entity, Set<Long> bomIds, Date calcDate, List<Long> noByProductBomIds, List<Long> byProductBomIds) {
        if (CadEmptyUtils.isEmpty(bomIds)) {
            return;
        }
        QFilter bomFilter = new QFilter("id", "in", bomIds);
        bomFilter.and(new QFilter("iscoproduct", "=", "1"));
        QFilter timeFilter = new QFilter("copentry.copentryvaliddate", "<=", calcDate);
        timeFilter.and(new QFilter("copentry.copentryinvaliddate", ">=", calcDate));

        DataSet bomDataSet = QueryServiceHelper.queryDataSet("groupBomIds", entity,
                "id,copentry.copentrytype copentrytype"
                , new QFilter[]{bomFilter, timeFilter}, null);
        // No valid co entry at all leaves both lists unchanged.
        if (bomDataSet.isEmpty()) {
            return;
        }

        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            String copentryType = row.getString("copentrytype");
            if ("10720".equals(copentryType)) {
                byProductBomIds.add(row.getLong("id"));
            }
            //全部数据
            noByProductBomIds.add(row.getLong("id"));
        }
        //剔除含副产品明细的id
        noByProductBomIds.removeAll(byProductBomIds);
    }

    /**
     * Returns entry ids of the main product's processes that are not after the co product's
     * process: the co process comes from the mainKeycol@byJointKeycol set, candidates from the
     * mainKeycol set, whose strings must carry an entry id as third "@" field. Example: co info
     * 20@10 with candidates 10@5@101, 20@10@102 and 20@15@103 gives [101, 102]. Any empty lookup
     * gives an empty list.
     */
    public static List<Long> getProcessEntryIds(Map<String, Set<String>> materialProcessInfoMap, String mainKeycol, String byJointKeycol) {
        if (CadEmptyUtils.isEmpty(materialProcessInfoMap)) {
            return new ArrayList<>();
        }

        Set<String> processInfos = materialProcessInfoMap.get(mainKeycol);
        if (CadEmptyUtils.isEmpty(processInfos)) {
            return new ArrayList<>();
        }

        Set<String> byJointMatProcessInfos = materialProcessInfoMap.get(mainKeycol + "@" + byJointKeycol);
        if (CadEmptyUtils.isEmpty(byJointMatProcessInfos)) {
            return new ArrayList<>();
        }
        //取第一个工序信息
        String byJointMatProcessInfo = byJointMatProcessInfos.toArray(new String[0])[0];
        String[] byJoints = byJointMatProcessInfo.split("@");
        // Both co fields must be numeric; an empty value makes Integer.parseInt throw
        // NumberFormatException, whereas empty candidate fields below count as 0.
        int processSeq = Integer.parseInt(byJoints[0]);
        int operationNo = Integer.parseInt(byJoints[1]);
        List<Long> processEntryIds = new ArrayList<>(10);
        for (String processInfo : processInfos) {
            String[] split = processInfo.split("@");
            int byProcessSeq = CadEmptyUtils.isEmpty(split[0]) ? 0 : Integer.parseInt(split[0]);
            int byOperationNo = CadEmptyUtils.isEmpty(split[1]) ? 0 : Integer.parseInt(split[1]);
            // A candidate is skipped when either its sequence or its operation number is larger;
            // both must be less than or equal.
            if (byProcessSeq > processSeq || byOperationNo > operationNo) {
                continue;
            }
            processEntryIds.add(Long.parseLong(split[2]));
        }
        return processEntryIds;
    }

    /**
     * Applies the same filter as getProcessEntryIds but returns one entry id chosen as minimum, or
     * 0 when a lookup is empty or nothing qualifies.
     */
    public static Long getMinProcessEntryId(Map<String, Set<String>> materialProcessInfoMap, String mainKeycol, String byJointKeycol) {
        if (CadEmptyUtils.isEmpty(materialProcessInfoMap)) {
            return 0l;
        }

        Set<String> processInfos = materialProcessInfoMap.get(mainKeycol);
        if (CadEmptyUtils.isEmpty(processInfos)) {
            return 0l;
        }

        Set<String> byJointMatProcessInfos = materialProcessInfoMap.get(mainKeycol + "@" + byJointKeycol);
        if (CadEmptyUtils.isEmpty(byJointMatProcessInfos)) {
            return 0l;
        }
        //取第一个工序信息
        String byJointMatProcessInfo = byJointMatProcessInfos.toArray(new String[0])[0];
        String[] byJoints = byJointMatProcessInfo.split("@");
        int processSeq = Integer.parseInt(byJoints[0]);
        int operationNo = Integer.parseInt(byJoints[1]);
        int minProcessSeq = 0;
        int minOperationNo = 0;
        Long minProcessEntryId = 0l;
        for (String processInfo : processInfos) {
            String[] split = processInfo.split("@");
            int byProcessSeq = CadEmptyUtils.isEmpty(split[0]) ? 0 : Integer.parseInt(split[0]);
            int byOperationNo = CadEmptyUtils.isEmpty(split[1]) ? 0 : Integer.parseInt(split[1]);
            if (byProcessSeq > processSeq || byOperationNo > operationNo) {
                continue;
            }
            // The first qualifying candidate is taken while the tracked minimum is still at its
            // initial 0 and 0 (as judged by CadEmptyUtils.isEmpty); later a candidate replaces it
            // only with a sequence not larger and an operation number strictly smaller. Example:
            // 10@5@101 then 5@3@100 ends at 100, but 10@5@101 then 5@5@100 keeps 101.
            if(CadEmptyUtils.isEmpty(minProcessSeq) && CadEmptyUtils.isEmpty(minOperationNo)){
                minProcessSeq = byProcessSeq;
                minOperationNo = byOperationNo;
                minProcessEntryId = Long.parseLong(split[2]);
            }else{
                if(minProcessSeq >= byProcessSeq && minOperationNo > byOperationNo){
                    minProcessSeq = byProcessSeq;
                    minOperationNo = byOperationNo;
                    minProcessEntryId = Long.parseLong(split[2]);
                }

            }
        }
        return minProcessEntryId;
    }


    /**
     * 构造联副产品系数
     */
    public static void structCoByProductForBom(StandCostCalcParam standCostCalcParam, Set<Long> bomIds, String srcEntity) {

        DataSet bomDataSet = getCoByBomDataSet(new ArrayList<>(bomIds), standCostCalcParam.getCalcDate(), srcEntity);
        if (bomDataSet == null) {
            return;
        }

        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            //构造主产品key
            Map<String, Object> keycolMap = new HashMap<>(16);

            // The main key here uses material, auxiliary property and configured code without wbs,
            // unlike the group handlers.
            keycolMap.put("material", row.get("material"));
            keycolMap.put("auxproperty", row.getLong("auxproperty"));
            keycolMap.put("configuredcode", row.get("configuredcode"));
            String mainKeycol = CalcKeyHelper.getCalcKey(keycolMap,new ArrayList<>(), true).getKeycol();
            //构造联副产品key
            Map<String, Object> coKeycolMap = new HashMap<>(16);

            coKeycolMap.put("material", row.get("copentrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("copentryauxproperty"));
            coKeycolMap.put("configuredcode", row.get("configuredcode"));
            String coKeycol = CalcKeyHelper.getCalcKey(coKeycolMap,new ArrayList<>(), true).getKeycol();

            if ("10730".equals(row.getString("copentrytype"))) {
                Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(mainKeycol, p -> new HashMap<>());
                // Values accumulate, so co entries with the same keys under one main key add up,
                // e.g. 2 and 3 give 5, also across different BOMs with the same main key.
                BigDecimal newValue = mainAndCoByProductWithPurPriceMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                mainAndCoByProductWithPurPriceMap.put(coKeycol, newValue);

            } else {
                //其他获取不需要按版本配置取成本的系数
                Map<String, BigDecimal> materialInfo = standCostCalcParam.getMainAndCoByProductWithOutBomMap().computeIfAbsent(mainKeycol, p -> new HashMap<>());
                BigDecimal newValue = materialInfo.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copentryqty"));
                materialInfo.put(coKeycol, newValue);
            }

            //汇总需要取数的工序
            standCostCalcParam.getMaterialProcessInfoMap().computeIfAbsent(mainKeycol + "@" + coKeycol, p -> new HashSet<>())
                    .add(row.getString("copentryprocessseq") + "@" + row.getString("copentryoperationnum"));

            if (!CadEmptyUtils.isEmpty(coKeycol)) {
                if (!standCostCalcParam.getKeycols().contains(coKeycol)) {
                    standCostCalcParam.getKeycols().add(coKeycol);
                }
            }

        }
        //根据单据各个主产品联副产品明细分配系数值
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap();
        // The rate conversion runs over every main key in the map, not only those added here, and
        // overwrites their main coefficients.
        calcMainByProductQtyRate(standCostCalcParam.getMainProductMap(), mainAndCoByProductWithOutBomMap);
    }

    /**
     * 构造联副产品系数-工单
     */
    public static void structCoByProductForOrder(StandCostCalcParam standCostCalcParam, Set<Long> orderEntryIds, String entity) {

        DataSet bomDataSet = getCoByBomDataSet(new ArrayList<>(standCostCalcParam.getBomIdSet()), standCostCalcParam.getCalcDate(), "pdm_mftbom");
        DataSet mftOrderDataSet = getMftOrderDataSet(new ArrayList<>(standCostCalcParam.getBomIdSet()), orderEntryIds, Boolean.FALSE, entity);
        DataSet coByMatMftOrderDataSet = getCoByMatMftOrderDataSet(new ArrayList<>(standCostCalcParam.getBomIdSet()), orderEntryIds, entity);
        mftOrderDataSet = mftOrderDataSet.join(coByMatMftOrderDataSet, JoinType.INNER).on("entryid", "pid")
                .select(new String[]{"manuorg", "entryid", "bomid", "material", "auxproperty", "planqty"},
                        new String[]{"producttype", "copentryid", "copseq", "copmaterial", "copauxproperty", "coptracknumber", "copconfiguredcode", "coplot", "copproject", "copwbs", "copplanqty"}).finish();
        if (bomDataSet != null) {
            // The join adds process sequence and operation number and drops children with no
            // matching valid BOM co entry.
            mftOrderDataSet = mftOrderDataSet.join(bomDataSet, JoinType.INNER).on("bomid","id").on("copmaterial", "copentrymaterial").on("copauxproperty", "copentryauxproperty")
                    .select(mftOrderDataSet.getRowMeta().getFieldNames(),
                            new String[]{"copentryprocessseq", "copentryoperationnum"}).finish();
        }

        //根据单据各个主产品联副产品明细分配系数值
        while (mftOrderDataSet.hasNext()) {
            Row row = mftOrderDataSet.next();
            //构造联副产品key
            Map<String, Object> coKeycolMap = new HashMap<>(16);

            coKeycolMap.put("material", row.get("copmaterial"));
            coKeycolMap.put("auxproperty", row.getLong("copauxproperty"));
            coKeycolMap.put("configuredcode", row.get("copconfiguredcode"));
            coKeycolMap.put("tracknumber", row.get("coptracknumber"));
            coKeycolMap.put("project", row.get("copproject"));
            coKeycolMap.put("lot", row.get("coplot"));
            coKeycolMap.put("wbs", row.get("copwbs"));
            String coKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList<>(), true).getKeycol();

            // Keys are the main order entry id as a string, matching the order handlers above.
            if ("B".equals(row.getString("producttype"))) {
                Map<String, BigDecimal> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap().computeIfAbsent(row.getString("entryid"), p -> new HashMap<>());
                BigDecimal newValue = mainAndCoByProductWithPurPriceMap.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copplanqty"));
                mainAndCoByProductWithPurPriceMap.put(coKeycol, newValue);

            } else {
                //其他获取不需要按版本配置取成本的系数
                Map<String, BigDecimal> materialInfo = standCostCalcParam.getMainAndCoByProductWithOutBomMap().computeIfAbsent(row.getString("entryid"), p -> new HashMap<>());
                // Example: copplanqty 30 on a main planqty 100 adds 0.3; a zero planqty makes
                // divide throw ArithmeticException.
                BigDecimal newValue = materialInfo.computeIfAbsent(coKeycol, v -> BigDecimal.ZERO).add(row.getBigDecimal("copplanqty").divide(row.getBigDecimal("planqty"), 10, RoundingMode.HALF_UP));
                materialInfo.put(coKeycol, newValue);
            }

            // The process string holds sequence, operation, child entry id, child seq and the
            // child's planned quantity.
            standCostCalcParam.getMaterialProcessInfoMap().computeIfAbsent(row.getString("entryid") + "@" + coKeycol, p -> new HashSet<>())
                    .add(row.getString("copentryprocessseq") + "@" + row.getString("copentryoperationnum") + "@" + row.getString("copentryid") + "@" + row.getString("copseq") + "@" + row.getString("copplanqty"));

        }
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap();
        calcMainByProductQtyRate(standCostCalcParam.getMainProductMap(), mainAndCoByProductWithOutBomMap);

    }


    /**
     * Turns per-main quantities q1..qn into shares: with M = q1×…×qn and total = M + Σ M/qi, each
     * co share is (M/qi)/total and the main share M/total, i.e. 1/(1+Σ 1/qi). Example: 2 and 4
     * give M 8, total 8+4+2 = 14, co shares 0.2857142857 and 0.1428571429, main 0.5714285714. A
     * zero quantity makes divide throw ArithmeticException.
     */
    private static void calcMainByProductQtyRate(Map<String, BigDecimal> mainProductMap, Map<String, Map<String, BigDecimal>> mainAndCoByProductMap) {
        if (CadEmptyUtils.isEmpty(mainAndCoByProductMap)) {
            return;
        }
        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductMap.entrySet()) {
            Map<String, BigDecimal> coByProductMap = entry.getValue();
            if (CadEmptyUtils.isEmpty(coByProductMap)) {
                continue;
            }

            //计算主产品系数
            BigDecimal mutipleQty = BigDecimal.ONE;
            for (Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal cqty = coByProduct.getValue();
                // The product of all quantities is the common multiple that the weights below are
                // scaled by.
                mutipleQty = mutipleQty.multiply(cqty);
            }

            //联副产品总支数
            BigDecimal totalCount = mutipleQty;
            for (Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal byProductQty = coByProduct.getValue();
                // 1/q is rounded to ten places before multiplying, so for quantities like 3 the
                // shares are approximate and may not sum exactly to 1.
                BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, 10, BigDecimal.ROUND_HALF_UP);
                totalCount = totalCount.add(mutipleQty.multiply(cqty));
            }

            //副产品系数
            for (Map.Entry<String, BigDecimal> coByProduct : coByProductMap.entrySet()) {
                BigDecimal byProductQty = coByProduct.getValue();
                BigDecimal cqty = BigDecimal.ONE.divide(byProductQty, 10, BigDecimal.ROUND_HALF_UP);
                // Replacing values of existing keys while iterating entrySet does not change the
                // map's structure, so no ConcurrentModificationException is raised.
                coByProductMap.put(coByProduct.getKey(), mutipleQty.multiply(cqty).divide(totalCount, 10, BigDecimal.ROUND_HALF_UP));
            }

            // put overwrites any main coefficient already stored for this key.
            mainProductMap.put(entry.getKey(), mutipleQty.divide(totalCount, 10, BigDecimal.ROUND_HALF_UP));

        }

    }


}
