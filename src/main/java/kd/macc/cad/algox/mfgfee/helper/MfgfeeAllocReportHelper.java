/*
 * Records the outcome of a manufacturing fee allocation run in report tables. initAllocReport
 * saves a cad_allocreport header with status "4" and returns its id. Each write method then adds
 * one entry row to t_cad_allocreportentry. Only when its DataSet has rows does it also add a
 * detail header in t_cad_allocreportdetail and detail lines in t_cad_alloreptdetailentry, all
 * keyed by that entry id. writeReport reads the entries' allocresult values to set the final
 * status and elapsed seconds, so entries written after it do not affect the status. Every method
 * parses the same JSON parameter string, using keys such as seq, checkitem, allocresult,
 * checkdetail, org, costaccount, period and starttime.
 */
package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 制造费用分摊报告
 */
public class MfgfeeAllocReportHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocReportHelper.class);


    /**
     * Reads the JSON parameters, takes a new global id and saves the header under it; the returned
     * id is the reportId the other methods write against. starttime is read as epoch milliseconds.
     */
    public static Long initAllocReport(String reportParamStr, String appnum, Long planschemeId) {
        DynamicObject allocReport = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        long costaccount = reportParamJs.getLong("costaccount");
        boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(reportParamJs.getLong("billOrgId"));

        long id = DB.genGlobalLongId();
        allocReport.set("id", id);
        allocReport.set("taskname", reportParamJs.getString("taskname"));
        allocReport.set("org", reportParamJs.getLong("billOrgId"));
        allocReport.set("costaccount", costaccount);
        // manuorg comes from the parameters only when multi-factory is enabled for billOrgId;
        // otherwise 0 is stored.
        if (enableMulFactory) {
            allocReport.set("manuorg", reportParamJs.getLong("manuorg"));
        } else {
            allocReport.set("manuorg", 0L);
        }
        allocReport.set("period", reportParamJs.getLong("period"));
        allocReport.set("currency", reportParamJs.getLong("currency"));
        allocReport.set("starttime", new Date(reportParamJs.getLong("starttime")));
        allocReport.set("status", "4");
        allocReport.set("reporttype", ResManager.loadKDString("分配报告", "MfgfeeAllocReportHelper_0", "macc-cad-algox"));
        allocReport.set("executor", reportParamJs.getLong("executor"));
        allocReport.set("appnum", appnum);
        allocReport.set("planscheme", planschemeId);

        // isplandata is optional, so it is copied only when the key is present and left at the
        // object's default otherwise.
        if (reportParamJs.has("isplandata")) {
            allocReport.set("isplandata", reportParamJs.getString("isplandata"));
        }

        SaveServiceHelper.save(new DynamicObject[]{allocReport});
        return id;
    }

    /**
     * Writes one check entry for cost centers whose expense items lack a standard. A passed
     * allocresult of "2" is kept with its checkdetail. Any other value is replaced: "1" with a
     * blank detail when withoutStandard is null or empty, or "2" with the given checkdetail when
     * it has rows. For example, allocresult "1" plus three rows gives "2".
     */
    public static void writeReportEntry(Long reportId, String reportParamStr, DataSet withoutStandard) {
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        boolean isEmpty = withoutStandard == null || withoutStandard.isEmpty();
        long entryId = MfgfeeAllocHelper.getId();
        // 单据编码+校验项目+校验结果+未通过的校验明细
        int reportSeq = reportParamJs.getInt("seq");
        String fcheckitem = reportParamJs.getString("checkitem");
        String fallocresult = reportParamJs.getString("allocresult");
        String fcheckdetail = reportParamJs.getString("checkdetail");
        String detailInfo = reportParamJs.getString("detailInfo");
        if (!"2".equals(fallocresult)) {
            fallocresult = isEmpty ? "1" : "2";
            fcheckdetail = isEmpty ? " " : fcheckdetail;
        }

        Object[] reportEntry = new Object[]{reportId, entryId, reportSeq, fcheckitem, fallocresult, fcheckdetail};
        DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportentry(fid,fentryid,fseq,fcheckitem,fallocresult,fcheckdetail) values(?,?,?,?,?,?)", reportEntry);
        // The entry row is written in every case; with no rows there is nothing to detail, so the
        // method stops before the detail header and lines.
        if (isEmpty) {
            return;
        }
        //----------------------------------  处理分配报告明细：成本中心对应的费用项目 未维护标准  ----------------------------------
        Object[] reportDetail = new Object[]{entryId, reportParamJs.getLong("org"), reportParamJs.getLong("costaccount"),
                reportParamJs.getLong("period"), 0L, 0L, new Date(reportParamJs.getLong("starttime")), fcheckitem};
        // The detail header stores 0 for manufacturing org and cost center; org, cost account,
        // period and starttime come from the parameters.
        DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportdetail(fid,forgid,fcostaccountid,fperiodid,fmanuorgid,fcostcenterid,fstarttime,fcheckitemdesc) values(?,?,?,?,?,?,?,?)", reportDetail);

        List<Object[]> detailEntrys = new ArrayList<>();
        int detailSeq = 0;
        // Grouping on these five columns collapses duplicate cost center and expense item pairs
        // into one line each, numbered 0, 1, 2 in iteration order.
        DataSet group = withoutStandard.groupBy(new String[]{"costcenter", "costcentername", "expenseitem", "expenseitemname", "expenseitemnumber"})
                .finish();
        for (Row row : group) {
            StringBuilder sb = new StringBuilder();
            //成本中心和费用项目
            String costcentername = row.getString("costcentername");
            // Rows without a cost center name get the generic expense item wording instead of the
            // quoted cost center name.
            if (!CadEmptyUtils.isEmpty(costcentername)) {
                sb.append('“').append(row.getString("costcentername")).append('”')
                        .append(ResManager.loadKDString("成本中心对应的费用项目", "MfgfeeAllocReportHelper_1", "macc-cad-algox"));
            } else {
                sb.append(ResManager.loadKDString("费用项目", "MfgfeeAllocReportHelper_6", "macc-cad-algox"));
            }
            sb.append('【').append(row.getString("expenseitemnumber")).append('/').append(row.getString("expenseitemname")).append('】').append(detailInfo);
            Object[] detailEntry = new Object[]{entryId, MfgfeeAllocHelper.getId(), detailSeq++,
                    row.getLong("costcenter"), sb.toString()};
            detailEntrys.add(detailEntry);
        }

        DB.executeBatch(DBRoute.of("cal"), "insert into t_cad_alloreptdetailentry(fid,fentryid,fseq,fsubcostcenternum,fcheckdetail) values (?,?,?,?,?)", detailEntrys);
    }

    //----------------------------------  处理分配报告明细：成本中心对应的分配标准、工序对应的分配标准: 未维护标准  ----------------------------------
    public static void writeInnerAllocReportEntry(Long reportId, String reportParamStr, DataSet withoutStandard) {
        // Single-use form: a fresh id set and seq map plus insert mode, so the entry id is always
        // new and any collected bill ids are discarded.
        writeInnerAllocReportEntry(reportId, reportParamStr, withoutStandard, new HashSet<>(4), new HashMap<>(4), false);
    }

    /**
     * 写入内部分配的报告分录；isUpdateReport 为真时更新已有的报告分录，否则新增
     *
     * @param reportId                  报告ID
     * @param reportParamStr            表单数据
     * @param withoutStandard           未维护数据
     * @param innerAllocBillIds         未维护标准的数据id
     * @param seqToEntryIdMap           Key:Seq  Value： entryId  记录用过的entryID
     * @param isUpdateReport            是否要更新报告
     */
    public static void writeInnerAllocReportEntry(Long reportId, String reportParamStr, DataSet withoutStandard, Set<Long> innerAllocBillIds, Map<Integer, Long> seqToEntryIdMap, boolean isUpdateReport) {
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        boolean isEmpty = withoutStandard == null || withoutStandard.isEmpty();
        // 单据编码 + 校验项目 + 校验结果 + 未维护的详情
        int reportSeq = reportParamJs.getInt("seq");
        long entryId = 0;
        // A seq already in the map from an earlier call reuses its entry id, so an update pass
        // adds lines to the same entry instead of starting a new one; otherwise a new id is drawn
        // and remembered.
        if (seqToEntryIdMap.containsKey(reportSeq)) {
            entryId = seqToEntryIdMap.get(reportSeq);
        } else {
            entryId = MfgfeeAllocHelper.getId();
        }
        seqToEntryIdMap.put(reportSeq, entryId);
        String fcheckitem = reportParamJs.getString("checkitem");
        String fallocresult = reportParamJs.getString("allocresult");
        String fcheckdetail = reportParamJs.getString("checkdetail");
        String detailInfo = reportParamJs.getString("detailInfo");
        boolean isProAlloc = reportParamJs.getBoolean("isproalloc");
        // Same result rule as writeReportEntry: a passed "2" is kept, otherwise the result follows
        // whether withoutStandard has rows.
        if (!"2".equals(fallocresult)) {
            fallocresult = isEmpty ? "1" : "2";
            fcheckdetail = isEmpty ? " " : fcheckdetail;
        }
        // Update mode rewrites only the result and detail of the row matching reportId and seq,
        // leaving its check item and entry id as first written; if no such row exists the update
        // changes nothing.
        if (isUpdateReport) {
            Object[] reportEntry = new Object[]{fallocresult, fcheckdetail, reportId, reportSeq};
            DB.execute(DBRoute.of("cal"), "update t_cad_allocreportentry set fallocresult = ?, fcheckdetail = ? where fid = ? and fseq = ?", reportEntry);
        } else {
            Object[] reportEntry = new Object[]{reportId, entryId, reportSeq, fcheckitem, fallocresult, fcheckdetail};
            DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportentry(fid,fentryid,fseq,fcheckitem,fallocresult,fcheckdetail) values(?,?,?,?,?,?)", reportEntry);
        }

        if (isEmpty) {
            return;
        }

        int detailSeq = 0;
        // In update mode, lines already written for this entry id mean its detail header exists;
        // numbering continues after them.
        if (isUpdateReport) {
            detailSeq = DB.queryDataSet("MfgfeeAllocReportHelper.detailSeq", DBRoute.of("cal"),
                    "select count(1) cnt from t_cad_alloreptdetailentry where fid = ?", new Object[]{entryId}).next().getInteger("cnt");
        }
        if (detailSeq == 0) {
            Object[] reportDetail = new Object[]{entryId, reportParamJs.getLong("org"), reportParamJs.getLong("costaccount"),
                    reportParamJs.getLong("period"), 0L, 0L, new Date(reportParamJs.getLong("starttime")), fcheckitem};
            DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportdetail(fid,forgid,fcostaccountid,fperiodid,fmanuorgid,fcostcenterid,fstarttime,fcheckitemdesc) values(?,?,?,?,?,?,?,?)", reportDetail);
        }

        List<Object[]> detailEntrys = new ArrayList<>();
        //计算内部分配的列
        DataSet group;
        if (isProAlloc) {
            // For process allocation, the distinct bill ids of rows lacking a standard are added
            // to the caller's innerAllocBillIds; this works on copies, leaving withoutStandard for
            // the groupBy below.
            DataSet withoutStandardInnerIdDs = withoutStandard.copy().select("id").distinct();
            // Process allocation groups by beneficiary cost center, process cost driver and cost
            // object number; otherwise by beneficiary cost center, its name and cost driver, so
            // each combination yields one line.
            group = withoutStandard.groupBy(new String[]{"benefcostcenter", "procostdrivername", "costobjectnumber"}).finish();
            withoutStandardInnerIdDs.copy().forEach(s -> innerAllocBillIds.add(s.getLong("id")));
        } else {
            group = withoutStandard.groupBy(new String[]{"benefcostcenter", "benefcostcentername", "costdrivername"}).finish();
        }
        for (Row row : group) {
            StringBuilder sb = new StringBuilder();
            //工序分配时为工序对应的分配标准，否则为成本中心对应的分配标准
            if (isProAlloc) {
                sb.append(ResManager.loadKDString("工序分配标准", "MfgfeeAllocReportHelper_5", "macc-cad-algox")).append('【')
                        .append(row.getString("procostdrivername")).append('】').append(ResManager.loadKDString("对应的成本核算对象", "MfgfeeAllocReportHelper_4", "macc-cad-algox"));
                sb.append('【').append(row.getString("costobjectnumber")).append('】').append(detailInfo);
            } else {
                sb.append('【').append(row.getString("benefcostcentername")).append('】')
                        .append(ResManager.loadKDString("成本中心对应的分配标准", "MfgfeeAllocReportHelper_2", "macc-cad-algox"));
                sb.append('【').append(row.getString("costdrivername")).append('】').append(detailInfo);
            }
            //成本中心和分配标准
            Object[] detailEntry = new Object[]{entryId, MfgfeeAllocHelper.getId(), detailSeq++,
                    row.getLong("benefcostcenter"), sb.toString()};
            detailEntrys.add(detailEntry);
        }
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cad_alloreptdetailentry(fid,fentryid,fseq,fsubcostcenternum,fcheckdetail) values (?,?,?,?,?)", detailEntrys);
    }

    /**
     * Sets the report's final status and duration. Elapsed time is whole seconds since starttime,
     * with 0 raised to 1; 400 ms gives 1 and 2,700 ms gives 2. A Failure result is stored and
     * returned as passed.
     */
    public static String writeReport(Long reportId, String reportParamStr, String result) {
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        long startTime = reportParamJs.getLong("starttime");
        long endTime = new Date().getTime();
        long useTime = (endTime - startTime) / 1000 == 0 ? 1 : (endTime - startTime) / 1000;
        if (AllocResultEnum.Failure.getResult().equals(result)) {
            // 失败的给登记状态和耗时
            DB.execute(DBRoute.of("cal"), "update t_cad_allocreport set fstatus = " + result + ",fusetime=" + useTime + " where fid = " + reportId);
            return result;
        }
        // 当前报告中有部分失败的
        DynamicObjectCollection reportEntrys = QueryServiceHelper.query("cad_allocreport", "entryentity.allocresult allocresult", new QFilter("id", "=", reportId).toArray());
        result = AllocResultEnum.ALLSUCCESS.getResult();
        // Starts from all-success and drops to part-success when any entry has allocresult "2";
        // entries with "1" keep all-success, and a report with no entries stays all-success.
        for (DynamicObject reportEntry : reportEntrys) {
            String allocresult = reportEntry.getString("allocresult");
            if ("2".equals(allocresult)) {
                result = AllocResultEnum.PartSUCCESS.getResult();
            }
        }
        DB.execute(DBRoute.of("cal"), "update t_cad_allocreport set fstatus = " + result + ",fusetime=" + useTime + " where fid = " + reportId);
        return result;
    }

    /**
     * Writes an entry for cost centers with multiple standards. Unlike the other writers, its
     * entry id comes from DB.genLongId on the entry table and detailInfo is not read.
     */
    public static void writeReportEntryForMulStand(Long reportId, String reportParamStr, DataSet mulStandOnCostCenter) {
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        boolean isEmpty = mulStandOnCostCenter == null || mulStandOnCostCenter.isEmpty();
        long entryId = DB.genLongId("t_cad_allocreportentry");
        // 单据编码+校验项目+校验结果+未通过的校验明细
        int reportSeq = reportParamJs.getInt("seq");
        long org = reportParamJs.getLong("org");
        String fcheckitem = reportParamJs.getString("checkitem");
        String fallocresult = reportParamJs.getString("allocresult");
        String fcheckdetail = reportParamJs.getString("checkdetail");
        if (!"2".equals(fallocresult)) {
            fallocresult = isEmpty ? "1" : "2";
            fcheckdetail = isEmpty ? " " : fcheckdetail;
        }

        Object[] reportEntry = new Object[]{reportId, entryId, reportSeq, fcheckitem, fallocresult, fcheckdetail};
        DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportentry(fid,fentryid,fseq,fcheckitem,fallocresult,fcheckdetail) values(?,?,?,?,?,?)", reportEntry);
        if (isEmpty) {
            return;
        }

        Object[] reportDetail = new Object[]{entryId, org, reportParamJs.getLong("costaccount"),
                reportParamJs.getLong("period"), 0L, 0L, new Date(reportParamJs.getLong("starttime")), fcheckitem};
        DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportdetail(fid,forgid,fcostaccountid,fperiodid,fmanuorgid,fcostcenterid,fstarttime,fcheckitemdesc) values(?,?,?,?,?,?,?,?)", reportDetail);

        List<Object[]> detailEntrys = new ArrayList<>();
        int detailSeq = 0;
        // Each input row becomes its own line without grouping, numbered from 0, showing the cost
        // center bill number, an arrow and the cost center group bill number.
        for (Row row : mulStandOnCostCenter) {
            StringBuilder sb = new StringBuilder();
            //成本中心单据和成本中心组单据编号
            sb.append(ResManager.loadKDString("单据编号：", "MfgfeeAllocReportHelper_3", "macc-cad-algox"))
                    .append(row.getString("costCenterBill"))
                    .append(" -> ")
                    .append(row.getString("costCenterGroupBill"));
            Object[] detailEntry = new Object[]{entryId, MfgfeeAllocHelper.getId(), detailSeq++,
                    row.getLong("costcenter"), sb.toString()};
            detailEntrys.add(detailEntry);
        }
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cad_alloreptdetailentry(fid,fentryid,fseq,fsubcostcenternum,fcheckdetail) values (?,?,?,?,?)", detailEntrys);
    }

    /**
     * Writes an entry listing the allocation path of each cost center and expense item pair. The
     * path column holds cost center ids joined by "@", and each id is shown by name followed by
     * the current beneficiary cost center.
     */
    public static void writeReportEntry_BasicALloc(Long reportId, String reportParamStr, DataSet withoutStandard) {
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        boolean isEmpty = withoutStandard == null || withoutStandard.isEmpty();
        long entryId = MfgfeeAllocHelper.getId();
        // 单据编码+校验项目+校验结果+未通过的校验明细
        int reportSeq = reportParamJs.getInt("seq");
        long org = reportParamJs.getLong("org");
        String fcheckitem = reportParamJs.getString("checkitem");
        String fallocresult = reportParamJs.getString("allocresult");
        String fcheckdetail = reportParamJs.getString("checkdetail");
        reportParamJs.getString("detailInfo");
        if (!"2".equals(fallocresult)) {
            fallocresult = isEmpty ? "1" : "2";
            fcheckdetail = isEmpty ? " " : fcheckdetail;
        }

        Object[] reportEntry = new Object[]{reportId, entryId, reportSeq, fcheckitem, fallocresult, fcheckdetail};
        DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportentry(fid,fentryid,fseq,fcheckitem,fallocresult,fcheckdetail) values(?,?,?,?,?,?)", reportEntry);
        if (isEmpty) {
            return;
        }
        //----------------------------------  处理分配报告明细：成本中心费用项目的分配路径  ----------------------------------

        Object[] reportDetail = new Object[]{entryId, org, reportParamJs.getLong("costaccount"),
                reportParamJs.getLong("period"), 0L, 0L, new Date(reportParamJs.getLong("starttime")), fcheckitem};
        DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportdetail(fid,forgid,fcostaccountid,fperiodid,fmanuorgid,fcostcenterid,fstarttime,fcheckitemdesc) values(?,?,?,?,?,?,?,?)", reportDetail);

        List<Object[]> detailEntrys = new ArrayList<>();

        //获取组织下所有成本中心的名称
        Map<Long, String> costCenterMap = new HashMap<>(128);
        QFilter costCenterQFilter = CostCenterHelper.getCostCenterFilter(org, null, null, null);
        // Names for the cost centers matched by CostCenterHelper's filter for org are loaded once
        // into a map, so path ids resolve without further queries.
        DynamicObjectCollection costCenterDO = QueryServiceHelper.query("bos_costcenter", "id,name", costCenterQFilter.toArray());
        for (DynamicObject costcenter : costCenterDO) {
            costCenterMap.put(costcenter.getLong("id"), costcenter.getString("name"));
        }


        int detailSeq = 0;
        DataSet group = withoutStandard.groupBy(new String[]{"costcenter", "costcentername", "expenseitemname", "expenseitemnumber", "path", "curbenefcostcenter"}).finish();
        for (Row row : group) {
            // Example: path "101@102" with curbenefcostcenter 103 gives 【name】【number/name】->name
            // of 101->name of 102->name of 103. Each segment must parse as a long, so an empty
            // path fails in parseLong, and an id missing from the map appends the text null.
            String[] paths = row.getString("path").split("@");
            StringBuilder sb = new StringBuilder();
            sb.append('【').append(row.getString("costcentername")).append('】');
            sb.append('【').append(row.getString("expenseitemnumber")).append('/').append(row.getString("expenseitemname")).append('】');
            for (String path : paths) {
                sb.append("->").append(costCenterMap.get(Long.parseLong(path) ));
            }
            sb.append("->").append(costCenterMap.get(row.getLong("curbenefcostcenter")));

            Object[] detailEntry = new Object[]{entryId, MfgfeeAllocHelper.getId(), detailSeq++,
                    row.getLong("costcenter"), sb.toString()};
            detailEntrys.add(detailEntry);
        }
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cad_alloreptdetailentry(fid,fentryid,fseq,fsubcostcenternum,fcheckdetail) values (?,?,?,?,?)", detailEntrys);
    }

    /**
     * Writes an entry for beneficiary cost centers whose expense items are listed, one line per
     * beneficiary cost center and expense item pair, with the beneficiary id stored in the line's
     * cost center column.
     */
    public static void writeReportEntry_BasicAllocTips(Long reportId, String reportParamStr, DataSet withoutStandard) {
        JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
        boolean isEmpty = withoutStandard == null || withoutStandard.isEmpty();
        long entryId = DB.genLongId("t_cad_allocreportentry");
        // 单据编码+校验项目+校验结果+未通过的校验明细
        int reportSeq = reportParamJs.getInt("seq");
        String fcheckitem = reportParamJs.getString("checkitem");
        String fallocresult = reportParamJs.getString("allocresult");
        String fcheckdetail = reportParamJs.getString("checkdetail");
        String detailInfo = reportParamJs.getString("detailInfo");
        if (!"2".equals(fallocresult)) {
            fallocresult = isEmpty ? "1" : "2";
            fcheckdetail = isEmpty ? " " : fcheckdetail;
        }

        Object[] reportEntry = new Object[]{reportId, entryId, reportSeq, fcheckitem, fallocresult, fcheckdetail};
        DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportentry(fid,fentryid,fseq,fcheckitem,fallocresult,fcheckdetail) values(?,?,?,?,?,?)", reportEntry);
        if (isEmpty) {
            return;
        }
        //----------------------------------  处理分配报告明细：受益成本中心对应的费用项目  ----------------------------------

        Object[] reportDetail = new Object[]{entryId, reportParamJs.getLong("org"), reportParamJs.getLong("costaccount"),
                reportParamJs.getLong("period"), 0L, 0L, new Date(reportParamJs.getLong("starttime")), fcheckitem};
        DB.execute(DBRoute.of("cal"), "insert into t_cad_allocreportdetail(fid,forgid,fcostaccountid,fperiodid,fmanuorgid,fcostcenterid,fstarttime,fcheckitemdesc) values(?,?,?,?,?,?,?,?)", reportDetail);

        List<Object[]> detailEntrys = new ArrayList<>();
        int detailSeq = 0;
        DataSet group = withoutStandard.groupBy(new String[]{"benefcostcenter", "expenseitem", "expenseitemname", "expenseitemnumber"}).finish();
        // Names come from cost centers whose accountorg equals org; an id not found there shows as
        // empty brackets rather than null.
        DynamicObjectCollection costCenterDOs = QueryServiceHelper.query("bos_costcenter", "id,name", new QFilter("accountorg", "=", reportParamJs.getLong("org")).toArray());
        Map<Long, String> costCenterAndName = new HashMap<>(256);
        for (DynamicObject costCenterDO : costCenterDOs) {
            costCenterAndName.put(costCenterDO.getLong("id"), costCenterDO.getString("name"));
        }
        for (Row row : group) {
            StringBuilder sb = new StringBuilder();
            String benefcostcenter = costCenterAndName.get(row.getLong("benefcostcenter"));
            //成本中心和费用项目
            sb.append('【').append(benefcostcenter == null ? "" : benefcostcenter).append('】')
                    .append(ResManager.loadKDString("成本中心对应的费用项目", "MfgfeeAllocReportHelper_1", "macc-cad-algox"));
            sb.append('【').append(row.getString("expenseitemnumber")).append('/').append(row.getString("expenseitemname")).append('】').append(detailInfo);
            Object[] detailEntry = new Object[]{entryId, MfgfeeAllocHelper.getId(), detailSeq++,
                    row.getLong("benefcostcenter"), sb.toString()};
            detailEntrys.add(detailEntry);
        }
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cad_alloreptdetailentry(fid,fentryid,fseq,fsubcostcenternum,fcheckdetail) values (?,?,?,?,?)", detailEntrys);
    }


}
