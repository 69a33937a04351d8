/*
 * Checks, before a standard cost calculation, that every purchase-priced material has a usable
 * cost. doCheck gathers keycols of purchase-priced configured BOM entries and fixed purchase
 * materials, then maps them to actual keycols. It matches them first against purchase price
 * settings and then against material cost info records. For each remaining material row it builds
 * a message with number, name and, when present, auxiliary properties and configured code. It adds
 * that message to the single-check context and marks the check failed when any detail exists. The
 * two private methods run the price-setting and cost-info queries and return the keycols they
 * find.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CalcPriceHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * Runs only when the context params carry a StandCostCalcParam; otherwise the check returns
 * without adding results.
 */
public class PurPriceMaterialNoSetPrice extends AbstractSingleCalcCheckAction{
    private static final Log logger = LogFactory.getLog(PurPriceMaterialNoSetPrice.class);

    @Override
    public void doCheck() {

        CalcCheckContext context = getContext();
        if (null == context.getParams().get("standCostCalcParam")){
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        Set<String> purKeycols = new HashSet<>(10);
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        // One pass builds three things: purchase keycols, each keycol's set of non-zero parent
        // ids, and root entries (pid 0) by id. The last two are used only for tracing top-level
        // products.
        for (ConfigBomInfo configBomInfo : configBomInfoList){
            if (configBomInfo.isPurPrice()){
                purKeycols.add(configBomInfo.getKeycol());
            }
            // Every keycol gets an entry, even with an empty set, so later lookups by keycol find
            // a set.
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), (p)-> new HashSet<>());
            if (configBomInfo.getPid() != 0){
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0){
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        // 固定采购加入物料
        purKeycols.addAll(standCostCalcParam.getCalcPurMaterials());
        logger.info("standCostCalcParam.getPruPriceObjIds():{}", standCostCalcParam.getPruPriceObjIds());
        // Keycols missing from this map are treated below as having no price dimension.
        Map<String, String> actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), new ArrayList<>(purKeycols));
        logger.info("considerCalcDimen1 actualKeycolMap:{},{},{}", actualKeycolMap, actualKeycolMap.keySet(), actualKeycolMap.values());
        // Only keycols returned here count as having a purchase price setting; the query is
        // limited to the param's price object ids.
        Set<String> purPriceKeycols = getPurPriceSetting(standCostCalcParam.getPruPriceObjIds(), new HashSet<String>(actualKeycolMap.values()));
        logger.info("considerCalcDimen1 purPriceKeycols:{}", purPriceKeycols);
        Set<String> nofoundKeycols = Sets.newHashSetWithExpectedSize(8);
        // 无计算维度物料
        Set<String> noPriceDimKeycols = Sets.newHashSetWithExpectedSize(16);
        // Sorts each purchase keycol three ways. Priced actual keys are skipped. A null actual key
        // goes to noPriceDimKeycols under its original keycol. Anything else goes to
        // nofoundKeycols under its actual key.
        for (String purKeycol : purKeycols) {
            String actualKey = actualKeycolMap.get(purKeycol);
            if (purPriceKeycols.contains(actualKey)){
                continue;
            }
            if (actualKey == null){
                noPriceDimKeycols.add(purKeycol);
                continue;
            }
            nofoundKeycols.add(actualKey);
        }
        if (CadEmptyUtils.isEmpty(nofoundKeycols) && CadEmptyUtils.isEmpty(noPriceDimKeycols)){
            return;
        }
        // Actual keys that have a material cost info record count as costed and are removed.
        // No-dimension keycols are added after this step, so cost info never clears them.
        Set<String> purMatCostInfoKeyCols = getPurPriceSettingKeyCols(standCostCalcParam.getPurMatCostInfoMap(), nofoundKeycols);
        nofoundKeycols.removeAll(purMatCostInfoKeyCols);
        nofoundKeycols.addAll(noPriceDimKeycols);
        if (nofoundKeycols.isEmpty()) {
            return;
        }
        // The set now mixes actual keys and original keycols; both are looked up as keycol to get
        // the BOM material rows for the messages.
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
        Set<Long> auxptyIds = new HashSet<>(16);
        // Reading a DataSet consumes it, so a copy is read to collect auxiliary property ids. The
        // original stays available for the message loop.
        DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
        while (cpDataSet.hasNext()){
            Row row = cpDataSet.next();
            Long auxpty = row.getLong("auxproperty");
            if (!CadEmptyUtils.isEmpty(auxpty)){
                auxptyIds.add(auxpty);
            }
        }
        Map<Long,String> auxptyMap = new HashMap<>(16);
        Map<String,String> typeNameMap = new HashMap<>(16);
        Map<Long,String> auxpValueMap = new HashMap<>(16);
        // Fills the three maps in place: aux property id to JSON text, property key to type name,
        // and value id to display value.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds,auxptyMap,typeNameMap,auxpValueMap);
        while (bomMatDataSetByKeyCol.hasNext()){
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material = row.getLong("material");
            Long auxpropId = row.getLong("auxproperty");
            Long configuredCode = row.getLong("configuredcode");
            // Rows without a material produce no detail.
            if (CadEmptyUtils.isEmpty(material)){
                continue;
            }
            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            // Four message variants depend on which of auxiliary property and configured code are
            // set; both set gives the longest message.
            if(!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)){
                String auxValueStr = auxptyMap.get(auxpropId);
                // Aux property text that parses to null skips the row entirely, so that material
                // gets no detail.
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if(null==value){
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    // A digits-only value found in auxpValueMap is shown as its display text.
                    // Other values are shown as-is. For example, {"k":"5"} with type name "Color"
                    // for k and 5 mapped to "Red" gives "Color:Red;".
                    if(String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))){
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    }else{
                        auxStr.append(val.getValue()).append(';');
                    }
                }
                // The substring drops the trailing ';', so "Color:Red;Size:L;" becomes
                // "Color:Red;Size:L".
                error = String.format(
                        ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未获取到有效成本。",
                                "PurPriceMaterialNoSetPrice_5", "macc-cad-algox",
                        new Object[0]), row.getString("matnumber"), row.getString("matname"),
                        auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";")),
                        row.getString("configuredcodenum"));
            }else if(!CadEmptyUtils.isEmpty(auxpropId)){
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if(null==value){
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    if(String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))){
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    }else{
                        auxStr.append(val.getValue()).append(';');
                    }
                }
                error = String.format(
                        ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未获取到有效成本。",
                                "PurPriceMaterialNoSetPrice_6", "macc-cad-algox",
                                new Object[0]), row.getString("matnumber"), row.getString("matname"),
                        auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";")));
            }else if(!CadEmptyUtils.isEmpty(configuredCode)){
                error = String.format(
                        ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未获取到有效成本。",
                                "PurPriceMaterialNoSetPrice_7", "macc-cad-algox",
                                new Object[0]), row.getString("matnumber"), row.getString("matname"),
                        row.getString("configuredcodenum"));
            }else{
                error = String.format(
                        ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未获取到有效成本。",
                                "PurPriceMaterialNoSetPrice_8", "macc-cad-algox",
                                new Object[0]), row.getString("matnumber"), row.getString("matname"));
            }
            detailinfo.setCheckDetailResult(error);
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            // Only when calculating the current level and the check level is "2", the top-level
            // product is traced. The tracing uses the parent-id and root maps built at the start
            // and the context's failed product keycols.
            if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())){
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
            }
        }
        logger.info("considerCalcDimen1 purMatCostInfoKeyCols:{}", purMatCostInfoKeyCols);
        purPriceKeycols.addAll(purMatCostInfoKeyCols);
        // A result text and failure flag are set only when at least one detail was recorded, by
        // this or any earlier step.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
            return;
        }
        String result = ResManager.loadKDString("查看详情", "PurPriceMaterialNoSetPrice_4",
                "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }

    /**
     * 获取有采购价格设置的key
     */
    private Set<String> getPurPriceSetting (List<Long> purPriceObjIds, Set<String> purPriceKeyCols) {
        Set<String> purPriceKeycols = Sets.newHashSet();
        for (List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds,200000)){
            QFilter filter = new QFilter("id", "in", purPriceObjIdList);
            filter.and(new QFilter("keycol", "in", purPriceKeyCols));
            DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjsOnlyKeycol(filter.toArray());
            for (DynamicObject priceObj : purPriceObjs) {
                String keycol = priceObj.getString("keycol");
                purPriceKeycols.add(keycol);
            }
        }
        return purPriceKeycols;
    }

    /**
     * Single query against material cost info, filtered by the deduplicated record ids from the
     * map's values and by the not-found keycols. It returns the keycols of matching records.
     */
    private Set<String> getPurPriceSettingKeyCols(Map<String, Long> purMatCostInfoMap, Set<String> notFoundSet){
        Set<String> purPriceKeycols = Sets.newHashSet();
        QFilter filter = new QFilter("id", "in", Sets.newHashSet(purMatCostInfoMap.values()));
        filter.and(new QFilter("keycol", "in", notFoundSet));
        DynamicObjectCollection purPriceObjs = StdCalculateHelper.getMatCostInfoObjsOnlyKeycol(filter.toArray());
        for (DynamicObject priceObj : purPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceKeycols.add(keycol);
        }
        return purPriceKeycols;
    }

}
