/*
 * Turns BOM structure data handed to the cost calculation into lists of Object[] rows whose
 * positions follow one fixed column order. The input is either a JSON object keyed by config
 * number, a JSON array of flattened parent/child rows, or a DataSet of formula rows. While
 * parsing, the methods fill collections supplied by the caller (material ids, org ids, config code
 * ids, material info ids, BOM id maps) and the StandCostCalcParam maps from material keycol to
 * route id, from route id to process entry ids, and from keycol to process info strings. The array
 * and DataSet parsers make two passes: the first builds lookup maps over all rows, and the second
 * emits main-product header rows and component rows whose BOM id and parent id come from those
 * maps. The rows are then wrapped in an Algo DataSet by the builder whose width matches them, and
 * setOtherProEntryIdForRoute can afterwards add a route's remaining process entries to the same
 * maps.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * @Description 解析外部传入的BOM结构
 */
public class AnalysisBOMStructHelper {

    /**
     * Shared logger; the parsers log the collected bill ids, entry ids and each keycol-to-route
     * pairing at info level.
     */
    private static final Log logger = LogFactory.getLog(AnalysisBOMStructHelper.class);

    /**
     * Reads a JSON object whose values each carry a treeentryentity array and turns every entry
     * into one 23-column row, recording route ids in the param's keycol-route map on the way.
     * Unlike analysisBOMResult, the keycol leaves out the configured code and column 6 is always
     * 0. A null or empty string returns an empty list without reading the background parameter.
     */
    public static List<Object[]> analysisBOMResultExt(
        StandCostCalcParam standCostCalcParam, String configBomInfoJsStr) {
        List<Object[]> objectList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(configBomInfoJsStr)) {
            return objectList;
        }

        // 解析BOM树结构。
        String noUseMatToIdForBom = CadBgParamUtils.getCadBgParamForString("nousemattoidforbom", "1");
        Set<Long> configBillIds = new HashSet<>(200);
        List<Long> configBillEntryIds = new ArrayList<>(200);
        // The cast needs a JSON object at the top level, and the cast inside the loop needs each
        // value to be an object; any other shape throws ClassCastException.
        JSONObject configBomInfoJSONObject = (JSONObject)JSON.parse(configBomInfoJsStr);
        for (Map.Entry<String, Object> configBomInfoEntry : configBomInfoJSONObject.entrySet()) {
            // key:配置号；value：配置对应的BOM结构信息。
            JSONObject value = (JSONObject)configBomInfoEntry.getValue();
            JSONArray treeEntryEntity = value.getJSONArray("treeentryentity");// 配置清单的分录。
            // A config with no treeentryentity array is only logged and skipped; the loop goes on
            // with the remaining configs.
            if (treeEntryEntity == null) {
                logger.info("解析外部传入的BOM结构，配置号{}对应的配置清单的分录treeentryentity没有数据。计算结束",
                    configBomInfoEntry.getKey());
                continue;
            }

            for (Object treeEntry : treeEntryEntity) {
                JSONObject entry = (JSONObject)treeEntry;
                // 记录日志用。
                configBillIds.add(entry.getLong("configlistid"));
                configBillEntryIds.add(entry.getLong("id"));

                // The chosen wbsId goes into both the keycol and column 22, so the route key and
                // the emitted row agree on the wbs.
                Long wbsId = 0L;
                if (CadEmptyUtils.isEmpty(entry.getLong("pid"))) {// 一级物料的WBS直接从topWbsId取。
                    wbsId = entry.getLong("topWbsId");
                } else {
                    wbsId = entry.getLong("wbs");
                }

                Map<String, Object> values = new HashMap<>(5);
                values.put("material", entry.getLong("entrymaterial_id"));
                values.put("auxproperty", entry.getLong("entryauxproperty"));
                values.put("wbs", wbsId);
                // The keycol is the key under which the route is stored and also column 18 of the
                // row. Entries that share material, aux property and wbs share one keycol, so a
                // later entry's route replaces an earlier one in the map.
                String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();

                // Root entries, with a null or 0 pid, always record their route; child entries
                // record it unless their material attribute is one of the two listed codes.
                if (!CadEmptyUtils.isEmpty(entry.getLong("routeId"))) {
                    Long pid = entry.getLong("pid");
                    // 组件物料属性为10040、10020时不记录工艺路线
                    if (pid != null && pid.longValue() != 0) {
                        String materialAttr = entry.getString("entrymaterialattr");
                        if (!"10040".equals(materialAttr) && !"10020".equals(materialAttr)) {
                            standCostCalcParam.getConfigBomKeycolRouteMap().put(calcKey, entry.getLong("routeId"));
                        }
                    } else {
                        standCostCalcParam.getConfigBomKeycolRouteMap().put(calcKey, entry.getLong("routeId"));
                    }
                    logger.info("解析外部传入的BOM结构，物料keycol：{}，工艺路线id：{}", calcKey, entry.getLong("routeId"));
                }

                // getConfigBomRowMeta is rebuilt here only to size the array at 23; every index
                // below must follow the field order in getConfigBomFields.
                Object[] object = new Object[getConfigBomRowMeta().getFieldCount()];
                if ("1".equals(noUseMatToIdForBom)) {
                    object[0] = entry.getLong("id");
                    object[1] = entry.getLong("pid");
                    // The parent id fills both the pid and the bomId column.
                    object[2] = entry.getLong("pid");
                } else {
                    object[0] = entry.getLong("entrymaterial_id");
                    // Only a null pid gives parent 0; any other pid value, 0 included, copies
                    // pmaterial.
                    object[1] = entry.getLong("pid") == null ? Long.valueOf(0L) : entry.getLong("pmaterial");
                    object[2] = entry.getLong("pid") == null ? Long.valueOf(0L) : entry.getLong("pmaterial");
                }
                // bomSettingId is fixed at 0 and yieldrate at 1 for every row from this parser.
                object[3] = 0L;
                object[4] = 1L;
                object[5] = entry.getLong("entrymaterial_id");
                object[6] = 0L;
                object[7] = entry.getLong("entryunit");
                object[8] = entry.getLong("entryversion");
                object[9] = entry.getLong("entryauxproperty");
                object[10] = entry.getString("entryqtytype");
                // Numerator and denominator are kept apart here, unlike structBomComponents, which
                // divides them and stores 1 as the denominator.
                object[11] = entry.getBigDecimal("entryqtynumerator");
                object[12] = entry.getBigDecimal("entryqtydenominator");
                object[13] = entry.getBigDecimal("entryfixscrap");
                object[14] = entry.getBigDecimal("entryscraprate");
                object[15] = entry.getDate("entryvaliddate");
                object[16] = entry.getDate("entryinvaliddate");
                object[17] = entry.getBigDecimal("entryqty");
                object[18] = calcKey;
                object[19] = " ";
                object[20] = entry.getLong("prodorgid");
                object[21] = 0L;
                object[22] = wbsId;
                objectList.add(object);
            }
        }

        // Both logs run once, after all configs are parsed; bill ids are a set, so repeats
        // collapse, while entry ids are a list and keep them.
        logger.info("解析外部传入的BOM结构，配置清单id：" + SerializationUtils.toJsonString(configBillIds));
        logger.info("解析外部传入的BOM结构，配置清单分录id：" + SerializationUtils.toJsonString(configBillEntryIds));
        return objectList;
    }

    /**
     * Same input shape as analysisBOMResultExt, but it also fills the caller's materialIds,
     * productOrgs and configCodeIds, puts the configured code into the keycol and column 6, and
     * always links rows by entry id and pid. All three collections must be mutable and are only
     * added to, never cleared.
     */
    public static List<Object[]> analysisBOMResult(StandCostCalcParam standCostCalcParam,
        String configBomInfoJsStr, Set<Long> materialIds, Set<Long> productOrgs, List<Long> configCodeIds) {
        List<Object[]> objectList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(configBomInfoJsStr)) {
            return objectList;
        }

        // 解析BOM树结构。
        Set<Long> configBillIds = new HashSet<>(200);
        List<Long> configBillEntryIds = new ArrayList<>(200);
        JSONObject configBomInfoJSONObject = (JSONObject)JSON.parse(configBomInfoJsStr);
        for (Map.Entry<String, Object> configBomInfoEntry : configBomInfoJSONObject.entrySet()) {
            // key:配置号；value：配置对应的BOM结构信息。
            JSONObject value = (JSONObject)configBomInfoEntry.getValue();
            JSONArray treeEntryEntity = value.getJSONArray("treeentryentity");// 配置清单的分录。
            if (treeEntryEntity == null) {
                logger.info("解析外部传入的BOM结构，配置号{}对应的配置清单的分录treeentryentity没有数据。计算结束",
                    configBomInfoEntry.getKey());
                continue;
            }

            for (Object treeEntry : treeEntryEntity) {
                JSONObject entry = (JSONObject)treeEntry;
                // 记录日志用。
                configBillIds.add(entry.getLong("configlistid"));
                configBillEntryIds.add(entry.getLong("id"));
                // Material and org ids are added for every entry with no emptiness check, so a
                // missing field adds null to the set.
                materialIds.add(entry.getLong("entrymaterial_id"));
                productOrgs.add(entry.getLong("prodorgid"));

                Long wbsId = 0L;
                if (CadEmptyUtils.isEmpty(entry.getLong("pid"))) {// 一级物料的WBS直接从topWbsId取。
                    wbsId = entry.getLong("topWbsId");
                } else {
                    wbsId = entry.getLong("wbs");
                }

                Map<String, Object> values = new HashMap<>(5);
                values.put("material", entry.getLong("entrymaterial_id"));
                values.put("auxproperty", entry.getLong("entryauxproperty"));
                // With the config code in the keycol, one material with two config codes gets two
                // keycols and so two separate route entries.
                values.put("configuredcode", entry.getLong("configcode"));
                values.put("wbs", wbsId);
                String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();

                if (!CadEmptyUtils.isEmpty(entry.getLong("routeId"))) {
                    Long pid = entry.getLong("pid");
                    // 组件物料属性为10040、10020时不记录工艺路线
                    if (pid != null && pid.longValue() != 0) {
                        String materialAttr = entry.getString("entrymaterialattr");
                        if (!"10040".equals(materialAttr) && !"10020".equals(materialAttr)) {
                            standCostCalcParam.getConfigBomKeycolRouteMap().put(calcKey, entry.getLong("routeId"));
                        }
                    } else {
                        standCostCalcParam.getConfigBomKeycolRouteMap().put(calcKey, entry.getLong("routeId"));
                    }
                    logger.info("解析外部传入的BOM结构，物料keycol：{}，工艺路线id：{}", calcKey, entry.getLong("routeId"));

                }

                // 计算用到的物料的配置号。
                if (!CadEmptyUtils.isEmpty(entry.getLong("configcode"))) {
                    // configCodeIds is a list, so a code used by several entries is added once per
                    // entry.
                    configCodeIds.add(entry.getLong("configcode"));
                }

                Object[] object = new Object[getConfigBomRowMeta().getFieldCount()];
                // This parser ignores the nousemattoidforbom parameter and always uses entry id
                // and pid.
                object[0] = entry.getLong("id");
                object[1] = entry.getLong("pid");
                object[2] = entry.getLong("pid");
                object[3] = 0L;
                object[4] = 1L;
                object[5] = entry.getLong("entrymaterial_id");
                object[6] = entry.getLong("configcode");
                object[7] = entry.getLong("entryunit");
                object[8] = entry.getLong("entryversion");
                object[9] = entry.getLong("entryauxproperty");
                object[10] = entry.getString("entryqtytype");
                object[11] = entry.getBigDecimal("entryqtynumerator");
                object[12] = entry.getBigDecimal("entryqtydenominator");
                object[13] = entry.getBigDecimal("entryfixscrap");
                object[14] = entry.getBigDecimal("entryscraprate");
                object[15] = entry.getDate("entryvaliddate");
                object[16] = entry.getDate("entryinvaliddate");
                object[17] = entry.getBigDecimal("entryqty");
                object[18] = calcKey;
                object[19] = " ";
                object[20] = entry.getLong("prodorgid");
                object[21] = 0L;
                object[22] = wbsId;
                objectList.add(object);
            }
        }

        logger.info("解析外部传入的BOM结构，配置清单id：" + SerializationUtils.toJsonString(configBillIds));
        logger.info("解析外部传入的BOM结构，配置清单分录id：" + SerializationUtils.toJsonString(configBillEntryIds));
        // The count covers everything in materialIds, including ids the caller put in before the
        // call.
        logger.info("解析外部传入的BOM结构，配置清单分录物料个数：" + materialIds.size());
        return objectList;
    }

    /**
     * Appends each row to a builder over the 23-field meta and returns the built DataSet. It fits
     * rows from analysisBOMResult and analysisBOMResultExt; the route, common and PF parsers emit
     * 24 values and belong with creatConfigBomDataSetByRoute.
     */
    public static DataSet creatConfigBomDataSet(List<Object[]> objectList) {
        DataSetBuilder dataSetBuilder =
            Algo.create("macc-cad-algox").createDataSetBuilder(getConfigBomRowMeta());
        for (Object[] objects : objectList) {
            dataSetBuilder.append(objects);
        }
        return dataSetBuilder.build();
    }

    /**
     * Same as creatConfigBomDataSet but over the 24-field meta that ends in sortseq, matching rows
     * from analysisBOMResultByRoute, analysisBOMResultByCommon and analysisBOMResultByPF.
     */
    public static DataSet creatConfigBomDataSetByRoute(List<Object[]> objectList) {
        DataSetBuilder dataSetBuilder =
            Algo.create("macc-cad-algox").createDataSetBuilder(getConfigBomRowMetaByRoute());
        for (Object[] objects : objectList) {
            dataSetBuilder.append(objects);
        }
        return dataSetBuilder.build();
    }

    /**
     * A new RowMeta is built on each call; nothing is cached.
     */
    private static RowMeta getConfigBomRowMeta() {
        List<Field> field = getConfigBomFields();
        return new RowMeta(field.toArray(new Field[0]));
    }

    private static RowMeta getConfigBomRowMetaByRoute() {
        List<Field> field = getConfigBomFields();
        // sortseq is appended last, so it sits at index 23 after the 23 shared fields.
        field.add(new Field("sortseq", DataType.StringType));
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * This field order is the contract for every Object[] the parsers build: index 0 is id, 1 pid,
     * 2 bomId, through 22 wbs. Inserting or moving a field shifts all the indexes used above and
     * below.
     */
    private static List<Field> getConfigBomFields() {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("id", DataType.LongType));
        field.add(new Field("pid", DataType.LongType));
        field.add(new Field("bomId", DataType.LongType));
        field.add(new Field("bomSettingId", DataType.LongType));
        field.add(new Field("yieldrate", DataType.LongType));

        field.add(new Field("MaterialId", DataType.LongType));
        field.add(new Field("configuredcode", DataType.LongType));
        field.add(new Field("unitId", DataType.LongType));
        field.add(new Field("MaterialVer", DataType.LongType));
        field.add(new Field("AuxPropId", DataType.LongType));

        field.add(new Field("entryqtytype", DataType.StringType));
        field.add(new Field("entryqtynumerator", DataType.BigDecimalType));
        field.add(new Field("entryqtydenominator", DataType.BigDecimalType));
        field.add(new Field("entryfixscrap", DataType.BigDecimalType));
        field.add(new Field("entryscraprate", DataType.BigDecimalType));
        field.add(new Field("entryvaliddate", DataType.DateType));
        field.add(new Field("entryinvaliddate", DataType.DateType));
        field.add(new Field("entryqty", DataType.BigDecimalType));
        field.add(new Field("keycol", DataType.StringType));
        field.add(new Field("ownertype", DataType.StringType));
        field.add(new Field("manuorg", DataType.LongType));
        field.add(new Field("processentryid", DataType.LongType));
        field.add(new Field("wbs", DataType.LongType));
        return field;
    }

    /**
     * Parses a JSON array of flattened rows, each joining a parent material (materialId) to one
     * child (entrymaterialId) at a bomlevel. Pass one collects ids and builds the lookup maps;
     * pass two records routes and process info under each parent keycol and emits rows. Two passes
     * are needed because a child's BOM id and its substitute-level flag can come from rows later
     * in the array. The caller's materialIds, configCodeIds, matInfoIds and matBomIdMap are only
     * added to.
     */
    public static List<Object[]> analysisBOMResultByRoute(StandCostCalcParam standCostCalcParam,
        String configBomInfoJsStr, Set<Long> materialIds, List<Long> configCodeIds, Set<Long> matInfoIds,
        Map<String, Long> matBomIdMap) {
        List<Object[]> objectList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(configBomInfoJsStr)) {
            return objectList;
        }

        // matParentBomIdMap maps a child occurrence (bomlevel, child material, aux, config code,
        // raw wbs) to the id of the row that lists it; subMatBomIdMap maps a parent
        // material/aux/config/wbs to that same row id. On a repeated key the last row wins.
        Map<String, Long> matParentBomIdMap = new HashMap<>(16);
        Map<String, Long> subMatBomIdMap = new HashMap<>(16);
        Set<Long> proMaterDtbIds = new HashSet<>(200);
        // Holds the bomlevel of every substitute child; in pass two any row whose bomlevel starts
        // with one of these strings is dropped.
        Set<String> jumpBomLevels = new HashSet<>(10);

        // 解析配置BOM树结构。
        JSONArray configBomInfoJSONArray = (JSONArray)JSONArray.parse(configBomInfoJsStr);
        for (Object configBomObject : configBomInfoJSONArray) {
            JSONObject jsonObject = (JSONObject)configBomObject;
            materialIds.add(jsonObject.getLong("materialId"));
            materialIds.add(jsonObject.getLong("entrymaterialId"));

            // 取物料的配置号。
            Long configCode = getConfigCodeId(jsonObject, standCostCalcParam.isTrackCalc(),
                standCostCalcParam.isDefaultConfigCalc());
            if (!CadEmptyUtils.isEmpty(configCode)) {
                configCodeIds.add(configCode);
            }

            // 计算用到的物料的配置号。
            if (!CadEmptyUtils.isEmpty(jsonObject.getLong("entryConfigCode"))) {
                configCodeIds.add(jsonObject.getLong("entryConfigCode"));
            }

            // 计算用到的wbs，一级物料wbs为空时取topWbsId
            Long wbs = jsonObject.getLong("wbs");
            // Only level "1" rows with an empty wbs and a non-empty topWbsId take topWbsId; this
            // changed wbs goes into key, while entryKey is built from the raw wbs field, as
            // structBomComponents also builds it.
            if ("1".equals(jsonObject.getString("level")) && CadEmptyUtils.isEmpty(wbs)
                && !CadEmptyUtils.isEmpty(jsonObject.getLong("topWbsId"))) {
                wbs = jsonObject.getLong("topWbsId");
            }

            // 收集物料信息id。
            if (!CadEmptyUtils.isEmpty(jsonObject.getLong("materialInfo"))) {
                matInfoIds.add(jsonObject.getLong("materialInfo"));
            }
            if (!CadEmptyUtils.isEmpty(jsonObject.getLong("entrymaterialInfo"))) {
                matInfoIds.add(jsonObject.getLong("entrymaterialInfo"));
            }

            // 子项物料为替代物时，记录其BOM层级，其下级物料跳过。
            Boolean entryIsReplace = jsonObject.getBoolean("entryisreplace");
            // The Boolean is unboxed only after the null check, so a missing flag counts as not a
            // substitute.
            if (entryIsReplace != null && entryIsReplace == true) {
                jumpBomLevels.add(jsonObject.getString("bomlevel"));
            }
            // 物料+辅助属性+配置号+wbs
            String key =
                jsonObject.getLong("materialId") + "@"
                    + (jsonObject.getLong("auxproperty") == null ? 0L : jsonObject.getLong("auxproperty")) + "@"
                    + configCode + "@" + wbs;
            // BOM层级+子项物料+子项辅助属性+子项配置号+wbs
            String entryKey = jsonObject.getString("bomlevel") + "@" + jsonObject.getLong("entrymaterialId") + "@"
                + jsonObject.getLong("entryauxproperty") + "@" + jsonObject.getLong("entryConfigCode") + "@"
                + jsonObject.getLong("wbs");

            // Keys join the parts with "@"; for material 100, aux null, config code 0 and wbs 7
            // the key is "100@0@0@7". A null config code or wbs prints as "null", so only a real 0
            // matches the "0" fallbacks in structBomComponents.
            subMatBomIdMap.put(key, jsonObject.getLong("id"));
            matParentBomIdMap.put(entryKey, jsonObject.getLong("id"));
            // Process material distribution ids are gathered only for the closing log line.
            proMaterDtbIds.add(jsonObject.getLong("promaterdtbid"));

        }
        // The caller receives the parent-key to row-id map and can resolve BOM ids the same way
        // structBomComponents does.
        matBomIdMap.putAll(subMatBomIdMap);

        // Set false once the first level-1 row is seen, so only one main-product header row is
        // emitted per call.
        Boolean nonDealMainProduct = true;
        for (Object configBomObject : configBomInfoJSONArray) {
            JSONObject jsonObject = (JSONObject)configBomObject;

            Long wbs = jsonObject.getLong("wbs");
            if ("1".equals(jsonObject.getString("level")) && CadEmptyUtils.isEmpty(wbs)
                && !CadEmptyUtils.isEmpty(jsonObject.getLong("topWbsId"))) {
                wbs = jsonObject.getLong("topWbsId");
            }

            // 计算物料keycol。
            Long configCode = getConfigCodeId(jsonObject, standCostCalcParam.isTrackCalc(),
                standCostCalcParam.isDefaultConfigCalc());
            Map<String, Object> values = new HashMap<>(5);
            values.put("material", jsonObject.getLong("materialId"));
            values.put("auxproperty", jsonObject.getLong("auxproperty"));
            values.put("configuredcode", configCode);
            values.put("wbs", wbs);
            String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();

            // Every row adds "processparent@operationno@processentryid" to its parent keycol's
            // set, even with no route; for parent P1, operation 0010 and entry 555 the string is
            // "P1@0010@555", and missing fields print as null.
            Long routeId = jsonObject.getLong("routeid");
            // 记录物料对应的工序信息
            standCostCalcParam.getMaterialProcessInfoMap()
                .computeIfAbsent(calcKey, p -> new HashSet<>())
                .add(jsonObject.getString("processparent") + '@' + jsonObject.getString("operationno") + '@'
                    + jsonObject.getLong("processentryid"));
            // For a keycol the last row with a route wins; each route's entry id list stays free
            // of repeats through the contains check.
            if (!CadEmptyUtils.isEmpty(routeId)) {
                standCostCalcParam.getConfigBomKeycolRouteMap().put(calcKey, routeId);
                List<Long> entryIds = standCostCalcParam.getRouterEntryIdMap().computeIfAbsent(routeId,
                    p -> new ArrayList<>());
                if (!entryIds.contains(jsonObject.getLong("processentryid"))) {
                    entryIds.add(jsonObject.getLong("processentryid"));
                }
                logger.info("解析外部传入的BOM结构，物料keycol：{}，工艺路线id：{}", calcKey, jsonObject.getLong("routeid"));

            }

            // Every level-1 row also yields its own component row; the first one yields the header
            // row before it.
            String level = jsonObject.getString("level");
            if ("1".equals(level)) {// 主产品
                if (nonDealMainProduct) {
                    Object[] object = new Object[getConfigBomRowMetaByRoute().getFieldCount()];
                    object[0] = jsonObject.getLong("id");
                    object[1] = 0L;
                    object[2] = 0L;
                    object[3] = 0L;
                    object[4] = 1L;

                    object[5] = jsonObject.getLong("materialId");
                    object[6] = configCode;
                    object[7] = 0L;
                    object[8] = jsonObject.getLong("bomVer");
                    // The header carries a neutral ratio of 1/1 with no scrap and no validity
                    // dates; its quantity is the parent's pcommonused.
                    object[9] = jsonObject.getLong("auxproperty");
                    object[10] = jsonObject.getString("entryqtytype");
                    object[11] = new BigDecimal(1);
                    object[12] = new BigDecimal(1);
                    object[13] = new BigDecimal(0);
                    object[14] = new BigDecimal(0);
                    object[15] = null;
                    object[16] = null;
                    object[17] = jsonObject.getBigDecimal("pcommonused");
                    object[18] = calcKey;
                    object[19] = " ";
                    object[20] = jsonObject.getLong("createorg");
                    object[21] = 0L;
                    object[22] = wbs;
                    // A null sortseq becomes an empty string so the string column is never null
                    // for the header.
                    object[23] = jsonObject.getString("sortseq") == null ? "" : jsonObject.getString("sortseq");
                    objectList.add(object);

                    nonDealMainProduct = false;
                }

                // 替代物层级下的组件跳过
                if (isJumpLevelComponent(jumpBomLevels, jsonObject.getString("bomlevel"))) {
                    continue;
                }

                // 封装组件
                Object[] object = structBomComponents(jsonObject, matParentBomIdMap, subMatBomIdMap);
                objectList.add(object);

            } else {
                // 替代物层级下的组件跳过
                if (isJumpLevelComponent(jumpBomLevels, jsonObject.getString("bomlevel"))) {
                    continue;
                }

                // 封装组件
                Object[] object = structBomComponents(jsonObject, matParentBomIdMap, subMatBomIdMap);
                objectList.add(object);
            }

        }

        logger.info("解析外部传入的BOM结构，工序物料分配id个数：{}，详情：{}", proMaterDtbIds.size(), proMaterDtbIds);
        return objectList;
    }

    /**
     * Fetches, for every route id in configBomKeycolRouteMap, all process entries on that route
     * from pdm_route, then adds each entry to the route's id list and to the process info set of
     * every keycol using that route. It only extends existing collections: routes without a list
     * and keycols without a set are left as they are. An empty map returns before any query.
     */
    public static void setOtherProEntryIdForRoute(Map<String, Long> configBomKeycolRouteMap,
        Map<String, Set<String>> materialProcessInfoMap, Map<Long, List<Long>> routerEntryIdMap) {
        // 补充工艺路线上的其他工序
        if (CadEmptyUtils.isEmpty(configBomKeycolRouteMap)) {
            return;
        }

        // Routes shared by several keycols show up more than once in values(), which the in filter
        // accepts.
        QFilter filter = new QFilter("id", "in", configBomKeycolRouteMap.values());
        DataSet dataSet =
            QueryServiceHelper.queryDataSet("setOtherProEntryIdForRoute", "pdm_route",
                "id,processentry.id processentryid,processentry.parent processparent,processentry.operationno operationno",
                new QFilter[] {filter}, null);
        // With no matching routes nothing is added.
        if (dataSet.isEmpty()) {
            return;
        }

        // Inverts the map to route id to keycols, because several materials can share one route
        // and each of them needs the extra entries.
        Map<Long, Set<String>> routeIdKcMap = new HashMap<>(16);
        for (Map.Entry<String, Long> entry : configBomKeycolRouteMap.entrySet()) {
            routeIdKcMap.computeIfAbsent(entry.getValue(), p -> new HashSet<>()).add(entry.getKey());
        }

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            Long routeId = row.getLong("id");
            Long processEntryId = row.getLong("processentryid");
            Set<String> matKeycols = routeIdKcMap.get(routeId);
            if (!CadEmptyUtils.isEmpty(matKeycols)) {
                for (String matKeycol : matKeycols) {
                    Set<String> processInfos = materialProcessInfoMap.get(matKeycol);
                    if (processInfos != null && !processInfos.contains(String.valueOf(processEntryId))) {
                        // The string has the same parent@operationno@entryid shape the parsers
                        // write, so a set already holding the identical string does not grow.
                        processInfos.add(row.getString("processparent") + '@' + row.getString("operationno") + '@'
                            + row.getLong("processentryid"));
                    }
                }
            }
            // The contains check keeps each route's entry id list free of repeats when the query
            // returns an entry already taken from the BOM rows.
            List<Long> processEntryIds = routerEntryIdMap.get(routeId);
            if (processEntryIds != null && !processEntryIds.contains(processEntryId)) {
                processEntryIds.add(processEntryId);
            }
        }
    }

    /**
     * Same two-pass parse and row layout as analysisBOMResultByRoute, but it records no routes,
     * process info or process material distribution ids; it only fills the caller's id collections
     * and matBomIdMap and returns the 24-column rows.
     */
    public static List<Object[]> analysisBOMResultByCommon(StandCostCalcParam standCostCalcParam,
        String configBomInfoJsStr, Set<Long> materialIds, List<Long> configCodeIds, Set<Long> matInfoIds,
        Map<String, Long> matBomIdMap) {
        List<Object[]> objectList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(configBomInfoJsStr)) {
            return objectList;
        }

        Map<String, Long> matParentBomIdMap = new HashMap<>(16);
        Map<String, Long> subMatBomIdMap = new HashMap<>(16);
        Set<String> jumpBomLevels = new HashSet<>(10);

        // 解析BOM树结构。
        JSONArray configBomInfoJSONArray = (JSONArray)JSONArray.parse(configBomInfoJsStr);
        for (Object configBomObject : configBomInfoJSONArray) {
            JSONObject jsonObject = (JSONObject)configBomObject;
            materialIds.add(jsonObject.getLong("materialId"));
            materialIds.add(jsonObject.getLong("entrymaterialId"));

            // 取物料的配置号。
            Long configCode = getConfigCodeId(jsonObject, standCostCalcParam.isTrackCalc(),
                standCostCalcParam.isDefaultConfigCalc());
            if (!CadEmptyUtils.isEmpty(configCode)) {
                configCodeIds.add(configCode);
            }

            // 计算用到的物料的配置号。
            if (!CadEmptyUtils.isEmpty(jsonObject.getLong("entryConfigCode"))) {
                configCodeIds.add(jsonObject.getLong("entryConfigCode"));
            }

            // 计算用到的wbs，一级物料wbs为空时取topWbsId
            Long wbs = jsonObject.getLong("wbs");
            if ("1".equals(jsonObject.getString("level")) && CadEmptyUtils.isEmpty(wbs)
                && !CadEmptyUtils.isEmpty(jsonObject.getLong("topWbsId"))) {
                wbs = jsonObject.getLong("topWbsId");
            }
            // 收集物料信息id。
            if (!CadEmptyUtils.isEmpty(jsonObject.getLong("materialInfo"))) {
                matInfoIds.add(jsonObject.getLong("materialInfo"));
            }
            if (!CadEmptyUtils.isEmpty(jsonObject.getLong("entrymaterialInfo"))) {
                matInfoIds.add(jsonObject.getLong("entrymaterialInfo"));
            }
            // 子项物料为替代物时，记录其BOM层级，其下级物料跳过。
            Boolean entryIsReplace = jsonObject.getBoolean("entryisreplace");
            if (entryIsReplace != null && entryIsReplace == true) {
                jumpBomLevels.add(jsonObject.getString("bomlevel"));
            }
            // 物料+辅助属性+配置号+wbs
            String key =
                jsonObject.getLong("materialId") + "@"
                    + (jsonObject.getLong("auxproperty") == null ? 0L : jsonObject.getLong("auxproperty")) + "@"
                    + configCode + "@" + wbs;
            // BOM层级+子项物料+子项辅助属性+子项配置号+wbs
            String entryKey = jsonObject.getString("bomlevel") + "@" + jsonObject.getLong("entrymaterialId") + "@"
                + jsonObject.getLong("entryauxproperty") + "@" + jsonObject.getLong("entryConfigCode") + "@"
                + jsonObject.getLong("wbs");

            subMatBomIdMap.put(key, jsonObject.getLong("id"));
            matParentBomIdMap.put(entryKey, jsonObject.getLong("id"));

        }

        matBomIdMap.putAll(subMatBomIdMap);

        // Only the first level-1 row yields a main-product header, as in analysisBOMResultByRoute.
        Boolean nonDealMainProduct = true;
        for (Object configBomObject : configBomInfoJSONArray) {
            JSONObject jsonObject = (JSONObject)configBomObject;

            Long wbs = jsonObject.getLong("wbs");
            if ("1".equals(jsonObject.getString("level")) && CadEmptyUtils.isEmpty(wbs)
                && !CadEmptyUtils.isEmpty(jsonObject.getLong("topWbsId"))) {
                wbs = jsonObject.getLong("topWbsId");
            }

            // 计算物料keycol。
            Long configCode = getConfigCodeId(jsonObject, standCostCalcParam.isTrackCalc(),
                standCostCalcParam.isDefaultConfigCalc());
            Map<String, Object> values = new HashMap<>(5);
            values.put("material", jsonObject.getLong("materialId"));
            values.put("auxproperty", jsonObject.getLong("auxproperty"));
            values.put("configuredcode", configCode);
            values.put("wbs", wbs);
            String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();

            String level = jsonObject.getString("level");
            // Each level-1 row, the first included, also yields its own component row unless its
            // bomlevel is under a substitute level.
            if ("1".equals(level)) {// 主产品
                if (nonDealMainProduct) {
                    Object[] object = new Object[getConfigBomRowMetaByRoute().getFieldCount()];
                    object[0] = jsonObject.getLong("id");
                    object[1] = 0L;
                    object[2] = 0L;
                    object[3] = 0L;
                    object[4] = 1L;

                    object[5] = jsonObject.getLong("materialId");
                    object[6] = configCode;
                    object[7] = 0L;
                    object[8] = jsonObject.getLong("bomVer");
                    object[9] = jsonObject.getLong("auxproperty");
                    object[10] = jsonObject.getString("entryqtytype");
                    object[11] = new BigDecimal(1);
                    object[12] = new BigDecimal(1);
                    object[13] = new BigDecimal(0);
                    object[14] = new BigDecimal(0);
                    object[15] = null;
                    object[16] = null;
                    object[17] = jsonObject.getBigDecimal("pcommonused");
                    object[18] = calcKey;
                    object[19] = " ";
                    object[20] = jsonObject.getLong("createorg");
                    object[21] = 0L;
                    object[22] = wbs;
                    object[23] = jsonObject.getString("sortseq") == null ? "" : jsonObject.getString("sortseq");
                    objectList.add(object);

                    nonDealMainProduct = false;
                }

                // 替代物层级下的组件跳过
                if (isJumpLevelComponent(jumpBomLevels, jsonObject.getString("bomlevel"))) {
                    continue;
                }

                // 封装组件
                Object[] object = structBomComponents(jsonObject, matParentBomIdMap, subMatBomIdMap);
                objectList.add(object);

            } else {
                // 替代物层级下的组件跳过
                if (isJumpLevelComponent(jumpBomLevels, jsonObject.getString("bomlevel"))) {
                    continue;
                }

                // 封装组件
                Object[] object = structBomComponents(jsonObject, matParentBomIdMap, subMatBomIdMap);
                objectList.add(object);
            }

        }
        return objectList;
    }

    /**
     * 取物料的配置号：跟踪核算或默认配置核算时取子项配置号，一级物料为空时依次取pconfigurecodeid、configCode；否则取configCode。
     */
    private static Long getConfigCodeId(JSONObject jsonObject, Boolean isTrackCalc, Boolean isDefaultConfigCalc) {
        Long configCode = 0L;
        // 跟踪核算或默认配置核算时取子项配置号
        if (isTrackCalc || isDefaultConfigCalc) {
            configCode = jsonObject.getLong("entryConfigCode");
            // 顶层取产品配置号
            if ("1".equals(jsonObject.getString("level")) && CadEmptyUtils.isEmpty(configCode)
                && !CadEmptyUtils.isEmpty(jsonObject.getLong("pconfigurecodeid"))) {
                configCode = jsonObject.getLong("pconfigurecodeid");
            }
            // 顶层取产品配置号
            if ("1".equals(jsonObject.getString("level")) && CadEmptyUtils.isEmpty(configCode)
                && !CadEmptyUtils.isEmpty(jsonObject.getLong("configCode"))) {
                configCode = jsonObject.getLong("configCode");
            }
        } else {
            configCode = jsonObject.getLong("configCode");
        }
        return configCode;
    }

    /**
     * Matches by string prefix: a jump level "1.2" skips the substitute row "1.2" itself and rows
     * such as "1.2.1" under it. Because pass one fills the set over the whole input, it does not
     * matter whether a substitute row comes before or after the rows below it.
     */
    private static Boolean isJumpLevelComponent(Set<String> jumpBomLevels, String bomLevel) {
        if (CadEmptyUtils.isEmpty(jumpBomLevels)) {
            return false;
        }

        for (String jumpBomLevel : jumpBomLevels) {
            if (bomLevel.startsWith(jumpBomLevel)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one 24-column component row for a child. Its BOM id is found by a four-step lookup in
     * the parent-keyed map, and that lookup can reset the wbs used in the keycol and in column 22.
     * Its parent id is looked up by the same entryKey format that pass one stored. The quantity
     * ratio is divided out, and the sort sequence is cut back to the parent's.
     */
    private static Object[] structBomComponents(JSONObject jsonObject,
        Map<String, Long> matParentBomIdMap, Map<String, Long> matBomIdMap) {
        Long wbs = jsonObject.getLong("wbs");
        // 子项物料+子项物料属性+子项物料配置号+子项物料wbs
        String key = jsonObject.getLong("entrymaterialId") + "@" + jsonObject.getLong("entryauxproperty") + "@"
            + jsonObject.getLong("entryConfigCode") + "@" + wbs;
        // BOM层级+子项物料+子项辅助属性+子项配置号+wbs
        String entryKey = jsonObject.getString("bomlevel") + "@" + jsonObject.getLong("entrymaterialId") + "@"
            + jsonObject.getLong("entryauxproperty") + "@" + jsonObject.getLong("entryConfigCode") + "@"
            + wbs;

        Object[] object = new Object[getConfigBomRowMetaByRoute().getFieldCount()];
        // For child 200, aux 3, config code 9, wbs 7 the lookup tries "200@3@9@7", then
        // "200@3@9@0", then "200@3@0@7", then "200@3@0@0". A hit on a key ending in "0" sets wbs
        // to 0; if none hits, bomId stays 0 and wbs stays the raw field.
        Long bomId = matBomIdMap.get(key) == null ? 0L : matBomIdMap.get(key);
        // 找不到时取配置号匹配、wbs为0的BOM
        if (CadEmptyUtils.isEmpty(bomId)) {
            key = jsonObject.getLong("entrymaterialId") + "@" + jsonObject.getLong("entryauxproperty") + "@"
                + jsonObject.getLong("entryConfigCode") + "@" + "0";
            bomId = matBomIdMap.get(key) == null ? 0L : matBomIdMap.get(key);
            if (!CadEmptyUtils.isEmpty(bomId)) {
                wbs = 0L;
            }
        }
        // 取配置号为0、wbs匹配的BOM
        if (CadEmptyUtils.isEmpty(bomId)) {
            key = jsonObject.getLong("entrymaterialId") + "@" + jsonObject.getLong("entryauxproperty") + "@"
                + "0" + "@" + jsonObject.getLong("wbs");
            bomId = matBomIdMap.get(key) == null ? 0L : matBomIdMap.get(key);
            wbs = jsonObject.getLong("wbs");
        }
        // 取配置号和wbs均为0的BOM
        if (CadEmptyUtils.isEmpty(bomId)) {
            key = jsonObject.getLong("entrymaterialId") + "@" + jsonObject.getLong("entryauxproperty")
                + "@" + "0" + "@" + "0";
            bomId = matBomIdMap.get(key) == null ? 0L : matBomIdMap.get(key);
            if (!CadEmptyUtils.isEmpty(bomId)) {
                wbs = 0L;
            }
        }

        Map<String, Object> values = new HashMap<>(5);
        values.put("material", jsonObject.getLong("entrymaterialId"));
        values.put("auxproperty", jsonObject.getLong("entryauxproperty"));
        values.put("configuredcode", jsonObject.getLong("entryConfigCode"));
        values.put("wbs", wbs);
        String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();

        object[0] = bomId;
        // Pass one stored each row's own id under its entryKey, so this gives the id of the BOM
        // that lists the child (the last such row if keys repeat), or null when none matches.
        object[1] = matParentBomIdMap.get(entryKey);
        object[2] = matParentBomIdMap.get(entryKey);
        object[3] = 0L;
        object[4] = 1L;

        object[5] = jsonObject.getLong("entrymaterialId");
        object[6] = jsonObject.getLong("entryConfigCode");
        object[7] = jsonObject.getLong("entryunit");
        object[8] = jsonObject.getLong("entryversion");
        object[9] = jsonObject.getLong("entryauxproperty");
        object[10] = jsonObject.getString("entryqtytype");
        BigDecimal entryQtyDenominator = jsonObject.getBigDecimal("entryqtydenominator");
        // The ratio is computed at scale 23 with HALF_UP, and a zero denominator is taken as 1;
        // numerator 1 and denominator 3 give 0.33333333333333333333333, and column 12 is then
        // fixed at 1.
        object[11] = jsonObject.getBigDecimal("entryqtynumerator").divide(
            entryQtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : entryQtyDenominator,
            23, RoundingMode.HALF_UP);
        object[12] = new BigDecimal(1);
        object[13] = jsonObject.getBigDecimal("entryfixscrap");
        object[14] = jsonObject.getBigDecimal("entryscraprate");
        object[15] = jsonObject.getDate("entryvaliddate");
        object[16] = jsonObject.getDate("entryinvaliddate");
        object[17] = jsonObject.getBigDecimal("commonused");
        object[18] = calcKey;
        // A missing owner type becomes a single space, the same filler the header rows use.
        object[19] = jsonObject.get("entryownertype") == null ? " " : jsonObject.getString("entryownertype");
        object[20] = jsonObject.getLong("createorg");
        object[21] = jsonObject.get("processentryid") == null ? Long.valueOf(0L) : jsonObject.getLong("processentryid");
        object[22] = wbs;

        // sortseq is kept only when it has a dot, and its last segment is cut off to give the
        // parent's sequence: "1.2.3" becomes "1.2", while "5" or a null sortseq becomes "".
        String sortSeq = jsonObject.getString("sortseq") != null && jsonObject.getString("sortseq").contains(".")
            ? jsonObject.getString("sortseq") : "";
        int seqIndex = sortSeq.lastIndexOf(".");
        if (seqIndex == -1) {
            object[23] = sortSeq;
        } else {
            object[23] = sortSeq.substring(0, seqIndex);
        }
        return object;
    }

    /**
     * Parses a DataSet of formula rows, where id is the route id and each row joins a parent
     * material to one child. Pass one reads a distinct copy of the needed columns to build the
     * lookup maps and substitute levels; pass two reads the original DataSet to record process
     * info and routes and to emit rows. Keys use only material and aux property, so config code,
     * wbs and org come out as 0. An empty DataSet returns an empty list.
     */
    public static List<Object[]> analysisBOMResultByPF(StandCostCalcParam standCostCalcParam, DataSet dataSet,
        Set<Long> materialIds) {
        List<Object[]> objectList = new ArrayList<>(10);
        if (dataSet.isEmpty()) {
            return objectList;
        }

        Map<String, Long> matParentBomIdMap = new HashMap<>(16);
        Map<String, Long> subMatBomIdMap = new HashMap<>(16);
        Set<String> jumpBomLevels = new HashSet<>(10);

        // 解析BOM树结构。
        DataSet copy = dataSet.copy().select(
            "id,material,auxpro,materialentryid,bom,entryisreplace,entrymaterial,entryauxproperty,longnumber")
            .distinct();
        while (copy.hasNext()) {
            Row row = copy.next();
            Long material = row.getLong("material");
            Long auxpty = row.getLong("auxpro");

            String materialEntryId = row.getString("materialentryid");
            // Rows with no material entry id are left out of the maps, the substitute levels and
            // materialIds.
            if (CadEmptyUtils.isEmpty(materialEntryId)) {
                continue;
            }
            Long entryMaterial = row.getLong("entrymaterial");
            Long entryAuxproperty = row.getLong("entryauxproperty");

            matParentBomIdMap.put(materialEntryId, row.getLong("bom"));
            String matKey = material + "@" + auxpty;
            String subMatKey = entryMaterial + "@" + entryAuxproperty;
            // Both the parent key and the child key point at this row's bom, and a later row with
            // the same key replaces it, so a material that appears both as a parent and as a child
            // resolves to whichever row came last.
            subMatBomIdMap.put(matKey, row.getLong("bom"));
            subMatBomIdMap.put(subMatKey, row.getLong("bom"));

            // 子项物料为替代物时，记录其层级，其下级物料跳过。
            Boolean entryIsReplace = row.getBoolean("entryisreplace");
            if (entryIsReplace != null && entryIsReplace == true) {
                jumpBomLevels.add(row.getString("longnumber"));
            }

            materialIds.add(material);
            materialIds.add(row.getLong("entrymaterial"));
        }

        Set<String> existOneMatStrs = new HashSet<>(10);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long material = row.getLong("material");
            Long auxpty = row.getLong("auxpro");

            Map<String, Object> values = new HashMap<>(5);
            values.put("material", material);
            values.put("auxproperty", auxpty);
            String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();

            Long routeId = row.getLong("id");
            // 记录物料对应的工序信息
            standCostCalcParam.getMaterialProcessInfoMap().computeIfAbsent(calcKey, p -> new HashSet<>())
                .add("1" + '@' + row.getString("entryprono") + '@' + row.getLong("processentryid"));
            if (!CadEmptyUtils.isEmpty(routeId)) {
                standCostCalcParam.getConfigBomKeycolRouteMap().put(calcKey, routeId);
                List<Long> entryIds = standCostCalcParam.getRouterEntryIdMap().computeIfAbsent(routeId,
                    p -> new ArrayList<>());
                if (!entryIds.contains(row.getLong("processentryid"))) {
                    entryIds.add(row.getLong("processentryid"));
                }
                logger.info("解析外部传入的BOM结构，物料keycol：{}，配方id：{}", calcKey, routeId);
            }
            String matKey = material + "@" + auxpty;
            String level = row.getString("level");
            // existOneMatStrs stops later level-1 rows of the same material@aux from adding
            // another header row. The key is stored once the header row is added.
            if ("1".equals(level) && !existOneMatStrs.contains(matKey)) {// 主产品
                Object[] object = new Object[getConfigBomRowMetaByRoute().getFieldCount()];
                object[0] = row.getLong("bom");
                object[1] = 0L;
                object[2] = 0L;
                object[3] = 0L;
                object[4] = 1L;
                // Unlike the JSON parsers, the header takes its id from the row's bom, has 0 for
                // config code, version, org and wbs, a quantity of 1, and the uncut longnumber as
                // its sort sequence.
                object[5] = material;
                object[6] = 0L;
                object[7] = 0L;
                object[8] = 0L;
                object[9] = auxpty;
                object[10] = row.getString("entryqtytype");
                object[11] = new BigDecimal(1);
                object[12] = new BigDecimal(1);
                object[13] = new BigDecimal(0);
                object[14] = new BigDecimal(0);
                object[15] = null;
                object[16] = null;
                object[17] = new BigDecimal(1);
                object[18] = calcKey;
                object[19] = " ";
                object[20] = 0L;
                object[21] = 0L;
                object[22] = 0L;
                object[23] = row.getString("longnumber");
                objectList.add(object);
                existOneMatStrs.add(matKey);

                // 替代物层级下的组件跳过
                if (isJumpLevelComponent(jumpBomLevels, row.getString("longnumber"))) {
                    continue;
                }

                // 封装组件
                object = structBomComponents(row, matParentBomIdMap, subMatBomIdMap);
                objectList.add(object);

            } else {
                // 替代物层级下的组件跳过
                if (isJumpLevelComponent(jumpBomLevels, row.getString("longnumber"))) {
                    continue;
                }

                // 封装组件
                Object[] object = structBomComponents(row, matParentBomIdMap, subMatBomIdMap);
                objectList.add(object);
            }
        }
        return objectList;
    }

    /**
     * Builds a component row from a formula DataSet row. The BOM id comes from the material@aux
     * key only, with no fallbacks, and the parent id comes from materialentryid. The fields are
     * read from their own column names (qtynumerator, fixscrap, standardqty). Config code,
     * version, org and wbs are always 0 here.
     */
    private static Object[] structBomComponents(Row row, Map<String, Long> matParentBomIdMap,
        Map<String, Long> matBomIdMap) {
        Object[] object = new Object[getConfigBomRowMetaByRoute().getFieldCount()];

        Long entryMaterial = row.getLong("entrymaterial");
        Long entryAuxproperty = row.getLong("entryauxproperty");
        Map<String, Object> values = new HashMap<>(5);
        values.put("material", entryMaterial);
        values.put("auxproperty", entryAuxproperty);
        String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();

        String materialEntryId = row.getString("materialentryid");
        // 子项物料+子项辅助属性
        String key = entryMaterial + "@" + entryAuxproperty;

        // A child with no map entry gets BOM id 0, and an unknown materialentryid leaves the
        // parent columns null.
        Long bomId = matBomIdMap.get(key) == null ? 0L : matBomIdMap.get(key);
        object[0] = bomId;
        object[1] = matParentBomIdMap.get(materialEntryId);
        object[2] = matParentBomIdMap.get(materialEntryId);
        object[3] = 0L;
        object[4] = 1L;

        object[5] = entryMaterial;
        object[6] = 0L;
        object[7] = row.getLong("entryunit");
        object[8] = 0L;
        object[9] = entryAuxproperty;
        object[10] = row.getString("entryqtytype");
        BigDecimal qtyDenominator = row.getBigDecimal("qtydenominator");
        // As in the JSON version, the ratio is divided out at scale 23 with HALF_UP, a zero
        // denominator counts as 1, and the denominator column is fixed at 1.
        object[11] = row.getBigDecimal("qtynumerator")
            .divide(qtyDenominator.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyDenominator,
                23, RoundingMode.HALF_UP);
        object[12] = new BigDecimal(1);
        object[13] = row.getBigDecimal("fixscrap");
        object[14] = row.getBigDecimal("scraprate");
        object[15] = row.getDate("entryvaliddate");
        object[16] = row.getDate("entryinvaliddate");
        object[17] = row.getBigDecimal("standardqty");
        object[18] = calcKey;
        object[19] = " ";
        object[20] = 0L;
        object[21] = row.get("processentryid") == null ? 0L : row.getLong("processentryid");
        object[22] = 0L;

        // The sequence is cut at the last underscore, with no requirement that one be present:
        // "A_B_C" becomes "A_B", and a longnumber without an underscore is kept whole.
        String sortSeq = row.getString("longnumber") == null ? "" : row.getString("longnumber");
        int seqIndex = sortSeq.lastIndexOf("_");
        if (seqIndex == -1) {
            object[23] = sortSeq;
        } else {
            object[23] = sortSeq.substring(0, seqIndex);
        }
        return object;
    }
}
