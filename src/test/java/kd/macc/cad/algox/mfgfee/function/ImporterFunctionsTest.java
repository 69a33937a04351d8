/*
 * Runs each allocation-bill import job through HostExample on its example file, optionally with a
 * plan entitytype merged into the param, then queries the bills it created. The checks cover how
 * fee rows group into bills (per cost center, per expense item, per comprehensive item), the
 * amounts on comprehensive and parallel entries, and the source-bill links. They also check the
 * referidentity flag on fee bills: in actual runs it turns "1" only for fee bills whose cost
 * center nets to zero, and plan runs never set it. The helpers read whole tables, relying on the
 * reset to leave only this run's rows.
 */
package kd.macc.cad.algox.mfgfee.function;

import static kd.macc.cad.algox.JobTestSupport.assertAmount;
import static kd.macc.cad.algox.JobTestSupport.read;
import static kd.macc.cad.algox.JobTestSupport.runWithParamMerged;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataFileLoader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The allocation-bill import jobs as the host runs them (HostExample's AlgoX job over the "input" fee
 * rows of example/data/&lt;job&gt;.json). In each fee-bill file the last cost center's rows net to zero.
 */
public class ImporterFunctionsTest {

    @BeforeEach
    public void resetStore() {
        DataFileLoader.reset();
    }

    /** Auxiliary-production bills: CC-REPAIR (301) wages 100 + 30, depreciation 50; CC-POWER (302) fee bills 503/504 net to zero. */
    @Test
    public void auxProdBillPerCostCenterAndZeroGroupOnlyMarksFeeBills() {
        // A null entity type leaves the file's param alone, so the actual table is written.
        run("auxprodimport", null);

        List<DynamicObject> bills = query("cad_auxprodalloc", "costcenter,allocmold,comentity.allocamount");
        // Only CC-REPAIR gets a bill, because CC-POWER's rows net to zero and that group saves
        // nothing.
        assertEquals(1, bills.size());
        assertEquals(301L, bills.get(0).getLong("costcenter"));
        assertEquals("B", bills.get(0).getString("allocmold"));
        // The comprehensive amount is the sum of all rows: 100 + 30 + 50 = 180.
        assertAmount("180", bills.get(0).getBigDecimal("comentity.allocamount"));
        Map<Long, BigDecimal> perItem = amounts("cad_auxprodalloc", "parallelentity.parexpenseitem",
                "parallelentity.parallocamount");
        assertEquals(2, perItem.size());
        // Parallel entries add up per expense item: wages 401 is 100 + 30 = 130, depreciation 402
        // is 50.
        assertAmount("130", perItem.get(401L));
        assertAmount("50", perItem.get(402L));
        // Each source bill appears with its type: fee bills 501 and 502 as "A", bill 601 as "B".
        Map<Long, String> sources = new HashMap<>();
        for (DynamicObject row : query("cad_auxprodalloc", "srcbillentry.srcbill,srcbillentry.type")) {
            sources.put(row.getLong("srcbillentry.srcbill"), row.getString("srcbillentry.type"));
        }
        assertEquals(Map.of(501L, "A", 502L, "A", 601L, "B"), sources);
        // Only the zero group's fee bills 503 and 504 are marked "1"; fee bills that went into the
        // saved bill stay "0".
        assertEquals(Map.of(501L, "0", 502L, "0", 503L, "1", 504L, "1"), referIdentity());
    }

    /** Auxiliary-production plan variant: the zero group is saved too, and no fee bill is marked. */
    @Test
    public void planAuxProdBillSavedAtZeroWithoutMarking() {
        // The plan entity type makes the job write cad_planauxprodalloc.
        run("auxprodimport", "cad_planauxprodalloc");

        Map<Long, BigDecimal> perCenter = amounts("cad_planauxprodalloc", "costcenter", "comentity.allocamount");
        assertEquals(2, perCenter.size());
        assertAmount("180", perCenter.get(301L));
        // In the plan variant, CC-POWER's zero group is saved as a bill with amount 0.
        assertAmount("0", perCenter.get(302L));
        assertTrue(query("cad_auxprodalloc", "id").isEmpty());
        // No fee bill is marked in a plan run, not even those of the zero group.
        assertTrue(referIdentity().values().stream().allMatch("0"::equals));
    }

    /**
     * In-cost-center bills: CC-ASSEMBLY (304) fee 100 + non-production 40 (wages) + auxiliary 60 (depreciation); CC-PAINT (305)
     * fee 50 on cost object 701 is allocated directly; CC-PACK (306) nets to zero.
     */
    @Test
    public void innerCostCenterBillPerCenterWithSourceTypes() {
        run("innerimport", null);

        // CC-ASSEMBLY totals 100 + 40 + 60 = 200 and CC-PAINT 50; CC-PACK nets to zero and gets no
        // bill.
        Map<Long, BigDecimal> perCenter = amounts("cad_mfgfeeallocco", "benefcostcenter", "amount");
        assertEquals(2, perCenter.size());
        assertAmount("200", perCenter.get(304L));
        assertAmount("50", perCenter.get(305L));
        // The key is source type and expense item, taken from CC-ASSEMBLY's rows only.
        Map<String, BigDecimal> summary = new HashMap<>();
        for (DynamicObject row : query("cad_mfgfeeallocco", "benefcostcenter,comexpentry.colsrctype,"
                + "comexpentry.srcexpenseitem,comexpentry.srcamt")) {
            if (row.getLong("benefcostcenter") == 304L) {
                summary.put(row.getString("comexpentry.colsrctype") + "@" + row.getLong("comexpentry.srcexpenseitem"),
                        row.getBigDecimal("comexpentry.srcamt"));
            }
        }
        // Wages 401 appears twice, as "A" 100 and "C" 40, because rows are kept apart by source
        // type as well as by item.
        assertEquals(3, summary.size());
        assertAmount("100", summary.get("A@401"));
        assertAmount("40", summary.get("C@401"));
        assertAmount("60", summary.get("D@402"));

        // CC-PAINT's bill is fetched on its own, with its first allocation entry.
        DynamicObject direct = QueryServiceHelper.queryOne("cad_mfgfeeallocco",
                "allocstatus,directalloc,entryentity.costobject,entryentity.allocamt",
                new QFilter[]{new QFilter("benefcostcenter", "=", 305L)});
        // A fee on a single cost object is allocated directly at import: status "1", directalloc
        // set, and the whole 50 on cost object 701.
        assertEquals("1", direct.getString("allocstatus"));
        assertTrue(direct.getBoolean("directalloc"));
        assertEquals(701L, direct.getLong("entryentity.costobject"));
        assertAmount("50", direct.getBigDecimal("entryentity.allocamt"));
        // The zero-netting CC-PACK bills 523 and 524 are the only ones marked.
        assertEquals(Map.of(521L, "0", 522L, "0", 523L, "1", 524L, "1"), referIdentity());
    }

    /** Non-production bills: CC-ADMIN (303) wages 80 + 40 make one bill; its depreciation bills 513/514 net to zero. */
    @Test
    public void nonProdBillPerCostCenterAndExpenseItem() {
        run("nonprodimport", null);

        List<DynamicObject> bills = query("cad_nonprodalloc", "costcenter,expenseitem,amount,cropcostaccount,grporg");
        assertEquals(1, bills.size());
        assertEquals(303L, bills.get(0).getLong("costcenter"));
        assertEquals(401L, bills.get(0).getLong("expenseitem"));
        // Wages 80 + 40 make one bill of 120, with one bill per cost center and expense item.
        assertAmount("120", bills.get(0).getBigDecimal("amount"));
        // eliminPrice without a group cost account: only the corporate cost account is kept
        assertEquals(110L, bills.get(0).getLong("cropcostaccount"));
        // No group organisation is set, so grporg reads 0.
        assertEquals(0L, bills.get(0).getLong("grporg"));
        // The ids are sorted so the check does not depend on query order; the zero-group bills 513
        // and 514 are not listed as sources.
        assertEquals(List.of(511L, 512L), query("cad_nonprodalloc", "srcbillentry.srcbill").stream()
                .map(b -> b.getLong("srcbillentry.srcbill")).sorted().toList());
        assertEquals(Map.of(511L, "0", 512L, "0", 513L, "1", 514L, "1"), referIdentity());
    }

    /** Non-production plan variant: the zero group saves nothing and marks nothing. */
    @Test
    public void planNonProdBillNeverMarksFeeBills() {
        run("nonprodimport", "cad_plannonprodalloc");

        Map<Long, BigDecimal> perItem = amounts("cad_plannonprodalloc", "expenseitem", "amount");
        // The plan run saves one bill of 120 for wages 401. Unlike the auxiliary plan run, the
        // zero group is not saved.
        assertEquals(1, perItem.size());
        assertAmount("120", perItem.get(401L));
        assertTrue(query("cad_nonprodalloc", "id").isEmpty());
        // Nothing goes to the actual table, and no fee bill is marked.
        assertTrue(referIdentity().values().stream().allMatch("0"::equals));
    }

    /**
     * Auxiliary results to basic-production bills: aux bill 901 sends repair (410) 300 = wages 200 + depreciation 100 and aux bill 902 sends power (411)
     * 80 = wages 80 to CC-ASSEMBLY (304): one basic-production bill per comprehensive item.
     */
    @Test
    public void basicAllocBillPerComprehensiveExpenseItem() {
        run("aux2basic", null);

        List<DynamicObject> bills = query("cad_basicalloc",
                "costcenter,expenseitem,amount,allocmold,srcbilltype,sourcetype,"
                        + "comentity.comexpenseitem,comentity.allocamount,srcbillentry.srcbill,srcbillentry.type");
        // One bill is made per comprehensive item, 410 and 411, and both go to CC-ASSEMBLY.
        assertEquals(2, bills.size());
        Map<Long, Long> sourceOf = new HashMap<>();
        Map<Long, BigDecimal> amountOf = new HashMap<>();
        for (DynamicObject bill : bills) {
            assertEquals(304L, bill.getLong("costcenter"));
            assertEquals("C", bill.getString("allocmold"));
            assertEquals("B", bill.getString("srcbilltype"));
            assertEquals("D", bill.getString("sourcetype"));
            assertEquals("C", bill.getString("srcbillentry.type"));
            // The header's expense item is the comprehensive item, and the comprehensive amount
            // equals the header amount.
            assertEquals(bill.getLong("expenseitem"), bill.getLong("comentity.comexpenseitem"));
            assertAmount(bill.getBigDecimal("amount").toPlainString(), bill.getBigDecimal("comentity.allocamount"));
            sourceOf.put(bill.getLong("expenseitem"), bill.getLong("srcbillentry.srcbill"));
            amountOf.put(bill.getLong("expenseitem"), bill.getBigDecimal("amount"));
        }
        // Each bill links back to the aux bill that sent its item: 410 to 901 and 411 to 902.
        assertEquals(Map.of(410L, 901L, 411L, 902L), sourceOf);
        assertAmount("300", amountOf.get(410L));
        assertAmount("80", amountOf.get(411L));

        // The key is comprehensive item > parallel item, so the same parallel item under two
        // comprehensive items stays apart.
        Map<String, BigDecimal> parallel = new HashMap<>();
        for (DynamicObject row : query("cad_basicalloc", "parallelentity.comparexpitem,parallelentity.parexpenseitem,"
                + "parallelentity.parallocamount")) {
            parallel.put(row.getLong("parallelentity.comparexpitem") + ">" + row.getLong("parallelentity.parexpenseitem"),
                    row.getBigDecimal("parallelentity.parallocamount"));
        }
        // Repair 410 splits into wages 200 and depreciation 100, which sum to the 300 header;
        // power 411 carries wages 80.
        assertEquals(3, parallel.size());
        assertAmount("200", parallel.get("410>401"));
        assertAmount("100", parallel.get("410>402"));
        assertAmount("80", parallel.get("411>401"));
    }

    /**
     * Auxiliary results to basic-production bills, a second aux bill 903 sends repair (410) with driver 902 = wages 30 + depreciation 20: the parallel
     * entries are kept per expense item and driver (wages 401 + driver 902 and depreciation 402 + driver 901 are
     * two entries, though their ids add up alike).
     */
    @Test
    public void basicAllocParallelEntryPerExpenseItemAndDriver() {
        JSONObject data = JSON.parseObject(read("example/data/aux2basic.json"), Feature.OrderedField);
        // Registers bill 903 in the param under the key and value shown, alongside the rows added
        // below.
        data.getJSONObject("param").put("903304", "410@902@10");
        JSONArray rows = data.getJSONObject("input").getJSONArray("rows");
        // The three rows for bill 903 are a comprehensive 410 of 50 and parallels of 30 and 20, so
        // the parallels add back to 50.
        for (Object[] added : new Object[][]{{"comprehensive", 410L, 50}, {"parallel", 401L, 30}, {"parallel", 402L, 20}}) {
            // Each new row starts from a copy of the first input row, so the fields not overridden
            // keep that row's values.
            JSONObject row = (JSONObject) rows.getJSONObject(0).clone();
            // Overrides the row's type, ids, item and amount, and puts every new row on driver
            // 902.
            row.putAll(Map.of("type", added[0], "id", 903L, "comsubentryid", 9031L, "expenseitem", added[1],
                    "amount", added[2], "costdriver", 902L));
            rows.add(row);
        }
        // The edited document is run directly instead of the file.
        HostExample.run("aux2basic", data.toJSONString());

        Map<String, BigDecimal> parallel = new HashMap<>();
        for (DynamicObject row : query("cad_basicalloc", "expenseitem,parallelentity.parexpenseitem,"
                + "parallelentity.parcostdriver,parallelentity.parallocamount")) {
            // Only repair 410 bills are read; bills 901 and 903 both send that item.
            if (row.getLong("expenseitem") == 410L) {
                parallel.put(row.getLong("parallelentity.parexpenseitem") + "@" + row.getLong("parallelentity.parcostdriver"),
                        row.getBigDecimal("parallelentity.parallocamount"));
            }
        }
        // Four entries come out, two per driver. 401@902 and 402@901 stay separate even though 401
        // + 902 = 1303 = 402 + 901, so a key built from an id sum would merge them.
        assertEquals(4, parallel.size());
        assertAmount("200", parallel.get("401@901"));
        assertAmount("100", parallel.get("402@901"));
        assertAmount("30", parallel.get("401@902"));
        assertAmount("20", parallel.get("402@902"));
    }

    /** Runs the job on its example file, with the param's entitytype replaced when given. */
    private static void run(String job, String entityType) {
        // A null entity type passes a null param, so the file's param runs unchanged. Otherwise
        // only entitytype is merged into it.
        runWithParamMerged(job, entityType == null ? null : "{\"entitytype\": \"" + entityType + "\"}");
    }

    private static List<DynamicObject> query(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[0]);
    }

    private static Map<Long, BigDecimal> amounts(String entity, String keyField, String amountField) {
        Map<Long, BigDecimal> result = new HashMap<>();
        // One value is kept per key, and a repeated key keeps its last row, so use this only where
        // each key occurs once.
        for (DynamicObject row : query(entity, keyField + "," + amountField)) {
            result.put(row.getLong(keyField), row.getBigDecimal(amountField));
        }
        return result;
    }

    private static Map<Long, String> referIdentity() {
        // Maps every fee bill id to its referidentity. Tests treat "1" as marked by a zero-netting
        // group and "0" as unmarked.
        Map<Long, String> result = new HashMap<>();
        for (DynamicObject row : query("cad_mfgfeebill", "id,referidentity")) {
            result.put(row.getLong("id"), row.getString("referidentity"));
        }
        return result;
    }
}
