/*
 * Runs one calculation or allocation job from a single data file and then prints the entities the
 * job touched. main reads the file and passes its text to run. It then calls print with the bill
 * entity that billEntity picks from the same file's "param" object. run loads the file into the
 * store, fills the request context and dispatches on the job name: calculation jobs build a
 * StandCostCalcParam from "param", allocation jobs pass ids and flags, and import jobs go through
 * runImport. PRINTED tells print which entities and fields to query for each job.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.CalcCheckTask;
import kd.macc.cad.algox.calc.CalcTask;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.function.AuxProdToBasicProdBillImportFun;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.mfgfee.alloc.BasicProdAlloc;
import kd.macc.cad.algox.mfgfee.alloc.InnerAlloc;
import kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc;
import kd.macc.cad.algox.mfgfee.function.MfgFeeAuxProdImporterFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeInnerCostcenterImporterFunction;
import kd.macc.cad.algox.mfgfee.function.MfgFeeNonProdImporterFunction;

/**
 * Does the host's part for each job and no more: loads a data file into the store, binds the request
 * context, builds the job's input from the file's "param" object, calls the job's entry as the host
 * does, and prints what the job wrote, queried back through the ORM.
 * <p>
 * Usage: {@code HostExample <job> <data file>}, job one of stdcalc, trackcalc, purprices, check,
 * basicalloc, inneralloc, nonprodalloc, auxprodimport, innerimport, nonprodimport, aux2basic.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostExample <job> <data file>");
            System.exit(2);
        }
        // The file is read once and parsed twice. run parses it keeping field order, while here
        // only "param" is needed to choose the bill entity to print, so order does not matter.
        String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        // Whatever the job entry returns is printed first, including a lock message from stdcalc;
        // the written entities are printed after it even then.
        System.out.println("returned: " + run(args[0], text));
        JSONObject param = JSON.parseObject(text).getJSONObject("param");
        // A file without "param" still prints: the empty object means billEntity finds no entity
        // type and print keeps its fixed names.
        print(args[0], billEntity(args[0], param == null ? new JSONObject() : param));
    }

    /** The bills a plan file works on: the plan basic-allocation bill, or the entity type the param names. */
    private static String billEntity(String job, JSONObject param) {
        // Plan data of basic allocation is read from the plan bill, so that name replaces the
        // first printed entity. For example, basicalloc with planData true prints
        // cad_planbasicalloc and then cad_allocreport.
        if ("basicalloc".equals(job) && param.getBooleanValue("planData")) {
            return "cad_planbasicalloc";
        }
        // Both spellings of the key are accepted, the camel-case one first; when neither is
        // present the result is null and print keeps its own names.
        return param.containsKey("entityType") ? param.getString("entityType") : param.getString("entitytype");
    }

    /** Loads the data, sets the request context and calls the job's entry; returns what the entry returns. */
    public static Object run(String job, String dataText) {
        // Loading comes first, so the file's data is in place before the context is bound and any
        // entry is called.
        DataFileLoader.load(dataText);
        // OrderedField keeps the JSON keys in file order. runImport depends on this, because the
        // key order of "fields" becomes the column order of the row meta and of every row's
        // values.
        JSONObject data = JSON.parseObject(dataText, Feature.OrderedField);
        JSONObject context = data.getJSONObject("context");
        RequestContext rc = RequestContext.getOrCreate();
        // Without a "context" object the request context keeps whatever user and org it already
        // had.
        if (context != null) {
            rc.setUserId(context.getString("user"));
            rc.setOrgId(context.getLongValue("org"));
        }
        // A missing "param" becomes an empty object, so the reads below see absent keys rather
        // than a null object.
        JSONObject param = data.getJSONObject("param") == null ? new JSONObject() : data.getJSONObject("param");
        switch (job) {
            case "stdcalc": {
                StandCostCalcParam calcParam = param.toJavaObject(StandCostCalcParam.class);
                // The host takes the roll-up lock on the cost type before it starts the task; the task releases it.
                // A current-level or track run on part of the scope locks its materials itself instead.
                boolean partial = calcParam.getScopetype() != null && calcParam.getScopetype() != 0
                        && (calcParam.isCalcCurLevel() || calcParam.isTrackCalc());
                // Example: scope type 1 with calcCurLevel set is partial and skips the lock here.
                // A null or 0 scope type, or a partial scope with neither flag, locks a
                // one-element set holding the cost type id.
                String lockErr = partial ? null : CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.STDCALC,
                        new HashSet<>(Collections.singleton(calcParam.getCostTypeId())));
                // Only non-empty text stops the job: it becomes the result that main prints, and
                // the task is not started.
                if (lockErr != null && !lockErr.isEmpty()) {
                    return lockErr;
                }
                // The task gets the bound request context; calling run directly executes it on
                // this thread before the method returns.
                new CalcTask(rc, "example", calcParam).run();
                return null;
            }
            case "trackcalc": {
                // Per production org, the config BOMs as the JSON text the BOM service answers with; the file
                // may write each one as a JSON object.
                JSONObject configBoms = param.getJSONObject("manuOrgConfigBomInfoJsStrList");
                if (configBoms != null) {
                    // Each value must be a JSON array. String elements are kept as they are and
                    // object elements are serialized again, so the list holds only text before
                    // param is converted.
                    for (Map.Entry<String, Object> e : configBoms.entrySet()) {
                        List<String> texts = new ArrayList<>();
                        for (Object bom : (JSONArray) e.getValue()) {
                            texts.add(bom instanceof String ? (String) bom : JSON.toJSONString(bom));
                        }
                        // The entry is replaced inside param itself, which is why the conversion
                        // below sees the lists of strings.
                        e.setValue(texts);
                    }
                }
                new StandCostCalculateService().calculateForStruct(param.toJavaObject(StandCostCalcParam.class));
                return null;
            }
            case "purprices":
                // The price entity defaults to cad_purprices when the param names none; the cost
                // type, ids and calcDate are read straight from param.
                new StandCostCalculateService().calculateForPurMaterial(param.getLong("costTypeId"),
                        param.getJSONArray("ids").toJavaList(Long.class), param.getDate("calcDate"),
                        param.getString("entity") == null ? "cad_purprices" : param.getString("entity"));
                return null;
            case "check":
                new CalcCheckTask(rc, "example", param.toJavaObject(StandCostCalcParam.class)).run();
                return null;
            case "basicalloc":
                // The allocation jobs return their entry's result, which main prints after
                // "returned:".
                return new BasicProdAlloc().doBasicAlloc(ids(param), param.getString("appNum"),
                        param.getBooleanValue("planData"), param.getLong("planschemeId"));
            case "inneralloc":
                return new InnerAlloc().doInnerAlloc(ids(param), param.getString("appNum"));
            case "nonprodalloc":
                return new NotProdAlloc().doNotProdAlloc(param.getString("entityType"), ids(param),
                        param.getString("appNum"), param.getBooleanValue("planData"), param.getLong("planschemeId"));
            case "auxprodimport":
            case "innerimport":
            case "nonprodimport":
            case "aux2basic":
                // Import jobs read their rows from the top-level "input" object, not from "param".
                runImport(job, data.getJSONObject("input"), param);
                return null;
            default:
                // Any other job name ends the run with an exception before anything is printed.
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    private static List<Long> ids(JSONObject param) {
        // A missing "ids" array yields an empty list, so allocation entries receive no ids rather
        // than null.
        return param.getJSONArray("ids") == null ? new ArrayList<>() : param.getJSONArray("ids").toJavaList(Long.class);
    }

    /** The host's import job: the fee rows as a data set, grouped by the bill keys, reduced by the function. */
    private static void runImport(String job, JSONObject input, JSONObject param) {
        // "fields" maps each column name to a type name that Orm.dataType resolves; its key order
        // fixes the column order.
        JSONObject fieldTypes = input.getJSONObject("fields");
        List<Field> fields = new ArrayList<>();
        for (Map.Entry<String, Object> e : fieldTypes.entrySet()) {
            fields.add(new Field(e.getKey(), Orm.dataType(String.valueOf(e.getValue()))));
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = Algo.create("example").createDataSetBuilder(rowMeta);
        // Each row object is read by column name and converted to the class javaType gives for
        // that column, so the values line up with the row meta.
        for (Object row : input.getJSONArray("rows")) {
            JSONObject r = (JSONObject) row;
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = r.getObject(fields.get(i).getName(), javaType(fields.get(i).getDataType()));
            }
            builder.append(values);
        }
        // The function gets a copy of param, so replacing periodDy below leaves param itself
        // unchanged.
        Map<String, Object> paramMap = new HashMap<>(param);
        if (param.get("periodDy") != null) {
            // The period id is replaced by the bd_period object loaded through the cache, so the
            // function receives the period itself.
            paramMap.put("periodDy", BusinessDataServiceHelper.loadSingleFromCache(param.getLong("periodDy"), "bd_period"));
        }
        GroupReduceFunction function;
        switch (job) {
            case "auxprodimport":
                function = new MfgFeeAuxProdImporterFunction(rowMeta, paramMap);
                break;
            case "innerimport":
                function = new MfgFeeInnerCostcenterImporterFunction(rowMeta, paramMap);
                break;
            case "nonprodimport":
                function = new MfgFeeNonProdImporterFunction(rowMeta, paramMap);
                break;
            default:
                // Only aux2basic reaches the default branch, since run sends just the four import
                // job names here.
                function = new AuxProdToBasicProdBillImportFun(rowMeta, paramMap);
        }
        // The session is named after the job, so each import job runs in a session of its own
        // name.
        JobSession session = AlgoX.createSession("example." + job);
        DataSetX feeRows = session.fromInput(new DataSetInput(builder.build()));
        JSONArray groupBy = input.getJSONArray("groupBy");
        // The grouping keys come from "groupBy" in the file, and each group goes to one reduce
        // call. The reduced rows go to IgnoreOutput and are dropped.
        feeRows.groupBy(groupBy.toArray(new String[0])).reduceGroup(function).output(new IgnoreOutput());
        // Committing runs the job with a ten-minute limit passed along.
        session.commit(10, TimeUnit.MINUTES);
    }

    /**
     * Picks the class the JSON library converts a row value into; types not listed here, such as
     * string columns, read as String. For example, 12.50 in a BigDecimalType column is read as a
     * BigDecimal.
     */
    private static Class<?> javaType(DataType type) {
        if (type == DataType.LongType) {
            return Long.class;
        } else if (type == DataType.IntegerType) {
            return Integer.class;
        } else if (type == DataType.BigDecimalType) {
            return java.math.BigDecimal.class;
        } else if (type == DataType.BooleanType) {
            return Boolean.class;
        } else if (type == DataType.DateType) {
            return Date.class;
        }
        return String.class;
    }

    /** What each job wrote: entity and the fields printed. */
    private static final Map<String, String[][]> PRINTED = new HashMap<>();

    static {
        // The first pair of each job names the bill entity. print swaps in the entity from the
        // file wherever that name appears, so a repeated name such as cad_auxprodalloc is replaced
        // in both listings.
        PRINTED.put("stdcalc", new String[][]{
                {"cad_calcsimulationresult", "material.number,level,entryentity.datatype,entryentity.submaterial.number,entryentity.resource.number,entryentity.subelement.number,entryentity.qty,entryentity.price,entryentity.stdprice"},
                {"cad_matcostinfo", "material.number,keycol,entryentity.subelement.number,entryentity.standardcost,datasource"},
                {"cad_calcpurprices", "material.number,keycol,entryentity.subelement.number,entryentity.price"},
                {"cad_calprocessroutecost", "router.number,resource.number,subelement.number,qty,price,cost"},
                {"cad_trackstdcalcresult", "tracknumber.number,entryentity.entrykeycol,entryentity.subentryentity.datatype,"
                        + "entryentity.subentryentity.stdprice"},
                {"cad_calctaskrecord", "id,progress,taskstatus"}});
        PRINTED.put("trackcalc", new String[][]{
                {"cad_trackstdcalcresult", "tracknumber.number,keycol,entryentity.entrykeycol,"
                        + "entryentity.subentryentity.datatype,entryentity.subentryentity.subkeycol,"
                        + "entryentity.subentryentity.qty,entryentity.subentryentity.stdprice"},
                {"cad_matcostinfo", "material.number,tracknumber.number,keycol,entryentity.subelement.number,"
                        + "entryentity.standardcost"}});
        PRINTED.put("purprices", new String[][]{
                {"cad_calcpurprices", "material.number,keycol,entryentity.subelement.number,entryentity.price"},
                {"cad_matcostinfo", "material.number,keycol,entryentity.subelement.number,entryentity.standardcost,"
                        + "datasource"}});
        PRINTED.put("check", new String[][]{
                {"cad_calccheckresult", "checkitem,checkresult,checkresultdesc,entryentity.errordesc"},
                {"cad_calctaskrecord", "id,progress,taskstatus"}});
        PRINTED.put("basicalloc", new String[][]{
                {"cad_basicalloc", "billno,allocstatus,entryentity.entrycostcenter.number,entryentity.entryqty,entryentity.entryamount"},
                {"cad_allocreport", "taskname,status,entryentity.checkitem,entryentity.allocresult,entryentity.checkdetail"}});
        PRINTED.put("inneralloc", new String[][]{
                {"cad_mfgfeeallocco", "billno,allocstatus,actualrate,entryentity.costobject.billno,entryentity.allocvalue,entryentity.allocamt"},
                {"cad_allocreport", "taskname,status,entryentity.checkitem,entryentity.allocresult,entryentity.checkdetail"}});
        PRINTED.put("nonprodalloc", new String[][]{
                {"cad_nonprodalloc", "billno,allocstatus,entryentity.benefcostcenter.number,entryentity.allocvalue,entryentity.allocamt"},
                {"cad_allocreport", "taskname,status,entryentity.checkitem,entryentity.allocresult,entryentity.checkdetail"}});
        PRINTED.put("auxprodimport", new String[][]{
                {"cad_auxprodalloc", "billno,costcenter.number,comentity.expenseitem.number,comentity.allocamount"},
                {"cad_auxprodalloc", "billno,parallelentity.parexpenseitem.number,parallelentity.parallocamount"},
                {"cad_mfgfeebill", "billno,referidentity"}});
        PRINTED.put("innerimport", new String[][]{
                {"cad_mfgfeeallocco", "billno,benefcostcenter.number,amount,allocstatus,entryentity.allocamt"},
                {"cad_mfgfeeallocco", "billno,comexpentry.colsrctype,comexpentry.srcexpenseitem.number,comexpentry.srcamt"},
                {"cad_mfgfeebill", "billno,referidentity"}});
        PRINTED.put("nonprodimport", new String[][]{
                {"cad_nonprodalloc", "billno,costcenter.number,expenseitem.number,amount"},
                {"cad_mfgfeebill", "billno,referidentity"}});
        PRINTED.put("aux2basic", new String[][]{
                {"cad_basicalloc", "billno,costcenter.number,comentity.comexpenseitem.number,comentity.allocamount"},
                {"cad_basicalloc", "billno,parallelentity.parexpenseitem.number,parallelentity.parallocamount"}});
    }

    private static void print(String job, String entity) {
        // An unknown job prints nothing, and with no pairs there is no bill entity to replace.
        String[][] printed = PRINTED.getOrDefault(job, new String[0][]);
        String billEntity = printed.length == 0 ? null : printed[0][0];
        for (String[] entityAndFields : printed) {
            // Example: nonprodalloc with entityType X prints X and then cad_allocreport; with no
            // entity type both fixed names are used.
            String name = entity != null && entityAndFields[0].equals(billEntity) ? entity : entityAndFields[0];
            System.out.println("== " + name);
            // An empty filter array queries every row of the entity in the store, not only rows
            // from this run.
            for (DynamicObject row : QueryServiceHelper.query(name, entityAndFields[1], new QFilter[0])) {
                StringBuilder line = new StringBuilder();
                // The field list is split again, so each value is read under the same dotted name
                // it was selected by.
                for (String field : entityAndFields[1].split(",")) {
                    Object value = row.get(field);
                    // BigDecimal values print with toPlainString, so 1E+3 shows as 1000 rather
                    // than in exponent form.
                    line.append(field).append('=').append(value instanceof java.math.BigDecimal
                            ? ((java.math.BigDecimal) value).toPlainString() : value).append("  ");
                }
                System.out.println(line.toString().trim());
            }
        }
    }
}
