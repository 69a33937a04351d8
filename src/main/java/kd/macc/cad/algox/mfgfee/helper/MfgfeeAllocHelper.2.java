package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Builds per cost-center driver quantities; each public method yields columns costdriver, org,
 * manuorg and costcenter, with value summed per org/manuorg/costcenter.
 */
public class MfgfeeAllocHelper {
	private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);
	/**
	 * 获取合计工时，有些工效既是机器工时又是人工工时，所以人工工时和机器工时都需要
	 * @param bookDateFilter
	 * @param basefilter
	 * @return 合计工时
	 */
	private DataSet getAllHourOnCostCenter(QFilter orgFilter, QFilter bookDateFilter, QFilter basefilter) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getAllHourOnCostCenter";
		// 核算组织权限
		filters.add(orgFilter);
		// 单据过账日期
		filters.add(bookDateFilter);
		// 公共的过滤过滤条件
		filters.add(basefilter);
		// 组织/细类型 编码和名称，数量
		DataSet allHour = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
				"resource,org,manuorg,costcenter,entryentity.workhour as workhour,"
				+ "entryentity.costobject.isoutsource isoutsource, entryentity.facthour as value",
				filters.toArray(new QFilter[0]), null);
		// Normalises facthour by the workhour code: code 10 multiplies by 60 and code 8 divides by
		// 60, so 2 becomes 120 or 0.0333; any other code passes through unchanged.
		allHour = allHour.select("resource,org,manuorg,costcenter,workhour,isoutsource,case when workhour=10"
				+ " then value*60 when workhour=8 then value/60 else value end value");
		// 资源工时依据工效的资源项目，来判断工时是机器工时还是人工工时
		QFilter status = new QFilter("status", "=", "C");
		// Only the first resource entry supplies resType, so each resource joins at most one row;
		// without it a resource with several entries would multiply its hours in the join below.
		QFilter seq = new QFilter("resourcesentryentity.seq", "=", 1);
		DataSet resourceDataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_resources",
				"id,resourcesentryentity.itemclasstype AS resType",
				new QFilter[] {status,seq}, null);
		// Inner join, so hours whose resource is not in status C, or has no first entry, are
		// dropped from every hour driver.
		allHour = allHour.join(resourceDataSet, JoinType.INNER).on("resource", "id")
				.select(allHour.getRowMeta().getFieldNames(), new String[]{"resType"}).finish();
		return allHour;
	}
	/**
	 * 按照作业成本中心汇总机器工时
	 * @param allHour 合计工时
	 * @param appId 作业应用标识
	 * @return 机器工时
	 */
	private DataSet getMachineHourOnCostCenter(DataSet allHour, String appId) {
		// Machine hours count these four resource types whether or not the cost object is
		// outsourced.
		DataSet machineHour = allHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
		machineHour = machineHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return machineHour;
	}
	
	/**
	 * 按照作业成本中心汇总人工工时
	 * @param allHour 合计工时
	 * @param appId 作业应用标识
	 * @return 人工工时
	 */
	private DataSet getHumanHourOnCostCenter(DataSet allHour, String appId) {
		// Only in-house labour; outsourced labour rows go to the outsourced-hour driver instead.
		DataSet humanHour = allHour.filter("resType = 'mpdm_manuperson' and isoutsource = false");
		humanHour = humanHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return humanHour;
	}
	
	/**
	 * 按照作业成本中心汇总外协人工工时
	 * @param allHour 合计工时
	 * @param appId 作业应用标识
	 * @return 外协人工工时
	 */
	private DataSet getOutHumanHourOnCostCenter(DataSet allHour, String appId) {
		DataSet outHumanHour = allHour.filter("resType = 'mpdm_manuperson' and isoutsource = true");
		outHumanHour = outHumanHour.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			outHumanHour = outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			outHumanHour = outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return outHumanHour;
	}
	
	/**
	 * 按照作业成本中心汇总在产品数量
	 * @param appId 作业应用标识
	 * @return 在产品数量
	 */
	private DataSet getOnProductOnCostCenter(QFilter accorgfilter, QFilter datefilter, QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getOnProductOnCostCenter";
		// 核算组织权限
		filters.add(accorgfilter);
		// 计划日期
		filters.add(datefilter);
		// 公共的过滤过滤条件
		filters.add(basefilter);
		// 成本对象产品类型，成品
		filters.add(new QFilter("costobject.producttype", "=", 'C'));
		logger.info("+++++在产品数量" + filters.toString());
		// 组织/细类型 编码和名称，数量
		DataSet onProduct = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
				"accountorg as org,manuorg,costcenter,wipqty as value", filters.toArray(new QFilter[0]), null);
		onProduct = onProduct.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		if (isSCA(appId)) {
			onProduct = onProduct.select(CommonConstant.ON_PRODUCT_SCA + " costdriver,org,manuorg,costcenter,value");
		} else {
			onProduct = onProduct.select(CommonConstant.ON_PRODUCT_ACA + " costdriver,org,manuorg,costcenter,value");
		}
		return onProduct;
	}
	
	/**
	 * 按照作业成本中心汇总成品计划数量
	 * @param appId 作业应用标识
	 * @return 成品计划产量
	 */
	private DataSet getPlannedOutputOnCostCenter(QFilter accorgfilter, QFilter datefilter, QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getPlannedOutputOnCostCenter";
		// 核算组织权限
		filters.add(accorgfilter);
		// 计划日期
		filters.add(datefilter);
		// 公共的过滤过滤条件
		filters.add(basefilter);
		// Logged before the product-type filter is added, so this log line omits that condition.
		logger.info("+++++计划生产数量" + filters.toString());
		// 成本对象产品类型，成品
		filters.add(new QFilter("costobject.producttype", "=", 'C'));
		// 组织/细类型 编码和名称，数量
		DataSet plannedOutput = QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
				"accountorg as org,manuorg,costcenter,qty as value", filters.toArray(new QFilter[0]), null);
		plannedOutput = plannedOutput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			plannedOutput = plannedOutput.select(CommonConstant.PLAN_OUTPUT_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return plannedOutput;
	}
	
	/**
	 * Sums stock demand quantity per cost center from production, outsourcing and
	 * forecast-collaboration stock records, reached through each cost object's order entry.
	 * Returns null, not an empty set, when no cost object yields an order id.
	 */
	public DataSet getMftStockOnCostCenter(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter, String appNum) {

		List<QFilter> filters = new ArrayList<>(10);
		// 核算组织权限
		filters.add(orgFilter);
		// 单据过账日期
		filters.add(bookDateFilter);
		// 公共的过滤过滤条件
		filters.add(baseFilter);

		// distinct keeps one row per cost object and order, so several bill entries for the same
		// cost object do not repeat its stock demand.
		DataSet mftStockBillInfo = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_factnedoutputbill",
				"org,manuorg,costcenter,entryentity.costobject.probill as probill,entryentity.costobject costobject,"
				+ "entryentity.costobject.mainproobj mainproobj,entryentity.costobject.isoutsource as isoutsource,"
				+ "entryentity.costobject.sotype sotype",
				filters.toArray(new QFilter[0]), null).distinct();
		// 生产订单入库单
		Set<Long> pomBillIds = new HashSet<>(1024);

		// 委外订单入库单
		Set<Long> omBillIds = new HashSet<>(1024);

		// 预测协同订单入库单
		Set<Long> propBillIds = new HashSet<>(1024);

		// 主成本对象表体id
		Set<Long> mainproobjIds = new HashSet<>(1024);

		// Iterates a copy so mftStockBillInfo can still be joined after this pass.
		mftStockBillInfo.copy().forEach(s -> {
			// 主成本对象表体ID
			Long mainproobj = s.getLong("mainproobj");
			// Co-products and by-products are routed by their main cost object, so their own
			// probill, sotype and isoutsource are ignored here.
			if (!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(mainproobj)) {
				mainproobjIds.add(mainproobj);
			} else {
				// 非联副产品
				if ("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("probill"));
				} else if (s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("probill"));
				} else {
					pomBillIds.add(s.getLong("probill"));
				}
			}
		});
		if (!mainproobjIds.isEmpty()) {
			QFilter cbFilter = new QFilter("id", "in", mainproobjIds);
			// 获取联产品数据
			DataSet cbResultDs = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_costobject",
					"id,probill as mainprobill,isoutsource,sotype", cbFilter.toArray(), null);

			cbResultDs.copy().forEach(s -> {
				if ("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("mainprobill"));
				} else if (s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("mainprobill"));
				} else {
					pomBillIds.add(s.getLong("mainprobill"));
				}
			});

			// Keeps only the columns the replacement below needs.
			mftStockBillInfo = mftStockBillInfo
					.select("org,manuorg,costcenter,costobject,probill,mainproobj");
			// Left join keeps cost objects without a main object; for them id and mainprobill stay
			// null.
			mftStockBillInfo = mftStockBillInfo.leftJoin(cbResultDs).on("mainproobj", "id")
					.select(new String[] { "org", "manuorg", "costcenter", "costobject", "probill" },
							new String[] { "id", "mainprobill" })
					.finish();
			// Replaces each co- or by-product with its main cost object and main order entry;
			// distinct then collapses siblings, so two co-products of one main object in the same
			// cost center yield one row and its demand is counted once.
			mftStockBillInfo = mftStockBillInfo.select(
					"org,manuorg,costcenter,case when id is not null then id else costobject end costobject,case when id is not null then mainprobill else probill end probill")
					.distinct();
		}

		// Stays null until at least one order set is non-empty; each later source either starts it
		// or is unioned onto it.
		DataSet assemblyDataSet = null;
		if (!CadEmptyUtils.isEmpty(pomBillIds)) {
			QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);
			assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock", "pom_mftstock",
					"stockentry.demandqty AS value,orderentryid", new QFilter[] { orderEntryQf }, null);

		}
		// 获取委外订单入库单
		if (!CadEmptyUtils.isEmpty(omBillIds)) {
			QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);
			DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock", "om_mftstock",
					"stockentry.demandqty AS value,orderentryid", new QFilter[] { omOrderEntryQf }, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			} else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}
		}
		// 预测协同入库单
		if (!CadEmptyUtils.isEmpty(propBillIds)) {
			QFilter propOrderEntryQf = new QFilter("orderentryid", "in", propBillIds);
			DataSet propAssemblyDataSet = QueryServiceHelper.queryDataSet("getpropmftStock", "prop_mftstock",
					"stockentry.materialid.masterid as material,stockentry.demandqty AS value,orderentryid", new QFilter[] { propOrderEntryQf }, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = propAssemblyDataSet;
			} else {
				assemblyDataSet = assemblyDataSet.union(propAssemblyDataSet);
			}
		}

		// Nothing to look up; callers must handle the null result.
		if (assemblyDataSet == null) {
			return null;
		}

		// Inner join, so cost objects whose order entry has no stock record contribute nothing.
		mftStockBillInfo = mftStockBillInfo.join(assemblyDataSet, JoinType.INNER).on("probill", "orderentryid")
				.select(new String[] { "org", "manuorg", "costcenter" },
						new String[] { "value" })
				.finish();
		// Sums every stock entry's demandqty under the cost center, after the join.
		mftStockBillInfo = mftStockBillInfo.groupBy(new String[] { "org", "manuorg", "costcenter" }).sum("value").finish();

		if (isSCA(appNum)) {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_SCA
					+ " costdriver,org,manuorg,costcenter,value");
		} else {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_ACA
					+ " costdriver,org,manuorg,costcenter,value");
		}
		return mftStockBillInfo;
	}
	
	/**
	 * 按照作业成本中心汇总完工入库数量
	 * @param appId 作业应用标识
	 * @return 完工入库数量
	 */
	public DataSet getFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getFinishInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// 非委外产品
		filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
		// 成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("+++++完工入库数量" + filters.toString());
		DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
		finishInput = finishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			finishInput = finishInput.select(CommonConstant.FINISH_INPUT_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			finishInput = finishInput.select(CommonConstant.FINISH_INPUT_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return finishInput;
	}
	
	/**
	 * 按照作业成本中心汇总返工完工入库数量
	 * @param appId 作业应用标识
	 * @return 返工完工入库数量
	 */
	public DataSet getIsreworkFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getIsreworkFinishInputOnCostCenter";
		// 核算组织权限
		filters.add(orgfilter);
		// 单据过账日期
		filters.add(bookDateFilter);
		// 公共的过滤过滤条件
		filters.add(basefilter);
		// 返工（是/否）
		filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
		// 成本对象产品类型，成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("返工完工入库数量（成本中心）查询条件：" + filters.toString());
		DataSet isreworkFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
		isreworkFinishInput = isreworkFinishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			isreworkFinishInput = isreworkFinishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			isreworkFinishInput = isreworkFinishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return isreworkFinishInput;
	}
	
	/**
	 * 按照作业成本中心汇总委外完工入库数量
	 * @param appId 作业应用标识
	 * @return 委外完工入库数量
	 */
	public DataSet getOutFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getOutFinishInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// Logged before the outsource and product-type filters are added, so this log line omits
		// them.
		logger.info("+++++委外完工入库数量" + filters.toString());
		// 委外产品
		filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
		// 成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty value", filters.toArray(new QFilter[0]), null);
		outFinishInput = outFinishInput.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// 成本维度
		if (isSCA(appId)) {
			outFinishInput = outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_SCA
					+ " as costdriver,org,manuorg,costcenter,value");
		} else {
			outFinishInput = outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_ACA
					+ " as costdriver,org,manuorg,costcenter,value");
		}
		return outFinishInput;
	}
	
	/**
	 * 按照作业成本中心汇总委外完工入库数量-助计量单位
	 * @param appId 作业应用标识
	 * @return 委外完工入库助计量-单位数量
	 */
	public DataSet getOutAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getReWorkAssFinInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// 委外产品
		filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
		// 成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("+++++完工入库数量" + filters.toString());
		DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty,sourcebillentry",
				filters.toArray(new QFilter[0]), null);
		Set<Long> finishBillEntryIds = new HashSet<>(16);
		// Iterates a copy so finishInput can still be joined below.
		for (Row row : finishInput.copy()) {
			finishBillEntryIds.add(row.getLong("sourcebillentry"));
		}
		DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
					new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// Inner join, so completion rows whose source entry is not found on the outsourcing
		// completion bill are dropped.
		DataSet joinData = finishInput.join(finiBillData, JoinType.INNER)
				.on("sourcebillentry", "entryId")
				.select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
				.finish();
		joinData = joinData.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// The costdriver is the same constant whichever appId is passed.
		joinData = joinData.select(CommonConstant.OUT_ASSIST_FINISH_INPUT
				+ " as costdriver,org,manuorg,costcenter,value");
		return joinData;
	}
	
	/**
	 * 按照作业成本中心汇总返工完工助计量入库数量
	 * @param appId 作业应用标识
	 * @return 返工助计量完工入库数量-助计量
	 */
	public DataSet getReWoAssistFinishInputOnCostCenter(QFilter orgfilter, QFilter bookDateFilter,
			QFilter basefilter, String appId) {
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper.getReWoAssistFinishInputOnCostCenter";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// 返工产品
		filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
		// 成品
		filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		logger.info("+++++完工入库数量" + filters.toString());
		DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill",
				"org,manuorg,costcenter,completeqty,sourcebillentry",
				filters.toArray(new QFilter[0]), null);
		Set<Long> finishBillEntryIds = new HashSet<>(16);
		// Iterates a copy so finishInput can still be joined below.
		for (Row row : finishInput.copy()) {
			finishBillEntryIds.add(row.getLong("sourcebillentry"));
		}
		// 完工入库单
		DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
					new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// 生产入库单
		DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
					new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// 委外入库单
		DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
					new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		// The same entry ids are searched in all three bill types; an id found in more than one
		// would add its quantity once per match in the join below.
		DataSet srcBillData = finiBillData.union(new DataSet[] {prodBillData, outBillData});
		// Inner join, so rework completion rows whose source entry is on none of the three bills
		// are dropped.
		DataSet joinData = finishInput.join(srcBillData, JoinType.INNER)
				.on("sourcebillentry", "entryId")
				.select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
				.finish();
		joinData = joinData.groupBy(new String[] {"org", "manuorg", "costcenter"}).sum("value").finish();
		// The costdriver is the same constant whichever appId is passed.
		joinData = joinData.select(CommonConstant.RE_ASSIST_FINISH_INPUT
				+ " as costdriver,org,manuorg,costcenter,value");
		return joinData;
	}
}
