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
import kd.macc.cad.common.constants.CostDriverIdConstant;

public class MfgfeeAllocHelper {

    private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);

    /**
     * 主/联副产品完工入库数量（成本对象）
     */
    public DataSet getJoinSideFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId, String productType) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getJoinFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        // Only rows of the requested product type and not outsourced are counted.
        filters.add(new QFilter("entryentity.costobject.producttype", "=", productType));// 产品类型
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));// 委外
        logger.info("+++++主/联完工入库数量" + filters);
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty"),
            filters.toArray(new QFilter[0]), null);
        // auxpty is read but not grouped, so quantities of one cost object across auxiliary
        // properties within a bill are summed. For example, 2 and 4 give 6.
        finishInput = finishInput
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        // "A" selects the main or joint product driver. Any other productType falls to the side
        // product driver.
        if (isSCA(appId)) {
            if ("A".equals(productType)) {// 主物料
                finishInput =
                    finishInput.select(CommonConstant.JOIN_FINISH_INPUT_SCA + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
            } else {// 副产品
                finishInput =
                    finishInput.select(CommonConstant.SIDE_FINISH_INPUT_SCA + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
            }
        } else {
            if ("A".equals(productType)) {// 主物料
                finishInput =
                    finishInput.select(CommonConstant.JOIN_FINISH_INPUT_ACA + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
            } else {// 副产品
                finishInput =
                    finishInput.select(CommonConstant.SIDE_FINISH_INPUT_ACA + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
            }
        }
        return finishInput;
    }

    /**
     * 工序完工入库数量（成本对象）
     */
    public static DataSet getProFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getProFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "org,completeqty value,processentryid,processentryid.oproperation oproperation,processentryid.workstation workstation,processentryid.oprdescription oprdescription,processentryid.costcenter pccostcenter,entryentity.costobject costobject,entryentity.costobject.material material"),
            filters.toArray(new QFilter[0]), null);
        // Grouping is per process entry, so each operation, workstation and process cost center
        // keeps its own total. There is no id or billno column, so this layout differs from the
        // bill-based methods.
        finishInput = finishInput
            .groupBy(new String[] {"org", "costobject", "material", "processentryid", "oproperation", "workstation",
                "oprdescription", "pccostcenter"})
            .sum("value").finish();
        if (isSCA(appId)) {
            // The output columns differ from the other methods: process columns replace id,
            // billno, manuorg, costcenter and billtypenum.
            finishInput =
                finishInput.select(CostDriverIdConstant.PRO_FINISH_QTY_SCA + " as costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,value");
        } else {
            finishInput =
                finishInput.select(CostDriverIdConstant.PRO_FINISH_QTY_ACA + " as costdriver,org,costobject,material,processentryid,oproperation,workstation,oprdescription,pccostcenter,value");
        }
        return finishInput;
    }

    /**
     * 委外完工入库数量
     */
    public DataSet getOutFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // The default overload leaves out type A cost objects.
        return getOutFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 委外完工入库数量
     */
    public DataSet getOutFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId, boolean containJoin) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", true));// 委外
        // With containJoin, product types C and A are both taken. Otherwise only C is taken.
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }

        logger.info("+++++委外完工入库数量" + filters.toString());
        DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty"),
            filters.toArray(new QFilter[0]), null);
        // Completed quantities of the same bill and cost object are summed into one row.
        outFinishInput = outFinishInput
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        if (isSCA(appId)) {
            outFinishInput =
                outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            outFinishInput =
                outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return outFinishInput;
    }

    /**
     * 返工完工入库数量
     */
    public DataSet getIsreworkFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // The default overload leaves out type A cost objects.
        return getIsreworkFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 返工完工入库数量
     */
    public DataSet getIsreworkFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId, boolean containJoin) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper.#getIsreworkFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", true));// 返工
        // With containJoin, product types C and A are both taken. Otherwise only C is taken.
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }
        logger.info("返工完工入库数量（成本核算对象）查询条件：" + filters.toString());
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty"),
            filters.toArray(new QFilter[0]), null);
        // Completed quantities of the same bill and cost object are summed into one row.
        finishInput = finishInput
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        if (isSCA(appId)) {
            finishInput =
                finishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_SCA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        } else {
            finishInput =
                finishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_ACA + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        }
        return finishInput;
    }

    /**
     * 委外完工入库辅助数量
     */
    public DataSet getOutAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
        String appId) {
        // The default overload leaves out type A cost objects.
        return getOutAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 委外完工入库辅助数量，取自委外完工入库单的第二计量单位数量
     */
    public DataSet getOutAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                       String appId, boolean containJoin) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", true));// 委外
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
            "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry"),
            filters.toArray(new QFilter[0]), null);
        // Duplicate source entry ids collapse in the set, so each source entry is queried once.
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // Reads a copy because iterating a DataSet consumes it. finishInput has to stay intact for
        // the join below.
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
            "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // 按源单分录关联取第二计量单位数量
        DataSet joinData =
            finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry", "entryId").select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        // Grouping drops auxpty and sourcebillentry, so second-unit quantities of one cost object
        // within one bill are added up. For example, entries of 3 and 5 give 8.
        joinData = joinData
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
        // The same cost driver constant is used whatever appId is passed.
        joinData =
            joinData.select(CommonConstant.OUT_ASSIST_FINISH_INPUT + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    /**
     * 非委外完工入库辅助数量
     */
    public DataSet getAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                       String appId) {
        // The default overload leaves out type A cost objects.
        return getAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 非委外完工入库辅助数量，取自生产入库单/产品入库单的第二计量单位数量
     */
    public DataSet getAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                       String appId, boolean containJoin) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        // Only cost objects that are not outsourced are taken here. Outsourced ones are handled by
        // the outsourcing variant.
        filters.add(new QFilter("entryentity.costobject.isoutsource", "=", false));// 委外
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
                "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry"),
                filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // Both bill types are queried with the same entry ids. The union keeps the matching rows
        // from either one, so a finish entry gets its quantity from whichever bill holds its
        // source entry.
        DataSet srcBillData = finiBillData.union(prodBillData);
        // 按源单分录关联取第二计量单位数量
        DataSet joinData =
                finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId").select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData
                .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
        joinData =
                joinData.select(CommonConstant.ASSIST_FINISH_INPUT + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    /**
     * 返工完工入库辅助数量
     */
    public DataSet getReWorkAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                    String appId) {
        // The default overload leaves out type A cost objects.
        return getReWorkAssistFinishInputOnCostObject(orgFilter, bookDateFilter, baseFilter, appId, false);
    }

    /**
     * 返工完工入库辅助数量，取自生产入库单/产品入库单/委外完工入库单的第二计量单位数量
     */
    public DataSet getReWorkAssistFinishInputOnCostObject(QFilter orgFilter, QFilter bookDateFilter, QFilter baseFilter,
                                                    String appId, boolean containJoin) {
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
        filters.add(orgFilter);
        filters.add(bookDateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("entryentity.costobject.isrework", "=", true));// 返工
        if (containJoin){
            filters.add(new QFilter("entryentity.costobject.producttype", "in", new String[] {"C", "A"}));
        } else {
            filters.add(new QFilter("entryentity.costobject.producttype", "=", 'C'));// 产品类型
        }
        DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey, "cad_factnedoutputbill", String.join(",",
                "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty,sourcebillentry"),
                filters.toArray(new QFilter[0]), null);
        Set<Long> finishBillEntryIds = new HashSet<>(16);
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_mftmanuinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey, "im_productinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey, "im_mdc_omcmplinbill",
                "billentry.id entryId,billentry.qtyunit2nd value", new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
        // Three sources are merged here (production, product and outsourcing in-bills), so both
        // rework and outsourced rework entries can find their second-unit quantity.
        DataSet srcBillData = finiBillData.union(new DataSet[] {prodBillData, outBillData});
        // 按源单分录关联取第二计量单位数量
        DataSet joinData =
                finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry", "entryId").select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"}).finish();
        joinData = joinData
                .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"}).sum("value").finish();
        joinData =
                joinData.select(CommonConstant.RE_ASSIST_FINISH_INPUT + " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'cad_factnedoutputbill' as billtypenum");
        return joinData;
    }

    /**
     * 期末在产品数量（成本对象）
     */
    public DataSet getEndInProduceQtyOnCostObject(Long orgId, Long costaccountId, Long periodId) {
        DataSet endOnProduct = new WipCostCheckService().loadWipCostCheckDataSet(orgId, 0L, costaccountId, null, periodId);
        // Work in process balances are summed per cost object and cost center across all check
        // rows.
        endOnProduct = endOnProduct.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material",})
            .sum("endproducting").finish();
        // There is no bill behind this aggregate, so id is fixed at -2 and billno is empty. The
        // column order follows the bill-based methods, with billtypenum naming the check data as
        // the source.
        return endOnProduct.select(CommonConstant.END_IN_PRODUCE + " as costdriver,-2L as id,'' as billno,org,manuorg,costcenter,costobject,material,endproducting value,'aca_wipcostcheck' as billtypenum");
    }

    /**
     * 约当产量（成本对象）
     */
    public DataSet getEquivalentOnCostObject(QFilter orgFilter, Long periodId) {
        // Only the given period is read. Equivalent units of other periods are not included.
        QFilter periodQF = new QFilter("period", "=", periodId);
        DataSet equivalentData = QueryServiceHelper.queryDataSet("", "aca_equivalent", String.join(",",
            "id,billno,org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value"),
            new QFilter[] {orgFilter, periodQF}, null);
        // Grouping drops costaccount, so the totalvalen of several entries for the same cost
        // object in one bill are added.
        equivalentData = equivalentData
            .groupBy(new String[] {"id", "billno", "org", "manuorg", "costcenter", "costobject", "material"})
            .sum("value").finish();
        // The driver constant does not depend on the application.
        return equivalentData.select(CommonConstant.EQUIVALENT + " as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'aca_equivalent' as billtypenum");
    }
}
