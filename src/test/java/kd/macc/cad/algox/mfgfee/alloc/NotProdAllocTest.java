/*
 * Runs the non-production allocation example through the host and checks the entries per
 * benefiting cost center, the bill's status and driver, and the single allocation report. The
 * param's entityType chooses the bill table, cad_nonprodalloc or cad_plannonprodalloc. The same
 * table is passed to the entries and bill helpers. Each test resets the store and may load
 * nonprodalloc-cases.json, which holds the sender without a standard and the plan bill.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import static kd.macc.cad.algox.JobTestSupport.assertAmount;
import static kd.macc.cad.algox.JobTestSupport.reportResult;
import static kd.macc.cad.algox.JobTestSupport.reportStatus;
import static kd.macc.cad.algox.JobTestSupport.resource;
import static kd.macc.cad.algox.JobTestSupport.runWithParam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Non-production allocation through the host's entry, on example/data/nonprodalloc.json: bill NPA-951 (100.00)
 * of sender CC-510 goes to CC-520 and CC-530 by the driver values 1 and 2. nonprodalloc-cases.json adds bill NPA-952
 * of a sender without a standard and plan bill PNPA-961 (200.00) with plan driver values 1 and 3.
 */
public class NotProdAllocTest {

    @BeforeEach
    public void resetStore() {
        DataFileLoader.reset();
    }

    @Test
    public void splitsBillOverBenefitingCostCentersByDriverRatio() {
        assertEquals("1", run(false, null));

        Map<Long, DynamicObject> entries = entries("cad_nonprodalloc", 951L);
        assertEquals(2, entries.size());
        // 100 split 1:2 gives 100 × 1/3 = 33.33 and 100 × 2/3 = 66.67, which sum back to 100.
        assertAmount("33.33", entries.get(520L).getBigDecimal("allocamt"));
        assertAmount("66.67", entries.get(530L).getBigDecimal("allocamt"));
        assertAmount("2", entries.get(530L).getBigDecimal("allocvalue"));
        assertAmount("100", entries.get(520L).getBigDecimal("allocamt").add(entries.get(530L).getBigDecimal("allocamt")));
        DynamicObject bill = bill("cad_nonprodalloc", 951L);
        assertEquals("1", bill.getString("allocstatus"));
        // The bill header records the driver the split used, 851.
        assertEquals(851L, bill.getLong("costdriver"));
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "taskname,status", new QFilter[0]);
        // Task name "1" is the value this job writes to its report.
        assertEquals("1", report.getString("taskname"));
        assertEquals("1", report.getString("status"));
    }

    @Test
    public void emptyIdListThrows() {
        // An empty id list throws here before any report is written, unlike the in-cost-center
        // job, which returns "3".
        KDBizException e = assertThrows(KDBizException.class,
                () -> run(false, "{\"entityType\": \"cad_nonprodalloc\", \"ids\": [], \"appNum\": \"sca\"}"));
        assertEquals("没有可分配的单据。", e.getMessage());
        assertTrue(QueryServiceHelper.query("cad_allocreport", "id", new QFilter[0]).isEmpty());
    }

    /** The bill of the sender without a standard is reported and left alone; the other one is allocated. */
    @Test
    public void senderWithoutStandardIsReported() {
        // Bill 952 is reported while bill 951 is allocated, giving the mixed result "2".
        assertEquals("2", run(true, "{\"entityType\": \"cad_nonprodalloc\", \"ids\": [951, 952], \"appNum\": \"sca\"}"));

        assertEquals("2", reportStatus());
        assertEquals("2", reportResult("成本中心没有符合的分配标准/分配标准值"));
        DynamicObject detail = QueryServiceHelper.queryOne("cad_allocreportdetail", "entryentity.checkdetail checkdetail",
                new QFilter[0]);
        // The detail quotes the cost center's name and brackets the expense item's number and
        // name.
        assertEquals("“Assembly”成本中心对应的费用项目【EXP-600/Office rent】没有符合的分配标准/分配标准值",
                detail.getString("checkdetail"));
        assertEquals(2, entries("cad_nonprodalloc", 951L).size());
        assertTrue(entries("cad_nonprodalloc", 952L).isEmpty());
        assertEquals("0", bill("cad_nonprodalloc", 952L).getString("allocstatus"));
    }

    @Test
    public void noBillWithStandardFails() {
        // With only bill 952 passed, no bill can be allocated, so the run fails with "3".
        assertEquals("3", run(true, "{\"entityType\": \"cad_nonprodalloc\", \"ids\": [952], \"appNum\": \"sca\"}"));

        assertEquals("3", reportStatus());
        assertEquals("0", bill("cad_nonprodalloc", 952L).getString("allocstatus"));
    }

    /** Plan data: the plan bill is split by the plan scheme's driver values (1:3); the actual bill is not touched. */
    @Test
    public void planDataWritesPlanEntries() {
        // Passing the plan entityType together with planData and scheme 1100 makes the job read
        // and write the plan table.
        assertEquals("1", run(true, "{\"entityType\": \"cad_plannonprodalloc\", \"ids\": [961], \"appNum\": \"sca\","
                + " \"planData\": true, \"planschemeId\": 1100}"));

        Map<Long, DynamicObject> entries = entries("cad_plannonprodalloc", 961L);
        // Plan bill 961 totals 200, and the plan values 1:3 give 200 × 1/4 = 50 and 200 × 3/4 =
        // 150.
        assertAmount("50", entries.get(520L).getBigDecimal("allocamt"));
        assertAmount("150", entries.get(530L).getBigDecimal("allocamt"));
        assertAmount("3", entries.get(530L).getBigDecimal("allocvalue"));
        assertEquals("1", bill("cad_plannonprodalloc", 961L).getString("allocstatus"));
        // Actual bill 951 is present in the store but was not passed, so it stays "0".
        assertEquals("0", bill("cad_nonprodalloc", 951L).getString("allocstatus"));
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "taskname,isplandata,planscheme,status",
                new QFilter[0]);
        // The plan report has its own task name and records the plan flag and scheme 1100.
        assertEquals("5", report.getString("taskname"));
        assertTrue(report.getBoolean("isplandata"));
        assertEquals(1100L, report.getLong("planscheme"));
        assertEquals("1", report.getString("status"));
    }

    /** Loads the cases' extra rows when asked, then runs the example file (with param replaced when given). */
    private static Object run(boolean withCases, String param) {
        if (withCases) {
            DataFileLoader.load(resource("nonprodalloc-cases.json"));
        }
        return runWithParam("nonprodalloc", param);
    }

    /** allocation entries of one bill, by benefiting cost center */
    private static Map<Long, DynamicObject> entries(String entity, long billId) {
        Map<Long, DynamicObject> entries = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "entryentity.benefcostcenter benefcostcenter,"
                + "entryentity.allocamt allocamt,entryentity.allocvalue allocvalue", new QFilter("id", "=", billId).toArray())) {
            // Rows with a zero benefiting cost center are skipped, so a bill without entries gives
            // an empty map; a repeated center keeps its last row.
            if (row.getLong("benefcostcenter") != 0L) {
                entries.put(row.getLong("benefcostcenter"), row);
            }
        }
        return entries;
    }

    private static DynamicObject bill(String entity, long billId) {
        // Reads the header of one bill from the given table; tests use allocstatus "0" for a bill
        // left unallocated.
        return QueryServiceHelper.queryOne(entity, "allocstatus,costdriver", new QFilter("id", "=", billId).toArray());
    }
}
