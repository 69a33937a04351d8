/*
 * Recomputes stored standard cost result rows for one cost type and task through a three-stage
 * AlgoX job, for simulation results (grouped by id) or tracking-calculation results (grouped by
 * pid). getStdCalcResultDataSet queries the main-data rows and picks the select list by entity
 * name. Each row passes through DealStdCalcResultFunction per bill, then rows equal on every key
 * column merge with qty1, price1 and stdprice1 summed, then a save function receives each bill's
 * merged rows. The select aliases must match the column names used by the group-by lists, and
 * output is discarded, so the save functions' own writes are the job's only effect.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.function.DealStdCalcResultFunction;
import kd.macc.cad.algox.function.SaveStdCalcResultFunction;
import kd.macc.cad.algox.function.SaveTrackStdCalcResultFunction;

public class StdCalcEliminateVirtualMatHelper {

	private static final Log logger = LogFactory.getLog(StdCalcEliminateVirtualMatHelper.class);

	/**
	 * 处理标准成本消除虚拟件结果
	 * 
	 * @param costTypeId   成本类型
	 * @param taskId       任务id
	 * @param pricePrecision  单价精度
	 */
	public static void dealElimiVirtualMatResult(Long costTypeId, Long taskId, int pricePrecision) {

		// The entity name also decides the select list in getStdCalcResultDataSet, so only this
		// exact string yields the simulation aliases the groupings below expect.
		DataSet stdCalcResultDataSet = getStdCalcResultDataSet(costTypeId, taskId, "cad_calcsimulationresult");

		JobSession session = AlgoX.createSession("dealEliminateVirtualMatResult");
		// The row meta of this input carries the query aliases and is what
		// DealStdCalcResultFunction is built with.
		DataSetX stdCalcResultDataSetX = session.fromInput(new DataSetInput(stdCalcResultDataSet));

		// Grouping by id hands every flattened entry row of one result bill to a single
		// reduceGroup call.
		DataSetX dataSetX = stdCalcResultDataSetX.groupBy(new String[] { "id" })
				.reduceGroup(new DealStdCalcResultFunction(stdCalcResultDataSetX.getRowMeta()));

		// Rows that match on every listed column become one row with qty1, price1 and stdprice1
		// summed, e.g. qty1 2 and 3 give 5. Only these key columns and the three sums reach the
		// save step, including processentryid1 and workstation1 from the select list. A
		// new field must be added here before SaveStdCalcResultFunction can read it.
		dataSetX = dataSetX.groupBy(new String[] { "id", "keycol", "materialattr",
				"resource1", "element1", "subelement1", "submaterial1", "submatvers1", "subauxproperty1", "sublot1",
				"subconfiguredcode1", "subtracknumber1", "subproject1", "subkeycol1", "subkeycolid1", "processentryid1", "operation1",
				"operationdesc1", "workcenter1", "activity1", "calcbasis1", "resourcetype1", "datatype1", "pricerule1",
				"priceid1","processseq1","operationno1","workstation1" }).sum("qty1").sum("price1").sum("stdprice1");

		// Regrouping by id gives the save function all merged rows of one bill at once; it is
		// built with the post-summing row meta, not the query's.
		dataSetX = dataSetX.groupBy(new String[] { "id" })
				.reduceGroup(new SaveStdCalcResultFunction(dataSetX.getRowMeta(), pricePrecision));

		// IgnoreOutput gives the job a terminal output that drops rows, so nothing flows back to
		// the caller.
		dataSetX.output(new IgnoreOutput());
		// 提交执行
		session.commit(30, java.util.concurrent.TimeUnit.MINUTES);

	}
	
	/**
	 * 处理跟踪算结果
	 * 
	 * @param costTypeId   成本类型
	 * @param taskId       任务id
	 * @param pricePrecision  单价精度
	 */
	public static void dealElimiVirtualMatResultForTrackCalc(Long costTypeId, Long taskId, int pricePrecision, Date calcDate) {
		
		// The track select list aliases the header id as pid and the original entry id as id,
		// which is why this job groups on pid where the simulation job groups on id.
		DataSet stdCalcResultDataSet = getStdCalcResultDataSet(costTypeId, taskId,"cad_trackstdcalcresult");
		JobSession session = AlgoX.createSession("dealElimiVirtualMatResultForTrackCalc");
		DataSetX stdCalcResultDataSetX = session.fromInput(new DataSetInput(stdCalcResultDataSet));

		DataSetX dataSetX = stdCalcResultDataSetX.groupBy(new String[] { "pid" })
				.reduceGroup(new DealStdCalcResultFunction(stdCalcResultDataSetX.getRowMeta()));

		// The keys include pid and every entry* column, so rows merge only within one bill and one
		// original entry; entrystdqty1 is a key, not a sum. For example, two rows equal on all
		// keys with qty1 1.5 and 0.5 become one row with qty1 2.
		dataSetX = dataSetX.groupBy(new String[] { "pid", "id", "keycol","materialattr","entrymaterial1",
				"entrymatvers1","entryauxproperty1","entryconfiguredcode1","entrytracknumber1",
				"entryproject1","entrylot1","entrykeycol1","entrykeycolid1","entrybomid1","entryprocessrouteid1","entryrootnode1",
				"entrytreepath1","entryisleaf1","entryismaindata1","entryiscalccurlevel1","entrylevel1","entrymaterialattr1","entrystdqty1",
				"resource1", "element1", "subelement1", "submaterial1", "submatvers1", "subauxproperty1", "sublot1",
				"subconfiguredcode1", "subtracknumber1", "subproject1", "subkeycol1", "subkeycolid1", "processentryid1",
				"operation1","operationdesc1", "workcenter1", "activity1", "calcbasis1", "resourcetype1", "datatype1", 
				"pricerule1", "priceid1","processseq1","operationno1","workstation1"}).sum("qty1").sum("price1").sum("stdprice1");

		// Unlike the simulation save, this one also gets costTypeId and calcDate.
		dataSetX = dataSetX.groupBy(new String[] { "pid" })
				.reduceGroup(new SaveTrackStdCalcResultFunction(dataSetX.getRowMeta(), costTypeId, pricePrecision, calcDate));

		// The commit below allows up to five hours, against thirty minutes for the simulation job.
		dataSetX.output(new IgnoreOutput());
		// 提交执行
		session.commit(5,java.util.concurrent.TimeUnit.HOURS);	
	}
	
		/**
		 * Only rows with ismaindata 1 for this cost type and task are read; any entity other than
		 * cad_calcsimulationresult gets the track select list, and with no order-by the row order
		 * is unspecified, which the group-by steps do not depend on.
		 */
		private static DataSet getStdCalcResultDataSet(Long costTypeId, Long taskId, String entity) {

		QFilter filter = new QFilter("costtype", "=", costTypeId);
		filter.and(new QFilter("task", "=", taskId));
		filter.and(new QFilter("ismaindata", "=", 1));
		
		return QueryServiceHelper.queryDataSet("getStdCalcResultDataSet1",
			entity,
			"cad_calcsimulationresult".equals(entity)?getCalcSimulaResultFields():getCalcTrackResultFields(),
			new QFilter[] { filter },
			null);
	}
	
	/**
	 * Selecting entryentity fields yields one row per entry with header id, keycol and
	 * materialattr repeated; each alias ending in 1 is either a stage-two group key or one of the
	 * three summed values.
	 */
	public static String getCalcSimulaResultFields(){
		
		String selectFields = "id,"
				+ "keycol," 
				+ "materialattr,"
				+ "entryentity.resource resource1,"
				+ "entryentity.element element1,"
				+ "entryentity.subelement subelement1,"
				+ "entryentity.qty qty1,"
				+ "entryentity.price price1,"
				+ "entryentity.stdprice stdprice1,"
				+ "entryentity.submaterial submaterial1,"
				+ "entryentity.submatvers submatvers1,"
				+ "entryentity.subauxproperty subauxproperty1,"
				+ "entryentity.sublot sublot1,"
				+ "entryentity.subconfiguredcode subconfiguredcode1,"
				+ "entryentity.subtracknumber subtracknumber1,"
				+ "entryentity.subproject subproject1,"
				+ "entryentity.subkeycol subkeycol1," 
				+ "entryentity.subkeycolid subkeycolid1,"
				+ "entryentity.processentryid processentryid1,"
				+ "entryentity.operation operation1,"
				+ "entryentity.operationdesc operationdesc1,"
				+ "entryentity.workcenter workcenter1,"
				+ "entryentity.activity activity1,"
				+ "entryentity.calcbasis calcbasis1,"
				+ "entryentity.resourcetype resourcetype1,"
				+ "entryentity.datatype datatype1,"
				+ "entryentity.pricerule pricerule1,"
				+ "entryentity.priceid priceid1,"
				+ "entryentity.processseq processseq1,"
				+ "entryentity.operationno operationno1,"
				+ "entryentity.workstation workstation1";
		
		return selectFields;
	}
	
	/**
	 * One row per original sub-entry: header id becomes pid and origentryentity.id becomes id,
	 * while keycol and entrykeycol1 both read origentrykeycol, and materialattr and
	 * entrymaterialattr1 both read origentrymaterialattr.
	 */
	public static String getCalcTrackResultFields(){
		
		String selectFields = "id pid,"
				+ "origentryentity.id id,"
				+ "origentryentity.origentrykeycol keycol," 
				+ "origentryentity.origentrymaterialattr materialattr,"
				+ "origentryentity.origentrymaterial entrymaterial1,"
				+ "origentryentity.origentrymatvers entrymatvers1,"
				+ "origentryentity.origentryauxproperty entryauxproperty1,"
				+ "origentryentity.origentryconfiguredcode entryconfiguredcode1,"
				+ "origentryentity.origentrytracknumber entrytracknumber1,"
				+ "origentryentity.origentryproject entryproject1,"
				+ "origentryentity.origentrylot entrylot1,"
				+ "origentryentity.origentrykeycol entrykeycol1," 
				+ "origentryentity.origentrykeycolid entrykeycolid1,"
				+ "origentryentity.origentrybomid entrybomid1,"
				+ "origentryentity.origentryprocessrouteid entryprocessrouteid1,"
				+ "origentryentity.origentryrootnode entryrootnode1," 
				+ "origentryentity.origentrytreepath entrytreepath1,"
				+ "origentryentity.origentryisleaf entryisleaf1,"
				+ "origentryentity.origentryismaindata entryismaindata1,"
				+ "origentryentity.origentryiscalccurlevel entryiscalccurlevel1,"
				+ "origentryentity.origentrylevel entrylevel1,"
				+ "origentryentity.origentrymaterialattr entrymaterialattr1,"
				+ "origentryentity.origentrystdqty entrystdqty1,"
				+ "origentryentity.origsubentryentity.origresource resource1,"
				+ "origentryentity.origsubentryentity.origelement element1,"
				+ "origentryentity.origsubentryentity.origsubelement subelement1,"
				+ "origentryentity.origsubentryentity.origqty qty1,"
				+ "origentryentity.origsubentryentity.origprice price1,"
				+ "origentryentity.origsubentryentity.origstdprice stdprice1,"
				+ "origentryentity.origsubentryentity.origsubmaterial submaterial1,"
				+ "origentryentity.origsubentryentity.origsubmatvers submatvers1,"
				+ "origentryentity.origsubentryentity.origsubauxproperty subauxproperty1,"
				+ "origentryentity.origsubentryentity.origsublot sublot1,"
				+ "origentryentity.origsubentryentity.origsubconfiguredcode subconfiguredcode1,"
				+ "origentryentity.origsubentryentity.origsubtracknumber subtracknumber1,"
				+ "origentryentity.origsubentryentity.origsubproject subproject1,"
				+ "origentryentity.origsubentryentity.origsubkeycol subkeycol1," 
				+ "origentryentity.origsubentryentity.origsubkeycolid subkeycolid1,"
				+ "origentryentity.origsubentryentity.origprocessentryid processentryid1,"
				+ "origentryentity.origsubentryentity.origoperation operation1,"
				+ "origentryentity.origsubentryentity.origoperationdesc operationdesc1,"
				+ "origentryentity.origsubentryentity.origworkcenter workcenter1,"
				+ "origentryentity.origsubentryentity.origactivity activity1,"
				+ "origentryentity.origsubentryentity.origcalcbasis calcbasis1,"
				+ "origentryentity.origsubentryentity.origresourcetype resourcetype1,"
				+ "origentryentity.origsubentryentity.origdatatype datatype1,"
				+ "origentryentity.origsubentryentity.origpricerule pricerule1,"
				+ "origentryentity.origsubentryentity.origpriceid priceid1,"
				+ "origentryentity.origsubentryentity.origprocessseq processseq1,"
				+ "origentryentity.origsubentryentity.origoperationno operationno1,"
				+ "origentryentity.origsubentryentity.origworkstation workstation1";
		
		return selectFields;
	}

}
