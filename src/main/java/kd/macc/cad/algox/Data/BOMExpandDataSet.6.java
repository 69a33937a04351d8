package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.RouteCalcHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.calc.pojo.CostBOMDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Loads cost BOM parents, children and virtual materials into StandCostCalcParam for the standard
 * cost roll-up.
 */
public class BOMExpandDataSet implements Serializable {
    private static final Log logger = LogFactory.getLog(BOMExpandDataSet.class);
    /**
     * Starts null. queryBomParent, structBom and queryBomItems read this field, not only their
     * parameter, so it must be assigned before they run.
     */
    private StandCostCalcParam calcParam = null;


    /**
     * Virtual materials are BOM entries flagged entryisjumplevel. An empty result leaves the param
     * untouched.
     */
    private void queryCalcVirtualMaterialInfo(StandCostCalcParam standCostCalcParam, Set<Long> bomIds) {
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", bomIds);
        filter.and(new QFilter("entry.entryisjumplevel", "=", Boolean.TRUE));
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.function.bomexpand.queryCalculateVirtualMaterials", "cad_costbom", "keycol,entry.entrykeycol entrykeycol,entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator", new QFilter[]{filter}, null);
        if (dataSet.isEmpty()) {
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            // Unit quantity is numerator / denominator, kept to 10 decimals with HALF_UP rounding.
            // For example, 1/3 gives 0.3333333333. A zero denominator yields 0 instead of throwing
            // ArithmeticException.
            BigDecimal unitQty = qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);
            // The key is parentKeycol@entryKeycol. queryBomItems rebuilds it from mainkeycol and
            // keycol, so both sides must use the same format.
            virtualMaterialQtyMap.put(row.getString("keycol") + "@" + row.getString("entrykeycol"), unitQty);
            standCostCalcParam.getVirtualMaterials().add(row.getString("entrykeycol"));
        }
        // Entries are added to the existing virtual material set, but the quantity map is
        // replaced, not merged.
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }

    /**
     * Builds the same virtual material data from source BOMs, keyed by calculated keycols instead
     * of stored ones.
     */
    private void queryCalcVirtualMaterialInfoNew(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam) {
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", matBomIdMap.values());
        filter.and(new QFilter("entry.entryisjumplevel", "=", Boolean.TRUE));
        String matFields = "material.masterid mainmaterial,entry.entrymaterial.masterid entrymaterial";
        // For pdm_mftbom the material reference is one masterid deeper, so the path is extended to
        // reach the same master id.
        if ("pdm_mftbom".equals(srcEntity)){
             matFields = "material.masterid.masterid mainmaterial,entry.entrymaterial.masterid.masterid entrymaterial";
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryCalcVirtualMaterialInfoNew", srcEntity,
                "auxproperty mainauxproperty,configuredcode mainconfiguredcode,wbs,entry.entryauxproperty entryauxproperty," +
                        "entry.entryconfiguredcode entryconfiguredcode,entry.entryqtynumerator entryqtynumerator," +
                        "entry.entryqtydenominator entryqtydenominator," + matFields
                , new QFilter[]{filter}, null);
        // With no virtual materials the param keeps its previous set and quantity map.
        if (dataSet.isEmpty()) {
            logger.info("卷算-BOM展开，本次计算没有获取到虚拟件，虚拟件处理结束。");
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.get("mainmaterial"));
            keycolMap.put("auxproperty", row.getLong("mainauxproperty"));
            keycolMap.put("configuredcode", row.get("mainconfiguredcode"));
            keycolMap.put("wbs",row.get("wbs"));
            String keycol = CalcKeyHelper.getCalcKey(keycolMap,new ArrayList<>(),true).getKeycol();
            Map<String, Object> coKeycolMap = new HashMap<>(16);
            coKeycolMap.put("material", row.get("entrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            coKeycolMap.put("configuredcode", row.get("entryconfiguredcode"));
            keycolMap.put("wbs",row.get("wbs"));
            String entryKeycol = CalcKeyHelper.getCalcKey(coKeycolMap,new ArrayList<>(),true).getKeycol();
            String key = keycol + "@" + entryKeycol;
            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            BigDecimal unitQty = qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);

            virtualMaterialQtyMap.put(key, unitQty);
            standCostCalcParam.getVirtualMaterials().add(entryKeycol);
        }
        logger.info("卷算-BOM展开，虚拟件：{}",standCostCalcParam.getVirtualMaterials());
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }


    /**
     * Keys here are pid@id, and the virtual material set holds ids as strings rather than keycols.
     */
    private void queryCalcVirtualMaterialInfoForStruct(StandCostCalcParam standCostCalcParam, DataSet dataSet) {
        Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);
        if (dataSet.isEmpty()) {
            return;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long id = row.getLong("id");
            Long pid = row.getLong("pid");
            // Rows without an id are skipped.
            if (CadEmptyUtils.isEmpty(id)) {
                continue;
            }

            BigDecimal qtyNumerator = row.getBigDecimal("entryqtynumerator");
            BigDecimal qtyDenominator = row.getBigDecimal("entryqtydenominator");
            BigDecimal unitQty = qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : qtyNumerator.divide(qtyDenominator, 10, BigDecimal.ROUND_HALF_UP);
            virtualMaterialQtyMap.put(pid + "@" + id, unitQty);
            standCostCalcParam.getVirtualMaterials().add(String.valueOf(id));
        }
        standCostCalcParam.setVirtualMaterialQtyMap(virtualMaterialQtyMap);
    }

    /**
     * 查询BOM母项
     *
     * @param standCostCalcParam
     */
    public void queryBomParent(StandCostCalcParam standCostCalcParam, Set<String> calcKeycols, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap, Set<Long> bomSettingIds) {
        // BOM父项数据
        QFilter filter = new QFilter("id", "in", bomSettingIds);
        // Scope type 1 restricts parents to calcKeycols. Any other scope takes every setting in
        // bomSettingIds.
        if (standCostCalcParam.getScopetype() == 1) {
            filter.and(new QFilter("keycol", "in", calcKeycols));
        }

        // pid is 0 for every row, which marks it as a top-level parent.
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBomParent", "cad_bomsetting", "bom id,0L pid,id as bomSettingId,keycol," +
                        "material.id MaterialId,material.number number,material.name name,bomversion.id MaterialVer," +
                        "auxprop.id AuxPropId,ispurprices,considervalidperiod,material.enableproduct enableproduct," +
                        "material.enableoutsource enableoutsource,matcalcprop materialattr," +
                        "case when matcalcprop='C' then '1' else '0' end isoutsource," +
                        "material.isuseauxpty isuseauxpty," +
                        "material.auxptyentry.isaffectprice isaffectprice," +
                        "material.isenablematerialversion isenablematerialversion," +
                        "bom.id bomId,bom.yieldrate yieldrate,bom.material.baseunit unitId," +
                        "configuredcode,configuredcode.number configuredcodenumber," +
                        "tracknumber,project,lot,wbs"
                , new QFilter[]{filter}, null);
        // Turns the boolean isaffectprice into 1L or 0L so that the later maxP can aggregate it.
        dataSet = dataSet.select("id,pid,bomSettingId,keycol,MaterialId,number,name,MaterialVer,AuxPropId,ispurprices,considervalidperiod," +
                "enableproduct,enableoutsource,materialattr,isoutsource,isuseauxpty,isaffectprice,isenablematerialversion,bomId,yieldrate,unitId," +
                "configuredcode,configuredcodenumber,tracknumber,project,lot,wbs," +
                "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");

        // isaffectprice comes from the one-to-many auxptyentry join, so a material can come back
        // as several rows. Grouping on every other column collapses them to one row, and maxP
        // makes isaffectprice true if any of those rows is true.
        dataSet = dataSet.groupBy(new String[]{"id", "pid", "bomSettingId", "keycol", "MaterialId", "number", "name", "MaterialVer", "AuxPropId",
                "ispurprices", "considervalidperiod", "enableproduct", "enableoutsource", "materialattr", "isoutsource", "isuseauxpty",
                "isenablematerialversion", "bomId", "yieldrate", "unitId",
                "configuredcode", "configuredcodenumber", "tracknumber", "project", "lot", "wbs"}).maxP("affectprice", "isaffectprice").finish();
        int count = 0;
        Set<Long> bomIds = new HashSet<>(200);
        for (Row row : dataSet) {
            Long bomId = row.getLong("bomId");
            // Settings without a BOM are logged and skipped. They are not counted and add nothing
            // to bomInfoMap or bomIds.
            if (bomId == null) {
                logger.error(String.format("物料Id：%s对应的bom不存在。", row.getLong("MaterialId")));
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row, false, true);
            costBomDyo.setTracknumber(row.getLong("tracknumber"));
            costBomDyo.setProject(row.getLong("project"));
            costBomDyo.setLot(row.getString("lot"));
            if (!CadEmptyUtils.isEmpty(costBomDyo.getTracknumber())) {
                // Track numbers are collected per keycol, and only for rows that have one.
                standCostCalcParam.getMatConfigCodeTrackNumMap().computeIfAbsent(costBomDyo.getKeycol(), t -> new HashSet<>()).add(costBomDyo.getTracknumber());
            }
            // The tuple holds (considervalidperiod, ispurprices). The keys of this map are the BOM
            // ids whose entries queryBomItems loads.
            bomInfoMap.put(row.getLong("bomId"), new Tuple<>(row.getBoolean("considervalidperiod"), row.getBoolean("ispurprices")));
            bomIds.add(bomId);
            // In cur_sub mode each parent keycol is added once. The contains check keeps the
            // keycols free of duplicates.
            if ("cur_sub".equals(calcParam.getCalcWay()) && !calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                calcParam.getKeycols().add(costBomDyo.getKeycol());
            }
            transferConfigBomInfo(calcParam, row);
            count++;
        }
        // Replaces any BOM id set stored earlier with the ids of this query.
        standCostCalcParam.setBomIdSet(bomIds);
        write2Log(String.format(ResManager.loadKDString("获取BOM父项数据%s个。", "BOMExpandDataSet_11", "macc-cad-algox"), count));
    }

    public void structBom(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam, DataSet matInfoDataSet, DataSet matProduceInfoDataSet) {
        // BOM父项数据
        QFilter calcFilter = new QFilter("id", "in", matBomIdMap.values());
        String matFields = "manuorg,material.masterid MaterialId,material.baseunit unitId";
        if ("pdm_mftbom".equals(srcEntity)){
            matFields = "createorg manuorg,material.masterid.masterid MaterialId,material.masterid.baseunit unitId";
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("structBom", srcEntity, "id,0L pid,id bomId,0L bomSettingId,version.id MaterialVer," +
                        "auxproperty.id AuxPropId," +
                        "configuredcode,configuredcode.number configuredcodenumber,wbs,' ' keycol,yieldrate,"+matFields, new QFilter[]{calcFilter}, null);

        // Left joins keep BOMs with no matching material or produce info. The joined fields are
        // then null.
        dataSet = dataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{
                        "number", "name", "enableproduct", "enableoutsource", "isuseauxpty", "isaffectprice", "isenablematerialversion"
                }).finish();

        dataSet = dataSet.join(matProduceInfoDataSet, JoinType.LEFT).on("MaterialId", "masterid")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{
                        "materialattr", "isoutsource"
                }).finish();

        int count = 0;
        for (Row row : dataSet) {
            Long bomId = row.getLong("bomId");
            if (bomId == null) {
                logger.error(String.format("物料Id：%s对应的bom不存在。", row.getLong("MaterialId")));
                continue;
            }
            String materialattr = row.getString("materialattr");
            // A null materialattr (no produce info matched) or "10040" drops the BOM. It is not
            // counted.
            if (materialattr == null || "10040".equals(materialattr)) {
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row, false, true);
            // The BOM id doubles as the row id, so children can point to it through parentId.
            costBomDyo.setId(bomId);
            if ("cur_sub".equals(calcParam.getCalcWay()) && !calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                calcParam.getKeycols().add(costBomDyo.getKeycol());
            }
            transferConfigBomInfo(standCostCalcParam, row);
            count++;
        }
        write2Log(String.format(ResManager.loadKDString("获取BOM父项数据%s个。", "BOMExpandDataSet_11", "macc-cad-algox"), count));
    }

    private void structBomIdKeycolMap(StandCostCalcParam standCostCalcParam) {
        // bomIdKeycolMap is only published for PF routes. Otherwise the params map does not get
        // this entry.
        Boolean pfRoute = RouteCalcHelper.isPFRoute(standCostCalcParam.getRouteRuleSetting());
        if (!pfRoute) {
            return;
        }

        Map<Long, String> bomIdKeycolMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            // If two config BOMs share an id, the last one wins.
            bomIdKeycolMap.put(configBomInfo.getId(), configBomInfo.getKeycol());
        }
        standCostCalcParam.getParams().put("bomIdKeycolMap", bomIdKeycolMap);
    }

    /**
     * 获取指定物料的最上层产品物料集合
     *
     * @param upLevelMatKeycols
     * @param specifyMaterialKeycols
     * @param allBomIds
     * @param count
     */
    private void getMostHightLevelMaterialBySpeciMat(Set<String> upLevelMatKeycols, Set<String> specifyMaterialKeycols,
                                                     List<Long> allBomIds, int count) {
        // Walks upward one BOM level per call. Each keycol found as an entry is replaced in
        // upLevelMatKeycols by its parent keycol. The parents become the next set to search, and
        // an empty result ends the walk.
        if (CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
            return;
        }

        QFilter idFilter = new QFilter("id", "in", allBomIds);
        QFilter kcFilter = new QFilter("entry.entrykeycol", "in", specifyMaterialKeycols);
        DataSet boms = QueryServiceHelper.queryDataSet("getMostHightLevelMaterialBySpeciMat#1",
                "cad_costbom", "id,keycol,entry.entrykeycol entrykeycol",
                new QFilter[]{idFilter, kcFilter}, null);
        // specifyMaterialKeycols is the caller's set and is reused as the next level's search set,
        // so the caller sees it changed.
        specifyMaterialKeycols.clear();
        boms.forEach(bom -> {
            upLevelMatKeycols.remove(bom.getString("entrykeycol"));
            specifyMaterialKeycols.add(bom.getString("keycol"));
        });
        upLevelMatKeycols.addAll(specifyMaterialKeycols);

        // Depth cap. A BOM that contains itself through its children would otherwise recurse
        // forever. Starting from count 0, at most 22 levels are queried.
        if (count > 20) {
            return;
        }

        count++;
        getMostHightLevelMaterialBySpeciMat(upLevelMatKeycols, specifyMaterialKeycols, allBomIds, count);
    }

    /**
     * Walks downward: each parent keycol found is added to calcKeycols. Entry keycols and
     * non-empty co-product keycols become the next level to search. The same 22-level cap applies.
     */
    private void getCalcKeyCols(Set<String> specifyKeycols, Set<String> calcKeycols, List<Long> bomIds, int count) {
        if (CadEmptyUtils.isEmpty(specifyKeycols)) {
            return;
        }

        QFilter idFilter = new QFilter("id", "in", bomIds);
        QFilter kcFilter = new QFilter("keycol", "in", specifyKeycols);
        DataSet boms = QueryServiceHelper.queryDataSet("getCalcKeyCols#1",
                "cad_costbom", "keycol,entry.entrykeycol entrykeycol," +
                        "copentry.copentrykeycol copentrykeycol",
                new QFilter[]{idFilter, kcFilter}, null);
        specifyKeycols.clear();
        boms.forEach(bom -> {
            calcKeycols.add(bom.getString("keycol"));
            specifyKeycols.add(bom.getString("entrykeycol"));
            if (!CadEmptyUtils.isEmpty(bom.getString("copentrykeycol"))) {
                specifyKeycols.add(bom.getString("copentrykeycol"));
            }
        });

        if (count > 20) {
            return;
        }

        count++;
        getCalcKeyCols(specifyKeycols, calcKeycols, bomIds, count);
    }


    /**
     * 查询BOM子项及虚拟件数据
     *
     * @param standCostCalcParam
     */
    public void queryBomItems(StandCostCalcParam standCostCalcParam, Map<Long, Tuple<Boolean, Boolean>> bomInfoMap, Set<Long> bomSettingIds) {
        // With no parent BOMs there are no children to load.
        if (CadEmptyUtils.isEmpty(bomInfoMap)) {
            return;
        }

        QFilter filter = new QFilter("id", "in", bomSettingIds);
        DataSet bomSettingDataSet = QueryServiceHelper.queryDataSet("queryBomItems", "cad_bomsetting", "id,keycol,material,bom," +
                        "considervalidperiod,matcalcprop materialattr," +
                        "case when matcalcprop='C' then '1' else '0' end isoutsource",
                new QFilter[]{filter}, null);

        QFilter qFilter = new QFilter("id", "in", bomInfoMap.keySet());
        // Only entries valid on the calculation date are kept. Both ends are inclusive.
        QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", standCostCalcParam.getCalcDate());
        timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", standCostCalcParam.getCalcDate()));
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBomItems", "cad_costbom",
                "id,id pid,id bomId,material mainmaterial,wbs,keycol mainkeycol,yieldrate yieldrate," +
                        "entry.id bomEntryId,entry.entrykeycol keycol," +
                        "entry.entrymaterial.masterid MaterialId,entry.entrymaterial.number number," +
                        "entry.entrymaterial.name name,entry.entrymaterial.enableproduct enableproduct," +
                        "entry.entrymaterial.enableoutsource enableoutsource," +
                        "entry.entrymaterial.isuseauxpty isuseauxpty," +
                        "entry.entrymaterial.auxptyentry.isaffectprice isaffectprice," +
                        "entry.entrymaterial.isenablematerialversion isenablematerialversion," +
                        "entry.entryversion.id MaterialVer,entry.entryauxproperty.id AuxPropId," +
                        "entry.entryunit.id unitId,entry.entryqtytype entryqtytype,entry.entryqtynumerator entryqtynumerator," +
                        "entry.entryqtydenominator entryqtydenominator,entry.entryfixscrap entryfixscrap,entry.entryscraprate entryscraprate," +
                        "entry.entryvaliddate,entry.entryinvaliddate,entry.entryconfiguredcode configuredcode," +
                        "entry.entryconfiguredcode.number configuredcodenumber,entry.ownertype ownertype",
                new QFilter[]{qFilter, timeFilter}, null);

        dataSet = dataSet.select("id,pid,bomId,mainmaterial,wbs,mainkeycol,yieldrate,bomEntryId,keycol,MaterialId,number,name,enableproduct,enableoutsource,isuseauxpty,isaffectprice,isenablematerialversion," +
                "MaterialVer,AuxPropId,unitId,entryqtytype,entryqtynumerator,entryqtydenominator,entryfixscrap,entryscraprate,entry.entryvaliddate,entry.entryinvaliddate,configuredcode,configuredcodenumber,ownertype," +
                "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");

        // Same collapse as in queryBomParent: one row per BOM entry, and isaffectprice is true if
        // any auxptyentry row affects price.
        dataSet = dataSet.groupBy(new String[]{"id", "pid", "bomId", "mainmaterial", "wbs", "mainkeycol", "yieldrate", "bomEntryId", "keycol",
                "MaterialId", "number", "name", "enableproduct", "enableoutsource", "isuseauxpty", "isenablematerialversion",
                "MaterialVer", "AuxPropId", "unitId", "entryqtytype", "entryqtynumerator",
                "entryqtydenominator", "entryfixscrap", "entryscraprate", "entry.entryvaliddate", "entry.entryinvaliddate",
                "configuredcode", "configuredcodenumber", "ownertype"}).maxP("affectprice", "isaffectprice").finish();

        // The child keycol is matched to a BOM setting. Entries without a setting keep the row,
        // with a null bomSettingId, materialattr and isoutsource.
        dataSet = dataSet.leftJoin(bomSettingDataSet).on("keycol", "keycol")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{
                        "id as bomSettingId", "materialattr", "isoutsource"
                }).finish();


        int count = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long bomId = row.getLong("bomId");
            if (CadEmptyUtils.isEmpty(bomId)) {
                continue;
            }

            // 供应商或客户提供的物料
            boolean isSupplierCustomerMat = ("bd_supplier".equals(row.getString("ownertype")) || ("bd_customer".equals(row.getString("ownertype"))));

            Long bomSettingId = row.getLong("bomSettingId");
            // 卷算，虚拟件处理
            if (standCostCalcParam.getVirtualMaterials().contains(row.getString("keycol"))) {
                String keycol = row.getString("keycol");
                String mainKeycol = row.getString("mainkeycol");
                String key = mainKeycol + "@" + keycol;
                BigDecimal qty = calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                createCostBomDyoForVirtual(keycol, qty, bomId, bomSettingId, standCostCalcParam.getVirtualMaterials(), count);
            } else {
                CostBOMDyo costBomDyo = createCostBomDyo(row, true, true);
                // Id 0 marks a child row, and parentId links it to the parent BOM id.
                costBomDyo.setId(0L);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(bomSettingId);
                if (isSupplierCustomerMat) {
                    calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
                if ("cur_sub".equals(calcParam.getCalcWay()) && !calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                    calcParam.getKeycols().add(costBomDyo.getKeycol());
                }
            }
            transferConfigBomInfo(calcParam, row);
            // The count includes both virtual and ordinary child rows.
            count++;
        }
        write2Log(String.format(ResManager.loadKDString("获取BOM子项数据%s个。", "BOMExpandDataSet_12", "macc-cad-algox"), count));
    }

}
