/*
 * Tests the standard-cost roll-up end to end: the host's "stdcalc" entry runs the check task and
 * then the roll-up task, and the tests read back the written entities. These are
 * cad_calcsimulationresult (summary, route and leaf rows by datatype), cad_matcostinfo,
 * cad_calcpurprices, cad_calprocessroutecost and the task statuses. The run helper edits the
 * example JSON before the host loads it: it drops Frame tube's price or merges param fields. The
 * nested class does the same for the BOM-service modes on the stored-BOM sample. Cases that
 * compare a split-batch run with a single pass collect sorted text rows from the first run, reset
 * the store, reload and run again. The mutex assertions confirm that each path gives back the
 * cost-type lock.
 */
package kd.macc.cad.algox.calc;

import static kd.macc.cad.algox.JobTestSupport.assertAmount;
import static kd.macc.cad.algox.JobTestSupport.assertTask;
import static kd.macc.cad.algox.JobTestSupport.loadBatchesOfOne;
import static kd.macc.cad.algox.JobTestSupport.read;
import static kd.macc.cad.algox.JobTestSupport.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.HostExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Standard-cost roll-up through the host's entry, on example/data/stdcalc.json: Bicycle (P-101) takes 2 Wheel
 * (S-102, self-made), 3/2 Frame tube (M-104, 8) and 2 h on resource RES-801 (15 per h); Wheel takes 36 Spoke
 * (M-103, 0.5) and 0.5 h on RES-801. So Wheel = 36 x 0.5 + 0.5 x 15 = 18 + 7.5 = 25.5 and Bicycle =
 * 2 x 25.5 + 1.5 x 8 + 2 x 15 = 93, of which material 2 x 18 + 12 = 48 and labour 2 x 7.5 + 30 = 45.
 * Roll-up task 1001, check task 1002.
 */
public class CalcTaskTest {

    /**
     * The example is re-read and parsed on every run, so edits made by one case never leak into
     * another.
     */
    private static final String EXAMPLE = "example/data/stdcalc.json";

    @BeforeEach
    public void resetStore() {
        // The store holds both input and written results, so it must be empty before each case for
        // the row counts and exact maps to hold.
        DataFileLoader.reset();
    }

    @Test
    public void rollsUpBomTreesThenPurchasedParts() {
        // run returns what the host returns; null means the run was not refused (a lock conflict
        // returns a message instead).
        assertNull(run(true, null));

        assertAmount("25.5", unitCost("S-102"));
        assertAmount("93", unitCost("P-101"));
        // Wheel's own route gives labour 0.5 h x 15 = 7.5, and its leaves give material 36 x 0.5 =
        // 18.
        assertCosts("{SUB-LAB=7.5, SUB-MAT=18}", resultBySubElement("S-102"));
        // Bicycle's labour is 2 Wheels x 7.5 + 2 h x 15 = 45, and its material is 2 x 18 + 1.5 x 8
        // = 48.
        assertCosts("{SUB-LAB=45, SUB-MAT=48}", resultBySubElement("P-101"));
        // The material cost rows hold both rolled-up parts per sub-element and purchased parts at
        // their price.
        assertCosts("{M-103/SUB-MAT=0.5, M-104/SUB-MAT=8, P-101/SUB-LAB=45, P-101/SUB-MAT=48, S-102/SUB-LAB=7.5, S-102/SUB-MAT=18}",
                rows("cad_matcostinfo", "material.number,entryentity.subelement.number", "entryentity.standardcost"));
        assertCosts("{M-103/SUB-MAT=0.5, M-104/SUB-MAT=8}",
                rows("cad_calcpurprices", "material.number,entryentity.subelement.number", "entryentity.price"));
        // The route costs are 2 h x 15 = 30 for Bicycle's route and 0.5 h x 15 = 7.5 for Wheel's.
        assertCosts("{RT-101/RES-801=30, RT-102/RES-801=7.5}", rows("cad_calprocessroutecost", "router.number,resource.number", "cost"));
        // Status 1 is the finished roll-up task, and status 3 is a check task whose items all
        // passed.
        assertTask(1001L, "1");
        assertTask(1002L, "3");
        // the task gives back the lock the host took
        assertNull(CalcMutexHelper.checkXMutex(CalcMutexHelper.STDCALC, new HashSet<>(Collections.singleton(10L))));
    }

    /** Frame tube without a price fails the blocking purchase-price check: nothing is rolled up. */
    @Test
    public void blockingCheckFailureStopsTheRollUp() {
        // false removes M-104's purchase price from the input, so the blocking purchase-price item
        // fails.
        run(false, null);

        assertTask(1001L, "2");
        assertTask(1002L, "2");
        // Neither results nor purchase prices are written, so the roll-up stopped before its first
        // write.
        assertEquals(0, count("cad_calcsimulationresult"));
        assertEquals(0, count("cad_calcpurprices"));
        // The level-2 execute log entry names the failed check item; queryOne assumes there is
        // exactly one such entry.
        assertEquals("合法性检查不通过，检查项：采购价格设置检查。", QueryServiceHelper.queryOne("cad_taskexecutelog",
                "description", new QFilter("level", "=", 2).toArray()).getString("description"));
    }

    /** Calculating the current level only, the failed part keeps Bicycle's tree out; Wheel's tree is rolled up. */
    @Test
    public void currentLevelLeavesOutTreesWithFailedParts() {
        // With only the current level calculated, the scope carries the entries for Bicycle and
        // Wheel. Bicycle contains the unpriced Frame tube, while Wheel does not.
        run(false, "{\"calcCurLevel\": true, \"scopetype\": 1, \"matEntryInfos\": [\"101@ @ @ @ @ @A@ @ \", \"102@ @ @ @ @ @A@ @ \"]}");

        // rows() keeps raw values, so this compares the level field as written: one result, for
        // Wheel at level 0.
        assertEquals("{S-102=0}", rows("cad_calcsimulationresult", "material.number", "level").toString());
        assertAmount("25.5", unitCost("S-102"));
        assertTask(1001L, "1");
        // The roll-up task succeeds on what it could calculate, while the check task still records
        // the blocking failure.
        assertTask(1002L, "2");
    }

    /** Current level with only a purchased part in scope: no tree, only that part's price is taken. */
    @Test
    public void scopeOfOnePurchasedPartTakesItsPriceOnly() {
        // Frame tube is priced here, but only the Spoke entry is in scope, so only M-103's price
        // row is written.
        run(true, "{\"calcCurLevel\": true, \"scopetype\": 1, \"matEntryInfos\": [\"103@ @ @ @ @ @B@ @ \"]}");

        assertEquals(0, count("cad_calcsimulationresult"));
        assertCosts("{M-103/SUB-MAT=0.5}", rows("cad_calcpurprices", "material.number,entryentity.subelement.number", "entryentity.price"));
        assertTask(1001L, "1");
    }

    /** Current level with no material in scope: the task ends failed and writes nothing. */
    @Test
    public void emptyScopeEndsTheTaskFailed() {
        run(true, "{\"calcCurLevel\": true, \"scopetype\": 1, \"matEntryInfos\": []}");

        // An empty list of material entries fails the roll-up task outright instead of finishing
        // with no rows.
        assertTask(1001L, "2");
        assertEquals(0, count("cad_calcsimulationresult"));
        assertEquals(0, count("cad_calcpurprices"));
    }

    /**
     * Wheel set up as a virtual part (calc property D) is not checked as a purchased part without a price; below
     * Bicycle it is rolled up from its material alone, its route not costed: Wheel 18, Bicycle 2 x 18 + 12 + 30 = 78.
     */
    @Test
    public void virtualPartPassesThePriceChecksAndTakesNoRoute() {
        JSONObject data = JSON.parseObject(read(EXAMPLE), Feature.OrderedField);
        // The second cad_bomsetting row is set to calc property D before the host loads the data.
        data.getJSONArray("cad_bomsetting").getJSONObject(1).put("matcalcprop", "D");
        HostExample.run("stdcalc", data.toJSONString());

        assertTask(1002L, "3");
        assertAmount("18", unitCost("S-102"));
        // Bicycle is 2 x 18 + 1.5 x 8 + 30 = 78, down from 93 because Wheel's 7.5 labour no longer
        // counts per Wheel.
        assertAmount("78", unitCost("P-101"));
    }

    /**
     * Split batches (background parameters batchCalcForAll 1, bomMaterialSize 1): with Scooter (P-105, 2 Wheels) as a
     * second top material there are two batches, each rolling up the shared Wheel; the rows are the single pass's.
     */
    @Test
    public void splitBatchesWriteTheSinglePassResults() {
        // Scooter's data is loaded first, and the host run then adds the example on top.
        DataFileLoader.load(resource("stdcalc-scooter.json"));
        run(true, null);
        List<String> single = results();
        // The reset also removes Scooter's data, so it is loaded again before the batch
        // parameters.
        DataFileLoader.reset();
        DataFileLoader.load(resource("stdcalc-scooter.json"));
        loadBatchesOfOne();
        assertNull(run(true, null));

        // results() strips trailing zeros and sorts, so only the content of the rows is compared,
        // not their order or scale.
        assertEquals(single, results());
        // one roll-up per batch
        assertEquals(2, QueryServiceHelper.query("cad_taskexecutelog", "description", new QFilter[0]).stream()
                .filter(log -> log.getString("description").startsWith("卷算结束")).count());
        assertAmount("93", unitCost("P-101"));
        // Scooter takes only 2 Wheels: 2 x 25.5 = 51.
        assertAmount("51", unitCost("P-105"));
        assertAmount("25.5", unitCost("S-102"));
        assertTask(1001L, "1");
        // The lock is given back once after the last batch, not left held by an earlier batch.
        assertNull(CalcMutexHelper.checkXMutex(CalcMutexHelper.STDCALC, new HashSet<>(Collections.singleton(10L))));
    }

    /** In two batches, Bicycle's stopped by the blocking check fails the task; the last batch closes the check task. */
    @Test
    public void blockingCheckFailureFailsTheBatchedTask() {
        DataFileLoader.load(resource("stdcalc-scooter.json"));
        loadBatchesOfOne();
        // Frame tube is unpriced, so Bicycle's batch is stopped while Scooter's can still roll up.
        run(false, null);

        assertTask(1001L, "2");
        assertTask(1002L, "2");
    }

    /**
     * The synchronous entry, called after the host takes the lock, writes what the task writes and gives the lock
     * back.
     */
    @Test
    public void doCheckCalculateWritesTheTaskResults() {
        // The host path is run first to collect the reference rows that the direct call must
        // reproduce.
        run(true, null);
        List<String> task = results();
        DataFileLoader.reset();
        String text = read(EXAMPLE);
        // The raw example is loaded without going through the host, because the service is called
        // directly below.
        DataFileLoader.load(text);
        // Locks are held per user, so the same user must take the lock and let the service give it
        // back.
        RequestContext.getOrCreate().setUserId("10001");
        Set<Long> costType = new HashSet<>(Collections.singleton(10L));
        // This takes the lock the way the host does before calling the service; null means it was
        // granted.
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.STDCALC, costType));
        new StandCostCalculateService().doCheckCalculate(
                JSON.parseObject(text).getJSONObject("param").toJavaObject(StandCostCalcParam.class));

        // Both result lists were built by results() after a full reset, so equal lists mean the
        // same rows, each written once.
        assertEquals(task, results());
        assertTask(1001L, "1");
        assertTask(1002L, "3");
        assertNull(CalcMutexHelper.checkXMutex(CalcMutexHelper.STDCALC, costType));
    }

    /**
     * The roll-up modes that ask the BOM services, on the stored BOMs of example/data/stdcalc-track.json: Cargo bike
     * K-501 (config CFG-550) takes Motor K-502 (80), 3/2 Chain K-503 (6), Frame K-504 and 0.5 h on R-571 (30 per h);
     * Frame takes 5/2 Tube K-505 (8) and 1.5 h on R-572 (20 per h). So Frame = 20 + 30 = 50 and the bike
     * 80 + 9 + 50 + 15 = 154. Roll-up task 5401, check task 5402.
     */
    @Nested
    public class OnStoredBoms {

        private static final String TRACK = "example/data/stdcalc-track.json";

        @Test
        public void trackModeRollsUpEachTrackNumber() {
            // The sample is run unchanged, so its param keeps trackCalc and the roll-up is done
            // per track number.
            HostExample.run("stdcalc", read(TRACK));

            Map<String, Object> costs = new TreeMap<>();
            // Only rows with a track number are kept (id > 0), and only summary rows (datatype 1).
            for (DynamicObject row : QueryServiceHelper.query("cad_trackstdcalcresult", "tracknumber.number tn,"
                    + "entryentity.entrykeycol node,entryentity.subentryentity.stdprice cost", new QFilter[]{
                    new QFilter("tracknumber", ">", 0L), new QFilter("entryentity.subentryentity.datatype", "=", "1")})) {
                costs.put(row.getString("tn") + "/" + row.getString("node"), row.getBigDecimal("cost"));
            }
            // Both track numbers give the same tree: the bike is 80 + 1.5 x 6 + 50 + 0.5 x 30 =
            // 154.
            assertCosts("{TN-561/501_0_0_0_561_550=154, TN-561/502=80, TN-561/503=6, TN-561/504=50, TN-561/505=8, "
                    + "TN-562/501_0_0_0_562_550=154, TN-562/502=80, TN-562/503=6, TN-562/504=50, TN-562/505=8}", costs);
            assertTask(5401L, "1");
            assertTask(5402L, "3");
        }

        @Test
        public void byRouteModeRollsUpTheStructureWithRouteCosts() {
            HostExample.run("stdcalc", byRoute().toJSONString());

            assertAmount("154", unitCost("K-501"));
            // Frame is 2.5 x 8 = 20 of tube plus 1.5 h x 20 = 30.
            assertAmount("50", unitCost("K-504"));
            // Route costs per resource: R-571 0.5 h x 30 = 15, R-572 1.5 h x 20 = 30.
            assertCosts("{R-571=15, R-572=30}", rows("cad_calprocessroutecost", "resource.number", "cost"));
            assertTask(5401L, "1");
            assertTask(5402L, "3");
        }

        /** The route rule sorts the pdm_route rows by their control strategy. */
        @Test
        public void bomAndRouteRulesRollUpTheStructureWithRouteCosts() {
            JSONObject data = sample("{\"startBomRuleCalc\": true, \"routeRuleSetting\": 589, \"startRouteRuleCalc\": true,"
                    + " \"matEntryInfos\": [\"501@0@0@0@0@@A@0@0\"]}");
            // The first stored BOM loses its configuredcode field for this case.
            data.getJSONArray("pdm_mftbom").getJSONObject(0).remove("configuredcode");
            HostExample.run("stdcalc", data.toJSONString());

            assertAmount("154", unitCost("K-501"));
            // The datatype 2 rows are the route costs inside each material's result: 15 on the
            // bike and 30 on Frame.
            assertCosts("{K-501/R-571=15, K-504/R-572=30}", rows("cad_calcsimulationresult", "material.number,"
                    + "entryentity.resource.number", "entryentity.stdprice", new QFilter("entryentity.datatype", "=", "2")));
            assertTask(5401L, "1");
            assertTask(5402L, "3");
        }

        /** The offcut row has no process sequence: blank text meets the code's ' ' as in the database. */
        @Test
        public void byRouteModeCompletesThroughABomWithAByProduct() {
            JSONObject data = byRoute();
            // The added material K-506 (mft info 516) is the by-product that the BOM entry below
            // refers to.
            data.getJSONArray("bd_material").add(JSON.parseObject("{\"id\": 506, \"number\": \"K-506\", \"masterid\": 506}"));
            data.getJSONArray("bd_materialmftinfo").add(JSON.parseObject("{\"id\": 516, \"masterid\": 506, \"createorg\": 500}"));
            data.put("pdm_bomtype", JSON.parseArray("[{\"id\": 583, \"ispercent\": false}]"));
            // The second stored BOM becomes a co-product BOM of type 583, with one entry of 0.5 of
            // material 516.
            data.getJSONArray("pdm_mftbom").getJSONObject(1).putAll(JSON.parseObject("{\"iscoproduct\": true, \"type\": 583,"
                    + " \"copentry\": [{\"copentrytype\": \"10720\", \"copentrymaterial\": 516, \"copentryqty\": 0.5,"
                    + " \"copentryvaliddate\": \"2026-01-01\", \"copentryinvaliddate\": \"2100-01-01\"}]}"));
            HostExample.run("stdcalc", data.toJSONString());

            // Frame drops from 50 to 16.64, and the bike drops by the same 33.36, from 154 to
            // 120.64.
            assertAmount("120.64", unitCost("K-501"));
            assertAmount("16.64", unitCost("K-504"));
            assertTask(5401L, "1");
        }

        private JSONObject byRoute() {
            // This selects the by-route mode with route rule 589, on the bike's entry carrying
            // config 550.
            return sample("{\"stdCalcByRoute\": true, \"routeRuleSetting\": 589, \"startRouteRuleCalc\": true,"
                    + " \"matEntryInfos\": [\"501@0@550@0@0@@A@0@0\"]}");
        }

        /** the sample without track numbers, param changed as given */
        private JSONObject sample(String paramChanges) {
            JSONObject data = JSON.parseObject(read(TRACK), Feature.OrderedField);
            // Removing trackCalc makes these cases roll up the structure instead of track numbers.
            data.getJSONObject("param").remove("trackCalc");
            data.getJSONObject("param").putAll(JSON.parseObject(paramChanges));
            return data;
        }
    }

    /** Runs the example, without the purchase price of Frame tube (M-104) unless priced, param changed when given. */
    private static Object run(boolean frameTubePriced, String paramChanges) {
        JSONObject data = JSON.parseObject(read(EXAMPLE), Feature.OrderedField);
        if (!frameTubePriced) {
            // Prices are matched on the material id 104, which is Frame tube in the example.
            data.getJSONArray("cad_purprices").removeIf(price -> ((JSONObject) price).getLongValue("material") == 104L);
        }
        if (paramChanges != null) {
            data.getJSONObject("param").putAll(JSON.parseObject(paramChanges));
        }
        // The host gets the edited JSON as text and loads it before running.
        return HostExample.run("stdcalc", data.toJSONString());
    }

    /** the summary row (datatype 1) of the material's roll-up result */
    private static BigDecimal unitCost(String material) {
        // queryOne takes the single summary row; a material without a result would make
        // getBigDecimal fail on a null row.
        return QueryServiceHelper.queryOne("cad_calcsimulationresult", "entryentity.price price",
                new QFilter[]{new QFilter("material.number", "=", material), new QFilter("entryentity.datatype", "=", "1")})
                .getBigDecimal("price");
    }

    /** own route (datatype 2) plus the expanded leaves (datatype 3) of the material's result, by sub-element */
    private static Map<String, BigDecimal> resultBySubElement(String material) {
        Map<String, BigDecimal> costs = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_calcsimulationresult",
                "entryentity.subelement.number sub,entryentity.stdprice stdprice", new QFilter[]{
                        new QFilter("material.number", "=", material), new QFilter("entryentity.datatype", "in", new String[]{"2", "3"})})) {
            // Route rows and leaf rows of the same sub-element are summed. For Bicycle's SUB-LAB
            // that is 30 from its route plus 15 from the Wheels.
            costs.merge(row.getString("sub"), row.getBigDecimal("stdprice"), BigDecimal::add);
        }
        return costs;
    }

    /** every roll-up result entry and material cost row, as text, sorted */
    private static List<String> results() {
        List<String> rows = new ArrayList<>();
        String[][] read = {{"cad_calcsimulationresult", "material.number,entryentity.datatype,entryentity.submaterial.number,"
                + "entryentity.resource.number,entryentity.subelement.number,entryentity.stdprice"},
                {"cad_matcostinfo", "material.number,entryentity.subelement.number,entryentity.standardcost"}};
        for (String[] entity : read) {
            for (DynamicObject row : QueryServiceHelper.query(entity[0], entity[1], new QFilter[0])) {
                StringBuilder text = new StringBuilder(entity[0]);
                for (String field : entity[1].split(",")) {
                    Object value = row.get(field);
                    // Stripping trailing zeros makes 7.50 and 7.5 print alike, so the text does
                    // not depend on stored scale.
                    text.append('/').append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
                rows.add(text.toString());
            }
        }
        // Sorting removes any dependence on query order between the two runs being compared.
        Collections.sort(rows);
        return rows;
    }

    /** the value field of the entity's rows that pass the filters, by their key fields joined with "/", sorted by key */
    private static Map<String, Object> rows(String entity, String keyFields, String valueField, QFilter... filters) {
        Map<String, Object> rows = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, keyFields + "," + valueField, filters)) {
            StringBuilder key = new StringBuilder();
            for (String field : keyFields.split(",")) {
                // The key fields are joined with "/", for example "RT-101/RES-801".
                key.append(key.length() == 0 ? "" : "/").append(row.getString(field));
            }
            // Values are kept raw here; assertCosts normalises BigDecimals when it prints them.
            rows.put(key.toString(), row.get(valueField));
        }
        return rows;
    }

    private static int count(String entity) {
        return QueryServiceHelper.query(entity, "id", new QFilter[0]).size();
    }

    private static void assertCosts(String expected, Map<String, ?> actual) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> e : actual.entrySet()) {
            // toPlainString after stripTrailingZeros keeps 30.00 as "30" instead of "3E+1".
            Object value = e.getValue() instanceof BigDecimal
                    ? ((BigDecimal) e.getValue()).stripTrailingZeros().toPlainString() : e.getValue();
            text.append(text.length() == 0 ? "" : ", ").append(e.getKey()).append('=').append(value);
        }
        // The braces and ", " separators match the layout of the expected strings.
        assertEquals(expected, "{" + text + "}");
    }
}
