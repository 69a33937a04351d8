package kd.macc.cad.algox.calc;

import static kd.macc.cad.algox.JobTestSupport.assertTask;
import static kd.macc.cad.algox.JobTestSupport.loadBatchesOfOne;
import static kd.macc.cad.algox.JobTestSupport.read;
import static kd.macc.cad.algox.JobTestSupport.resource;
import static kd.macc.cad.algox.JobTestSupport.runWithParamMerged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Validity check only and its check items through the host's entry, on example/data/check.json:
 * Frame (M-101, BOM and route, one archive) holds Bolt (priced), Paint (no price), Wheel (own BOM, no route) and
 * Glue (customer-supplied, no price); Seat (M-105) is in scope without a BOM; the route's resource R-41 has no
 * rate; Frame's BOM has the by-product Offcut but no product group is kept. Check task 950 (preset levels: 1101,
 * 1104, 1107 blocking, others reminders).
 */
public class CalcCheckTaskTest {

    private static final long CHECK_TASK = 950L;

    @BeforeEach
    public void resetStore() {
        DataFileLoader.reset();
    }

    @Test
    public void eachItemReportsItsFaultAndBlockingFailsTheTask() {
        run(null);

        Map<Long, DynamicObject> results = results();
        assertEquals(Arrays.asList(1101L, 1102L, 1103L, 1104L, 1105L, 1106L, 1107L), new ArrayList<>(results.keySet()));
        assertEquals("2", results.get(1101L).getString("checkresult"));
        assertEquals(Arrays.asList("物料“编码：M-105；名称：Seat”，未获取到BOM。"), details(1101L));
        assertEquals("1", results.get(1102L).getString("checkresult"));
        assertEquals(Arrays.asList("主产品“编码：M-101；名称：Frame”未维护产品组。"), details(1102L));
        // The purchased-material item reports every part without price or cost; the price-setting item the same,
        // but it skips the customer-supplied Glue
        assertEquals("1", results.get(1103L).getString("checkresult"));
        assertEquals(Arrays.asList("物料“编码：M-103；名称：Paint”，未获取到有效成本。", "物料“编码：M-106；名称：Glue”，未获取到有效成本。"),
                details(1103L));
        assertEquals("2", results.get(1104L).getString("checkresult"));
        assertEquals(Arrays.asList("物料“编码：M-103；名称：Paint”，未获取到有效成本。"), details(1104L));
        assertEquals("1", results.get(1105L).getString("checkresult"));
        List<String> rate = details(1105L);
        assertEquals(1, rate.size());
        assertTrue(rate.get(0).contains("“编码：R-41；名称：Welder”没有设置标准工时费率"), rate.get(0));
        assertEquals("1", results.get(1106L).getString("checkresult"));
        assertEquals(Arrays.asList("物料“编码：M-104；名称：Wheel”未获取到有效的工艺路线。"), details(1106L));
        assertEquals("2", results.get(1107L).getString("checkresult"));
        assertEquals(Arrays.asList("物料“编码：M-101；名称：Frame”已存在1套档案，请删除后进行计算。"), details(1107L));

        assertTask(CHECK_TASK, "2");
    }

    /** Seat out of scope and room for a second archive: the BOM and archive checks pass, one row each. */
    @Test
    public void allSelectedItemsPassGivesStatus3() {
        run("{\"matEntryInfos\": [\"101@@@@@@A@@0\"], \"recordCount\": 2, \"checkItemIdSet\": [1101, 1107]}");

        Map<Long, DynamicObject> results = results();
        assertEquals(Arrays.asList(1101L, 1107L), new ArrayList<>(results.keySet()));
        assertTrue(results.values().stream().allMatch(r -> "0".equals(r.getString("checkresult"))));
        assertTrue(details(1101L).isEmpty() && details(1107L).isEmpty());
        assertTask(CHECK_TASK, "3");
    }

    @Test
    public void reminderOnlyFailureGivesStatus5() {
        run("{\"matEntryInfos\": [\"101@@@@@@A@@0\"], \"recordCount\": 2, \"checkItemIdSet\": [1101, 1105, 1107]}");

        Map<Long, DynamicObject> results = results();
        assertEquals("0", results.get(1101L).getString("checkresult"));
        assertEquals("1", results.get(1105L).getString("checkresult"));
        assertEquals("0", results.get(1107L).getString("checkresult"));
        assertTask(CHECK_TASK, "5");
    }

    /**
     * Split batches (batchCalcForAll 1, bomMaterialSize 1) on all materials, with Stool (M-108: Paint and Wheel) as a
     * second top material: Paint and Wheel, met in both batches, are reported once, as in a single pass. The batch
     * expansion reads the co-product BOM's type and relates no product groups, so here the BOMs carry a type and
     * materials are not related by group.
     */
    @Test
    public void splitBatchesReportEachFaultOnce() {
        runOnAll();
        Map<Long, String> single = summary();
        DataFileLoader.reset();
        loadBatchesOfOne();
        runOnAll();

        assertEquals(single, summary());
        assertEquals(Arrays.asList("物料“编码：M-103；名称：Paint”，未获取到有效成本。", "物料“编码：M-106；名称：Glue”，未获取到有效成本。"),
                details(1103L));
        assertEquals(Arrays.asList("物料“编码：M-104；名称：Wheel”未获取到有效的工艺路线。", "物料“编码：M-108；名称：Stool”未获取到有效的工艺路线。"),
                details(1106L));
        assertTask(CHECK_TASK, "2");
    }

    /**
     * Bolt priced by lot: its keycol without a lot has no lot to price by, which must not keep the lot L1 keycol
     * from its price, so Bolt is reported once.
     */
    @Test
    public void lotDimensionPricesEachKeycolOfAMaterial() {
        JSONObject data = JSON.parseObject(read("example/data/check.json"), Feature.OrderedField);
        data.put("cad_matdimension", JSON.parseArray("[{\"id\": 31, \"costtype\": 900, \"material\": 102, \"dimension\": \",lot,\"}]"));
        JSONObject lotPrice = JSON.parseObject(JSON.toJSONString(data.getJSONArray("cad_purprices").get(0)));
        lotPrice.putAll(JSON.parseObject("{\"id\": 22, \"billno\": \"PP-22\", \"keycol\": \"102_0_0_0_0_0_L1\"}"));
        data.getJSONArray("cad_purprices").add(lotPrice);
        data.getJSONObject("param").putAll(JSON.parseObject(
                "{\"matEntryInfos\": [\"102@@@@@@B@@0\", \"102@@@@@L1@B@@0\"], \"checkItemIdSet\": [1103]}"));
        HostExample.run("check", data.toJSONString());

        assertEquals(Arrays.asList("物料“编码：M-102；名称：Bolt”，未获取到有效成本。", "物料“编码：M-103；名称：Paint”，未获取到有效成本。",
                "物料“编码：M-106；名称：Glue”，未获取到有效成本。"), details(1103L));
    }

    private static void runOnAll() {
        DataFileLoader.load(resource("check-stool.json"));
        JSONObject data = JSON.parseObject(read("example/data/check.json"), Feature.OrderedField);
        data.getJSONArray("cad_costbom").forEach(bom -> ((JSONObject) bom).put("type", 71L));
        data.getJSONObject("param").putAll(JSON.parseObject("{\"scopetype\": 0, \"relatMatByGroup\": false}"));
        HostExample.run("check", data.toJSONString());
    }

    /** per check item its result and details */
    private static Map<Long, String> summary() {
        Map<Long, String> summary = new TreeMap<>();
        for (Map.Entry<Long, DynamicObject> result : results().entrySet()) {
            summary.put(result.getKey(), result.getValue().getString("checkresult") + details(result.getKey()));
        }
        return summary;
    }

    /** Runs the check on example/data/check.json, with the given param fields replaced. */
    private static void run(String paramChanges) {
        runWithParamMerged("check", paramChanges);
    }

    private static Map<Long, DynamicObject> results() {
        Map<Long, DynamicObject> results = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calccheckresult", "checkitem,checkresult,checkresultdesc",
                new QFilter[]{new QFilter("calctaskrecord", "=", CHECK_TASK)})) {
            results.put(row.getLong("checkitem"), row);
        }
        return results;
    }

    private static List<String> details(long checkItem) {
        QFilter filter = new QFilter("calctaskrecord", "=", CHECK_TASK).and("checkitem", "=", checkItem);
        List<String> details = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calccheckresult", "entryentity.errordesc errordesc",
                new QFilter[]{filter}, "entryentity.errordesc")) {
            if (row.getString("errordesc") != null && !row.getString("errordesc").isEmpty()) {
                details.add(row.getString("errordesc"));
            }
        }
        return details;
    }
}
