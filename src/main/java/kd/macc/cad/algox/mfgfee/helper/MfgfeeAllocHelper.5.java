package kd.macc.cad.algox.mfgfee.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class MfgfeeAllocHelper {

	/**
	 * Returns work-quantity and custom-driver rows with the columns costdriver, id, billno, org,
	 * manuorg, costcenter, benefcostcenter, value, billtypenum and unit. planData reads the plan
	 * bills filtered by periodId and planschemeId. Otherwise it reads the collected bills filtered
	 * by period date.
	 */
	public DataSet getStdValueDiy(Long orgId, Long costAccountId, Long periodId, String appId, Set<Long> costDriverId,
			boolean planData, Long planschemeId, Tuple2<Boolean, String> groupCostaccountType) {

		//父组织的标准资源归集单
		QFilter orgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_workqtycollec",
				groupCostaccountType.t1, groupCostaccountType.t2);
		QFilter pwOrgfilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_planwork",
				groupCostaccountType.t1, groupCostaccountType.t2);
		QFilter appnum = new QFilter("appnum", "=", appId);
		QFilter basefilter = new QFilter("billstatus", "=", "C");
		basefilter.and(appnum);


		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "MfgfeeAllocHelper#stdValueDiy";

		// 标识作业的资源类标准成本数量
		DataSet workQtyDs;
		filters.clear();
		if (planData) {
			filters.add(pwOrgfilter);
		} else {
			filters.add(orgfilter);
		}
		filters.add(new QFilter("costdriver.isrelatedwork", "=", true));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", false));
		// A null or empty costDriverId applies no driver restriction.
		if (!CadEmptyUtils.isEmpty(costDriverId)) {
			filters.add(new QFilter("costdriver.id", "in", costDriverId));
		}
		if (planData) {
			// The non-plan branch gets appnum through basefilter instead, together with billstatus
			// C.
			filters.add(appnum);
			filters.add(new QFilter("period", "=", periodId));
			filters.add(new QFilter("planscheme", "=", planschemeId));
			filters.add(new QFilter("costaccount", "=", costAccountId));
			workQtyDs = QueryServiceHelper.queryDataSet(algoKey + "2", "cad_planwork",

					"costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit,entryentity.entryqty as value",
					filters.toArray(new QFilter[0]),
					null);
			// Sums the entry quantities per bill, cost center and beneficiary. billtypenum tags
			// each row with its source bill type.
			workQtyDs = workQtyDs.executeSql(
							"select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value " +
							"group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
					.addField("'cad_planwork'", "billtypenum");
		}else {
			filters.add(basefilter);
			filters.add(getDatefilter(periodId));
			workQtyDs = QueryServiceHelper.queryDataSet(algoKey + "2", "sca_workqtycollec",
					"costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit,entryentity.entryqty as value",
					filters.toArray(new QFilter[0]),
					null);

			workQtyDs = workQtyDs.executeSql(
							"select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value " +
							"group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
					.addField("'sca_workqtycollec'", "billtypenum");
		}

		// The list is reused, so it must be cleared first. Otherwise the work filters
		// (isrelatedwork = true) would be combined with the ones below and match nothing.
		filters.clear();
		if (planData) {
			filters.add(pwOrgfilter);
		}else {
			filters.add(orgfilter);
		}

		filters.add(new QFilter("appnum", "=", appId));
		filters.add(new QFilter("costdriver.allocclass", "in", new String[]{"COSTCENTER", "COSTOBJECT"}));
		// isrelatedwork = false keeps these rows apart from the work-quantity query above, which
		// requires true. A driver is therefore never counted by both.
		filters.add(new QFilter("costdriver.isrelatedwork", "=", false));
		filters.add(new QFilter("costdriver.islinkresource", "=", false));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", false));
		if (!CadEmptyUtils.isEmpty(costDriverId)) {
			filters.add(new QFilter("costdriver.id", "in", costDriverId));
		}

		DataSet diyCostDriverDs;

		// 自定义动因：选了成本中心的按所选成本中心处理；选了成本中心组的展开为组内成本中心，若该动因在成本中心行中已有此成本中心则跳过；成本中心和成本中心组都是0则保留成本中心为0的行；重复行合并数量。
		if (planData) {
			filters.add(new QFilter("period", "=", periodId));
			filters.add(new QFilter("planscheme", "=", planschemeId));
			// Custom drivers carry no unit. A constant 0 keeps the columns aligned with the
			// work-quantity rows for the union.
			diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_plancostdriver",
					"costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit,entryentity.entryqty as value",
					filters.toArray(new QFilter[0]),
					null);
			diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value " +
					"group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit").addField("'cad_plancostdriver'","billtypenum");
		}else {
			// Bills with effectperiod 0 are skipped.
			filters.add(new QFilter("effectperiod", "!=", 0L));
			filters.add(getEffectDateFilter(periodId));
			DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
					"costdriver,id,billno,org,manuorg,costcentergroup,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit,entryentity.entryqty as value",
					filters.toArray(new QFilter[0]),
					null);
			// 成本中心有值
			DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
			// 成本中心、成本中心组都是空（核算组）
			DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
			// 成本中心空但有成本中心组，展开为多行成本中心
			DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0")
					.removeFields("costcenter");
			DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);
			// The inner join puts one row per member cost center in place of each group row. A
			// group with no match in costCenterGroupDs drops its rows.
			groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id")
					.select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();

			Map<Long, Set<Long>> driverCenterMap = new HashMap<>(16);
			// Iterating a DataSet consumes it, so the copy keeps centerDiyCostDriverDs usable for
			// the unions below.
			centerDiyCostDriverDs.copy()
					.forEach(s -> driverCenterMap.computeIfAbsent(s.getLong("costdriver"), p -> new HashSet<>())
							.add(s.getLong("costcenter")));

			if (!CadEmptyUtils.isEmpty(driverCenterMap)) {
				DataSet allFilterGroupDiyCostDriverDs = null;
				// For each driver with explicit cost-center rows, keep only the group-expanded
				// rows whose cost center that driver does not already list. For example, if driver
				// 5 lists center 10 and its group expands to 10 and 11, only the row for 11 is
				// kept.
				for (Map.Entry<Long, Set<Long>> driverCenterEntry : driverCenterMap.entrySet()) {
					DataSet filterGroupDiyCostDriverDs = groupDiyCostDriverDs.filter(
							"costdriver = " + driverCenterEntry.getKey() + " and costcenter not in "
									+ CadUtils.setToSql(driverCenterEntry.getValue()));
					if (allFilterGroupDiyCostDriverDs == null) {
						allFilterGroupDiyCostDriverDs = filterGroupDiyCostDriverDs;
					} else {
						allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, filterGroupDiyCostDriverDs);
					}
				}
				// Drivers that have no explicit cost-center rows keep every group-expanded row.
				DataSet pureGroupDs = groupDiyCostDriverDs.filter("costdriver not in "
						+ CadUtils.setToSql(driverCenterMap.keySet()));
				allFilterGroupDiyCostDriverDs = DataSetUtils.union(allFilterGroupDiyCostDriverDs, pureGroupDs);
				if (allFilterGroupDiyCostDriverDs != null) {
					diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, allFilterGroupDiyCostDriverDs);
				} else {
					diyCostDriverDs = centerDiyCostDriverDs;
				}
			} else {
				diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs);
			}
			// Rows with neither a cost center nor a group are kept as they are, with cost center
			// 0.
			diyCostDriverDs = DataSetUtils.union(diyCostDriverDs, noCenterDs);

			// Expansion can repeat a row within one bill, and the sum merges those quantities.
			diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value " +
					"group by costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit");
			diyCostDriverDs = diyCostDriverDs.addField("'sca_diycostdriver'", "billtypenum");
		}

		// Both sides have the same columns in the same order here. The select below only sets the
		// returned order.
		workQtyDs = workQtyDs.union(diyCostDriverDs);
		// 调整字段顺序
		workQtyDs = workQtyDs.select("costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum,unit");
		return workQtyDs;
	}
	
	/**
	 * 获取非生产性标准
	 * 
	 * @param orgId
	 * @param costAccountId
	 */
	public DataSet getNotProdStd(Long orgId, Long costAccountId, String appNum,Long periodId) {
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
		String subElementKey = "cad_subelementexpense";
		QFilter orgfilter = new QFilter("org", "=", orgId);
		orgfilter.and("allocmold", "=", "A");
		orgfilter.and("billstatus", "=", "C");
		orgfilter.and("appnum", "=", appNum); // 根据应用查标准
		// Standards with costaccount 0 or null apply to every cost account, alongside those for
		// the given one.
		QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		orgfilter.and(costAccountFilter);
		String selectFields = "org,costaccount,manuorg,costcenter,allocmold,expenseitem,costdriver,unit,benefcostcenter,allocdim";
		DataSet notprodstd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,costaccount,manuorg,costcenter," +
						"costcenter.name,costcentergroup,issender,isexpense,isbeneficiary,allocmold," +
						"entryentity.expenseitem as expenseitem,allocdim,entryentity.subelement subelement,entryentity.costdriver as costdriver,"
						+ "entryentity.costdriver.unit as unit,entryentity.subentryentity.benefcostcenter as benefcostcenter,entryentity.subentryentity.centergroup as centergroup",
				orgfilter.toArray(), null);
		
		//费用，发送：成本中心 接收：成本中心
		DataSet costCenterExpense = notprodstd.filter("issender = true and isexpense = true and isbeneficiary = true")
				.select(selectFields);
		//费用，发送：成本中心 接收：成本中心组
		DataSet costCenterExpenseBenGroup = notprodstd.filter("issender = true and isexpense = true and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,expenseitem,allocdim,costdriver,unit,centergroup");
		QFilter orgFilter = new QFilter("org", "=", orgId);
		DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
		// This is a left join, so a group without members keeps its row with a null
		// benefcostcenter. Such rows are later filled with every cost center of the org.
		costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
				.select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"})
				.finish();
		costCenterExpense = union(costCenterExpense, costCenterExpenseBenGroup);
		//费用，发送：成本中心组 接收：成本中心
		DataSet costCenterGroupExpense = notprodstd.filter("issender = false and isexpense = true and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,expenseitem,allocdim,costdriver,unit,benefcostcenter");
		costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"})
				.finish();
		costCenterExpense = union(costCenterExpense, costCenterGroupExpense);
		//费用，发送：成本中心组 接收：成本中心组
		DataSet costCenterGroupExpenseBenGroup = notprodstd.filter("issender = false and isexpense = true and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,expenseitem,allocdim,costdriver,unit,centergroup");
		costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"})
				.finish();
		// The second join expands the receiving group, so both sides multiply. A sender group of 2
		// centers and a receiving group of 3 gives 6 rows. It must run after the first join,
		// because each select reads the current row meta.
		costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
				.select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"})
				.finish();
		costCenterExpense = union(costCenterExpense, costCenterGroupExpenseBenGroup);

		//子element，发送：成本中心 接收：成本中心
		DataSet costCenterSubElement = notprodstd.filter("issender = true and isexpense = false and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcenter,allocmold,subelement,allocdim,costdriver,unit,benefcostcenter");
		//子element，发送：成本中心 接收：成本中心组
		DataSet costCenterSubElementBenGroup = notprodstd.filter("issender = true and isexpense = false and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,subelement,allocdim,costdriver,unit,centergroup");
		costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
				.select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"})
				.finish();
		costCenterSubElement = union(costCenterSubElement, costCenterSubElementBenGroup);
		//子element，发送：成本中心组 接收：成本中心
		DataSet costCenterGroupSubElement = notprodstd.filter("issender = false and isexpense = false and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,subelement,allocdim,costdriver,unit,benefcostcenter");
		costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"})
				.finish();
		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);
		//子element，发送：成本中心组 接收：成本中心组
		DataSet costCenterGroupSubElementBenGroup = notprodstd.filter("issender = false and isexpense = false and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,subelement,allocdim,costdriver,unit,centergroup");
		costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id")
				.select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"})
				.finish();
		costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id")
				.select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"})
				.finish();
		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElementBenGroup);

		//子element对应的费用项目
		DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", subElementKey,
				"element,subelement,expenseitem", orgFilter.toArray(), null);
		// Subelement rows get their expense item from the org's subelement mapping. A subelement
		// with several expense items yields several rows, and one with none gets null.
		costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
				.select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"})
				.finish();

		// union() selects only costCenterExpense's columns, so the subelement column is dropped
		// here.
		costCenterExpense = union(costCenterExpense, costCenterSubElement);

		// This drops subelement rows with no mapped expense item and standards with an empty
		// expense item.
		costCenterExpense = costCenterExpense.filter("expenseitem is not null and expenseitem != 0");

		// 按优先级筛选标准
		costCenterExpense = filterByPriority(costCenterExpense);
		
		
		//填充接收方是0的，所属核算组织下的所有成本中心。
		QFilter accorgfilter=new QFilter("accountorg", "=", orgId);
		DataSet costcenter = QueryServiceHelper.queryDataSet(algoKey,"bos_costcenter", "id as benefcostcenter,name,accountorg,orgduty", accorgfilter.toArray(), null);
		DataSet notprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields("benefcostcenter");
		costCenterExpense=costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
		// Rows with a null or 0 beneficiary become one row per cost center whose accountorg is the
		// standard's org. If the org has no cost centers, the inner join drops them.
		notprodstd1=notprodstd1.join(costcenter, JoinType.INNER).on("org","accountorg").select(notprodstd1.getRowMeta().getFieldNames(), 
				new String[] {"benefcostcenter"}).finish();
		// Reorders the columns to match costCenterExpense, because union is positional.
		notprodstd1=notprodstd1.select(costCenterExpense.getRowMeta().getFieldNames());
		// distinct removes rows where a filled-in beneficiary matches an explicit one.
		costCenterExpense=costCenterExpense.union(notprodstd1).distinct();
		return costCenterExpense;
	}

	/**
	 * 获取辅助生产标准
	 * @param orgId
	 * @param costAccountId
	 * @return  org,costaccount,manuorg,costcenter,allocmold,expenseitem,costdriver,unit
	 */
	public DataSet getAssitPrdStd(Long orgId, Long costAccountId,String appNum) {
		String algoKey = "MfgfeeAllocHelper#getAssitPrdStd";
		String subElementKey = "cad_subelementexpense";
		QFilter orgfilter = new QFilter("org", "=", orgId);
		orgfilter.and("allocmold", "=", "B");
		orgfilter.and("billstatus", "=", "C");
		orgfilter.and("appnum", "=", appNum); // 根据应用查标准
		QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		orgfilter.and(costAccountFilter);
		String selectFields = "org,costaccount,manuorg,costcenter,allocmold,expenseitem,costdriver,unit";
		DataSet assistPrdStd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,costaccount,manuorg,costcenter," +
						"costcentergroup,issender,isexpense,allocmold," +
						"entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,"
						+ "entryentity.costdriver.unit unit",
				orgfilter.toArray(), null);
		// Only standards sent from a single cost center are read. No beneficiary columns are
		// queried.
		DataSet costCenterExpense = assistPrdStd.filter("issender = true and isexpense = true").select(selectFields);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		DataSet costCenterSubElement = assistPrdStd.filter("issender = true and isexpense = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,subelement,costdriver,unit");
		DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", subElementKey,
				"element,subelement,expenseitem", orgFilter.toArray(), null);
		costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement")
				.select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"})
				.finish();
		costCenterExpense = union(costCenterExpense, costCenterSubElement);
		// distinct collapses duplicates from repeated entries or subelement mappings before
		// filtering.
		costCenterExpense = costCenterExpense.distinct();

		DataSet assitPrdStdDs = costCenterExpense.filter("expenseitem is not null and expenseitem != 0");

		assitPrdStdDs = filterByPriority(assitPrdStdDs);
		return assitPrdStdDs;
	}

	/**
	 * Reorders ds2 to ds1's field names so the positional union lines up. ds2 must contain every
	 * ds1 field, and any extra ds2 fields are dropped.
	 */
	private DataSet union(DataSet ds1, DataSet ds2) {
		ds2 = ds2.select(ds1.getRowMeta().getFieldNames());
		return ds1.union(ds2);
	}

	
}
