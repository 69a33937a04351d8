package kd.macc.cad.algox.mfgfee.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Reads manufacturing fee allocation standards and the cost center groups they reference,
 * resolving groups to member cost centers.
 */
public class MfgfeeAllocHelper {

	
	/**
	 * 根据分摊维度、启用周期、规则分类取多分配标准信息
	 * @param orgId
	 * @param costAccountId
	 * @param periodId
	 * @param appNum
	 * @return
	 */
	public DataSet getMulStandOnCostCenter(Long orgId, Long costAccountId, Long periodId, String appNum) {
		// Returns cost centers set as multi-allocation senders directly and also through a current
		// cost center group, with the bill numbers of both standards.
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getMulStandOnCostCenter";
		QFilter orgFilter = new QFilter("org", "=", orgId);
		// 已审核
        QFilter filter = new QFilter("billstatus", "=", "C");
        //allocmold=C表示多分配
        filter.and("allocmold", "=", "C");
        filter.and("appnum", "=", appNum);
        // Matches standards for this cost account as well as those with costaccount 0 or null,
        // which are not bound to any account.
        QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
        costAccountFilter.or(new QFilter("costaccount", "is null", null));
        filter.and(costAccountFilter);
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,manuorg,costaccount,costcenter,"
                + "costcenter.number number,costcenter.name name,costcentergroup,issender,billno",
                new QFilter[] { orgFilter, filter }, null);
        // issender true rows name a cost center. False rows name a cost center group.
        DataSet costCenterDs = allocStdDs.filter("issender = true").select("org,costaccount,manuorg,"
                + "costcenter,number,name,billno as costCenterBill");
        DataSet costCenterGroupDs = allocStdDs.filter("issender = false").select("org,costaccount,manuorg,"
        		+ "costcentergroup,billno as costCenterGroupBill");
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        // One row per member cost center of the group. A group not current at the period date
        // keeps a single row with a null costcenter.
        costCenterGroupDs = costCenterGroupDs.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupDs
					.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // Keeps only cost centers that are configured directly and also reached through a group
        // member, with the same costaccount and manuorg. Group rows with no current member carry a
        // null costcenter and cannot match.
        DataSet mulStandDs = costCenterDs.join(costCenterGroupDs, JoinType.INNER).on("costaccount", "costaccount")
				.on("manuorg", "manuorg").on("costcenter", "costcenter").select(costCenterDs
						.getRowMeta().getFieldNames(), new String[]{"costcentergroup","costCenterGroupBill"}).finish()
				.filter("costcenter is not null and costcenter != 0");
        return mulStandDs;
	}
	
	/**
	 * Reference date is now, unless the period has an end date, in which case it is the end of
	 * that day. effectdate <= date < expdate, so a group whose expdate equals that instant is
	 * excluded. Only audited (status C) and enabled groups are returned.
	 */
	public static DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getCostCenterGroupDs";
		Date date = new Date();
		if (!CadEmptyUtils.isEmpty(periodId)) {
			Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
			if (periodEndDate != null) {
				Date endDate = periodEndDate.get(periodId);
				if (endDate != null) {
					date = DateUtils.getDayEndTime(endDate);
				}
			}
		}
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter statusFilter = new QFilter("status", "=", "C");
		statusFilter.and("enable", "=", Boolean.TRUE);
		DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup",
				"id,entryentity.costcenter costcenter", new QFilter[] { orgFilter, dateFilter, statusFilter }, null);
		return costCenterGroup;
	}


	/**
	 * 取基本标准
	 * @param orgId
	 * @param costAccountId
	 * @param appnum
	 *            应用编号
	 * @param periodId
	 * @return 费用标准
	 */
	public DataSet getBaseProdStd(Long orgId, Long costAccountId, String appnum,Long periodId) {
		// Builds the base allocation standard. Sender cost centers or groups, and beneficiary cost
		// centers or groups, are expanded to single cost centers. Subelement rows are mapped to
		// expense items, priority is applied, and missing beneficiaries are filled with the org's
		// cost centers.
		String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";

		QFilter orgfilter = new QFilter("org", "=", orgId);
		orgfilter.and("allocmold", "=", "C");
		orgfilter.and("billstatus", "=", "C");
		orgfilter.and("appnum", "=", appnum);
		QFilter costAccountFilter = new QFilter("costaccount", "in", Lists.newArrayList(0L, costAccountId));
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		orgfilter.and(costAccountFilter);
		 String selectFields = "org,costaccount,manuorg,costcenter,allocmold,"
		 		+ "execondition,expenseitem,costdriver,unit,benefcostcenter,allocdim";
		DataSet baseprodstd = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew",
				"org,manuorg,costaccount,costcenter,costcentergroup"
						+ ",issender,isexpense,isbeneficiary,allocmold,execondition,entryentity.expenseitem expenseitem,allocdim"
						+ ",entryentity.subelement subelement" + ",entryentity.costdriver costdriver"
						+ ",entryentity.costdriver.unit unit" + ",entryentity.subentryentity.benefcostcenter benefcostcenter"
						+ ",entryentity.subentryentity.centergroup as centergroup",
				orgfilter.toArray(), null);
		// 费用
		DataSet costCenterExpense = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = true")
				.select(selectFields);
		// Sender cost center with a beneficiary group. benefcostcenter is resolved from the group
		// members below.
		DataSet costCenterExpenseBenGroup = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,centergroup");
		// 取有效期内有效的成本中心组
		Date date = new Date();
		if (!CadEmptyUtils.isEmpty(periodId)) {
			Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
			if (periodEndDate != null) {
				Date endDate = periodEndDate.get(periodId);
				if (endDate != null) {
					date = DateUtils.getDayEndTime(endDate);
				}
			}
		}
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter statusFilter = new QFilter("status", "=", "C");
		DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup",
				"id,entryentity.costcenter costcenter,entryentity.costcenter.orgduty orgduty", new QFilter[] { orgFilter, dateFilter, statusFilter }, null);
		// Sender groups are expanded only to members with orgduty 4. Beneficiary groups use all
		// members from costCenterGroup.
		DataSet basicCostCenterGroup = costCenterGroup.filter("orgduty = 4");
		// A beneficiary group with 3 current members yields 3 rows. If the group is not current, a
		// left join keeps one row with a null benefcostcenter, which the no-beneficiary step below
		// then expands to every cost center of the org.
		costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterExpenseBenGroup
				.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
		costCenterExpense = union(costCenterExpense, costCenterExpenseBenGroup);
		// 取成本中心组
		DataSet costCenterGroupExpense = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,expenseitem,"
						+ "allocdim,costdriver,unit,benefcostcenter");
		costCenterGroupExpense = costCenterGroupExpense.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpense
				.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
		costCenterExpense = union(costCenterExpense, costCenterGroupExpense);
		DataSet costCenterGroupExpenseBenGroup = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,expenseitem,allocdim,costdriver,unit,centergroup");
		costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpenseBenGroup
				.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
		costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupExpenseBenGroup
				.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
		costCenterExpense = union(costCenterExpense, costCenterGroupExpenseBenGroup);
		// 要素
		// 成本中心
		DataSet costCenterSubElement = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcenter,allocmold,execondition,"
						+ "subelement,allocdim,costdriver,unit,benefcostcenter");								
		DataSet costCenterSubElementBenGroup = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcenter,allocmold,execondition,subelement,allocdim,costdriver,unit,centergroup");
		costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterSubElementBenGroup
				.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
		costCenterSubElement = union(costCenterSubElement, costCenterSubElementBenGroup);
		// 成本中心组
		DataSet costCenterGroupSubElement = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = true")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,subelement,allocdim,costdriver,unit,benefcostcenter");
		costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElement
				.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElement);
		DataSet costCenterGroupSubElementBenGroup = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = false")
				.select("org,costaccount,manuorg,costcentergroup,allocmold,execondition,subelement,allocdim,costdriver,unit,centergroup");
				costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElementBenGroup
						.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
				costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupSubElementBenGroup
						.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
		costCenterSubElement = union(costCenterSubElement, costCenterGroupSubElementBenGroup);
		// 按子要素补充费用项目
		DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs",
				"cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
		// Each subelement takes its expense items from the mapping. A subelement mapped to 2 items
		// yields 2 rows. One with no mapping keeps a null expenseitem and is dropped by the filter
		// on the next union.
		costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement
				.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();
		costCenterExpense = union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null and expenseitem != 0");
		// 处理优先级
		costCenterExpense = filterByPriority(costCenterExpense);
		QFilter accorgfilter = new QFilter("accountorg", "=", orgId);
		DataSet costcenter = QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter",
				"id benefcostcenter,accountorg,orgduty", accorgfilter.toArray(), null);
		// 获得没有受益部门的记录，将其补充成受益部门=成本核算组织的记录
		DataSet baseprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0")
				.removeFields("benefcostcenter");
		costCenterExpense = costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
		// 关联出核算组织下的成本中心作为受益成本中心
		baseprodstd1 = baseprodstd1.join(costcenter, JoinType.INNER).on("org", "accountorg").select(baseprodstd1
				.getRowMeta().getFieldNames(), new String[] {"benefcostcenter", "orgduty"}).finish();
		// Rows with an explicit beneficiary get a constant orgduty of 4L. Both selects list the
		// same columns in the same order so the union lines up. costaccount is not carried into
		// the result.
		costCenterExpense = costCenterExpense
				.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,benefcostcenter,4L as orgduty");
		baseprodstd1 = baseprodstd1
				.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,allocdim,costdriver,unit,benefcostcenter,orgduty");
		// distinct merges identical rows reached through more than one sender or beneficiary path.
		costCenterExpense = costCenterExpense.union(baseprodstd1).distinct();
		return costCenterExpense;
	}

	/**
	 * 取成本对象标准
	 * @param orgId
	 * @param costAccountId
	 * @param appNum
	 *            应用编号
	 * @return 费用标准
	 */
	public DataSet getCostObjectStd(Long orgId, Long costAccountId, String appNum) {
		// Returns cost object standards with each group expanded to its member cost centers, after
		// priority filtering.
		String algoKey = "MfgfeeAllocHelper getCostObjectStd()";
		// 取集团共享组织/成本核算体系成员信息
		List<Long> groupCropOrgIds = GroupCostHelper.getGroupCropOrgIds(orgId, costAccountId);
		// Standards are read across all group-shared orgs, not only orgId.
		QFilter orgFilter = new QFilter("org", "in", groupCropOrgIds);

		// 基本标准：已审核、本核算应用生成的数据
		QFilter statusFilter = new QFilter("appnum", "=", appNum);
		statusFilter.and("billstatus", "=", "C");

		List<Long> groupCropCostAccountIds = GroupCostHelper.getGroupCropCostAccountIds(costAccountId);
		// 0L is appended so account-neutral standards also match. The list returned by
		// getGroupCropCostAccountIds must accept additions.
		groupCropCostAccountIds.add(0L);
		QFilter costAccountFilter = new QFilter("costaccount", "in", groupCropCostAccountIds);
		costAccountFilter.or(new QFilter("costaccount", "is null", null));
		DataSet costObjectStd = QueryServiceHelper.queryDataSet(algoKey, "sca_overheadallotcost",						
				"org,costaccount,costcenter,costcentergroup,entryentity.expenseitem expenseitem,entryentity.costdriver costdriver"
				+ ",proentryentity.procostdriver procostdriver,allocdim",
				new QFilter[] { orgFilter, statusFilter, costAccountFilter }, null);

		// 取已审核且启用的成本中心组
		statusFilter = new QFilter("status", "=", "C");
		statusFilter.and("enable", "=", Boolean.TRUE);
		DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup",
				"id,entryentity.costcenter costcenter", new QFilter[] { orgFilter, statusFilter}, null);
		// 直接指定成本中心的标准
		DataSet costCenterStd = costObjectStd.filter("costcenter > 0");
		// costcenter is removed so the group member's cost center replaces it. A row carrying both
		// a cost center and a group goes through both paths.
		DataSet costCenterGroupStd = costObjectStd.filter("costcentergroup > 0").removeFields("costcenter");
		// 关联成本中心组
		costCenterGroupStd = costCenterGroupStd.join(costCenterGroup, JoinType.INNER).on("costcentergroup", "id").select(costCenterGroupStd
				.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
		// 合并所有数据
		costCenterGroupStd = DataSetUtils.union(costCenterStd, costCenterGroupStd);
		// 处理优先级
		costCenterGroupStd = filterByPriority(costCenterGroupStd);
		return costCenterGroupStd;
	}


	

	/**
	 * 取成本对象的数量-自定义成本动因
	 * @param orgId
	 * @param costAccountId
	 * @param periodId
	 * @param appNum
	 *            应用编号
	 * @param costDriverIds
	 *            成本动因ID集
	 * @param groupCostaccountType
	 */
	public DataSet getCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
		// aca and sca go to their own readers. Any other value, including null, goes to the eca
		// reader, which does not receive costDriverIds.
		if ("aca".equals(appNum)) {
			return getAcaCostObjectStdValue(orgId, costAccountId, periodId, costDriverIds, groupCostaccountType);
		} else if ("sca".equals(appNum)) {
			return getScaCostObjectStdValue(orgId, costAccountId, periodId, costDriverIds, groupCostaccountType);
		} else {
			return getEcaCostObjectStdValue(orgId, costAccountId, periodId, groupCostaccountType);
		}

	}

	/**
	 * 根据工序和组织，取成本对象的数量
	 * @param orgId
	 * @param costAccountId
	 * @param periodId
	 * @param appNum
	 * @param costDriverIds 成本动因ID集
	 * @param groupCostaccountType
	 * @return 字段：costdriver、org、costobject、material、processentryid、oproperation、workstation、
     * oprdescription、pccostcenter、value
	 */
	public DataSet getProCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum, Set<Long> costDriverIds, Tuple2<Boolean, String> groupCostaccountType) {
		// Cost object quantities per process entry. The fixed drivers listed below come from their
		// own sources, and the remaining drivers come from resource use.
		final String algoKey = "MfgfeeAllocHelper.getProCostObjectStdData()";
		// 账期过滤
		QFilter bookDateFilter = getBookDateFilter(periodId);
		// A null type is treated as not group-shared, with the common cost account type.
		if (groupCostaccountType == null) {
			groupCostaccountType = new Tuple2<>(Boolean.FALSE, GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
		}
		QFilter orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver",
				groupCostaccountType.t1, groupCostaccountType.t2);
		QFilter factorgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "cad_factnedoutputbill",
				groupCostaccountType.t1, groupCostaccountType.t2);
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", appNum);

		List<QFilter> filters = new ArrayList<>(10);
		filters.add(orgFilter);
		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("costdriver.iscomplexcd", "=", Boolean.FALSE));
		filters.add(new QFilter("costdriver.processsettings", "=", "OPRNO"));
		filters.add(new QFilter("costdriver", "in", costDriverIds));
		filters.add(this.getEffectDateFilter(periodId));
		filters.add(new QFilter("costdriver.islinkresource", "=", Boolean.FALSE));

		// 查询自定义成本动因
		DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet( algoKey, 
			"sca_diycostdriver", "costdriver,org,entryentity.costobject as costobject"
			+ ",entryentity.costobject.material material,entryentity.processentryid processentryid"
			+ ",entryentity.processentryid.oproperation oproperation"
			+ ",entryentity.processentryid.workstation workstation"
			+ ",entryentity.processentryid.oprdescription oprdescription"
			+ ",entryentity.processentryid.costcenter pccostcenter"
			+ ",entryentity.entryqty value",
			filters.toArray(new QFilter[0]), null);
		// With no driver ids, only the custom-driver query is returned, and it is not filtered on
		// processentryid.
		if (CadEmptyUtils.isEmpty(costDriverIds)) {
			return diyCostDriverDs;
		}
		// 拼接其他动因值
		List<DataSet> unionList = new ArrayList<>(20);
		// 需要自定义成本动因查询的成本动因ID
		Set<Long> diyCostDriverIds = new HashSet<>(8);
		for (Long costDriverId : costDriverIds) {
			// The listed ids are fixed drivers read from resource quantities or from finished
			// input on cost objects. Every other id is collected for the resource-use query below.
			switch (String.valueOf(costDriverId)) {
				case "2067496969244274688":
				case "2067497495461654528":
				case "2067497674768151552":
				case "2098549361813251072":
				case "2098549875992978432":
				case "2098550091529874432":
						DataSet tempDs = MfgfeeAllocHelper.getResourceProQty(orgFilter, bookDateFilter, baseFilter, costDriverId);
						this.addDataSet(unionList, tempDs);
						break;

				case "2067497285301859328":
				case "2098549644492565504":
						DataSet feOnCostObject = MfgfeeAllocHelper.getProFinishInputOnCostObject(factorgFilter, bookDateFilter, baseFilter, appNum);
						this.addDataSet(unionList, feOnCostObject);
						break;

				default:
						diyCostDriverIds.add(costDriverId);
						break;
			}
		}

		// 其余成本动因取资源耗用
		if (!CadEmptyUtils.isEmpty(diyCostDriverIds)) {
			orgFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costAccountId, "sca_diycostdriver",
					groupCostaccountType.t1, groupCostaccountType.t2);
			DataSet resource = getCOResourceUse(appNum, orgFilter, bookDateFilter, baseFilter, diyCostDriverIds,
					costAccountId, periodId, false, Long.valueOf(0L), true);
			// Column names and order must match diyCostDriverDs for the union.
			resource = resource.select("costdriver,org,costobject,material,processentryid,oproperation,workstation"
					+ ",oprdescription,pccostcenter,value");
			this.addDataSet(unionList, resource);
		}
		// Only rows with a processentryid above 0 are kept, so entries not tied to a process row
		// are dropped.
		diyCostDriverDs = diyCostDriverDs.union(unionList.toArray(new DataSet[0])).filter("processentryid > 0");
		return diyCostDriverDs;
	}




}
