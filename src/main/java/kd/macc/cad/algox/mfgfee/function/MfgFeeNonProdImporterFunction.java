/*
 * Turns each group of non-production expense rows into one saved allocation bill of the entity
 * named by the entitytype parameter. When the group sums to zero, it only flags the source fee
 * bills. reduce collects the distinct row ids and the total and keeps the first row.
 * getDynObjFromRow fills the header from that row and adds one source bill entry per id. Both
 * methods read the row meta and parameter map given to the constructor.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class MfgFeeNonProdImporterFunction extends GroupReduceFunction {

	private static final Log LOG = LogFactory.getLog(MfgFeeNonProdImporterFunction.class);
	private static final String MFG_REFER_UPDATE_SQL = "update %s set freferidentity=? where fid = ?";
	private static final long serialVersionUID = 1L;
	private RowMeta rowMeta = null;
	private Map<String, Object> paramMap = null;

	public MfgFeeNonProdImporterFunction(RowMeta rowMeta, Map<String, Object> param) {
		super();
		this.rowMeta = rowMeta;
		this.paramMap = param;
	}

	/**
	 * One integer column. A row holding 1 is emitted for each group that yields a saved bill.
	 */
	public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });

	public RowMeta getResultRowMeta() {
		return targetRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// entitytype must be present. It selects the bill entity and its code rule, and decides
		// whether zero-sum groups flag their bills.
		String entityType = this.paramMap.get("entitytype").toString();
		BigDecimal sum = BigDecimal.ZERO;
		Set<Long> colids = new HashSet<>(16);
		RowX firstRow = null;
		DynamicObject dynObj = null;

		for (RowX row : rows) {
			if (firstRow == null) {
				firstRow = row;
			}
			// colids is a set, so an id repeated within the group yields only one source entry.
			colids.add(row.getLong(this.rowMeta.getFieldIndex("id")));
			sum = sum.add(row.getBigDecimal(this.rowMeta.getFieldIndex("totalamount")));
		}

		// A zero total at any scale creates no bill. Fee bills are flagged unless the target is
		// cad_plannonprodalloc, where nothing is written.
		if (BigDecimal.ZERO.compareTo(sum) == 0) {
			if (!"cad_plannonprodalloc".equals(entityType)) {
				updateMfgFeeBillReferIndentity(colids, "cad_mfgfeebill");
			}
			return;
		}
		// A group is never empty when the sum is nonzero, so firstRow is set whenever this point
		// is passed.
		if (firstRow == null) {
			return;
		}
		RowX colRow = new RowX(1);
		colRow.set(0, Integer.valueOf(1));
		collector.collect(colRow);
		dynObj = getDynObjFromRow(firstRow, sum, colids, entityType);
		LOG.info(String.format("成本中心：%1$s,归集金额：%2$s", new Object[] {
				firstRow.getLong(this.rowMeta.getFieldIndex("costcenter")), sum }));
		SaveServiceHelper.save(new DynamicObject[] { dynObj });
	}

	/**
	 * Sets freferidentity to '1' for each id in one batch on the cal route. The codes 1 and -5 are
	 * the java.sql.Types values CHAR and BIGINT. Null or empty input does nothing.
	 */
	protected void updateMfgFeeBillReferIndentity(Set<Long> billIds, String entityType) {
		if (billIds == null || billIds.isEmpty()) {
			return;
		}
		MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
		List<Object[]> paramsList = new ArrayList<>(billIds.size());
		for (Long id : billIds) {
			SqlParameter[] params = new SqlParameter[2];
			params[0] = new SqlParameter("freferidentity",1,'1');
			params[1] = new SqlParameter("fid",-5,id);
			paramsList.add(params);
		}
		String sql = String.format(MFG_REFER_UPDATE_SQL, new Object[] { mt.getAlias() });
		DB.executeBatch(new DBRoute("cal"), sql, paramsList);
	}

	/**
	 * Builds the unsaved bill from the first row and the summed amount. It always starts with
	 * billstatus A and allocstatus "0".
	 */
	private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount, Set<Long> colids, String entityType) {
		Date date = TimeServiceHelper.now();
		Long userId = Long.valueOf(Long.parseLong(RequestContext.get().getUserId()));
		Long orgId = row.getLong(this.rowMeta.getFieldIndex("org"));
		Boolean eliminPrice = (Boolean) this.paramMap.get("eliminPrice");
		Boolean groupCostAccount = (Boolean) this.paramMap.get("groupCostAccount");
		DynamicObject nonProdAllocDyn = BusinessDataServiceHelper.newDynamicObject(entityType);
		nonProdAllocDyn.set("org", orgId);
		nonProdAllocDyn.set("costaccount", row.getLong(this.rowMeta.getFieldIndex("costaccount")));
		nonProdAllocDyn.set("manuorg", row.getLong(this.rowMeta.getFieldIndex("manuorg")));
		if (this.paramMap.get("periodDy") != null) {
			nonProdAllocDyn.set("period", this.paramMap.get("periodDy"));
		} else {
			nonProdAllocDyn.set("period", row.getLong(this.rowMeta.getFieldIndex("period")));
		}
		nonProdAllocDyn.set("costcenter", row.getLong(this.rowMeta.getFieldIndex("costcenter")));
		int profitcenterIndex = this.rowMeta.getFieldIndex("profitcenter", false);
		if (profitcenterIndex >= 0) {
			nonProdAllocDyn.set("profitcenter", row.getLong(profitcenterIndex));
		}
		nonProdAllocDyn.set("currency", row.getLong(this.rowMeta.getFieldIndex("currency")));
		nonProdAllocDyn.set("expenseitem", row.getLong(this.rowMeta.getFieldIndex("expenseitem")));
		nonProdAllocDyn.set("allocmold", "A");
		nonProdAllocDyn.set("amount", amount);
		nonProdAllocDyn.set("costdriver", row.getLong(this.rowMeta.getFieldIndex("costdriver")));
		nonProdAllocDyn.set("baseunit", row.getLong(this.rowMeta.getFieldIndex("unit")));
		// Skipped when PlanFeeAllocHelper reports a plan fee bill. Otherwise grporg and
		// grpcostacccount need both flags true, cropcostaccount needs eliminPrice true with
		// groupCostAccount false, and each unmet case stores 0.
		if (!PlanFeeAllocHelper.isPlanFeeBill(entityType)) {
			nonProdAllocDyn.set("grporg",
					eliminPrice.booleanValue() && groupCostAccount.booleanValue() ? orgId.longValue() : 0L);
			nonProdAllocDyn.set("grpcostacccount", eliminPrice.booleanValue() && groupCostAccount.booleanValue()
					? row.getLong(this.rowMeta.getFieldIndex("costaccount")).longValue() : 0L);
			nonProdAllocDyn.set("cropcostaccount", eliminPrice.booleanValue() && !groupCostAccount.booleanValue()
					? row.getLong(this.rowMeta.getFieldIndex("costaccount")).longValue() : 0L);
		}
		// If the code rule returns no number, a generated string id becomes billno.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entityType, nonProdAllocDyn, orgId.toString(), 1);
		if ((batchNumber != null) && (batchNumber.length > 0)) {
			nonProdAllocDyn.set("billno", batchNumber[0]);
		} else {
			nonProdAllocDyn.set("billno", ID.genStringId());
		}
		// Applied only with at least two comma-separated names. "a,b" copies both columns to
		// same-named properties, while "a" copies none.
		String allocDim = row.getString(this.rowMeta.getFieldIndex("allocdim"));
		if (!CadEmptyUtils.isEmpty(allocDim)) {
			String[] split = allocDim.split(",");
			if (split.length > 1) {
				for (String arr : split) {
					if (!CadEmptyUtils.isEmpty(arr)) {
						nonProdAllocDyn.set(arr, row.get(this.rowMeta.getFieldIndex(arr)));
					}
				}
			}
		}
		DynamicObjectCollection srcbillentry = nonProdAllocDyn.getDynamicObjectCollection("srcbillentry");
		int i = 0;
		// Set iteration order is unspecified, and seq starts at 0 here because of the
		// post-increment.
		for (Long id : colids) {
			DynamicObject obj = srcbillentry.addNew();
			obj.set("seq", Integer.valueOf(i++));
			obj.set("srcbill", id);
			obj.set("type", "A");
		}

		nonProdAllocDyn.set("billstatus", "A");
		nonProdAllocDyn.set("allocstatus", "0");
		nonProdAllocDyn.set("createtime", date);
		nonProdAllocDyn.set("creator_id", userId);
		// appnum and planscheme are copied from the parameter map as given.
		nonProdAllocDyn.set("appnum", this.paramMap.get("appnum"));
		nonProdAllocDyn.set("planscheme", this.paramMap.get("planscheme"));
		return nonProdAllocDyn;
	}
}
