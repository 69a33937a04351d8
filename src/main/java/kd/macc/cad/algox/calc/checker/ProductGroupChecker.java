/*
 * Checks, before a standard cost calculation, which products lack a product group and reports each
 * one as a failure detail. doCheck reads the calculation parameter from the check context and
 * collects the main product keycols and the by/joint product keycols from its parameter map. It
 * then loads material data, product group numbers and auxiliary property display data in bulk into
 * lookup maps. It walks both product sets, builds one localized message per product and appends it
 * to the single check context. When only the current level is calculated, it also hands each
 * failing product to a helper together with the configuration BOM structure, and any added message
 * marks the check as not passed.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * 产品组检查
 */
public class ProductGroupChecker extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {

        CalcCheckContext context = this.getContext();
        // Without a calculation parameter there is nothing to check, so the method returns without
        // touching the check result.
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) this.getContext().getParams().get("standCostCalcParam");

        // 按产品组关联物料时才做产品组检查
        if (!standCostCalcParam.isRelatMatByGroup()) {
            return;
        }

        // keycols gathers the product keycols of both sets so material data is loaded in one
        // query; the numbers passed to the constructors are only initial capacities.
        Set<String> keycols = new HashSet<>(10);
        Set<String> mainKeycols = null;
        // The nonPrdGroup entry holds main products with no product group; it is also kept as
        // mainKeycols because the first report loop walks it.
        if (standCostCalcParam.getParams().get("nonPrdGroup") != null) {
            mainKeycols = (Set<String>) standCostCalcParam.getParams().get("nonPrdGroup");
            keycols.addAll(mainKeycols);
        }

        // key 为 "主产品keycol@产品组id"，value 为 产品类型 -> 副/联产品keycol
        Map<String, Map<String, Set<String>>> byJointInfoMap = null;
        Set<Long> productGroupIds = new HashSet<>(10);
        if (standCostCalcParam.getParams().get("nonByJointPrdGroup") != null) {
            byJointInfoMap = (Map<String, Map<String, Set<String>>>) standCostCalcParam.getParams().get("nonByJointPrdGroup");
            for (Map.Entry<String, Map<String, Set<String>>> entry : byJointInfoMap.entrySet()) {
                String key = entry.getKey();
                // Keys have the form mainKeycol@groupId, so "K1@1001" yields group id 1001 for the
                // later group number lookup; a key without '@' or with a non-numeric second part
                // throws here.
                String[] split = key.split("@");
                productGroupIds.add(Long.parseLong(split[1]));

                Map<String, Set<String>> valueMap = entry.getValue();
                for (Map.Entry<String, Set<String>> value : valueMap.entrySet()) {
                    // Only the by/joint keycols are added here; the main keycol inside the key is
                    // not queried through this set.
                    keycols.addAll(value.getValue());
                }
            }
        }
        // 若没有数据就不需要检查
        if (CadEmptyUtils.isEmpty(keycols)) {
            return;
        }


        Map<String, Object[]> matInfosMap = new HashMap<>(16);
        Set<Long> auxptyIds = new HashSet<>(16);
        // The helper returns one row per keycol with number, name, auxiliary property id,
        // configured code and track number; a repeated keycol keeps its last row, and slots 0 to 2
        // (number, name, aux id) are the ones read below.
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(keycols);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            String matName = row.getString("matname");
            String matNumber = row.getString("matnumber");
            Long auxpty = row.getLong("auxproperty");
            String configuredcodenum = row.getString("configuredcodenum");
            String tracknumbernum = row.getString("tracknumbernum");
            // Only non-empty aux ids are collected, so the batch lookup of display texts below
            // skips products without auxiliary properties.
            if (!CadEmptyUtils.isEmpty(auxpty)) {
                auxptyIds.add(auxpty);
            }
            matInfosMap.put(keycol, new Object[]{matNumber, matName, auxpty, configuredcodenum, tracknumbernum});
        }

        // productGroupIds is empty when there are no by/joint entries; group rows go into the same
        // map under the id as text, with the group number in slot 0, which the by/joint messages
        // print as the group name.
        QFilter filter = new QFilter("id", "in", productGroupIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("ProductGroupChecker", "cad_productintogroup", "id,number", new QFilter[]{filter}, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String id = row.getString("id");
            String number = row.getString("number");

            matInfosMap.put(id, new Object[]{number});
        }

        Map<Long, String> auxptyMap = new HashMap<>(16);
        Map<String, String> typeNameMap = new HashMap<>(16);
        Map<Long, String> auxpValueMap = new HashMap<>(16);
        // The helper fills the three maps passed in: aux id to its JSON value text, property type
        // key to type name, and value id to value display text.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);

        //组装配置bom顶层
        Map<String,Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        // Entries with pid 0 are top-level configuration BOM rows indexed by id; all others add
        // their parent id under their keycol, so a keycol used in several places collects several
        // parents.
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if(configBomInfo.getPid() != 0) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }

        if (!CadEmptyUtils.isEmpty(mainKeycols)) {
            for (String mainKeycol : mainKeycols) {
                Object[] objects = matInfosMap.get(mainKeycol);
                // objects[2] is the aux id; it is turned into text and parsed back to a Long
                // before the emptiness test.
                Long auxproperty = Long.parseLong(String.valueOf(objects[2]));
                String error = "";
                if (!CadEmptyUtils.isEmpty(auxproperty)) {
                    String auxValueStr = auxptyMap.get(auxproperty);
                    // If the stored aux value text yields no JSON object, the product is skipped
                    // and no message is added for it.
                    JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                    if(value == null){
                        continue;
                    }
                    StringBuilder auxStr = new StringBuilder();
                    // Each pair becomes typeName:value; for example {"t1":"55"} with 55 present in
                    // auxpValueMap prints the type name, a colon and that value's display text,
                    // while a numeric value absent from the map or a non-numeric value is printed
                    // as is.
                    for (Map.Entry<String, Object> val : value.entrySet()) {
                        auxStr.append(typeNameMap.get(val.getKey())).append(':');
                        if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                            auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                        } else {
                            auxStr.append(val.getValue()).append(';');
                        }
                    }
                    // The last ';' and anything after it are cut off, so "Color:Red;Size:L;" is
                    // shown as "Color:Red;Size:L".
                    error = String.format(ResManager.loadKDString("主产品“编码：%1$s；名称：%2$s；辅助属性：%3$s”未维护产品组。",
                            "ProductGroupChecker_1", "macc-cad-algox", new Object[0]),
                            objects[0], objects[1], auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
                } else {
                    // A main product without auxiliary property gets the shorter message carrying
                    // only number and name.
                    error = String.format(ResManager.loadKDString("主产品“编码：%1$s；名称：%2$s”未维护产品组。",
                            "ProductGroupChecker_2", "macc-cad-algox", new Object[0]),
                            objects[0], objects[1]);
                }

                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                detailinfo.setCheckDetailResult(error);
                // Each failing product adds one detail entry; the pass flag is changed only once,
                // after both loops.
                this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);

                // 只计算当前层时，记录失败产品所在的顶层物料
                if (standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(mainKeycol);
                    // path and tempPath are fresh for each product, with tempPath starting at the
                    // failing keycol; both go to the helper together with the BOM maps and the
                    // context's failed product keycol collection.
                    StandCalcCheckHelper.getCalcTopLevelMat(mainKeycol, configBomKeycolPidsMap, idConfigBomMap, this.getContext().getFailProductKeycols(), path, tempPath);
                }
            }
        }


        if (!CadEmptyUtils.isEmpty(byJointInfoMap)) {
            for (Map.Entry<String, Map<String, Set<String>>> entry : byJointInfoMap.entrySet()) {
                String key = entry.getKey();
                String[] split = key.split("@");
                String mainKeycol = split[0];
                String prdGroupId = split[1];
                // prdObjects is the group row loaded above; its slot 0, the group number, names
                // the group in every by/joint message built for this key.
                Object[] prdObjects = matInfosMap.get(prdGroupId);

                Map<String, Set<String>> valueMap = entry.getValue();
                for (Map.Entry<String, Set<String>> value : valueMap.entrySet()) {
                    // The product type code picks between two message families, while the
                    // auxiliary property text is built exactly as in the main product loop.
                    String productType = value.getKey();
                    Set<String> byjointKcs = value.getValue();
                    for (String byjointKc : byjointKcs) {
                        Object[] objects = matInfosMap.get(byjointKc);
                        Long auxproperty = Long.parseLong(String.valueOf(objects[2]));
                        String error = "";
                        if (!CadEmptyUtils.isEmpty(auxproperty)) {
                            String auxValueStr = auxptyMap.get(auxproperty);
                            JSONObject auxValue = (JSONObject) JSON.parse(auxValueStr);
                            if(auxValue == null){
                                // As with main products, an aux id whose value text yields no JSON
                                // object skips this product without a message.
                                continue;
                            }
                            StringBuilder auxStr = new StringBuilder();
                            for (Map.Entry<String, Object> val : auxValue.entrySet()) {
                                auxStr.append(typeNameMap.get(val.getKey())).append(':');
                                if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                                    auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                                } else {
                                    auxStr.append(val.getValue()).append(';');
                                }
                            }
                            // Each product type code selects its own localized text; both variants
                            // carry number, name, trimmed auxiliary text and group number.
                            if ("10730".equals(productType)) {
                                error = String.format(ResManager.loadKDString("副产品“编码：%1$s；名称：%2$s；辅助属性：%3$s”未维护在产品组“%4$s”中。",
                                        "ProductGroupChecker_3", "macc-cad-algox", new Object[0]),
                                        objects[0], objects[1], auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")), prdObjects[0]);
                            } else if ("10720".equals(productType)) {
                                error = String.format(ResManager.loadKDString("联产品“编码：%1$s；名称：%2$s；辅助属性：%3$s”未维护在产品组“%4$s”中。",
                                        "ProductGroupChecker_4", "macc-cad-algox", new Object[0]),
                                        objects[0], objects[1], auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")), prdObjects[0]);
                            }
                        } else {
                            // Without auxiliary property the group number moves to the third
                            // placeholder, since the auxiliary text slot is dropped.
                            if ("10730".equals(productType)) {
                                error = String.format(ResManager.loadKDString("副产品“编码：%1$s；名称：%2$s”未维护在产品组“%3$s”中。",
                                        "ProductGroupChecker_5", "macc-cad-algox", new Object[0]),
                                        objects[0], objects[1], prdObjects[0]);
                            } else if ("10720".equals(productType)) {
                                error = String.format(ResManager.loadKDString("联产品“编码：%1$s；名称：%2$s”未维护在产品组“%3$s”中。",
                                        "ProductGroupChecker_6", "macc-cad-algox", new Object[0]),
                                        objects[0], objects[1], prdObjects[0]);
                            }
                        }

                        CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                        detailinfo.setCheckDetailResult(error);
                        // By/joint failures are appended to the same detail list as main product
                        // failures, so one check result covers both.
                        this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);

                        // 只计算当前层时，记录失败产品所在的顶层物料
                        if (standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
                            StringBuilder path = new StringBuilder();
                            StringBuilder tempPath = new StringBuilder(mainKeycol);
                            // The top-level lookup starts from the main product keycol taken from
                            // the key, not from the by/joint keycol, so the failure is traced
                            // through the main product's BOM position.
                            StandCalcCheckHelper.getCalcTopLevelMat(mainKeycol, configBomKeycolPidsMap, idConfigBomMap, this.getContext().getFailProductKeycols(), path, tempPath);
                        }
                    }
                }
            }
        }

        // With no detail entries the method returns here and leaves the pass state and result text
        // as they were.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }

        String result = ResManager.loadKDString("查看详情",
                "ProductGroupChecker_7", "macc-cad-algox", new Object[0]);
        // The summary is a fixed localized "view details" text; the individual messages stay in
        // the detail list.
        this.getSingleCheckContext().setCheckResult(result);
        this.getSingleCheckContext().setPass(false);
    }
}
