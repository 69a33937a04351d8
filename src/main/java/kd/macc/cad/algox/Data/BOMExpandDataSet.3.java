package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.ByJointProductHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.calc.pojo.CostBOMDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * Expands BOM structures passed in through StandCostCalcParam into CostBOMDyo entries,
 * ConfigBomInfo records and calculation keycols. Results are written into the shared calcParam and
 * the mutable fields here, so the methods depend on the order they are called in.
 */
public class BOMExpandDataSet  implements Serializable {

    // 日志
    private static final Log logger = LogFactory.getLog(kd.macc.cad.algox.Data.BOMExpandDataSet.class);
    // 计算物料集合
    private List<Material> calculateMaterials = new ArrayList<>(10);
    //虚拟物料子项字段缓存
    private Map<String, List<CostBOMDyo>> costBomDyoForVirtualMatMap= new HashMap<>(16);

    // 计算参数
    private StandCostCalcParam calcParam = null;

    private List<CostBOMDyo> costBOMDyoList = new ArrayList<>(10);

    /**
     * 解析外部传入的BOM结构数据
     *
     * @param calcParam          计算参数
     * @param configJumpLevel    是否跳级
     */
    protected void analysisPFBOMStruct(StandCostCalcParam calcParam, Boolean configJumpLevel) {
        Date start = TimeServiceHelper.now();
        logger.info("解析外部传入的BOM结构开始。时间："+start);

        // Returns without writing anything when the per-org map is null or empty. Each key is a
        // manufacturing org id and is written into co/by-product rows as manuorg.
        Map<Long,DataSet> manuOrgConfigBomInfoDataSet = calcParam.getManuOrgConfigBomInfoDataSet();
        if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(manuOrgConfigBomInfoDataSet)){
            return;
        }
        Set<Long> materialIds = new HashSet<>(200);
        DataSet configBomDataSet = null;
        // analysisBOMResultByPF fills materialIds for one org, and the set is cleared at the end
        // of each pass. The material and produce lookups below therefore see only that org's
        // materials.
        for (Map.Entry<Long,DataSet> entry:manuOrgConfigBomInfoDataSet.entrySet()){
            DataSet dataSet = entry.getValue();
            // Only prodtype D rows go through main BOM expansion. Prodtype A and B rows go only to
            // the co/by-product structure.
            DataSet coByDataSet = dataSet.filter("prodtype='A' or prodtype='B'");
            DataSet mainDataSet = dataSet.filter("prodtype='D'");
            List<Object[]> objects = AnalysisBOMStructHelper.analysisBOMResultByPF(calcParam, mainDataSet, materialIds);
            // This continue also skips the co/by-product step and the materialIds.clear() at the
            // end of the loop.
            if (CadEmptyUtils.isEmpty(objects)) {
                continue;
            }
            DataSet subConfigBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSetByRoute(objects).distinct();
            // Groups by every column except the four quantity and date columns, so repeated
            // structure rows collapse into one. Numerators are summed, and entryqty and both dates
            // come from the row with the largest numerator. Example: rows with numerators 2 and 3
            // become one row with 5 and the entryqty of the row that had 3.
            List<String> grouyFields = new ArrayList<>(Arrays.asList(subConfigBomDataSet.getRowMeta().getFieldNames()));
            grouyFields.remove("entryqtynumerator");
            grouyFields.remove("entryqty");
            grouyFields.remove("entryvaliddate");
            grouyFields.remove("entryinvaliddate");
            subConfigBomDataSet = subConfigBomDataSet.groupBy(grouyFields.toArray(new String[0])).sum("entryqtynumerator")
                    .maxP("entryqtynumerator", "entryqty").maxP("entryqtynumerator", "entryvaliddate")
                    .maxP("entryqtynumerator", "entryinvaliddate").finish();
            // Added as null so every row has the column that transferConfigBomInfo reads.
            subConfigBomDataSet = subConfigBomDataSet.addNullField("configuredcodenumber");
            DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);
            DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(entry.getKey()), materialIds);

            // Left joins keep rows with no material or produce data, leaving those columns null. A
            // null materialattr falls into the purchased branch in transferConfigBomInfo.
            subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT).on("MaterialId", "material")
                    .select(subConfigBomDataSet.getRowMeta().getFieldNames(),new String[]{"number","name","enableproduct",
                            "enableoutsource","isuseauxpty","isaffectprice","isenablematerialversion"}).finish();
            subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet,JoinType.LEFT).on("MaterialId","masterid")
                    .select(subConfigBomDataSet.getRowMeta().getFieldNames(),new String[]{"materialattr","isoutsource"}).finish();

            // The first org's set is copied and later ones are unioned onto it, so all orgs must
            // share the same row layout.
            if (configBomDataSet == null){
                configBomDataSet = subConfigBomDataSet.copy();
            }else {
                configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
            }
            // ispercent is '1' when the output ratio is non-zero. In that case copentryqty is
            // ratio/100, so 25 gives 0.25. Otherwise it is numerator/denominator rounded to 10
            // places, so 1/3 gives 0.3333333333.
            coByDataSet = coByDataSet.addField("case when entryoutputratio =0 then '0' else '1' end", "ispercent");
            coByDataSet = coByDataSet.select("id," + entry.getKey() + " as manuorg,material,auxpro as auxproperty,0L as configuredcode,0L as wbs,case when prodtype = 'A' then '10720' " +
                    "else '10730' end copentrytype,entrymaterial as copentrymaterial,entryauxproperty as copentryauxproperty," +
                    "ispercent,case when ispercent ='1' then entryoutputratio/100 else round(qtynumerator/qtydenominator,10) end copentryqty," +
                    "'1' as copentryprocessseq,entryprono as copentryoperationnum,outputratio/100 as headoutputpercent");

            // Must run before materialIds.clear(), because the helper receives the same set.
            ByJointProductHelper.structCoByProductForPF(calcParam, coByDataSet, materialIds,"fmm_programe");
            materialIds.clear();
            DataSetUtils.colse(new DataSet[]{subConfigBomDataSet,matInfoDataSet,matProduceInfoDataSet});
        }

        // Null here means no org produced an expansion result.
        if (configBomDataSet == null){
            return;
        }
        // 配置跳级时，处理虚拟物料子项结构
        DataSet jumpLevelDataSet = null;
        // configJumpLevel is unboxed, so null throws NullPointerException. Each consumer iterates
        // its own copy(), which leaves configBomDataSet readable for the later filters.
        // structVirtualMatDataSet keeps only rows whose pid is in calcParam's virtual materials,
        // so that set must already be filled here.
        if (configJumpLevel) {
            // 获取虚拟物料子项集合
            jumpLevelDataSet = configBomDataSet.copy().filter("pid>0 and materialattr=='10020'");
            // 查询虚拟物料计算信息
            queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
            // 构建虚拟物料子项结构
            structVirtualMatDataSet(calcParam,configBomDataSet.copy());
        }

        /**
         * 获取主项计算物料DataSet
         */
        DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
        structMainMatDataSet(mainMatDataSet);

        /**
         * 获取子项物料DataSet
         */
        DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
        structSubMatDataSet(subMatDataSet);

        // Cleared after use, so a second call returns at the empty check.
        calcParam.getManuOrgConfigBomInfoDataSet().clear();
        DataSetUtils.colse(new DataSet[]{configBomDataSet,jumpLevelDataSet});

        Date end = TimeServiceHelper.now();
        logger.info("解析外部传入的BOM结构结束。时间："+end+"；耗时"+(end.getTime()-start.getTime()));
    }

    /**
     * Appends rows built from objects onto the accumulated set. The route variant is deduplicated;
     * the other is not.
     */
    private DataSet createDataSet(DataSet configBomDataSet,List<Object[]> objects,boolean isRouteCalcRowMeta){
        DataSet subConfigBomDataSet = null;
        if (isRouteCalcRowMeta) {
            subConfigBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSetByRoute(objects).distinct();
        }else {
            subConfigBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSet(objects);
        }
        if (configBomDataSet == null){
            configBomDataSet = subConfigBomDataSet;
        }else {
            configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
        }
        return configBomDataSet;
    }


    /**
     * A null row is ignored. The original pid is added to bomPidsForTrackCalc before any reset
     * below. For tracking, default-config, by-route or WBS calculation, self-made, outsourced and
     * virtual items get pid 0 and become top-level entries. Purchased and unrecognised attributes
     * keep their pid. AffectPrice is always true whatever the isaffectprice column holds.
     */
    private void transferConfigBomInfo(StandCostCalcParam calcParam,Row row){
        if (row == null){
            return;
        }
        ConfigBomInfo configBomInfo = new ConfigBomInfo();
        configBomInfo.setId(row.getLong("id"));
        configBomInfo.setPid(row.getLong("pid"));
        configBomInfo.setMaterial(row.getLong("MaterialId"));
        configBomInfo.setMatNumber(row.getString("number"));
        configBomInfo.setMatName(row.getString("name"));
        configBomInfo.setVersion(row.getLong("MaterialVer"));
        configBomInfo.setAuxpty(row.getLong("AuxPropId"));
        configBomInfo.setConfiguredCode(row.getLong("configuredcode"));
        configBomInfo.setConfiguredCodeNumber(row.getString("configuredcodenumber"));
        configBomInfo.setConfiguredCode(row.getLong("configuredcode"));
        configBomInfo.setWbs(row.getLong("wbs"));

        Boolean isUseAuxpty = row.getBoolean("isuseauxpty");
        if (isUseAuxpty != null) {
            configBomInfo.setUseAuxpty(isUseAuxpty);
        }
        configBomInfo.setAffectPrice(true);
        configBomInfo.setEnableMaterialVersion(row.getBoolean("isenablematerialversion"));
        if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc()) {
            calcParam.getBomPidsForTrackCalc().add(configBomInfo.getPid());
        }

        String materialAttr = row.getString("materialattr");
        if ("10030".equals(materialAttr) || "A".equals(materialAttr)) {
            // 自制
            configBomInfo.setProduce(Boolean.TRUE);
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc() || calcParam.isStdCalcByRoute() || calcParam.isWBSCalc()) {
                configBomInfo.setPid(0L);
            }
        } else if ("10040".equals(materialAttr) || "B".equals(materialAttr)) {
            // 外购
            configBomInfo.setPurPrice(Boolean.TRUE);
        } else if ("10050".equals(materialAttr) || "C".equals(materialAttr)) {
            // 外协
            configBomInfo.setOutSource(Boolean.TRUE);
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc() || calcParam.isStdCalcByRoute() || calcParam.isWBSCalc()) {
                configBomInfo.setPid(0L);
            }
        } else if ("10020".equals(materialAttr)) {
            // 虚拟
            configBomInfo.setVirtual(Boolean.TRUE);
            if (calcParam.isTrackCalc() || calcParam.isDefaultConfigCalc() || calcParam.isStdCalcByRoute() || calcParam.isWBSCalc()) {
                configBomInfo.setPid(0L);
            }

        } else {
            configBomInfo.setPurPrice(Boolean.TRUE);
        }
        // 计算主键
        Map<String, Object> value = new HashMap<>(5);
        value.put("material", configBomInfo.getMaterial());
        value.put("auxproperty",configBomInfo.getAuxpty());

        if (isUseAuxpty != null && isUseAuxpty) {//启用辅助属性赋值
            value.put("auxproperty",configBomInfo.getAuxpty());
        }
        value.put("configuredcode",configBomInfo.getConfiguredCode());
        value.put("wbs",configBomInfo.getWbs());

        // The key always includes auxproperty here, whereas getKeyCol includes it only when
        // isUseAuxpty is true.
        Keycol calcKey = CalcKeyHelper.getCalcKey(value,new ArrayList(),false);
        configBomInfo.setKeycol(calcKey.getKeycol());

        calcParam.getConfigBomInfoList().add(configBomInfo);
    }


    /**
     * Keeps only rows whose pid is a virtual material and whose calculation date lies within the
     * validity dates, both ends inclusive. A null date throws. Children are grouped under the
     * parent pid string in costBomDyoForVirtualMatMap.
     */
    private void structVirtualMatDataSet(StandCostCalcParam calcParam,DataSet dataSet){
        // 计算日期
        long calcDate =  getCalcParam().getCalcDate().getTime();
        while (dataSet.hasNext()){
            Row row = dataSet.next();
            Long pid = row.getLong("pid");
            if (CadEmptyUtils.isEmpty(pid) || !calcParam.getVirtualMaterials().contains(String.valueOf(pid))){
                continue;
            }
            boolean isValid = (row.getDate("entryvaliddate").getTime()<=calcDate) && (row.getDate("entryinvaliddate").getTime()>=calcDate);
            if (!isValid){
                continue;
            }
            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                    || "bd_customer".equals(row.getString("ownertype"));
            CostBOMDyo costBomDyo = createCostBomDyo(row,true,false);
            costBomDyo.setId(row.getLong("id"));
            costBomDyo.setProcessEntryId(row.getLong("processentryid"));
            // A zero entryqty is stored as 1. A null entryqty throws in compareTo.
            costBomDyo.setStdQty(BigDecimal.ZERO.compareTo(row.getBigDecimal("entryqty")) == 0 ? BigDecimal.ONE : row.getBigDecimal("entryqty"));


            if (isSupplierCustomerMat){
                calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
            }
            // The contains check keeps keycols unique, at the cost of a linear scan of the list.
            if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())){
                calcParam.getKeycols().add(costBomDyo.getKeycol());
            }
            costBomDyoForVirtualMatMap.computeIfAbsent(String.valueOf(pid), p -> new ArrayList<>()).add(costBomDyo);
        }

    }


    private String getKeyCol(CostBOMDyo costBOMDyo){
        // 计算主键
        Map<String, Object> value = new HashMap<>(5);
        value.put("material", costBOMDyo.getMaterial());
        Boolean isUseAuxpty = costBOMDyo.isUseAuxpty();
        if (isUseAuxpty != null && isUseAuxpty) {//启用辅助属性赋值
            value.put("auxproperty",costBOMDyo.getMatAuxpty());
        }
        value.put("configuredcode",costBOMDyo.getConfiguredcode());
        value.put("wbs",costBOMDyo.getWbs());
        Keycol calcKey = CalcKeyHelper.getCalcKey(value,new ArrayList(),true);
        return calcKey.getKeycol();
    }

    /**
     * Rows outside the validity dates are skipped and not counted. Children of a virtual material
     * are expanded with the quantity from virtualMaterialQtyMap keyed "pid@id", for example
     * "100@200", which defaults to zero. Other rows get id 0, redundBomId set to the row id, and
     * parent set to bomId.
     */
    private void structSubMatDataSet(DataSet subMatDataSet){
        if (subMatDataSet == null){
            return;
        }
        int count = 0;
        long calcDate =  calcParam.getCalcDate().getTime();
        while (subMatDataSet.hasNext()){
            Row row = subMatDataSet.next();
            boolean isValid = (row.getDate("entryvaliddate").getTime()<=calcDate) && (row.getDate("entryinvaliddate").getTime()>=calcDate);
            if (!isValid){
                continue;
            }
            boolean isSupplierCustomerMat = "bd_supplier".equals(row.getString("ownertype"))
                    || "bd_customer".equals(row.getString("ownertype"));
            Long pid = row.getLong("pid");
            Long id = row.getLong("id");
            Long bomId = row.getLong("bomId");

            if (calcParam.getVirtualMaterials().contains(String.valueOf(id))){
                String key = pid + "@" + id;
                BigDecimal qty = (BigDecimal) calcParam.getVirtualMaterialQtyMap().getOrDefault(key, BigDecimal.ZERO);
                createCostBomDyoForVirtualStruct(String.valueOf(id),qty,bomId, calcParam.getVirtualMaterials(),count);
            }else {
                CostBOMDyo costBomDyo = createCostBomDyo(row, true, true);
                costBomDyo.setId(0L);
                costBomDyo.setRedundBomId(id);
                costBomDyo.setParentId(bomId);
                costBomDyo.setBomSettingId(0L);
                costBomDyo.setStdQty(row.getBigDecimal("entryqty"));
                costBomDyo.setProcessEntryId(row.getLong("processentryid"));
                if (isSupplierCustomerMat){
                    calcParam.getCustomSuppliedMaterials().add(costBomDyo.getKeycol());
                }
                // Keycols are added for tracking or "cur_sub" calculation. Otherwise they are
                // added only when the calculation is not current-level.
                if (calcParam.isTrackCalc() || "cur_sub".equals(calcParam.getCalcWay())) {
                    if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                        calcParam.getKeycols().add(costBomDyo.getKeycol());
                    }
                } else if (!calcParam.isCalcCurLevel()) {
                    if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                        calcParam.getKeycols().add(costBomDyo.getKeycol());
                    }
                }
            }
            // Every valid row, virtual or not, also yields a ConfigBomInfo and is counted.
            transferConfigBomInfo(calcParam,row);
            count++;
        }
        write2Log(String.format(ResManager.loadKDString("获取订单BOM子项数据%s个", "BOMExpandDataSet_13", "macc-cad-algox", new Object[0]), count));
    }

    private void structMainMatDataSet(DataSet mainMatDataSet){
        if (mainMatDataSet == null){
            return;
        }
        int count = 0;
        while (mainMatDataSet.hasNext()){
            Row row = mainMatDataSet.next();
            Long bomId = row.getLong("bomId");
            // Rows without bomId are logged and skipped. They produce no ConfigBomInfo and are not
            // counted.
            if (bomId == null){
                logger.error(String.format("物料Id：%s对应的订单bom不存在。",row.getLong("MaterialId")));
                continue;
            }
            CostBOMDyo costBomDyo = createCostBomDyo(row,false,true);

            costBomDyo.setId(row.getLong("id"));
            costBomDyo.setProcessEntryId(row.getLong("processentryid"));
            // A zero entryqty is stored as 1. A null entryqty throws in compareTo.
            costBomDyo.setStdQty(BigDecimal.ZERO.compareTo(row.getBigDecimal("entryqty")) == 0 ? BigDecimal.ONE : row.getBigDecimal("entryqty"));
            if (calcParam.isTrackCalc() || "cur_sub".equals(calcParam.getCalcWay())) {
                if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                    calcParam.getKeycols().add(costBomDyo.getKeycol());
                }
            } else if (!calcParam.isCalcCurLevel()) {
                if (!calcParam.getKeycols().contains(costBomDyo.getKeycol())) {
                    calcParam.getKeycols().add(costBomDyo.getKeycol());
                }
            }
           transferConfigBomInfo(calcParam,row);
            count++;
        }

        write2Log(String.format(ResManager.loadKDString("获取订单BOM父项数据%s个。", "BOMExpandDataSet_14", "macc-cad-algox", new Object[0]), count));

    }

    /**
     * Rebuilds the virtual material set from the keycols of materials with attribute "D". Nodes
     * with parentBomId 0 become calculation materials. matDimKeycolMap is shared by all toMaterial
     * calls in one build. costBOMDyoList is cleared afterwards, so a repeat call returns early.
     */
    private void buildNodeList() {
        if (CadEmptyUtils.isEmpty(costBOMDyoList)) {
            return;
        }
        calcParam.getVirtualMaterials().clear();

        Map<String, String> matDimKeycolMap = new HashMap<>(16);
        // 物料计算维度所需物料属性 状态等赋值
        for (CostBOMDyo costBOMDyo : costBOMDyoList) {
            BOMExpandNode node = new BOMExpandNode();
            node.setNodeId(BOMExpandNode.genNodeId());
            node.setBomId(costBOMDyo.getId());
            node.setRedundBomId(costBOMDyo.getRedundBomId());
            node.setBomSettingID(costBOMDyo.getBomSettingId());
            Material material = toMaterial(costBOMDyo, matDimKeycolMap);
            node.setMaterial(material);
            node.setParentBomId(costBOMDyo.getParentId());
            node.setYieldrate(costBOMDyo.getYieldRate());
            node.setUnitId(costBOMDyo.getBaseUnit());
            node.setQtytype(costBOMDyo.getQtyType());
            node.setQtynumerator(costBOMDyo.getQtyNumerator());
            node.setQtydenominator(costBOMDyo.getQtyDenominator());
            node.setFixscrap(costBOMDyo.getFixScrap());
            node.setScraprate(costBOMDyo.getScrapRate());
            node.setStdQty(costBOMDyo.getStdQty());
            node.setProcessEntryId(costBOMDyo.getProcessEntryId());
            addNode(node,false);
            if (node.getParentBomId() == 0L) {
                calculateMaterials.add(material);
            }
            if ("D".equals(material.getMaterialAttr())){
                calcParam.getVirtualMaterials().add(material.getKeycol());
            }

        }
        costBOMDyoList.clear();
        matDimKeycolMap.clear();
        write2Log(String.format(ResManager.loadKDString("获取计算物料%s个。", "BOMExpandDataSet_10", "macc-cad-algox", new Object[0]), calculateMaterials.size()));
    }

    /**
     * Unlike buildNodeList, this sets no redundBomId or processEntryId and leaves costBOMDyoList
     * in place. A later build therefore sees the same entries again.
     */
    private void batchBuildNodeList() {
        if (CadEmptyUtils.isEmpty(costBOMDyoList)) {
            return;
        }
        calcParam.getVirtualMaterials().clear();

        Map<String, String> matDimKeycolMap = new HashMap<>(16);
        // 物料计算维度所需物料属性 状态等赋值
        for (CostBOMDyo costBOMDyo : costBOMDyoList) {
            BOMExpandNode node = new BOMExpandNode();
            node.setNodeId(BOMExpandNode.genNodeId());
            node.setBomId(costBOMDyo.getId());
            node.setBomSettingID(costBOMDyo.getBomSettingId());
            Material material = toMaterial(costBOMDyo, matDimKeycolMap);
            node.setMaterial(material);
            node.setParentBomId(costBOMDyo.getParentId());
            node.setYieldrate(costBOMDyo.getYieldRate());
            node.setUnitId(costBOMDyo.getBaseUnit());
            node.setQtytype(costBOMDyo.getQtyType());
            node.setQtynumerator(costBOMDyo.getQtyNumerator());
            node.setQtydenominator(costBOMDyo.getQtyDenominator());
            node.setFixscrap(costBOMDyo.getFixScrap());
            node.setScraprate(costBOMDyo.getScrapRate());
            node.setStdQty(costBOMDyo.getStdQty());
            addNode(node,false);
            if (node.getParentBomId() == 0L) {
                calculateMaterials.add(material);
            }
            if ("D".equals(material.getMaterialAttr())){
                calcParam.getVirtualMaterials().add(material.getKeycol());
            }

        }
        matDimKeycolMap.clear();
        write2Log(String.format(ResManager.loadKDString("获取计算物料%s个。", "BOMExpandDataSet_10", "macc-cad-algox", new Object[0]), calculateMaterials.size()));
    }

}
