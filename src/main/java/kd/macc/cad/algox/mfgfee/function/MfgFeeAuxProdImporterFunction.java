/*
 * Turns one group of fee rows into one saved allocation document, of the entity type named by the
 * "entitytype" parameter. reduce sums totalamount over the group, splits row ids into fee-bill ids
 * and other ids, and totals the amounts per expense item. It then emits a single marker row and
 * saves the document that getDynObjFromRow builds from the group's first row and these aggregates.
 * When the sum is zero and the entity type is not "cad_planauxprodalloc", no document is built.
 * Instead, the group's fee-bill ids are flagged through a batch SQL update of freferidentity on
 * the cad_mfgfeebill table.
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
import kd.bos.dataentity.utils.StringUtils;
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

public class MfgFeeAuxProdImporterFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(MfgFeeAuxProdImporterFunction.class);
    /**
     * The %s placeholder is filled with the table alias of the entity's metadata before execution.
     */
    private static final String MFG_REFER_UPDATE_SQL="update %s set freferidentity=? where fid = ?";
    /**
     * 输入表行元数据
     */
    private RowMeta rowMeta = null;
    /**
     * 分配参数
     */
    private Map<String, Object> paramMap = null;
    /**
     * 结果行元数据
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("row", DataType.IntegerType)});

    public MfgFeeAuxProdImporterFunction(RowMeta rowMeta, Map<String, Object> param){
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The "entitytype" parameter must be present, because toString is called on it directly.
        String entityType = paramMap.get("entitytype").toString();
        BigDecimal sum = BigDecimal.ZERO;
        Set<Long> colids = new HashSet<>(16);
        Set<Long> nonPids = new HashSet<>(16);
        RowX firstRow = null;
        Map<Long, BigDecimal> expenseitemAmtMap = new HashMap<>(16);
        DynamicObject dynObj = null;
        for (RowX row : rows) {
            if(firstRow == null){
                firstRow = row;
            }
            // Rows typed "feebill" go to colids, which become source entries of type "A"; all
            // other rows go to nonPids, type "B". Both are sets, so a repeated id is recorded
            // once.
            if("feebill".equals(row.getString(rowMeta.getFieldIndex("type")))){
                colids.add(row.getLong(rowMeta.getFieldIndex("id")));
            }else{
                nonPids.add(row.getLong(rowMeta.getFieldIndex("id")));
            }
            BigDecimal totalamount = row.getBigDecimal(rowMeta.getFieldIndex("totalamount"));
            // totalamount must be non-null, because BigDecimal.add rejects null.
            sum = sum.add(totalamount);

            Long expenseitem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
            // Accumulates per expense item; for example, rows for item 7 with amounts 30 and 20
            // leave 50 under key 7.
            BigDecimal exAmt = expenseitemAmtMap.computeIfAbsent(expenseitem, (t) -> BigDecimal.ZERO);
            expenseitemAmtMap.put(expenseitem, exAmt.add(totalamount));
        }
        // compareTo treats 0.00 as zero. An empty group also sums to zero and ends here, where its
        // empty id set makes the update a no-op. For the plan entity type, a zero sum continues
        // on.
        if(BigDecimal.ZERO.compareTo(sum) == 0 && !"cad_planauxprodalloc".equals(entityType)){
            updateMfgFeeBillReferIndentity(colids, "cad_mfgfeebill");
            return;
        }
        // Only reachable with an empty group when the entity type is cad_planauxprodalloc.
        if(firstRow == null){
            return;
        }
        // The marker row is collected before the document is built and saved.
        RowX colRow = new RowX(1);
        colRow.set(0, 1);
        collector.collect(colRow);

        dynObj = getDynObjFromRow(firstRow, sum, colids, nonPids, expenseitemAmtMap, entityType);
        LOG.info(String.format("成本中心：%1$s,归集金额：%2$s",firstRow.getLong(rowMeta.getFieldIndex("costcenter")),sum));
        SaveServiceHelper.save(new DynamicObject[]{dynObj});
    }

    /**
     * 回写费用单引用标识
     */
    protected void updateMfgFeeBillReferIndentity(Set<Long> billIds, String entityType) {
        // A null or empty id set issues no SQL.
        if(billIds == null || billIds.isEmpty()){
            return;
        }
        MainEntityType mt = EntityMetadataCache.getDataEntityType(entityType);
        List<Object[]> paramsList = new ArrayList<>(billIds.size());
        // Each fee bill id gets its own parameter pair, which sets freferidentity to '1' for that
        // fid.
        for(Long id: billIds){
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter("freferidentity", 1, '1');
            params[1] = new SqlParameter("fid", -5, id);
            paramsList.add(params);
        }
        String sql = String.format(MFG_REFER_UPDATE_SQL,mt.getAlias());
        // All updates go to the "cal" route as a single batch.
        DB.executeBatch(new DBRoute("cal"), sql, paramsList);
    }

    private DynamicObject getDynObjFromRow(RowX row, BigDecimal amount, Set<Long> colids, Set<Long> nonPids, Map<Long, BigDecimal> expenseitemAmtMap,
                                           String entityType) {
        Date date = TimeServiceHelper.now();
        // Both flags are unboxed in the non-plan branch below, so they must be present for entity
        // types that are not plan fee bills.
        Boolean eliminPrice = (Boolean)paramMap.get("eliminPrice");
        Boolean groupCostAccount = (Boolean)paramMap.get("groupCostAccount");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Long orgId = row.getLong(rowMeta.getFieldIndex("org"));
        DynamicObject auxProdAllocDyn = BusinessDataServiceHelper.newDynamicObject(entityType);
        auxProdAllocDyn.set("org", orgId);
        auxProdAllocDyn.set("costaccount", row.getLong(rowMeta.getFieldIndex("costaccount")));
        auxProdAllocDyn.set("manuorg", row.getLong(rowMeta.getFieldIndex("manuorg")));
        // A period object passed as "periodDy" takes precedence over the row's period id.
        if(paramMap.get("periodDy") != null){
            auxProdAllocDyn.set("period", paramMap.get("periodDy"));
        }else{
            auxProdAllocDyn.set("period", row.getLong(rowMeta.getFieldIndex("period")));
        }
        auxProdAllocDyn.set("costcenter", row.getLong(rowMeta.getFieldIndex("costcenter")));
        // The profit center is optional in the input; the non-throwing lookup's index is checked,
        // and the field is set only when the column exists.
        int profitcenterIndex = rowMeta.getFieldIndex("profitcenter", false);
        if(profitcenterIndex >= 0){
            auxProdAllocDyn.set("profitcenter", row.getLong(profitcenterIndex));
        }
        auxProdAllocDyn.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));
        auxProdAllocDyn.set("allocmold", "B");
        auxProdAllocDyn.set("planscheme", paramMap.get("planscheme"));
        if(!PlanFeeAllocHelper.isPlanFeeBill(entityType)){
            // With both flags true, grporg and grpcostacccount carry the org and cost account, and
            // cropcostaccount is 0. With eliminPrice true and groupCostAccount false, only
            // cropcostaccount is filled. Otherwise all three are 0.
            auxProdAllocDyn.set("grporg", (eliminPrice && groupCostAccount) ? orgId : 0L);
            auxProdAllocDyn.set("grpcostacccount", (eliminPrice && groupCostAccount) ? row.getLong(rowMeta.getFieldIndex("costaccount")) : 0L);
            auxProdAllocDyn.set("cropcostaccount", (eliminPrice && !groupCostAccount) ? row.getLong(rowMeta.getFieldIndex("costaccount")) : 0L);
        }
        //设置单据编号
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entityType, auxProdAllocDyn, orgId.toString(), 1);
        // If the code rule returns no number, a generated string id serves as the bill number.
        if(batchNumber != null && batchNumber.length > 0){
            auxProdAllocDyn.set("billno", batchNumber[0]);
        }else{
            auxProdAllocDyn.set("billno", ID.genStringId());
        }
        String allocmethod = row.getString(rowMeta.getFieldIndex("allocmethod"));
        // An empty method defaults to "direct". When publicaux is "true", the method is blanked
        // instead; publicaux must be present because toString is called on it.
        if(StringUtils.isEmpty(allocmethod)){
            allocmethod = "direct";
        }
        if("true".equals(paramMap.get("publicaux").toString())){
            allocmethod = "";
        }
        auxProdAllocDyn.set("allocmethod", allocmethod);

        DynamicObjectCollection srcbillentry = auxProdAllocDyn.getDynamicObjectCollection("srcbillentry");
        int i = 0;
        // The seq counter runs across both loops; for example, two fee bills and one other id give
        // seq 1 and 2 for type A and seq 3 for type B.
        for(Long id: colids){
            DynamicObject obj = srcbillentry.addNew();
            i++;
            obj.set("seq", i);
            obj.set("srcbill", id);
            obj.set("type", "A");
        }
        for(Long id: nonPids){
            DynamicObject obj = srcbillentry.addNew();
            i++;
            obj.set("seq", i);
            obj.set("srcbill", id);
            obj.set("type", "B");
        }

        // The single summary entry takes expenseitemstd, costdriver and unit from the first row,
        // along with the whole group sum.
        Long expenseitem = row.getLong(rowMeta.getFieldIndex("expenseitemstd"));
        Long costdriver = row.getLong(rowMeta.getFieldIndex("costdriver"));
        Long unit = row.getLong(rowMeta.getFieldIndex("unit"));
        DynamicObjectCollection comentity = auxProdAllocDyn.getDynamicObjectCollection("comentity");
        DynamicObject comentitySub = comentity.addNew();
        comentitySub.set("seq", 1);
        comentitySub.set("expenseitem", expenseitem);
        comentitySub.set("costdriver", costdriver);
        comentitySub.set("baseunit", unit);
        comentitySub.set("allocamount", amount);

        DynamicObjectCollection parallelentity = auxProdAllocDyn.getDynamicObjectCollection("parallelentity");
        i = 0;
        Long mainId = ID.genLongId();
        // One parallel entry is made per expense item, carrying that item's total; the order
        // follows HashMap iteration.
        for(Map.Entry<Long, BigDecimal> entry: expenseitemAmtMap.entrySet()){
            DynamicObject parallelentitySub = parallelentity.addNew();
            // For the mutual and algebra methods, the first parallel entry gets mainId as its id,
            // and every later entry points to it through pid.
            if("mutual".equals(allocmethod) || "algebra".equals(allocmethod)){
                if(i == 0){
                    parallelentitySub.set("id", mainId);
                }else{
                    parallelentitySub.set("pid", mainId);
                }
            }
            i++;
            parallelentitySub.set("seq", i);
            parallelentitySub.set("parexpenseitem", entry.getKey());
            parallelentitySub.set("parcostdriver", costdriver);
            parallelentitySub.set("parbaseunit", unit);
            parallelentitySub.set("parallocamount", entry.getValue());
        }
        auxProdAllocDyn.set("publicaux", paramMap.get("publicaux"));
        // The document starts with billstatus "A" and allocstatus "0", with creator and time taken
        // from the current request.
        auxProdAllocDyn.set("billstatus", "A");
        auxProdAllocDyn.set("allocstatus", "0");
        auxProdAllocDyn.set("createtime", date);
        auxProdAllocDyn.set("creator_id", userId);
        auxProdAllocDyn.set("appnum", paramMap.get("appnum"));
        return auxProdAllocDyn;
    }

}
