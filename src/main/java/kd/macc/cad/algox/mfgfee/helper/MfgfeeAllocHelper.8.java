package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Builds cost driver quantity datasets for manufacturing fee allocation, keyed by bill, org,
 * manufacturing org, cost center, cost object and material, with the driver in costdriver and the
 * quantity in value.
 */
public class MfgfeeAllocHelper {

	/**
	 * 获取完工产出单上成本对象对应的制造订单、委外订单、工序委外订单的在制品数据
	 * @param orgfilter
	 * @param bookDateFilter
	 * @param basefilter
	 * @param appNum
	 * @return 在制品数据，无对应订单时返回null
	 */
	public DataSet getMftStockOnCostObject(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter, String appNum) {
		List<QFilter> filters = new ArrayList<>(10);
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);

		DataSet mftStockBillInfo = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_factnedoutputbill",
			"org,manuorg,costcenter,entryentity.costobject costobject,entryentity.costobject.probill as probill," +
					"entryentity.costobject.mainproobj mainproobj,entryentity.costobject.isoutsource as isoutsource," +
					"entryentity.costobject.sotype sotype",
			filters.toArray(new QFilter[0]), null).distinct();
		// 生产订单id
		Set<Long> pomBillIds = new HashSet<>(1024);
		// 委外订单id
		Set<Long> omBillIds = new HashSet<>(1024);
		// 工序委外订单id
		Set<Long> propBillIds = new HashSet<>(1024);

		Set<Long> mainproobjIds = new HashSet<>(1024);

		//根据成本对象的类型确定订单类别
		mftStockBillInfo.copy().forEach(s ->{
			Long mainproobj = s.getLong("mainproobj");
			// 有主成本对象时，取主成本对象的订单信息
			if (!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(mainproobj)) {
				mainproobjIds.add(mainproobj);
			} else {
				// Order type is decided in this order: sotype PPB means process outsourcing, then
				// isoutsource true means outsourcing, and anything else is a production order.
				if ("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("probill"));
				} else {
					if (s.getBoolean("isoutsource")) {
						omBillIds.add(s.getLong("probill"));
					} else {
						pomBillIds.add(s.getLong("probill"));
					}
				}
			}
		});

		if (!mainproobjIds.isEmpty()) {
			QFilter cbFilter = new QFilter("id", "in", mainproobjIds);
			DataSet cbResultDs = QueryServiceHelper.queryDataSet("getProBillInfo",
					"cad_costobject",
					"id,probill as mainprobill,isoutsource,sotype",
					cbFilter.toArray(), null);

			// A copy is iterated so cbResultDs stays available for the left join below.
			cbResultDs.copy().forEach(s -> {
				if ("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("mainprobill"));
				} else {
					if (s.getBoolean("isoutsource")) {
						omBillIds.add(s.getLong("mainprobill"));
					} else {
						pomBillIds.add(s.getLong("mainprobill"));
					}
				}
			});

			// 有主成本对象的行，以主成本对象及其订单替换
			mftStockBillInfo = mftStockBillInfo.select("org,manuorg,costcenter,costobject,probill,mainproobj");
			// Rows with a main cost object are replaced by that object and its order; rows without
			// one get a null id from the left join and keep their own pair. The select above drops
			// isoutsource and sotype so the join output stays narrow, and distinct collapses
			// several cost objects that share one main object into one row.
			mftStockBillInfo = mftStockBillInfo.leftJoin(cbResultDs).on("mainproobj", "id")
					.select(new String[]{"org", "manuorg", "costcenter", "costobject", "probill"}, new String[]{"id", "mainprobill"}).finish();
			mftStockBillInfo = mftStockBillInfo.select("org,manuorg,costcenter,case when id is not null then id else costobject end costobject," +
					"case when id is not null then mainprobill else probill end probill").distinct();
		}

		// 根据订单id获取相应在制品信息
		// 生产在制品
		DataSet assemblyDataSet = null;
		if (!CadEmptyUtils.isEmpty(pomBillIds)) {
			QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);
			assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock",
					"pom_mftstock",
					"id,billno,stockentry.materialid.masterid as material,stockentry.demandqty AS value,orderentryid,'pom_mftstock' as billtypenum",
					new QFilter[]{orderEntryQf}, null);
		}

		// 委外在制品
		if (!CadEmptyUtils.isEmpty(omBillIds)) {
			QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);
			DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock",
					"om_mftstock",
					"id,billno,stockentry.materialid.masterid as material,stockentry.demandqty AS value, orderentryid,'om_mftstock' as billtypenum",
					new QFilter[]{omOrderEntryQf}, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			} else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}
		}

		// 工序委外在制品
		if (!CadEmptyUtils.isEmpty(propBillIds)) {
			QFilter propOrderEntryQf = new QFilter("orderentryid", "in", propBillIds);
			DataSet propAssemblyDataSet = QueryServiceHelper.queryDataSet("getpropmftStock",
					"prop_mftstock",
					"id,billno,stockentry.materialid.masterid as material,stockentry.demandqty AS value,orderentryid,'prop_mftstock' as billtypenum",
					new QFilter[]{propOrderEntryQf}, null);
			if (assemblyDataSet == null) {
				assemblyDataSet = propAssemblyDataSet;
			} else {
				assemblyDataSet = assemblyDataSet.union(propAssemblyDataSet);
			}
		}

		// Null is returned only when no order id was collected at all. A query that runs but finds
		// no WIP bills still returns an empty dataset, so callers must handle both cases.
		if (assemblyDataSet == null) {
			return null;
		}

		// 与订单关联,获取在制品数量
		mftStockBillInfo = mftStockBillInfo.join(assemblyDataSet, JoinType.INNER).on("probill", "orderentryid")
				.select(new String[]{"org", "manuorg", "costcenter", "costobject"},
						new String[]{"id", "billno", "material", "value", "billtypenum"})
				.finish();
		// The inner join above drops cost objects whose order has no WIP bill. The branch only
		// chooses which cost driver id constant fills costdriver.
		if (MfgfeeAllocHelper.isSCA(appNum)) {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_SCA + " costdriver,id,billno,org,manuorg,costcenter," +
					"costobject,material,value,billtypenum");
		} else {
			mftStockBillInfo = mftStockBillInfo.select(CostDriverIdConstant.MFT_STOCK_ACA + " costdriver,id,billno,org,manuorg,costcenter," +
					"costobject,material,value,billtypenum");
		}
		return mftStockBillInfo;
	}

	/**
	 * 直接人工和机器费用#实际工时
	 */
	public DataSet getActualHourOnCostObject(DataSet humanAndMachineHour,String appId){
		DataSet actualHour=humanAndMachineHour.filter("isoutsource = false");
		// Summing per bill, cost object and material merges hours from several resources on the
		// same bill.
		actualHour=actualHour.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			actualHour=actualHour.select(CommonConstant.ACTUAL_HOUR_SCA +" costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			actualHour=actualHour.select(CommonConstant.ACTUAL_HOUR_ACA +" costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}

		return actualHour;
	}

	/**
	 * 直接人工和机器费用-委外费用#实际工时
	 */
	public DataSet getOutActualHourOnCostObject(DataSet humanAndMachineHour,String appId){
		DataSet outActualHour=humanAndMachineHour.filter("isoutsource = true");
		outActualHour=outActualHour.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			outActualHour = outActualHour.select(CommonConstant.OUT_ACTUAL_HOUR_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}
		return outActualHour;
	}

	/**
	 * 直接人工和机器费用#人工工时
	 */
	public DataSet getHumanHourOnCostObject(DataSet humanAndMachineHour,String appId){
		//人工工时
		DataSet humanHour=humanAndMachineHour.filter("resType = 'mpdm_manuperson' and isoutsource = false");
		humanHour=humanHour.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			humanHour = humanHour.select(CommonConstant.HUMAN_HOUR_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}
		return humanHour;
	}

	/**
	 * 直接人工和机器费用-委外费用#人工工时
	 */
	public DataSet getOutHumanHourOnCostObject(DataSet humanAndMachineHour,String appId){
		DataSet outHumanHour=humanAndMachineHour.filter("resType = 'mpdm_manuperson' and isoutsource = true");
		outHumanHour=outHumanHour.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			outHumanHour=outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			outHumanHour=outHumanHour.select(CommonConstant.OUT_HUMAN_HOUR_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}
		return outHumanHour;
	}

	/**
	 * 直接人工和机器费用#机器工时
	 */
	public DataSet getMachineHourOnCostObject(DataSet humanAndMachineHour,String appId) {
		// 机器工时：设备、工具资源、工装设备、模具
		DataSet machineHour = humanAndMachineHour.filter("resType in ('mpdm_equipment','mpdm_toolsresource','mpdm_toolequip','mpdm_mould')");
		machineHour = machineHour.groupBy(new String[]{"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
		if (MfgfeeAllocHelper.isSCA(appId)) {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		} else {
			machineHour = machineHour.select(CommonConstant.MACHINE_HOUR_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum");
		}
		return machineHour;
	}

	/**
	 * 查询资源使用（工时）单
	 */
	public DataSet getAllHourOnCostObject(QFilter orgfilter, QFilter bookDateFilter, QFilter basefilter) {
		List<QFilter> filters=new ArrayList<>(10);
		String algoKey="MfgfeeAllocHelper.getAllHourOnCostObject";
		filters.add(orgfilter);
		filters.add(bookDateFilter);
		filters.add(basefilter);
		// Later the value is rescaled by the workhour code. For example, 2 with code 10 becomes
		// 120, and 90 with code 8 becomes 1.5; other codes keep the value as is.
		DataSet allHour = QueryServiceHelper.queryDataSet(algoKey,"sca_resourceuse",
				"id,billno,resource,org,manuorg,costcenter,entryentity.costobject costobject,entryentity.workhour workhour," +
						"entryentity.facthour value,entryentity.costobject.material material,entryentity.costobject.isoutsource isoutsource,"
						+"entryentity.costobject.auxpty auxpty",
				filters.toArray(new QFilter[0]), null);
		//工时单位转换，分->小时，小时->分
		allHour=allHour.select("id,billno,resource,org,manuorg,costcenter,costobject,workhour," +
				"case when workhour=10 then value*60 when workhour=8 then value/60 else value end value,material,isoutsource,auxpty");

		//资源类别
		QFilter status= new QFilter("status","=","C");
		// Only the first entry row of each status C resource is used, so each resource adds at
		// most one resType. Resource-use rows whose resource has no such row are dropped by the
		// inner join.
		QFilter seq=new QFilter("resourcesentryentity.seq","=",1);
		DataSet resourceDataSet=QueryServiceHelper.queryDataSet(algoKey,"mpdm_resources",
				"id,resourcesentryentity.itemclasstype AS resType",
				new QFilter[]{status,seq},null);
		allHour=allHour.join(resourceDataSet, JoinType.INNER).on("resource","id")
				.select(allHour.getRowMeta().getFieldNames(),new String[]{"resType"}).finish();
		// Every row is tagged as coming from sca_resourceuse.
		return allHour.addField("'sca_resourceuse'","billtypenum");
	}

	/**
	 * 按关联资源的成本动因取资源使用量：按资源或资源类别匹配，分产品汇总。
	 * @param appNum 应用编码
	 * @param orgfilter 组织过滤
	 * @param bookDateFilter 期间过滤
	 * @param basefilter 基础过滤
	 * @param costDriverIds 成本动因id集合
	 * @param costaccountId 成本账簿id
	 * @param periodId 期间id
	 * @param planData false-实际数据，true-标准数据
	 * @param planSchemeId 标准方案id
	 * @return 资源使用量数据集
	 */
	public DataSet getCOResourceUse(String appNum,QFilter orgfilter, QFilter bookDateFilter,
									QFilter basefilter,Set<Long> costDriverIds,Long costaccountId,
									Long periodId,boolean planData, Long planSchemeId){
		// The product-level variant, which is the same as calling the full method with isProcess
		// false.
		return getCOResourceUse(appNum,orgfilter, bookDateFilter,
				basefilter,costDriverIds,costaccountId,
				periodId,planData, planSchemeId,false);
	}

	/**
	 * 按关联资源的成本动因取资源使用量：按资源或资源类别匹配，分产品或分工序汇总。
	 * @param appNum 应用编码
	 * @param orgfilter 组织过滤
	 * @param bookDateFilter 期间过滤
	 * @param basefilter 基础过滤
	 * @param costDriverIds 成本动因id集合
	 * @param costaccountId 成本账簿id
	 * @param periodId 期间id
	 * @param planData false-实际数据，true-标准数据
	 * @param planSchemeId 标准方案id
	 * @param isProcess false-分产品，true-分工序
	 * @return 资源使用量数据集
	 */
	public static DataSet getCOResourceUse(String appNum,QFilter orgfilter, QFilter bookDateFilter,
									QFilter basefilter,Set<Long> costDriverIds,Long costaccountId,
									Long periodId,boolean planData,Long planSchemeId,boolean isProcess){
		List<QFilter> filters=new ArrayList<>();
		String algoKey="macc.cad.MfgfeeAllocHelper.getCOResourceUse";
		filters.add(new QFilter("appnum", "=", appNum));
		filters.add(new QFilter("islinkresource", "=", Boolean.TRUE));
		filters.add(new QFilter("iscomplexcd", "=", Boolean.FALSE));
		// An empty or null id set means every linked-resource, non-complex driver of this app is
		// used.
		if (!CadEmptyUtils.isEmpty(costDriverIds)) {
			filters.add(new QFilter("id", "in", costDriverIds));
		}
		if(isProcess){
			// In process mode, only drivers whose processsettings is OPRNO are read.
			filters.add(new QFilter("processsettings", "=","OPRNO"));
		}

		DataSet resourceDriver=QueryServiceHelper.queryDataSet(algoKey,"cad_costdriver",
				"id,matchpattern,resource.fbasedataid resource,resourcetype,matchreport",
				filters.toArray(new QFilter[0]),null);

		//过滤 资源项目(resource)动因
		DataSet resource=resourceDriver.filter("matchpattern = 'resource'")
				.select("id,resource,matchreport");

		//过滤 资源类别(resourcetype)动因
		DataSet resourcetype=resourceDriver.filter("matchpattern = 'resourcetype'")
				.select("id,resource,resourcetype,matchreport");

		List<Object[]> datasetlist = new ArrayList<>(10);

		// 资源类别为逗号分隔的多选值，拆分为每个类别一行
		RowMeta rowMeta = resourcetype.getRowMeta();
		Field[] fields = rowMeta.getFields();
		for (Row row : resourcetype) {
			String resourcetype1 = row.getString("resourcetype");
			// A comma-separated multi-select becomes one row per class. For example, "A,C" gives
			// two copies of the driver row, and empty pieces such as those in ",A," are skipped.
			String[] split = resourcetype1.split(",");
			for (String str : split) {
				if (!CadEmptyUtils.isEmpty(str)) {
					Object[] rowData = new Object[fields.length];
					for (int i = 0; i < fields.length; i++) {
						Object val = row.get(i);
						rowData[i] = val;
					}
					rowData[rowMeta.getFieldIndex("resourcetype")] = str;
					datasetlist.add(rowData);
				}
			}
		}
		// Each single-letter class code maps to a resource item class type. Any other letter
		// becomes null and is then dropped by the inner join below.
		resourcetype=Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
				.select("id,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource'" +
						" when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end " +
						"resourcetype,matchreport");
		// All resources are read here, with no status or seq filter, so every entry row can supply
		// a class type to match.
		DataSet resoureAndType=QueryServiceHelper.queryDataSet("mm","mpdm_resources",
				"id as resourceid,resourcesentryentity.itemclasstype resourcetype",null,null);

		resourcetype=resourcetype.join(resoureAndType,JoinType.INNER).on("resourcetype","resourcetype")
				.select(resourcetype.getRowMeta().getFieldNames(),new String[]{"resourceid"}).finish();

		// A groupBy with no aggregate only removes duplicates, for example when one resource
		// matches a driver through several entry rows. After this, resource holds the matched
		// resource id, so both driver kinds join the bills on the same column.
		resourcetype= resourcetype.groupBy(new String[]{"id","resourceid","matchreport"}).finish()
				.select("id,resourceid resource,matchreport");

		// The filter list is reused for the bills, so the cost driver conditions must be cleared
		// first.
		filters.clear();
		filters.add(orgfilter);
		DataSet resourceData;
		//标准数据
		if(planData){
			filters.add(new QFilter("planscheme", "=",planSchemeId));
			filters.add(new QFilter("costaccount", "=",costaccountId));
			filters.add(new QFilter("period", "=",periodId));
			// Standard data is not tied to a product, so costobject and material are fixed to 0.
			resourceData=QueryServiceHelper.queryDataSet(algoKey,"cad_planresource",
					"id as resourceid,billno,org,manuorg,costcenter,resource," +
							"resource.resourcesentryentity.itemclasstype as resourcetype," +
							"resourceunit,qty,0 as costobject,0 as material",filters.toArray(new QFilter[0]),null);
			resource=resource.join(resourceData,JoinType.INNER).on("resource","resource")
					.select(resource.getRowMeta().getFieldNames(),
							new String[]{"resourceid","billno","org","manuorg","costcenter","costobject","material","resourceunit","qty"}).finish();
			resourcetype=resourcetype.join(resourceData,JoinType.INNER).on("resource","resource")
					.select(resourcetype.getRowMeta().getFieldNames(),
							new String[]{"resourceid","billno","org","manuorg","costcenter","costobject","material","resourceunit","qty"}).finish();

			// The union relies on both inputs having the same columns in the same order, so the
			// two joins above must keep identical select lists. The qty rescale works like the
			// work-hour one: unit 10 multiplies by 60, unit 8 divides by 60.
			resource=resource.union(resourcetype).select("id,resourceid,billno," +
					"resource,matchreport,org,manuorg,costcenter,costobject,material,resourceunit," +
					"case when resourceunit=10 then qty*60 when resourceunit=8 then qty/60 else qty end qty");


			resource=resource.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material," +
					"resourceunit as unit,qty as value");

			resource=resource.groupBy(new String[]{"costdriver","resourceid","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();

			resource=resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material," +
					"value,'sca_resourceuse' as billtypenum,0 as unit");
		}else{
			filters.add(bookDateFilter);
			filters.add(basefilter);

			resourceData=QueryServiceHelper.queryDataSet(algoKey,"sca_resourceuse",
					"id as resourceid,billno,org,manuorg,costcenter,resource,"
							+"resource.resourcesentryentity.itemclasstype as resourcetype,"
							+"entryentity.workhour as workhour,"
							+"entryentity.facthour as facthour,"
							+"entryentity.factuse as factuse,"
							+"entryentity.costobject as costobject,"
							+"entryentity.material as material,"
							+"processentryid,"
							+"processentryid.oproperation oproperation,"
							+"processentryid.workstation workstation,"
							+"processentryid.oprdescription oprdescription,"
							+"processentryid.costcenter pccostcenter",
					filters.toArray(new QFilter[0]),null);
			resource=resource.join(resourceData,JoinType.INNER).on("resource","resource")
					.select(resource.getRowMeta().getFieldNames(),
							new String[]{"resourceid","billno","workhour","org","manuorg","costcenter","costobject","material",
									"facthour","factuse","processentryid","oproperation","workstation","oprdescription","pccostcenter"}).finish();
			resourcetype=resourcetype.join(resourceData,JoinType.INNER).on("resource","resource")
					.select(resourcetype.getRowMeta().getFieldNames(),
							new String[]{"resourceid","billno","workhour","org","manuorg","costcenter","costobject","material",
									"facthour","factuse","processentryid","oproperation","workstation","oprdescription","pccostcenter"}).finish();

			//union后，根据匹配报告源 facthour/factuse取数值
			resource=resource.union(resourcetype).select("id,resourceid,billno," +
					"resource,matchreport,org,manuorg,costcenter,costobject,material,workhour," +
					"case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse,processentryid,oproperation,workstation,oprdescription,pccostcenter");


			// A 'total' match report takes the unit-converted facthour; any other value takes
			// factuse, which is not converted. The unit column is replaced by 0 after summing
			// because the values have already been rescaled.
			resource=resource.select("id as costdriver,resourceid,billno,org,manuorg,costcenter,costobject,material," +
					"workhour as unit,case when matchreport='total' then facthour else factuse end value,processentryid,oproperation,workstation,oprdescription,pccostcenter");

			// Process mode also groups by process entry, operation, workstation, description and
			// process cost center, and keeps those columns in the output.
			if(isProcess){
				resource=resource.groupBy(new String[]{"costdriver","resourceid","billno","org","manuorg","costcenter","costobject","material","processentryid","oproperation","workstation","oprdescription","pccostcenter"}).sum("value").finish();
				resource=resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material," +
						"value,'sca_resourceuse' as billtypenum,0 as unit,processentryid,oproperation,workstation,oprdescription,pccostcenter");
			}else{
				resource=resource.groupBy(new String[]{"costdriver","resourceid","billno","org","manuorg","costcenter","costobject","material"}).sum("value").finish();
				resource=resource.select("costdriver,resourceid as id,billno,org,manuorg,costcenter,costobject,material," +
						"value,'sca_resourceuse' as billtypenum,0 as unit");
			}

		}

		return resource;
	}

}
