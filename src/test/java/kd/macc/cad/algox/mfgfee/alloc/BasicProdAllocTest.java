/*
 * Runs the basic-production allocation example through the host, then reads back what the job
 * wrote to the store: entries per beneficiary cost center, the bill's allocstatus, and the
 * allocation report with its check items and details. Each test clears the store, may load one
 * case object from basicalloc-cases.json over the example data, runs, and queries the results. The
 * report queries use no filter, so they rely on the reset leaving exactly one report per test.
 * Across the tests the run returns "1" when every bill is allocated, "2" when some bills are
 * reported and others allocated, and "3" when nothing is written.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import static kd.macc.cad.algox.JobTestSupport.assertAmount;
import static kd.macc.cad.algox.JobTestSupport.read;
import static kd.macc.cad.algox.JobTestSupport.reportStatus;
import static kd.macc.cad.algox.JobTestSupport.resource;
import static kd.macc.cad.algox.JobTestSupport.runWithParam;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Basic-production allocation through the host's entry, on example/data/basicalloc.json: sender CC-BASIC
 * (501) passes bill BA-1001 (1000.00) to CC-A (502) and CC-B (503) by driver values 1 and 2. The cases in
 * basicalloc-cases.json add rows to that data.
 */
public class BasicProdAllocTest {

    @BeforeEach
    public void resetStore() {
        DataFileLoader.reset();
    }

    @Test
    public void splitsBillAmountByDriverValues() {
        // With no case and no param override, the example file's own param is used.
        assertEquals("1", run(null, null));

        Map<Long, DynamicObject> entries = entries("cad_basicalloc", 1001L);
        assertEquals(2, entries.size());
        // 1000.00 split by driver values 1:2 gives 1000 × 1/3 = 333.333… and 1000 × 2/3 =
        // 666.666…, stored as 333.33 and 666.67.
        assertAmount("333.33", entries.get(502L).getBigDecimal("entryamount"));
        assertAmount("666.67", entries.get(503L).getBigDecimal("entryamount"));
        // entryqty holds each beneficiary's driver value, not a share of the amount.
        assertAmount("1", entries.get(502L).getBigDecimal("entryqty"));
        assertAmount("2", entries.get(503L).getBigDecimal("entryqty"));
        // Summing the shares shows that rounding loses no cent: 333.33 + 666.67 = 1000.
        BigDecimal sum = entries.values().stream().map(e -> e.getBigDecimal("entryamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        assertAmount("1000", sum);
        assertEquals("1", allocStatus("cad_basicalloc", 1001L));

        // An empty filter is enough because the reset leaves this run's report as the only one;
        // task name "3" is the value this job writes.
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "taskname,status", new QFilter[0]);
        assertEquals("3", report.getString("taskname"));
        assertEquals("1", report.getString("status"));
        // Five check items are recorded, and all of them pass with result "1".
        assertEquals(5, reportResults().size());
        assertTrue(reportResults().values().stream().allMatch("1"::equals));
    }

    @Test
    public void noBillForTheIdsThrows() {
        // Id 9999 matches no bill, so the run throws instead of returning a status; the message is
        // compared verbatim.
        KDBizException e = assertThrows(KDBizException.class, () -> run(null, "{\"ids\": [9999], \"appNum\": \"sca\"}"));
        assertEquals("没有可分配的单据。", e.getMessage());
    }

    /** A sender that also belongs to a sender group stops the whole allocation. */
    @Test
    public void severalStandardsOnOneCostCenterFail() {
        // A failure stops the whole run: the run returns "3", the report status is "3", and the
        // check item itself gets "2".
        assertEquals("3", run("mulstand", null));

        assertEquals("3", reportStatus());
        assertEquals("2", reportResults().get("同一成本中心下维护了多个分配标准"));
        // The detail names both conflicting standards, STD-800 and STD-801, joined by an arrow.
        assertTrue(reportDetails().contains("单据编号：STD-800 -> STD-801"));
        assertTrue(entries("cad_basicalloc", 1001L).isEmpty());
        assertEquals("0", allocStatus("cad_basicalloc", 1001L));
    }

    /** A bill whose cost center has no standard is reported and left; the other bill is allocated. */
    @Test
    public void billWithoutStandardIsReportedOthersAllocated() {
        // Both ids are passed so that bill 1002 can fail its check while bill 1001 is allocated,
        // giving the mixed result "2".
        assertEquals("2", run("nostd", "{\"ids\": [1001, 1002], \"appNum\": \"sca\"}"));

        assertEquals("2", reportStatus());
        assertEquals("2", reportResults().get("成本中心没有符合的分配标准/分配标准值"));
        // The detail text is built from the cost center's name and the expense item's number and
        // name.
        assertTrue(reportDetails().contains("“Workshop A”成本中心对应的费用项目【EXP-600/Power】没有符合的分配标准/分配标准值"));
        assertEquals("1", allocStatus("cad_basicalloc", 1001L));
        assertEquals(2, entries("cad_basicalloc", 1001L).size());
        assertEquals("0", allocStatus("cad_basicalloc", 1002L));
        assertTrue(entries("cad_basicalloc", 1002L).isEmpty());
    }

    /** CC-A passes its share back to CC-BASIC: the path is reported and nothing is written. */
    @Test
    public void circularAllocationIsReported() {
        assertEquals("3", run("cycle", null));

        assertEquals("3", reportStatus());
        assertEquals("2", reportResults().get("基本生产存在循环分配"));
        // The detail spells the loop from the sender back to itself: Basic production, then
        // Workshop A, then Basic production again.
        assertTrue(reportDetails().contains(
                "【Basic production】【EXP-600/Power】->Basic production->Workshop A->Basic production"));
        assertTrue(entries("cad_basicalloc", 1001L).isEmpty());
        assertEquals("0", allocStatus("cad_basicalloc", 1001L));
    }

    /** Plan data: the plan bill is split by the plan driver values (1:3), the actual bill is not touched. */
    @Test
    public void planDataWritesPlanTables() {
        // planData with planschemeId 1100 sends the writes to cad_planbasicalloc instead of
        // cad_basicalloc.
        assertEquals("1", run("plan", "{\"ids\": [2001], \"appNum\": \"sca\", \"planData\": true, \"planschemeId\": 1100}"));

        Map<Long, DynamicObject> entries = entries("cad_planbasicalloc", 2001L);
        // Plan bill 2001 totals 900, and the plan values 1:3 give 900 × 1/4 = 225 and 900 × 3/4 =
        // 675, with no rounding.
        assertAmount("225.00", entries.get(502L).getBigDecimal("entryamount"));
        assertAmount("675.00", entries.get(503L).getBigDecimal("entryamount"));
        assertAmount("3", entries.get(503L).getBigDecimal("entryqty"));
        assertEquals("1", allocStatus("cad_planbasicalloc", 2001L));
        // The actual bill 1001 keeps allocstatus "0" because only plan ids were passed.
        assertEquals("0", allocStatus("cad_basicalloc", 1001L));
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "taskname,isplandata,planscheme,status",
                new QFilter[0]);
        // The plan report keeps its own task name and also records the plan flag and scheme 1100.
        assertEquals("7", report.getString("taskname"));
        assertTrue(report.getBoolean("isplandata"));
        assertEquals(1100L, report.getLong("planscheme"));
    }

    /** A complex driver whose formula nests complex drivers two deep allocates by the values of the driver at the bottom. */
    @Test
    public void nestedComplexDriversExpandFully() {
        // The standard's driver is swapped for 710, whose formula is expanded through the nested
        // drivers.
        assertEquals("1", runWithDriver("nested", 710L));

        Map<Long, DynamicObject> entries = entries("cad_basicalloc", 1001L);
        // A quantity of 4 for CC-B still gives 666.67, two thirds of 1000, so CC-A's expanded
        // value is 2.
        assertAmount("4", entries.get(503L).getBigDecimal("entryqty"));
        assertAmount("666.67", entries.get(503L).getBigDecimal("entryamount"));
    }

    /** A driver linked to a resource counts the hours of audited resource-use bills only. */
    @Test
    public void resourceDriverCountsAuditedBillsOnly() {
        assertEquals("1", runWithDriver("resourceuse", 720L));

        Map<Long, DynamicObject> entries = entries("cad_basicalloc", 1001L);
        // CC-A counts 1 hour, and CC-B's two-thirds share means it counts 2; hours on unaudited
        // bills are not counted.
        assertAmount("1", entries.get(502L).getBigDecimal("entryqty"));
        assertAmount("666.67", entries.get(503L).getBigDecimal("entryamount"));
    }

    /** Loads the named case's extra rows, then runs the example file (with param replaced when given). */
    private static Object run(String caseKey, String param) {
        // A null key runs the plain example. Otherwise that case's object is loaded over the
        // example data before the run.
        if (caseKey != null) {
            // OrderedField keeps the file's key order, so toJSONString hands the entities to the
            // loader in the order they are written.
            JSONObject cases = JSON.parseObject(resource("basicalloc-cases.json"), Feature.OrderedField);
            DataFileLoader.load(cases.getJSONObject(caseKey).toJSONString());
        }
        return runWithParam("basicalloc", param);
    }

    /** Loads the named case's extra rows, then runs the example file with the standard's driver replaced. */
    private static Object runWithDriver(String caseKey, long costDriverId) {
        // The example data is read and edited here because the driver has to change before the
        // run; the whole edited document is passed to HostExample.
        JSONObject data = JSON.parseObject(read("example/data/basicalloc.json"), Feature.OrderedField);
        // Only the first entry of the first standard is changed, and that standard serves every
        // bill in this example.
        data.getJSONArray("sca_mfgfeeallocstdnew").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .put("costdriver", costDriverId);
        JSONObject cases = JSON.parseObject(resource("basicalloc-cases.json"), Feature.OrderedField);
        // The case rows go into the freshly reset store; the edited example document follows
        // through HostExample.run.
        DataFileLoader.load(cases.getJSONObject(caseKey).toJSONString());
        return HostExample.run("basicalloc", data.toJSONString());
    }

    /** allocation entries of one bill, by beneficiary cost center */
    private static Map<Long, DynamicObject> entries(String entity, long billId) {
        Map<Long, DynamicObject> entries = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "entryentity.entrycostcenter entrycostcenter,"
                + "entryentity.entryqty entryqty,entryentity.entryamount entryamount", new QFilter("id", "=", billId).toArray())) {
            // Rows whose cost center reads 0 are skipped, so only real beneficiaries become keys
            // and an unallocated bill gives an empty map.
            if (row.getLong("entrycostcenter") != 0L) {
                // Keyed by cost center, so a second row for the same center replaces the first
                // one.
                entries.put(row.getLong("entrycostcenter"), row);
            }
        }
        return entries;
    }

    private static String allocStatus(String entity, long billId) {
        // Tests read "0" here for a bill that was not allocated and "1" for one that was.
        return QueryServiceHelper.queryOne(entity, "allocstatus", new QFilter("id", "=", billId).toArray())
                .getString("allocstatus");
    }

    /** check item -> result of the one report */
    private static Map<String, String> reportResults() {
        // Every report in the store is read. Each check item is one key, so a repeated item keeps
        // its last result.
        Map<String, String> results = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_allocreport",
                "entryentity.checkitem checkitem,entryentity.allocresult allocresult", new QFilter[0])) {
            results.put(row.getString("checkitem"), row.getString("allocresult"));
        }
        return results;
    }

    private static String reportDetails() {
        // All detail lines from every detail row are joined with newlines, so tests can look for
        // one line with contains.
        List<String> lines = QueryServiceHelper.query("cad_allocreportdetail", "entryentity.checkdetail checkdetail",
                new QFilter[0]).stream().map(r -> r.getString("checkdetail")).collect(Collectors.toList());
        return String.join("\n", lines);
    }
}
