/*
 * Allocates the manufacturing fee on a batch of in-cost-center allocation bills across the cost
 * objects of each bill's beneficiary cost center, in proportion to cost-driver standard values.
 * doInnerAlloc loads the driver standards and their values, joins them onto the bill rows, and
 * narrows those rows step by step. Each check writes an entry to an allocation log report. When
 * process costing is on, rows are also matched to process-level standards. Surviving rows are
 * split per bill by dealCurList into SQL parameter lists held in instance fields, which are
 * flushed in 200-row batches only after all bills are processed.
 */
package kd.macc.cad.algox.mfgfee.alloc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.algox.constants.AllocResultEnum;
import kd.macc.cad.algox.mfgfee.alloc.function.ProfitCenterFilterFunction;
import kd.macc.cad.algox.mfgfee.function.InnerAllocDimFunction;
import kd.macc.cad.algox.mfgfee.function.InnerProAllocDimFunction;
import kd.macc.cad.algox.mfgfee.function.ProAllocValueCalcFunction;
import kd.macc.cad.algox.mfgfee.helper.CadDebugHelper;
import kd.macc.cad.algox.mfgfee.helper.DebugInfoMsgHandler;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocReportHelper;
import kd.macc.cad.algox.utils.CadDataSetXLogUtil;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.algox.utils.DataSetUtils;

import net.sf.json.JSONObject;

/**
 * 成本中心内分配
 */
public class InnerAlloc {

	/**
	 * Shared by every method in the class; the DataSet and AlgoX calls themselves do not log, so
	 * failures surface through this logger and the log report.
	 */
	private Log logger = LogFactory.getLog(InnerAlloc.class);

	/**
	 * Insert for one allocation result row: a bill id plus one cost object, material, auxiliary
	 * property and process entry, with its allocated amount and standard value; the ten
	 * placeholders follow the SqlParameter order built in dealCurList.
	 */
	private static final String insert_innerAllocEntry_sql = "INSERT INTO t_cad_mfgfeealloccoentry "
			+ "(FId,FEntryId,FSeq,fmaterialid,fcostobjectid,fallocamt,fallocvalue,"
			+ "fauxptyid,fprocessentryid,foutsourcetype) "
			+ "VALUES (?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Header row of the calculation report; its fid reuses the allocation bill id, so each bill
	 * owns at most one header and the delete-then-insert in doInnerAlloc can replace it.
	 */
	private static final String insert_allocCalReport_sql = "INSERT INTO t_cad_alloccalcreport "
			+ "(fid,forgid,fcostaccountid,fmanuorgid,fperiodid,fcostcenterid,fallocbillno,"
			+ "fcostdriverid,fbaseunitid,falloctime,fappnum) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Detail rows of the calculation report, keyed by fid to the header above (the allocation bill
	 * id), one per source document or formula result that fed a cost object.
	 */
	private static final String insert_allocCalReportEntry_sql = "INSERT INTO t_cad_alloccreportentry "
			+ "(fid,FEntryId,FSeq,fcostobjectid,fbizbillid,fbilltypenum,fbillnumber,fallocvalue,fcalcresult) "
			+ "VALUES (?,?,?,?,?,?,?,?,?)";
	/**
	 * Marks a bill as allocated and stores the total standard quantity, the actual rate, the
	 * allocating user and the time; the status and type literals are written on every update.
	 */
	private static final String update_InnerAllocBill_sql = "update t_cad_mfgfeeallocco set fcostdriverqty=?,factualrate=?,fallocstatus='1',falloctype='1',fallocorid=?,falloctime=? where fid = ?";
	private static final String COSTOBJECT_DIM_PRE = "costobject";
	/**
	 * Parameter lists gathered during the whole run and written only at the end, so a failure
	 * before the write phase leaves the database untouched by this run.
	 */
	private List<Object[]> entryParams = new ArrayList<>();
	private List<Object[]> billParams = new ArrayList<>();
	private List<Object[]> reportBillParams = new ArrayList<>();
	private List<Object[]> reportEntryParams = new ArrayList<>();
	/**
	 * Ids of the bills that reached dealCurList; their old result rows and calc reports are
	 * deleted before the new rows are inserted.
	 */
	private Set<Long> idSet =new HashSet<>(128);
	/**
	 * Scale used to round each non-final allocated amount; replaced by the bill currency's
	 * precision before any rows are processed.
	 */
	private int amtprecision = 10;
	/**
	 * allocUser and allocDate must be set before buildReportParamStr runs, because it reads both
	 * when it builds the report header JSON.
	 */
	private Long allocUser = 0L;
	private Date allocDate;

	/**
	 * Returns the result string from AllocResultEnum or from writeReport. Empty ids return Failure
	 * without writing any report. Only the first bill's org, cost account, period and currency
	 * precision are read, so the batch is treated as sharing them.
	 */
	public String doInnerAlloc(List<Long> ids, String appNum) {
		String algokey = "kd.macc.cad.algox.mfgfee.alloc.NotProdAlloc doInnerAlloc()";

		if (CadEmptyUtils.isEmpty(ids)) {
			return AllocResultEnum.Failure.getResult();
		}

		// 取调试信息配置，格式为 字段名=值
		String debugString = CadDebugHelper.getDebugKeyword("cad_mfgfeeallocco");
		// Debug filter used when logging each DataSet; with no keyword both stay empty.
		String debugColName = "";
		String debugColVal = "";
		// A keyword without '=' throws on ss[1]; the exception is only logged, so debugColName
		// holds the whole keyword and debugColVal stays empty.
		try {
			if (StringUtils.isNotEmpty(debugString)) {
				String[] ss = debugString.split("=");
				debugColName = ss[0];
				debugColVal = ss[1];
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
		}

		// Start time for the two elapsed-time log lines; the second one measures from here too, so
		// it includes the allocation phase.
		long start = System.currentTimeMillis();
		// 成本中心内分配单的过滤条件
		QFilter idfilter = new QFilter("id", "in", ids);

		// 取第1条记录的成本账户、组织、期间
		DynamicObject onebill = QueryServiceHelper.queryOne("cad_mfgfeeallocco",
				"org,costaccount,period,currency.amtprecision amtprecision", idfilter.toArray());
		// Bills are selected by id only, so these three values from one row are applied to every
		// bill in the batch.
		long orgId = onebill.getLong("org");
		long costAccountId = onebill.getLong("costaccount");
		long periodId = onebill.getLong("period");

		boolean enableMulFactory = MfgfeeAllocHelper.isEnableMulFactory(orgId);
		// 单据金额小数精度
		this.amtprecision = onebill.getInt("amtprecision");
		// 分配日期、分配人
		this.allocDate = new Date();
		// Must precede buildReportParamStr on the next line, which reads allocDate and allocUser.
		this.allocUser = Long.parseLong(RequestContext.get().getUserId());

		// The JSON string is kept for writeReport, and a parsed copy is changed field by field for
		// each log entry.
		String reportParamStr = buildReportParamStr(ids);
		JSONObject reportParamJs = JSONObject.fromObject(reportParamStr);
		// 初始化日志报告
		Long reportId = MfgfeeAllocReportHelper.initAllocReport(reportParamStr,appNum,0L);
		// 创建调试信息消息处理器
		DebugInfoMsgHandler msgHandler = new DebugInfoMsgHandler(reportId);
		MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
		mfgfeeAllocHelper.setSaveCalcReport(true);
		// When this flag is true the calculation report rows are built and written; otherwise they
		// are skipped throughout.
		Boolean isDisableAllocCalcReport = mfgfeeAllocHelper.isDisableAllocCalcReport(appNum);
		// 是否开启工序法
		Boolean enableProcessCost = ProcessCostHelper.isEnableProcessCost(costAccountId);
		// Any exception from here to the end of report building is turned into a seq 99 log entry
		// and a Failure result.
		try {
			// 获取成本核算对象分配标准
			Set<String> allocDimSet = new HashSet<>(6);
			// Each standard row links a cost center to a driver, an optional process driver, and a
			// comma-separated list of allocation dimension fields.
			DataSet innnerStd = mfgfeeAllocHelper.getCostObjectStd(orgId, costAccountId, appNum);
			Set<Long> costDriverIds = new HashSet<>(16);
			Set<Long> proCostDriverIds = new HashSet<>(16);
			Map<String, String> allocDimMap = new HashMap<>(8);
			StringBuilder allocDimStr = new StringBuilder();
			// Collects driver ids for the value queries. Dimension names only enter allocDimSet
			// and allocDimStr when the list holds more than one entry; for example "a,b" yields
			// "a,b," (trailing comma), which is prefixed to later field lists.
			innnerStd.forEach(s -> {
				costDriverIds.add(s.getLong("costdriver"));
				proCostDriverIds.add(s.getLong("procostdriver"));
				String allocDim = s.getString("allocdim");
				if (!CadEmptyUtils.isEmpty(allocDim)) {
					String[] split = allocDim.split(",");
					if (split !=null && split.length > 1) {
						for (String arr : split) {
							if (!CadEmptyUtils.isEmpty(arr) && allocDimSet.add(arr))
								allocDimStr.append(arr).append(",");
						}
					}
					// Keyed "costcenter@costdriver" (e.g. "1001@2002") and passed to
					// InnerAllocDimFunction, including single-dimension lists that were not added
					// to allocDimStr.
					allocDimMap.put(s.getLong("costcenter") + "@" + s.getLong("costdriver"), allocDim);
				}
			});

			// Passed through to every standard-value query, so values are fetched by the same
			// group cost-account setting.
			Tuple2<Boolean, String> groupCostaccountType = GroupCostHelper.getGroupCostaccountType(costAccountId);
			// 获取成本动因数据
			DataSet stdAndValue = mfgfeeAllocHelper.getCostObjectStdData(orgId, costAccountId, periodId, appNum,costDriverIds, groupCostaccountType);

			CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal,
					ResManager.loadKDString("成本动因", "InnerAlloc_8", "macc-cad-algox"), msgHandler);

			// 获取复合计算成本动因的分配标准值
			String complexDiyNestTips = "";
			// A failure in composite drivers does not stop allocation; the message is kept and
			// shown later as log item 2 with an error flag.
			try{
				DataSet complexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum,
						new ArrayList<>(costDriverIds), "COSTOBJECT", enableMulFactory, false, 0L,groupCostaccountType);
				if(complexDs !=null){
					// Reshapes composite values to the plain standard columns, with zero id, empty
					// bill number and zero unit, so the union lines up column for column.
					complexDs = complexDs.select("costdriver,0L as id,'' as billno,org,manuorg,costcenter,costobject,material,value,'' as billtypenum,0 as unit");
					CadDataSetXLogUtil.logDataSet(complexDs, debugColName, debugColVal,
							ResManager.loadKDString("复合成本动因费用分配标准", "InnerAlloc_10", "macc-cad-algox"), msgHandler);
					stdAndValue = stdAndValue.union(complexDs);
				}
			}catch (Exception ex){
				logger.error("复合成本动因无法获取分配标准值",ex);
				complexDiyNestTips = ex.getMessage();
			}

			// 获取成本中心内分配单待分配数据
			DataSet innerAllocBill = QueryServiceHelper.queryDataSet(algokey, "cad_mfgfeeallocco",
					allocDimStr + "id,billno,manuorg,benefcostcenter,benefcostcenter.name as benefcostcentername,productgroup," +
							"oproperation,workstation,oprdescription,productgroup.grouptype grouptype,"
							+ "procostdriver,procostdriver.name as procostdrivername,costdriver,costdriver.name as costdrivername,amount,"
							+ "baseunit,profitcenter",
					idfilter.toArray(), null);
			// From here rows are bill rows; the joins below add cost object columns to them.
			CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal,
					ResManager.loadKDString("成本中心内分配单", "InnerAlloc_11", "macc-cad-algox"), msgHandler);

			// 含在产品库存类动因时，物料取自成本核算对象
			if (isContainMtfStockDriver(costDriverIds)) {
				// Stock-type drivers take material from the cost object, so the value rows'
				// material is replaced; the INNER join drops value rows whose cost object is not
				// found in cad_costobject.
				Set<Long> costObjectIds =new HashSet<>(256);
				stdAndValue.copy().forEach(s->costObjectIds.add(s.getLong("costobject")));
				if(!CadEmptyUtils.isEmpty(costObjectIds)){
					QFilter idQFilter = new QFilter("id", "in", costObjectIds);
					DataSet costObjectMatDs = QueryServiceHelper.queryDataSet("getcostobjectmat", "cad_costobject",
							"id,material", idQFilter.toArray(), null);
					stdAndValue = stdAndValue.removeFields("material");
					stdAndValue = stdAndValue.join(costObjectMatDs,JoinType.INNER).on("costobject","id")
							.select(stdAndValue.getRowMeta().getFieldNames(),new String[]{"material"}).finish();
				}
			}
			// 保存来源成本动因数据，用来生成报告数据
			DataSet sourceStdAndValue = stdAndValue.copy().select("costdriver,id,billno,org,manuorg,costcenter,costobject,billtypenum,value");
			// With several factories the manufacturing org is a grouping key and is also used in
			// the bill join below; otherwise values from all orgs for the same cost center, driver
			// and cost object are summed together.
			if(enableMulFactory){
				stdAndValue = stdAndValue.groupBy(new String[] { "costdriver", "org", "manuorg",
						"costcenter", "costobject", "material","unit" }).sum("value").finish();
			}else{
				stdAndValue = stdAndValue.groupBy(new String[] { "costdriver", "org", "costcenter",
						"costobject" , "material","unit"}).sum("value").finish();
			}
			CadDataSetXLogUtil.logDataSet(stdAndValue, debugColName, debugColVal,
					ResManager.loadKDString("分组后的分配标准", "InnerAlloc_12", "macc-cad-algox"), msgHandler);

			// 关联产品组
			DataSet pgDs = null;
			// Only bills that carry a product group need the group detail; pgDs stays null
			// otherwise and step 3 is skipped.
			DynamicObjectCollection productGroups = QueryServiceHelper.query("cad_mfgfeeallocco", "productgroup",
					new QFilter[] { idfilter, new QFilter("productgroup", "!=", 0) });
			if(productGroups !=null && !productGroups.isEmpty()){
				Set<Long> pgIds = new HashSet<>(productGroups.size());
				for (DynamicObject productGroup : productGroups) {
					pgIds.add(productGroup.getLong("productgroup"));
				}
				// 查询产品组明细，按id倒序
				if(!pgIds.isEmpty()){
					QFilter pgIdQf = new QFilter("id","in",pgIds);
					QFilter groupTypeQf = new QFilter("grouptype","=","3");
					// Only groups of type "3" are read, and each detail line is tagged hint '1' so
					// the later left join can tell matched rows from unmatched ones.
					pgDs = QueryServiceHelper.queryDataSet("doInnerAlloc.queryPg", "cad_productintogroup",
							"id productgroup,entryentity.material material,entryentity.auxpty auxpty,'1' hint",new QFilter[]{pgIdQf,groupTypeQf},"id desc");
				}
			}

			// 按受益成本中心和成本动因关联分配标准
			if(enableMulFactory){
				// LEFT join fans each bill row out into one row per cost object with a value under
				// the same cost center and driver (and org); bills with no match keep one row with
				// null costobject, which step 1 reports.
				innerAllocBill = innerAllocBill
						.join(stdAndValue.copy(), JoinType.LEFT)
						// 成本中心
						.on("benefcostcenter", "costcenter")
						// 成本动因
						.on("costdriver", "costdriver")
						// 生产组织
						.on("manuorg","manuorg")
						.select(innerAllocBill.getRowMeta().getFieldNames(),
								new String[] { "unit", "costobject", "material", "value" } )
						.finish();
			}else{
				innerAllocBill = innerAllocBill
						.join(stdAndValue.copy(), JoinType.LEFT)
						// 成本中心
						.on("benefcostcenter", "costcenter")
						// 成本动因
						.on("costdriver", "costdriver")
						.select(innerAllocBill.getRowMeta().getFieldNames(),
								new String[] { "unit", "costobject", "material", "value" })
						.finish();
			}

			// 获取分配标准所包含的成本核算对象Id
			Set<Long> costObjectIds = new HashSet<>(256);
			// Iterating stdAndValue here is why the joins above used copy(): a DataSet is consumed
			// once it is read.
			for (Row row : stdAndValue) {
				costObjectIds.add(row.getLong("costobject"));
			}

			//获取产品类型，是否委外，物料，辅助属性，利润中心
			QFilter qfCostObjectId = new QFilter("id", "in", costObjectIds);
			// allocDimStr again prefixes the dimension fields so each cost object's own dimension
			// values can be compared with the bill's.
			DataSet costObjectData = QueryServiceHelper.queryDataSet("macc-innerAlloc", "cad_costobject", allocDimStr +
					"id,billno as costobjectnumber,producttype,isoutsource,material,auxpty,profitcenter pfid", qfCostObjectId.toArray(), null);
			List<String> costObjectFields = Lists.newArrayList("producttype","isoutsource","auxpty","costobjectnumber","pfid");
			// Cost object dimension values are renamed with the "costobject" prefix, e.g. field
			// "x" becomes "costobjectx", so they don't clash with the bill's field of the same
			// name.
			allocDimSet.forEach(s-> costObjectFields.add(s +" as "+ COSTOBJECT_DIM_PRE +s));
			innerAllocBill = innerAllocBill.leftJoin(costObjectData).on("costobject", "id")
					.select(innerAllocBill.getRowMeta().getFieldNames(), costObjectFields.toArray(new String[0]))
					.finish();

			// For profit-center cost accounts the rows are regrouped per bill id and passed
			// through ProfitCenterFilterFunction before any further step.
			boolean isProfitCenter = ProfitCenterHelper.isProfitCenterCostAccount(costAccountId);
			if (isProfitCenter){
				innerAllocBill = innerAllocBill.groupBy(new String[] { "id"})
						.reduceGroup(new ProfitCenterFilterFunction(innerAllocBill.getRowMeta(),new String[]{"costobject"}));
			}
			// The AlgoX job runs only when some multi-field dimension was configured; otherwise
			// rows go on unchanged.
			if(!CadEmptyUtils.isEmpty(allocDimSet)){
				// The parameter defaults to "1", so empty-dimension filtering is on only when it
				// is explicitly set to "0".
				boolean filterEmptyDim = "0".equals(CadBgParamUtils.getCadBgParamForString("allocFilterEmptyDim", "1"));
				// 开始算法引擎处理过程
				JobSession session = AlgoX.createSession("InnerAlloc.doInnerAlloc");

				//按配置的分配维度处理
				Input processingAllocInput = new DataSetInput(innerAllocBill);
				// Rows are grouped by beneficiary cost center and driver, so each reduceGroup call
				// sees all candidate cost objects for one standard and can match them using
				// allocDimMap.
				DataSetX dataSetX = session.fromInput(processingAllocInput);

				InnerAllocDimFunction function = new InnerAllocDimFunction(
						innerAllocBill.getRowMeta(),allocDimMap,false,filterEmptyDim);
				DataSetX mainDataSet = dataSetX.groupBy(new String[] { "benefcostcenter","costdriver"}).reduceGroup(function);

				// The output keeps the input row meta, so the reduce function must emit rows with
				// the same columns.
				DataSetOutput dataSetOutput = new DataSetOutput(innerAllocBill.getRowMeta());
				String resultId = dataSetOutput.getId();
				mainDataSet.output(dataSetOutput);
				// 执行算法
				try {
					// Commit runs the job and blocks for up to 60 minutes; timeout exceptions
					// propagate to the outer catch and end as a Failure report.
					session.commit(60, TimeUnit.MINUTES);
				} catch (CommitTimeoutException | RunningTimeoutException e) {
					throw e;
				}
				// readDataSet must come after commit, since the result id only holds data once the
				// job has finished.
				innerAllocBill  = session.readDataSet(resultId);
			}
			CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal,
					ResManager.loadKDString("参与分配数据", "InnerAlloc_13", "macc-cad-algox"), msgHandler);


			// Counter for log entry order; some later entries reuse a saved seq so they merge into
			// an earlier item rather than adding a new one.
			int reportSeq = 0;
			// ==============================1、成本核算对象为空或成本对象不是产品(过滤掉)======================================
			DataSet noncostobject = innerAllocBill.copy().filter("costobject is null");
			String fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值。", "InnerAlloc_0", "macc-cad-algox");
			String fcheckdetail = ResManager.loadKDString("查看详情", "InnerAlloc_1", "macc-cad-algox");
			reportSeq++;
			reportParamJs.put("seq", reportSeq);					//执行结果序号
			reportParamJs.put("checkitem", fcheckitem);				//检查项
			reportParamJs.put("checkdetail", fcheckdetail);			//检查结果
			reportParamJs.put("allocresult","1");					//是否有异常
			reportParamJs.put("detailInfo", ResManager.loadKDString("没有符合的分配标准/分配标准值", "InnerAlloc_2",
					"macc-cad-algox"));//记录分配过程信息在分配日志详情页面展示
			//序号
			int notAllocDriverSeq = reportSeq;
			Map<Integer,Long> seqToEntryIdMap = new HashMap<>(4);
			// seqToEntryIdMap keeps the entry created here, so the process-cost check below, which
			// reuses notAllocDriverSeq, can attach its rows to the same log item.
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(),
					noncostobject,new HashSet(),seqToEntryIdMap,false);

			// 将没有成本核算对象或不是产品的数据过滤掉
			innerAllocBill = innerAllocBill.filter("costobject is not null and producttype = 'C'");
			// Rows are also dropped here when the cost object's product type is not 'C'; if
			// nothing is left the run ends as Failure, with no database writes.
			if(innerAllocBill.isEmpty()){
				MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
				return AllocResultEnum.Failure.getResult();
			}

			// ===============================2、动因计算没有符合的值，校验复合不能取值===================================
			fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值。", "InnerAlloc_5", "macc-cad-algox");
			// Written even when no composite error occurred, with allocresult "1"; "2" marks an
			// error.
			reportSeq++;
			reportParamJs.put("seq", reportSeq);					//执行结果序号
			reportParamJs.put("checkitem", fcheckitem);				//检查项
			reportParamJs.put("checkdetail", complexDiyNestTips);  	//检查结果
			if(StringUtils.isNotEmpty(complexDiyNestTips)){
				reportParamJs.put("allocresult","2");				//是否有异常
			}else{
				reportParamJs.put("allocresult","1");				//是否有异常
			}
			// Saved so the process-level composite check can write into the same log item.
			int complexDiySeq = reportSeq;
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), null);

			// ==============================3、关联是否为生产组产品数据======================================
			if (pgDs != null && !pgDs.isEmpty()) {
				// After the left join, hint is '1' only for materials listed in the group. The
				// filter keeps rows of type "3" groups only when hint is '1', and keeps every row
				// without a group or with another group type.
				innerAllocBill = innerAllocBill.leftJoin(pgDs)
						.on("productgroup", "productgroup")
						.on("material", "material")
						.on("auxpty","auxpty")
						.select(innerAllocBill.getRowMeta().getFieldNames(), new String[] { "hint" })
						.finish();
				//产品组类型为3时只保留产品组内的物料，其他行保留
				innerAllocBill = innerAllocBill.filter("hint='1' and productgroup!=0L and grouptype=='3' or productgroup=0L or productgroup!=0L and grouptype!='3'");
				CadDataSetXLogUtil.logDataSet(innerAllocBill, debugColName, debugColVal,
						ResManager.loadKDString("关联产品组后最终分配数据", "InnerAlloc_14", "macc-cad-algox"), msgHandler);
			}


			// Process costing splits rows into those whose cost object's production order has a
			// process structure, which are re-spread by process, and those without one, which are
			// allocated as before.
			if (enableProcessCost) {

				// 过滤工序成本动因为空或0的数据，并提示
				DataSet nonProCostDriverDs = innerAllocBill.copy().filter("procostdriver is null or procostdriver = 0");
				// Reuses item 1's seq and seqToEntryIdMap, so rows missing a process driver appear
				// under the same log item as rows missing a standard.
				fcheckitem = ResManager.loadKDString("成本中心没有符合的分配标准/分配标准值。", "InnerAlloc_0", 
						"macc-cad-algox");
				fcheckdetail = ResManager.loadKDString("查看详情", "InnerAlloc_1", 
						"macc-cad-algox");
				reportParamJs.put("seq", notAllocDriverSeq);			//执行结果序号
				reportParamJs.put("checkitem", fcheckitem);				//检查项
				reportParamJs.put("checkdetail", fcheckdetail);  		//检查结果
				reportParamJs.put("allocresult","1");					//是否有异常
				reportParamJs.put("detailInfo", ResManager.loadKDString("没有设置对应的工序分配标准。", "InnerAlloc_15",
						"macc-cad-algox"));	//记录分配过程信息在分配日志详情页面展示
				// 存在没有工序成本动因的，提示并阻断
				MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(), 
						nonProCostDriverDs,new HashSet(),seqToEntryIdMap,true);
				// The entry is written first, even when empty; any bill row without a process
				// driver then stops the whole batch as Failure.
				if (!nonProCostDriverDs.isEmpty()) {
					MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
					return AllocResultEnum.Failure.getResult();
				}
				// 获取成本核算对象的生产工单
				DataSet costObjectDs = QueryServiceHelper.queryDataSet("getcostobjectinfo",
						"cad_costobject", allocDimStr + "id,probill", qfCostObjectId.toArray(), null);
				// The probill values are matched against process structures; a non-null
				// mftorderentryid after the left join means the order has process data.
				Set<Long> proBillIds = new HashSet<>(256);
				costObjectDs.copy().forEach(s-> proBillIds.add(s.getLong("probill")));
				// 工序结构与工单关联，如果关联上说明工单下存在工序，反之代表该工单下无工序数据
				QFilter qFilter = new QFilter("mftorderentryid", "in", proBillIds);
				DataSet processStructureDs = QueryServiceHelper.queryDataSet("getprocessstr",
						"cad_processstructure", "mftorderentryid", qFilter.toArray(), null).distinct();
				costObjectDs = costObjectDs.leftJoin(processStructureDs).on("probill", "mftorderentryid")
						.select(costObjectDs.getRowMeta().getFieldNames(), new String[] { "mftorderentryid" })
						.finish();
				// 将工序结构的工单关联到待分配数据中
				innerAllocBill = innerAllocBill.leftJoin(costObjectDs)
						.on("costobject", "id")
						.select(innerAllocBill.getRowMeta().getFieldNames(), new String[] { "mftorderentryid" })
						.finish();

				// Rows without process data get processentryid 0 and provalue 0.0 so they have the
				// same columns as the process rows for the later union.
				DataSet secInnerAllocBill = innerAllocBill.filter("mftorderentryid > 0");
				// 工单下无工序的分配数据
				DataSet noSecInnerAllocBill = innerAllocBill
						.filter("mftorderentryid is null or mftorderentryid = 0")
						.addFields(new String[]{"0L","0.0"}, new String[] { "processentryid", "provalue" });

				//分配标准明细（动因计算）
				DataSet proCostObjectStdData = mfgfeeAllocHelper.getProCostObjectStdData(orgId, costAccountId, periodId, appNum,
						proCostDriverIds,groupCostaccountType);

				//处理工序动因的复合计算
				String proComplexDiyNestTips = "";
				try{
					// The process drivers are added into costDriverIds itself, so the composite
					// query below covers both plain and process drivers.
					costDriverIds.addAll(proCostDriverIds);
					DataSet proComplexDs = mfgfeeAllocHelper.getComplexValueDiy(orgId, costAccountId, periodId, appNum,
							new ArrayList<>(costDriverIds), "OPRNO", enableMulFactory, false,0L,
							groupCostaccountType);
					if(proComplexDs !=null){
						// Summed per process entry and cost center, then padded with id, billno,
						// billtypenum and unit, so the composite rows match the process standard
						// columns for the union.
						proComplexDs = proComplexDs.groupBy(new String[]{"costdriver", "org", "manuorg",
								"costcenter", "costobject","material","processentryid","oproperation","workstation",
								"oprdescription","pccostcenter"}).sum("value")
								.finish().addFields(new String[]{"0L","''","''","0L"},new String[]{"id","billno","billtypenum","unit"});
						CadDataSetXLogUtil.logDataSet(proComplexDs, debugColName, debugColVal,
								ResManager.loadKDString("复合成本动因费用分配标准", "InnerAlloc_10", "macc-cad-algox"), msgHandler);
						proCostObjectStdData = DataSetUtils.union(proCostObjectStdData,proComplexDs);
					}
				}catch (Exception ex){
					logger.error("工序复合成本动因无法获取分配标准值",ex);
					proComplexDiyNestTips = ex.getMessage();
				}
				// Zero values are dropped before joining, so a process whose only value is zero
				// counts as having no standard.
				proCostObjectStdData = proCostObjectStdData.filter("value != 0");

				fcheckitem = ResManager.loadKDString("复合成本动因无法获取分配标准值。", "InnerAlloc_5", "macc-cad-algox");
				// Overwrites the earlier composite log item, by its saved seq, with the
				// process-level composite outcome.
				reportParamJs.put("seq", complexDiySeq);				//执行结果序号
				reportParamJs.put("checkitem", fcheckitem); 			//检查项
				reportParamJs.put("checkdetail", proComplexDiyNestTips);//检查结果
				if(StringUtils.isNotEmpty(proComplexDiyNestTips)){
					reportParamJs.put("allocresult","2");				//是否有异常
				}else{
					reportParamJs.put("allocresult","1");				//是否有异常
				}
				MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(),null,
						new HashSet(),seqToEntryIdMap,true);

				// Matched on process driver, cost object and cost center; a row without any
				// matching process standard keeps a null processentryid.
				secInnerAllocBill = secInnerAllocBill.join(proCostObjectStdData, JoinType.LEFT)
						.on("procostdriver", "costdriver").on("costobject", "costobject")
						.on("benefcostcenter", "pccostcenter")
						.select(secInnerAllocBill.getRowMeta().getFieldNames(),
								new String[] { "processentryid", "oproperation as prooproperation",
										"workstation as proworkstation", "oprdescription as prooprdescription",
										"value as provalue" })
						.finish();

				// Bill ids of rows with no process standard are gathered in noProAllocValueBillIds
				// during the write; every row of those bills is removed after the union below, not
				// only the unmatched rows.
				DataSet noProInnerAllocBill = secInnerAllocBill.copy().filter("processentryid is null");

				fcheckitem = ResManager.loadKDString("成本核算对象没有符合的工序分配标准值。", "InnerAlloc_18",
						"macc-cad-algox");
				fcheckdetail = ResManager.loadKDString("查看详情", "InnerAlloc_1", "macc-cad-algox");
				reportSeq++;
				reportParamJs.put("seq", reportSeq);				//执行结果序号
				reportParamJs.put("checkitem", fcheckitem);			//检查项
				reportParamJs.put("checkdetail", fcheckdetail);		//检查结果
				reportParamJs.put("allocresult","1");				//是否有异常
				reportParamJs.put("isproalloc", true);				//是否为工序
				reportParamJs.put("detailInfo", ResManager.loadKDString("没有符合的分配标准值", "InnerAlloc_19",
						"macc-cad-algox"));//记录分配过程信息在分配日志详情页面展示
				Set<Long> noProAllocValueBillIds = new HashSet<>(16);
				MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(),
						noProInnerAllocBill,noProAllocValueBillIds,new HashMap<>(),false);

				// The job first reduces each bill's rows, then each bill and cost object pair,
				// using the two process functions; the output keeps the input row meta.
				DataSet proInnerAllocBill = secInnerAllocBill.filter("processentryid > 0");
				JobSession session = AlgoX.createSession("InnerAlloc.proInnerAllocBill");
				Input processingAllocInput = new DataSetInput(proInnerAllocBill);
				DataSetX dataSetX = session.fromInput(processingAllocInput);

				// Grouping by id first hands all of a bill's process rows to
				// InnerProAllocDimFunction together.
				dataSetX = dataSetX.groupBy(new String[] { "id"})
						.reduceGroup(new InnerProAllocDimFunction(proInnerAllocBill.getRowMeta()));

				DataSetX mainDataSet = dataSetX.groupBy(new String[] { "id","costobject"})
						.reduceGroup(new ProAllocValueCalcFunction(proInnerAllocBill.getRowMeta()));

				DataSetOutput dataSetOutput = new DataSetOutput(proInnerAllocBill.getRowMeta());
				String resultId = dataSetOutput.getId();
				mainDataSet.output(dataSetOutput);
				// 执行算法
				try {
					session.commit(60, TimeUnit.MINUTES);
				} catch (CommitTimeoutException | RunningTimeoutException e) {
					throw e;
				}

				// As with the first job, results are readable only after commit returns.
				proInnerAllocBill = session.readDataSet(resultId);

				// 合并工序与非工序的单据数据
				innerAllocBill = DataSetUtils.union(noSecInnerAllocBill, proInnerAllocBill).removeFields(new String[] {"provalue"});

				// 排除无对应成本对象分配标准值的单据入账数据
				if (!CadEmptyUtils.isEmpty(noProAllocValueBillIds)) {
					// setToSql turns the id set into the SQL list used in the filter.
					innerAllocBill = innerAllocBill
							.filter("id not in " + MfgfeeAllocHelper.setToSql(noProAllocValueBillIds));
				}

			} else {
				// 不启用工序分配时，新增工序id字段，默认值为0
				innerAllocBill = innerAllocBill.addField("0L", "processentryid");
			}

			// =========================4、其他未过滤掉的异常数据======================================================
			// 通过分组一次计算出总值有效的单据
			//过滤掉分配标准明细分配标准值为0的数据（值可能为负数）
			DataSet totalnotprod = innerAllocBill.copy().executeSql(
					"select id,benefcostcenter,costdriver,sum(value) totalvalue group by id,benefcostcenter,costdriver");
			// totalvalue is the sum of value over each bill, cost center and driver group,
			// attached by an INNER join on id only. Values may be negative, so a sum of zero is
			// possible even with nonzero rows.
			innerAllocBill = innerAllocBill.join(totalnotprod, JoinType.INNER).on("id", "id")
					.select(innerAllocBill.getRowMeta().getFieldNames(), new String[] { "totalvalue" }).finish();

			// Bills whose values sum to zero can't be split proportionally; they are logged and
			// removed by the next filter.
			DataSet totalValueEuqalsZero = innerAllocBill.copy().filter("totalvalue=0");
			fcheckitem = ResManager.loadKDString("分配标准值合计为0。", "InnerAlloc_3", "macc-cad-algox");
			reportSeq++;
			reportParamJs.put("seq", reportSeq);				//执行结果序号
			reportParamJs.put("checkitem", fcheckitem);			//检查项
			reportParamJs.put("checkdetail", fcheckdetail);		//检查结果
			reportParamJs.put("allocresult","1");				//是否有异常
			reportParamJs.put("detailInfo", ResManager.loadKDString("分配标准值合计为0。如修改分配标准，需重新导入数据。",
					"InnerAlloc_4","macc-cad-algox"));//记录分配过程信息在分配日志详情页面展示
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(),totalValueEuqalsZero);

			// Rows with value 0 are removed too; they would only add zero-amount entries. Example:
			// amount 100 with values 1 and 2 gives total 3 and allocamount 33.333… and 66.666….
			innerAllocBill = innerAllocBill.filter("totalvalue!=0 and value!=0");
			//计算分配金额
			innerAllocBill = innerAllocBill.addField("amount*value/totalvalue","allocamount");

			// Ends as Failure when every row was filtered out; this also ensures the grouping loop
			// below gets at least one row.
			if(innerAllocBill.isEmpty()){
				MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
				return AllocResultEnum.Failure.getResult();
			}

			// Sorting by id brings each bill's rows together for the loop. Within the same cost
			// center and driver, rows ascend by value, so the row that absorbs the rounding
			// remainder has the largest value in that run.
			innerAllocBill = innerAllocBill.orderBy(new String[] { "id", "benefcostcenter",
					"costdriver", "value"});
			// Holds the rows of the bill currently being read; it is cleared after each
			// dealCurList call.
			List<Row> curList = new ArrayList<>(10);
			// -1 marks that no row has been read yet; the first row only starts the first group.
			long flagId = -1L;

			// Reads a copy because innerAllocBill is read again below for the calc report join.
			for (Row row : innerAllocBill.copy()) {
				// 第一次，初始化，取当前值
				if (flagId == -1L) {
					flagId = row.getLong("id");
					curList.add(row);
					continue;
				}
				// 如果当前单据ID与之前的单据ID相同则将当前行数据放入数组
				if( row.getLong("id").equals(flagId)){
					// Same bill: collect the row. A change of id flushes the finished group before
					// the new row starts the next one.
					curList.add(row);
				} else {
					// dealCurList needs a non-empty list, which holds because a group always gets
					// its first row before it is flushed.
					dealCurList(curList, orgId, costAccountId, periodId, appNum, isDisableAllocCalcReport);
					curList.clear();
					// 当前行进入新行
					curList.add(row);
					flagId = row.getLong("id");
				}
			}
			// 最后一组需要按行生成sql
			dealCurList(curList, orgId, costAccountId, periodId, appNum, isDisableAllocCalcReport);

			//生成报告（来源动因数据）
			if(isDisableAllocCalcReport){
				// Each source value row is linked to the allocation bill it fed by cost center,
				// driver, cost object, and also by manuorg when several factories are enabled.
				DataSet innerReportDs;
				if(enableMulFactory){
					innerReportDs = sourceStdAndValue.join(innerAllocBill,JoinType.LEFT).on("manuorg","manuorg")
							.on("costcenter","benefcostcenter").on("costdriver","costdriver")
							.on("costobject","costobject")
							.select(sourceStdAndValue.getRowMeta().getFieldNames(),new String[]{"id as innerallocid"})
							.finish();
				}else{
					innerReportDs = sourceStdAndValue.join(innerAllocBill,JoinType.LEFT).on("costcenter","benefcostcenter")
							.on("costdriver","costdriver").on("costobject","costobject")
							.select(sourceStdAndValue.getRowMeta().getFieldNames(),new String[]{"id as innerallocid"})
							.finish();
				}
				// Source rows that fed no allocated bill are dropped.
				innerReportDs = innerReportDs.filter("innerallocid is not null and innerallocid != 0");
				// Rows with a real source document id are reported as is, with an empty
				// calculation result.
				DataSet simpleDs = innerReportDs.filter("id is not null and id != 0").addField("''","calcresult");
				// Zero-id rows came from composite drivers and have no source document; their
				// details are taken from existing calc report rows flagged iscalcdata for the same
				// org, account, period and app.
				DataSet formulaDs = innerReportDs.filter("id is null or id == 0");
				QFilter queryQFilter = new QFilter("org","=",orgId);
				queryQFilter.and("costaccount","=",costAccountId);
				queryQFilter.and("period","=",periodId);
				queryQFilter.and("appnum","=",appNum);
				queryQFilter.and("iscalcdata","=",Boolean.TRUE);
				DataSet allocCalcReportRow = QueryServiceHelper.queryDataSet("queryalloccalcreport", "cad_alloccalcreport",
						"costaccount,manuorg,entryentity.benefcostcenter as costcenter,costdriver,entryentity.costobject costobject,"
						+"entryentity.bizbillid bizbillid,entryentity.seq seq,entryentity.billtypenum billtypenum,entryentity.billnumber "
						+"billnumber,entryentity.allocvalue allocvalue,entryentity.calcresult calcresult", queryQFilter.toArray(), null);
				// The INNER join keeps only composite rows with stored calc details; distinct
				// removes duplicates the join can create.
				formulaDs = formulaDs.join(allocCalcReportRow,JoinType.INNER)
						.on("costcenter","costcenter").on("costdriver","costdriver").on("costobject","costobject")
						.select(new String[]{"manuorg","costcenter","innerallocid"},
								new String[]{"costobject","bizbillid as id","billtypenum","billnumber as billno","allocvalue as value","calcresult","seq"})
						.finish().distinct();
				// Simple rows get a null seq so the union matches; sorting by innerallocid lets
				// the loop restart numbering at each bill.
				DataSet totalDealReportDs = DataSetUtils.union(formulaDs,simpleDs.addNullField("seq"))
						.orderBy(new String[]{"innerallocid","manuorg","costcenter","costobject","seq"});

				// The entry sequence counts from 0 within each bill: three rows for bill A then
				// one for bill B get 0, 1, 2, then 0.
				int reportEntrySeq = 0;
				long flagInnerAllocId = -1L;
				while (totalDealReportDs.hasNext()) {
					Row row = totalDealReportDs.next();
					long innerAllocId = row.getLong("innerallocid");
					if(flagInnerAllocId == innerAllocId){
						reportEntrySeq ++;
					}
					else{
						reportEntrySeq =0;
						flagInnerAllocId = innerAllocId;
					}
					// Nulls become 0, BigDecimal.ZERO, or a single space, so every column gets a
					// non-null value.
					reportEntryParams.add(new SqlParameter[] {
							new SqlParameter("fid", Types.BIGINT, innerAllocId),
							new SqlParameter("FEntryId", Types.BIGINT, MfgfeeAllocHelper.getId()),
							new SqlParameter("FSeq", Types.BIGINT, reportEntrySeq),
							new SqlParameter("fcostobjectid", Types.BIGINT, row.getLong("costobject") == null ? 0L : row.getLong("costobject")),
							new SqlParameter("fbizbillid", Types.BIGINT, row.getLong("id") == null ? 0L : row.getLong("id")),
							new SqlParameter("fbilltypenum", Types.VARCHAR, row.getString("billtypenum") == null ? " " : row.getString("billtypenum")),
							new SqlParameter("fbillnumber", Types.VARCHAR, row.getString("billno") == null ? " " : row.getString("billno")),
							new SqlParameter("fallocvalue", Types.DECIMAL,row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value")),
							new SqlParameter("fcalcresult", Types.VARCHAR, row.getString("calcresult") == null ? " " : row.getString("calcresult"))});
				}
			}
		} catch (Exception e) {
			// Only the first 255 characters of the error message are stored in the log entry.
			logger.error("成本中心内分配失败：", e);
			reportParamJs.put("seq", 99);						//执行结果序号
			reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "InnerAlloc_6",
					"macc-cad-algox"));				//检查项
			String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。",
					"InnerAlloc_7", "macc-cad-algox") : e.getMessage();
			reportParamJs.put("checkdetail", errorMessage.length()>255?errorMessage.substring(0, 255):errorMessage);  //检查结果
			reportParamJs.put("allocresult","2");				//是否有异常
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(),null);
			// 写报告：拼接报告主表数据串
			MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
			return AllocResultEnum.Failure.getResult();
		}

		logger.info(String.format("【成本中心内分配-分配并构造sql生成】耗时:%s", System.currentTimeMillis()-start));

		// Writes happen only after every bill has been processed; the report is then marked
		// ALLSUCCESS or Failure depending on whether they succeed.
		String result;
		try{
			logger.info("中心内分配:开始执行日志插入，共 {} 条",billParams.size());

			// idSet is non-empty here, because reaching this point requires a non-empty
			// innerAllocBill and so at least one dealCurList call.
			String idSqlSet = MfgfeeAllocHelper.setToSql(idSet);
			// Old result rows are deleted before insert, so rerunning a bill replaces its results
			// instead of adding duplicates.
			DB.execute(DBRoute.of("cal"), "delete from t_cad_mfgfeealloccoentry where fid in "+idSqlSet);
			if(isDisableAllocCalcReport){
				// Calc report headers and entries are replaced the same way, but only when calc
				// reports are generated.
				DeleteServiceHelper.delete("cad_alloccalcreport", new QFilter[] { new QFilter("id", "in", idSet) });
				DB.execute(DBRoute.of("cal"), "delete from t_cad_alloccreportentry where fid in "+idSqlSet);
			}
			// Order: entries, bill updates, then report headers and details; each list is split
			// into batches of 200.
			if(entryParams.size()>0){
				executeBatchPartition(insert_innerAllocEntry_sql,entryParams);
			}
			if(billParams.size()>0){
				executeBatchPartition(update_InnerAllocBill_sql,billParams);
			}
			if(reportBillParams.size()>0 && isDisableAllocCalcReport){
				executeBatchPartition(insert_allocCalReport_sql,reportBillParams);
			}
			// Not checked against the flag, because reportEntryParams is only filled when calc
			// reports are enabled.
			if(reportEntryParams.size()>0){
				executeBatchPartition(insert_allocCalReportEntry_sql,reportEntryParams);
			}

			logger.info("中心内分配:结束日志插入");

			// 写报告：拼接报告主表数据串
			result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.ALLSUCCESS.getResult());
		}catch (Exception e){
			// A database failure produces the same seq 99 entry as an allocation error, and result
			// becomes the Failure report string.
			logger.error("成本中心内分配失败", e);
			reportParamJs.put("seq", 99);						//执行结果序号
			reportParamJs.put("checkitem", ResManager.loadKDString("分配出现错误", "InnerAlloc_6",
					"macc-cad-algox"));				//检查项
			String errorMessage = e.getMessage() == null ? ResManager.loadKDString("异常信息为空，请查日志分析。",
					"InnerAlloc_7", "macc-cad-algox") : e.getMessage();
			reportParamJs.put("checkdetail", errorMessage.length()>255?errorMessage.substring(0, 255):errorMessage);   //检查结果
			reportParamJs.put("allocresult","2");						//是否有异常
			MfgfeeAllocReportHelper.writeInnerAllocReportEntry(reportId, reportParamJs.toString(),null);
			// 写报告：拼接报告主表数据串
			result = MfgfeeAllocReportHelper.writeReport(reportId, reportParamStr, AllocResultEnum.Failure.getResult());
		}

		logger.info(String.format("【成本中心内分配-执行sql】耗时:%s", System.currentTimeMillis() - start));

		return result;
	}

	/**
	 * True when a stock driver id is among the drivers, either directly or inside the expanded
	 * formula of a composite driver. Only drivers flagged iscomplexcd are queried for formulas.
	 */
	private boolean isContainMtfStockDriver(Set<Long> costDriverIds) {
		if (costDriverIds.contains(CostDriverIdConstant.MFT_STOCK_SCA)
				|| costDriverIds.contains(CostDriverIdConstant.MFT_STOCK_ACA)) {
			return true;
		}
		QFilter qFilter = new QFilter("id", "in", costDriverIds);
		qFilter.and("iscomplexcd", "=", Boolean.TRUE);
		DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet("getcostdriver", "cad_costdriver",
				"id,formula,number,name,costtype", qFilter.toArray(), null);
		// Returns at the first formula that mentions a stock driver; formulas that can't be
		// expanded are logged and the exception is rethrown.
		for (Row row : costCenterComplexDriverDs) {
			String formula = row.getString("formula");
			String currentNumber = row.getString("number");
			String currentName = row.getString("name");
			long complexDriverId = row.getLong("id");
			try{
				formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
			}catch (KDBizException e) {
				logger.error("getCompleteFormula error, formula is:{}", formula);
				throw e;
			}
			// A plain text search of the expanded formula for each stock driver's id written as a
			// decimal string.
			if (formula.contains(String.valueOf(CostDriverIdConstant.MFT_STOCK_SCA))
					|| formula.contains(String.valueOf(CostDriverIdConstant.MFT_STOCK_ACA))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns one bill's rows into result parameters. Each non-final row uses allocamount rounded to
	 * amtprecision with mode 5 (ROUND_HALF_DOWN), and the final row takes the bill amount minus
	 * their sum, so the total equals the amount exactly. Example: amount 100.00 split 1:2 with
	 * precision 2 gives 33.33 then 100.00 − 33.33 = 66.67. Adds one bill update and, if enabled,
	 * one report header per bill.
	 */
	private void dealCurList(List<Row> curList, long orgId, long costAccountId, long periodId, String appNum, Boolean isDisableAllocCalcReport) {
		// All rows in the list share this id; it is added to idSet so the bill's old results are
		// deleted before the insert.
		Long id = curList.get(0).getLong("id");
		idSet.add(id);
		int seq = 0;
		// 分配金额累计，默认0
		BigDecimal allocSum = BigDecimal.ZERO;

		// 开始循环当前需要分配的行
		for (Row row : curList) {
			// Mode 4 is ROUND_HALF_UP; value and totalvalue are stored with 10 decimals.
			BigDecimal value = row.getBigDecimal("value").setScale(10,4);
			BigDecimal totalvalue = row.getBigDecimal("totalvalue").setScale(10,4);
			String outsourcetype = "";
			// Outsourced cost objects are marked "C"; others are stored with an empty string.
			if (row.getBoolean("isoutsource")) {
				outsourcetype = "C";
			}
			// 如果是最后一行，分配金额等于单据金额 - 之前累计分配金额
			if(seq == curList.size()-1) {
				// amount and totalvalue are the same on every row of a bill, so reading them from
				// the final row gives the bill's figures.
				BigDecimal allocAmt = row.getBigDecimal("amount").subtract(allocSum);

				// 最后一行分配结果入库参数
				entryParams.add(new SqlParameter[] {
						new SqlParameter("fid", Types.BIGINT, id),
						new SqlParameter("FEntryId", Types.BIGINT, MfgfeeAllocHelper.getId()),
						new SqlParameter("FSeq", Types.BIGINT, seq++),
						new SqlParameter("fmaterialid", Types.BIGINT, row.getLong("material")),
						new SqlParameter("fcostobjectid", Types.BIGINT, row.getLong("costobject")),
						new SqlParameter("fallocamt", Types.DECIMAL, allocAmt),
						new SqlParameter("fallocvalue", Types.DECIMAL,value),
						new SqlParameter("fauxptyid", Types.BIGINT, row.getLong("auxpty")),
						new SqlParameter("fprocessentryid", Types.BIGINT,
								CadEmptyUtils.isEmpty(row.getLong("processentryid")) ? 0L : row.getLong("processentryid")),
						new SqlParameter("foutsourcetype", Types.NVARCHAR, outsourcetype) });

				// 单据分配结果入库参数，只有一条(当前行为最后1行)
				// 分配标准实际数量=实际分配标准值合计数
				// 分配标准实际分配率=分配金额/实际分配标准值合计数
				BigDecimal ratio = row.getBigDecimal("amount").divide(totalvalue,new MathContext(10, RoundingMode.HALF_UP));
				// ratio is amount / totalvalue rounded HALF_UP to 10 significant digits, e.g. 100
				// / 3 = 33.33333333. totalvalue can't be zero here because zero totals were
				// filtered out before the loop.
				billParams.add(new SqlParameter[] {
						new SqlParameter("fcostdriverqty", Types.DECIMAL, totalvalue),
						new SqlParameter("factualrate", Types.DECIMAL, ratio),
						new SqlParameter("fallocorid", Types.BIGINT, allocUser),
						new SqlParameter("falloctime", Types.DATE, allocDate),
						new SqlParameter("fid", Types.BIGINT, id) });

				//生成分配报告
				if(isDisableAllocCalcReport){
					// Header fields such as manuorg, cost center, driver and base unit come from
					// the bill's final row.
					reportBillParams.add(new SqlParameter[] {
							new SqlParameter("fid", Types.BIGINT, id),
							new SqlParameter("forgid", Types.BIGINT, orgId),
							new SqlParameter("fcostaccountid", Types.BIGINT, costAccountId),
							new SqlParameter("fmanuorgid", Types.BIGINT, row.getLong("manuorg")),
							new SqlParameter("fperiodid", Types.BIGINT, periodId),
							new SqlParameter("fcostcenterid", Types.BIGINT, row.getLong("benefcostcenter")),
							new SqlParameter("fallocbillno", Types.VARCHAR, row.getString("billno")),
							new SqlParameter("fcostdriverid", Types.BIGINT, row.getLong("costdriver")),
							new SqlParameter("fbaseunitid", Types.BIGINT, row.getLong("baseunit")),
							new SqlParameter("falloctime", Types.DATE, allocDate),
							new SqlParameter("fappnum", Types.VARCHAR, appNum)});
				}
				// 是最后一行，生成入库参数后，跳出循环
				continue;
			}

			// 分配金额
			BigDecimal allocAmt = row.getBigDecimal("allocamount").setScale(amtprecision,5);
			// 累计分配金额
			allocSum = allocSum.add(allocAmt);
			// 生成分配结果入库参数
			entryParams.add(new SqlParameter[] {
					new SqlParameter("fid", Types.BIGINT, id),
					new SqlParameter("FEntryId", Types.BIGINT, MfgfeeAllocHelper.getId()),
					new SqlParameter("FSeq", Types.BIGINT, seq++),
					new SqlParameter("fmaterialid", Types.BIGINT, row.getLong("material")),
					new SqlParameter("fcostobjectid", Types.BIGINT, row.getLong("costobject")),
					new SqlParameter("fallocamt", Types.DECIMAL, allocAmt),
					new SqlParameter("fallocvalue", Types.DECIMAL,value),
					new SqlParameter("fauxptyid", Types.BIGINT, row.getLong("auxpty")),
					new SqlParameter("fprocessentryid", Types.BIGINT,
							CadEmptyUtils.isEmpty(row.getLong("processentryid")) ? 0L : row.getLong("processentryid")),
					new SqlParameter("foutsourcetype", Types.NVARCHAR, outsourcetype) });
		}
	}

	/**
	 * Lists.partition cuts the list into consecutive slices; for example 450 parameter sets run as
	 * batches of 200, 200 and 50.
	 */
	private void executeBatchPartition(String sql, List<Object[]> params){
		List<List<Object[]>> partitions = Lists.partition(params,200);
		for(List<Object[]> partition : partitions){
			DB.executeBatch(DBRoute.of("cal"), sql, partition);
		}
	}


	/**
	 * Builds the initial report JSON from the first bill. It reads allocDate and allocUser, so it
	 * must run after doInnerAlloc has set them.
	 */
	private String buildReportParamStr(List<Long> ids) {
		QFilter idfilter = new QFilter("id", "in", ids);

		// 可为批量单据，先取第1条
		DynamicObject onebill = QueryServiceHelper.queryOne("cad_mfgfeeallocco",
				"org,costaccount,manuorg,period,currency,currency.amtprecision amtprecision", idfilter.toArray());

		// Unlike doInnerAlloc, this also reads manuorg and the currency id, which only go into the
		// report header.
		long orgId = onebill.getLong("org");
		long manuorgId = onebill.getLong("manuorg");
		long periodId = onebill.getLong("period");
		long costAccountId = onebill.getLong("costaccount");
		long currencyId = onebill.getLong("currency");
		JSONObject reportParamJs = new JSONObject();
		reportParamJs.put("taskname", "4");
		reportParamJs.put("org", orgId);
		reportParamJs.put("billOrgId", orgId);
		reportParamJs.put("manuorg", manuorgId);
		reportParamJs.put("costaccount", costAccountId);
		reportParamJs.put("period", periodId);
		reportParamJs.put("currency", currencyId);
		reportParamJs.put("starttime", allocDate.getTime());
		reportParamJs.put("status", "4");
		reportParamJs.put("executor", allocUser);
		reportParamJs.put("detailInfo", "");
		// doInnerAlloc switches this to true only for the process-standard check, and the value
		// then stays in the shared JSON for the entries that follow.
		reportParamJs.put("isproalloc", false); // 是否需要将信息记录在第二层报告表
		return reportParamJs.toString();
	}


}
