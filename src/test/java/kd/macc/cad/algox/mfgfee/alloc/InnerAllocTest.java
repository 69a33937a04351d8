/*
 * Runs the in-cost-center allocation example through the host and checks what it writes to
 * cad_mfgfeeallocco: entries per cost object, and the bill header's status, driver quantity, rate
 * and allocor. Each test resets the store, may load the extra cases file, runs, then queries by
 * bill id or reads the single report without a filter. Unlike the other allocation jobs, an empty
 * id list returns "3" here instead of throwing, and writes no report.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import static kd.macc.cad.algox.JobTestSupport.assertAmount;
import static kd.macc.cad.algox.JobTestSupport.reportResult;
import static kd.macc.cad.algox.JobTestSupport.reportStatus;
import static kd.macc.cad.algox.JobTestSupport.resource;
import static kd.macc.cad.algox.JobTestSupport.runWithParam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Allocation within a cost center through the host's entry, on example/data/inneralloc.json: bill ALCO-901
 * (1000.00) of cost center CC-500 goes to cost objects CO-801 and CO-802 by the driver values 10 and 20 of the
 * standard's driver. inneralloc-cases.json adds bill ALCO-902 of a cost center without a standard.
 */
public class InnerAllocTest {

    @BeforeEach
    public void resetStore() {
        DataFileLoader.reset();
    }

    @Test
    public void splitsBillOverCostObjectsByDriverValues() {
        assertEquals("1", run(false, null));

        Map<Long, DynamicObject> entries = entries(901L);
        assertEquals(2, entries.size());
        // 1000 split by 10:20 gives 1000 × 10/30 = 333.33 and 1000 × 20/30 = 666.67, which sum
        // back to 1000.
        assertAmount("333.33", entries.get(801L).getBigDecimal("allocamt"));
        assertAmount("666.67", entries.get(802L).getBigDecimal("allocamt"));
        assertAmount("20", entries.get(802L).getBigDecimal("allocvalue"));
        // Each entry also carries its cost object's material, 702 for CO-802.
        assertEquals(702L, entries.get(802L).getLong("material"));
        assertAmount("1000", entries.get(801L).getBigDecimal("allocamt").add(entries.get(802L).getBigDecimal("allocamt")));
        DynamicObject bill = bill(901L);
        assertEquals("1", bill.getString("allocstatus"));
        // costdriverqty is the total of the driver values, 10 + 20 = 30, and actualrate is 1000 /
        // 30 = 33.333…, kept to eight decimals.
        assertAmount("30", bill.getBigDecimal("costdriverqty"));
        assertAmount("33.33333333", bill.getBigDecimal("actualrate"));
        assertEquals(1L, bill.getLong("allocor"));
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "taskname,status", new QFilter[0]);
        // Task name "4" is the value this job writes to its report.
        assertEquals("4", report.getString("taskname"));
        assertEquals("1", report.getString("status"));
    }

    @Test
    public void emptyIdListFailsWithoutReport() {
        // An empty list returns "3" with no report at all, and bill 901 stays unallocated.
        assertEquals("3", run(false, "{\"ids\": [], \"appNum\": \"sca\"}"));

        assertTrue(QueryServiceHelper.query("cad_allocreport", "id", new QFilter[0]).isEmpty());
        assertEquals("0", bill(901L).getString("allocstatus"));
    }

    /** The bill of the cost center without a standard is reported and left alone; the other one is allocated. */
    @Test
    public void costCenterWithoutStandardIsReported() {
        // Bill 902 fails its check while bill 901 is allocated, giving the mixed result "2".
        assertEquals("2", run(true, "{\"ids\": [901, 902], \"appNum\": \"sca\"}"));

        assertEquals("2", reportStatus());
        // In this job the check item text ends with a full stop.
        assertEquals("2", reportResult("成本中心没有符合的分配标准/分配标准值。"));
        DynamicObject detail = QueryServiceHelper.queryOne("cad_allocreportdetail", "entryentity.checkdetail checkdetail",
                new QFilter[0]);
        // The detail names the cost center, Painting, and its standard, Machine share, in
        // brackets.
        assertEquals("【Painting】成本中心对应的分配标准【Machine share】没有符合的分配标准/分配标准值",
                detail.getString("checkdetail"));
        assertEquals(2, entries(901L).size());
        assertTrue(entries(902L).isEmpty());
        assertEquals("0", bill(902L).getString("allocstatus"));
    }

    @Test
    public void noBillWithStandardFails() {
        // When the only bill passed has no standard, nothing is allocated and both the run and the
        // report end in "3".
        assertEquals("3", run(true, "{\"ids\": [902], \"appNum\": \"sca\"}"));

        assertEquals("3", reportStatus());
        assertEquals("2", reportResult("成本中心没有符合的分配标准/分配标准值。"));
        assertEquals("0", bill(902L).getString("allocstatus"));
    }

    /** With calc reports on, allocating the bill again replaces its calc report instead of adding a second one. */
    @Test
    public void rerunReplacesTheCalcReport() {
        // The same bill is allocated twice in one store with this cad_bgparam row present.
        // Afterwards exactly one cad_alloccalcreport row has id 901, so the second run replaced
        // the first report.
        DataFileLoader.load("{\"cad_bgparam\": [{\"id\": 9001, \"key\": \"disableAllocCalcReport\", \"value\": \"true\"}]}");
        assertEquals("1", run(false, null));
        assertEquals("1", run(false, null));

        assertEquals(1, QueryServiceHelper.query("cad_alloccalcreport", "id", new QFilter("id", "=", 901L).toArray()).size());
    }

    /** Loads the cases' extra rows when asked, then runs the example file (with param replaced when given). */
    private static Object run(boolean withCases, String param) {
        // The cases file is loaded whole over the example data.
        if (withCases) {
            DataFileLoader.load(resource("inneralloc-cases.json"));
        }
        return runWithParam("inneralloc", param);
    }

    /** allocation entries of one bill, by cost object */
    private static Map<Long, DynamicObject> entries(long billId) {
        Map<Long, DynamicObject> entries = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_mfgfeeallocco", "entryentity.costobject costobject,"
                + "entryentity.material material,entryentity.allocamt allocamt,entryentity.allocvalue allocvalue",
                new QFilter("id", "=", billId).toArray())) {
            // Rows with a zero cost object are skipped, so a bill without entries gives an empty
            // map.
            if (row.getLong("costobject") != 0L) {
                // Keyed by cost object, so a repeated cost object keeps only its last row.
                entries.put(row.getLong("costobject"), row);
            }
        }
        return entries;
    }

    private static DynamicObject bill(long billId) {
        return QueryServiceHelper.queryOne("cad_mfgfeeallocco", "allocstatus,costdriverqty,actualrate,allocor",
                new QFilter("id", "=", billId).toArray());
    }
}
