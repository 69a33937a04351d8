/*
 * Groups cost rows by comprehensive expense item and turns each group into one saved basic
 * production cost allocation bill. reduce first maps each comprehensive expense item to the source
 * bill ids and comprehensive sub-entry ids of its comprehensive rows. It then gathers every row of
 * those bills, merging comprehensive rows through mergeBill and the matching parallel rows through
 * mergeParBill. instanceBasicAllocBill builds the bill header from the group's first row and
 * paramMap, and fills the comprehensive, parallel and source bill entries. paramMap feeds every
 * step: it supplies the entity type, period, flags and, for each parallel row, the comprehensive
 * item, driver and unit.
 */
package kd.macc.cad.algox.function;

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
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.AuxAllocData;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;

/**
 * The collected output is only one marker row per expense-item group; the bill saved during reduce
 * is the real result.
 */
public class AuxProdToBasicProdBillImportFun extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Layout of the input rows; every column below is found by name through it, and only
     * profitcenter is checked for absence.
     */
    public RowMeta rowMeta;
    // 上层传参条件
    public Map<String, Object> paramMap;
    // 输出行结构
    public static RowMeta targetRowMeta = new RowMeta(
            new Field[]{new Field("row", DataType.IntegerType)});
    // 基本生产费用分摊单单据
    private static final String BASIC_ALLOC_ENTITY = "cad_basicalloc";

    public AuxProdToBasicProdBillImportFun(RowMeta rowMeta,Map<String, Object> param){
        this.rowMeta = rowMeta;
        paramMap = param;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The rows are scanned again for each expense item below, so they are first copied into a
        // list that can be traversed repeatedly.
        List<RowX> rowsList = new ArrayList<>();
        for (RowX row : rows) {
            rowsList.add(row);
        }

        Map<Long, Set<Long>> expBillIdMap = new HashMap<>();  // 综合费用id和原始数据id的对应
        Map<Long, Set<Long>> expComSubIdMap = new HashMap<>();  // 综合费用id和综合子分录id的对应
        // The entitytype parameter is required; it is both the entity created for each bill and
        // the entity whose code rule numbers it.
        String entityType = paramMap.get("entitytype").toString();
        for (RowX row : rowsList) {
            // 有综合费用的数据按照综合费用科目放入一组
            if (StringUtils.equals("comprehensive", row.getString(rowMeta.getFieldIndex("type")))) {
                Long expenseItem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
                Long id = row.getLong(rowMeta.getFieldIndex("id"));
                Long comsubentryid = row.getLong(rowMeta.getFieldIndex("comsubentryid"));
                // Example: comprehensive rows for item 500 from bill 1 with sub-entry 10 and from
                // bill 2 with sub-entry 20 give 500 -> {1, 2} here and 500 -> {10, 20} in the next
                // map.
                expBillIdMap.computeIfAbsent(expenseItem, t -> new HashSet<>())
                        .add(id);
                expComSubIdMap.computeIfAbsent(expenseItem, t -> new HashSet<>())
                        .add(comsubentryid);
            }
        }

        Map<Long, List<RowX>> expRowMap = new HashMap<>(16);
        // For each item, every row whose id is in its bill id set is collected, parallel rows of
        // those bills included; a bill carrying several comprehensive items puts its rows into
        // each of their groups.
        for (Map.Entry<Long, Set<Long>> expBillElement : expBillIdMap.entrySet()) {
            Set<Long> idSet = expBillElement.getValue();
            List<RowX> rowList = new ArrayList<>();
            for (Long id : idSet) {
                for (RowX row : rowsList) {
                    if (row.getLong(rowMeta.getFieldIndex("id")).equals(id)) {
                        rowList.add(row);
                    }
                }
            }
            // 再次按照综合费用id建立map
            expRowMap.put(expBillElement.getKey(), rowList);
        }

        for (Map.Entry<Long, List<RowX>> expRowEle : expRowMap.entrySet()) {
            List<RowX> rowList = expRowEle.getValue();
            // Ids of all rows in the group; each distinct id becomes one source bill entry.
            Set<Long> srcBillIds = new HashSet<>(16); // 来源单据的id
            // Keyed by expense item; only rows of the current item are merged into it, so it holds
            // at most one entry.
            Map<Long, AuxAllocData> comMap = new HashMap<>(); // 综合数据合并处理
            // Keyed by the "item@driver" string built in mergeParBill.
            Map<String, AuxAllocData> parMap = new HashMap<>();
            // First row of the group; its org, cost account, production org, cost center, currency
            // and period fill the bill header.
            RowX rowX = null;
            for (RowX row : rowList) {
                if (rowX == null) {
                    rowX = row;
                }
                srcBillIds.add(row.getLong(rowMeta.getFieldIndex("id")));
                // 是综合行数据
                if (StringUtils.equals("comprehensive", row.getString(rowMeta.getFieldIndex("type")))) {
                    // 只归集当前综合费用科目的综合行
                    if (expRowEle.getKey().equals(row.getLong(rowMeta.getFieldIndex("expenseitem")))) {
                        mergeBill(comMap, row);
                    }
                } else {
                    // 并列行：只归集属于当前综合费用的子分录
                    if (expComSubIdMap.get(expRowEle.getKey()).contains(row.getLong(rowMeta.getFieldIndex("comsubentryid")))) {
                        // A parallel row is kept only if its comsubentryid belongs to one of this
                        // item's comprehensive rows; the lookup finds a set because both maps were
                        // filled from the same rows with the same keys.
                        mergeParBill(parMap, row);
                    }
                }
            }

            // 每组输出一行
            RowX colRow = new RowX(1);
            // The marker row is emitted before the bill is built and whether or not it is saved,
            // so the output row count equals the number of expense-item groups.
            colRow.set(0,1);
            collector.collect(colRow);

            if (rowX != null) {
                DynamicObject billObject = instanceBasicAllocBill(rowX, comMap,
                        parMap, srcBillIds, expRowEle.getKey(), entityType);
                // A bill is saved only when the summed comprehensive amount is non-zero; a group
                // whose comprehensive rows cancel out, such as 300 and -300, produces no bill.
                if (billObject.getBigDecimal("amount") != null &&
                        billObject.getBigDecimal("amount").compareTo(BigDecimal.ZERO) != 0) {
                    SaveServiceHelper.save(new DynamicObject[]{billObject});
                }
            }
        }
    }


    // 合并成处理单据
    private DynamicObject instanceBasicAllocBill(RowX row,
                                                 Map<Long, AuxAllocData> comMap,
                                                 Map<String, AuxAllocData> parMap,
                                                 Set<Long> srcBillIds,
                                                 Long expenseItem,
                                                 String entityType) {
        // One timestamp is shared by createtime and modifytime.
        Date date = TimeServiceHelper.now();
        // The user id must parse as a long. It is stamped as both creator and modifier.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // For bills that are not plan-fee bills both flags are unboxed in the conditions below, so
        // both must be present in paramMap then.
        Boolean eliminPrice = (Boolean) paramMap.get("eliminPrice");
        Boolean groupCostAccount = (Boolean) paramMap.get("groupCostAccount");
        //构造单据对象
        DynamicObject basicAllocObject = BusinessDataServiceHelper.newDynamicObject(entityType);
        // The header amount sums comMap only; parallel amounts are written to their entries but
        // never added to it.
        BigDecimal amount = BigDecimal.ZERO;
        // 综合费用总额
        for(Map.Entry<Long, AuxAllocData> entry : comMap.entrySet()){
            amount = amount.add(entry.getValue().getAmount());
        }
        // 核算组织
        basicAllocObject.set("org",
                row.getLong(rowMeta.getFieldIndex("org")));
        // 成本账簿
        basicAllocObject.set("costaccount",
                row.getLong(rowMeta.getFieldIndex("costaccount")));
        // 生产组织
        basicAllocObject.set("manuorg",
                row.getLong(rowMeta.getFieldIndex("manuorg")));
        // 期间
        if (paramMap.get("periodDy") != null) {
            // A period passed by the caller takes precedence over the period id on the row.
            basicAllocObject.set("period", paramMap.get("periodDy"));
        } else {
            basicAllocObject.set("period",
                    row.getLong(rowMeta.getFieldIndex("period")));
        }
        // 分配对象类型
        basicAllocObject.set("allocmold", "C");
        // 受益对象
        basicAllocObject.set("costcenter",
                row.getLong(rowMeta.getFieldIndex("benefcostcenter")));
        // 利润中心
        int profitcenterIndex = rowMeta.getFieldIndex("profitcenter", false);
        // getFieldIndex with false yields a negative index when the column is absent, and the
        // profit center is then left unset.
        if (profitcenterIndex >= 0) {
            basicAllocObject.set("profitcenter",
                    row.getLong(profitcenterIndex));
        }
        // 币别
        basicAllocObject.set("currency", row.getLong(
                rowMeta.getFieldIndex("currency")));
        // 金额
        basicAllocObject.set("amount", amount);
        // 来源单据类型
        basicAllocObject.set("srcbilltype", "B");
        // 综合费用科目
        basicAllocObject.set("expenseitem", expenseItem);
        basicAllocObject.set("billstatus", "A");
        basicAllocObject.set("allocstatus", "0");
        // 创建人
        basicAllocObject.set("creator", userId);
        // 创建日期
        basicAllocObject.set("createtime", date);
        // 修改人
        basicAllocObject.set("modifier", userId);
        // 修改日期
        basicAllocObject.set("modifytime", date);
        // 来源类型
        basicAllocObject.set("sourcetype", "D");
        basicAllocObject.set("appnum", paramMap.get("appNum"));
        // 方案
        basicAllocObject.set("planscheme", paramMap.get("planscheme"));
        // With eliminPrice and groupCostAccount, org and cost account go to the group fields; with
        // eliminPrice alone, cost account goes to cropcostaccount; without eliminPrice all three
        // are 0.
        if (!PlanFeeAllocHelper.isPlanFeeBill(entityType)) {
            // 集团组织
            basicAllocObject.set("grporg", eliminPrice && groupCostAccount ? row.getLong(rowMeta.getFieldIndex("org")) : 0L);
            // 集团成本账簿
            basicAllocObject.set("grpcostacccount", eliminPrice && groupCostAccount ? row.getLong(rowMeta.getFieldIndex("costaccount")) : 0L);
            // 业务组织成本账薄
            basicAllocObject.set("cropcostaccount", eliminPrice && !groupCostAccount ? row.getLong(rowMeta.getFieldIndex("costaccount")) : 0L);
        }

        // 生成编码
        String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(entityType,
                basicAllocObject, RequestContext.get().getLoginOrg(), 1);
        // One number is requested from the code rule for the login org; if none comes back, a
        // generated string id becomes the bill number.
        if (batchNumber != null && batchNumber.length > 0) {
            basicAllocObject.set("billno", batchNumber[0]);
        } else {
            basicAllocObject.set("billno", ID.genStringId());
        }

        // 综合费用明细
        DynamicObjectCollection comEntity = basicAllocObject
                .getDynamicObjectCollection("comentity");
        int i = 1;
        // Entries are numbered from 1 in map order; the header costdriver is overwritten per
        // entry, so it ends as the driver of the last entry, which with one entry per group is the
        // group's driver.
        for (Map.Entry<Long, AuxAllocData> entry : comMap.entrySet()) {
            DynamicObject dynamicObject = comEntity.addNew();
            AuxAllocData value = entry.getValue();
            // 分配行号
            dynamicObject.set("seq", i);
            // 综合费用科目
            dynamicObject.set("comexpenseitem", value.getExpenseitem());
            // 综合费用动因
            dynamicObject.set("comcostdriver", value.getCostdriver());
            // 表头费用动因
            basicAllocObject.set("costdriver", value.getCostdriver());
            // 综合费用金额
            dynamicObject.set("allocamount", value.getAmount());
            // 综合基本单位
            dynamicObject.set("baseunit", value.getBaseUnit());
            i++;
        }

        // The counter restarts so each entry collection numbers from 1.
        i = 1;
        // 并列费用明细
        DynamicObjectCollection parEntity = basicAllocObject
                .getDynamicObjectCollection("parallelentity");
        // 明细行的并列费用详细
        for (Map.Entry<String, AuxAllocData> entry : parMap.entrySet()) {
            DynamicObject dynamicObject = parEntity.addNew();
            AuxAllocData value = entry.getValue();
            // 分配行号
            dynamicObject.set("seq", i);
            // 并列费用科目
            dynamicObject.set("parexpenseitem", value.getExpenseitem());
            // 并列费用动因
            dynamicObject.set("parcostdriver", value.getCostdriver());
            // 并列费用金额
            dynamicObject.set("parallocamount", value.getAmount());
            // 并列基本单位
            dynamicObject.set("parbaseunit", value.getBaseUnit());
            // 综合费用科目
            dynamicObject.set("comparexpitem", value.getComExpenseitem());
            i++;
        }

        // 来源单据分录
        DynamicObjectCollection srcBillEntry = basicAllocObject
                .getDynamicObjectCollection("srcbillentry");
        i = 1;
        // One source entry per distinct bill id, each typed "C".
        for (Long id : srcBillIds) {
            DynamicObject obj = srcBillEntry.addNew();
            obj.set("seq", i++);
            obj.set("srcbill", id);
            // 综合费用
            obj.set("type", "C");
        }

        return basicAllocObject;
    }


    // 综合行数据的综合费用归集处理
    private void mergeBill(Map<Long, AuxAllocData> comMap, RowX row) {
        // 综合科目
        Long expenSeitem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
        // The first row for an item fixes driver and base unit; later rows only add to the amount,
        // so 100 then 50 gives 150 with the first row's driver.
        Long costDriver = row.getLong(rowMeta.getFieldIndex("costdriver"));
        Long baseUnit = row.getLong(rowMeta.getFieldIndex("baseunit"));
        BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex("amount"));
        AuxAllocData auxAllocData = comMap.get(expenSeitem);
        if (auxAllocData != null) {
            auxAllocData.setAmount(auxAllocData.getAmount().add(amount));
        } else {
            AuxAllocData data = new AuxAllocData();
            data.setAmount(amount);
            data.setCostdriver(costDriver);
            data.setExpenseitem(expenSeitem);
            data.setBaseUnit(baseUnit);
            comMap.put(expenSeitem, data);
        }
    }


    // 并列费用归集处理
    private void mergeParBill(Map<String, AuxAllocData> parMap, RowX row) {
        // 从参数中取综合费用科目、费用动因和基本单位，格式为 科目@动因@单位
        String costDriverAndBaseUnit = (String) paramMap.get(
                row.getString(rowMeta.getFieldIndex("id"))
                        + row.getString(rowMeta.getFieldIndex("benefcostcenter")));
        // The lookup key is the row id text followed directly by the cost center text, so id 12
        // and center 34 give "1234"; the value must exist and have three numeric parts, e.g.
        // "11@7@3" gives item 11, driver 7, unit 3.
        String[] split = costDriverAndBaseUnit.split("@");
        Long comExpenSeitem = Long.valueOf(split[0]);
        Long costDriver = Long.valueOf(split[1]);
        Long baseUnit = Long.valueOf(split[2]);
        // 并列明细
        Long expenSeitem = row.getLong(rowMeta.getFieldIndex("expenseitem"));
        // The row's own parallel item, as opposed to the comprehensive item taken from paramMap
        // above.
        BigDecimal amount = row.getBigDecimal(rowMeta.getFieldIndex("amount"));
        // The key is the expense item and cost driver, e.g. "100@7". Rows with both the same share
        // one entry.
        AuxAllocData auxAllocData = parMap.get(expenSeitem + "@" + costDriver);
        // Merging only adds the amount; unit and comprehensive item stay as set by the first row
        // with this key.
        if (auxAllocData != null) {
            auxAllocData.setAmount(auxAllocData.getAmount().add(amount));
        } else {
            AuxAllocData data = new AuxAllocData();
            data.setAmount(amount);
            data.setCostdriver(costDriver);
            data.setExpenseitem(expenSeitem);
            // 综合基本单位
            data.setBaseUnit(baseUnit);
            // 综合费用科目
            data.setComExpenseitem(comExpenSeitem);
            parMap.put(expenSeitem + "@" + costDriver, data);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // A single integer column named row, always set to 1 by reduce.
        return targetRowMeta;
    }
}
