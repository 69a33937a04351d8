// Stand-in for the host platform: the BOM services of the product-data (pdm) and product-formula (fmm)
// applications, which DispatchServiceHelper hands on. They answer from the stored rows:
// - BOMSearchService.bomExpandForMulType and bomExpandByRoute: per request, the manufacturing BOM
//   (pdm_mftbom) of the org that is enabled and audited, found by the bomId given, else by material and
//   configured code (or the configured code alone), the request's WBS and auxiliary property before none;
//   expanded level by level through the components' own BOMs (purchased parts only when purexpand), with
//   the entries valid on the search date (both ends inclusive). A component's material attribute is that
//   of its manufacturing info, a produced part's route the first process of its enabled, audited pdm_route.
//   Each answer text is put in the distributed cache under a data key: {"success":true,"dataKey":...},
//   or {"success":false,"msg":...,"data":<the request>} where no BOM is found. Without "showtype" the text
//   is the configured BOM tree (treeentryentity); with "showtype" and for bomExpandByRoute, one flat row
//   per BOM entry, the route variant with the parent's route and process.
// - ProductFormulaService.expand: the enabled, audited product formula (fmm_programe) of the org and
//   material with a process valid on the date, its BOM expanded the same way through the components'
//   own formulas, as a cached data set ({"status":true,"data":{"cacheId":...}}), or status false.
//   Only main-product rows (prodtype D) are given; co- and by-products are not.
// - ConfigCodeSearchService.getDefaultConfigCode: each material's configured code marked default.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Each service first picks a top BOM with findBom, then expand walks it depth first. Every entry
 * valid on the date becomes a Line, numbered by its dotted path (1.1, 1.2, then 1.2.1 under 1.2)
 * and linked to its parent Line's id, while the subBom function chooses which component BOM to
 * descend into. A BOM id already on the current path is skipped, so a cycle stops instead of
 * recursing forever. The collected Lines are then written out by tree, flat or the data set
 * builder, each quantity taken as numerator over denominator to ten places, with a zero
 * denominator read as one.
 */
final class BomServices {

    private static final String HEAD_FIELDS = "id,material.masterid material,material materialinfo,"
            + "material.materialattr materialattr,auxproperty,configuredcode,wbs,version";

    private static final String ENTRY_FIELDS = "entry.id entryid,entry.entrymaterial.masterid entrymaterial,"
            + "entry.entrymaterial entrymaterialinfo,entry.entrymaterial.materialattr entrymaterialattr,"
            + "entry.entryauxproperty entryauxproperty,entry.entryconfiguredcode entryconfiguredcode,"
            + "entry.entryversion entryversion,entry.entryunit entryunit,entry.entryqtytype entryqtytype,"
            + "entry.entryqtynumerator entryqtynumerator,entry.entryqtydenominator entryqtydenominator,"
            + "entry.entryfixscrap entryfixscrap,entry.entryscraprate entryscraprate,"
            + "entry.entryvaliddate entryvaliddate,entry.entryinvaliddate entryinvaliddate,"
            + "entry.entryownertype entryownertype";

    private BomServices() {
    }

    /** One valid entry met in the expansion, with the BOM holding it. */
    private static final class Line {
        final DynamicObject bom;
        final DynamicObject entry;
        final int level;
        final String path;
        final long parentId;
        final long id = ID.genLongId();

        Line(DynamicObject bom, DynamicObject entry, int level, String path, long parentId) {
            this.bom = bom;
            this.entry = entry;
            this.level = level;
            this.path = path;
            this.parentId = parentId;
        }

        BigDecimal qty() {
            BigDecimal denominator = entry.getBigDecimal("entryqtydenominator");
            return entry.getBigDecimal("entryqtynumerator").divide(denominator.signum() == 0 ? BigDecimal.ONE
                    : denominator, 10, RoundingMode.HALF_UP);
        }
    }

    /** BOMSearchService.bomExpandForMulType and bomExpandByRoute: one answer per request. */
    static String bomExpand(String requestsText, boolean byRoute) {
        JSONArray answers = new JSONArray();
        for (Object item : JSON.parseArray(requestsText)) {
            JSONObject request = (JSONObject) item;
            Object org = request.get("org");
            Date date = request.getDate("searchDate");
            long wbs = request.getLongValue("wbs");
            boolean purExpand = request.getBooleanValue("purexpand");
            DynamicObject top = findBom(org, request.getLongValue("bomId"), request.getLongValue("materialid"),
                    request.getLongValue("configcode"), wbs, request.getLongValue("auxproperty"));
            JSONObject answer = new JSONObject();
            if (top == null) {
                answer.put("success", false);
                answer.put("msg", "No manufacturing BOM for " + request);
                answer.put("data", request.toJSONString());
            } else {
                List<Line> lines = new ArrayList<>();
                expand(top, date, 1, "1", 0L, new HashSet<>(), lines, entry -> purExpand
                        || !"10040".equals(entry.getString("entrymaterialattr")) ? findBom(org, 0L,
                        entry.getLong("entrymaterial"), entry.getLong("entryconfiguredcode"), wbs,
                        entry.getLong("entryauxproperty")) : null);
                String text = byRoute || request.containsKey("showtype") ? flat(org, wbs, lines, byRoute)
                        : tree(org, wbs, top, lines);
                String dataKey = ID.genStringId();
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(dataKey).put(dataKey, text);
                answer.put("success", true);
                answer.put("dataKey", dataKey);
            }
            answers.add(answer);
        }
        return answers.toJSONString();
    }

    /**
     * The enabled, audited BOM of the org with the id given, else of the material (where given) and configured
     * code; of the WBS and auxiliary property before one without.
     */
    private static DynamicObject findBom(Object org, long bomId, long material, long configCode, long wbs, long aux) {
        QFilter filter = new QFilter("enable", "=", true).and("status", "=", "C");
        if (bomId != 0) {
            filter.and("id", "=", bomId);
        } else {
            filter.and("createorg", "=", org).and("configuredcode", "=", configCode)
                    .and("wbs", "in", Arrays.asList(wbs, 0L)).and("auxproperty", "in", Arrays.asList(aux, 0L));
            if (material != 0) {
                filter.and("material.masterid", "=", material);
            }
        }
        List<DynamicObject> boms = QueryServiceHelper.query("pdm_mftbom", HEAD_FIELDS, filter.toArray(),
                "wbs desc,auxproperty desc,number");
        return boms.isEmpty() ? null : boms.get(0);
    }

    /** Adds the BOM's entries valid on the date, each followed by the expansion of its own BOM. */
    private static void expand(DynamicObject bom, Date date, int level, String path, long parentId, Set<Long> onPath,
                               List<Line> lines, Function<DynamicObject, DynamicObject> subBom) {
        onPath.add(bom.getLong("id"));
        QFilter filter = new QFilter("id", "=", bom.getLong("id")).and("entry.entryvaliddate", "<=", date)
                .and("entry.entryinvaliddate", ">=", date);
        int seq = 0;
        for (DynamicObject entry : QueryServiceHelper.query("pdm_mftbom", ENTRY_FIELDS, filter.toArray(), "entry.seq")) {
            Line line = new Line(bom, entry, level, path + "." + ++seq, parentId);
            lines.add(line);
            DynamicObject sub = subBom.apply(entry);
            if (sub != null && !onPath.contains(sub.getLong("id"))) {
                expand(sub, date, level + 1, line.path, line.id, onPath, lines, subBom);
            }
        }
        onPath.remove(bom.getLong("id"));
    }

    /** the first process of the material's enabled, audited route in the org, or null */
    private static DynamicObject route(Object org, long material) {
        QFilter filter = new QFilter("createorg", "=", org).and("material", "=", material).and("enable", "=", true)
                .and("status", "=", "C");
        List<DynamicObject> processes = QueryServiceHelper.query("pdm_route", "id,processentry.id processentryid,"
                + "processentry.parent processparent,processentry.operationno operationno", filter.toArray(),
                "number,processentry.operationno");
        return processes.isEmpty() ? null : processes.get(0);
    }

    /** the configured BOM: {configcode or material: {"treeentryentity": [top, entries...]}} */
    private static String tree(Object org, long wbs, DynamicObject top, List<Line> lines) {
        JSONArray nodes = new JSONArray();
        long topId = ID.genLongId();
        JSONObject topNode = node(org, topId, 0L, top.getLong("material"), top.getString("materialattr"),
                top.getLong("configuredcode"), top.getLong("auxproperty"), top.getLong("version"));
        topNode.put("topWbsId", wbs);
        topNode.put("entryqty", BigDecimal.ONE);
        topNode.put("entryqtytype", "1");
        topNode.put("entryqtynumerator", BigDecimal.ONE);
        topNode.put("entryqtydenominator", BigDecimal.ONE);
        nodes.add(topNode);
        for (Line line : lines) {
            DynamicObject e = line.entry;
            JSONObject node = node(org, line.id, line.parentId == 0 ? topId : line.parentId,
                    e.getLong("entrymaterial"), e.getString("entrymaterialattr"), e.getLong("entryconfiguredcode"),
                    e.getLong("entryauxproperty"), e.getLong("entryversion"));
            node.put("wbs", line.bom.getLong("wbs"));
            node.put("pmaterial", line.bom.getLong("material"));
            node.put("entryunit", e.getLong("entryunit"));
            node.put("entryqty", line.qty());
            for (String field : new String[]{"entryqtytype", "entryqtynumerator", "entryqtydenominator",
                    "entryfixscrap", "entryscraprate", "entryvaliddate", "entryinvaliddate"}) {
                node.put(field, e.get(field));
            }
            nodes.add(node);
        }
        JSONObject bom = new JSONObject();
        bom.put("treeentryentity", nodes);
        JSONObject text = new JSONObject();
        long configCode = top.getLong("configuredcode");
        text.put(String.valueOf(configCode != 0 ? configCode : top.getLong("material")), bom);
        return text.toJSONString();
    }

    private static JSONObject node(Object org, long id, long pid, long material, String attr, long configCode,
                                   long aux, long version) {
        JSONObject node = new JSONObject();
        node.put("id", id);
        node.put("pid", pid);
        node.put("prodorgid", org);
        node.put("entrymaterial_id", material);
        node.put("entrymaterialattr", attr);
        node.put("configcode", configCode);
        node.put("entryauxproperty", aux);
        node.put("entryversion", version);
        DynamicObject route = route(org, material);
        if (route != null) {
            node.put("routeId", route.getLong("id"));
        }
        return node;
    }

    /** one row per BOM entry, the parent's (the BOM's) fields beside the entry's */
    private static String flat(Object org, long wbs, List<Line> lines, boolean byRoute) {
        JSONArray rows = new JSONArray();
        for (Line line : lines) {
            DynamicObject bom = line.bom;
            DynamicObject e = line.entry;
            JSONObject row = new JSONObject();
            row.put("id", bom.getLong("id"));
            row.put("materialId", bom.getLong("material"));
            row.put("materialInfo", bom.getLong("materialinfo"));
            row.put("auxproperty", bom.getLong("auxproperty"));
            row.put("configCode", bom.getLong("configuredcode"));
            row.put("bomVer", bom.getLong("version"));
            row.put("wbs", bom.getLong("wbs"));
            row.put("topWbsId", wbs);
            row.put("createorg", org);
            row.put("level", String.valueOf(line.level));
            row.put("bomlevel", line.path);
            row.put("sortseq", line.path);
            row.put("pcommonused", BigDecimal.ONE);
            row.put("entrymaterialId", e.getLong("entrymaterial"));
            row.put("entrymaterialInfo", e.getLong("entrymaterialinfo"));
            row.put("entryConfigCode", e.getLong("entryconfiguredcode"));
            row.put("commonused", line.qty());
            for (String field : new String[]{"entryauxproperty", "entryunit", "entryversion", "entryqtytype",
                    "entryqtynumerator", "entryqtydenominator", "entryfixscrap", "entryscraprate", "entryvaliddate",
                    "entryinvaliddate", "entryownertype"}) {
                row.put(field, e.get(field));
            }
            DynamicObject route = byRoute ? route(org, bom.getLong("material")) : null;
            if (route != null) {
                row.put("routeid", route.getLong("id"));
                row.put("processentryid", route.getLong("processentryid"));
                row.put("processparent", route.getString("processparent"));
                row.put("operationno", route.getString("operationno"));
            }
            rows.add(row);
        }
        return rows.toJSONString();
    }

    /** fmm ProductFormulaService.expand */
    static Map<String, Object> expandFormula(Map<String, Object> request) {
        Object org = request.get("orgId");
        Date date = (Date) request.get("expandTime");
        Map<String, Object> answer = new HashMap<>(4);
        DynamicObject formula = formula(org, Long.parseLong(String.valueOf(request.get("materialId"))), date);
        DynamicObject top = formula == null ? null : findBom(org, formula.getLong("bom"), 0L, 0L, 0L, 0L);
        if (top == null) {
            answer.put("status", false);
            answer.put("message", "No product formula with a BOM for " + request);
            return answer;
        }
        Map<Long, DynamicObject> formulaByBom = new HashMap<>(8);
        formulaByBom.put(top.getLong("id"), formula);
        List<Line> lines = new ArrayList<>();
        expand(top, date, 1, "1", 0L, new HashSet<>(), lines, entry -> {
            DynamicObject sub = formula(org, entry.getLong("entrymaterial"), date);
            DynamicObject bom = sub == null ? null : findBom(org, sub.getLong("bom"), 0L, 0L, 0L, 0L);
            if (bom != null) {
                formulaByBom.put(bom.getLong("id"), sub);
            }
            return bom;
        });
        String[] names = {"id", "material", "auxpro", "materialentryid", "bom", "entryisreplace", "entrymaterial",
                "entryauxproperty", "longnumber", "entryprono", "processentryid", "level", "entryqtytype", "entryunit",
                "qtynumerator", "qtydenominator", "fixscrap", "scraprate", "entryvaliddate", "entryinvaliddate",
                "standardqty", "prodtype", "entryoutputratio", "outputratio"};
        DataType[] types = {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType,
                DataType.LongType, DataType.BooleanType, DataType.LongType, DataType.LongType, DataType.StringType,
                DataType.StringType, DataType.LongType, DataType.StringType, DataType.StringType, DataType.LongType,
                DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
                DataType.DateType, DataType.DateType, DataType.BigDecimalType, DataType.StringType,
                DataType.BigDecimalType, DataType.BigDecimalType};
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        DataSetBuilder builder = Algo.create(BomServices.class.getName()).createDataSetBuilder(new RowMeta(fields));
        for (Line line : lines) {
            DynamicObject bom = line.bom;
            DynamicObject e = line.entry;
            DynamicObject process = formulaByBom.get(bom.getLong("id"));
            builder.append(new Object[]{process.getLong("id"), bom.getLong("material"), bom.getLong("auxproperty"),
                    String.valueOf(e.getLong("entryid")), bom.getLong("id"), false, e.getLong("entrymaterial"),
                    e.getLong("entryauxproperty"), line.path.replace('.', '_'), process.getString("processno"),
                    process.getLong("entryid"), String.valueOf(line.level), e.getString("entryqtytype"),
                    e.getLong("entryunit"), e.getBigDecimal("entryqtynumerator"),
                    e.getBigDecimal("entryqtydenominator"), e.getBigDecimal("entryfixscrap"),
                    e.getBigDecimal("entryscraprate"), e.getDate("entryvaliddate"), e.getDate("entryinvaliddate"),
                    line.qty(), "D", BigDecimal.ZERO, BigDecimal.ZERO});
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("cacheId", MemDataSet.cache(builder.build()));
        answer.put("status", true);
        answer.put("data", data);
        return answer;
    }

    /** the first process valid on the date of the material's enabled, audited product formula in the org, or null */
    private static DynamicObject formula(Object org, long material, Date date) {
        QFilter filter = new QFilter("createorg", "=", org).and("material", "=", material).and("enable", "=", true)
                .and("status", "=", "C").and("entryentity.validate", "<=", date)
                .and("entryentity.invalidate", ">=", date);
        List<DynamicObject> processes = QueryServiceHelper.query("fmm_programe",
                "id,bom,entryentity.id entryid,entryentity.processno processno", filter.toArray(),
                "number,entryentity.processno");
        return processes.isEmpty() ? null : processes.get(0);
    }

    /**
     * pdm ConfigCodeSearchService.getDefaultConfigCode: {"data": [{"id": code, "material": material}]} for the
     * requested materials that have a default configured code. Ids are written as long literals (880L), which the
     * JSON reader gives back as Long, as the caller casts them.
     */
    static String getDefaultConfigCode(String requestsText) {
        List<Long> materials = new ArrayList<>();
        for (Object item : JSON.parseArray(requestsText)) {
            materials.add(((JSONObject) item).getLong("material"));
        }
        QFilter filter = new QFilter("material", "in", materials).and("isdefault", "=", true);
        StringBuilder data = new StringBuilder();
        for (DynamicObject code : QueryServiceHelper.query("bd_configuredcode", "id,material", filter.toArray(), "id")) {
            data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(code.getLong("id"))
                    .append("L,\"material\":").append(code.getLong("material")).append('}');
        }
        return "{\"data\":[" + data + "]}";
    }
}
