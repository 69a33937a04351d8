/*
 * Allocates basic-production manufacturing fees from allocation bills (actual or plan) to
 * benefiting cost centers and writes the resulting entry rows. The list-based entry method loads
 * the bills, splits them by accounting org for group cost accounts, and runs the per-org method
 * for each group. The per-org method merges bill-level, com and par rows into one dataset,
 * attaches allocation standards and their values, and splits each amount by value share.
 * allocRecurrence then carries amounts onward until each one rests on a center with no further
 * standard. The typed row builders turn the ordered result into parameter arrays held in instance
 * lists and id sets, which one transaction uses to delete old rows, insert new ones and mark the
 * bills allocated, while each check and failure goes to an allocation report created at the start.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.function.ProfitCenterFilterFunction;
import kd.macc.cad.algox.mfgfee.helper.CadDebugHelper;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocReportHelper;
import kd.macc.cad.algox.utils.CadDataSetXLogUtil;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.algox.utils.DataSetUtils;

import net.sf.json.JSONObject;

public class BasicProdAlloc {

	private static final Log logger = LogFactory.getLog(AssitProdAlloc.class);
	/**
	 * Scale used to round allocated amounts. The list-based doBasicAlloc replaces it with the
	 * first bill's currency precision, so calling the per-org overload directly keeps 10.
	 */
	private int amtprecision = 10;
	/**
	 * Run start time and executing user. Both are set in the per-org doBasicAlloc before
	 * buildReportParamStr reads them.
	 */
	private Date startDate;
	private Long allocUser;
	/**
	 * Marks the bills listed in idSet as allocated. The two placeholders take the user id and the
	 * time, and %s takes the id list built by setToSql.
	 */
	private static final String update_basic_bill_sql = "update t_cad_basicalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in %s";
	private static final String update_plbasic_bill_sql = "update t_cad_planbasicalloc set fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid in %s";

	/**
	 * This column order fixes the element order of each array that dealTypeAList adds to
	 * billentrys: bill id, seq, new entry id, benefiting center, expense item, cost driver, unit,
	 * quantity (the standard value) and amount.
	 */
	private static final String insert_basic_entry_sql = "insert into t_cad_basicallocentry(fid,fseq,"
			+ "fentryid,fentrycostcenterid,fentryexpenseitemid,fentrycostdriverid,fentrybaseunitid,fentryqty,fentryamount) "
			+ "values(?,?,?,?,?,?,?,?,?)";
	private static final String insert_plbasic_entry_sql = "insert into t_cad_plbasicallocentry(fid,"
			+ "fseq,fentryid,fentrycostcenterid,fentryexpenseitemid,fentrycostdriverid,fentrybaseunitid,fentryqty,fentryamount) "
			+ "values(?,?,?,?,?,?,?,?,?)";

	/**
	 * Sub-rows under a com entry. dealTypeBList builds arrays in this order, keyed by the com
	 * entry id rather than the bill id.
	 */
	private static final String insert_basic_comsubentry_sql = "insert into t_cad_basicpcomsubentry("
			+ "fentryid,fseq,fdetailid,fsubcostcenterid,"
			+ "fcomsubexpenseitemid,fcomsubcostdriverid,fsubbaseunitid,fsubqty,fsubamt) "
			+ "values(?,?,?,?,?,?,?,?,?)";
	private static final String insert_plbasic_comsubentry_sql = "insert into t_cad_plbasicpcomsubentry("
			+ "fentryid,fseq,fdetailid,fsubcostcenterid,fcomsubexpenseitemid,"
			+ "fcomsubcostdriverid,fsubbaseunitid,fsubqty,fsubamt) "
			+ "values(?,?,?,?,?,?,?,?,?)";

	/**
	 * Parameter order is quantity, allocated sum, then entry id. This matches the three-element
	 * arrays that the last row of each com entry adds to comentrys.
	 */
	private static final String update_basic_comentry_sql = "update t_cad_basicpcomentry set "
			+ "fcostdriverqty=?,fallocsum=? " + "where fentryid=?";
	private static final String update_plbasic_comentry_sql = "update t_cad_plbasicpcomentry set "
			+ "fcostdriverqty=?,fallocsum=? " + "where fentryid=?";

	/**
	 * For this table dealTypeCList fills the expense item column from the par entry's own expense
	 * item, looked up in parEntryIdAndParExpen, not from the row's compared expense item.
	 */
	private static final String insert_basic_parsubentry_sql = "insert into t_cad_basicpparsubentry(fentryid,"
			+ "fseq,fdetailid,fparsubcostcenterid,fparsubexpenseitemid,fparsubcostdriverid,fparsubbaseunitid,"
			+ "fparsubqty,fparsubamt) values(?,?,?,?,?,?,?,?,?)";
	private static final String insert_plbasic_parsubentry_sql = "insert into t_cad_plbasicpparsubentry(fentryid,"
			+ "fseq,fdetailid,fparsubcostcenterid,fparsubexpenseitemid,fparsubcostdriverid,fparsubbaseunitid,"
			+ "fparsubqty,fparsubamt) values(?,?,?,?,?,?,?,?,?)";

	private static final String update_basic_parentry_sql = "update t_cad_basicpparentry set "
			+ "fparcostdriverqty=?,fparallocsum=? " + "where fentryid=?";
	private static final String update_plbasic_parentry_sql = "update t_cad_plbasicpparentry set "
			+ "fparcostdriverqty=?,fparallocsum=? " + "where fentryid=?";

	/**
	 * Batch parameter lists filled by the deal methods and executed in the write transaction. They
	 * are instance state shared by every doBasicAlloc call on this instance.
	 */
	private List<Object[]> billentrys = new ArrayList<Object[]>(10);
	private List<Object[]> comsubentrys = new ArrayList<Object[]>(10);
	private List<Object[]> comentrys = new ArrayList<Object[]>(10);
	private List<Object[]> parsubentrys = new ArrayList<Object[]>(10);
	private List<Object[]> parentrys = new ArrayList<Object[]>(10);
	/**
	 * Maps each par entry id to its par expense item. It is captured from the par query before
	 * that column is dropped, because the merged dataset keeps only the compared expense item.
	 */
	private Map<Long, Long> parEntryIdAndParExpen = new HashMap<Long, Long>(256);
	/**
	 * Bill ids touched by any deal method. The set is used both to delete old bill entries and to
	 * flag the bills as allocated.
	 */
	private Set<Long> idSet = new HashSet<>(128);
	/**
	 * com 分录行的id集合
	 */
	private Set<Long> comEntryIdSet = new HashSet<>(128);
	/**
	 * 并联分录行的id集合
	 */
	private Set<Long> parEntryIdSet = new HashSet<>(128);

	/*
	 * ids 所有传进来的单据id appNum 应用编号
	 */
	public String doBasicAlloc(List<Long> ids, String appNum, boolean planData, Long planschemeId) {
		// 初始化
		String entityType;
		// Plan data reads the plan allocation entity, and the same flag selects every table name
		// in the write step.
		if (planData) {
			entityType = "cad_planbasicalloc";
		} else {
			entityType = "cad_basicalloc";
		}
		String result = "";
		QFilter idfilter = new QFilter("id", "in", ids);
		// Loaded only for org, cost account, period and currency precision, all taken from the
		// first bill, so the ids are expected to share them.
		DynamicObjectCollection bills = QueryServiceHelper.query(entityType,
				"id,org,costaccount,period,costcenter,currency.amtprecision amtprecision", idfilter.toArray());
		// When no bill is found for the ids, the run stops with a business exception before any
		// report is created.
		if (CadEmptyUtils.isEmpty(bills)) {
			throw new KDBizException(ResManager.loadKDString("没有可分配的单据。", "BasicProdAlloc_19", "macc-cad-algox"));
		}
		long orgId = bills.get(0).getLong("org");
		long costAccountId = bills.get(0).getLong("costaccount");
		long periodId = bills.get(0).getLong("period");
		amtprecision = bills.get(0).getInt("amtprecision");
		Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);
		// Actual data under a group cost account is allocated once per accounting org of the
		// bills' cost centers. Plan data and all other accounts run every id together under the
		// first bill's org.
		if(groupCostaccountType.t1 && GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(groupCostaccountType.t2) && !planData) {
			List<Long> costCenterList = bills.stream().map(x -> x.getLong("costcenter")).collect(Collectors.toList());
			DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id,accountorg", new QFilter[] {new QFilter("id", "in", costCenterList)});
			Set<Long> accountorg = new HashSet<>();
			Map<Long, Long> costCenterOrgMapperMap;
			if(!CadEmptyUtils.isEmpty(costCenters)) {
				accountorg = costCenters.stream().map(x -> x.getLong("accountorg")).collect(Collectors.toSet());
				// Cost center id mapped to its accounting org, used to assign each bill to its org
				// group.
				costCenterOrgMapperMap = costCenters.stream().collect(Collectors.toMap(x -> x.getLong("id"), x-> x.getLong("accountorg")));
			}else {
				costCenterOrgMapperMap = new HashMap<>();
			}
			// A bill whose cost center has no row in costCenters matches no org, so it is not
			// allocated in this branch.
			for(Long org : accountorg ) {
				List<Long> idList = bills.stream().filter(x -> org.equals(costCenterOrgMapperMap.get(x.getLong("costcenter")))).map(x -> x.getLong("id")).collect(Collectors.toList());
				String orgResult = doBasicAlloc(entityType, idList, appNum, planData, planschemeId, org, periodId, costAccountId, groupCostaccountType);
				// Once result holds the failure code it is never overwritten, so one failing org
				// makes the combined result a failure. Otherwise the last org's result is
				// returned, and with no org at all the empty string is returned.
				if (!AllocResultEnum.Failure.getResult().equals(result)) {
					result = orgResult;
				}
			}
		}else {
			result = doBasicAlloc(entityType, ids, appNum, planData, planschemeId, orgId, periodId, costAccountId, groupCostaccountType);
		}

		return result;
	}

	/**
	 * Runs one allocation for the given bills and org. The calculation phase only fills instance
	 * lists, and the stored entries are replaced only if it succeeds. Returns the report's result
	 * string; calculation failures return the failure code without touching the entry tables.
	 */
	public String doBasicAlloc(String entityType, List<Long> ids, String appNum, boolean planData, Long planschemeId,
							   Long orgId, Long periodId, Long costAccountId, Tuple2<Boolean, String> groupCostaccountType) {
		String algoKey = "kd.macc.cad.algox.mfgfee.alloc.AssitProdAlloc doBasicAlloc()";
		// A debug keyword of the form name=value selects which rows the dataset logger records. A
		// keyword without '=' throws at ss[1] and is only logged, which leaves the column name set
		// and the value empty.
		String debugString = CadDebugHelper.getDebugKeyword(entityType);
		String debugColName = "";
		String debugColVal = "";
		try {
			if (StringUtils.isNotEmpty(debugString)) {
				String[] ss = debugString.split("=");
				debugColName = ss[0];
				debugColVal = ss[1];
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		long start = System.currentTimeMillis();
		boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);
		// startDate and allocUser must be set before buildReportParamStr runs, because it reads
		// both.
		allocUser = Long.parseLong(RequestContext.get().getUserId());
		startDate = new Date();
		int reportSeq = 0;
		// The report org is the org passed in for group cost accounts and the bill's own org
		// otherwise.
		String reportParamStr = buildReportParamStr(ids, entityType, orgId,
				(groupCostaccountType.t1 && GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(groupCostaccountType.t2)));
		JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
		// Every check below writes an entry to this report through reportParamJs. The same object
		// is reused, so a key set for one entry, such as detailInfo, stays on it for later entries
		// unless it is replaced.
		Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr, appNum, planschemeId);
		DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);

		QFilter idfilter = new QFilter("id", "in", ids);
		// 组装生产分配单
		try {
			List<QFilter> basicBillFilters = new ArrayList<>();
			basicBillFilters.add(idfilter);
			// Type A bills allocate the header amount itself. They carry no entry id, so their
			// rows are later grouped by bill id.
			basicBillFilters.add(new QFilter("srcbilltype", "=", "A"));
			// bill 单据
			DataSet basicProdBill = QueryServiceHelper.queryDataSet(algoKey, entityType,
					"id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,amount,expenseitem,expenseitem.name expenseitemname,expenseitem.number expenseitemnumber,costdriver,costdriver.name costdrivername,profitcenter",
					basicBillFilters.toArray(new QFilter[0]), null);
			// Null entryid and baseunit columns give the header rows the same schema as the com
			// and par rows, so the three sets can be unioned.
			basicProdBill = basicProdBill.addNullField("entryid").addNullField("baseunit").select(
					"id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,amount allocamount,baseunit,'bill' as type,profitcenter");
			basicBillFilters.clear();
			basicBillFilters.add(idfilter);
			// Type B bills carry their amounts in com and par entries, and both queries below
			// reuse this filter.
			basicBillFilters.add(new QFilter("srcbilltype", "=", "B"));
			// com 单据
			DataSet basicProdBillSrcAssitCom = QueryServiceHelper.queryDataSet(algoKey, entityType,
					"id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,comentity.id entryid,comentity.comexpenseitem as expenseitem,"
							+ "comentity.comexpenseitem.name as expenseitemname,expenseitem.number expenseitemnumber,comentity.comcostdriver costdriver,comentity.comcostdriver.name costdrivername,comentity.allocamount allocamount,"
							+ "comentity.baseunit baseunit,profitcenter",
					basicBillFilters.toArray(new QFilter[0]), null);
			basicProdBillSrcAssitCom = basicProdBillSrcAssitCom.select(
					"id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,allocamount,baseunit,'com' as type,profitcenter");
			// par 单据
			DataSet basicProdBillSrcAssitPar = QueryServiceHelper.queryDataSet(algoKey, entityType,
					"id,manuorg,costcenter,costcenter.name as costcentername,srcbilltype,parallelentity.id "
							+ "entryid,parallelentity.comparexpitem as expenseitem,parallelentity.parexpenseitem as parexpenseitem,parallelentity.comparexpitem.name as expenseitemname,"
							+ "parallelentity.comparexpitem.number as expenseitemnumber,parallelentity.parallocamount allocamount,parallelentity.parbaseunit baseunit,profitcenter",
					basicBillFilters.toArray(new QFilter[0]), null);
			// Iterates a copy, leaving the original for the select that follows.
			for (Row row : basicProdBillSrcAssitPar.copy()) {
				parEntryIdAndParExpen.put(row.getLong("entryid"), row.getLong("parexpenseitem"));
			}
			basicProdBillSrcAssitPar = basicProdBillSrcAssitPar.select(
					"id,manuorg,costcenter,costcentername,srcbilltype,entryid,expenseitem,expenseitemname,expenseitemnumber,allocamount,baseunit,'par' as type,profitcenter");
			// 并成一个集合
			DataSet basicProdBillSrcAssit = basicProdBill.union(basicProdBillSrcAssitCom, basicProdBillSrcAssitPar);
			CadDataSetXLogUtil.logDataSet(basicProdBillSrcAssit, debugColName, debugColVal,
					ResManager.loadKDString("基本生产分配单", "BasicProdAlloc_12", "macc-cad-algox"), msgHandler);
			basicProdBillSrcAssitCom.close();
			MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
			mfgfeeAllocHelper.setSaveCalcReport(false);
			// 1.查看成本中心是否维护多个分配标准
			DataSet mulStandOnCostCenter = mfgfeeAllocHelper.getMulStandOnCostCenter(orgId, costAccountId, periodId,
					appNum);
			String checkItem = (ResManager.loadKDString("同一成本中心下维护了多个分配标准", "BasicProdAlloc_0", "macc-cad-algox"));
			reportSeq++;
			reportParamJs.put("seq", reportSeq);
			reportParamJs.put("checkitem", checkItem);
			reportParamJs.put("checkdetail", ResManager.loadKDString("查看详情", "BasicProdAlloc_1", "macc-cad-algox"));
			// A non-empty result means some cost center has several standards. Its rows go to the
			// report and the run returns failure before any standard values are loaded.
			if (!mulStandOnCostCenter.isEmpty()) {
				reportParamJs.put("allocresult", "2");
				MfgfeeAllocReportHelper.writeReportEntryForMulStand(reportId, reportParamJs.toString(),
						mulStandOnCostCenter);
				MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
				return AllocResultEnum.Failure.getResult();
			} else {
				reportParamJs.put("allocresult", "1");
				MfgfeeAllocReportHelper.writeReportEntryForMulStand(reportId, reportParamJs.toString(), null);
			}
			// Base production standards. Their cost driver ids limit which standard values are
			// fetched below.
			DataSet baseProdStd = mfgfeeAllocHelper.getBaseProdStd(orgId, costAccountId, appNum, periodId);
			Set<Long> costDriverIds = new HashSet<>(16);
			for (Row row : baseProdStd.copy()) {
				costDriverIds.add(row.getLong("costdriver"));
			}
			CadDataSetXLogUtil.logDataSet(baseProdStd, debugColName, debugColVal,
					ResManager.loadKDString("基本生产分配标准", "BasicProdAlloc_13", "macc-cad-algox"), msgHandler);
			// 新版成本动因
			boolean isNewAllocType = MfgfeeAllocHelper.isNewAllocType();
			// 2.预置成本动因和自定义成本动因的分配标准值
			DataSet stdValueNotDiy = mfgfeeAllocHelper.getStdValueNotDiy(orgId, costAccountId, periodId, appNum,
					costDriverIds, planData, planschemeId, groupCostaccountType);

			DataSet stdValueDiy;
			// With the new allocation type the custom values are restricted to these cost drivers.
			// Otherwise null is passed in place of the driver ids.
			if (isNewAllocType) {
				stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appNum, costDriverIds,
						planData, planschemeId, groupCostaccountType);
			} else {
				stdValueDiy = mfgfeeAllocHelper.getStdValueDiy(orgId, costAccountId, periodId, appNum, null, planData,
						planschemeId, groupCostaccountType);
			}
			String complexDiyNestTips = "";
			// An error while loading complex cost driver values is caught and kept as a message.
			// Allocation continues without those values, and the message is reported as a failing
			// check later.
			try {
				// 4.成本中心级复合成本动因
				DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum,
						new ArrayList<>(costDriverIds), "COSTCENTER", enableMulFactory, planData, planschemeId, groupCostaccountType);
				if (complexDs != null) {
					CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal,
							ResManager.loadKDString("成本中心级复合成本动因", "BasicProdAlloc_16", "macc-cad-algox"), msgHandler);
					// The literal unit column makes the complex values line up with the
					// unit-bearing set they are unioned into.
					complexDs = complexDs.addField("0", "unit");
					stdValueDiy = DataSetUtils.union(complexDs, stdValueDiy);
				}
				// 3.成本对象级复合成本动因
				DataSet complexNotDiyDs = mfgfeeAllocHelper.getComplexValueNotDiy(orgId, costAccountId, periodId,
						appNum, new ArrayList<>(costDriverIds), enableMulFactory, planData, planschemeId, groupCostaccountType);
				if (complexNotDiyDs != null) {
					CadDataSetXLogUtil.logDataSet(complexNotDiyDs, debugColName, debugColVal,
							ResManager.loadKDString("成本核算对象级复合成本动因", "BasicProdAlloc_17", "macc-cad-algox"), msgHandler);
					complexNotDiyDs = complexNotDiyDs.addField("0", "unit");
					stdValueNotDiy = DataSetUtils.union(complexNotDiyDs, stdValueNotDiy);
				}
			} catch (Exception e) {
				logger.error("复合成本动因无法获取分配标准值", e);
				complexDiyNestTips = e.getMessage();
			}

			// org manuorg costcenter costdriver benefcostcenter value unit
			stdValueDiy = stdValueDiy.executeSql(
					"select costdriver,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by"
							+ " costdriver,org,manuorg,costcenter,benefcostcenter,unit");
			// The previous statement sums custom values that share a key across the plain and
			// complex sources; this select fixes the column order for the joins below.
			stdValueDiy = stdValueDiy
					.select("costdriver,org,manuorg,costcenter,benefcostcenter,value,unit");
			CadDataSetXLogUtil.logDataSet(stdValueDiy, debugColName, debugColVal,
					ResManager.loadKDString("自定义成本动因", "BasicProdAlloc_15", "macc-cad-algox"), msgHandler);
			// Preset values have no benefiting center. They are keyed by the cost center holding
			// the value, and the next join matches that center to the standard's benefiting
			// center.
			stdValueNotDiy = stdValueNotDiy
					.executeSql("select costdriver,org,manuorg,costcenter,unit,sum(value)"
							+ " value group by costdriver,org,manuorg,costcenter,unit");
			stdValueNotDiy = stdValueNotDiy.select("costdriver,org,manuorg,costcenter,value,unit");
			CadDataSetXLogUtil.logDataSet(stdValueNotDiy, debugColName, debugColVal,
					ResManager.loadKDString("预置成本动因", "BasicProdAlloc_14", "macc-cad-algox"), msgHandler);
			// 过滤出来的分配标准和分配标准值
			stdValueNotDiy = baseProdStd.join(stdValueNotDiy, JoinType.LEFT).on("costdriver", "costdriver")
					.on("benefcostcenter", "costcenter")
					.select(new String[] { "manuorg", "costcenter", "execondition", "expenseitem", "costdriver",
							"unit" }, new String[] { "costcenter as benefcostcenter", "value" })
					.finish();

			// Custom values are matched on the allocating and benefiting centers together, so each
			// value applies only to that pair.
			DataSet diyResult = baseProdStd.join(stdValueDiy.copy(), JoinType.LEFT).on("costdriver", "costdriver")
					.on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
					.select(new String[] { "manuorg", "costcenter", "execondition", "expenseitem", "costdriver",
							"unit" }, new String[] { "benefcostcenter", "value" })
					.finish();

			// The left joins keep standards that found no value; those come out with a null value
			// and are handled next.
			DataSet stdAndValue = stdValueNotDiy.union(diyResult);
			// Custom values stored without a cost center serve as the fallback for standards that
			// found no value.
			DataSet stdValueDiy_costcenter_is_null = stdValueDiy.filter("costcenter is null or costcenter = 0");
			// Standards without a value are de-duplicated by grouping and given unit 0L.
			DataSet value_is_null = stdAndValue.filter("value is null")
					.groupBy(new String[] { "manuorg", "costcenter", "execondition", "expenseitem", "costdriver",
							"benefcostcenter", "value" })
					.finish().addField("0L", "unit");
			DataSet value_is_not_null = stdAndValue.filter("value is not null");
			Set<Long> allocCostcenters = new HashSet<Long>(16);
			for (Row row : value_is_not_null.copy()) {
				allocCostcenters.add(row.getLong("costcenter"));
			}
			// A cost center with at least one valued standard gets no fallback values, so fallback
			// rows only fill centers that have none.
			value_is_null = value_is_null.filter("costcenter not in " + MfgfeeAllocHelper.setToSql(allocCostcenters));
			// Fallback matching uses only the cost driver and manufacturing org. The benefiting
			// center and value come from the custom value row, and the final select restores
			// value_is_not_null's field order for the union.
			value_is_null = value_is_null.leftJoin(stdValueDiy_costcenter_is_null).on("costdriver", "costdriver")
					.on("manuorg", "manuorg")
					.select(new String[] { "manuorg", "costcenter", "execondition", "expenseitem", "costdriver",
							"unit" }, new String[] { "benefcostcenter", "value" })
					.finish()
					.select(value_is_not_null.getRowMeta().getFieldNames());
			// Standards still without a value after the fallback are dropped here.
			stdAndValue = value_is_not_null.union(value_is_null).filter("value is not null");
			stdValueDiy.close();
			stdValueNotDiy.close();
			Set<Long> hasInputCostCenterSet = new HashSet<Long>(128);
			DataSet hasIputCostCenter = mfgfeeAllocHelper.getHasInputCostenter(orgId, periodId, appNum);
			for (Row row : hasIputCostCenter) {
				hasInputCostCenterSet.add(row.getLong("costcenter"));
			}
			Set<Long> hasWipCompleteCenterSet = new HashSet<Long>(128);
			DataSet hasWipCompleteCenter = mfgfeeAllocHelper.getHasWipCompleteCenter(orgId, periodId, appNum);
			for (Row row : hasWipCompleteCenter) {
				hasWipCompleteCenterSet.add(row.getLong("costcenter"));
			}
			Set<Long> chooseNoInputCostCenterSet = new HashSet<Long>(16);
			DataSet chooseNoInputCostenter = mfgfeeAllocHelper.getChooseNoInputCostenter(orgId, costAccountId, periodId);
			for (Row row : chooseNoInputCostenter) {
				chooseNoInputCostCenterSet.add(row.getLong("costcenter"));
			}

			// 保留无执行条件的，以及执行条件为无投入/无完工且成本中心确实无投入/无完工的
			DataSet noExeConditionDs = stdAndValue.filter("execondition == '' or execondition is null");
			DataSet hasExeConditionDs = stdAndValue.filter(
					"(execondition =='NO_WORK' and costcenter not in" + MfgfeeAllocHelper.setToSql(hasInputCostCenterSet)
							+ ")" + "or (execondition =='NO_COM' and costcenter not in"
							+ MfgfeeAllocHelper.setToSql(hasWipCompleteCenterSet) + ")");
			stdAndValue = noExeConditionDs.union(hasExeConditionDs);

			// 处理选择无投入的成本中心
			chooseNoInputCostCenterSet.removeAll(hasInputCostCenterSet);
			stdAndValue = stdAndValue
					.filter("benefcostcenter not in" + MfgfeeAllocHelper.setToSql(chooseNoInputCostCenterSet));
			CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal,
					ResManager.loadKDString("参与分配数据", "BasicProdAlloc_18", "macc-cad-algox"), msgHandler);
			// 关联分配标准值和分配单数据集
			basicProdBillSrcAssit = basicProdBillSrcAssit.join(stdAndValue.copy(), JoinType.LEFT)
					.on("costcenter", "costcenter").on("expenseitem", "expenseitem").on("manuorg", "manuorg")
					.select(basicProdBillSrcAssit.getRowMeta().getFieldNames(),
							new String[] { "unit", "costdriver", "benefcostcenter", "value" })
					.finish();
			// Bill rows were just left-joined to the standards by cost center, expense item and
			// manufacturing org, and a row with no match keeps null standard columns. For
			// profit-center accounts, those columns go to dealProfitCenterFilter as the ones its
			// function handles.
			boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(costAccountId);
			// 利润中心逻辑
			if (isProfitCenter) {
				basicProdBillSrcAssit = dealProfitCenterFilter(basicProdBillSrcAssit, orgId, "benefcostcenter",
						new String[] { "unit", "costdriver", "benefcostcenter", "value" });
			}
			// 未找到标准和标准值的数据集
			DataSet benefcostcenter_is_null = basicProdBillSrcAssit.copy().filter("benefcostcenter is null");
			String fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值", "BasicProdAlloc_2", "macc-cad-algox");
			String fcheckdetail = ResManager.loadKDString("查看详情", "BasicProdAlloc_1", "macc-cad-algox");

			reportSeq++;
			reportParamJs.put("seq", reportSeq);
			reportParamJs.put("checkitem", fcheckitem);
			reportParamJs.put("checkdetail", fcheckdetail);
			reportParamJs.put("allocresult", "1");
			reportParamJs.put("detailInfo",
					ResManager.loadKDString("没有符合的分配标准/分配标准值", "BasicProdAlloc_3", "macc-cad-algox"));
			MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), benefcostcenter_is_null);
			basicProdBillSrcAssit = basicProdBillSrcAssit.filter("value is not null");
			// 按分配单和分录汇总分配标准值
			DataSet basicBillTotal = basicProdBillSrcAssit
					.executeSql("select id,entryid,sum(value) totalvalue group by id,entryid");
			// totalvalue is the sum of standard values per bill and entry, and it is the
			// denominator of each row's share.
			basicProdBillSrcAssit = basicProdBillSrcAssit.join(basicBillTotal, JoinType.INNER).on("id", "id")
					.on("entryid", "entryid")
					.select(basicProdBillSrcAssit.getRowMeta().getFieldNames(), new String[] { "totalvalue" }).finish();
			// 计算得出的分配标准值合计为0的分配行
			DataSet totalValueEuqalsZero = basicProdBillSrcAssit.copy().filter("totalvalue=0");
			fcheckitem = (ResManager.loadKDString("成本中心分配标准值合计为0。", "BasicProdAlloc_4", "macc-cad-algox"));
			reportSeq++;
			reportParamJs.put("seq", reportSeq);
			reportParamJs.put("checkitem", fcheckitem);
			reportParamJs.put("checkdetail", fcheckdetail);
			reportParamJs.put("allocresult", "1");
			reportParamJs.put("detailInfo",
					(ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新引入数据。", "BasicProdAlloc_5", "macc-cad-algox")));
			MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), totalValueEuqalsZero);
			basicProdBillSrcAssit = basicProdBillSrcAssit.filter("totalvalue!=0");
			// 按分配标准值比例计算分配金额 allocamt，并记录分配路径
			basicProdBillSrcAssit = basicProdBillSrcAssit.select(
					"id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,unit baseunit,benefcostcenter,value,totalvalue,allocamount*value/totalvalue as allocamt,concat('',cast(costcenter "
							+ "as String),'@',cast(benefcostcenter as String)) as path,profitcenter");
			// If nothing is left to allocate, the run ends as a failure.
			if (basicProdBillSrcAssit.isEmpty()) {
				MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
				return AllocResultEnum.Failure.getResult();
			}
			List<DataSet> result = new ArrayList<>();
			// Rows whose benefiting center is the allocating center are settled at once. The rest
			// go through allocRecurrence.
			DataSet firstCollect = basicProdBillSrcAssit.copy().filter("costcenter=benefcostcenter");
			basicProdBillSrcAssit = basicProdBillSrcAssit.filter("costcenter!=benefcostcenter");
			firstCollect = firstCollect.select(
					"id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,profitcenter");
			if (!firstCollect.isEmpty()) {
				result.add(firstCollect);
			}
			fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值。", "BasicProdAlloc_6", "macc-cad-algox");
			reportSeq++;
			reportParamJs.put("seq", reportSeq);
			reportParamJs.put("checkitem", fcheckitem);
			reportParamJs.put("checkdetail", complexDiyNestTips);
			// A non-empty message from the complex driver load marks this check as failing, yet
			// allocation continues.
			if (StringUtils.isNotEmpty(complexDiyNestTips)) {
				reportParamJs.put("allocresult", "2");
			} else {
				reportParamJs.put("allocresult", "1");
			}
			MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
			// benefcostcenter!=costcenter 进行分配
			// 判断成本中心是否存在循环分配，获取可以分配的部分
			fcheckitem = ResManager.loadKDString("基本生产存在循环分配", "BasicProdAlloc_7", "macc-cad-algox");
			// Zero values are removed before onward allocation, so a standard with value 0 never
			// carries amounts further.
			stdAndValue = stdAndValue.filter("value!=0");
			reportSeq++;
			reportParamJs.put("seq", reportSeq);
			reportParamJs.put("checkitem", fcheckitem);
			reportParamJs.put("checkdetail", fcheckdetail);
			reportParamJs.put("allocresult", "1");
			reportParamJs.put("detailInfo", (ResManager.loadKDString("存在循环分配。", "BasicProdAlloc_8", "macc-cad-algox")));
			// 循环分配计算法
			if (!allocRecurrence(basicProdBillSrcAssit, stdAndValue, result, 1, reportId, reportParamJs.toString(),
					orgId, isProfitCenter)) {
				// A cycle in onward allocation fails the whole run. allocRecurrence has already
				// written the cycle rows to the report.
				MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
				return AllocResultEnum.Failure.getResult();
			} else {
				MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
			}
			if (CadEmptyUtils.isEmpty(result)) {
				MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
				return AllocResultEnum.Failure.getResult();
			}
			DataSet resultData;
			// Joins the pieces collected from the direct split and from each recursion level.
			if (result.size() == 1) {
				resultData = result.get(0);
			} else {
				// 多个DataSet进行Union
				resultData = result.get(0);
				result.remove(0);
				resultData = resultData.union(result.toArray(new DataSet[0]));
			}
			resultData = resultData.filter("value!=0");
			// Amounts that reach the same benefiting center by different paths are merged here.
			// value and allocamt are summed per bill entry, center, driver and unit.
			resultData = resultData.groupBy(
					new String[] { "id", "manuorg", "costcenter", "costcentername", "srcbilltype", "type", "entryid",
							"expenseitem", "expenseitemname", "expenseitemnumber", "costdriver", "allocamount",
							"baseunit", "benefcostcenter" })
					.sum("value").sum("allocamt").finish();
			// totalvalue is recomputed over the merged rows, so the quantity stored on com and par
			// headers is the sum of the final values.
			DataSet resultDataTotal = resultData
					.executeSql("select id,entryid,sum(value) totalvalue group by id,entryid");
			resultData = resultData.join(resultDataTotal, JoinType.INNER).on("id", "id").on("entryid", "entryid")
					.select(resultData.getRowMeta().getFieldNames(), new String[] { "totalvalue" }).finish();
			// Sorting by id and entryid keeps each bill's and each entry's rows adjacent, which
			// the create methods rely on. Within a group the largest value comes last and absorbs
			// the rounding remainder.
			resultData = resultData.orderBy(new String[] { "id", "entryid", "value" });
			DataSet srcbilltype_A = resultData.filter("type='bill'");
			DataSet srcbilltype_B = resultData.filter("type='com'");
			DataSet srcbilltype_C = resultData.filter("type='par'");
			// The create methods only fill the instance lists. Nothing is written to the database
			// until the transaction below.
			createBillListTypeA(srcbilltype_A);
			createBillListTypeB(srcbilltype_B);
			createBillListtypeC(srcbilltype_C);
		} catch (Exception e) {
			// Any calculation error ends the run as a failure, and the message is cut to 255
			// characters for the report detail.
			logger.error("基本生产分配失败", e);
			reportParamJs.put("seq", 99);
			reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "BasicProdAlloc_9", "macc-cad-algox"));
			String errorMessage = e.getMessage() == null
					? ResManager.loadKDString("异常信息为空，请查日志分析。", "BasicProdAlloc_10", "macc-cad-algox")
					: e.getMessage();
			reportParamJs.put("checkdetail",
					errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
			reportParamJs.put("allocresult", "2");
			MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
			MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
			return AllocResultEnum.Failure.getResult();
		}
		logger.info(String.format("【基本生产分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis() - start));
		// One transaction covers every delete, insert and update, so a failure leaves the
		// previously stored entries in place.
		TXHandle tx = TX.required();
		String result;
		try {

			logger.info("基本生产分配:开始执行日志插入");
			Object date[] = { Long.parseLong(RequestContext.get().getUserId()), new Date() };
			// Existing sub-rows for the touched bills and entries are deleted first, so a rerun
			// replaces them instead of adding duplicates.
			if (planData) {
				DB.execute(DBRoute.of("cal"),
						"delete from t_cad_plbasicallocentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
				DB.execute(DBRoute.of("cal"), "delete from t_cad_plbasicpcomsubentry where fentryId in "
						+ MfgfeeAllocHelper.setToSql(comEntryIdSet));
				DB.execute(DBRoute.of("cal"), "delete from t_cad_plbasicpparsubentry where fentryId in "
						+ MfgfeeAllocHelper.setToSql(parEntryIdSet));
			} else {
				DB.execute(DBRoute.of("cal"),
						"delete from t_cad_basicallocentry where fid in " + MfgfeeAllocHelper.setToSql(idSet));
				DB.execute(DBRoute.of("cal"), "delete from t_cad_basicpcomsubentry where fentryId in "
						+ MfgfeeAllocHelper.setToSql(comEntryIdSet));
				DB.execute(DBRoute.of("cal"), "delete from t_cad_basicpparsubentry where fentryId in "
						+ MfgfeeAllocHelper.setToSql(parEntryIdSet));
			}
			if (billentrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), insert_plbasic_entry_sql, billentrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), insert_basic_entry_sql, billentrys);
				}
			}
			if (comsubentrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), insert_plbasic_comsubentry_sql, comsubentrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), insert_basic_comsubentry_sql, comsubentrys);
				}
			}
			// Com and par header entries already exist, so they are updated with the total
			// quantity and amount rather than inserted.
			if (comentrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), update_plbasic_comentry_sql, comentrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), update_basic_comentry_sql, comentrys);
				}
			}
			if (parsubentrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), insert_plbasic_parsubentry_sql, parsubentrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), insert_basic_parsubentry_sql, parsubentrys);
				}
			}
			if (parentrys.size() > 0) {
				if (planData) {
					DB.executeBatch(DBRoute.of("cal"), update_plbasic_parentry_sql, parentrys);
				} else {
					DB.executeBatch(DBRoute.of("cal"), update_basic_parentry_sql, parentrys);
				}
			}
			// Bills are flagged as allocated, with the current user and time, only after all entry
			// writes have run in the same transaction.
			if (planData) {
				DB.execute(DBRoute.of("cal"), String.format(update_plbasic_bill_sql, MfgfeeAllocHelper.setToSql(idSet)),
						date);
			} else {
				DB.execute(DBRoute.of("cal"), String.format(update_basic_bill_sql, MfgfeeAllocHelper.setToSql(idSet)),
						date);
			}
			result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.ALLSUCCESS.getResult());
			logger.info("基本生产分配:结束日志插入");
		} catch (Exception e) {
			// Marking rollback and then committing ends the transaction without changes, while the
			// failure is still written to the report.
			tx.markRollback();
			tx.commit();
			logger.error("基本生产分配失败", e);
			reportParamJs.put("seq", 99);
			reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "BasicProdAlloc_9", "macc-cad-algox"));
			String errorMessage = e.getMessage() == null
					? ResManager.loadKDString("异常信息为空，请查日志分析。", "BasicProdAlloc_10", "macc-cad-algox")
					: e.getMessage();
			reportParamJs.put("checkdetail",
					errorMessage.length() > 255 ? errorMessage.substring(0, 255) : errorMessage);
			reportParamJs.put("allocresult", "2");
			MfgfeeAllocReportHelper.writeReportEntry(reportId, reportParamJs.toString(), null);
			result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
		} finally {
			tx.close();
		}
		logger.info(String.format("【基本生产分配-执行sql】耗时:%s", System.currentTimeMillis() - start));
		return result;
	}

	/**
	 * Adds pfid, the profit center of the cost center in the given field, taken from cost centers
	 * of the bill's org that have a profit center; unmatched rows get a null pfid. Each bill
	 * entry's rows then go to ProfitCenterFilterFunction with the listed columns, and pfid is
	 * removed afterwards.
	 */
	private DataSet dealProfitCenterFilter(DataSet billDs, long billOrgId, String field, String[] clearField) {
		QFilter orgQf = new QFilter("accountorg", "=", billOrgId);
		orgQf.and("profitcenter", ">", 0L);
		DataSet costcenterDs = QueryServiceHelper.queryDataSet("costcenter", "bos_costcenter",
				"id csid,profitcenter pfid", orgQf.toArray(), null);
		billDs = billDs.leftJoin(costcenterDs).on(field, "csid")
				.select(billDs.getRowMeta().getFieldNames(), new String[] { "pfid" }).finish();
		billDs = billDs.groupBy(new String[] { "id", "entryid" })
				.reduceGroup(new ProfitCenterFilterFunction(billDs.getRowMeta(), clearField));
		return billDs.removeFields(new String[] { "pfid" });
	}

	/**
	 * Cuts the ordered par rows into runs that share an entry id and passes each run to
	 * dealTypeCList, with -1 meaning no run has started yet. An empty dataset still calls
	 * dealTypeCList once with an empty list, which adds nothing.
	 */
	private void createBillListtypeC(DataSet srcbilltype_C) {
		List<Row> curList = new ArrayList<>(10);
		long flagEntryId = -1;
		for (Row row : srcbilltype_C) {
			if (flagEntryId == -1) {
				flagEntryId = row.getLong("entryid");
				curList.add(row);
			} else {
				if (row.getLong("entryid").equals(flagEntryId)) {
					curList.add(row);
				} else {
					// 处理
					dealTypeCList(curList);
					curList.clear();
					curList.add(row);
					flagEntryId = row.getLong("entryid");
				}
			}
		}
		dealTypeCList(curList);
	}

	/**
	 * Splits com rows into runs the same way, by com entry id.
	 */
	private void createBillListTypeB(DataSet srcbilltype_B) {
		List<Row> curList = new ArrayList<>(10);
		long flagEntryId = -1;
		for (Row row : srcbilltype_B) {
			if (flagEntryId == -1) {
				flagEntryId = row.getLong("entryid");
				curList.add(row);
			} else {
				if (row.getLong("entryid").equals(flagEntryId)) {
					curList.add(row);
				} else {
					// 处理
					dealTypeBList(curList);
					curList.clear();
					curList.add(row);
					flagEntryId = row.getLong("entryid");
				}
			}
		}
		dealTypeBList(curList);
	}

	/**
	 * Header rows have no entry id, so runs are cut by bill id instead.
	 */
	private void createBillListTypeA(DataSet srcbilltype_A) {
		List<Row> curList = new ArrayList<>(10);
		long flagId = -1;
		for (Row row : srcbilltype_A) {
			if (flagId == -1) {// 首行信息
				flagId = row.getLong("id");
				curList.add(row);
			} else {
				if (row.getLong("id").equals(flagId)) {
					curList.add(row);
				} else {
					// 处理
					dealTypeAList(curList);
					curList.clear();
					curList.add(row);
					flagId = row.getLong("id");
				}
			}
		}
		dealTypeAList(curList);
	}

	/**
	 * Builds the base report JSON from one bill of the ids. startDate and allocUser must already
	 * be set.
	 */
	private String buildReportParamStr(List<Long> ids, String entityType, Long org, Boolean groupCostAccount) {
		QFilter idfilter = new QFilter("id", "in", ids);
		DynamicObject onebill = QueryServiceHelper.queryOne(entityType,
				"org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision", idfilter.toArray());
		long orgId = 0;
		long billOrgId = onebill.getLong("org");
		if (groupCostAccount) {
			orgId = org;
		} else {
			orgId = billOrgId;
		}
		long manuorgId = onebill.getLong("manuorg");
		long periodId = onebill.getLong("period");
		long costAccountId = onebill.getLong("costaccount");
		long currencyId = onebill.getLong("currency");

		JSONObject reportParamJs = new JSONObject();

		reportParamJs.put("taskname", "3");
		if ("cad_planbasicalloc".equals(entityType)) {
			reportParamJs.put("taskname", "7");
			reportParamJs.put("isplandata", '1');
		} else {
			reportParamJs.put("taskname", "3");
			reportParamJs.put("isplandata", '0');
		}
		reportParamJs.put("org", orgId);
		reportParamJs.put("billOrgId", billOrgId);
		reportParamJs.put("manuorg", manuorgId);
		reportParamJs.put("costaccount", costAccountId);
		reportParamJs.put("period", periodId);
		reportParamJs.put("currency", currencyId);
		reportParamJs.put("starttime", startDate.getTime());
		reportParamJs.put("status", "4");
		reportParamJs.put("executor", allocUser);
		reportParamJs.put("detailInfo", "");
		return reportParamJs.toString();
	}

	/**
	 * Moves amounts one step onward by looking up each row's benefiting center as an allocating
	 * center in stdAndValue, adding settled and unmatched rows to result. Returns false when a
	 * cycle is found and true once nothing moves further; size counts the depth.
	 */
	private Boolean allocRecurrence(DataSet lastResult, DataSet stdAndValue, List<DataSet> result, int size,
			Long reportId, String reportParamStr, long orgId, boolean isProfitCenter) {
		// More than 20 levels throws instead of returning false, so the caller's catch reports it
		// as an allocation error.
		if (size > 20) {
			throw new KDBizException(ResManager.loadKDString("分配次数>20，请检查是否循环分配。", "BasicProdAlloc_11", "macc-cad-algox"));
		}
		// A null unit after this left join means the benefiting center has no standard for the
		// expense item, so the amount stays there.
		lastResult = lastResult.join(stdAndValue.copy(), JoinType.LEFT).on("benefcostcenter", "costcenter")
				.on("expenseitem", "expenseitem")
				.select(lastResult.getRowMeta().getFieldNames(),
						new String[] { "unit", "benefcostcenter curbenefcostcenter", "value curvalue" })
				.finish();
		// 利润中心逻辑
		if (isProfitCenter) {
			lastResult = dealProfitCenterFilter(lastResult, orgId, "curbenefcostcenter",
					new String[] { "unit", "curbenefcostcenter", "curvalue" });
		}
		DataSet toCollect = lastResult.filter("unit is null")
				.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,expenseitemnumber,"
						+ "costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,profitcenter");
		DataSet toAlloc = lastResult.filter("unit is not null");
		// curtotalvalue--总的分配标准值
		DataSet toAllocValueTotal = toAlloc.copy()
				.executeSql("select id,manuorg,costcenter,entryid,expenseitem,costdriver,allocamount,baseunit,"
						+ "benefcostcenter,value,totalvalue,allocamt,sum(curvalue) curtotalvalue group by id,"
						+ "manuorg,costcenter,entryid,expenseitem,costdriver," + "allocamount,baseunit,"
						+ "benefcostcenter,value,totalvalue,allocamt,profitcenter");
		toAlloc = toAlloc.join(toAllocValueTotal, JoinType.INNER).on("id", "id").on("entryid", "entryid")
				.on("expenseitem", "expenseitem").on("costdriver", "costdriver").on("benefcostcenter", "benefcostcenter")
				.select(toAlloc.getRowMeta().getFieldNames(), new String[] { "curtotalvalue" }).finish();
		// Example: a row with allocamt 1000 that reached B, where B's standards give C 2 and D 3,
		// yields curtotalvalue 5 and curallocamt 400 and 600. value is scaled by the same share.
		toAlloc = toAlloc.select(
				"id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,"
						+ "expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,unit,curbenefcostcenter,"
						+ "value*curvalue/curtotalvalue as curvalue,curtotalvalue,allocamt*curvalue/curtotalvalue "
						+ "curallocamt,path,profitcenter");
		// A next-level standard that points back to the same center settles the amount there.
		DataSet allocSelf = toAlloc.filter("benefcostcenter=curbenefcostcenter").select(
				"id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,"
						+ "expenseitemnumber,costdriver,allocamount,baseunit,curbenefcostcenter benefcostcenter,"
						+ "curvalue value,curtotalvalue totalvalue,curallocamt allocamt,profitcenter");
		toAlloc = toAlloc.filter("benefcostcenter!=curbenefcostcenter");
		// A next center already in the path means the amount would return to a center it has
		// passed. Such rows are reported and the whole step fails, and the test is a substring
		// match on the path text.
		DataSet judge = toAlloc.copy().filter("path like concat('%',cast(curbenefcostcenter as String),'%')");
		// 受益成本中心已出现在分配路径中，说明存在循环分配
		if (!judge.isEmpty()) {
			MfgfeeAllocReportHelper.writeReportEntry_BasicALloc(reportId, reportParamStr, judge);
			return false;
		}
		lastResult.close();
		// When nothing moves further, the recursion ends after storing this level's settled rows.
		if (toAlloc.isEmpty()) {
			result.add(toCollect);
			result.add(allocSelf);
			return true;
		}

		// The new center is appended to the path. The current columns then replace the previous
		// ones, so the next level sees the same schema as this one.
		toAlloc = toAlloc.select(
				"id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,"
						+ "expenseitemnumber,costdriver,allocamount,baseunit,benefcostcenter,value,totalvalue,allocamt,"
						+ "unit,curbenefcostcenter,curvalue,curtotalvalue,curallocamt,"
						+ "concat(path,'@',cast(curbenefcostcenter "
						+ "as String)) path,profitcenter");
		toAlloc = toAlloc
				.select("id,manuorg,costcenter,costcentername,srcbilltype,type,entryid,expenseitem,expenseitemname,"
						+ "expenseitemnumber,costdriver,allocamount,baseunit,curbenefcostcenter benefcostcenter,"
						+ "curvalue value,curtotalvalue totalvalue,curallocamt allocamt,path,profitcenter");
		result.add(toCollect);
		result.add(allocSelf);
		size++;
		return allocRecurrence(toAlloc, stdAndValue, result, size, reportId, reportParamStr, orgId, isProfitCenter);
	}

	/**
	 * 处理成本中心A单
	 */
	private void dealTypeAList(List<Row> curList) {
		// Each bill's rows become entry rows numbered from 0. Every amount but the last is rounded
		// to amtprecision and summed, and the last takes allocamount minus that sum, so the
		// entries add up exactly. Example: 100 over three equal shares at precision 2 gives 33.33,
		// 33.33 and 33.34.
		int seq = 0;
		BigDecimal allocSum = BigDecimal.ZERO;
		for (Row row : curList) {
			// The stored quantity is the standard value rounded to 10 places, regardless of
			// amtprecision.
			BigDecimal value = row.getBigDecimal("value").setScale(10, BigDecimal.ROUND_HALF_UP);
			if (seq == curList.size() - 1) {
				// 在最后一条的时候，需要特殊处理计算，使用金额减去已经分配的金额的值
				BigDecimal allocTotal = row.getBigDecimal("allocamount");
				BigDecimal allocamt = allocTotal.subtract(allocSum);
				// seq doubles as the row index for the last-row test, and seq++ inside the array
				// both records it and advances it.
				Object[] entry = { row.getLong("id"), (seq++), MfgfeeAllocHelper.getId(),
						row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"),
						row.getLong("baseunit"), value, allocamt };
				idSet.add(row.getLong("id"));
				billentrys.add(entry);
			} else {
				BigDecimal allocamt = row.getBigDecimal("allocamt").setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
				allocSum = allocSum.add(allocamt);
				Object[] entry = { row.getLong("id"), (seq++), MfgfeeAllocHelper.getId(),
						row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"),
						row.getLong("baseunit"), value, allocamt };
				idSet.add(row.getLong("id"));
				billentrys.add(entry);
			}
		}

	}

	/**
	 * 处理成本中心B单
	 */
	private void dealTypeBList(List<Row> curList) {
		// Follows the same rounding rule as dealTypeAList, applied per com entry, with the
		// sub-rows hung under the com entry id.
		int seq = 0;
		BigDecimal allocSum = BigDecimal.ZERO;
		for (Row row : curList) {
			BigDecimal value = row.getBigDecimal("value").setScale(10, BigDecimal.ROUND_HALF_UP);
			if (seq == curList.size() - 1) {
				// 在最后一条的时候，需要特殊处理计算，使用金额减去已经分配的金额的值
				BigDecimal allocTotal = row.getBigDecimal("allocamount");
				BigDecimal allocamt = allocTotal.subtract(allocSum);
				// Only the last row also queues the header update, carrying the entry's total
				// value and its full amount.
				BigDecimal totalvalue = row.getBigDecimal("totalvalue").setScale(10, BigDecimal.ROUND_HALF_UP);
				Object[] comsubentry = { row.getLong("entryid"), (seq++), MfgfeeAllocHelper.getId(),
						row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"),
						row.getLong("baseunit"), value, allocamt };
				idSet.add(row.getLong("id"));
				comEntryIdSet.add(row.getLong("entryid"));
				comsubentrys.add(comsubentry);
				Object[] comentry = { totalvalue, allocTotal, row.getLong("entryid") };
				comentrys.add(comentry);
			} else {
				BigDecimal allocamt = row.getBigDecimal("allocamt").setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
				allocSum = allocSum.add(allocamt);
				Object[] comsubentry = { row.getLong("entryid"), (seq++), MfgfeeAllocHelper.getId(),
						row.getLong("benefcostcenter"), row.getLong("expenseitem"), row.getLong("costdriver"),
						row.getLong("baseunit"), value, allocamt };
				idSet.add(row.getLong("id"));
				comEntryIdSet.add(row.getLong("entryid"));
				comsubentrys.add(comsubentry);
			}
		}

	}

	/**
	 * 处理成本中心C单
	 */
	private void dealTypeCList(List<Row> curList) {
		// Follows the same rounding rule per par entry. The expense item written is the par
		// expense item recorded at load time, or 0 when none was recorded.
		int seq = 0;
		BigDecimal allocSum = BigDecimal.ZERO;
		for (Row row : curList) {
			BigDecimal value = row.getBigDecimal("value").setScale(10, BigDecimal.ROUND_HALF_UP);
			if (seq == curList.size() - 1) {
				// 在最后一条的时候，需要特殊处理计算，使用金额减去已经分配的金额的值
				BigDecimal allocTotal = row.getBigDecimal("allocamount");
				BigDecimal allocamt = allocTotal.subtract(allocSum);
				Long expenseitem = parEntryIdAndParExpen.get(row.getLong("entryid"));
				Object[] parsubentry = { row.getLong("entryid"), (seq++), MfgfeeAllocHelper.getId(),
						row.getLong("benefcostcenter"), expenseitem == null ? Long.valueOf(0L) : expenseitem, row.getLong("costdriver"),
						row.getLong("baseunit"), value, allocamt };
				idSet.add(row.getLong("id"));
				parEntryIdSet.add(row.getLong("entryid"));
				parsubentrys.add(parsubentry);
				// Unlike the com case, the total value is passed on without rescaling.
				BigDecimal totalvalue = row.getBigDecimal("totalvalue");
				Object[] comentry = { totalvalue, allocTotal, row.getLong("entryid") };
				parentrys.add(comentry);
			} else {
				BigDecimal allocamt = row.getBigDecimal("allocamt").setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
				allocSum = allocSum.add(allocamt);
				Long expenseitem = parEntryIdAndParExpen.get(row.getLong("entryid"));
				Object[] parsubentry = { row.getLong("entryid"), (seq++), MfgfeeAllocHelper.getId(),
						row.getLong("benefcostcenter"), expenseitem == null ? Long.valueOf(0L) : expenseitem, row.getLong("costdriver"),
						row.getLong("baseunit"), value, allocamt };
				idSet.add(row.getLong("id"));
				parEntryIdSet.add(row.getLong("entryid"));
				parsubentrys.add(parsubentry);
			}
		}
	}

}
