/*
 * Works out which BOMs, process routes and program-library records apply to the materials in a
 * standard cost run, then turns each loaded route into a common CostProcessRouteDyo. Rule objects
 * turn their filter_tag and sort entries into query filters and orderings, and for each dimension
 * key the first row read is kept. Manufacturing-version lookups go through a remote service and
 * fill keyed maps of the same shape, so one source's picks can be handed to the next as
 * exclusions. Keycol scopes grow up and down the BOM tree by depth-capped recursion over the
 * chosen BOM ids. dealRoute then marks each operation as outsourced or in-house and fills maps on
 * the shared StandCostCalcParam that later steps read.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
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
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description: 标准成本-BOM 工艺路线规则运算
 */
public class BomRuleSettingStdCalcHelper {
    private static final Log logger = LogFactory.getLog(BomRuleSettingStdCalcHelper.class);


    /**
     * 从基础资料-BOM中 基于物料bom匹配规则获取 BOMId
     *
     * @param bomRuleSettingObj     bom匹配规则
     * @param productOrgs
     * @param notQueryBomIdMap
     * @return
     */
    public static Map<String, Long> getMatBomIdMap(String entity,DynamicObject bomRuleSettingObj, Set<Long> productOrgs, Map<String, Long> notQueryBomIdMap) {
        // Builds a map from material@auxproperty@configuredcode@wbs to one BOM id of the given
        // entity. For example, material 1001 with every other dimension 0 gives the key
        // "1001@0@0@0". Rows come back sorted and only the first row for a key is kept, so the
        // sort order decides which BOM wins. A null rule gives an empty map, not null.
        Map<String, Long> matBomIdMap = new HashMap<>(16);
        if (bomRuleSettingObj == null) {
            return matBomIdMap;
        }
        // filter_tag holds a serialized FilterCondition. It becomes a QFilter against the entity's
        // metadata only when it has at least one row; otherwise the rule adds no condition of its
        // own.
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        // Besides the rule filter, only records that are enabled ("1"), in status "C" and pass the
        // organization control filter for productOrgs are read.
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), entity);
        filterList.add(orgFilter);
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        filterList.add(new QFilter("status", QCP.equals, "C"));
        // BOMs already chosen by an earlier source are kept out of this query and copied into the
        // result first. Later keys that are already present are skipped, so these preloaded
        // entries win over any row read here.
        if (!CadEmptyUtils.isEmpty(notQueryBomIdMap)) {
            filterList.add(new QFilter("id", QCP.not_in, notQueryBomIdMap.values()));
            matBomIdMap.putAll(notQueryBomIdMap);
        }
        DynamicObjectCollection entryEntitys = bomRuleSettingObj.getDynamicObjectCollection("entryentity");
        // The sort starts with ctrlstrategy descending, then adds each rule entry's srcfield and
        // sequence in entry order, skipping entries with no srcfield. For example, entries
        // (fieldA, asc) and (fieldB, desc) give "ctrlstrategy desc,fieldA asc,fieldB desc".
        StringBuilder orderStr = new StringBuilder();
        orderStr.append("ctrlstrategy desc");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (CadEmptyUtils.isEmpty(srcfield)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(orderStr.toString())) {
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
        // For pdm_mftbom the material column is read one masterid level deeper, so both entities
        // give the master material id under the alias material and their keys line up.
        String matFields = "material.masterid material";
        if ("pdm_mftbom".equals(entity)) {
            matFields = "material.masterid.masterid material";
        }
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", entity, "id,auxproperty,configuredcode,wbs," + matFields, filterList.toArray(new QFilter[0]), orderStr.toString());
        //获取外购BOM
        DataSet copy = bomDataSet.copy();
        // A copy is read first to gather material ids, because reading a DataSet uses up its rows
        // and the original is still needed for the main loop below.
        Set<Long> matIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            matIds.add(material);
        }
        // Materials whose chosen manufacturing info has materialattr "10040" are gathered once
        // here. Their BOMs are skipped and logged in the loop below.
        Set<Long> purMatIdsByProduceInfo = getPurMatIdsByProduceInfo(productOrgs, matIds);

        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            if (row == null || row.get("material") == null) {
                continue;
            }
            long material = row.getLong("material");
            //排除外购物料的BOM
            if (purMatIdsByProduceInfo.contains(material)) {
                logger.info("物料id：{},对应BOM为外购物料的BOM，排除。", material);
                continue;
            }
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            long wbs = row.getLong("wbs");
            String key = material + "@" + auxproperty + "@" + configuredcode + "@" + wbs;
            // The first row for a key wins. With the ordering above, that is the BOM with the
            // highest ctrlstrategy, then the first by the rule's own sort fields.
            if (matBomIdMap.containsKey(key)) {
                continue;
            }
            matBomIdMap.put(key, row.getLong("id"));
        }
        purMatIdsByProduceInfo.clear();
        return matBomIdMap;
    }


    /**
     * 从制造生产版本中 获取 物料生产版本中 生产BOM版本
     *
     * @param bomRuleSettingObj
     * @param notQueryBomIdMap
     * @return
     */
    public static Map<String, Long> getMatProduceVerBomIdMap(DynamicObject bomRuleSettingObj, Set<Long> productOrgs, Date calcDate, Map<String, Long> notQueryBomIdMap) {
        // Finds BOM ids through manufacturing versions. It lists the enabled, status "C" versions
        // valid on calcDate for productOrgs, asks the getBatchManuVersion service of mpdm to pick
        // versions for each material, and takes the bom of each chosen version. It then reads
        // those pdm_mftbom rows and keys them as material@auxproperty@configuredcode@wbs, the same
        // format getMatBomIdMap uses. A null rule gives an empty map.
        Map<String, Long> matBomIdMap = new HashMap<>(16);
        if (bomRuleSettingObj == null) {
            return matBomIdMap;
        }
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "pdm_manuversion");
        filterList.add(orgFilter);
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        filterList.add(new QFilter("status", QCP.equals, "C"));

        // calcDate is formatted and parsed back as a short date before the range check begindate
        // <= date < enddate. A version whose enddate equals that date is therefore not taken.
        String dateStr = DateUtils.formatDate(calcDate, null);
        Date date = DateUtils.parseShortDate(dateStr);
        QFilter timeFilter = new QFilter("begindate", QCP.less_equals, date);
        timeFilter.and(new QFilter("enddate", QCP.large_than, date));
        filterList.add(timeFilter);

        // Versions whose bom is already in notQueryBomIdMap are left out, and those entries are
        // preloaded so they take precedence over BOMs found through versions.
        if (!CadEmptyUtils.isEmpty(notQueryBomIdMap)) {
            filterList.add(new QFilter("bom", QCP.not_in, notQueryBomIdMap.values()));
            matBomIdMap.putAll(notQueryBomIdMap);
        }
        //1.取版本属性为有效，状态为正式，启用，日期有效的数据
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "pdm_manuversion",
                "createorg,material.masterid material", filterList.toArray(new QFilter[0]), "audittime desc");
        // distinct leaves one row per createorg and material pair, so each pair becomes exactly
        // one service request.
        bomDataSet = bomDataSet.distinct();

        //2.调用制造生产版本取值接口，获取生产版本
        List<Map<String, Object>> params = new ArrayList<>(16);
        // Each request asks for the version of a material in its creating organization on
        // calcDate, for a quantity of 1. Rows with an empty organization or material are not sent.
        Set<Long> matIds = new HashSet<>(10);
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            Long createOrg = row.getLong("createorg");
            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(createOrg) || CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put("bizorg", createOrg);
            map.put("material", material);
            map.put("bomdate", calcDate);
            map.put("qty", new BigDecimal(1));
            params.add(map);
            matIds.add(material);
        }
        // The answer is read as an outer key mapped to a map from material id to candidate version
        // objects. If the call fails, the error is logged and the same exception is rethrown to
        // the caller.
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = null;
        try {
            logger.info("调用制造生产版本取值接口-开始");
            resMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        } catch (Exception e) {
            logger.error("调用制造生产版本取值接口异常：", e);
            throw e;
        }
        // An empty answer returns only the preloaded entries.
        if (CadEmptyUtils.isEmpty(resMap)) {
            logger.info("调用制造生产版本取值接口，未获取到生产版本");
            return matBomIdMap;
        }
        //3.获取生产版本BOM
        Map<String, Long> proMatRouteIdMap = new HashMap<>(16);
        // The key material@0@0 is used only to keep one version per material across all outer
        // entries of the answer. The first material seen keeps its bom.
        Set<Long> purMatIdsByProduceInfo = getPurMatIdsByProduceInfo(productOrgs, matIds);
        for (Map.Entry<Object, Map<Object, Set<DynamicObject>>> mapEntry : resMap.entrySet()) {
            Map<Object, Set<DynamicObject>> value = mapEntry.getValue();
            if (CadEmptyUtils.isEmpty(value)) {
                continue;
            }
            for (Map.Entry<Object, Set<DynamicObject>> entry : value.entrySet()) {
                Long material = Long.parseLong(entry.getKey().toString());
                Set<DynamicObject> produceVers = entry.getValue();
                if (CadEmptyUtils.isEmpty(produceVers)) {
                    continue;
                }
                List<DynamicObject> produceVerList = new ArrayList<>(produceVers);
                // Candidates for a material are sorted by audittime and the first after sorting is
                // used. Before that, materials from getPurMatIdsByProduceInfo are skipped, so
                // their version BOMs never reach the result.
                produceVerList.sort(Comparator.comparing(o -> o.getLong("audittime")));
                //排除外购物料的BOM
                if (purMatIdsByProduceInfo.contains(material)) {
                    logger.info("物料id：{},对应BOM为外购物料的BOM，排除。", material);
                    continue;
                }
                String key = material + "@0@0";
                if (proMatRouteIdMap.containsKey(key)) {
                    continue;
                }
                DynamicObject dynamicObject = produceVerList.get(0);
                if (dynamicObject == null) {
                    continue;
                }
                proMatRouteIdMap.put(key, dynamicObject.getLong("bom"));
            }
        }
        purMatIdsByProduceInfo.clear();
        // The chosen bom ids are read back from pdm_mftbom to get their dimensions, with the
        // master material id under the alias material. They are keyed exactly as in
        // getMatBomIdMap, so the two maps can be passed to each other as exclusions.
        bomDataSet = QueryServiceHelper.queryDataSet("getMatProduceVersionBomIdMap", "pdm_mftbom",
                "id,auxproperty,configuredcode,wbs,material.masterid.masterid material", new QFilter[]{
                        new QFilter("id", QCP.in, proMatRouteIdMap.values())}, null);
        proMatRouteIdMap.clear();
        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            if (row == null || row.get("material") == null) {
                continue;
            }
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            long wbs = row.getLong("wbs");

            String key = material + "@" + auxproperty + "@" + configuredcode + "@" + wbs;
            // Preloaded keys win over BOMs found through versions.
            if (matBomIdMap.containsKey(key)) {
                continue;
            }
            matBomIdMap.put(key, row.getLong("id"));
        }
        return matBomIdMap;
    }

    /**
     * 基于物料bomId，按运算范围内的keycol过滤出对应BOM
     */
    public static Map<String, Long> getMatBomIdMap(String entity,
                                                   Map<String, Long> matBomIdMap,
                                                   StandCostCalcParam standCostCalcParam) {
        // Keeps only the BOMs of matBomIdMap whose material, auxproperty, configuredcode and wbs
        // match a keycol in the calculation scope. It stores the surviving ids on
        // standCostCalcParam as its BOM id set and empties the caller's map when done. An empty
        // input returns an empty map and leaves the parameter untouched.
        Map<String, Long> calMatBomIdMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(matBomIdMap)) {
            return calMatBomIdMap;
        }
        String matFields = "material.masterid material";
        if ("pdm_mftbom".equals(entity)) {
            matFields = "material.masterid.masterid material";
        }
        // The BOMs are read again by id so their dimensions can be inner-joined against the scope
        // keycols from getKeyColDataSetBySpecifyMat. A BOM with no matching keycol row on all four
        // dimensions is dropped.
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("getMatBomIdMap", entity, "id,auxproperty,configuredcode,wbs," + matFields, new QFilter[]{new QFilter("id", QCP.in, matBomIdMap.values())}, null);
        DataSet keyColDataSetBySpecifyMat = getKeyColDataSetBySpecifyMat(entity, matBomIdMap, standCostCalcParam);
        resultDataSet = resultDataSet.join(keyColDataSetBySpecifyMat, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty").on("configuredcode", "configuredcode").on("wbs", "wbs")
                .select(resultDataSet.getRowMeta().getFieldNames()).finish();
        Set<Long> bomIds = new HashSet<>(200);
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            long configuredcode = row.getLong("configuredcode");
            long wbs = row.getLong("wbs");

            String key = material + "@" + auxproperty + "@" + configuredcode + "@" + wbs;
            if (calMatBomIdMap.containsKey(key)) {
                continue;
            }
            calMatBomIdMap.put(key, row.getLong("id"));
            bomIds.add(row.getLong("id"));
        }
        // The parameter's BOM id set is replaced by the ids that survived the join. matBomIdMap is
        // then cleared, so callers must not read it afterwards.
        standCostCalcParam.setBomIdSet(bomIds);
        matBomIdMap.clear();
        return calMatBomIdMap;
    }

    /**
     * 根据指定物料-获取对应kecol物料
     *
     * @param srcEntity           物料工艺路线来源实体
     * @param matBomIdMap         <物料维度key>,<bomId>
     * @param standCostCalcParam
     * @return
     */
    public static DataSet getKeyColDataSetBySpecifyMat(String srcEntity, Map<String, Long> matBomIdMap, StandCostCalcParam standCostCalcParam) {
        // Returns the cad_keycol rows that define the calculation scope. With scopetype 0 an empty
        // keycol set is passed straight to getBomMatDataSetByKeyCol. Otherwise the requested
        // keycols are expanded along the BOMs in matBomIdMap, limited by the BOM rule filter and
        // by entry validity on calcDate.
        if (standCostCalcParam.getScopetype() ==0 ){
            return getBomMatDataSetByKeyCol(new HashSet<>());
        }
        //获取BOM ids
        Set<Long> bomIds = new HashSet<>(200);
        // Only the BOMs in matBomIdMap are followed during both walks; BOM links outside this id
        // set are never seen.
        bomIds.addAll(matBomIdMap.values());
        QFilter bomRuleFilter = getBomRuleFilter(standCostCalcParam.getBomRuleSetting(), srcEntity);
        // Current-level mode starts from the requested keycols and removes those listed by
        // getCalcPurMaterials. When default configuration calculation is on, it also removes the
        // default configuration keycols. It then walks only downward to collect every child
        // keycol.
        if (standCostCalcParam.isCalcCurLevel()) {
            //获取上层物料对应的keycol
            Set<String> calcKeycols = new HashSet<>(100);
            // The downward walk gets a copy of this set as its frontier, because getCalcKeyColsNew
            // clears and refills the frontier at each level while calcKeycols keeps growing with
            // each child found.
            calcKeycols.addAll(standCostCalcParam.getKeycols());
            //排除外购物料
            calcKeycols.removeAll(standCostCalcParam.getCalcPurMaterials());
            //排除默认配置项物料
            if (standCostCalcParam.isDefaultConfigCalc()) {
                calcKeycols.removeAll(standCostCalcParam.getDefaultConfigKeycols());
            }
            //根据父项物料keyCols 递归查询所有下层keyCol
            getCalcKeyColsNew(srcEntity, new HashSet<>(calcKeycols), calcKeycols, bomIds, standCostCalcParam.getCalcDate(), 0, bomRuleFilter
            );
            return getBomMatDataSetByKeyCol(new HashSet<>(calcKeycols));
        }
        //递归获取指定物料对应的最高层物料keycol
        Set<String> upLevelMatIds = new HashSet<>(standCostCalcParam.getKeycols());
        // Otherwise the requested keycols are first walked up to their top-level parents, and the
        // downward walk starts from those parents. This brings in every material under the same
        // top-level BOMs, including siblings of the requested ones.
        getMostHightLevelMaterialBySpeciMatNew(srcEntity, new HashSet<>(upLevelMatIds), upLevelMatIds, bomIds, standCostCalcParam.getCalcDate(), 0, bomRuleFilter);
        Set<String> calcKeycols = new HashSet<>(100);
        calcKeycols.addAll(upLevelMatIds);
        //根据上面获取的物料keyCols 列表 递归 获取所有的 子物料
        getCalcKeyColsNew(srcEntity, upLevelMatIds, calcKeycols, bomIds, standCostCalcParam.getCalcDate(), 0, bomRuleFilter
        );
        // The expanded set is also added to the parameter's own keycols, so later steps see the
        // whole scope and not only the requested materials.
        standCostCalcParam.getKeycols().addAll(calcKeycols);
        return getBomMatDataSetByKeyCol(new HashSet<>(calcKeycols));
    }


    /**
     * 根据指定的物料，递归出相关的所有最上层的物料
     *
     * @param specifyMaterialKeycols 初始为指定计算的物料，递归情况为上一层查出的父项物料
     * @param upLevelMatKeycols
     * @param count
     */
    public static void getMostHightLevelMaterialBySpeciMatNew(String srcEntity, Set<String> specifyMaterialKeycols, Set<String> upLevelMatKeycols, Set<Long> bomIds, Date calcDate, int count, QFilter bomRuleFilter) {
        // Walks the BOM tree upward one level per call. specifyMaterialKeycols is the current
        // frontier and is overwritten with the parents found. upLevelMatKeycols ends up holding
        // keycols with no parent among bomIds, because each child found as a BOM entry is removed
        // and each parent is added. For example, if A contains B and B contains C, requesting C
        // leaves {B} after the first call and {A} after the second, and the walk ends when A has
        // no parent.
        if (CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
            return;
        }
        // The frontier keycols are resolved to cad_keycol rows. Their material ids narrow the BOM
        // query, and the rows themselves are joined below, so a copy is read here to keep the
        // original for the join.
        DataSet bomMatDataSetByKeyCol = getBomMatDataSetByKeyCol(specifyMaterialKeycols);
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);
        bomMatDataSetByKeyCol.copy().forEach(row -> materialIds.add(row.getLong("material")));
        QFilter filter = new QFilter("id", QCP.in, bomIds);
        String matFields = "material,entry.entrymaterial entrymaterial";
        // For pdm_mftbom, both the selected material columns and the entry filter go through
        // masterid, so they compare the same master ids that the keycol rows give.
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid material,entry.entrymaterial.masterid entrymaterial";
            filter.and(new QFilter("entry.entrymaterial.masterid", QCP.in, materialIds));
        } else {
            filter.and(new QFilter("entry.entrymaterial", QCP.in, materialIds));
        }

        // Only BOM entries valid on calcDate count as parent links, with both the valid and
        // invalid dates inclusive.
        QFilter timeFilter = new QFilter("entry.entryvaliddate", QCP.less_equals, calcDate);
        timeFilter.and(new QFilter("entry.entryinvaliddate", QCP.large_equals, calcDate));

        // bomRuleFilter is null when no rule applies and is passed as is next to the id, material
        // and date filters. The following inner join keeps an entry only when its material,
        // auxproperty and configuredcode, together with the BOM's wbs, match one frontier keycol
        // row.
        DataSet bomsDataSet = QueryServiceHelper.queryDataSet("getMostHightLevelMaterialBySpeciMatNew", srcEntity, "id,auxproperty,configuredcode,wbs,entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode," + matFields, new QFilter[]{filter, bomRuleFilter, timeFilter}, null);
        //过滤出子项在指定keycol范围内的上层物料
        bomsDataSet = bomsDataSet.join(bomMatDataSetByKeyCol, JoinType.INNER).on("entrymaterial", "material").on("entryauxproperty", "auxproperty").on("entryconfiguredcode", "configuredcode").on("wbs", "wbs")
                .select(bomsDataSet.getRowMeta().getFieldNames()).finish();
        // The frontier is cleared before the loop because the same set object carries the parents
        // into the next call.
        specifyMaterialKeycols.clear();
        while (bomsDataSet.hasNext()) {
            Row row = bomsDataSet.next();
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", row.getLong("material"));
            keycolMap.put("auxproperty", row.getLong("auxproperty"));
            keycolMap.put("configuredcode", row.getLong("configuredcode"));
            keycolMap.put("wbs", row.getLong("wbs"));
            // The parent keycol is built from the BOM header dimensions, and the child keycol from
            // the entry dimensions with the BOM's wbs. Both are built through CalcKeyHelper with
            // no extra columns.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true).getKeycol();

            Map<String, Object> coKeycolMap = new HashMap<>(16);
            coKeycolMap.put("material", row.getLong("entrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            coKeycolMap.put("configuredcode", row.getLong("entryconfiguredcode"));
            coKeycolMap.put("wbs", row.getLong("wbs"));
            String entryKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList(), true).getKeycol();
            // Removing the child here is what leaves only top-level keycols when the walk ends. A
            // requested keycol never listed as a BOM entry is never removed and stays in the set.
            upLevelMatKeycols.remove(entryKeycol);

            specifyMaterialKeycols.add(keycol);
        }
        upLevelMatKeycols.addAll(specifyMaterialKeycols);
        //递归次数超过最大次数，停止递归
        if (count > 20) {
            return;
        }
        // Depth is capped: the call with count 21 still handles its level and then returns. So at
        // most 22 levels are queried, which also bounds a walk whose BOMs lead back to an earlier
        // level.
        count += 1;
        getMostHightLevelMaterialBySpeciMatNew(srcEntity, specifyMaterialKeycols, upLevelMatKeycols, bomIds, calcDate, count, bomRuleFilter);
    }


    /**
     * 递归查询，获取所有 子项物料的 keyCol信息
     *
     * @param calcKeycols    所有最后需要运算的keycol
     * @param specifyKeycols 中间递归数据，存每层的父项keycol
     * @param count
     */
    public static void getCalcKeyColsNew(String srcEntity, Set<String> specifyKeycols, Set<String> calcKeycols, Set<Long> bomIds, Date calcDate, int count, QFilter bomRuleFilter) {
        // Walks the BOM tree downward one level per call. For each BOM among bomIds whose header
        // matches a frontier keycol, each entry material, and each co-product material when
        // present, becomes a keycol. That keycol is added both to the next frontier and to
        // calcKeycols, the running result. For example, frontier {A} with entries B and C and
        // co-product D gives the next frontier {B, C, D}. An empty frontier ends the walk.
        if (CadEmptyUtils.isEmpty(specifyKeycols)) {
            return;
        }
        QFilter filter = new QFilter("id", QCP.in, bomIds);
        DataSet bomMatDataSetByKeyCol = getBomMatDataSetByKeyCol(specifyKeycols);
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);
        bomMatDataSetByKeyCol.copy().forEach(row -> materialIds.add(row.getLong("material")));
        // Co-product material and auxproperty are selected next to the entry columns, so one row
        // can produce both a child keycol and a co-product keycol.
        String matFields = "material,entry.entrymaterial entrymaterial,copentry.copentrymaterial copentrymaterial";
        // Unlike the upward walk, this filter narrows by the BOM header material, since the
        // frontier here holds parents.
        if ("pdm_mftbom".equals(srcEntity)) {
            matFields = "material.masterid material,entry.entrymaterial.masterid entrymaterial,copentry.copentrymaterial.masterid copentrymaterial";
            filter.and(new QFilter("material.masterid", QCP.in, materialIds));
        } else {
            filter.and(new QFilter("material", QCP.in, materialIds));
        }
        // Only entries valid on calcDate are followed, with both bounds inclusive.
        QFilter timeFilter = new QFilter("entry.entryvaliddate", QCP.less_equals, calcDate);
        timeFilter.and(new QFilter("entry.entryinvaliddate", QCP.large_equals, calcDate));
        //递归父项物料相关子项的bom数据
        DataSet bomDataSet = QueryServiceHelper.queryDataSet("getCalcKeyColsNew#1", srcEntity, "auxproperty,configuredcode,wbs,entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode,copentry.copentryauxproperty copentryauxproperty," + matFields, new QFilter[]{filter, bomRuleFilter, timeFilter}, null);
        //过滤出父项在指定keycol范围内的BOM
        bomDataSet = bomDataSet.join(bomMatDataSetByKeyCol, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty").on("configuredcode", "configuredcode").on("wbs", "wbs")
                .select(bomDataSet.getRowMeta().getFieldNames()).finish();
        // The header join above keeps only BOMs whose material, auxproperty, configuredcode and
        // wbs match a frontier keycol exactly. The frontier set is then emptied so it can be
        // refilled with the children found.
        specifyKeycols.clear();
        String entryKeycol;

        while (bomDataSet.hasNext()) {
            Row row = bomDataSet.next();
            // Rows with an empty entry material are skipped before the co-product check, so their
            // co-product is not collected either.
            if (CadEmptyUtils.isEmpty(row.getLong("entrymaterial"))) {
                continue;
            }
            // The child keycol uses the entry's material, auxproperty and configuredcode with the
            // parent BOM's wbs.
            Map<String, Object> coKeycolMap = new HashMap<>(16);
            coKeycolMap.put("material", row.getLong("entrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("entryauxproperty"));
            coKeycolMap.put("configuredcode", row.getLong("entryconfiguredcode"));
            coKeycolMap.put("wbs", row.getLong("wbs"));
            entryKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList(), true).getKeycol();
            specifyKeycols.add(entryKeycol);
            calcKeycols.add(entryKeycol);

            if (CadEmptyUtils.isEmpty(row.getLong("copentrymaterial"))) {
                continue;
            }
            // The co-product keycol uses the co-product material and auxproperty with the BOM
            // header's configuredcode and wbs.
            coKeycolMap.clear();
            coKeycolMap.put("material", row.getLong("copentrymaterial"));
            coKeycolMap.put("auxproperty", row.getLong("copentryauxproperty"));
            coKeycolMap.put("configuredcode", row.getLong("configuredcode"));
            coKeycolMap.put("wbs", row.getLong("wbs"));
            String coEntryKeycol = CalcKeyHelper.getCalcKey(coKeycolMap, new ArrayList(), true).getKeycol();
            specifyKeycols.add(coEntryKeycol);
            calcKeycols.add(coEntryKeycol);
        }
        //递归次数超过最大次数，停止递归
        if (count > 20) {
            return;
        }
        // Same cap as the upward walk: at most 22 levels are expanded before the recursion stops.
        count += 1;
        getCalcKeyColsNew(srcEntity, specifyKeycols, calcKeycols, bomIds, calcDate, count, bomRuleFilter);
    }

    /***
     * 根据指定的keycol，查询keycol档案数据
     * @param specifyMaterialKeycols
     * @return
     */
    public static DataSet getBomMatDataSetByKeyCol(Set<String> specifyMaterialKeycols) {
        // Reads cad_keycol rows for the given keycol strings with their dimension ids and display
        // numbers. Callers join on material, auxproperty, configuredcode and wbs, or read the
        // material ids from these rows.
        QFilter kcFilter = new QFilter("keycol", QCP.in, specifyMaterialKeycols);
        DataSet keyColsDataSet = QueryServiceHelper.queryDataSet("getBomMatFilterByKeyCol", "cad_keycol",
                "id,keycol,material,material.number matnumber,material.name matname,matvers,auxproperty,project,project.number projectnum,tracknumber,tracknumber.number tracknumbernum,configuredcode,configuredcode.number configuredcodenum,lot,wbs,wbs.number wbsnumber",
                new QFilter[]{kcFilter}, null);
        return keyColsDataSet;
    }

    /**
     * 根据keyCol 查询出 辅助属性相关的keyCol
     */
    public static DynamicObjectCollection getCalcKeyColDyo(Set<String> keycols) {
        // Returns keycol records as a collection. auxproperty is given a second time under the
        // name assist, a field name that getActualKeycolMap stores under auxproperty when it
        // rebuilds a key.
        QFilter kcFilter = new QFilter("keycol", QCP.in, keycols);
        return QueryServiceHelper.query("cad_keycol", "id,keycol,material,matvers,auxproperty,auxproperty assist,project,tracknumber,configuredcode,lot,wbs", new QFilter[]{kcFilter});
    }

    /**
     * Maps each source keycol to a keycol rebuilt from only the dimensions set up for its
     * material. dimensionByMatIdMap holds, for each material, a dimension string and an
     * entryentity of extra fields. A material without such a record maps all its keycols to the
     * keycol of the bare material. For example, if the dimension string of material 1001 lists
     * only assist, records that differ only in wbs all map to one key built from 1001 and that
     * auxproperty.
     */
    public static Map<String, String> getActualKeycolMap(Map<Long, List<DynamicObject>> materialKeyColObjMap,Map<Long, DynamicObject> dimensionByMatIdMap){
        Map<String, String> materialPriceKeycolMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> materialKeyColObj : materialKeyColObjMap.entrySet()) {
            Long material = materialKeyColObj.getKey();
            Map<String, Object> keyColMap = new HashMap<>(10);
            keyColMap.put("material", material);

            List<DynamicObject> keycolList = materialKeyColObj.getValue();
            if(dimensionByMatIdMap.containsKey(material)){
                DynamicObject dimObj = dimensionByMatIdMap.get(material);
                List<String> extColList = new ArrayList<>(10);
                // getDimensions gives field names that are read straight off each keycol record. A
                // field named assist is stored under the auxproperty key, so the rebuilt keycol
                // uses the usual dimension name.
                Set<String> dimensionsFields = getDimensions(dimObj.getString("dimension"));

                for (DynamicObject keycolObj : keycolList) {
                    // A record with an empty value in any set-up dimension is logged and gets no
                    // mapping. The check stops at the first empty field.
                    boolean flag = true;
                    for (String field : dimensionsFields) {
                        Object value = keycolObj.get(field);
                        if(CadEmptyUtils.isEmpty(value.toString())){
                            logger.info("当前物料==>{},对应的卷算维度值为空==>{}",material,field);
                            flag = false;
                            break;
                        }else{
                            if("assist".equals(field)){
                                keyColMap.put("auxproperty", value);
                            }else{
                                keyColMap.put(field, value);
                            }
                        }
                    }
                    // Each field listed in the dimension entry rows is copied from the record into
                    // the key map and passed to CalcKeyHelper as an extra column.
                    DynamicObjectCollection entryEntity = dimObj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject obj : entryEntity) {
                        String field = obj.getString("field");
                        extColList.add(field);
                        keyColMap.put(field, keycolObj.get(field));
                    }
                    if (flag){
                        String matKeycol = keycolObj.getString("keycol");
                        // Only the first mapping made for a source keycol is kept.
                        if(materialPriceKeycolMap.containsKey(matKeycol)){
                            continue;
                        }
                        String keyCol = CalcKeyHelper.getCalcKey(keyColMap, extColList, true).getKeycol();
                        if(logger.isDebugEnabled()){
                            logger.debug("当前物料==>{},获取到keyCol为 ==>{}",material,keyCol);
                        }
                        materialPriceKeycolMap.put(matKeycol,keyCol);
                    }
                }
            }else{
                // A material with no dimension settings gets one keycol built from the material
                // alone, shared by all its records. A material with an empty record list is
                // skipped.
                if(keycolList.size()<=0){
                    continue;
                }
                String keyCol = CalcKeyHelper.getCalcKey(keyColMap, new ArrayList<>(), true).getKeycol();
                for(DynamicObject dynamicObject : keycolList){
                    String matKeycol = dynamicObject.getString("keycol");
                    if(materialPriceKeycolMap.containsKey(matKeycol)){
                        continue;
                    }
                    materialPriceKeycolMap.put(matKeycol,keyCol);
                }
            }
        }
        return materialPriceKeycolMap;
    }
    private static Set<String> getDimensions(String dimension){
        // Drops the first and last characters and splits the rest on commas. For example,
        // ",assist,wbs," becomes {assist, wbs}. A string shorter than two characters makes
        // substring throw, and a string of exactly two characters gives a set holding one empty
        // string.
        dimension = dimension.substring(1, dimension.length() - 1);
        String[] split = dimension.split(",");
        Set<String> set = new HashSet<>(split.length + 3);
        for (String item : split) {
            set.add(item);
        }
        return set;
    }

    /**
     * 基于工艺路线运算规则，获取 工艺路线
     * @param routeRuleSettingObj 工艺路线运算规则
     * @param srcEntity           物料工艺路线来源实体
     * @param bomIds              BOM id
     * @param matKeyCols          物料关联范围keyCol
     * @param costTypeId          成本类型id
     * @param calcDate            核算日期
     * @return
     */
    public static Set<Long> getProcessRouteNew(DynamicObject routeRuleSettingObj, String srcEntity, Set<Long> bomIds,
                                                Set<String> matKeyCols, Long costTypeId, Date calcDate, String appNum) {
        // Returns the route ids chosen for the scope keycols under the route rule. For appNum
        // "aca", production organizations are the user's permitted organizations of view "04"
        // under the cost type's creating organization; otherwise they come from the lookup by cost
        // type and date. In the two combined priority modes, the first source's map is handed to
        // the second as its exclusion map, so on equal keys the first source's route is kept. A
        // null rule or an empty scope returns an empty set.
        Set<Long> routeIds = new HashSet<>(200);
        if (routeRuleSettingObj == null || CadEmptyUtils.isEmpty(matKeyCols)) {
            return routeIds;
        }
        Set<Long> productOrgs = new HashSet<>(10);
        if ("aca".equals(appNum)) {
            DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "createorg");
            productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(costType == null ? 0L : costType.getLong("createorg.id"), "04"));
        } else {
            productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcDate));
        }
        logger.info("工艺路线规则-获取工艺路线，生产组织：{}", productOrgs);
        String routePrio = routeRuleSettingObj.getString("routeprioritisation");
        Map<String, Long> matRouteIdMap = null;
        if ("1".equals(routePrio)) {
            // 先制造生产版本中取，再按主副工艺路线取
            Map<String, Long> matProduceVerRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, null);
            matRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, matProduceVerRouteIdMap);
        } else if ("2".equals(routePrio)) {
            // 先取出按主副工艺路线取，再取制造生产版本中取
            Map<String, Long> proMatRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, null);
            matRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, proMatRouteIdMap);
        } else if ("3".equals(routePrio)) {
            // 仅制造生产版本中取
            matRouteIdMap = getMatProduceVerRouteIdMap(bomIds, productOrgs, matKeyCols, calcDate, null);
        } else {
            // 仅按主副工艺路线取
            matRouteIdMap = getMatRouteIdMap(srcEntity, routeRuleSettingObj, productOrgs, matKeyCols, null);
        }
        // Only the route ids are returned; the keys used to decide precedence are dropped.
        if (!CadEmptyUtils.isEmpty(matRouteIdMap)) {
            routeIds.addAll(matRouteIdMap.values());
        }
        return routeIds;
    }




    /**
     * 从基础资料-工艺路线-主副工艺路线 中取匹配规则 Id
     * <p>
     * 转件类型1：转件工艺路线、转件工艺路线（委外）， 转件类型2：工艺路线、工艺路线（委外）
     *
     * @param routeRuleSettingObj 工艺路线匹配规则
     * @param productOrgs         生产组织
     * @param specifyMaterialKcs
     * @param notQueryRouteIdMap
     * @return
     */
    public static Map<String, Long> getMatRouteIdMap( String entity,DynamicObject routeRuleSettingObj, Set<Long> productOrgs
            , Set<String> specifyMaterialKcs, Map<String, Long> notQueryRouteIdMap) {
        // Picks one route for each key processtype@material@auxproperty@wbs@materialgroup of the
        // given route entity, for example "A@1001@0@0@0". Rows are ordered by ctrlstrategy
        // descending, then ismainprocess descending, then the rule's sort entries, and the first
        // row for a key wins. Within the same control strategy this prefers main routes.
        Map<String, Long> matRouteIdMap = new HashMap<>(16);
        if (routeRuleSettingObj == null) {
            return matRouteIdMap;
        }
        String filterStr = routeRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }

        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), entity);
        filterList.add(orgFilter);
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        filterList.add(new QFilter("status", QCP.equals, "C"));
        // Routes already chosen by another source are left out of the query and preloaded, so on
        // an equal key they are kept.
        if (!CadEmptyUtils.isEmpty(notQueryRouteIdMap)) {
            filterList.add(new QFilter("id", QCP.not_in, notQueryRouteIdMap.values()));
            matRouteIdMap.putAll(notQueryRouteIdMap);
        }
        // With one rule entry (fieldA, asc) the final order is "ctrlstrategy desc,ismainprocess
        // desc,fieldA asc".
        StringBuilder orderStr = new StringBuilder();
        orderStr.append("ctrlstrategy desc");
        if (CadEmptyUtils.isEmpty(orderStr.toString())) {
            orderStr.append("ismainprocess desc");
        } else {
            orderStr.append(",").append("ismainprocess desc");
        }
        DynamicObjectCollection entryEntitys = routeRuleSettingObj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (CadEmptyUtils.isEmpty(srcfield)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(orderStr.toString())) {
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
        //工艺路线基本信息ID processtype,materialgroup,material,auxproperty,wbs,
        DataSet routeDataSet = QueryServiceHelper.queryDataSet("getMatRouteIdMap", entity
                , "id,processtype,materialgroup,material,auxproperty,wbs,routeattr", filterList.toArray(new QFilter[0]), orderStr.toString());
        // An empty query result returns only the preloaded entries.
        if (routeDataSet.isEmpty()) {
            return matRouteIdMap;
        }
        //指定可供应处理-过滤指定范围内的keycol
        if (!CadEmptyUtils.isEmpty(specifyMaterialKcs)) {
            // With a scope given, type "A" rows must match a scope keycol on material, auxproperty
            // and wbs. A row that fails this and has wbs 0 gets a second try on material and
            // auxproperty only. Type "A" rows that fail both are dropped, including unmatched rows
            // with a non-zero wbs. Type "B" and "C" rows pass unfiltered.
            DataSet keyColDataSetBySpecifyMat = getBomMatDataSetByKeyCol(specifyMaterialKcs);
            // A left join keeps unmatched rows with a null keycolid, which the filters below test.
            // The keycol rows are joined twice, so each join gets its own copy.
            routeDataSet = routeDataSet.join(keyColDataSetBySpecifyMat.copy(), JoinType.LEFT).on("material", "material")
                    .on("auxproperty", "auxproperty")
                    .on("wbs", "wbs")
                    .select(routeDataSet.getRowMeta().getFieldNames(), new String[]{"id as keycolid"})
                    .finish();
            //A物料
            DataSet matDataSet = routeDataSet.filter("processtype='A' and keycolid is not null").select(routeDataSet.getRowMeta().getFieldNames());
            DataSet matWbsDataSet = routeDataSet.filter("processtype='A' and keycolid is null and wbs=0");
            //B物料组
            DataSet matGroupDataSet = routeDataSet.filter("processtype='B'").select(routeDataSet.getRowMeta().getFieldNames());
            //C通用
            DataSet commonDataSet = routeDataSet.filter("processtype='C'").select(routeDataSet.getRowMeta().getFieldNames());
            //未指定wbs的物料工艺路线，按物料和辅助属性重新匹配
            matWbsDataSet = matWbsDataSet.removeFields(new String[]{"keycolid"});
            // keycolid was removed first so this looser join can add it again. A wbs-0 route may
            // match several keycols that differ only in wbs; those rows share one key and collapse
            // into one entry in the final loop.
            matWbsDataSet = matWbsDataSet.join(keyColDataSetBySpecifyMat.copy(), JoinType.LEFT).on("material", "material")
                    .on("auxproperty", "auxproperty")
                    .select(matWbsDataSet.getRowMeta().getFieldNames(), new String[]{"id as keycolid"})
                    .finish();
            matWbsDataSet = matWbsDataSet.filter("processtype='A' and keycolid is not null").select(matWbsDataSet.getRowMeta().getFieldNames());

            // The strict matches, the looser wbs-0 matches, and the type "B" and "C" rows are put
            // back together into one set.
            routeDataSet = matDataSet.union(matWbsDataSet).union(matGroupDataSet).union(commonDataSet);
        }
        //筛选_转件类型，类型1：转件工艺路线、转件工艺路线（委外），类型2：工艺路线、工艺路线（委外
        DataSet routeAttrDataSet = routeDataSet.filter("processtype='A' and routeattr is not null and routeattr!=''");
        DataSet routeResDataSet = routeDataSet.filter("processtype!='A' or routeattr is null or routeattr=''");
        //获取物料制造信息物料转件属性
        DataSet copy = routeAttrDataSet.copy();
        // A copy is read for the material ids so routeAttrDataSet is still available for the join.
        Set<Long> materialIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            materialIds.add(row.getLong("material"));
        }
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            DataSet matProduceInfoDataSet = getMatProduceInfo(productOrgs, materialIds);
            // materialattr "10030" and "10020" both map to routeattr "10030", and "10050" maps to
            // "10050"; any other value gives null and matches no route. For example, a route with
            // routeattr "10030" for material M survives only if M's chosen manufacturing info has
            // materialattr "10030" or "10020".
            matProduceInfoDataSet = matProduceInfoDataSet.select("masterid,materialattr,case when materialattr='10030' or materialattr='10020' then '10030' when materialattr='10050' then '10050' end routeattr");
            routeAttrDataSet = routeAttrDataSet.join(matProduceInfoDataSet, JoinType.INNER).on("material", "masterid").on("routeattr", "routeattr")
                    .select(routeAttrDataSet.getRowMeta().getFieldNames()).finish();
            routeResDataSet = routeAttrDataSet.union(routeResDataSet);
        }
        while (routeResDataSet.hasNext()) {
            Row row = routeResDataSet.next();
            if (row == null) {
                continue;
            }
            String processtype = row.getString("processtype");
            long materialgroup = row.getLong("materialgroup");
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            long wbs = row.getLong("wbs");
            // The first row for a key wins, so the ordering from the query decides precedence.
            String key = processtype + "@" + material + "@" + auxproperty + "@" + wbs + "@" + materialgroup;
            if (matRouteIdMap.containsKey(key)) {
                continue;
            }
            matRouteIdMap.put(key, row.getLong("id"));
        }
        return matRouteIdMap;
    }


    /**
     * 基于工艺路线运算规则，获取程序库信息
     * @param routeRuleSettingObj 工艺路线运算规则
     * @param standCostCalcParam
     * @return
     */
    public static Map<String, Long> getMatPFIdMap(DynamicObject routeRuleSettingObj,  StandCostCalcParam standCostCalcParam) {
        // Picks one program-library record (fmm_programe) for each BOM listed in the parameter
        // entry bomIdKeycolMap, a map from BOM id to keycol. Each chosen program id is also stored
        // in configBomKeycolRouteMap under the BOM's keycol; getCostProcessRoute and
        // getCostProcessRouteByPF later use that map to recover the keycol of a loaded program.
        // The entry is removed from the parameters at the end, so a later call returns empty
        // unless the entry is set again.
        Map<String, Long> matPFIdMap = new HashMap<>(16);
        if (routeRuleSettingObj == null) {
            return matPFIdMap;
        }
        String entity = "fmm_programe";
        Set<Long> productOrgs = new HashSet<>(10);
        if ("aca".equals(standCostCalcParam.getAppNum())) {
            DynamicObject costType = CostTypeHelper.getCostType(standCostCalcParam.getCostTypeId(), "createorg");
            productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(costType == null ? 0L : costType.getLong("createorg.id"), "04"));
        } else {
            productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCalcDate()));
        }
        // A missing or empty bomIdKeycolMap returns before any query is made.
        Object bomIdKeycolMap = standCostCalcParam.getParams().get("bomIdKeycolMap");
        if (bomIdKeycolMap == null || (bomIdKeycolMap instanceof Map && ((Map) bomIdKeycolMap).size() == 0)) {
            return matPFIdMap;
        }
        Map<Long, String> bomIdKeycolMapNew = (Map<Long, String>) bomIdKeycolMap;
        String filterStr = routeRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            filterList.add(filterBuilder.getQFilter());
        }
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), entity);
        filterList.add(orgFilter);
        // Only programs whose bom is one of the listed BOM ids are read.
        filterList.add(new QFilter("bom", QCP.in, bomIdKeycolMapNew.keySet()));
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        filterList.add(new QFilter("status", QCP.equals, "C"));
        StringBuilder orderStr = new StringBuilder();
        DynamicObjectCollection entryEntitys = routeRuleSettingObj.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject dynamicObject = entryEntitys.get(i);
            String srcfield = dynamicObject.getString("srcfield");
            String sequence = dynamicObject.getString("sequence");
            if (CadEmptyUtils.isEmpty(srcfield)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(orderStr.toString())) {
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
        // If the rule has no sort entry, the newest audit date comes first.
        if (CadEmptyUtils.isEmpty(orderStr.toString())) {
            orderStr.append("auditdate desc");
        }
        //程序库ID
        DataSet pfDataSet = QueryServiceHelper.queryDataSet("getMatProGrameIdMap", entity
                , "id,bom", filterList.toArray(new QFilter[0]), orderStr.toString());
        if (pfDataSet.isEmpty()) {
            return matPFIdMap;
        }

        while (pfDataSet.hasNext()) {
            Row row = pfDataSet.next();
            if (row == null) {
                continue;
            }
            // The result is keyed by the BOM id as text, so BOM 5001 is stored under "5001", while
            // the keycol lookup uses the numeric id. The first program for a BOM wins.
            String key = row.getString("bom");
            if (matPFIdMap.containsKey(key)) {
                continue;
            }
            String keycol = bomIdKeycolMapNew.get(row.getLong("bom"));
            if (!CadEmptyUtils.isEmpty(keycol)) {
                standCostCalcParam.getConfigBomKeycolRouteMap().put(keycol, row.getLong("id"));
            }
            matPFIdMap.put(key, row.getLong("id"));
        }
        standCostCalcParam.getParams().remove("bomIdKeycolMap");
        return matPFIdMap;
    }

    /**
     * 从制造物料生产版本中 获取生产版本的 工艺路线id
     *
     * @param bomIds BOM id
     */
    public static Map<String, Long> getMatProduceVerRouteIdMap(Set<Long> bomIds, Set<Long> productOrgs
            , Set<String> specifyMaterialKcs, Date calcDate, Map<String, Long> notQueryRouteIdMap) {
        // Runs the same version lookup as getMatProduceVerBomIdMap but returns routes. Versions
        // whose bom is in bomIds, and whose material is in the scope when one is given, are sent
        // to the service. The first version per material after sorting gives a processroute. Those
        // routes are read from pdm_route, restricted to processtype "A", and keyed
        // processtype@material@auxproperty@wbs@materialgroup as in getMatRouteIdMap. An empty
        // bomIds returns an empty map without calling the service.
        Map<String, Long> matRouteIdMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(bomIds)) {
            return matRouteIdMap;
        }
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "pdm_manuversion");
        filterList.add(orgFilter);
        QFilter filter = new QFilter("bom", QCP.in, bomIds);
        filterList.add(filter);
        filterList.add(new QFilter("enable", QCP.equals, "1"));
        filterList.add(new QFilter("status", QCP.equals, "C"));
        // If formatting gives an empty string, calcDate is used as given, with its time part, in
        // the range check.
        String dateStr = DateUtils.formatDate(calcDate, null);
        Date date = calcDate;
        if (!CadEmptyUtils.isEmpty(dateStr)) {
            date = DateUtils.parseShortDate(dateStr);
        }
        QFilter timeFilter = new QFilter("begindate", QCP.less_equals, date);
        timeFilter.and(new QFilter("enddate", QCP.large_than, date));
        filterList.add(timeFilter);

        // Routes already chosen are left out of the versions and preloaded, so they win on equal
        // keys.
        if (notQueryRouteIdMap != null && !CadEmptyUtils.isEmpty(notQueryRouteIdMap)) {
            filterList.add(new QFilter("processroute", QCP.not_in, notQueryRouteIdMap.values()));
            matRouteIdMap.putAll(notQueryRouteIdMap);
        }

        // When the scope gives no materials, no material filter is added and every version for
        // bomIds is considered.
        Set<Long> materialIds = new HashSet<>(10);
        //指定可供应处理-只取指定物料范围内的工艺路线
        if (!CadEmptyUtils.isEmpty(specifyMaterialKcs)) {
            DataSet keyColDataSetBySpecifyMat = getBomMatDataSetByKeyCol(specifyMaterialKcs);
            while (keyColDataSetBySpecifyMat.hasNext()) {
                Row row = keyColDataSetBySpecifyMat.next();
                if (row == null) {
                    continue;
                }
                materialIds.add(row.getLong("material"));
            }
        }
        // Versions are matched on the master material id, the same id the keycol rows give.
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filterList.add(new QFilter("material.masterid", QCP.in, materialIds));
        }

        //1.取版本属性为有效，状态为正式，启用，日期有效的数据
        DataSet routeDataSet = QueryServiceHelper.queryDataSet("getMatProduceVerRouteIdMap", "pdm_manuversion",
                "createorg,material.masterid material", filterList.toArray(new QFilter[0]), "audittime desc");
        // One service request is made per distinct createorg and material pair.
        routeDataSet = routeDataSet.distinct();

        //2.调用制造生产版本取值接口，获取生产版本
        List<Map<String, Object>> params = new ArrayList<>(16);
        while (routeDataSet.hasNext()) {
            Row row = routeDataSet.next();
            Long createOrg = row.getLong("createorg");
            Long material = row.getLong("material");
            if (CadEmptyUtils.isEmpty(createOrg) || CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put("bizorg", createOrg);
            map.put("material", material);
            map.put("bomdate", calcDate);
            map.put("qty", new BigDecimal(1));
            params.add(map);
        }
        // A failure of the service call is logged and the same exception is rethrown.
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = null;
        try {
            logger.info("调用制造生产版本取值接口-开始");
            resMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[]{params});
        } catch (Exception e) {
            logger.error("调用制造生产版本取值接口异常：", e);
            throw e;
        }
        if(CadEmptyUtils.isEmpty(resMap)){
            logger.info("调用制造生产版本取值接口，未获取到生产版本");
            return matRouteIdMap;
        }
        //3.获取工艺路线
        Map<String, Long> proMatRouteIdMap = new HashMap<>(16);
        for (Map.Entry<Object, Map<Object, Set<DynamicObject>>> mapEntry : resMap.entrySet()) {
            Map<Object, Set<DynamicObject>> value = mapEntry.getValue();
            if (CadEmptyUtils.isEmpty(value)) {
                continue;
            }
            for (Map.Entry<Object, Set<DynamicObject>> entry : value.entrySet()) {
                Long material = Long.parseLong(entry.getKey().toString());
                Set<DynamicObject> produceVers = entry.getValue();
                if (CadEmptyUtils.isEmpty(produceVers)) {
                    continue;
                }
                List<DynamicObject> produceVerList = new ArrayList<>(produceVers);
                // Candidates are sorted by audittime and the first is used. Only the first version
                // found for a material across the outer entries is kept, because of the
                // material@0@0 check.
                produceVerList.sort(Comparator.comparing(o -> o.getLong("audittime")));
                String key = material + "@0@0";
                if (proMatRouteIdMap.containsKey(key)) {
                    continue;
                }
                DynamicObject dynamicObject = produceVerList.get(0);
                if (dynamicObject == null) {
                    continue;
                }
                proMatRouteIdMap.put(key, dynamicObject.getLong("processroute"));
            }
        }
        // The processroute ids of the chosen versions are read back; only processtype "A" routes
        // are kept.
        filter = new QFilter("id", QCP.in, proMatRouteIdMap.values());
        //只取A类工艺路线
        filter.and(new QFilter("processtype", QCP.equals, "A"));
        routeDataSet = QueryServiceHelper.queryDataSet("getMatProduceVerRouteIdMap", "pdm_route",
                "id,processtype,materialgroup,material,auxproperty,wbs,routeattr", new QFilter[]{filter}, null);
        proMatRouteIdMap.clear();
        //筛选_转件类型，类型1：转件工艺路线、转件工艺路线（委外），类型2：工艺路线、工艺路线（委外
        DataSet routeAttrDataSet = routeDataSet.filter("processtype='A' and routeattr is not null and routeattr!=''");
        DataSet routeResDataSet = routeDataSet.filter("processtype!='A' or routeattr is null or routeattr=''");
        //获取物料制造信息物料转件属性
        DataSet copy = routeAttrDataSet.copy();
        Set<Long> matIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            matIds.add(row.getLong("material"));
        }
        if (!CadEmptyUtils.isEmpty(matIds)) {
            DataSet matProduceInfoDataSet = getMatProduceInfo(productOrgs, matIds);
            matProduceInfoDataSet = matProduceInfoDataSet.select("masterid,materialattr,case when materialattr='10030' or materialattr='10020' then '10030' when materialattr='10050' then '10050' end routeattr");
            routeAttrDataSet = routeAttrDataSet.join(matProduceInfoDataSet, JoinType.INNER).on("material", "masterid").on("routeattr", "routeattr")
                    .select(routeAttrDataSet.getRowMeta().getFieldNames()).finish();
            routeResDataSet = routeAttrDataSet.union(routeResDataSet);
        }
        while (routeResDataSet.hasNext()) {
            Row row = routeResDataSet.next();
            if (row == null) {
                continue;
            }
            String processtype = row.getString("processtype");
            long materialgroup = row.getLong("materialgroup");
            long material = row.getLong("material");
            long auxproperty = row.getLong("auxproperty");
            long wbs = row.getLong("wbs");
            String key = processtype + "@" + material + "@" + auxproperty + "@" + wbs + "@" + materialgroup;
            // Preloaded keys win over routes found through versions.
            if (matRouteIdMap.containsKey(key)) {
                continue;
            }
            matRouteIdMap.put(key, row.getLong("id"));
        }
        return matRouteIdMap;
    }

    /**
     * 获取真正运算的工艺路线列表
     *
     * @param costTypeId
     * @param calcRouteMaterials keycol
     * @param startBomRuleCalc
     * @param calcDate
     * @param appNum
     * @return
     */
    public static Set<Long> getProcessRoutes(Long costTypeId, Set<String> calcRouteMaterials, Boolean startBomRuleCalc, Date calcDate, String appNum) {
        // Collects the router ids in cad_routersetting for the cost type that are status "C" and
        // enabled, and that are either listed for one of the given keycols or of routertype "B" or
        // "C". Routertype "A" rows with a non-empty derived matcalcprop must also agree with the
        // material. When startBomRuleCalc is true, that check uses the manufacturing info;
        // otherwise it uses cad_bomsetting for the same keycol.
        Set<Long> processRouteIds = new HashSet<>(10);
        QFilter filter = new QFilter("costtype", QCP.equals, costTypeId);
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");
        QFilter matFilter = new QFilter("materialentry.keycol", QCP.in, calcRouteMaterials);
        matFilter.or(new QFilter("routertype", QCP.in, new String[]{"B", "C"}));
        // matcalcprop maps router routeattr "10030" to "A" and "10050" to "C", and keeps any other
        // value as it is, so it can be compared with the values derived below.
        DataSet processRoutes = QueryServiceHelper.queryDataSet("getProcessRoutes#2", "cad_routersetting"
                , "router,routertype,materialentry.material material,materialentry.keycol keycol," +
                        "case when router.routeattr='10030' then 'A' when router.routeattr='10050' then 'C' else router.routeattr end matcalcprop"
                , new QFilter[]{filter, matFilter}, null);

        // Only routertype "A" rows with a matcalcprop are checked; all other rows are kept as they
        // are.
        DataSet routeAttrDataSet = processRoutes.filter("routertype='A' and matcalcprop is not null and matcalcprop!=''");
        DataSet routeResDataSet = processRoutes.filter("routertype!='A' or matcalcprop is null or matcalcprop=''");
        // The Boolean is unboxed here, so startBomRuleCalc must not be null.
        if (startBomRuleCalc) {
            //获取物料制造信息物料转件属性
            DataSet copy = routeAttrDataSet.copy();
            Set<Long> materialIds = new HashSet<>(10);
            while (copy.hasNext()) {
                Row row = copy.next();
                materialIds.add(row.getLong("material"));
            }
            if (!CadEmptyUtils.isEmpty(materialIds)) {
                Set<Long> productOrgs = new HashSet<>(10);
                if ("aca".equals(appNum)) {
                    DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "createorg");
                    productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(costType == null ? 0L : costType.getLong("createorg.id"), "04"));
                } else {
                    productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcDate));
                }
                DataSet matProduceInfoDataSet = getMatProduceInfo(productOrgs, materialIds);
                // Here materialattr "10030" and "10020" give "A" and "10050" gives "C". So a
                // router whose routeattr is "10030" survives for materials with materialattr
                // "10030" or "10020". Production organizations are found the same way as in
                // getProcessRouteNew.
                matProduceInfoDataSet = matProduceInfoDataSet.select("masterid,materialattr,case when materialattr='10030' or materialattr='10020' then 'A' when materialattr='10050' then 'C' end matcalcprop");
                routeAttrDataSet = routeAttrDataSet.join(matProduceInfoDataSet, JoinType.INNER).on("material", "masterid").on("matcalcprop", "matcalcprop")
                        .select(routeAttrDataSet.getRowMeta().getFieldNames()).finish();
                routeResDataSet = routeAttrDataSet.union(routeResDataSet);
            }
        } else {
            //物料keycol， 直接查询BOM设置获取
            matFilter = new QFilter("keycol", QCP.in, calcRouteMaterials);
            // Without BOM rule calculation, the check uses cad_bomsetting rows for the given
            // keycols, read with the same cost type, status and enable filter, and joined on
            // keycol and matcalcprop.
            DataSet bomDataSet = QueryServiceHelper.queryDataSet("getProcessRoutes#1", "cad_bomsetting"
                    , "keycol,matcalcprop", new QFilter[]{filter, matFilter}, null);
            //A类工艺路线-先按物料转件属性过滤
            routeAttrDataSet = routeAttrDataSet.join(bomDataSet, JoinType.INNER).on("keycol", "keycol").on("matcalcprop", "matcalcprop")
                    .select(routeAttrDataSet.getRowMeta().getFieldNames()).finish();
            routeResDataSet = routeAttrDataSet.union(routeResDataSet);
        }
        // Several setting rows can name the same router; the set keeps it once.
        while (routeResDataSet.hasNext()) {
            Row row = routeResDataSet.next();
            processRouteIds.add(row.getLong("router"));
        }
        return processRouteIds;
    }

    /**
     * 处理工艺路线
     *
     * @param routerMap
     * @param standCostCalcParam
     * @return
     */
    public static Set<Long> dealRoute(Map<Object, DynamicObject> routerMap, StandCostCalcParam standCostCalcParam) {
        //自制工序的资源id
        Set<Long> resourceIds = new HashSet<>(10);
        // Turns each loaded route into a CostProcessRouteDyo and marks every operation as
        // outsourced (true) or in-house (false) in the parameter's processSeqOutSourceMap. The key
        // is routeId@processSeq@operationNo, for example "3001@1@0010". The method also fills
        // proOrgCostTypeMap with a cost type per organization. It returns the resource ids of
        // in-house operations only, since outsourced operations add no resources.
        logger.info("工艺路线处理-是否开启多工厂：{}", standCostCalcParam.isEnableMulFactory());
        if (CadEmptyUtils.isEmpty(routerMap)) {
            return resourceIds;
        }
        //缓存起来，省去查询
        Map<Long, Long> manuCalcOrgMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
            DynamicObject routeObject = route.getValue();
            if (routeObject == null) {
                continue;
            }
            CostProcessRouteDyo costProcessRoute = null;
            String name = routeObject.getDataEntityType().getName();
            // Operation plans (sfc_manftech, om_mfttechnics) use different field names and go
            // through getCostProcessRouteByWork. All other entities, programs included, go through
            // getCostProcessRoute.
            if ("sfc_manftech".equals(name) || "om_mfttechnics".equals(name)) {
                //来源于工艺路线分录
                costProcessRoute = getCostProcessRouteByWork(routeObject);
            } else {
                costProcessRoute = getCostProcessRoute(routeObject, standCostCalcParam.getConfigBomKeycolRouteMap());
            }

            long id = costProcessRoute.getId();
            long manuOrg = costProcessRoute.getManuOrg();
            // Caches organization id to company id from getCompanyByOrg, and stores 0 when no
            // company id is returned. Because of that, two organizations that both lack a company
            // compare as equal in isEqualForManuProOrg.
            if (!manuCalcOrgMap.containsKey(manuOrg)) {
                Map<String, Object> org = OrgUnitServiceHelper.getCompanyByOrg(manuOrg, Boolean.FALSE, Boolean.TRUE);
                logger.info("method：dealRoute。result：manuOrg：{}，org：id:{}", manuOrg, org.get("id"));
                Long calOrg = org.get("id") == null ? 0 : Long.parseLong(org.get("id").toString());
                manuCalcOrgMap.put(manuOrg, calOrg);
            }
            List<CostProcessRouteDyo.processEntryRow> processEntryRows = costProcessRoute.getProcessEntryRows();
            for (CostProcessRouteDyo.processEntryRow process : processEntryRows) {
                String processSeq = process.getParent();
                String operationNo = process.getOperationNo();
                long productionOrg = process.getProductionOrg();
                String machiningType = process.getMachiningType();
                if (!manuCalcOrgMap.containsKey(productionOrg)) {
                    Map<String, Object> entryOrg = OrgUnitServiceHelper.getCompanyByOrg(productionOrg, Boolean.FALSE, Boolean.TRUE);
                    logger.info("method：dealRoute。result：productionOrg：{}，entryOrg：id:{}", productionOrg, entryOrg.get("id"));
                    Long calOrg = entryOrg.get("id") == null ? 0 : Long.parseLong(entryOrg.get("id").toString());
                    manuCalcOrgMap.put(productionOrg, calOrg);
                }
                // Every operation of every route is written under its own key, so a later route
                // with the same id, stage and operation number overwrites the earlier entry.
                String key = id + "@" + processSeq + "@" + operationNo;
                //先判断发外类型，再处理资源
                if (standCostCalcParam.isEnableMulFactory()) {
                    // With multiple factories, machining type "1002" is always outsourced. Type
                    // "1003" is outsourced only when the route's manufacturing organization and
                    // the operation's production organization belong to different companies. Any
                    // other type is in-house.
                    if ("1002".equals(machiningType)) {
                        //委外加工
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                    } else if ("1003".equals(machiningType)) {
                        //内部转件
                        if (!isEqualForManuProOrg(manuCalcOrgMap, manuOrg, productionOrg)) {
                            //跨工厂，外发的取委外核算成本类型
                            standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                        } else {
                            //未跨工厂，直接当自制处理
                            standCostCalcParam.getProcessSeqOutSourceMap().put(key, false);
                        }
                    } else {
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, false);
                    }
                    // An outsourced operation gets a cost type for the route's manufacturing
                    // organization, looked up through getHsCostType; an in-house one gets a cost
                    // type for its production organization. If the manufacturing organization
                    // already has an entry, the else branch fills the production organization
                    // instead.
                    Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(key);
                    if (isOutSource != null && isOutSource && !standCostCalcParam.getProOrgCostTypeMap().containsKey(manuOrg)) {
                        //外发，按生产组织取核算对应的成本类型
                        standCostCalcParam.getProOrgCostTypeMap().put(manuOrg, getHsCostType(manuOrg, standCostCalcParam.getCalcDate(), standCostCalcParam.isPlanCost(), manuCalcOrgMap));
                    } else if (!standCostCalcParam.getProOrgCostTypeMap().containsKey(productionOrg)) {
                        //按工序生产组织取核算对应的成本类型
                        standCostCalcParam.getProOrgCostTypeMap().put(productionOrg, getHsCostType(productionOrg, standCostCalcParam.getCalcDate(), standCostCalcParam.isPlanCost(), manuCalcOrgMap));
                    }
                } else {
                    // Without multiple factories, type "1003" counts as outsourced when the route
                    // has no manufacturing organization and the production organization is not
                    // among those of the route's creating organization. Otherwise the same company
                    // comparison decides.
                    if ("1002".equals(machiningType)) {
                        //委外加工
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                    } else if ("1003".equals(machiningType)) {
                        if (CadEmptyUtils.isEmpty(manuOrg) && !OrgHelper.getProOrgIdsByCalcOrg(costProcessRoute.getCreateOrg()).contains(productionOrg)) {
                            standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                        } else {
                            if (!isEqualForManuProOrg(manuCalcOrgMap, manuOrg, productionOrg)) {
                                //跨工厂，外发
                                standCostCalcParam.getProcessSeqOutSourceMap().put(key, true);
                            } else {
                                //自制处理，直接判断资源数据，取当前成本类型
                                standCostCalcParam.getProcessSeqOutSourceMap().put(key, false);
                            }
                        }
                    } else {
                        standCostCalcParam.getProcessSeqOutSourceMap().put(key, false);
                    }
                    // In this mode, each organization that gets an entry is given the current cost
                    // type, whether the operation is outsourced or not.
                    Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(key);
                    if (isOutSource != null && isOutSource && !standCostCalcParam.getProOrgCostTypeMap().containsKey(manuOrg)) {
                        //委外，取当前成本类型
                        standCostCalcParam.getProOrgCostTypeMap().put(manuOrg, standCostCalcParam.getCostTypeId());
                    } else if (!standCostCalcParam.getProOrgCostTypeMap().containsKey(productionOrg)) {
                        //自制，取当前成本类型
                        standCostCalcParam.getProOrgCostTypeMap().put(productionOrg, standCostCalcParam.getCostTypeId());
                    }
                }
                //发外工序，不计算资源针对的资源使用量
                if (standCostCalcParam.getProcessSeqOutSourceMap().get(key)) {
                    continue;
                }
                //工序的资源
                List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = process.getActEntryRows();
                for (CostProcessRouteDyo.processEntryRow.ActEntryRow actentry : actEntryRows) {
                    long actResource = actentry.getActResource();
                    // Empty resource ids are ignored, and each resource is returned once.
                    if (CadEmptyUtils.isEmpty(actResource)) {
                        continue;
                    }
                    resourceIds.add(actResource);
                }
            }
        }
        return resourceIds;
    }

    /**
     * 获取工艺路线-生产订单或者生产BOM-工艺路线分录数据
     *
     * @param dynamicObject
     * @return
     */
    public static CostProcessRouteDyo getCostProcessRouteByWork(DynamicObject dynamicObject) {
        // Maps an operation plan record to CostProcessRouteDyo. It uses the billno, the material
        // and the sequence's auxproperty, and its org as both the creating and the manufacturing
        // organization. Stages come from proentryentity, operations from oprentryentity with
        // oprparent as their stage, and resources from actsubentryentity.
        CostProcessRouteDyo costProcessRouteDyo = new CostProcessRouteDyo();
        costProcessRouteDyo.setId(dynamicObject.getLong("id"));
        costProcessRouteDyo.setProcessRouteId(dynamicObject.getLong("processroute.id"));
        costProcessRouteDyo.setNumber(dynamicObject.getString("billno"));
        costProcessRouteDyo.setMaterial(dynamicObject.getLong("material.id"));
        costProcessRouteDyo.setAuxpty(dynamicObject.getLong("mftentryseq.auxproperty.id"));
        costProcessRouteDyo.setCreateOrg(dynamicObject.getLong("org.id"));
        costProcessRouteDyo.setManuOrg(dynamicObject.getLong("org.id"));
        //处理阶段
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("proentryentity");
        for (DynamicObject entry : entryEntity) {
            CostProcessRouteDyo.EntryRow entryRow = costProcessRouteDyo.addNewEntryRow();
            entryRow.setProcessSeq(entry.getString("processseq"));
            entryRow.setProcessseqtype(entry.getString("processseqtype"));
        }
        DynamicObjectCollection processEntryEntity = dynamicObject.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject processEntry : processEntryEntity) {
            CostProcessRouteDyo.processEntryRow processEntryRow = costProcessRouteDyo.addNewProcessEntryRow();
            processEntryRow.setProcessEntryId(processEntry.getLong("id"));
            //父ID即处理阶段
            processEntryRow.setParent(processEntry.getString("oprparent"));
            processEntryRow.setBaseBatchQty(processEntry.getBigDecimal("basebatchqty"));
            processEntryRow.setOperation(processEntry.getLong("oproperation.id"));
            processEntryRow.setMachiningType(processEntry.getString("machiningtype"));
            processEntryRow.setWorkCenterId(processEntry.getLong("oprworkcenter.id"));
            processEntryRow.setProductionOrg(processEntry.getLong("oprorg.id"));
            processEntryRow.setOperationNo(processEntry.getString("oprno"));
            // A non-empty oprsourceentryid marks the operation as coming from a route row.
            if (!CadEmptyUtils.isEmpty(processEntry.getString("oprsourceentryid"))) {
                processEntryRow.setManftechRowForRoute(true);
            }
            processEntryRow.setWorkStationId(processEntry.getLong("workstation.id"));
            DynamicObjectCollection actEntryEntity = processEntry.getDynamicObjectCollection("actsubentryentity");
            for (DynamicObject actEntry : actEntryEntity) {
                CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = processEntryRow.addNewActEntryRow();
                //处理阶段
                actEntryRow.setProcessStage(actEntry.getString("processstage"));
                actEntryRow.setActivity(actEntry.getLong("actactivity.id"));
                actEntryRow.setActivityUnit(actEntry.getLong("actactivity.unit.id"));
                actEntryRow.setBaseQty(actEntry.getBigDecimal("actqty"));
                actEntryRow.setActResource(actEntry.getLong("actresources.id"));
            }
        }
        return costProcessRouteDyo;
    }

    /**
     * 获取工艺路线
     *
     * @param processRoute
     * @param configBomKeycolRouteMap
     * @return
     */
    public static CostProcessRouteDyo getCostProcessRoute(DynamicObject processRoute, Map<String, Long> configBomKeycolRouteMap) {
        // Programs (fmm_programe) are handed off to getCostProcessRouteByPF; other route entities
        // are mapped from the fields that getRouteFields selects.
        String name = processRoute.getDataEntityType().getName();
        if ("fmm_programe".equals(name)) {
            return getCostProcessRouteByPF(processRoute, configBomKeycolRouteMap);
        }
        CostProcessRouteDyo costProcessRouteDyo = new CostProcessRouteDyo();
        costProcessRouteDyo.setId(processRoute.getLong("id"));
        costProcessRouteDyo.setNumber(processRoute.getString("number"));
        costProcessRouteDyo.setName(processRoute.getString("name"));
        costProcessRouteDyo.setMainProcess(processRoute.getBoolean("ismainprocess"));
        costProcessRouteDyo.setMaterial(processRoute.getLong("material.id"));
        costProcessRouteDyo.setAuxpty(processRoute.getLong("auxproperty.id"));
        // Only cad_router selects a keycol column. For other entities, the keycol is recovered by
        // finding the route id among the values of configBomKeycolRouteMap, taking the first match
        // in map order. If there is no match, it is built from material, auxproperty and wbs.
        if (processRoute.containsProperty("keycol")) {
            costProcessRouteDyo.setKeycol(processRoute.getString("keycol"));
        } else {
            String keycol = "";
            if (!CadEmptyUtils.isEmpty(configBomKeycolRouteMap)) {
                for (Map.Entry<String, Long> entry : configBomKeycolRouteMap.entrySet()) {
                    Long value = entry.getValue();
                    if (processRoute.getLong("id") == value) {
                        keycol = entry.getKey();
                        break;
                    }
                }
            }
            if (CadEmptyUtils.isEmpty(keycol)) {
                Map<String, Object> keycolMap = new HashMap<>(16);
                keycolMap.put("material", costProcessRouteDyo.getMaterial());
                keycolMap.put("auxproperty", costProcessRouteDyo.getAuxpty());
                keycolMap.put("wbs", processRoute.getLong("wbs.id"));
                keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
            }
            costProcessRouteDyo.setKeycol(keycol);
        }

        // cad_router reads manuorg, which getRouteFields selects only for it. pdm_route uses its
        // creating organization as the manufacturing organization.
        costProcessRouteDyo.setCreateOrg(processRoute.getLong("createorg.id"));
        //pdm_route 以创建组织作为生产组织
        if ("pdm_route".equals(name)) {
            costProcessRouteDyo.setManuOrg(processRoute.getLong("createorg.id"));
        } else {
            costProcessRouteDyo.setManuOrg(processRoute.getLong("manuorg.id"));
        }
        //工艺路线版本
        costProcessRouteDyo.setVersion(processRoute.getLong("version.id"));
        DynamicObjectCollection entryEntity = processRoute.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            CostProcessRouteDyo.EntryRow entryRow = costProcessRouteDyo.addNewEntryRow();
            entryRow.setProcessSeq(entry.getString("processseq"));
            entryRow.setProcessseqtype(entry.getString("processseqtype"));
        }
        DynamicObjectCollection processEntryEntity = processRoute.getDynamicObjectCollection("processentry");
        for (DynamicObject processEntry : processEntryEntity) {
            CostProcessRouteDyo.processEntryRow processEntryRow = costProcessRouteDyo.addNewProcessEntryRow();
            processEntryRow.setProcessEntryId(processEntry.getLong("id"));
            //父ID即处理阶段
            processEntryRow.setParent(processEntry.getString("parent"));
            processEntryRow.setBaseBatchQty(processEntry.getBigDecimal("basebatchqty"));
            processEntryRow.setOperation(processEntry.getLong("operation.id"));
            processEntryRow.setOperationDesc(processEntry.getString("operationdesc"));
            processEntryRow.setMachiningType(processEntry.getString("machiningtype"));
            processEntryRow.setWorkCenterId(processEntry.getLong("workcenter.id"));
            processEntryRow.setProductionOrg(processEntry.getLong("productionorg.id"));
            processEntryRow.setOperationNo(processEntry.getString("operationno"));
            processEntryRow.setWorkStationId(processEntry.getLong("workstation.id"));
            DynamicObjectCollection actEntryEntity = processEntry.getDynamicObjectCollection("actentryentity");
            for (DynamicObject actEntry : actEntryEntity) {
                // pdm_route takes the resource's process stage from its activity, while cad_router
                // keeps it on the resource row.
                CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = processEntryRow.addNewActEntryRow();
                //处理阶段
                if ("pdm_route".equals(name)) {
                    actEntryRow.setProcessStage(actEntry.getString("activity.processstage"));
                } else {
                    actEntryRow.setProcessStage(actEntry.getString("processstage"));
                }
                actEntryRow.setActivity(actEntry.getLong("activity.id"));
                actEntryRow.setActivityUnit(actEntry.getLong("activity.unit.id"));
                actEntryRow.setBaseQty(actEntry.getBigDecimal("baseqty"));
                actEntryRow.setActResource(actEntry.getLong("actresource.id"));
            }
        }
        return costProcessRouteDyo;
    }


    /**
     * 从程序库获取映射类型 工艺路线CostProcessRouteDyo
     *
     * @param processRoute
     * @return
     */
    public static CostProcessRouteDyo getCostProcessRouteByPF(DynamicObject processRoute, Map<String, Long> configBomKeycolRouteMap) {
        // Programs have no stage table, so one stage "1" of type "A" is created and every
        // operation is attached to it. Each operation gets the program's proroute as work center
        // and its creating organization as production organization, and every resource row gets
        // process stage "C". The program is always marked as a main route. A keycol with no
        // mapping is built from material and auxproperty only, without wbs.
        CostProcessRouteDyo costProcessRouteDyo = new CostProcessRouteDyo();
        costProcessRouteDyo.setId(processRoute.getLong("id"));
        costProcessRouteDyo.setNumber(processRoute.getString("number"));
        costProcessRouteDyo.setName(processRoute.getString("name"));
        costProcessRouteDyo.setMainProcess(true);
        costProcessRouteDyo.setMaterial(processRoute.getLong("material.id"));
        costProcessRouteDyo.setAuxpty(processRoute.getLong("auxpro.id"));
        String keycol = "";
        if (!CadEmptyUtils.isEmpty(configBomKeycolRouteMap)) {
            for (Map.Entry<String, Long> entry : configBomKeycolRouteMap.entrySet()) {
                Long value = entry.getValue();
                if (processRoute.getLong("id") == value) {
                    keycol = entry.getKey();
                    break;
                }
            }
        }
        if (CadEmptyUtils.isEmpty(keycol)) {
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", costProcessRouteDyo.getMaterial());
            keycolMap.put("auxproperty", costProcessRouteDyo.getAuxpty());
            keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
        }
        costProcessRouteDyo.setKeycol(keycol);
        costProcessRouteDyo.setCreateOrg(processRoute.getLong("createorg.id"));
        costProcessRouteDyo.setManuOrg(processRoute.getLong("createorg.id"));
        costProcessRouteDyo.setVersion(processRoute.getLong("version.id"));

        CostProcessRouteDyo.EntryRow entryRow = costProcessRouteDyo.addNewEntryRow();
        entryRow.setProcessSeq("1");
        entryRow.setProcessseqtype("A");
        DynamicObjectCollection processEntryEntity = processRoute.getDynamicObjectCollection("entryentity");
        for (DynamicObject processEntry : processEntryEntity) {
            CostProcessRouteDyo.processEntryRow processEntryRow = costProcessRouteDyo.addNewProcessEntryRow();
            processEntryRow.setProcessEntryId(processEntry.getLong("id"));
            //父ID即处理阶段
            processEntryRow.setParent("1");
            processEntryRow.setOperationDesc(processEntry.getString("prostatgedesc"));
            processEntryRow.setWorkCenterId(processRoute.getLong("proroute.id"));
            processEntryRow.setProductionOrg(processRoute.getLong("createorg.id"));
            processEntryRow.setOperationNo(processEntry.getString("processno"));
            processEntryRow.setOperation(processEntry.getLong("prostatge.id"));


            DynamicObjectCollection actEntryEntity = processEntry.getDynamicObjectCollection("activeentity");
            for (DynamicObject actEntry : actEntryEntity) {
                CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = processEntryRow.addNewActEntryRow();
                //处理阶段
                actEntryRow.setProcessStage("C");
                actEntryRow.setActivity(actEntry.getLong("activenum.id"));
                actEntryRow.setActivityUnit(actEntry.getLong("activeunit.id"));
                actEntryRow.setBaseQty(actEntry.getBigDecimal("basicqty"));
                actEntryRow.setActResource(actEntry.getLong("resouce.id"));
            }
        }
        return costProcessRouteDyo;
    }


    /**
     * 根据生产组织获取计算日期对应的核算成本类型
     */
    private static Long getHsCostType(Long manuOrg, Date calcDate, boolean isPlanCost, Map<Long, Long> manuCalcOrgMap) {
        // Returns the cost type to use for an organization, or 0 when none is found; an
        // organization missing from manuCalcOrgMap also gives 0. If the organization's company
        // uses multiple factories, the cost type comes from cal_bd_costtypeorg rows of
        // costtype.type "0", bizstatus "1" and valid on calcDate for the storage organization.
        // Otherwise it is the first enabled cad_costtype of type "1" created by the company.
        logger.info("method：getHsCostType，param：manuorg:{}", manuOrg);
        if (!manuCalcOrgMap.containsKey(manuOrg)) {
            //无效的数据暂时返回0
            return 0L;
        }
        Long org = manuCalcOrgMap.get(manuOrg);
        logger.info("method：getHsCostType，param：manuorg:{}；org:{}", manuOrg, org);
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org);
        if (isEnableMultiFactory) {
            //开启多工厂
            QFilter filter = new QFilter("costtype.type", QCP.equals, "0");
            filter.and("bizstatus", QCP.equals, "1");
            filter.and("effectdate", QCP.less_equals, calcDate);
            filter.and("invaliddate", QCP.large_than, calcDate);
            //业务组织 - 自己本组织 || 标准业务组织里面的根业务组织
            OrgRelationParam param = new OrgRelationParam();
            // The storage organization is the organization itself when its relations from view
            // "04" to view "05", self included, contain it. Otherwise it is the first related
            // organization, or 0 when there are none.
            param.setFromViewType("04");
            param.setToViewType("05");
            param.setOrgId(manuOrg);
            param.setIncludeSelf(true);
            param.setDirectViewType("toorg");
            List<Long> allToOrg = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            if (!kd.macc.cad.algox.utils.CadEmptyUtils.isEmpty(allToOrg) && allToOrg.contains(manuOrg)) {
                filter.and("storageorgunit", QCP.equals, manuOrg);
            } else {
                filter.and("storageorgunit", QCP.equals, CadEmptyUtils.isEmpty(allToOrg) ? Long.valueOf(0L) : allToOrg.get(0));
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype.id as costType", new QFilter[]{filter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                logger.info("工艺路线处理-根据生产组织{}和卷算时间{}，未找到成本类型与组织的对应关系。", manuOrg, calcDate);
                return 0L;
            }
            // For plan cost the accounting cost type is returned directly. Otherwise the enabled
            // cad_costtype with that id must have a default entry whose costtypeattr is "1", and
            // that entry's cost type is used.
            if (isPlanCost) {
                long costType = dynamicObjects.get(0).getLong("costType");
                logger.info("计划成本处理-根据生产组织获取对应的核算成本类型，生产组织==>{},核算成本类型==>{}。", manuOrg, costType);
                return costType;
            }
            //处理私有成本类型和模拟成本类型
            QFilter costTypeFilter = new QFilter("id", QCP.equals, dynamicObjects.get(0).getLong("costType"));
            costTypeFilter.and("enable", QCP.equals, "1");
            costTypeFilter.and("costtypeentry.costtypeattr", QCP.equals, "1");
            costTypeFilter.and("costtypeentry.default", QCP.equals, true);
            DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cad_costtype",
                    "id,costtypeentry.costtype.id as costtype", new QFilter[]{costTypeFilter});
            if (CadEmptyUtils.isEmpty(costTypeObjs)) {
                logger.info("工艺路线处理-根据核算成本类型{}，未找到对应的模拟成本类型。", dynamicObjects.get(0).getLong("costType"));
                return 0L;
            }
            logger.info("工艺路线处理-根据生产组织{}和卷算时间{}，找到模拟成本类型{}。", manuOrg, calcDate, costTypeObjs.get(0).getLong("costtype"));
            return costTypeObjs.get(0).getLong("costtype");
        }
        //处理父成本类型
        QFilter costTypeFilter = new QFilter("createorg", QCP.equals, org);
        costTypeFilter.and("enable", QCP.equals, "1");
        costTypeFilter.and("type", QCP.equals, "1");
        DynamicObjectCollection costTypeObjs = QueryServiceHelper.query("cad_costtype", "id", new QFilter[]{costTypeFilter});
        if (CadEmptyUtils.isEmpty(costTypeObjs)) {
            return 0L;
        }
        return costTypeObjs.get(0).getLong("id");
    }


    /**
     * 判断生产组织和加工组织是否相同父成本法人组织，是-true；否-false；
     *
     * @param manuCalcOrgMap 缓存的数据
     * @param manuOrg        生产组织
     * @param prodOrg
     * @return
     */
    private static Boolean isEqualForManuProOrg(Map<Long, Long> manuCalcOrgMap, Long manuOrg, Long prodOrg) {
        // Returns true only when both organizations are cached with non-null, equal company ids.
        // An empty cache gives false.
        if (CadEmptyUtils.isEmpty(manuCalcOrgMap)) {
            return false;
        }
        if (manuCalcOrgMap.get(manuOrg) != null && manuCalcOrgMap.get(prodOrg) != null && manuCalcOrgMap.get(manuOrg).equals(manuCalcOrgMap.get(prodOrg))) {
            return true;
        }
        return false;
    }


    /**
     * Copies map2 into map1. Inner maps under a key that already exists receive map2's entries,
     * which overwrite equal inner keys. Other keys take map2's inner map itself, shared rather
     * than copied.
     */
    public static void mergeMap(Map<Long, Map<String, DynamicObject>> map1, Map<Long, Map<String, DynamicObject>> map2) {
        if (CadEmptyUtils.isEmpty(map2)) {
            return;
        }
        if (map1 == null) {
            map1 = new HashMap<>(16);
        }
        for (Map.Entry<Long, Map<String, DynamicObject>> mapEntry : map2.entrySet()) {
            Long key = mapEntry.getKey();
            Map<String, DynamicObject> value = mapEntry.getValue();
            if (map1.containsKey(key)) {
                map1.get(key).putAll(value);
            } else {
                map1.put(key, value);
            }
        }
    }


    /**
     * Field list for loading routes, matching what getCostProcessRoute reads. Programs get
     * getPFFields instead.
     */
    public static String getRouteFields(String entity) {
        if ("fmm_programe".equals(entity)) {
            return getPFFields();
        }
        //工艺路线查询字段
        String selectFields = "id,createorg,number,name,ismainprocess," +
                "material,auxproperty,version,wbs," +
                "processtype,materialgroup," +
                "entryentity.processseq,entryentity.processseqtype," +
                "processentry.id,processentry.parent,processentry.basebatchqty,processentry.operation," +
                "processentry.operationdesc,processentry.machiningtype,processentry.workcenter" +
                ",processentry.productionorg,processentry.operationno" +
                ",processentry.productionorg,processentry.workstation" +
                ",processentry.entryvaliddate,processentry.entryinvaliddate" +
                ",actentryentity.activity,actentryentity.baseqty,actentryentity.actresource";
        // Only cad_router adds keycol, manuorg and the resource process stage; getCostProcessRoute
        // checks for the keycol property and reads manuorg only for non-pdm_route entities.
        if ("cad_router".equals(entity)) {
            selectFields += ",keycol,manuorg,actentryentity.processstage";
        }
        return selectFields;
    }

    /**
     * Field list for operation plans, matching the fields getCostProcessRouteByWork reads.
     */
    public static String getGxRouteFields() {
        //工序计划（工艺路线分录）查询字段
        String selectFields = "id,billno," +
                "material,mftentryseq.auxproperty,org" +
                ",processroute,mftentryseq," +
                "proentryentity.processseq,proentryentity.processseqtype," +
                "oprentryentity.id,oprentryentity.oprparent,oprentryentity.basebatchqty,oprentryentity.oproperation" +
                ",oprentryentity.machiningtype,oprentryentity.oprworkcenter" +
                ",oprentryentity.oprorg,oprentryentity.oprno,oprentryentity.oprsourceentryid,oprentryentity.workstation" +
                ",actsubentryentity.processstage" +
                ",actsubentryentity.actactivity,actsubentryentity.actqty,actsubentryentity.actresources";
        return selectFields;
    }


    /**
     * Field list for programs, matching the fields getCostProcessRouteByPF reads.
     */
    public static String getPFFields() {
        //程序库查询字段
        String selectFields = "id,createorg,number,name," +
                "material,auxpro,version,proroute,entryentity.id,entryentity.processno,entryentity.prostatgedesc,entryentity.prostatge,entryentity.workcenter" +
                ",entryentity.validate,entryentity.invalidate" +
                ",activeentity.activenum,activeentity.activeunit,activeentity.basicqty,activeentity.resouce";
        return selectFields;
    }


    /**
     * 基于主数据-物料制造信息，获取外购物料信息
     *
     * @param productOrgs 生产组织，按优先级高的排序
     * @param materialIds 物料id
     * @return
     */
    public static Set<Long> getPurMatIdsByProduceInfo(Set<Long> productOrgs, Set<Long> materialIds) {
        // Returns the master material ids whose chosen manufacturing info has materialattr
        // "10040". getMatBomIdMap and getMatProduceVerBomIdMap skip BOMs of these materials.
        DataSet matProduceInfo = getMatProduceInfo(productOrgs, materialIds);
        Set<Long> matIds = new HashSet<>(10);
        while (matProduceInfo.hasNext()) {
            Row row = matProduceInfo.next();
            if (row == null) {
                continue;
            }
            String materialAttr = row.getString("materialattr");
            if ("10040".equals(materialAttr)) {
                matIds.add(row.getLong("masterid"));
            }
        }
        return matIds;
    }

    /**
     * 获取物料信息
     */
    public static DataSet getMatInfo(Set<Long> materialIds) {
        // Reads materials by master id and returns one row per material.
        QFilter matInfoFilter = new QFilter("masterid", QCP.in, materialIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("getMatInfo", "bd_material", "masterid material,number,name,enableproduct,enableoutsource,isuseauxpty,auxptyentry.isaffectprice isaffectprice,isenablematerialversion"
                , new QFilter[]{matInfoFilter}, null);
        // isaffectprice becomes 1 or 0 per auxiliary property entry, and the maximum over the
        // group is taken. So a material gets 1 when any of its entries is marked as affecting
        // price.
        dataSet = dataSet.select("material,number,name,enableproduct,enableoutsource,isuseauxpty,isaffectprice,isenablematerialversion," +
                "case when isaffectprice =" + Boolean.TRUE + " then 1L else 0L end affectprice");
        return dataSet.groupBy(new String[]{"material", "number", "name", "enableproduct", "enableoutsource", "isuseauxpty", "isenablematerialversion"}).maxP("affectprice", "isaffectprice").finish();
    }


    /**
     * 获取物料制造信息
     *
     * @param productOrgs 生产组织，按优先级高的排序
     * @param materialIds 物料id
     * @return
     */
    public static DataSet getMatProduceInfo(Set<Long> productOrgs, Set<Long> materialIds) {
        // Picks one manufacturing info record per master material from the status "C", enabled
        // records of productOrgs. Records are ordered by highest ctrlstrategy first, then by
        // materialattr rank: "10030" is 1, "10020" is 2, "10050" is 3, anything else is 4. For
        // example, at equal ctrlstrategy, records with "10020" and "10040" rank 2 and 4, so the
        // "10020" record is used.
        QFilter orgFilter = MatBaseDataFilterHelper.getOrgCtrlQfilter(new ArrayList<>(productOrgs), "bd_materialmftinfo");
        QFilter matInfoFilter = new QFilter("masterid", QCP.in, materialIds);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DataSet materialmftinfos = QueryServiceHelper.queryDataSet("getMatProduceInfo#1", "bd_materialmftinfo", "id,masterid,materialattr,ctrlstrategy," +
                        "case when materialattr = '10030' then '1' when materialattr = '10020' then '2' when materialattr = '10050' then '3' when materialattr = '10040' then '4' else '4' end level"
                , new QFilter[]{orgFilter, matInfoFilter, statusFilter, enableFilter}, null);
        //按控制策略和物料属性优先级排序，每个物料取第一条
        materialmftinfos = materialmftinfos.select("id,masterid,materialattr,ctrlstrategy,level").orderBy(new String[]{"ctrlstrategy desc", "level asc"});
        // Only the first row per material in that order is kept; its record id is read again
        // below.
        List<Long> existMat = new ArrayList<>(10);
        List<Long> matInfoIds = new ArrayList<>(10);
        while (materialmftinfos.hasNext()) {
            Row row = materialmftinfos.next();
            Long material = row.getLong("masterid");
            if (existMat.contains(material)) {
                continue;
            }
            existMat.add(material);
            matInfoIds.add(row.getLong("id"));
        }
        return getMatProduceInfo(matInfoIds);
    }

    /**
     * 获取物料制造信息
     *
     * @param matInfoIds 物料制造信息id
     * @return
     */
    public static DataSet getMatProduceInfo(List<Long> matInfoIds) {
        // Reads the chosen records with createorg, masterid and materialattr, and adds isoutsource
        // "1" for materialattr "10050" and "0" otherwise.
        QFilter filter = new QFilter("id", QCP.in, matInfoIds);
        return QueryServiceHelper.queryDataSet("getMatProduceInfo", "bd_materialmftinfo", "createorg,masterid,materialattr," +
                        "case when materialattr=='10050' then '1' else '0' end isoutsource"
                , new QFilter[]{filter}, null);
    }

    /**
     * 获取辅助属性相关数据
     *
     * @param auxptyIds    存入辅助属性id，筛选对应的辅助属性值和名称
     * @param auxptyMap    辅助属性id：辅助属性值
     * @param typeNameMap  辅助属性类型：辅助属性名称  {"flexfield_s1":"辅助属性1","flexfield_s2": "辅助属性2"}
     * @param auxpValueMap 辅助属性id:辅助属性值名称
     */
    public static void getMatAuxptyInfo(Set<Long> auxptyIds,
                                        Map<Long, String> auxptyMap,
                                        Map<String, String> typeNameMap,
                                        Map<Long, String> auxpValueMap) {
        // Fills the three maps passed in and returns nothing. Nothing is done when the ids are
        // empty or any map is null. Each bd_flexauxprop value is a JSON object from flexfield to
        // value: its keys become property types that are named through bd_auxproperty, and values
        // made only of digits are taken as assistant data ids whose names are looked up.
        if (CadEmptyUtils.isEmpty(auxptyIds)) {
            return;
        }
        if (auxptyMap == null || typeNameMap == null || auxpValueMap == null) {
            return;
        }
        DynamicObjectCollection auxPropObj = QueryServiceHelper.query("bd_flexauxprop", "id,value", new QFilter[]{new QFilter("id", QCP.in, auxptyIds)});
        Set<String> auxptyTypes = new HashSet<>(16);
        Set<Long> auxptyValue = new HashSet<>(16);
        auxPropObj.forEach(aux -> {
            //先获取辅助属性类型和值id
            if (CadEmptyUtils.isEmpty(aux.getString("value"))) {
                return;
            }
            // For example, {"f1":"42","f2":"red"} adds types f1 and f2 and value id 42. "red"
            // gives no id because it is not all digits.
            JSONObject value = (JSONObject) JSON.parse(aux.getString("value"));
            for (Map.Entry<String, Object> val : value.entrySet()) {
                Object valValue = val.getValue();
                if (valValue == null) {
                    continue;
                }
                auxptyTypes.add(val.getKey());
                if (String.valueOf(valValue).matches("[0-9]+")) {
                    Long auxValueId = Long.parseLong(String.valueOf(valValue));
                    auxptyValue.add(auxValueId);
                }
            }
            // Only records with a non-empty value are stored in auxptyMap, as the raw JSON text.
            auxptyMap.put(aux.getLong("id"), aux.getString("value"));
        });
        DynamicObjectCollection auxProptys = QueryServiceHelper.query("bd_auxproperty", "flexfield,name", new QFilter[]{new QFilter("flexfield", QCP.in, auxptyTypes)});
        auxProptys.forEach(aux -> typeNameMap.put(aux.getString("flexfield"), aux.getString("name")));

        //查询辅助属性值名称
        DynamicObjectCollection auxProptyValues = QueryServiceHelper.query("bos_assistantdata_detail", "id,name", new QFilter[]{new QFilter("id", QCP.in, auxptyValue)});
        auxProptyValues.forEach(aux -> auxpValueMap.put(aux.getLong("id"), aux.getString("name")));
    }

    /**
     * 获取外协（委外加工、跨组织内部转件）工序数据
     *
     * @param routeIds 工艺路线id
     * @return
     */
    public static DataSet getWxRouteDataSet(String srcRoute, List<Long> routeIds) {
        // Returns the operation rows of the given routes that are done outside: every "1002"
        // operation, and each "1003" operation whose production organization lies outside the
        // route. cad_router gives its stored sourceid and manuorg; other route entities give their
        // own id as sourceid and their creating organization as manuorg.
        String otherFields = ",id as sourceid,createorg manuorg";
        if ("cad_router".equals(srcRoute)) {
            otherFields = ",sourceid,manuorg";
        }
        QFilter filter = new QFilter("id", QCP.in, routeIds);
        filter.and(new QFilter("processtype", QCP.in, new String[]{"A", "B"}));
        filter.and(new QFilter("processentry.machiningtype", QCP.in, new String[]{"1002", "1003"}));
        String selectFields = "id,number,name,createorg,processtype,materialgroup,material,auxproperty,processentry.machiningtype machiningtype" +
                ",processentry.productionorg productionorg,processentry.parent processseq,processentry.operationno operationno,processentry.operation operation,processentry.operationdesc operationdesc,processentry.workstation workstation,processentry.id as processentryid" + otherFields;
        DataSet routeDatSet = QueryServiceHelper.queryDataSet("getRouteInfoMap", srcRoute, selectFields, new QFilter[]{filter}, null);
        //委外加工
        DataSet wwDataSet = routeDatSet.filter("machiningtype='1002'");
        //内部转件
        DataSet nxDataSet = routeDatSet.filter("machiningtype='1003' and manuorg!=productionorg");


        // createProOrgMap caches the production organizations of each creating organization, and
        // manuCalcOrgMap caches company ids, so each organization is looked up once. Only "1003"
        // rows whose manuorg differs from productionorg reach this loop.
        Map<Long, List<Long>> createProOrgMap = new HashMap<>(10);
        Map<Long, Long> manuCalcOrgMap = new HashMap<>(16);
        List<Long> wwProcessEntryIds = new ArrayList<>(10);
        while (nxDataSet.hasNext()) {
            Row row = nxDataSet.next();

            Long createOrg = row.getLong("createorg");
            Long manuOrg = row.getLong("manuorg");
            Long productionOrg = row.getLong("productionorg");
            // Without a manufacturing organization, the operation counts when its production
            // organization is not among those of the creating organization. Otherwise it counts
            // when the two organizations map to different companies, with 0 stored for a missing
            // company.
            if (CadEmptyUtils.isEmpty(manuOrg)) {
                if (!createProOrgMap.containsKey(createOrg)) {
                    List<Long> proOrgIds = OrgHelper.getProOrgIdsByCalcOrg(createOrg);
                    createProOrgMap.put(createOrg, proOrgIds);
                }
                if(!createProOrgMap.get(createOrg).contains(productionOrg)) {
                    wwProcessEntryIds.add(row.getLong("processentryid"));
                }
            } else {
                if (!manuCalcOrgMap.containsKey(manuOrg)) {
                    Map<String, Object> org = OrgUnitServiceHelper.getCompanyByOrg(manuOrg, Boolean.FALSE, Boolean.TRUE);
                    Long calOrg = org.get("id") == null ? 0 : Long.parseLong(org.get("id").toString());
                    manuCalcOrgMap.put(manuOrg, calOrg);
                }
                if (!manuCalcOrgMap.containsKey(productionOrg)) {
                    Map<String, Object> entryOrg = OrgUnitServiceHelper.getCompanyByOrg(productionOrg, Boolean.FALSE, Boolean.TRUE);
                    Long calOrg = entryOrg.get("id") == null ? 0 : Long.parseLong(entryOrg.get("id").toString());
                    manuCalcOrgMap.put(productionOrg, calOrg);
                }
                if(!manuCalcOrgMap.get(manuOrg).equals(manuCalcOrgMap.get(productionOrg))) {
                    wwProcessEntryIds.add(row.getLong("processentryid"));
                }
            }
        }
        // The selected operations are queried again by entry id with the same columns and appended
        // to the "1002" rows.
        if(!CadEmptyUtils.isEmpty(wwProcessEntryIds)) {
            filter = new QFilter("processentry.id", QCP.in, wwProcessEntryIds);
            nxDataSet = QueryServiceHelper.queryDataSet("getRouteInfoMap", srcRoute, selectFields, new QFilter[]{filter}, null);
            wwDataSet = wwDataSet.union(nxDataSet);
        }
        return wwDataSet;
    }


    /**
     * Builds the QFilter of the BOM rule's filter_tag against srcEntity. It returns null when
     * there is no rule id, no rule, or no filter rows. The callers pass this value unchanged into
     * the recursive walks as one of their query filters.
     */
    public static QFilter getBomRuleFilter(Long bomRuleSettingId, String srcEntity) {
        QFilter bomRuleFilter = null;
        if(CadEmptyUtils.isEmpty(bomRuleSettingId)){
            return bomRuleFilter;
        }
        DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(bomRuleSettingId);
        if (bomRuleSettingObj == null) {
            return bomRuleFilter;
        }
        String filterStr = bomRuleSettingObj.getString("filter_tag");
        FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(srcEntity);
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            filterBuilder.buildFilter();
            bomRuleFilter = filterBuilder.getQFilter();
        }
        return bomRuleFilter;
    }

}
