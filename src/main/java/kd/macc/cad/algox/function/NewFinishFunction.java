/*
 * Finishes a standard-cost roll-up once the per-BOM-tree calculation has produced its simulation
 * results. reduce runs over one group of rows and counts them as BOM trees. For a non-track run it
 * merges duplicate results and applies co-product and by-product cost handling. It then empties
 * working maps and stops with a logged error when legality checks fail. dealFinalResult is a
 * separate public entry point that writes the final data: for a track-number run it copies results
 * per track number, then in a new transaction it merges duplicates, saves cost records, snapshots
 * prices, rescales main-product costs and updates material cost info. All steps share one
 * CalcStandCostCalcParam, which must be set first.
 */
package kd.macc.cad.algox.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCalcEliminateVirtualMatHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.EntityUtil;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.sdk.macc.cad.extpoint.IDealMatCostInfoAfterUpdate;

/**
 * 发起端分组后续操作
 */
public class NewFinishFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(NewFinishFunction.class);
    /**
     * Shared run state: cost type, task, calc date, flags and working maps. reduce and
     * dealFinalResult both read from it directly, so it has to be set through the setter before
     * either runs.
     */
    private CalcStandCostCalcParam standCostCalcParam = null;

    public CalcStandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /**
     * Called once per group. It only counts the rows, runs the post-calculation steps and writes
     * to the business log; nothing is sent to the collector. Any exception is caught and logged to
     * the business logger instead of being rethrown, so the caller does not see the failure.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        try {
            // Each row in the group stands for one BOM tree; the count appears only in the final
            // log message.
            int cout = 0;
            for (RowX ignored : iterable) {
                cout++;
            }
            // Filled by deductCoByProductCost and then passed to the check step, so both calls
            // must receive the same set instance.
            Set<String> calMatWithCopProByLessZero = new HashSet<>(10);
            // Track-number runs skip merging and co-product/by-product handling here; their
            // results are post-processed in dealFinalResult instead.
            if (!standCostCalcParam.isTrackCalc()) {
                dealCalcSimulaResult(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(),
                        standCostCalcParam.isSaveRecord(), standCostCalcParam.getRecordName());
                // 处理联产品和副产品
                NewStdCalculateHelper.deductCoByProductCost(standCostCalcParam, calMatWithCopProByLessZero);
                // 处理副产品成本
                NewStdCalculateHelper.dealByProductCost(standCostCalcParam);
            }
            // 释放内存
            clearCache();
            // Returns the failed check items as text; an empty value means every check passed.
            String noPassCheckItems = NewStdCalculateHelper.dealCheckResultForAfterCalc(standCostCalcParam, calMatWithCopProByLessZero);
            // On a current-level run, a failure only stops processing when no product passed; if
            // some products passed, the run goes on and writes the end-of-run log.
            if (standCostCalcParam.isCalcCurLevel()) {
                // 当前层级卷算：检查失败且没有检查通过的产品则不执行后续操作
                if (!CadEmptyUtils.isEmpty(noPassCheckItems) && CadEmptyUtils.isEmpty(standCostCalcParam.getCheckSuccessProducts())) {
                    standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "NewFinishFunction_0", "macc-cad-algox", new Object[0]), new KDBizException(String.format(ResManager.loadKDString("合法性检查错误，检查项：%s。", "NewFinishFunction_1", "macc-cad-algox", new Object[0]), noPassCheckItems)));
                    return;
                }
            } else if (!CadEmptyUtils.isEmpty(noPassCheckItems)) {
                // 检查失败则不执行后续操作
                standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "NewFinishFunction_0", "macc-cad-algox", new Object[0]), new KDBizException(String.format(ResManager.loadKDString("合法性检查错误，检查项：%s。", "NewFinishFunction_1", "macc-cad-algox", new Object[0]), noPassCheckItems)));
                return;
            }
            // Only reached when the checks allow it, so "roll-up finished" is never logged after a
            // check failure.
            write2Log(String.format(ResManager.loadKDString("卷算结束，BOM树%1$s个总耗时%2$s(ms)。", "NewFinishFunction_2", "macc-cad-algox", new Object[0]), cout, standCostCalcParam.getBizLogger().getTotalTime()));
        } catch (Exception e) {
            // The error goes to both the technical log and the business log shown to the user.
            logger.error("执行卷算后续更新操作失败。", e);
            standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("执行卷算后续更新", "NewFinishFunction_3", "macc-cad-algox", new Object[0]), e);
        }
    }

    /**
     * 释放内存
     */
    private void clearCache() {
        // These maps also supply the keycols for dealMainProductCost; once they are cleared here,
        // that method finds no keycols for this parameter object and returns early.
        standCostCalcParam.getMainAndCoByProductWithBomMap().clear();
        standCostCalcParam.getMainAndCoByProductWithOutBomMap().clear();
        standCostCalcParam.getMainAndCoByProductWithPurPriceMap().clear();
        standCostCalcParam.getCoByProductWithBom().clear();
        standCostCalcParam.getResourcePriceRuleMap().clear();
        standCostCalcParam.getResourcePriceIdMap().clear();
    }

    /**
     * 处理最终结果，包括：
     * 1. 跟踪号卷算：处理虚拟件结果、按参数删除下阶明细、为跟踪号复制卷算结果
     * 2. 非跟踪号卷算：合并重复的卷算结果、保存档案、写入卷算物料标准价目、回写主产品成本
     * 3. 不保存档案时更新到物料成本信息
     */
    public void dealFinalResult() {
        // Full runs stop when any check item failed for the check task. Current-level runs skip
        // this gate because reduce already decided per product.
        if (!standCostCalcParam.isCalcCurLevel()) {
            if (CalcCheckerHelper.isExistNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId())) {
                return;
            }
        }
        // Track-number post-processing runs outside the transaction opened below, so its writes
        // are not rolled back if a later step fails.
        if (standCostCalcParam.isTrackCalc()) {
            long startTime = TimeServiceHelper.now().getTime();
            StdCalcEliminateVirtualMatHelper.dealElimiVirtualMatResultForTrackCalc(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), standCostCalcParam.getPriceprecision(), standCostCalcParam.getCalcDate());
            write2LogNew(ResManager.loadKDString("处理虚拟件结果信息", "NewFinishFunction_5", "macc-cad-algox", new Object[0]),startTime,TimeServiceHelper.now().getTime(), true);
            // 跟踪号卷算删除下阶明细
            int deleteTrackCalcSubItemResult = CadBgParamUtils.getCadParamForInt("deleteTrackCalcSubItemResult", 0);
            // Controlled by a background parameter that defaults to 0; only the value 1 turns on
            // deleting the sub-level detail rows.
            if (deleteTrackCalcSubItemResult == 1) {
                // The sharding hint routes the query on the track result table to the shard for
                // this cost type and calc date; try-with-resources removes the hint afterwards.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                        "t_cad_trackcalcresut",
                        new HintCondition[]{new HintCondition("fcosttypeid", "=",standCostCalcParam.getCostTypeId()),
                        new HintCondition("fcalcdate","=",standCostCalcParam.getCalcDate())})) {
                    QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
                    filter.and(new QFilter("calcdate", "=", standCostCalcParam.getCalcDate()));
                    filter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));
                    // Only lower-level source entries (level > 0) are selected, so the top-level
                    // rows of each result are kept.
                    filter.and(new QFilter("origentryentity.origentrylevel", ">", 0));
                    DynamicObjectCollection results = QueryServiceHelper.query("cad_trackstdcalcresult", "origentryentity.id origentryid", new QFilter[]{filter});
                    Set<Long> origEntryIds = DynamicObjectHelper.getIdSet(results, "origentryid");
                    DBRoute dbRoute = new DBRoute("cal");
                    // Removes the detail rows of the selected entries whose source data type is
                    // '3'; rows of other data types are left in place.
                    String sql = "delete from t_cad_trackcalcsubentryal where fentryid in " + CadUtils.setToSql(origEntryIds) + " and forigdatatype='3'";
                    DB.execute(dbRoute, sql);
                }

            }

            startTime = TimeServiceHelper.now().getTime();
            // Reads the keycol-to-track-number map collected during the calculation; an empty map
            // makes this step do nothing.
            copyCalcResultForTrackNum(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), standCostCalcParam.getMatConfigCodeTrackNumMap());
            write2LogNew(ResManager.loadKDString("跟踪号卷算结果后处理", "NewFinishFunction_6", "macc-cad-algox", new Object[0]),startTime,TimeServiceHelper.now().getTime(), true);
        }
        // The result writes below run in their own new transaction. On any exception it is marked
        // for rollback, the exception is rethrown, and finally closes the handle.
        TXHandle tx = TX.requiresNew();
        try {
            if (!standCostCalcParam.isTrackCalc()) {
                // 合并重复的卷算结果
                dealCalcSimulaResult(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(),
                        standCostCalcParam.isSaveRecord(), standCostCalcParam.getRecordName());
                dealCalcRecordResult(standCostCalcParam);
                // 非当前层级卷算时写入卷算物料标准价目
                if (!standCostCalcParam.isCalcCurLevel()) {
                    writeToCalcPurPrices(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), standCostCalcParam.getCalcDate());
                }
                // 回写主产品成本
                dealMainProductCost(standCostCalcParam);
            }
            // When records are not being saved, the results go straight into material cost info,
            // and extension plugins are called afterwards.
            if (!standCostCalcParam.isSaveRecord()) {
                long startTime = TimeServiceHelper.now().getTime();
                NewStdCalculateHelper.afterCalc(standCostCalcParam);
                write2LogNew(ResManager.loadKDString("更新到物料成本信息", "NewFinishFunction_7", "macc-cad-algox", new Object[0]),startTime,TimeServiceHelper.now().getTime(), true);
                afterMatCostInfoUpdated();
            }
        } catch (Exception e) {
            // Marks the transaction for rollback before rethrowing, so the close in finally
            // discards the writes instead of committing them.
            tx.markRollback();
            logger.error("卷算执行后处理失败", e);
            throw e;
        } finally {
            tx.close();
        }

    }

    /**
     * When scope type is 0, returns the ids of every material cost info row of the cost type.
     * Otherwise it returns only rows whose keycol appears in this run's results; no keycols gives
     * an empty list.
     */
    private List<Long> getMatCostInfoIds(CalcStandCostCalcParam standCostCalcParam){
        List<Long> matCostInfoIds = new ArrayList<>();
        Long costTypeId=standCostCalcParam.getCostTypeId();
        QFilter costTypeFilter=new QFilter("costtype","=",costTypeId);
        // A scope type of 0 selects the whole cost type, so no keycol filter is built.
        if(standCostCalcParam.getScopetype()==0){
            DynamicObjectCollection results = QueryServiceHelper.query("cad_matcostinfo","id",
                    new QFilter[]{costTypeFilter});
            for( DynamicObject result:results) {
                matCostInfoIds.add(result.getLong("id"));
            }
        }else {
            List<String> keycols=getKeycolsFromCalcResult(standCostCalcParam);
            if (CadEmptyUtils.isEmpty(keycols)) {
                return matCostInfoIds;
            }
            // Keycols are queried in slices of 10000 so each IN list stays bounded. Example: 25000
            // keycols run as three queries of 10000, 10000 and 5000.
            for (List<String> keycolBatch : Lists.partition(keycols, 10000)) {
                QFilter keycolFilter=new QFilter("keycol","in",keycolBatch);
                DynamicObjectCollection results = QueryServiceHelper.query("cad_matcostinfo","id",
                        new QFilter[]{costTypeFilter,keycolFilter});
                for( DynamicObject result:results) {
                    matCostInfoIds.add(result.getLong("id"));
                }
            }
        }
        return matCostInfoIds;
    }


    /**
     * Collects the distinct non-empty keycols of products whose cost info changed in this task, as
     * a list. The set removes duplicates that come from several matching entries of one result.
     */
    private List<String> getKeycolsFromCalcResult(CalcStandCostCalcParam standCostCalcParam){
        Set<String> keycolSet = new HashSet<>();
        Long costTypeId=standCostCalcParam.getCostTypeId();
        QFilter costTypeFilter=new QFilter("costtype","=",costTypeId);
        QFilter taskFilter=new QFilter("task","=",standCostCalcParam.getTaskId());
        // Track results hold their data types on sub-entries, and only top-level entries (level 0)
        // count here.
        if(standCostCalcParam.isTrackCalc()){
            QFilter datatype=new QFilter("entryentity.subentryentity.datatype","in",new String[]{"2","3","4"});
            QFilter levelFilter=new QFilter("entryentity.entrylevel","=",0);
            DynamicObjectCollection results = QueryServiceHelper.query("cad_trackstdcalcresult", "keycol",
                    new QFilter[]{costTypeFilter,taskFilter,datatype,levelFilter});
            for( DynamicObject result:results) {
                String keycol = result.getString("keycol");
                if (StringUtils.isNotEmpty(keycol)) {
                    keycolSet.add(keycol);
                }
            }
        }else {
            QFilter datatype=new QFilter("entryentity.datatype","in",new String[]{"2","3","4"});
            datatype.and(new QFilter("ismaindata","=",1));
            // isleaf is compared as the string "0", so only non-leaf results, meaning products
            // that have sub-items, are included.
            QFilter isLeaf=new QFilter("isleaf","=","0");
            if (standCostCalcParam.isCalcCurLevel()) {
                //当前层级卷算
                taskFilter.and("iscalccurlevel","=",1);
            }
            DynamicObjectCollection results = QueryServiceHelper.query("cad_calcsimulationresult", "keycol",
                    new QFilter[]{costTypeFilter,taskFilter,datatype,isLeaf});
            for( DynamicObject result:results) {
                String keycol = result.getString("keycol");
                if (StringUtils.isNotEmpty(keycol)) {
                    keycolSet.add(keycol);
                }
            }
            // Only on the last batch are keycols of audited price objects (status C) taken from
            // the parameter's price object ids, in slices of 10000.
            if(standCostCalcParam.isLastBatchCalculate()
                    && !CadEmptyUtils.isEmpty(standCostCalcParam.getPruPriceObjIds())){
                QFilter statusFilter=new QFilter("billstatus","=","C");
                if (standCostCalcParam.isCalcCurLevel()) {
                    // On a current-level run the price keycols are also limited to the keycols
                    // held in the parameter.
                    statusFilter.and("keycol","in",standCostCalcParam.getKeycols());
                }
                for(List<Long> pruPriceObjIds:Lists.partition(standCostCalcParam.getPruPriceObjIds(),10000)) {
                    QFilter idFilter=new QFilter("id","in",pruPriceObjIds);
                    DynamicObjectCollection purResults = QueryServiceHelper.query("cad_purprices", "keycol",
                            new QFilter[]{idFilter,statusFilter});
                    for( DynamicObject result:purResults) {
                        String keycol = result.getString("keycol");
                        if (StringUtils.isNotEmpty(keycol)) {
                            keycolSet.add(keycol);
                        }
                    }
                }
            }
        }
        // Set iteration order decides the list order, so callers must not rely on any order.
        return new ArrayList<>(keycolSet);
    }

    /**
     * 物料成本信息更新之后插件扩展
     */
    private void afterMatCostInfoUpdated(){
        // Loads the implementations registered for the extension point. When none are registered
        // it returns before querying any ids.
        PluginProxy<IDealMatCostInfoAfterUpdate> pluginProxy = PluginProxy.create(null,
                IDealMatCostInfoAfterUpdate.class, "MACC_SCA_UPDATE_MATCOSTINFO",null);
        logger.info("物料成本信息扩展插件，pluginList：{}", pluginProxy.getPlugins());
        // Without plugins, the possibly large id query is skipped.
        if(CadEmptyUtils.isEmpty(pluginProxy.getPlugins())){
            return;
        }
        List<Long> matCostInfoIds=getMatCostInfoIds(standCostCalcParam);
        logger.info("获取物料成本信息 = {}, 数量 = {}", matCostInfoIds, matCostInfoIds.size());
        if (CadEmptyUtils.isEmpty(matCostInfoIds)) {
            return;
        }
        // Every plugin receives the same id list. The boolean it returns is only logged and does
        // not change control flow.
        for (IDealMatCostInfoAfterUpdate  plugin : pluginProxy.getPlugins()) {
            boolean result=plugin.dealMatCostInfoByIds(matCostInfoIds);
            logger.info("物料成本信息扩展插件 {}, 返回值result = {}", plugin.getClass().getName(),result);
        }
    }


    /**
     * Batch variant keyed by price object ids, with a default batch size of 200000. For each batch
     * it loads the prices, clears earlier roll-up snapshots for their keycols and writes new ones.
     * An empty batch ends the whole method, so later batches are not processed.
     */
    private void writeToCalcPurPrices(Long costTypeId, Long taskId, Date calcDate,List<Long> purPriceObjIds) {
        if (CadEmptyUtils.isEmpty(purPriceObjIds)) {
            return;
        }
        try {
            int count=1;
            // 根据PurPriceObjIds分批读取数据库
            int writeToCalcPurPricesBatch=CadBgParamUtils.getCadParamForInt("writeToCalcPurPricesBatch", 200000);
            for (List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds, writeToCalcPurPricesBatch)) {
                logger.info("第{}批，写卷算结果物料标准价目表。",count);
                String selectPurFields = "id,costtype,billno,datasrc,currency,material,matversion,auxpty,lot,configuredcode,tracknumber,"
                        + "project,wbs,pricerule,amount,keycol,keycolid,"
                        + "entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
                DynamicObject[] purPrices = BusinessDataServiceHelper.load("cad_purprices",
                        selectPurFields,new QFilter[] { new QFilter("id","in", purPriceObjIdList)});
                if (CadEmptyUtils.isEmpty(purPrices)) {
                    return;
                }
                // 物料标准价目表keycol集合
                List<String> purPricesMatKc = new ArrayList<>(10);
                for (DynamicObject purPrice : purPrices) {
                    purPricesMatKc.add(purPrice.getString("keycol"));
                }
                // 清理卷算生成的数据
                StdCalculateHelper.clearCalcPurPricesResult(costTypeId, purPricesMatKc);
                StdCalculateHelper.writeToCalcPurPrices(calcDate, taskId, purPrices);
                count++;
            }
        } catch (Exception exp) {
            logger.error("写卷算结果物料标准价目表出错:",exp);
            throw exp;
        }
    }


    /**
     * Snapshots every price referenced by this task's results into cad_calcpurprices, with one row
     * per (price, referencing sub-keycol) pair. Example: price 7 referenced by sub-keycols A and B
     * gives two rows, each copying price 7's fields and carrying keycol A or B.
     */
    private void writeToCalcPurPrices(Long costTypeId, Long taskId, Date calcDate) {
        // 查询卷算结果中引用的价格
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("task", "=", taskId));
        // Only entries that reference a price are read, and distinct() collapses repeated
        // references from identical entry values.
        filter.and(new QFilter("entryentity.priceid", ">", 0L));
        DataSet results = QueryServiceHelper.queryDataSet("writeToCalcPurPrices", "cad_calcsimulationresult",
                "entryentity.subkeycol subkeycol,entryentity.subkeycolid subkeycolid,entryentity.pricerule pricerule,entryentity.priceid priceid", new QFilter[]{filter}, null).distinct();
        //物料标准价目表keycol集合
        Set<String> purMatKeycols = new HashSet<>(200);
        //价格id与keycol集合Map
        Map<Long,Set<String>> priceIdKcMap = new HashMap<>(16);
        while(results.hasNext()){
            Row result = results.next();
            long priceid = result.getLong("priceid");
            long pricerule = result.getLong("pricerule");
            // Rows with an empty price id, or with the purchase-standard-cost price rule, are
            // skipped, so no snapshot is made for them.
            if(CadEmptyUtils.isEmpty(priceid) || PriceRuleConstants.PUR_STDCOST_ID.equals(pricerule)){
                continue;
            }
            // Keycol and keycol id are packed into one string joined by "@" so the set removes
            // duplicate pairs; they are split apart again when the rows are built.
            priceIdKcMap.computeIfAbsent(priceid, (p)->new HashSet<>())
                    .add(result.getString("subkeycol")+"@"+result.getString("subkeycolid"));
            purMatKeycols.add(result.getString("subkeycol"));
        }
        // With no referenced prices, nothing is cleared or written.
        if(CadEmptyUtils.isEmpty(priceIdKcMap)){
            return;
        }
        //清理卷算生成的数据
        StdCalculateHelper.clearCalcPurPricesResult(costTypeId, new ArrayList<>(purMatKeycols));
        String selectPurFields = "id,costtype,billno,currency,datasrc,material,matversion,auxpty,lot,configuredcode,tracknumber,"
                + "project,wbs,pricerule,amount,keycol,keycolid,"
                + "entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
        List<DynamicObject> purPricesList = new ArrayList<>(10);
        // Prices are loaded and saved in batches (default 10000) so the new rows built in memory
        // stay bounded per save.
        int writeToCalcPurPricesBatch=CadBgParamUtils.getCadParamForInt("writeToCalcPurPricesBatch", 10000);
        List<List<Long>> partition = Lists.partition(new ArrayList<>(priceIdKcMap.keySet()), writeToCalcPurPricesBatch);
        for (List<Long> list : partition) {
            DynamicObject[] purPrices = BusinessDataServiceHelper.load("cad_purprices",
                    selectPurFields,new QFilter[] { new QFilter("id","in", list)});
            for (DynamicObject purPrice : purPrices) {
                long id = purPrice.getLong("id");
                Set<String> purPriceKcs = priceIdKcMap.get(id);
                // Each id was loaded from the map's own key set, so the lookup returns the set of
                // pairs collected for that price.
                for (String purPriceKc : purPriceKcs) {
                    DynamicObject calcPurPrices = BusinessDataServiceHelper.newDynamicObject("cad_calcpurprices");
                    EntityUtil.copyPropertiesWithOutId(calcPurPrices,purPrice);
                    calcPurPrices.set("calcdate", calcDate);
                    calcPurPrices.set("task", taskId);
                    calcPurPrices.set("billstatus","C");
                    calcPurPrices.set("priceid", purPrice.getLong("id"));
                    calcPurPrices.set("creator", RequestContext.get().getCurrUserId());
                    calcPurPrices.set("createtime", TimeServiceHelper.now());
                    calcPurPrices.set("modifier", RequestContext.get().getCurrUserId());
                    calcPurPrices.set("modifytime", TimeServiceHelper.now());
                    calcPurPrices.set("auditor", RequestContext.get().getCurrUserId());
                    calcPurPrices.set("auditdate", TimeServiceHelper.now());
                    // split[0] is the sub-keycol and split[1] its id, matching the order in which
                    // they were joined above.
                    String[] split = purPriceKc.split("@");
                    calcPurPrices.set("keycol", split[0]);
                    calcPurPrices.set("keycolid", split[1]);
                    calcPurPrices.set("keycolid_id", split[1]);
                    purPricesList.add(calcPurPrices);
                }
            }
            // The rows are saved, then the list is cleared, at the end of every batch, so each row
            // is saved only once.
            if(!CadEmptyUtils.isEmpty(purPricesList)){
                SaveServiceHelper.save(purPricesList.toArray(new DynamicObject[0]));
                purPricesList.clear();
            }
        }

    }

    /**
     * 合并同一keycol的重复主数据结果：保留第一条，其余结果的树分录并入保留的结果后删除
     */
    private void dealCalcSimulaResult(Long costType, Long taskId, Boolean isSaveRecord, String recordName) {
        // Only main-data results of this cost type and task are merged; the same filter is reused
        // when the duplicates are loaded below.
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and(new QFilter("task", "=", taskId));
        filter.and(new QFilter("ismaindata", "=", 1));
        DataSet dataSet = QueryServiceHelper.queryDataSet("dealCalcSimulaResult", "cad_calcsimulationresult",
                "id,keycol", filter.toArray(), null);
        // After grouping, the count is stored in a column still named id, which is why the next
        // filter tests id>1.
        dataSet = dataSet.groupBy(new String[]{"keycol"}).count("id").finish();
        // 只处理存在多条结果的keycol
        dataSet = dataSet.filter("id>1");
        Set<String> keyCols = new HashSet<>(200);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (CadEmptyUtils.isEmpty(row.getString("keycol"))) {
                continue;
            }
            keyCols.add(row.getString("keycol"));
        }
        if (CadEmptyUtils.isEmpty(keyCols)) {
            return;
        }
        int dealCalcSimulaResultBatch = CadBgParamUtils.getCadParamForInt("dealCalcSimulaResultBatch", 1000);
        // Duplicate keycols are handled in batches (default 1000) so each load stays bounded.
        for (List<String> keyColList : Lists.partition(new ArrayList<>(keyCols), dealCalcSimulaResultBatch)) {
            QFilter kcFilter = new QFilter("keycol", "in", keyColList);
            DynamicObject[] dyos = BusinessDataServiceHelper.load("cad_calcsimulationresult",
                    "id,keycol,calcrecord,treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate",
                    new QFilter[]{filter, kcFilter});
            Map<String, List<DynamicObject>> resMap = new HashMap<>(16);
            // Results are grouped by keycol so the duplicates of each keycol can be merged
            // together.
            for (DynamicObject dyo : dyos) {
                resMap.computeIfAbsent(dyo.getString("keycol"), p -> new ArrayList<>()).add(dyo);
            }
            Set<Long> needDeleteIds = new HashSet<>(100);
            List<Object[]> params = new ArrayList<>(200);
            for (Map.Entry<String, List<DynamicObject>> res : resMap.entrySet()) {
                List<DynamicObject> values = res.getValue();
                if (values.size() == 1) {
                    continue;
                }
                // The first loaded result of each keycol is kept; load order decides which one
                // survives.
                DynamicObject mainDyo = values.get(0);
                if (mainDyo == null) {
                    continue;
                }
                Long pid = mainDyo.getLong("id");
                // The kept result is removed from the list so the loop below only handles results
                // that will be deleted.
                values.remove(mainDyo);
                for (DynamicObject value : values) {
                    long id = value.getLong("id");
                    DynamicObjectCollection treeEntry = value.getDynamicObjectCollection("treeentry");
                    for (DynamicObject tree : treeEntry) {
                        // Array positions match the INSERT column order: parent id, new entry id,
                        // sub cost type, root, tree path, calc date. Example: with K's results 1,
                        // 2 and 3, the tree entries of 2 and 3 are inserted again under FID 1.
                        Object[] obj = new Object[6];
                        obj[0] = pid;
                        obj[1] = ID.genLongId();
                        obj[2] = tree.getLong("subcosttype.id");
                        obj[3] = tree.getString("subroot");
                        obj[4] = tree.getString("subtreepath");
                        obj[5] = tree.getDate("subcalcdate");
                        params.add(obj);
                        // Once more than 5000 rows are pending, they are flushed and the list
                        // cleared, which bounds the size of each batch insert.
                        if (params.size() > 5000) {
                            insertCalcSimTreeEntry(costType, params);
                            params.clear();
                        }
                    }
                    needDeleteIds.add(id);
                    // Deletes are also flushed once more than 5000 ids are pending. Each flush
                    // additionally removes this task's non-main-data rows.
                    if (needDeleteIds.size() > 5000) {
                        deleteCalcMulars(costType, taskId, needDeleteIds);
                        needDeleteIds.clear();
                    }
                }
            }
            // Leftover inserts are flushed before the deletes, so moved tree entries are written
            // before their old owners are removed.
            if (!CadEmptyUtils.isEmpty(params)) {
                insertCalcSimTreeEntry(costType, params);
            }
            if (!CadEmptyUtils.isEmpty(needDeleteIds)) {
                deleteCalcMulars(costType, taskId, needDeleteIds);
            }
        }
    }

    private void insertCalcSimTreeEntry(Long costType, List<Object[]> params) {
        // Sets a sharding hint on the sub cost type and runs the batch insert in its own new
        // transaction, which commits separately from any outer transaction.
        try (ShardingHintContext ct = ShardingHintContext.createAndSet(
                "t_cad_calcsimtreeentry",
                new HintCondition[]{new HintCondition("fsubcosttypeid", "=", costType)});
             TXHandle tx = TX.requiresNew()) {
            // The number and order of the placeholders must match the six-element arrays built in
            // dealCalcSimulaResult.
            String sql = "INSERT INTO t_cad_calcsimtreeentry (FID, FENTRYID, FSUBCOSTTYPEID, FSUBROOT, FSUBTREEPATH, FSUBCALCDATE) VALUES (?,?,?,?,?,?)";
            DB.executeBatch(DBRoute.of("cal"), sql, params);
        }
    }

    /**
     * 按主产品数量重新计算主产品卷算结果分录的数量和金额，并重算小计行
     */
    public static void dealMainProductCost(CalcStandCostCalcParam standCostCalcParam) {

        // 没有主联副产品分产比例时不处理
        if (standCostCalcParam.getParams().get("mainProductPercentMap") == null) {
            return;
        }

        // 主联副的所有物料基准keycol
        Set<String> keycols = new HashSet<>(standCostCalcParam.getMainAndCoByProductWithOutBomMap().keySet());
        // Keycols of main, co- and by-products from all three maps (without BOM, with BOM, priced
        // by purchase) are merged into one set; reduce's clearCache empties these maps.
        keycols.addAll(standCostCalcParam.getMainAndCoByProductWithBomMap().keySet());
        keycols.addAll(standCostCalcParam.getMainAndCoByProductWithPurPriceMap().keySet());
        if (CadEmptyUtils.isEmpty(keycols)){
            return;
        }

        // 获取需要处理的主产品物料基准keycol
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
        QFilter matFilter = new QFilter("keycol", "in", keycols);
        QFilter ismaindata = new QFilter("ismaindata", "=", 1);

        // Only main-data results of this task whose keycol is in the product set are rescaled.
        DynamicObjectCollection mainMaterialResults = QueryServiceHelper.query("cad_calcsimulationresult", "id",
                new QFilter[]{matFilter, filter, taskFilter, ismaindata});
        List<Long> resulIds=DynamicObjectHelper.getIdList(mainMaterialResults,"id");
        // 分批处理
        int deductCoByProductCostBatch=CadBgParamUtils.getCadParamForInt("dealMainProductCost", 1000);
        // The batch size comes from the background parameter named dealMainProductCost, with a
        // default of 1000.
        for (List<Long> ids : Lists.partition(resulIds, deductCoByProductCostBatch)) {
            // 查询主产品的成本信息
            String selectPropertiesForMainMaterial = "calcinfotext_tag,entryentity.seq,entryentity.qty,entryentity.stdprice,entryentity.price,entryentity.datatype";
            DynamicObject[] mainMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial,
                    new QFilter[] { new QFilter("id", "in", ids) });
            if (CadEmptyUtils.isEmpty(mainMaterialCostInfoList)) {
                continue;
            }

            List<DynamicObject> updateDyos = new ArrayList<>();
            for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
                String calcinfotext_tag = mainMaterialCost.getString("calcinfotext_tag");
                // calcinfotext_tag holds JSON, and its mainProductQty field is the divisor for
                // every entry.
                JSONObject jsonObject = JSONObject.parseObject(calcinfotext_tag);
                BigDecimal mainQty = jsonObject.getBigDecimal("mainProductQty");
                // A missing or zero quantity is skipped, which avoids dividing by zero; a quantity
                // equal to BigDecimal.ONE is skipped because dividing by it changes nothing.
                if(mainQty == null || BigDecimal.ZERO.compareTo(mainQty) == 0 || BigDecimal.ONE.equals(mainQty)){
                    continue;
                }

                BigDecimal subImteTotal = BigDecimal.ZERO;// 下阶原材料金额
                BigDecimal subSumTotal = BigDecimal.ZERO;// 下阶金额
                BigDecimal curSumTotal = BigDecimal.ZERO;// 所有直属料加工费金额
                // 金额最大的原材料行下标
                int maxIndex = 0;
                BigDecimal maxStdPrice = BigDecimal.ZERO;
                // 需要调整误差的父项物料分录
                DynamicObjectCollection entryEntitys = mainMaterialCost.getDynamicObjectCollection("entryentity");
                // 小计行
                DynamicObject sumEntry = null;
                int entryIndex = -1;
                for (DynamicObject entryEntity : entryEntitys) {
                    entryIndex++;
                    String dataType = entryEntity.getString("datatype");
                    if ("1".equals(dataType)) {// 小计行
                        sumEntry = entryEntity;
                        continue;
                    }

                    // The quantity is kept to 10 decimal places. Example: qty 4 with
                    // mainProductQty 2 becomes 2.0000000000.
                    entryEntity.set("qty", entryEntity.getBigDecimal("qty").divide(mainQty, 10, RoundingMode.HALF_UP));
                    // The amount is recomputed from the new quantity at price precision. Example:
                    // price 3 × qty 2.0000000000 at precision 2 gives 6.00.
                    entryEntity.set("stdprice", entryEntity.getBigDecimal("price").multiply(entryEntity.getBigDecimal("qty")).setScale(standCostCalcParam.getPriceprecision(),RoundingMode.HALF_UP));

                    // 对sum金额进行累加
                    BigDecimal cost = entryEntity.getBigDecimal("stdprice");
                    // Data types: 2 is direct material, 4 is lower-level semi-finished, 3 is
                    // lower-level raw material, 1 is the subtotal row and is not rescaled.
                    if ("2".equals(dataType)) {// 直接材料
                        curSumTotal = curSumTotal.add(cost);
                    } else if ("4".equals(dataType)) {// 下阶半成品
                        subSumTotal = subSumTotal.add(cost);
                    } else if ("3".equals(dataType)) {// 下阶原材料
                        subImteTotal = subImteTotal.add(cost);
                    }

                    // Tracks the raw-material line with the largest amount. If no such line has a
                    // positive amount, maxIndex stays 0 and the first entry is the one adjusted.
                    if (maxStdPrice.compareTo(cost) < 0 && "3".equals(dataType)) {// 原材料
                        maxStdPrice = cost;
                        maxIndex = entryIndex;
                    }
                }

                // Raw-material amounts are meant to total the same as semi-finished amounts; after
                // separate rounding the two can differ by a few cents.
                if (subImteTotal.compareTo(subSumTotal) != 0) {
                    // 调整单位成本最大的原料行的金额
                    DynamicObject needAdjDiff = entryEntitys.get(maxIndex);
                    // Example: semi-finished total 10.00 and raw total 9.99 give a diff of 0.01,
                    // which is added to the largest raw line.
                    BigDecimal diffAmt = subSumTotal.subtract(subImteTotal);
                    BigDecimal qty = needAdjDiff.getBigDecimal("qty");
                    BigDecimal stdPrice = needAdjDiff.getBigDecimal("stdprice").add(diffAmt);
                    // The adjustment is applied only when the new amount stays positive and the
                    // quantity is non-zero; the unit price is then recomputed as amount ÷ qty at
                    // price precision.
                    if (stdPrice.compareTo(BigDecimal.ZERO) > 0 && qty.compareTo(BigDecimal.ZERO) != 0) {
                        needAdjDiff.set("stdprice", stdPrice);
                        needAdjDiff.set("price", stdPrice.divide(qty, standCostCalcParam.getPriceprecision(), BigDecimal.ROUND_HALF_UP));
                    }
                }

                if (sumEntry != null) {
                    // The subtotal is direct material plus lower-level semi-finished. Raw-material
                    // amounts are not added, because they detail the same cost as the
                    // semi-finished lines.
                    BigDecimal sumCost = subSumTotal.add(curSumTotal);
                    sumEntry.set("stdprice", sumCost);
                    sumEntry.set("price", sumCost);
                }

                updateDyos.add(mainMaterialCost);
            }

            // Saving happens only when at least one result in the batch was rescaled; results
            // skipped for their quantity are unchanged in memory.
            if(!CadEmptyUtils.isEmpty(updateDyos)){
                SaveServiceHelper.update(mainMaterialCostInfoList);
            }
        }
    }

    /**
     * Writes the closing entry through the business logger's finish call, and does nothing when no
     * logger is available.
     */
    private void write2Log(String desc) {
        if (standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().finish(ResManager.loadKDString("卷算", "NewFinishFunction_4", "macc-cad-algox", new Object[0]), desc);
        }
    }

    /**
     * Takes exactly one flag. With false it writes only a local log line; with true it writes a
     * timed entry to the business logger. With zero or several flags it writes nothing.
     */
    private void write2LogNew(String desc, long startTime, long endTime, Boolean... isWriteToDb) {
        // Compares the Boolean with equals, so a false flag selects local logging.
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(false)) {
            logger.info(String.format("卷算（BOM树）:%s", desc));
        }
        // Timed business log entries also need a parameter and a logger; without them nothing is
        // written.
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(true) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfoNew(ResManager.loadKDString("卷算（BOM树）", "NewFinishFunction_8", "macc-cad-algox", new Object[0]), desc,startTime,endTime);
        }
    }

    /**
     * Deletes record rows by id, with a sharding hint on the cost type, only when saving records
     * is on and the id set is not empty.
     */
    private void deleteStdCalcRecod(Long costType, Boolean isSaveRecord, Set<Long> needDeleteRecordIds) {
        if (isSaveRecord && !CadEmptyUtils.isEmpty(needDeleteRecordIds)) {
            try (ShardingHintContext ct = ShardingHintContext.createAndSet(
                    "t_cad_stdcalcrecord",
                    new HintCondition[]{new HintCondition("fcosttypeid", "=",costType)})) {
                String sql = "DELETE FROM t_cad_stdcalcrecord WHERE FID IN " + setToSql(needDeleteRecordIds);
                DB.execute(DBRoute.of("cal"), sql);
            }
        }
    }

    /**
     * Deletes the given duplicate results by id and then every non-main-data result of this cost
     * type and task, both under a sharding hint on the cost type.
     */
    private void deleteCalcMulars(Long costType, Long taskId, Set<Long> needDeleteIds) {
        try (ShardingHintContext ct = ShardingHintContext.createAndSet(
                "t_cad_calcsimulars",
                new HintCondition[]{new HintCondition("fcosttypeid", "=",costType)})) {
            String sql = "DELETE FROM t_cad_calcsimulars WHERE FID IN " + setToSql(needDeleteIds);
            DB.execute(DBRoute.of("cal"), sql);
            // Runs on every flush from dealCalcSimulaResult; after the first call the second
            // delete finds no rows left for the task.
            DB.execute(DBRoute.of("cal"), "DELETE FROM t_cad_calcsimulars WHERE fismaindata=0 and fcosttypeid=" + costType + " and ftaskid=" + taskId);
        }

    }

    /**
     * Builds a SQL IN list from ids. Example: {3, 5} gives "(3,5)". An empty or null set gives
     * "(-1)" so the statement still has a valid list.
     */
    public static String setToSql(Set<Long> ids) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return "(-1)";
        }
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (Long id : ids) {
            sql.append(id).append(',');
        }

        // Removes the trailing comma added after the last id.
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }

    /**
     * String version of setToSql that quotes each value. Example: {"a", "b"} gives "('a','b')", in
     * set iteration order. An empty set gives "('0')".
     */
    public static String setToStrSql(Set<String> ids) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return "('0')";
        }
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for (String id : ids) {
            sql.append("'").append(id).append("'").append(',');
        }

        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        return sql.toString();
    }

    /**
     * 单据保存标准成本档案
     */
    private void dealCalcRecordResult(CalcStandCostCalcParam standCostCalcParam) {
        // Records are produced only when the run saves records; otherwise results stay unlinked.
        if (!standCostCalcParam.isSaveRecord()) {
            return;
        }
        List<Long> ids = new ArrayList<>(200);
        Set<String> keycols = new HashSet<>(200);
        // On any failure the catch deletes this task's main results and the records with this name
        // for the collected keycols, then rethrows, so a partial save is undone.
        try (AlgoContext context = Algo.newContext()) {
            QFilter costTypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
            costTypeFilter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));
            costTypeFilter.and(new QFilter("ismaindata", "=", 1));
            // Collects every main-data result id and its keycol for the task; the ids also
            // identify what the catch block deletes.
            DataSet dataSet = QueryServiceHelper.queryDataSet("dealCalcSimulaResult", "cad_calcsimulationresult","id,keycol", costTypeFilter.toArray(), null);
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                if(!CadEmptyUtils.isEmpty(row.getString("keycol"))){
                    keycols.add(row.getString("keycol"));
                }
                ids.add(row.getLong("id"));
            }
            // 查询已存在的同名档案
            QFilter filter2 = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
            // When scope type is not 0, existing records are looked up only for this run's
            // keycols; with scope type 0 the whole cost type is searched.
            if (standCostCalcParam.getScopetype() != 0) {
                QFilter kcFilter = new QFilter("keycol", "in", keycols);
                filter2.and(kcFilter);
            }
            Map<String,Long> calcRecordIdMap = new HashMap<>(16);
            QFilter recordNameFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
            // Finds records with the current record name so results can reuse them instead of
            // creating a new record.
            DataSet recordDataSet = QueryServiceHelper.queryDataSet("getCalcRecord", "cad_stdcalcrecord","id,keycol", new QFilter[]{filter2,recordNameFilter}, null);
            while(recordDataSet.hasNext()){
                Row row = recordDataSet.next();
                // putIfAbsent keeps the first record returned for each keycol when several share
                // the name.
                calcRecordIdMap.putIfAbsent(row.getString("keycol"),row.getLong("id"));
            }
            List<DynamicObject> recordDyos = new ArrayList<>(200);
            List<List<Long>> resultIds = Lists.partition(ids, 10000);
            for (List<Long> subResultIds : resultIds) {
                DynamicObject[] dyos = BusinessDataServiceHelper.load("cad_calcsimulationresult",
                        "keycol,keycolid,material,auxproperty,project,tracknumber,configuredcode,lot,calcrecord",
                        new QFilter[]{new QFilter("id", "in", subResultIds)});
                // Each result is linked to the existing same-name record for its keycol, or to a
                // newly generated record whose id is set before that record is saved.
                for (DynamicObject dyo : dyos) {
                    String key = dyo.getString("keycol");
                    Long recordId = calcRecordIdMap.get(key);
                    if (CadEmptyUtils.isEmpty(recordId)) {
                        // 生成标准成本档案记录单据
                        DynamicObject record = StdCalculateHelper.generateStdCalcRecord(dyo, standCostCalcParam.getCostTypeId(), standCostCalcParam.getRecordName(), standCostCalcParam.getCalcDate());
                        recordDyos.add(record);
                        // 替换
                        dyo.set("calcrecord", record.getLong("id"));
                    } else {
                        dyo.set("calcrecord", recordId);
                    }
                }
                // Results are saved per batch, while new records are collected and saved once
                // after all batches.
                SaveServiceHelper.save(dyos);
            }
            if (!CadEmptyUtils.isEmpty(recordDyos)) {
                SaveServiceHelper.save(recordDyos.toArray(new DynamicObject[0]));
            }
            // 如果自动替换，删除最老的记录和结果
            DataSet calcRecordDataSet  = QueryServiceHelper.queryDataSet("getCalcRecord", "cad_stdcalcrecord","id,keycol,name,createtime", new QFilter[]{filter2}, null).distinct();
            // copy() is needed because a DataSet can be read only once; the original is filtered
            // again below for the oldest records.
            DataSet calcRecordCountDataSet = calcRecordDataSet.copy().groupBy(new String[]{"keycol"}).countDistinct(new String[]{"name"},"count").finish();
            // Keeps keycols whose number of distinct record names is greater than the allowed
            // record count. Example: limit 3 with names N1 to N4 keeps that keycol.
            calcRecordCountDataSet = calcRecordCountDataSet.filter("count > " + standCostCalcParam.getRecordCount() + "");
            keycols.clear();
            while(calcRecordCountDataSet.hasNext()){
                Row row = calcRecordCountDataSet.next();
                keycols.add(row.getString("keycol"));
            }
            Map<String,Long> keyColRecordMap = new HashMap<>(16);
            // Pruning happens only when auto replace is on; otherwise records beyond the limit
            // stay.
            if (standCostCalcParam.isAutoReplaceRecord() && !CadEmptyUtils.isEmpty(keycols)) {
                calcRecordDataSet = calcRecordDataSet.filter("keycol in " + setToStrSql(keycols)).orderBy(new String[]{"createtime asc"});
                while(calcRecordDataSet.hasNext()){
                    Row row = calcRecordDataSet.next();
                    // Sorted by createtime ascending, so putIfAbsent keeps the oldest record per
                    // keycol; one record per keycol is removed each run.
                    keyColRecordMap.putIfAbsent(row.getString("keycol"), row.getLong("id"));
                }
            }
            if (!CadEmptyUtils.isEmpty(keyColRecordMap)) {
                List<Long> deleteIds = new ArrayList<>(keyColRecordMap.values());
                // Results pointing at a record are deleted before the record itself, 10000 ids at
                // a time.
                for (List<Long> idList : Lists.partition(deleteIds, 10000)) {
                    QFilter idFilter = new QFilter("id", "in", idList);
                    QFilter reckFilter = new QFilter("calcrecord", "in", idList);
                    // 先删除结果再删除档案
                    DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { reckFilter });
                    DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] { idFilter });
                }
            }
        } catch (Exception e) {
            // Cleanup uses the ids and keycols collected before the failure and then rethrows,
            // which lets dealFinalResult roll back its transaction.
            logger.error("保存档案失败", e);
            DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { new QFilter("id", "in", ids) });
            QFilter filter = new QFilter("keycol", "in", keycols);
            filter.and(new QFilter("name", "=", standCostCalcParam.getRecordName()));
            DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] { filter });
            throw e;
        }
    }

    /**
     * 跟踪号卷算结果，为每个跟踪号复制一份结果
     */
    private void copyCalcResultForTrackNum(Long costTypeId, Long taskId, Map<String, Set<Long>> matConfigCodeTrackNumMap) {
        // An empty map means the run has no track numbers, so nothing is copied.
        if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {
            return;
        }

        // 按物料keycol逐个复制
        for (String keycoltmp : matConfigCodeTrackNumMap.keySet()) {
            // Each keycol is handled on its own: the query is limited to that keycol, while the
            // full map is passed on.
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and(new QFilter("task", "=", taskId));
            filter.and(new QFilter("keycol", "=", keycoltmp));

            // The single-keycol method walks every map entry but only acts on the keycol whose
            // result it loaded.
            copyCalcResultForTrackNumSingle(matConfigCodeTrackNumMap, filter);
        }
    }

    private void copyCalcResultForTrackNumSingle(Map<String, Set<Long>> matConfigCodeTrackNumMap, QFilter filter) {
        // Loads the full result objects with every property, because copies must carry all their
        // fields and entries.
        DynamicObjectCollection results = QueryServiceHelper.query("cad_trackstdcalcresult", "id", new QFilter[] { filter });

        List<Long> ids = new ArrayList<>(10);
        results.forEach(p -> ids.add(p.getLong("id")));

        DynamicObject[] trackStdCalcResults = BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("cad_trackstdcalcresult"));
        Map<String, DynamicObject>  materialMap = new HashMap<>(16);
        // When one keycol has several results, only the first loaded one is copied.
        for (DynamicObject trackStdCalcResult : trackStdCalcResults) {
            String keycol = trackStdCalcResult.getString("keycol");
            if(!materialMap.containsKey(keycol) ){
                materialMap.put(keycol,trackStdCalcResult);
            }
        }
        // 对跟踪号生成新的卷算结果
        List<DynamicObject> resultList = new ArrayList<>(200);
        Map<Long,DynamicObject> trackNumMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> matConfigCodeTrackNum : matConfigCodeTrackNumMap.entrySet()) {
            String key = matConfigCodeTrackNum.getKey();
            Set<Long> trackNums = matConfigCodeTrackNum.getValue();
            DynamicObject dynamicObject = materialMap.get(key);
            if(dynamicObject == null){
                continue;
            }
            int count = 1;
            // The first track number reuses the loaded result and every further one gets a copy
            // without an id. Example: track numbers {T1, T2, T3} give the original plus two
            // copies; set order decides which number gets the original.
            for(Long trackNum : trackNums){
                if(count == 1){
                    trackNumMap.put(trackNum,dynamicObject);
                } else {
                    DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
                    EntityUtil.copyPropertiesWithOutId(newDataEntity, dynamicObject);
                    trackNumMap.put(trackNum,newDataEntity);
                }
                count ++;
            }
        }

        // Each result takes its track number and then a new keycol built from its dimensions,
        // because the track number is one of those dimensions.
        for (Map.Entry<Long,DynamicObject> entry : trackNumMap.entrySet()) {
            Long trackNum = entry.getKey();
            DynamicObject value = entry.getValue();
            value.set("tracknumber", trackNum);
            // 确定最新keycol
            Map<String, Object> keycolMap = new HashMap<>(16);
            Long matId = 0L;
            // A property may hold a loaded reference object or a raw id, so the id is read from
            // the matching path in each case; the same pattern repeats for the other dimensions.
            if (value.get("material") instanceof DynamicObject) {
                matId = value.getLong("material.masterid");
            } else {
                matId = value.getLong("material");
            }
            Long auxproperty = 0L;
            if (value.get("auxproperty") instanceof DynamicObject) {
                auxproperty = value.getLong("auxproperty.id");
            } else {
                auxproperty = value.getLong("auxproperty");
            }
            Long configuredcode = 0L;
            if (value.get("configuredcode") instanceof DynamicObject) {
                configuredcode = value.getLong("configuredcode.id");
            } else {
                configuredcode = value.getLong("configuredcode");
            }
            Long tracknumber = 0L;
            if (value.get("tracknumber") instanceof DynamicObject) {
                tracknumber = value.getLong("tracknumber.id");
            } else {
                tracknumber = value.getLong("tracknumber");
            }
            Long project = 0L;
            if (value.get("project") instanceof DynamicObject) {
                project = value.getLong("project.id");
            } else {
                project = value.getLong("project");
            }
            String lot = value.getString("lot");
            Long wbs = 0L;
            if (value.get("keycolid.wbs") instanceof DynamicObject) {
                wbs = value.getLong("keycolid.wbs.id");
            } else {
                wbs = value.getLong("keycolid.wbs");
            }
            keycolMap.put("material", matId);
            keycolMap.put("auxproperty", auxproperty);
            keycolMap.put("configuredcode", configuredcode);
            keycolMap.put("tracknumber", tracknumber);
            keycolMap.put("project", project);
            keycolMap.put("lot", lot);
            keycolMap.put("wbs", wbs);
            // Builds the keycol text and id from the seven dimensions; the new keycol is also
            // added to the parameter's keycols, which later merge queries use.
            Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true);
            value.set("keycol", calcKey.getKeycol());
            value.set("keycolid", calcKey.getId());
            value.set("keycolid_id", calcKey.getId());
            // 后续合并是去对这个进行查询,
            standCostCalcParam.getKeycols().add(calcKey.getKeycol());
            // 修改参考数据
            DynamicObjectCollection entryentity = value.getDynamicObjectCollection("origentryentity");
            // Only top-level source entries (level 0) describe the product itself, so only they
            // take the new track number and keycol.
            for (DynamicObject object : entryentity) {
                int entrylevel = object.getInt("origentrylevel");
                if (entrylevel == 0) {
                    object.set("origentrytracknumber", value.get("tracknumber"));
                    object.set("origentrykeycol", value.get("keycol"));
                    object.set("origentrykeycolid", value.get("keycolid"));
                    object.set("origentrykeycolid_id", value.get("keycolid"));
                }
            }
            // 修改卷算明细
            DynamicObjectCollection entryEntity = value.getDynamicObjectCollection("entryentity");
            // The same update is applied to the level-0 calculation entries so they match the
            // result header.
            for (DynamicObject object : entryEntity) {
                int entrylevel = object.getInt("entrylevel");
                if (entrylevel == 0) {
                    object.set("entrytracknumber", value.get("tracknumber"));
                    object.set("entrykeycol", value.get("keycol"));
                    object.set("entrykeycolid", value.get("keycolid"));
                    object.set("entrykeycolid_id", value.get("keycolid"));
                }
            }
            resultList.add(value);
        }


        // Saves the reused originals together with the new copies in one call.
        if (!CadEmptyUtils.isEmpty(resultList)) {
            SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Declares the output schema as CalculationNode's row meta; reduce sends no rows, so this only
     * describes the output.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return CalculationNode.getRowMeta();
    }
}
