/*
 * Checks two standard-cost jobs: the track-number roll-up and the purchase-price write-back. Each
 * test starts from an emptied store, runs HostExample on an example data file, sometimes after
 * loading extra rows or editing the param, and then reads the written entities back with
 * QueryServiceHelper. The nested classes hold their own example path and query helpers, and
 * matCost and paramOnly at the bottom are shared helpers.
 */
package kd.macc.cad.algox;

import static kd.macc.cad.algox.JobTestSupport.assertAmount;
import static kd.macc.cad.algox.JobTestSupport.assertTask;
import static kd.macc.cad.algox.JobTestSupport.read;
import static kd.macc.cad.algox.JobTestSupport.resource;
import static kd.macc.cad.algox.JobTestSupport.runWithParamMerged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The two roll-ups the host calls on StandCostCalculateService directly, through the host's entry.
 */
public class StandCostCalculateServiceTest {

    @BeforeEach
    public void resetStore() {
        // Clearing the store before every test keeps rows from an earlier run out of the counts,
        // which would otherwise exceed the expected 2.
        DataFileLoader.reset();
    }

    /**
     * Track-number roll-up on example/data/trackcalc.json: configured bike M-901 (config code CFG-950) for track
     * numbers TN-960 and TN-961. Its config BOM: 2 x wheel M-902 bought at 10, 3 x bolt M-903 bought at 4 and 1 x
     * frame M-904 made of 5 x M-903; so the frame costs 20 and the bike 20 + 12 + 20 = 52.
     */
    @Nested
    public class TrackCalc {

        private static final String EXAMPLE = "example/data/trackcalc.json";

        @Test
        public void rollsUpEachTrackNumberFromItsConfigBom() {
            HostExample.run("trackcalc", read(EXAMPLE));

            Map<String, String> keycolByTrackNumber = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_trackstdcalcresult",
                    "tracknumber.number tn,keycol,material.number mat,task", new QFilter[0])) {
                // Rows are keyed by track number, so the size check below proves exactly two
                // distinct track numbers were written, each for bike M-901 under task 5001.
                keycolByTrackNumber.put(row.getString("tn"), row.getString("keycol"));
                assertEquals("M-901", row.getString("mat"));
                assertEquals(5001L, row.getLong("task"));
            }
            // The two keys differ only in the track-number part, 960 against 961, so each track
            // number gets its own result although both share the same material and config BOM.
            assertEquals("901_0_0_0_960_950", keycolByTrackNumber.get("TN-960"));
            assertEquals("901_0_0_0_961_950", keycolByTrackNumber.get("TN-961"));
            assertEquals(2, keycolByTrackNumber.size());
            for (String keycol : keycolByTrackNumber.values()) {
                // Node costs are per unit: the node keyed by the track's own keycol is the bike,
                // node 904 the frame, and node 902 one wheel at 10, not the 20 its two wheels add
                // to the bike.
                assertAmount("52", trackCost(keycol, keycol));
                assertAmount("20", trackCost(keycol, "904"));
                assertAmount("10", trackCost(keycol, "902"));
                // The same 52 must reach cad_matcostinfo, one row per track keycol.
                assertAmount("52", matCost(keycol));
            }
            assertTask(5001L, "1");
        }

        /** A second run after a price change replaces the results of the first instead of adding to them. */
        @Test
        public void rerunReplacesEarlierResults() {
            String example = read(EXAMPLE);
            HostExample.run("trackcalc", example);
            DataFileLoader.load(resource("trackcalc-newprice.json"));
            // paramOnly drops the data rows and keeps context and param, so the second call works
            // on the store as the first run and the new prices left it.
            HostExample.run("trackcalc", paramOnly(example));

            // Two rows in each entity show the rerun replaced the first run's rows; adding to them
            // would leave four.
            assertEquals(2, QueryServiceHelper.query("cad_trackstdcalcresult", "id", new QFilter[0]).size());
            assertEquals(2, QueryServiceHelper.query("cad_matcostinfo", "id", new QFilter[0]).size());
            // 2 x 12 + 3 x 4 + 5 x 4
            assertAmount("56", trackCost("901_0_0_0_960_950", "901_0_0_0_960_950"));
            assertAmount("56", matCost("901_0_0_0_961_950"));
        }

        /** Without the config BOMs the host passes, nothing is started: no task record, no result. */
        @Test
        public void withoutConfigBomsReturnsAtOnce() {
            JSONObject data = JSON.parseObject(read(EXAMPLE), Feature.OrderedField);
            // Removing the config BOM list from param is the whole change; context and data rows
            // stay as in the example.
            data.getJSONObject("param").remove("manuOrgConfigBomInfoJsStrList");
            HostExample.run("trackcalc", data.toJSONString());

            // No task record proves the job returned before creating one, not just that it wrote
            // no result.
            assertTrue(QueryServiceHelper.query("cad_calctaskrecord", "id", new QFilter[0]).isEmpty());
            assertTrue(QueryServiceHelper.query("cad_trackstdcalcresult", "id", new QFilter[0]).isEmpty());
        }

        /** Frame M-904 welded on pdm_route RT-970 by resource R-971: its rate set, check item 1105 passes. */
        @Test
        public void productDataRouteWithItsRateSetPassesTheRateCheck() {
            runWithFrameRoute(true);

            assertEquals("0", rateCheck().getString("checkresult"));
        }

        /** The same route without R-971's rate: check item 1105 names the resource. */
        @Test
        public void productDataRouteWithoutRateIsReported() {
            runWithFrameRoute(false);

            assertEquals("1", rateCheck().getString("checkresult"));
            // The error text must name R-971 by number and name; the third argument shows the
            // actual text when the match fails.
            assertTrue(rateCheck().getString("errordesc").contains("“编码：R-971；名称：Welding cell”没有设置标准工时费率"),
                    rateCheck().getString("errordesc"));
        }

        /** Runs the example with the frame's config BOM node routed on RT-970 (test data trackcalc-route.json). */
        private void runWithFrameRoute(boolean withRate) {
            DataFileLoader.load(resource("trackcalc-route.json"));
            if (!withRate) {
                // Deleting cad_resourcerate row 975 after the route file is loaded leaves R-971
                // without a rate while the route and resource rows stay.
                DeleteServiceHelper.delete("cad_resourcerate", new QFilter("id", "=", 975L).toArray());
            }
            JSONObject data = JSON.parseObject(read(EXAMPLE), Feature.OrderedField);
            // Walks the param to the treeentryentity nodes under key "950" of the first element of
            // list "100" and gives only the frame node, material 904, routeId 970; other nodes are
            // left as they are.
            for (Object node : data.getJSONObject("param").getJSONObject("manuOrgConfigBomInfoJsStrList").getJSONArray("100")
                    .getJSONObject(0).getJSONObject("950").getJSONArray("treeentryentity")) {
                if (((JSONObject) node).getLongValue("entrymaterial_id") == 904L) {
                    ((JSONObject) node).put("routeId", 970L);
                }
            }
            HostExample.run("trackcalc", data.toJSONString());
        }

        /** the result of check item 1105 (resource rate) in check task 5002, with its details */
        private DynamicObject rateCheck() {
            QFilter filter = new QFilter("calctaskrecord", "=", 5002L).and("checkitem", "=", 1105L);
            return QueryServiceHelper.queryOne("cad_calccheckresult", "checkresult,entryentity.errordesc errordesc",
                    filter.toArray());
        }

        /** summary cost (data type 1) of the node keycol in the result of track keycol */
        private BigDecimal trackCost(String trackKeycol, String nodeKeycol) {
            QFilter filter = new QFilter("keycol", "=", trackKeycol);
            filter.and("entryentity.entrykeycol", "=", nodeKeycol);
            filter.and("entryentity.subentryentity.datatype", "=", "1");
            // Filtering on entry keycol and data type "1" within the track's keycol must leave
            // exactly one row, so a duplicated node or summary line fails the size check.
            List<DynamicObject> rows = QueryServiceHelper.query("cad_trackstdcalcresult",
                    "entryentity.subentryentity.stdprice stdprice", filter.toArray());
            assertEquals(1, rows.size());
            return rows.get(0).getBigDecimal("stdprice");
        }
    }

    /**
     * Purchased-part prices from price bills on example/data/purprices.json: bill PP-801 prices bolt M-701 at
     * 12 steel + 0.5 freight, bill PP-802 tube M-702 at 30 steel.
     */
    @Nested
    public class PurPrices {

        private static final String EXAMPLE = "example/data/purprices.json";

        @Test
        public void writesTheBillsPricesToResultsAndMaterialCost() {
            HostExample.run("purprices", read(EXAMPLE));

            Map<String, BigDecimal> prices = calcPurPrices();
            // Keys read material keycol/sub-element number/price bill id; three keys for two bills
            // show each bill line became its own result, bolt M-701 with a steel and a freight
            // line.
            assertEquals(3, prices.size());
            assertAmount("12", prices.get("701/SE-STEEL/801"));
            assertAmount("0.5", prices.get("701/SE-FREIGHT/801"));
            assertAmount("30", prices.get("702/SE-STEEL/802"));
            // Material cost info drops the bill id but keeps one line per material and sub-element
            // with the same amounts.
            Map<String, BigDecimal> costs = matCosts();
            assertEquals(3, costs.size());
            assertAmount("12", costs.get("701/SE-STEEL"));
            assertAmount("0.5", costs.get("701/SE-FREIGHT"));
            assertAmount("30", costs.get("702/SE-STEEL"));
            // Every written result carries the same fixed calc date, and every cost info row the
            // datasource manualoutsource.
            for (DynamicObject row : QueryServiceHelper.query("cad_calcpurprices", "calcdate", new QFilter[0])) {
                assertEquals("2026-12-01", new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("calcdate")));
            }
            for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo", "datasource", new QFilter[0])) {
                assertEquals("manualoutsource", row.getString("datasource"));
            }
        }

        /** A later batch price bill for M-701 replaces its earlier results; M-702 keeps its own. */
        @Test
        public void batchPriceBillReplacesEarlierResultsOfItsMaterial() {
            HostExample.run("purprices", read(EXAMPLE));
            // The second file is run whole, not merged; afterwards both of M-701's earlier lines,
            // steel and freight, are gone and one steel line from bill 851 at 13 stands, so
            // replacement goes by material rather than by sub-element, while bill 802's tube line
            // is untouched: 3 rows become 2.
            HostExample.run("purprices", resource("purprices-batmodify.json"));

            Map<String, BigDecimal> prices = calcPurPrices();
            assertEquals(2, prices.size());
            assertAmount("13", prices.get("701/SE-STEEL/851"));
            assertAmount("30", prices.get("702/SE-STEEL/802"));
            Map<String, BigDecimal> costs = matCosts();
            assertEquals(2, costs.size());
            assertAmount("13", costs.get("701/SE-STEEL"));
            assertAmount("30", costs.get("702/SE-STEEL"));
        }

        /**
         * Three bills for tube M-702 in one call: of the two in force on the calc date the one effective latest gives its
         * price, not the higher id, nor the bill effective only after the calc date.
         */
        @Test
        public void ofSeveralBillsForOneMaterialTheLatestInForceWins() {
            // Bills 803, 804 and 805 all price tube M-702 under cost type 200, at 31, 32 and 33 on
            // the same sub-element; 804 takes effect first, 803 later, and 805 only after the calc
            // date.
            DataFileLoader.load("{\"cad_purprices\": ["
                    + "{\"id\": 803, \"billstatus\": \"C\", \"costtype\": 200, \"currency\": 400, \"material\": 702, \"keycol\": \"702\","
                    + " \"effectdate\": \"2026-03-01\", \"entryentity\": [{\"element\": 301, \"subelement\": 311, \"price\": 31}]},"
                    + "{\"id\": 804, \"billstatus\": \"C\", \"costtype\": 200, \"currency\": 400, \"material\": 702, \"keycol\": \"702\","
                    + " \"effectdate\": \"2026-02-01\", \"entryentity\": [{\"element\": 301, \"subelement\": 311, \"price\": 32}]},"
                    + "{\"id\": 805, \"billstatus\": \"C\", \"costtype\": 200, \"currency\": 400, \"material\": 702, \"keycol\": \"702\","
                    + " \"effectdate\": \"2027-01-01\", \"entryentity\": [{\"element\": 301, \"subelement\": 311, \"price\": 33}]}]}");
            // Ids are given out of order, 804, 805, 803, and only ids is replaced in the example's
            // param; the winner 803 at 31 is neither the first id, the highest id nor the highest
            // price.
            runWithParamMerged("purprices", "{\"ids\": [804, 805, 803]}");

            Map<String, BigDecimal> prices = calcPurPrices();
            assertEquals(1, prices.size());
            assertAmount("31", prices.get("702/SE-STEEL/803"));
            Map<String, BigDecimal> costs = matCosts();
            assertEquals(1, costs.size());
            assertAmount("31", costs.get("702/SE-STEEL"));
        }

        @Test
        public void emptyIdsWriteNothing() {
            // An empty ids list replaces the example's own, so the job has no bill to price and
            // writes neither results nor cost info.
            runWithParamMerged("purprices", "{\"ids\": []}");

            assertTrue(calcPurPrices().isEmpty());
            assertTrue(matCosts().isEmpty());
        }

        /** material/subelement/price bill -> price */
        private Map<String, BigDecimal> calcPurPrices() {
            Map<String, BigDecimal> prices = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_calcpurprices",
                    "keycol,entryentity.subelement.number se,entryentity.price price,priceid,costtype", new QFilter[0])) {
                // Each row's cost type is asserted while building the map; a duplicated key would
                // overwrite silently, so callers compare the map size too.
                assertEquals(200L, row.getLong("costtype"));
                prices.put(row.getString("keycol") + "/" + row.getString("se") + "/" + row.getLong("priceid"),
                        row.getBigDecimal("price"));
            }
            return prices;
        }

        /** material/subelement -> standard cost */
        private Map<String, BigDecimal> matCosts() {
            Map<String, BigDecimal> costs = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_matcostinfo",
                    "keycol,entryentity.subelement.number se,entryentity.standardcost cost", new QFilter[0])) {
                // Keyed without the bill id, so two bills for one material and sub-element would
                // collapse into one entry.
                costs.put(row.getString("keycol") + "/" + row.getString("se"), row.getBigDecimal("cost"));
            }
            return costs;
        }
    }

    /** summary standard cost of the keycol in the material cost info */
    private static BigDecimal matCost(String keycol) {
        List<DynamicObject> rows = QueryServiceHelper.query("cad_matcostinfo", "entryentity.standardcost cost",
                new QFilter("keycol", "=", keycol).toArray());
        // Exactly one cost info row per keycol is required, which also shows a rerun did not leave
        // a second.
        assertEquals(1, rows.size());
        return rows.get(0).getBigDecimal("cost");
    }

    /** the data file with its rows left out: the same call on the store as it is */
    private static String paramOnly(String dataText) {
        JSONObject data = JSON.parseObject(dataText, Feature.OrderedField);
        // JSONObject(true) keeps context before param as in the file; any other top-level key is
        // dropped.
        JSONObject call = new JSONObject(true);
        call.put("context", data.get("context"));
        call.put("param", data.get("param"));
        return call.toJSONString();
    }
}
