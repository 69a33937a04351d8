/*
 * Gives the job tests one way to load example files and classpath resources, run a job through
 * HostExample with its param replaced or merged, and read results back from the store for
 * assertions. The run helpers read example/data/<job>.json, optionally rewrite its param object
 * with order-preserving fastjson parsing, and hand the text to HostExample.run. The assert and
 * report helpers each run one QueryServiceHelper query and check or return a single field.
 */
package kd.macc.cad.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers the job tests share: example files and resources, running a job with its param changed, amounts, task
 * records and the allocation report.
 */
public final class JobTestSupport {

    private JobTestSupport() {
    }

    /** the text of the file at the path (from the project root) */
    public static String read(String path) {
        try {
            // Paths resolve against the working directory, so tests must run from the project
            // root; I/O errors become unchecked so callers need no throws clause.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the text of the named test resource on the classpath */
    public static String resource(String name) {
        try (InputStream in = JobTestSupport.class.getClassLoader().getResourceAsStream(name)) {
            // A missing resource gives a null stream, which fails here with a
            // NullPointerException.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the job on example/data/&lt;job&gt;.json, its "param" replaced by the given JSON when given. */
    public static Object runWithParam(String job, String param) {
        return run(job, param, true);
    }

    /** Runs the job on example/data/&lt;job&gt;.json, the given JSON fields put into its "param" when given. */
    public static Object runWithParamMerged(String job, String paramChanges) {
        return run(job, paramChanges, false);
    }

    private static Object run(String job, String param, boolean replace) {
        String text = read("example/data/" + job + ".json");
        if (param != null) {
            // OrderedField keeps the file's key order, so the rewritten text differs from the file
            // only in param.
            JSONObject data = JSON.parseObject(text, Feature.OrderedField);
            if (replace) {
                data.put("param", JSON.parseObject(param));
            } else {
                // The merge is shallow: a top-level param field such as ids is replaced whole, and
                // every other field of the file's param stays.
                data.getJSONObject("param").putAll(JSON.parseObject(param));
            }
            text = data.toJSONString();
        }
        return HostExample.run(job, text);
    }

    /** Stores the background parameters that split a roll-up or check on all materials into batches of one top material. */
    public static void loadBatchesOfOne() {
        DataFileLoader.load("{\"cad_bgparam\": [{\"id\": 9001, \"key\": \"batchCalcForAll\", \"value\": \"1\"},"
                + " {\"id\": 9002, \"key\": \"bomMaterialSize\", \"value\": \"1\"}]}");
    }

    /** Asserts the amount equals the expected one, scale aside. */
    public static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "12" matches 12.000, which equals would reject; the message
        // is built only on failure.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> "expected " + expected + " but was " + actual);
    }

    /** Asserts the task record is done (progress 100) with the status. */
    public static void assertTask(long taskId, String status) {
        DynamicObject task = QueryServiceHelper.queryOne("cad_calctaskrecord", "progress,taskstatus",
                new QFilter("id", "=", taskId).toArray());
        assertEquals(100, task.getInt("progress"));
        assertEquals(status, task.getString("taskstatus"));
    }

    /** status of the one allocation report */
    public static String reportStatus() {
        // An empty filter array matches every report row, so this relies on the store holding
        // exactly one.
        return QueryServiceHelper.queryOne("cad_allocreport", "status", new QFilter[0]).getString("status");
    }

    /** result of the check item in the allocation report */
    public static String reportResult(String checkItem) {
        return QueryServiceHelper.queryOne("cad_allocreport", "entryentity.allocresult allocresult",
                new QFilter("entryentity.checkitem", "=", checkItem).toArray()).getString("allocresult");
    }
}
