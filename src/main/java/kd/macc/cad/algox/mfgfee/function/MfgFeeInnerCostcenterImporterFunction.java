/*
 * Turns each group of expense rows for one beneficiary cost center into a single saved allocation
 * bill of entity cad_mfgfeeallocco. When the group sums to zero, no bill is made and only the
 * group's fee bills are flagged in the database. reduce walks the rows once: it sums the amounts,
 * keeps the first row as the source of header fields, and builds one detail array per row plus a
 * subtotal per source type and expense item. getDynObjFromRow then turns these into the header and
 * its entry rows. Both methods read the row meta and parameter map given to the constructor.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.macc.cad.algox.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

public class MfgFeeInnerCostcenterImporterFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog(MfgFeeInnerCostcenterImporterFunction.class);
	/**
	 * The %s is filled with the entity's table alias, and both placeholders are bound once per
	 * bill id.
	 */
	private static final String MFG_REFER_UPDATE_SQL = "update %s set freferidentity=? where fid = ?";
	private RowMeta rowMeta = null;
	private Map<String, Object> paramMap = null;

	public MfgFeeInnerCostcenterImporterFunction(RowMeta rowMeta, Map<String, Object> param) {
		super();
		this.rowMeta = rowMeta;
		this.paramMap = param;
	}

	/**
	 * Output schema: one integer column. reduce emits a row holding 1 for each group that yields a
	 * saved bill, so groups that sum to zero add nothing to the output.
	 */
	public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });

	@Override
	public RowMeta getResultRowMeta() {
		return targetRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// Per-group accumulators: colids holds only fee bill ids, expArrList has one entry per
		// input row, and expAmtMap has one subtotal per source type and expense item.
		BigDecimal sum = BigDecimal.ZERO;
		Set<Long> colids = new HashSet<>(16);
		RowX firstRow = null;
		List<Object[]> expArrList = new ArrayList<>();
		Map<String, BigDecimal> expAmtMap = new HashMap<>();
		DynamicObject dynObj = null;

		for (RowX row : rows) {
			if (firstRow == null) {
				firstRow = row;
			}
			// Slots are 0 expense item, 1 amount, 2 source type code and 3 row id. Each array
			// becomes one srcexpentry row.
			Object[] expArr = new Object[4];
			String type = row.getString(this.rowMeta.getFieldIndex("type"));
			Long id = row.getLong(this.rowMeta.getFieldIndex("id"));
			Long expenseitem = row.getLong(this.rowMeta.getFieldIndex("expenseitem"));
			BigDecimal totalamount = row.getBigDecimal(this.rowMeta.getFieldIndex("totalamount"));
			// These subtotal codes differ from the detail codes set in the switch below. nonprod
			// gives C here but B there, aux gives D here but C there, and basic and any other type
			// both give E here.
			String colSrcType = null;
			if ("feebill".equals(type)) {
				colSrcType = "A";
			} else if ("nonprod".equals(type)) {
				colSrcType = "C";
			} else if ("aux".equals(type)) {
				colSrcType = "D";
			} else {
				colSrcType = "E";
			}
			// Example: feebill rows for item 5 with amounts 10 and 20 give key "A@5" mapped to 30.
			// getDynObjFromRow splits the key back on "@".
			String key = String.format("%s@%s", new Object[] { colSrcType, expenseitem });
			if (expAmtMap.containsKey(key)) {
				expAmtMap.put(key, ((BigDecimal) expAmtMap.get(key)).add(totalamount));
			} else {
				expAmtMap.put(key, totalamount);
			}
			switch (type) {
			case "feebill":
				colids.add(id);
				expArr[2] = "A";
				break;
			case "nonprod":
				expArr[2] = "B";
				break;
			case "aux":
				expArr[2] = "C";
				break;
			default:
				if (StringUtils.equals(type, "basic")) {
					expArr[2] = "D";
					break;
				}
				expArr[2] = "E";
				break;
			}

			expArr[0] = expenseitem;
			expArr[1] = totalamount;
			expArr[3] = id;
			sum = sum.add(totalamount);
			expArrList.add(expArr);
		}

		// compareTo ignores scale, so 0.00 also counts as zero.
		if (BigDecimal.ZERO.compareTo(sum) == 0) {
			updateMfgFeeBillReferIndentity(colids, "cad_mfgfeebill");
			return;
		}
		RowX colRow = new RowX(1);
		colRow.set(0, Integer.valueOf(1));
		collector.collect(colRow);
		dynObj = getDynObjFromRow(firstRow, sum, expArrList, expAmtMap);
		if (firstRow != null) {
			LOG.info(String.format("成本中心：%1$s,归集金额：%2$s", new Object[] {
					firstRow.getLong(this.rowMeta.getFieldIndex("costcenter")), sum }));
		}
		SaveServiceHelper.save(new DynamicObject[] { dynObj });
	}

	/**
	 * Sets freferidentity to '1' for each id in one batch on the cal route. The type codes 1 and
	 * -5 are the java.sql.Types values CHAR and BIGINT. A null or empty set skips the database.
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
	 * Builds the unsaved bill from the group's first row, the summed amount, the per-row arrays
	 * and the subtotals. eliminPrice, groupCostAccount and isMergeBill are unboxed, so the
	 * parameter map must hold non-null values for them.
	 */
	private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount, List<Object[]> expArrList,
			Map<String, BigDecimal> expAmtMap) {
		Date date = TimeServiceHelper.now();
		Long userId = Long.valueOf(Long.parseLong(RequestContext.get().getUserId()));
		Boolean eliminPrice = (Boolean) this.paramMap.get("eliminPrice");
		Boolean groupCostAccount = (Boolean) this.paramMap.get("groupCostAccount");
		DynamicObject innerCSDyn = BusinessDataServiceHelper.newDynamicObject("cad_mfgfeeallocco");
		Long orgId = row.getLong(this.rowMeta.getFieldIndex("org"));
		innerCSDyn.set("org", orgId);
		innerCSDyn.set("costaccount", row.getLong(this.rowMeta.getFieldIndex("costaccount")));
		innerCSDyn.set("manuorg", row.getLong(this.rowMeta.getFieldIndex("manuorg")));
		if (this.paramMap.get("periodDy") != null) {
			innerCSDyn.set("period", this.paramMap.get("periodDy"));
		} else {
			innerCSDyn.set("period", row.getLong(this.rowMeta.getFieldIndex("period")));
		}
		innerCSDyn.set("allocmold", "D");
		innerCSDyn.set("productgroup", row.getLong(this.rowMeta.getFieldIndex("productgroup")));
		innerCSDyn.set("benefcostcenter", row.getLong(this.rowMeta.getFieldIndex("costcenter")));
		// The lookup with false returns a negative index when the column is absent, and
		// profitcenter is then left unset.
		int profitcenterIndex = this.rowMeta.getFieldIndex("profitcenter", false);
		if (profitcenterIndex >= 0) {
			innerCSDyn.set("profitcenter", row.getLong(profitcenterIndex));
		}
		innerCSDyn.set("currency", row.getLong(this.rowMeta.getFieldIndex("currency")));
		innerCSDyn.set("costdriver", row.getLong(this.rowMeta.getFieldIndex("costdriver")));
		innerCSDyn.set("element", row.getLong(this.rowMeta.getFieldIndex("element")));
		innerCSDyn.set("subelement", row.getLong(this.rowMeta.getFieldIndex("subelement")));
		// grporg and grpcostacccount need both flags true, and cropcostaccount needs eliminPrice
		// true with groupCostAccount false. For example, true and false give 0, 0 and the row's
		// cost account.
		innerCSDyn.set("grporg", eliminPrice.booleanValue() && groupCostAccount.booleanValue() ? orgId.longValue()
				: 0L);
		innerCSDyn.set("grpcostacccount", eliminPrice.booleanValue() && groupCostAccount.booleanValue()
				? row.getLong(this.rowMeta.getFieldIndex("costaccount")).longValue() : 0L);
		innerCSDyn.set("cropcostaccount", eliminPrice.booleanValue() && !groupCostAccount.booleanValue()
				? row.getLong(this.rowMeta.getFieldIndex("costaccount")).longValue() : 0L);
		innerCSDyn.set("oproperation", row.getLong(this.rowMeta.getFieldIndex("oproperation")));
		innerCSDyn.set("workstation", row.getLong(this.rowMeta.getFieldIndex("workstation")));
		innerCSDyn.set("oprdescription", row.getString(this.rowMeta.getFieldIndex("oprdescription")));
		// If the code rule returns no number, a generated string id becomes billno.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("cad_mfgfeeallocco", innerCSDyn, orgId.toString(),
				1);
		if ((batchNumber != null) && (batchNumber.length > 0)) {
			innerCSDyn.set("billno", batchNumber[0]);
		} else {
			innerCSDyn.set("billno", ID.genStringId());
		}

		// Keys are tried from most to least specific. With cost center 100, item 5 and subelement
		// 7, it checks "100@5", then "100@7", then "100@0", and takes the first hit. A cost object
		// present below resets the value to 0.
		if (this.paramMap.get("proAllocStdMap") != null) {
			Map<String, Long> proAllocStdMap = (Map) this.paramMap.get("proAllocStdMap");
			if (proAllocStdMap
					.containsKey(row.getLong(this.rowMeta.getFieldIndex("costcenter")) + "@"
							+ row.getLong(this.rowMeta.getFieldIndex("expenseitem")))) {
				innerCSDyn
						.set("procostdriver",
								proAllocStdMap.get(row.getLong(this.rowMeta.getFieldIndex("costcenter")) + "@"
										+ row.getLong(this.rowMeta.getFieldIndex("expenseitem"))));
			} else if (proAllocStdMap
					.containsKey(row.getLong(this.rowMeta.getFieldIndex("costcenter")) + "@"
							+ row.getLong(this.rowMeta.getFieldIndex("subelement")))) {
				innerCSDyn
						.set("procostdriver",
								proAllocStdMap.get(row.getLong(this.rowMeta.getFieldIndex("costcenter")) + "@"
										+ row.getLong(this.rowMeta.getFieldIndex("subelement"))));
			} else if (proAllocStdMap.containsKey(row.getLong(this.rowMeta.getFieldIndex("costcenter")) + "@0")) {
				innerCSDyn.set("procostdriver",
						proAllocStdMap.get(row.getLong(this.rowMeta.getFieldIndex("costcenter")) + "@0"));
			}
		}
		// Column names are copied to same-named properties only when the list has at least two
		// parts, so a single name is ignored. Names missing from the row meta are skipped.
		String allocDim = row.getString(this.rowMeta.getFieldIndex("allocdim"));
		if (!CadEmptyUtils.isEmpty(allocDim)) {
			String[] split = allocDim.split(",");
			if ((split != null) && (split.length > 1)) {
				for (String arr : split) {
					if (!CadEmptyUtils.isEmpty(arr) && (this.rowMeta.getFieldIndex(arr, false) >= 0)) {
						innerCSDyn.set(arr, row.get(this.rowMeta.getFieldIndex(arr)));
					}
				}
			}
		}
		// With merging off, the bill takes the first row's expense item as its allocation item.
		boolean isMergeBill = ((Boolean) this.paramMap.get("isMergeBill")).booleanValue();
		if (!isMergeBill) {
			innerCSDyn.set("allocexpenseitem", row.getLong(this.rowMeta.getFieldIndex("expenseitem")));
		}
		innerCSDyn.set("amount", amount);
		int i = 0;
		DynamicObjectCollection comexpentry = innerCSDyn.getDynamicObjectCollection("comexpentry");
		i = 0;
		// HashMap iteration order is unspecified, so the 1-based seq follows no fixed key order.
		for (Map.Entry entry : expAmtMap.entrySet()) {
			DynamicObject obj = comexpentry.addNew();
			String key = (String) entry.getKey();
			String[] vals = key.split("@");
			i++;
			obj.set("seq", Integer.valueOf(i));
			obj.set("srcexpenseitem", Long.valueOf(Long.parseLong(vals[1])));
			obj.set("srcamt", entry.getValue());
			obj.set("colsrctype", vals[0]);
		}

		DynamicObjectCollection srcexpentry = innerCSDyn.getDynamicObjectCollection("srcexpentry");
		i = 0;
		for (Object[] expArr : expArrList) {
			DynamicObject dynObj = srcexpentry.addNew();
			i++;
			dynObj.set("seq", Integer.valueOf(i));
			dynObj.set("expenseitem", expArr[0]);
			dynObj.set("colamt", expArr[1]);
			dynObj.set("srctype", expArr[2]);
			dynObj.set("expbillid", expArr[3]);
		}
		Long costobjectId = row.getLong(this.rowMeta.getFieldIndex("costobject"));
		Long materialId = row.getLong(this.rowMeta.getFieldIndex("material"));
		// A positive cost object means direct allocation. The whole amount goes to one target
		// entry, and the bill is marked allocated with the current user and time.
		if ((costobjectId != null) && (costobjectId.longValue() > 0L)) {
			DynamicObjectCollection entryentity = innerCSDyn.getDynamicObjectCollection("entryentity");
			DynamicObject obj = entryentity.addNew();
			obj.set("seq", Integer.valueOf(1));
			obj.set("material", materialId);
			obj.set("costobject", costobjectId);
			obj.set("processentryid",
					CadEmptyUtils.isEmpty(row.getLong(this.rowMeta.getFieldIndex("processentryid"))) ? Long.valueOf(0L)
							: row.getLong(this.rowMeta.getFieldIndex("processentryid")));
			obj.set("allocamt", amount);
			String outSourceType = row.getString(this.rowMeta.getFieldIndex("outsourcetype"));
			// An explicit outsourcetype wins. Otherwise a true isoutsource flag gives "C", and
			// false leaves the field unset.
			if (StringUtils.isBlank(outSourceType)) {
				Boolean isOutSource = Boolean.valueOf(row.getBoolean(this.rowMeta.getFieldIndex("isoutsource")));
				if (isOutSource.booleanValue()) {
					obj.set("outsourcetype", "C");
				}
			} else {
				obj.set("outsourcetype", outSourceType);
			}
			innerCSDyn.set("billstatus", "A");
			innerCSDyn.set("allocstatus", "1");
			innerCSDyn.set("createtime", date);
			innerCSDyn.set("creator_id", userId);
			innerCSDyn.set("alloctype", "1");
			innerCSDyn.set("allocor", userId);
			innerCSDyn.set("alloctime", date);
			innerCSDyn.set("auditor", userId);
			innerCSDyn.set("auditdate", date);
			innerCSDyn.set("directalloc", Boolean.valueOf(true));
			// Set only when both the pfid and profitcenter columns exist. It is true when the
			// profit center is non-empty and differs from pfid.
			int pfidIndex = this.rowMeta.getFieldIndex("pfid", false);
			if ((pfidIndex >= 0) && (profitcenterIndex >= 0)) {
				Long profitcenterId = row.getLong(profitcenterIndex);
				Long pfid = row.getLong(pfidIndex);
				boolean isotherprofitcenter = false;
				if ((!CadEmptyUtils.isEmpty(profitcenterId)) && (!profitcenterId.equals(pfid))) {
					isotherprofitcenter = true;
				}
				innerCSDyn.set("isotherprofitcenter", Boolean.valueOf(isotherprofitcenter));
			}
			// Direct allocation clears both drivers, overriding the values set above.
			innerCSDyn.set("costdriver", Long.valueOf(0L));
			innerCSDyn.set("procostdriver", Long.valueOf(0L));
		} else {
			innerCSDyn.set("billstatus", "A");
			innerCSDyn.set("allocstatus", "0");
			innerCSDyn.set("createtime", date);
			innerCSDyn.set("creator_id", userId);
		}
		innerCSDyn.set("appnum", this.paramMap.get("appnum"));
		return innerCSDyn;
	}
}
