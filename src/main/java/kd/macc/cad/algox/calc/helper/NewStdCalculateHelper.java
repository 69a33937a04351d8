/*
 * Maintains the stored outputs of a standard-cost roll-up. Before a run it clears earlier
 * simulation results, tree rows, saved records and material cost info; after a run it turns this
 * task's grouped simulation or track-number results, and purchase prices, into new material cost
 * info records. Co-product and by-product handling creates extra simulation results from a main
 * product's result or from actual purchase prices, and flags main products whose summary cost
 * turns negative. Check-result helpers record those failures, delete the run's intermediate data
 * when a check fails, and update the task records' timing and status. State passes between methods
 * through the StandCostCalcParam or CalcStandCostCalcParam argument, whose maps and sets some
 * methods read and also mutate, and several steps act only in the last batch of a multi-batch run.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.constants.MatCostInfoDataSourceEnum;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class NewStdCalculateHelper {
   /**
    * Query tag passed to several dataset queries and to the orphan lookup in deleteTreeEntry; it
    * carries StdCalculateHelper's class name rather than this class's name, so those queries are
    * labelled under that name.
    */
   private static String ALGOKEY = kd.macc.cad.algox.calc.helper.StdCalculateHelper.class.getName();
   /**
    * Entity name that saveMatCostInfo hands to getExistMaxExpdate, which maps it to the material
    * cost info table.
    */
   private static final String ENTITY_BD_MATCOSTINFO = "cad_matcostinfo";
   private static final Log logger = LogFactory.getLog(NewStdCalculateHelper.class);
   
   /**
    * 清除上次卷算结果 非重算
    * @param standCostCalcParam
    */
   public static void clearCalcResult(StandCostCalcParam standCostCalcParam) {
       // Clears the previous roll-up output of one cost type before a run that is not a
       // recalculation. All filters built below are combined with this cost type filter, and the
       // datasource filter limits cost info deletion to records produced by the roll-up, so cost
       // info from other sources under the same cost type stays.
       QFilter costtypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
       QFilter srcFilter = new QFilter("datasource","=","stdcostcalculate");
       // With a saved record the deletes target that named record; otherwise they target results
       // tied to no record, meaning a null record reference or a record id of zero or less, so
       // saved records survive an ordinary run.
       QFilter recordFilter = null;
       if (standCostCalcParam.isSaveRecord()) {
          recordFilter = new QFilter("calcrecord.name", "=", standCostCalcParam.getRecordName());
       } else {
          recordFilter = new QFilter("calcrecord", "is null", null);
          recordFilter.or(new QFilter("calcrecord", "<=", Long.valueOf(0L)));
       }
       // With scope type 0 no keycol filter is applied at all; any other scope value goes through
       // the keycol-restricted branch, which also prunes shared subtrees.
       if(standCostCalcParam.getScopetype() == 0){
    	   //清除所有卷算和保存卷算记录的成本信息
    	   DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{costtypeFilter,recordFilter});
    	   //清除所有卷算和保存物料成本信息
    	   if(standCostCalcParam.isSaveRecord()){
    		   // The record entity filters on its own name field, so recordFilter is rebuilt here
    		   // instead of reusing the calcrecord.name form used for the simulation results.
    		   recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
    		   DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[]{costtypeFilter,recordFilter});
    	   }else{
    		 //保留保存卷算记录
    		   DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{costtypeFilter,srcFilter});
    	   }
       }else{
    	   // Keycols of the run select what is cleared; a default-config run swaps in its own
    	   // keycol list instead.
    	   QFilter matFilter = new  QFilter("keycol", "in", standCostCalcParam.getKeycols());
    	   if(standCostCalcParam.isDefaultConfigCalc()){
    		   	matFilter = new QFilter("keycol", "in", standCostCalcParam.getDefaultConfigKeycols());
    	   }
    	   // When only the current level is rolled up, or a record is being saved, results of the
    	   // selected keycols are deleted directly; otherwise every subtree that reaches them is
    	   // pruned through its tree rows in the else branch.
    	   if(standCostCalcParam.isCalcCurLevel() || standCostCalcParam.isSaveRecord()){  		   
    		   DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{costtypeFilter,recordFilter,matFilter});
    	   }else{
    		   // Keycols marked as not rolled down act as stop points: a subtree path is pruned
    		   // only up to such a material, so nodes beneath it keep their results.
    		   Set<String> isNotDownCalcMatIds = DownCalculateHelper.getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(), standCostCalcParam.getBizLogger());
    		   Set<String> rootNodes = new HashSet(10);
    		   // Collects each distinct subtree root that holds a result of the selected keycols.
    		   // When none is found the method returns at once, which also skips the record or
    		   // cost info cleanup at its end.
    		   DataSet resultColl = QueryServiceHelper.queryDataSet("clearCalcResult#1", "cad_calcsimulationresult", "treeentry.subroot subroot", new QFilter[] {matFilter}, null);
    		   resultColl = resultColl.distinct();
    		   while (resultColl.hasNext()) {
    			   Row row = (Row)resultColl.next();
    			   String subroot = row.getString("subroot");  
    			   if (!CadEmptyUtils.isEmpty(subroot)) {
    				   rootNodes.add(subroot);
    			   }              
    		   }   
    		   
    		   if (CadEmptyUtils.isEmpty(rootNodes)) {
    			   return;
    		   }
    		   
    		   QFilter rootFilter = new QFilter("treeentry.subroot", "in", rootNodes);
    		   // Loads every result row under those roots for this cost type, with its keycol,
    		   // root and tree path, deduplicated; an empty set again ends the method early.
    		   DataSet calResults = QueryServiceHelper.queryDataSet("clearCalcResult#2", "cad_calcsimulationresult", "keycol,treeentry.subroot subroot,treeentry.subtreepath subtreepath",
    				   new QFilter[] { rootFilter, costtypeFilter }, null);
    		   calResults= calResults.distinct();
    		   if (calResults.isEmpty()){
    			   return;
    		   }
    		   // A not-rolled-down keycol counts as a stop point only where it sits at its own
    		   // subtree root, that is where subroot equals subtreepath. The copy is iterated here
    		   // so that calcResults can still be walked by the next loop.
    		   Set<String> isNotDownCalcMatRoots = Sets.newHashSetWithExpectedSize(16);
    		   DataSet copyCalResults = calResults.copy();
    		   while(copyCalResults.hasNext()){
    			   Row row = copyCalResults.next();
    			   String keycol = row.getString("keycol");
    			   String subroot = row.getString("subroot");
    			   String subtreepath = row.getString("subtreepath");
    			   if ((isNotDownCalcMatIds.contains(keycol)) && (subroot != null) && (subroot.equals(subtreepath))) {
    				   isNotDownCalcMatRoots.add(subroot);
    			   }
    		   }
    		   // Each tree path is a list of node keys joined by '@'. Nodes are collected from the
    		   // start of the path until a stop point is met; the stop point itself is kept and
    		   // the rest of the path is skipped. Example: path A@B@C with B a stop point adds A
    		   // and B but not C.
    		   Set<String> root=new HashSet(10);
    		   while (calResults.hasNext()) {
    			   Row row = calResults.next();
    			   String treepath = row.getString("subtreepath");
    			   String[] strs = treepath.split("@");
    			   for(int i=0;i<strs.length;i++){
    				   if (isNotDownCalcMatRoots.contains(strs[i])) {
    					   root.add(strs[i]);
    					   break;
    				   }else{
    					   root.add(strs[i]);
    					   // Deletion runs in batches once more than 5000 nodes are gathered,
    					   // bounding the IN list; the set is then cleared, so a later path may
    					   // add the same node again for a later batch.
    					   if(root.size() > 5000){
    						   deleteTreeEntry(root,standCostCalcParam.getCostTypeId());
    						   root.clear();
    					   }
    				   }
    			   }
    		   }
    		   // Flushes the nodes that did not reach the batch threshold.
    		   if(!CadEmptyUtils.isEmpty(root)){
    			   deleteTreeEntry(root,standCostCalcParam.getCostTypeId());
    		   }	   
    	   }
    	  //清除物料成本的指定物料的成本
    	   if(standCostCalcParam.isSaveRecord()){
    		   recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
    		   DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[]{costtypeFilter,recordFilter,matFilter});
    	   }else{
    		   DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{costtypeFilter,matFilter,srcFilter});
    	   }
       }
   }

    /**
     * 删除下阶卷算，但是同时被上阶引用的物料成本
     * @param roots
     * @param costType
     */
    private static void deleteTreeEntry(Set<String> roots, Long costType) {
        // Removes tree rows whose subroot is in roots for one cost type, then deletes simulation
        // results left with no tree row and no saved record. Roots are written into the SQL as a
        // comma list of single-quoted literals with each embedded quote doubled, and empty roots
        // are skipped. Example: roots A and O'K give 'A','O''K'.
        DBRoute dbRoute = new DBRoute("cal");       
        String str = "";
        for(String root:roots){
        	if(CadEmptyUtils.isEmpty(root)){
        		continue;
        	}
        	if(CadEmptyUtils.isEmpty(str)){
        		str = "'"+root.replace("'", "''")+"'";
        	}else{
        		str +=  ",'"+root.replace("'", "''")+"'";
        	}        	
        }
        Set<Long> effIdSet;
        // The sharding hint is keyed on the cost type column of the result table and stays set for
        // both the tree delete and the orphan query; it is closed by try-with-resources before the
        // entity-level delete below.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_calcsimulars", new HintCondition[]{new HintCondition("fcosttypeid", "=", costType)})) {
            //删除树形信息
            String deleteSql="delete from t_cad_calcsimtreeentry where fsubroot in ("+str+") and fsubcosttypeid="+costType;
           // The tree delete must come before the orphan query, because that query looks for
           // results that no longer have a matching tree row; swapped, it would miss the results
           // freed by this call.
           try (TXHandle tx = TX.requiresNew()) {               
                 DB.execute(dbRoute, deleteSql); 
              } 

              //查询已无树形信息的卷算结果
            String effectSql="select fid from t_cad_calcsimulars t1 where not exists "
            		+ "(select 1 from t_cad_calcsimtreeentry t2 where t1.fid=t2.fid) and fcalcrecordid <= 0 and fcosttypeid="
            		+costType;
            DataSet effectDs = DB.queryDataSet(ALGOKEY + ".getEffectIds", dbRoute, effectSql);
            effIdSet = Sets.newHashSetWithExpectedSize(16);
            for (Row row : effectDs) {
            	effIdSet.add(row.getLong("fid"));
            }  
        } 
        // Orphaned results are removed through the entity service rather than raw SQL, and only
        // when at least one was found.
        if(effIdSet.size() > 0){
           DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{new QFilter("id", "in", effIdSet)});
       }     
    }

    
    /**
     * 按跟踪号清除跟踪号卷算结果及对应的物料成本信息
     */
    public static void clearCalcResultForStruct(StandCostCalcParam standCostCalcParam) {
    	// Deletes track-number results and cost info for every combination of a track number and a
    	// keycol named in the parameter's map. Entries with no track numbers are ignored entirely,
    	// and the method returns early when the map or the gathered track numbers are empty.
    	Map<String, Set<Long>> matConfigCodeTrackNumMap = standCostCalcParam.getMatConfigCodeTrackNumMap();
    	if(CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {
    		return;
    	}
    	Set<Long> trackNumIds = new HashSet<>(200);
    	Set<String> keycols = new HashSet<>(200);
    	for(Map.Entry<String, Set<Long>> entry : matConfigCodeTrackNumMap.entrySet()) {
    		Set<Long> trackNums = entry.getValue();
    		if(CadEmptyUtils.isEmpty(trackNums)) {
    			continue;
    		}
    		trackNumIds.addAll(trackNums);
    		keycols.add(entry.getKey());
    	}
    	if(CadEmptyUtils.isEmpty(trackNumIds)) {
    		return;
    	}
    	
    	// The dimension rows of the selected keycols are read so that each can be rebuilt with a
    	// different track number; the keycol set is then cleared and reused to hold the rebuilt
    	// keys.
    	QFilter kcFilter = new QFilter("keycol","in",keycols);
    	DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol", "material,matvers mversion,auxproperty assist,project,tracknumber,configuredcode,lot,wbs"
    			,new QFilter[] {kcFilter});
    	keycols.clear();
    	
    	Map<String, Object> values = new HashMap<>(7);
    	// Every track number is crossed with every dimension row, whichever map entry it came
    	// from, so 2 track numbers and 3 keycol rows give up to 6 keys, fewer when keys coincide.
    	// The values map is cleared and refilled for each pair, and the key is built with the
    	// loop's track number in place of the row's own.
    	for(Long trackNumId : trackNumIds) {
    		for(DynamicObject entry :dyKeyCols){
				values.clear();
				values.put("material", entry.getLong("material"));
				values.put("auxproperty", entry.getLong("assist"));
				values.put("project", entry.getLong("project"));
				values.put("tracknumber", trackNumId);
				values.put("configuredcode", entry.getLong("configuredcode"));
				values.put("lot",entry.getString("lot"));
				values.put("wbs", entry.getLong("wbs"));
				String keycol = CalcKeyHelper.getCalcKey(values,new ArrayList<>(),Boolean.FALSE).getKeycol();
				keycols.add(keycol);
    		}
    	}
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        filter.and(new QFilter("tracknumber", "in", trackNumIds));
        filter.and(new QFilter("keycol", "in", keycols));
        // Only track results with neither an effect date nor an expiry date are deleted, so dated
        // results stay.
        QFilter dateFilter = new QFilter("effectdate", "is null", null);
        dateFilter.and(new QFilter("expdate", "is null", null));

        DeleteServiceHelper.delete("cad_trackstdcalcresult", new QFilter[] { filter, dateFilter });
        
        // The cost info delete reuses filter, so it too requires the cost type, the track numbers
        // and the rebuilt keycols.
        QFilter deleteFilter = new QFilter("keycol", "in", keycols);
        DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter,deleteFilter});
    }

    public  static void afterCalc(CalcStandCostCalcParam standCostCalcParam){
    	// Post-roll-up step: a track-number run rebuilds cost info from the track result table,
    	// any other run from the simulation result table. A null parameter does nothing, and the
    	// success line is written only when a business logger is present.
    	if (standCostCalcParam == null) {
            return;
        }
    	BizLogger bizLogger = standCostCalcParam.getBizLogger();
    	if(standCostCalcParam.isTrackCalc()) {
    		updateMatCostInfoByTrackNumCalcRs(standCostCalcParam);
    	}else {
    		updateMatCostInfoByCalcRs(standCostCalcParam);
    	}
    	if(bizLogger != null) {
        	bizLogger.writeInfo(ResManager.loadKDString("卷算后续处理","NewStdCalculateHelper_0", "macc-cad-algox", new Object[0]), ResManager.loadKDString("更新物料成本信息成功。","NewStdCalculateHelper_1", "macc-cad-algox", new Object[0]));
    	}
    }
    
    
    /**
     * 根据卷算结果更新主数据标识
     * @param standCostCalcParam
     */
    public static void updateMainData(StandCostCalcParam standCostCalcParam) {
    	
    	 //非多批次卷算的最后批次时，直接返回
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return;
        }
        // Without a cost type nothing can be filtered, so the main-data flags stay as they are.
        if(CadEmptyUtils.isEmpty(standCostCalcParam.getCostTypeId())){
        	return;
        }
        QFilter filter = new QFilter("costtype","=",standCostCalcParam.getCostTypeId());
        
        //取当前卷算任务的最新成本,并更新
        DataSet calcResultDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.calc.helper.StdCalculateHelper.updateMainData","cad_calcsimulationresult","id,material.masterid materialid,auxproperty,matvers",new QFilter[] {filter,new QFilter("task", "=",standCostCalcParam.getTaskId())},"calcdate desc");
        // A null dataset means there is nothing to mark.
        if(calcResultDataSet == null) {
        	return;
        }
        Map<String, Long> matCalcResultIdsMap = new HashMap<String, Long>();
        Set<Long> materials = new HashSet<Long>(10);
        String split = "@";
        String key = "";
        for(Row row:calcResultDataSet) {
        	key  = row.getLong("materialid")+split+row.getLong("auxproperty")+split+row.getLong("matvers");
        	if(!matCalcResultIdsMap.containsKey(key)) {
        		matCalcResultIdsMap.put(key, row.getLong("id"));
    		}
        	materials.add(row.getLong("materialid"));
        }
        
        List<String> calcResultMats = new ArrayList<String>(matCalcResultIdsMap.keySet());
        List<List<String>> partitions = Lists.partition(calcResultMats, 10000);
        // The flag is first cleared on every result of the gathered materials in this cost type
        // and then set on the latest ids; the order matters, since clearing after setting would
        // leave no result marked.
        partitions.forEach(list -> {
        	QFilter matFilter = new QFilter("material","in",materials);
        	DynamicObject[] calcResults = BusinessDataServiceHelper.load("cad_calcsimulationresult", "id,ismaindata", new QFilter[] {matFilter,filter});
        	for(DynamicObject calcResult:calcResults) {
        		calcResult.set("ismaindata", 0);
        	}
        	SaveServiceHelper.update(calcResults);
        });
        
        List<Long> calcResultIds = new ArrayList<Long>(matCalcResultIdsMap.values());
        Lists.partition(calcResultIds, 10000).forEach(list -> {
        	QFilter idFilter = new QFilter("id","in",matCalcResultIdsMap.values());
        	DynamicObject[] calcResultInfos = BusinessDataServiceHelper.load("cad_calcsimulationresult", "id,ismaindata", new QFilter[] {idFilter});
        	// 设置最新的id标识
        	for(DynamicObject calcResultInfo:calcResultInfos) {
    			calcResultInfo.set("ismaindata",1);
    		}
        	SaveServiceHelper.save(calcResultInfos);
        });
    }
  
    
	/**
     * 扣减联副产品的成本
     * @param standCostCalcParam
     */
    public static Set<String> deductCoByProductCost(CalcStandCostCalcParam standCostCalcParam, Set<String> calMatWithCopProByLessZero) {
    	// Handles main products that carry co-products or by-products: flags those whose summary
    	// cost is negative, creates results for co-products defined without a BOM, and, when the
    	// check requires it, deletes the flagged products' results. Flagged keycols are added to
    	// the set passed in, which is also returned, unchanged when there is no cost type or no
    	// main keycol.
    	if(CadEmptyUtils.isEmpty(standCostCalcParam.getCostTypeId())){
    		return calMatWithCopProByLessZero;
    	}

    	// Main products are the union of the keys of the three co-product maps (without BOM, with
    	// BOM, with purchase price), yet only the without-BOM map drives creation of new results
    	// below.
    	Set<String> keycols = new HashSet<>(standCostCalcParam.getMainAndCoByProductWithOutBomMap().keySet());
    	keycols.addAll(standCostCalcParam.getMainAndCoByProductWithBomMap().keySet());
    	keycols.addAll(standCostCalcParam.getMainAndCoByProductWithPurPriceMap().keySet());
    	if(CadEmptyUtils.isEmpty(keycols)) {
    		return calMatWithCopProByLessZero;
    	}
    	
    	//查询含有联副产品的所有卷算结果
    	QFilter filter = new QFilter("costtype", "=" , standCostCalcParam.getCostTypeId());
    	QFilter taskFilter = new QFilter("task", "=" , standCostCalcParam.getTaskId());
    	QFilter matFilter = new QFilter("keycol", "in", keycols);
    	// Only main-data results of the current task are considered, so results of earlier tasks
    	// for the same products are left untouched.
    	QFilter ismaindata = new QFilter("ismaindata", "=", 1);
    	DynamicObjectCollection mainMaterialResults = QueryServiceHelper.query("cad_calcsimulationresult", "id", new QFilter[] {matFilter,filter,taskFilter,ismaindata});
    	List<Long> resulIds = DynamicObjectHelper.getIdList(mainMaterialResults, "id");
    	
    	//分批次处理配置加载性能优化
    	int deductCoByProductCostBatch = CadBgParamUtils.getCadParamForInt("deductCoByProductCostBatch", 1000);
    	for(List<Long> ids : Lists.partition(resulIds,deductCoByProductCostBatch)) {
    		//带出要计算BOM和非BOM联副产品标准成本处理的主结果和单据体数据
        	Set<String> subCalMatWithCopProByLessZero = new HashSet<>(10);
            String selectPropertiesForMainMaterial =
                    "id,calcdate,costtype,task,keycol,keycolid,material.masterid,auxproperty,configuredcode,tracknumber,project,lot,rootnode,treepath,iscalccurlevel,priceplan,calcinfotext_tag,entryentity.resource,entryentity.element,entryentity.subelement,entryentity.submaterial,"
                +"entryentity.submatvers,entryentity.subauxproperty,entryentity.subkeycol,entryentity.subkeycolid,entryentity.processentryid,entryentity.qty,entryentity.stdprice,entryentity.price,entryentity.activity,entryentity.datatype,entryentity.calcbasis,calcrecord,"
                +"entryentity.resourcetype,entryentity.pricerule,entryentity.priceid,entryentity.operation,entryentity.operationdesc,entryentity.workcenter,entryentity.processseq,entryentity.operationno,entryentity.workstation,entryentity.qtyrate,"
                +"treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate";
            DynamicObject[] mainMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial,new QFilter[]{new QFilter("id", 
            		"in", ids)});
            if(CadEmptyUtils.isEmpty(mainMaterialCostInfoList)){
            	continue;
            }

            //主产品标准成本小于0的记为卷算失败
	            for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
	            	DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
	                // The negative check sums stdprice over datatype 1 entries only. Example: two
	                // such entries of 30 and -45 give -15, so the keycol is flagged and a failure
	                // line naming the material is written.
	                BigDecimal subTotal = BigDecimal.ZERO;
					for (DynamicObject mainEntry : mainEntrys) {
						if(mainEntry.getString("datatype").equals("1")) {
							subTotal = subTotal.add(mainEntry.getBigDecimal("stdprice"));
						}
					}
					if(subTotal.compareTo(BigDecimal.ZERO) < 0 ) {
						subCalMatWithCopProByLessZero.add(mainMaterialCost.getString("keycol"));
						standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("卷算", "NewStdCalculateHelper_2", "macc-cad-algox", new Object[0]), String.format(ResManager.loadKDString("含有联副产品的主产品标准成本小于0，物料%s卷算失败。","NewStdCalculateHelper_3", "macc-cad-algox", new Object[0]), mainMaterialCost.getString("material.number")));
					}
				}

            List<DynamicObject> copMaterialCosts = new ArrayList<>(10);
			// For each main product, its without-BOM map gives a quantity per co-product keycol;
			// keycols with no row in the keycol entity are skipped, and each remaining one yields
			// a new result built from the main result.
			for (DynamicObject mainMaterialCost : mainMaterialCostInfoList) {
				Map<String, BigDecimal> mainAndCoByProductWithOutBomMap = 
						standCostCalcParam.getMainAndCoByProductWithOutBomMap().get(mainMaterialCost.getString("keycol"));
				if(!CadEmptyUtils.isEmpty(mainAndCoByProductWithOutBomMap)) {
					Map<String,Object[]> keycolMatMap = getKeycolMatMap(mainAndCoByProductWithOutBomMap.keySet());	
					for(Map.Entry<String, BigDecimal> entry : mainAndCoByProductWithOutBomMap.entrySet()) {
						String coByProductKeycol  = entry.getKey();
						Object[] coByProductInfo = keycolMatMap.get(coByProductKeycol);
						if(CadEmptyUtils.isEmpty(coByProductInfo)) {
							continue;
						}
						BigDecimal qty = entry.getValue();
						DynamicObject coByProductCosts = createCoByProductCosts(coByProductInfo,qty,mainMaterialCost,standCostCalcParam);
						copMaterialCosts.add(coByProductCosts);
					}
				}
			}
			if(!CadEmptyUtils.isEmpty(copMaterialCosts)) {
				SaveServiceHelper.save(copMaterialCosts.toArray(new DynamicObject[0]));
			}
			
			// The level is read for the app-specific by-product check item. Deletion happens only
			// when the checker is on, this batch flagged keycols and the level equals "2"; results
			// are filtered by cost type, task and keycol, cost info by cost type and keycol only.
			String stdCalcCheckLevel = getStdCalcCheckLevel("sca".equals(standCostCalcParam.getAppNum()) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME);
			
			// 卷算校验开启并且无效，则删除物料的所有成本信息
			if(standCostCalcParam.isExecutByProductsStdCostChecker() && !CadEmptyUtils.isEmpty(subCalMatWithCopProByLessZero) && "2".equals(stdCalcCheckLevel)) {
				QFilter copMatfilter = new QFilter("keycol", "in", subCalMatWithCopProByLessZero);
				DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[]{filter,taskFilter,copMatfilter});
				DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter,copMatfilter});
			}
			
			// Flags accumulate across batches into the set passed in by the caller.
			calMatWithCopProByLessZero.addAll(subCalMatWithCopProByLessZero);
    	}

		return calMatWithCopProByLessZero;
    }

    /**
     * 根据物料关键字获取物料ID
     */
    private static Map<String, Object[]> getKeycolMatMap(Set<String> keycols) {
    	// Maps each keycol to a two-element array of material id and auxiliary property id read
    	// from the keycol entity; if a keycol appears on several rows the last one wins, and
    	// keycols with no row are absent, which the caller treats as a skip.
    	QFilter filter = new QFilter("keycol","in",keycols);
    	DynamicObjectCollection dyos = QueryServiceHelper.query("cad_keycol", "id,keycol,material,auxproperty", new QFilter[]{filter});
    	Map<String,Object[]> keycolMatMap = new HashMap<String,Object[]>(16);
    	for(DynamicObject dyo:dyos) {
    		Object[] value = new Object[2];
    		value[0] = dyo.getLong("material");
    		value[1] = dyo.getLong("auxproperty");
    		keycolMatMap.put(dyo.getString("keycol"),value);
    	}
		return keycolMatMap;
	}

	/**
     * 根据联副产品设置创建联副产品卷算结果
     */
	private static DynamicObject createCoByProductCosts(Object[] coByProductInfo,BigDecimal qty, 
			DynamicObject mainMaterialCost, CalcStandCostCalcParam standCostCalcParam) {
		// Builds an unsaved simulation result for one co-product from its main product's result:
		// header fields and tree rows are copied, the keycol is rebuilt from the co-product's
		// material and auxiliary property with the main product's other dimensions, and entry
		// quantities are rescaled. The caller saves the returned object.
		DynamicObject copMaterialCost = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
		copMaterialCost.set("task", mainMaterialCost.getLong("task"));
		copMaterialCost.set("calcdate", mainMaterialCost.getDate("calcdate"));
		copMaterialCost.set("costtype", mainMaterialCost.getLong("costtype.id"));
		copMaterialCost.set("material", coByProductInfo[0]);
		copMaterialCost.set("auxproperty", coByProductInfo[1]);
		copMaterialCost.set("configuredcode", mainMaterialCost.getLong("configuredcode.id"));
		copMaterialCost.set("tracknumber", mainMaterialCost.getLong("tracknumber.id"));
		copMaterialCost.set("lot", mainMaterialCost.getString("lot"));
		copMaterialCost.set("project", mainMaterialCost.getLong("project.id"));
		copMaterialCost.set("rootnode", mainMaterialCost.getString("rootnode"));
		copMaterialCost.set("treepath", mainMaterialCost.getString("treepath"));
		copMaterialCost.set("iscalccurlevel", mainMaterialCost.get("iscalccurlevel"));
		copMaterialCost.set("ismaindata", 1);
		copMaterialCost.set("isleaf", "0");
		copMaterialCost.set("calcrecord", mainMaterialCost.getLong("calcrecord.id"));
		// The keycol map mixes values already set on the new result with the main result's WBS,
		// read through its keycol reference, so the co-product keeps the main product's WBS.
		Map<String,Object> keycolMap = new HashMap<>(16);
		keycolMap.put("material", copMaterialCost.get("material"));
		keycolMap.put("auxproperty", copMaterialCost.get("auxproperty"));
		keycolMap.put("configuredcode", copMaterialCost.getLong("configuredcode"));
		keycolMap.put("tracknumber", copMaterialCost.getLong("tracknumber"));
		keycolMap.put("project", copMaterialCost.getLong("project"));
		keycolMap.put("lot", copMaterialCost.getString("lot"));
		keycolMap.put("wbs", mainMaterialCost.getLong("keycolid.wbs.id"));
		Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(),true);
		copMaterialCost.set("keycol", calcKey.getKeycol());
		copMaterialCost.set("keycolid", calcKey.getId());
		copMaterialCost.set("priceplan", mainMaterialCost.getLong("priceplan.id"));	
		
		DynamicObjectCollection mainEntrys = mainMaterialCost.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection entrys = copMaterialCost.getDynamicObjectCollection("entryentity");
		
		BigDecimal subImteTotal = BigDecimal.ZERO;
		BigDecimal subSumTotal = BigDecimal.ZERO;
		int maxIndex = 0;
		BigDecimal maxStdPrice = BigDecimal.ZERO;
		// The main result's JSON tag may hold a cobyProductRate map keyed by co-product keycol and
		// process entry id; it is consulted only in route mode, and when it is null the quantity
		// passed in stays in use.
		String calcInfoText_tag = mainMaterialCost.getString("calcinfotext_tag");
		@SuppressWarnings("unchecked")
		Map<String,BigDecimal> coByProductMap = (Map<String,BigDecimal> )NewStdCalculateHelper.getValueFromJsonObject(calcInfoText_tag,"cobyProductRate");
		List<Long> processEntryIds = ByJointProductHelper.getProcessEntryIds(standCostCalcParam.getMaterialProcessInfoMap(), mainMaterialCost.getString("keycol"), calcKey.getKeycol());
		// Process info is keyed by main keycol and co-product keycol joined by '@'. The first
		// element of its array form is split on '@' and the third segment becomes copQty, the
		// divisor of entry quantities; example: x@y@4 sets copQty to 4. Without process info
		// copQty stays 1.
		Set<String> matInfos = standCostCalcParam.getMaterialProcessInfoMap().get(mainMaterialCost.getString("keycol") + "@" + calcKey.getKeycol());
		BigDecimal copQty = BigDecimal.ONE;
		if(!CadEmptyUtils.isEmpty(matInfos)) {
			String matInfo = matInfos.toArray(new String[0])[0];
			String[] split = matInfo.split("@");
			copQty = new BigDecimal(split[2]);
		}
		// The new result's tag holds only this divisor; the main product's tag is not carried
		// over.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("cobyProductQty", copQty);
		copMaterialCost.set("calcinfotext_tag", jsonObject);
		
		// In route mode, entries on processes not linked to the co-product are dropped unless they
		// are datatype 1 entries, which are always kept.
		for(DynamicObject mainEntry : mainEntrys) {
			if(standCostCalcParam.isStdCalcByRoute() && !processEntryIds.contains(mainEntry.getLong("processentryid"))) {
				if(!"1".equals(mainEntry.getString("datatype"))) {
				
					continue;
				}
			}
			DynamicObject entry = entrys.addNew();
			entry.set("resource", mainEntry.getLong("resource.id"));
			entry.set("element", mainEntry.getLong("element.id"));
			entry.set("subelement", mainEntry.getLong("subelement.id"));
			entry.set("submaterial", mainEntry.getLong("submaterial.id"));
			entry.set("submatvers", mainEntry.getLong("submatvers.id"));
			entry.set("subauxproperty", mainEntry.getLong("subauxproperty.id"));
			entry.set("datatype", mainEntry.getString("datatype"));
			entry.set("activity", mainEntry.getString("activity"));
			entry.set("calcbasis", mainEntry.getString("calcbasis"));
			entry.set("subkeycol", mainEntry.getString("subkeycol"));
			entry.set("subkeycolid", mainEntry.getLong("subkeycolid.id"));
			entry.set("resourcetype", mainEntry.getString("resourcetype"));
			entry.set("pricerule", mainEntry.getLong("pricerule.id"));
			entry.set("priceid", mainEntry.getLong("priceid"));
			entry.set("operation", mainEntry.getLong("operation.id"));
			entry.set("operationdesc", mainEntry.getString("operationdesc"));
			entry.set("workcenter", mainEntry.getLong("workcenter.id"));
			entry.set("processentryid", mainEntry.getLong("processentryid"));
			entry.set("processseq", mainEntry.getString("processseq"));
			entry.set("operationno", mainEntry.getString("operationno"));
			entry.set("workstation", mainEntry.getLong("workstation.id"));
			BigDecimal newQty = BigDecimal.ZERO;
			// A non-zero main quantity is divided by qtyrate (1 when qtyrate is zero), multiplied
			// by the co-product quantity and divided by copQty, rounding half up at the price
			// precision (mode 4 is HALF_UP). Example: qty 10, qtyrate 2, quantity 0.5, copQty 1
			// and precision 2 give 5.00, then 2.500, stored as 2.50; qtyrate keeps the co-product
			// quantity.
			if(standCostCalcParam.isStdCalcByRoute()) {
				if(mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0 
						|| mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) > 0) {
					// In route mode the quantity comes from the rate map for this co-product and
					// process entry; when no rate exists the loop moves on, leaving this new entry
					// with only the fields copied above.
					qty = coByProductMap == null ?  qty : coByProductMap.get(calcKey.getKeycol()+"@"+mainEntry.getLong("processentryid"));
					if(qty == null) {
						continue;
					}
					BigDecimal qtyRate = mainEntry.getBigDecimal("qtyrate");
					newQty = mainEntry.getBigDecimal("qty").divide(qtyRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyRate,
							standCostCalcParam.getPriceprecision(),RoundingMode.HALF_UP).multiply(qty);
					entry.set("qty", newQty.divide(copQty,standCostCalcParam.getPriceprecision(),4));
					entry.set("qtyrate", qty);
				}
			}else {
				if(mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) < 0 
						|| mainEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) > 0) {
					BigDecimal qtyRate = mainEntry.getBigDecimal("qtyrate");
					newQty = mainEntry.getBigDecimal("qty").divide(qtyRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtyRate,
							standCostCalcParam.getPriceprecision(),RoundingMode.HALF_UP).multiply(qty);
					entry.set("qty", newQty.divide(copQty,standCostCalcParam.getPriceprecision(),4));
					entry.set("qtyrate", qty);
				}	
			}
			
			// Price is copied as is; stdPrice is recomputed as the new quantity times price at the
			// price precision only when the main entry's stdPrice is non-zero. Example: qty 2.50
			// and price 4 give 10.00.
			entry.set("price", mainEntry.getBigDecimal("price"));
			if(mainEntry.getBigDecimal("stdPrice").compareTo(BigDecimal.ZERO) < 0
					||mainEntry.getBigDecimal("stdPrice").compareTo(BigDecimal.ZERO) > 0) {
				entry.set("stdPrice", entry.getBigDecimal("qty").multiply(entry.getBigDecimal("price")).setScale(standCostCalcParam.getPriceprecision(),4));
			}
			// Running totals: datatype 4 entries add to subSumTotal and datatype 3 entries to
			// subImteTotal, and the datatype 3 entry with the largest positive stdPrice is
			// remembered by its position for the rounding adjustment.
			if("4".equals(entry.getString("datatype"))) {
				subSumTotal = subSumTotal.add(entry.getBigDecimal("stdPrice"));
			}
			if("3".equals(entry.getString("datatype"))) {
				subImteTotal = subImteTotal.add(entry.getBigDecimal("stdPrice"));
			}
			if(maxStdPrice.compareTo(entry.getBigDecimal("stdPrice")) < 0 && "3".equals(entry.getString("datatype"))) {
				maxStdPrice = entry.getBigDecimal("stdPrice");
				maxIndex = entrys.size() -1;
			}
 		}
		// When the datatype 3 total differs from the datatype 4 total, the difference goes to the
		// largest datatype 3 entry if its new amount stays positive and its quantity is non-zero,
		// and its price becomes amount over quantity. Example: totals 100.00 and 99.99, largest
		// entry 50.00 with qty 2, give 50.01 and price 25.01. Without any positive datatype 3
		// entry, position 0 is used.
		if(subImteTotal.compareTo(subSumTotal) != 0) {
			DynamicObject needAdjDiff = entrys.get(maxIndex);
			BigDecimal diffAmt = subSumTotal.subtract(subImteTotal);
			BigDecimal entryQty = needAdjDiff.getBigDecimal("qty");
			BigDecimal stdPrice = needAdjDiff.getBigDecimal("stdprice").add(diffAmt);
			if(stdPrice.compareTo(BigDecimal.ZERO) > 0 && entryQty.compareTo(BigDecimal.ZERO) != 0) 	{
				needAdjDiff.set("stdprice", stdPrice);
				needAdjDiff.set("price",stdPrice.divide(entryQty,standCostCalcParam.getPriceprecision(),4));
			}
		}
		
		// The datatype 1 entry, the last one when several exist and otherwise position 0, becomes
		// the summary with quantity 1 and price and stdPrice equal to the total of datatype 2 and
		// 4 entries. Example: datatype 2 entries of 6 and 4 plus a datatype 4 entry of 10 give a
		// summary of 20.
		int sumIndex = 0;
		BigDecimal cost = BigDecimal.ZERO;
		for(int i = 0; i < entrys.size(); i ++) {
			DynamicObject entry = entrys.get(i);
			if("2".equals(entry.getString("datatype")) || "4".equals(entry.getString("datatype"))) {
				cost = cost.add(entry.getBigDecimal("stdPrice"));
			}
			if("1".equals(entry.getString("datatype"))) {
				sumIndex = i;
			}
		}
		DynamicObject dynamicObject = entrys.get(sumIndex);
		dynamicObject.set("qty", new BigDecimal(1));
		dynamicObject.set("price", cost);
		dynamicObject.set("stdPrice", cost);
		
		// Tree rows are copied verbatim, so the co-product result sits in the same subtrees as its
		// main product and is found by the same tree pruning in clearCalcResult.
		DynamicObjectCollection mainTreeEntrys = mainMaterialCost.getDynamicObjectCollection("treeentry");
		DynamicObjectCollection treeEntrys = copMaterialCost.getDynamicObjectCollection("treeentry");
		for(DynamicObject mainTreeEntry:mainTreeEntrys) {
			DynamicObject treeEntry = treeEntrys.addNew();
			treeEntry.set("subcosttype", mainTreeEntry.getLong("subcosttype.id"));
			treeEntry.set("subroot", mainTreeEntry.getString("subroot"));
			treeEntry.set("subtreepath", mainTreeEntry.getString("subtreepath"));
			treeEntry.set("subcalcdate", mainTreeEntry.getDate("subcalcdate"));
		}
		return copMaterialCost;
	}
    
	/**
     * 处理联副产品自动拆解标准成本
     * @param standCostCalcParam
     */
    public static void dealByProductCost(CalcStandCostCalcParam standCostCalcParam) {
    	//非多批次卷算的最后批次时，直接返回
        if (!standCostCalcParam.isLastBatchCalculate()) {
            return;
        }
        
        // Creates results for by-products priced from actual purchase prices, one per main product
        // and by-product pair, in the last batch only. Each handled main product is removed from
        // the parameter's map, so the map shrinks as batches proceed and a repeated call finds
        // only the leftovers.
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
        if(CadEmptyUtils.isEmpty(mainAndCoByProductWithPurPriceMap)) {
        	return;
        }
        Set<String> byProducts = new HashSet<>(10);
        for(Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {
        	Map<String, BigDecimal> value = entry.getValue();
        	byProducts.addAll(value.keySet());
        }
        if(CadEmptyUtils.isEmpty(byProducts)) {
        	return;
        }
        
        //按实际成本对象取卷算采购价格
        Map<String,String> actualKeycolMap =  new  HashMap<>(16);
        Map<String,List<DynamicObject>> matKeycolActualPurPriceMap = new HashMap<>(16);
        actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), new ArrayList<>(byProducts));
        matKeycolActualPurPriceMap = CalcPriceHelper.getMatKeycolActualPurPriceMap(standCostCalcParam.getCostTypeId(), standCostCalcParam.getPruPriceObjIds(), actualKeycolMap,standCostCalcParam.getCalcDate());
        
        // Keycol rows supply each by-product's material, auxiliary property and other dimensions;
        // the by-product set is cleared afterwards because only the map is needed from here on.
        DynamicObjectCollection calcKeyColDyos = BomRuleSettingStdCalcHelper.getCalcKeyColDyo(byProducts);
        Map<String,  DynamicObject> kcDyoMap = new HashMap<>(16); 		
        for(DynamicObject calcKeyColDyo:calcKeyColDyos) {
        	kcDyoMap.put(calcKeyColDyo.getString("keycol"), calcKeyColDyo);
        }
        byProducts.clear();
        
        QFilter filter = new QFilter("costtype", "=" , standCostCalcParam.getCostTypeId());
    	QFilter taskFilter = new QFilter("task", "=" , standCostCalcParam.getTaskId());
    	QFilter ismaindata = new QFilter("ismaindata", "=", 1);
        int dealByProductCostBatch = CadBgParamUtils.getCadParamForInt("dealByProductCostBatch", 1000);
    	// 按主产品关键字分批处理
    	List<String> mainMatKeycols = new ArrayList<>(mainAndCoByProductWithPurPriceMap.keySet());
    	for (List<String> ids : Lists.partition(mainMatKeycols, dealByProductCostBatch)) {
    		QFilter mainFilter = new QFilter("keycol", "in", ids);
            String selectPropertiesForMainMaterial =
            		"id,calcdate,costtype,task,keycol,keycolid,rootnode,treepath,iscalccurlevel,calcrecord,treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate";
            // Only this task's main-data result of each main keycol is used; if several match, the
            // last loaded one wins in the map, and a main keycol with no result is skipped and
            // stays in the parameter's map.
            DynamicObject[] mainMaterialCostInfoList = BusinessDataServiceHelper.load("cad_calcsimulationresult", selectPropertiesForMainMaterial,new QFilter[]{filter,mainFilter,taskFilter,ismaindata});
            Map<String,DynamicObject> mainMatResultInfoMap = new HashMap<>(16);
            for(DynamicObject dynamicObject :mainMaterialCostInfoList) {
            	String keycol = dynamicObject.getString("keycol");
    			mainMatResultInfoMap.put(keycol, dynamicObject);
            }
            
            List<DynamicObject> results = new ArrayList<>(10);
            for(String mainMatKeycol : ids) {
            	DynamicObject mainMaterialCost = mainMatResultInfoMap.get(mainMatKeycol);
            	if(mainMaterialCost == null) {
            		continue;
            	}
            	// remove both fetches and consumes the entry, so a main keycol is processed at
            	// most once.
            	Map<String, BigDecimal> purPriceObj = mainAndCoByProductWithPurPriceMap.remove(mainMatKeycol);
            	if(purPriceObj == null) {
            		continue;
            	}
            	for(Map.Entry<String,BigDecimal> purpriceInfo :purPriceObj.entrySet()) {
            		String purkey = purpriceInfo.getKey();
            		
            		   //获取卷算的实际成本
            		String actualKey = actualKeycolMap.get(purkey);
            		List<DynamicObject> purPrices = matKeycolActualPurPriceMap.get(actualKey);
            		
            		if(CadEmptyUtils.isEmpty(purPrices)) {
            			continue;
            		}
            	
            		DynamicObject purKeyColDyo = kcDyoMap.get(purkey);
            		long material = purKeyColDyo.getLong("material");
					long auxpty = purKeyColDyo.getLong("auxproperty");
					DynamicObject copMaterialCost = BusinessDataServiceHelper.newDynamicObject("cad_calcsimulationresult");
					copMaterialCost.set("task", standCostCalcParam.getTaskId());
					copMaterialCost.set("calcdate", mainMaterialCost.getDate("calcdate"));
					copMaterialCost.set("costtype", mainMaterialCost.getLong("costtype.id"));
					copMaterialCost.set("material", material);
					copMaterialCost.set("auxproperty", auxpty); 
					copMaterialCost.set("configuredcode", purKeyColDyo.getLong("configuredcode"));
					copMaterialCost.set("tracknumber", purKeyColDyo.getLong("tracknumber"));
					copMaterialCost.set("lot", purKeyColDyo.getString("lot"));
					copMaterialCost.set("project", purKeyColDyo.getLong("project"));
					copMaterialCost.set("rootnode", mainMaterialCost.getString("rootnode"));
					copMaterialCost.set("treepath", mainMaterialCost.getString("treepath"));
					copMaterialCost.set("iscalccurlevel", mainMaterialCost.get("iscalccurlevel"));
					copMaterialCost.set("ismaindata", 1);
					copMaterialCost.set("isleaf", "0");
					copMaterialCost.set("calcrecord", mainMaterialCost.getLong("calcrecord.id"));
					
					Map<String,Object> keycolMap = new HashMap<>(16);
					keycolMap.put("material", copMaterialCost.get("material"));
					keycolMap.put("auxproperty", copMaterialCost.get("auxproperty"));
					keycolMap.put("configuredcode", copMaterialCost.getLong("configuredcode"));
					keycolMap.put("tracknumber", copMaterialCost.getLong("tracknumber"));
					keycolMap.put("project", copMaterialCost.getLong("project"));
					keycolMap.put("lot", copMaterialCost.getString("lot"));
					keycolMap.put("wbs", purKeyColDyo.getLong("wbs"));
					Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(),true);
					copMaterialCost.set("keycol", calcKey.getKeycol());
					copMaterialCost.set("keycolid", calcKey.getId());
					
					/**
					 * 如果包含关联工序，拆解的卷算结果，都存储在该工序下
					 */
					Long processEntryId = ByJointProductHelper.getMinProcessEntryId(standCostCalcParam.getMaterialProcessInfoMap(), mainMatKeycol, calcKey.getKeycol());
					DynamicObjectCollection entrys = copMaterialCost.getDynamicObjectCollection("entryentity");
					BigDecimal sumPrice = BigDecimal.ZERO;
					// Each price row becomes a datatype 2 entry with quantity 1 and the row's
					// price, stdPrice rounded half up at the price precision; the process entry id
					// is set only when one was found, and the stdPrices are summed.
					for( DynamicObject entryEntity :  purPrices) {
						DynamicObject entry = entrys.addNew();
						entry.set("element",  entryEntity.getLong("elementId"));
						entry.set("subelement", entryEntity.getLong("subelementId"));
						entry.set("submaterial", material);
						entry.set("submatvers", copMaterialCost.getLong("matvers"));
						entry.set("subauxproperty", auxpty);
						entry.set("datatype", "2");
						entry.set("subkeycol", calcKey.getKeycol());
						entry.set("subkeycolid", calcKey.getId());
						entry.set("qty", BigDecimal.ONE);
						entry.set("price", entryEntity.getBigDecimal("price"));
						BigDecimal stdPrice = entryEntity.getBigDecimal("price").setScale(standCostCalcParam.getPriceprecision(),4);
						entry.set("stdPrice", stdPrice);
						if(!CadEmptyUtils.isEmpty(processEntryId)) {
							entry.set("processentryid", processEntryId);
						}
						sumPrice = sumPrice.add(entry.getBigDecimal("stdPrice"));
					}
					
					// A datatype 1 summary entry closes the list, with quantity 1 and price and
					// stdPrice equal to that sum; its element and subelement are fixed ids.
					// Example: price rows 3.456 and 1.2 at two decimals give entries 3.46 and 1.20
					// and a summary of 4.66.
					DynamicObject sumentry = entrys.addNew();
					sumentry.set("element", 773126985240072192L);
					sumentry.set("subelement",	773175233367685120L);
					sumentry.set("datatype", "1");
					sumentry.set("qty", 1L);
					sumentry.set("price", sumPrice);
					sumentry.set("stdPrice", sumPrice);
								 
					DynamicObjectCollection mainTreeEntrys = mainMaterialCost.getDynamicObjectCollection("treeentry");
					DynamicObjectCollection treeEntrys = copMaterialCost.getDynamicObjectCollection("treeentry");
					for(DynamicObject mainTreeEntry:mainTreeEntrys) {
						DynamicObject treeEntry = treeEntrys.addNew();
						treeEntry.set("subcosttype", mainTreeEntry.getLong("subcosttype.id"));
						treeEntry.set("subroot", mainTreeEntry.getString("subroot"));
						treeEntry.set("subtreepath", mainTreeEntry.getString("subtreepath"));
						treeEntry.set("subcalcdate", mainTreeEntry.getDate("subcalcdate"));
					}  
					results.add(copMaterialCost);
            	}
            }

			// Results are saved once per batch of main keycols.
			if (!CadEmptyUtils.isEmpty(results)) {
				SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
			}
		} 		
    }
    
    public static Object getValueFromJsonObject(String jsonObjectStr,String key) {
    	// Returns null when CadEmptyUtils treats the text as empty; otherwise the text is parsed
    	// as a fastjson object and the raw value under key is returned, which the caller must cast
    	// and may find null.
    	if(CadEmptyUtils.isEmpty(jsonObjectStr)) {
    		return null;
    	}
    	JSONObject jsonObject = JSON.parseObject(jsonObjectStr);
		return jsonObject.get(key);
    }

    
    /**
     * 根据卷算结果更新 物料成本信息 非跟踪号
     * 按卷算结果重建物料成本信息，最后一批次时再按采购价格生成外购物料的成本信息
     * @param standCostCalcParam
     */
    public static void updateMatCostInfoByCalcRs(CalcStandCostCalcParam standCostCalcParam) {
             // Rebuilds material cost info from this task's simulation results and, in the last
             // batch, from purchase prices. The order is: specific-material refresh, grouping,
             // deletion of existing cost info for the grouped keycols (or of all cost info on full
             // scope), save, then the purchase-price steps. A null parameter does nothing.
             if (standCostCalcParam == null) {
                    return;
              }
             Long costTypeId = standCostCalcParam.getCostTypeId();
              standCostCalcParam.getCalcDate();
              boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();
              DynamicObject costType = CostTypeHelper.getCostType(costTypeId, null);
              //若成本类型属性为"0"或为空，不更新物料成本，直接返回
             String costtypeAtrr = (String)costType.getString("type");
             // Nothing is written when the cost type's type is "0" or null; every other type value
             // proceeds.
             if (!("0".equals(costtypeAtrr)) && (costtypeAtrr != null))  {
                      DataSet calcResultDateSet = null;
                      GroupbyDataSet groupbyDataSet = null;
                      DataSet dealedDateSet = null;

                      try {
                    	  
						 //处理指定物料分类下的指定物料卷算          
                    	  if(standCostCalcParam.isLastBatchCalculate()){
                    		updateCostInfoForSpecificMatCalc(standCostCalcParam,costTypeId,costType);
                    	  }

                         //过滤成本类型、数据类型、主数据及非叶子节点的卷算结果                
                         QFilter tarcostTypeFilter = new QFilter("costtype", "=", costTypeId);
                         // Only main-data, non-leaf results with an entry of datatype 2, 3 or 4
                         // are read; a current-level run further requires the current-level flag
                         // on the result.
                         QFilter datatype = new QFilter("entryentity.datatype", "in", new String[]{"2","3","4"});
                         datatype.and(new QFilter("ismaindata", "=", 1));
                         QFilter isLeaf = new QFilter("isleaf", "=", "0");
                         
                         QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
                         if(standCostCalcParam.isCalcCurLevel()) {
                        	 taskFilter.and("iscalccurlevel", "=", 1);
                         }
                         
                         calcResultDateSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_calcsimulationresult", 
                        		 "calcdate,costtype,costtype.currency,level,keycol,keycolid,ismaindata,material,auxproperty,matvers,project,tracknumber,configuredcode,lot,keycolid.wbs wbs,bom,processroute,treepath,isleaf,rootnode,"
                        		 + "entryentity.calcbasis,entryentity.resource,entryentity.element,entryentity.subelement,entryentity.qty,entryentity.price,entryentity.stdprice,"
                        		 + "entryentity.subkeycol,entryentity.submaterial,entryentity.submatvers,entryentity.subauxproperty,entryentity.subproject,entryentity.subtracknumber,entryentity.subconfiguredcode,entryentity.sublot,entryentity.datatype", 
                        		 new QFilter[]{tarcostTypeFilter,taskFilter,datatype,isLeaf}, null);
                         if ((calcResultDateSet == null) || (calcResultDateSet.isEmpty()))
                         {
                                 //若不存在卷算结果，直接返回
                                 return;
                         }
                         
                          // Rows are grouped by the result dimensions plus element and subelement,
                          // so each group becomes one cost info entry; stdprice sums datatypes 2
                          // and 3, stepamt datatypes 2 and 4. Example: a group with datatype 2 at
                          // 10, datatype 3 at 5 and datatype 4 at 8 gives stdprice 15 and stepamt
                          // 18.
                          groupbyDataSet = calcResultDateSet.groupBy("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot,wbs,bom,entryentity.element,entryentity.subelement".split(","));
                         if (groupbyDataSet == null) {
                                 return;
                         }
                         
                         groupbyDataSet.sum("case when entryentity.datatype in ('2','3') then entryentity.stdprice else 0 end","stdprice");
                         groupbyDataSet.sum("case when entryentity.datatype in ('2','3') then entryentity.qty else 0 end","qty");
                         groupbyDataSet.sum("case when entryentity.datatype in ('2','4') then entryentity.stdprice else 0 end","stepamt");

                         dealedDateSet = groupbyDataSet.finish().select("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,"
                         		+ "configuredcode,lot,wbs,bom,entryentity.element,entryentity.subelement,stdprice,stepamt");
                         // Sorting by keycol first is required: saveMatCostInfo opens a new cost
                         // info record whenever the keycol changes, so rows of one keycol must be
                         // adjacent.
                         dealedDateSet = dealedDateSet.orderBy("keycol,material,auxproperty,matvers".split(","));
                         
                         // The copy is consumed to list the keycols to delete, leaving
                         // dealedDateSet unread for the save.
                         DataSet cpDateSet = dealedDateSet.copy();
                         if (dealedDateSet.isEmpty()) {
                                 //若不存在处理完的卷算结果，直接返回
                                 return;
                         }
                         
                         List<String> keycolForDelete = new ArrayList<>(10);
                         while(cpDateSet.hasNext()){
                        	 Row row = cpDateSet.next();
                        	 String keycol = row.getString("keycol");
                        	 if(StringUtils.isNotEmpty(keycol)){
                        		 keycolForDelete.add(keycol);
                        	 }
                         }
                         
                         //指定目标成本对象，删除当前卷算范围中的物料关键字的物料成本
                         QFilter filter1 = new QFilter("costtype", "=", costTypeId);
                         // Existing cost info of the grouped keycols is deleted in chunks of 10000
                         // keycols to bound each IN list; a full-scope run then also removes
                         // everything else under the cost type.
                         for(List<String> keycols : Lists.partition(keycolForDelete, 10000)) { 
                        QFilter deleteFilter = new QFilter("keycol", "in", keycols);
                         DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter1,deleteFilter});
                         }
                         
                         //全范围卷算，直接删除成本
                         if(standCostCalcParam.getScopetype() == 0){
                         DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter1});
                         }

                         // BOM and route settings supply extra fields per keycol in the '@'
                         // formats that saveMatCostInfo splits.
                         Map<String, String> bomSetRelatParam = getBomSetRelatPara(costTypeId);
                         Map<String, String> ruteSetRelatParam = getRuteSetRelatPara(costTypeId);

                         //将卷算结果更新至物料成本信息
                         saveMatCostInfo(dealedDateSet, bomSetRelatParam,ruteSetRelatParam, costType, false, new Date(),iscalccurlevel, false);

                         if (!standCostCalcParam.isLastBatchCalculate()) {
                                 //若不为最后一批次，无需更新物料的委外成本
                                 return;
                         }
                         
                         // In a scope type 1 run, cost info of purchased keycols is removed first,
                         // sparing, for a type "1" cost type, keycols that have a non-leaf
                         // simulated result.
                         if (standCostCalcParam.getScopetype() == 1) {                   	
                        	deletePurPriceMatCostInfo(standCostCalcParam,costTypeId,costtypeAtrr,tarcostTypeFilter,filter1);
                          }
                         
                         //获取卷算范围内的委外采购价格
                         DataSet purPriceDataSet = null;
                         // Purchase prices in status C are loaded in batches of price object ids
                         // (default 200000 per batch from a background parameter) and joined by
                         // union into one dataset; a current-level run limits them to the run's
                         // keycols, and stepamt is taken as the price itself.
                         QFilter statusFilter = new QFilter("billstatus", "=", "C");
                         if(standCostCalcParam.isCalcCurLevel()) {
                        	 statusFilter.and("keycol", "in", standCostCalcParam.getKeycols());
                         }
                         int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
                         for(List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
                        	//按批次查询采购价格
                        	QFilter idFilter = new QFilter("id", "in", pruPriceObjIds);
	                        DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices", 
	                        		"costtype,costtype.currency,material,keycol,keycolid,matversion matvers,auxpty auxproperty,project,tracknumber,configuredcode,lot,wbs,"
	                        		+ "entryentity.element,entryentity.subelement,entryentity.price stdprice,entryentity.price as stepamt", 
	                        		new QFilter[]{idFilter,statusFilter}, null);
	                        if(purPriceDataSet == null) {
	                        	purPriceDataSet = resultDataSet;
	                        }else {
	                        	purPriceDataSet = purPriceDataSet.union(resultDataSet);
	                        }
                         }
                         // Purchase prices are saved as outsource cost info, so BOM and route
                         // fields are not applied and, for a type "1" cost type, keycols with
                         // simulated results are skipped.
                         if(purPriceDataSet != null) {
                         saveMatCostInfo(purPriceDataSet,bomSetRelatParam,ruteSetRelatParam,costType,true,new Date(),iscalccurlevel,false);
                         }
                        
                  }
                     finally {
                         // The two plain datasets are closed here also when one of the early
                         // returns inside the try is taken.
                         DataSetUtils.colse(dealedDateSet, calcResultDateSet);
                    }
              }
   }
    
    /** 
    * 根据跟踪号卷算结果更新 物料成本信息 
    * @param standCostCalcParam
    */
   public static void updateMatCostInfoByTrackNumCalcRs(CalcStandCostCalcParam standCostCalcParam) {
            // Track-number counterpart of updateMatCostInfoByCalcRs: it reads top-level entries
            // (entry level 0) of this task's track results, groups them the same way plus by
            // process route, deletes existing cost info for those keycols and saves new records.
            // It has no full-scope delete, no specific-material refresh and no purchase-price
            // step.
            if (standCostCalcParam == null) {
                   return;
             }
            Long costTypeId = standCostCalcParam.getCostTypeId();
             standCostCalcParam.getCalcDate();
             boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();
             DynamicObject costType = CostTypeHelper.getCostType(costTypeId, null);
             
              //若成本类型属性为"0"或为空，不更新物料成本，直接返回
             String costtypeAtrr = (String)costType.getString("type");
             if (!("0".equals(costtypeAtrr)) && (costtypeAtrr != null))  {
                      DataSet calcResultDateSet = null;
                      GroupbyDataSet groupbyDataSet = null;
                      DataSet dealedDateSet = null;
                      try {
                         //过滤成本类型、数据类型、顶层分录及当前任务的跟踪号卷算结果                
                         QFilter tarcostTypeFilter = new QFilter("costtype", "=", costTypeId);
                         // Entries and subentries are aliased to the same column names as the
                         // simulation-result query, so the grouping and saveMatCostInfo treat both
                         // sources alike.
                         QFilter datatype = new QFilter("entryentity.subentryentity.datatype", "in", new String[]{"2","3","4"});
                         QFilter levelFilter = new QFilter("entryentity.entrylevel", "=", 0);
                         QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
                         logger.info("跟踪号卷算-物料成本信息处理，查询跟踪号结果表。");
                         calcResultDateSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_trackstdcalcresult", 
                        		 "calcdate,costtype,costtype.currency,entryentity.entrykeycol keycol,entryentity.entrykeycolid keycolid,entryentity.entryismaindata ismaindata,"
                        		 + "entryentity.entrymaterial material,entryentity.entryauxproperty auxproperty,entryentity.entrymatvers matvers,entryentity.entryproject project,entryentity.entrytracknumber tracknumber,entryentity.entryconfiguredcode configuredcode,"
                        		 + "entryentity.entrylot lot,entryentity.entrykeycolid.wbs wbs,entryentity.entrybomid bom,entryentity.entryprocessrouteid processroute,"
                        		 + "entryentity.entrytreepath treepath,entryentity.entryisleaf isleaf,entryentity.entryrootnode rootnode,"
                        		 + "entryentity.subentryentity.calcbasis,entryentity.subentryentity.resource,entryentity.subentryentity.element entryentity.element,entryentity.subentryentity.subelement entryentity.subelement,"
                        		 + "entryentity.subentryentity.qty,entryentity.subentryentity.price,entryentity.subentryentity.stdprice,"
                        		 + "entryentity.subentryentity.subkeycol,entryentity.subentryentity.submaterial,entryentity.subentryentity.submatvers,entryentity.subentryentity.subauxproperty,entryentity.subentryentity.subproject,entryentity.subentryentity.subtracknumber,entryentity.subentryentity.subconfiguredcode,entryentity.subentryentity.sublot,entryentity.subentryentity.datatype", 
                        		 new QFilter[]{tarcostTypeFilter,datatype,levelFilter,taskFilter}, null);
                         if ((calcResultDateSet == null) || (calcResultDateSet.isEmpty())){                               
                                 return;
                         }
                         
                         groupbyDataSet = calcResultDateSet.groupBy("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot,wbs,bom,processroute,entryentity.element,entryentity.subelement".split(","));
                         if (groupbyDataSet == null) {
                                 return;
                         }
                         
                         groupbyDataSet.sum("case when entryentity.subentryentity.datatype in ('2','3') then entryentity.subentryentity.stdprice else 0 end","stdprice");
                         groupbyDataSet.sum("case when entryentity.subentryentity.datatype in ('2','3') then entryentity.subentryentity.qty else 0 end","qty");
                         groupbyDataSet.sum("case when entryentity.subentryentity.datatype in ('2','4') then entryentity.subentryentity.stdprice else 0 end","stepamt");

                         dealedDateSet = groupbyDataSet.finish().select("calcdate,costtype,costtype.currency,keycol,keycolid,material,isleaf,auxproperty,matvers,project,tracknumber,configuredcode,lot,wbs,bom,processroute,"
                         		+ "entryentity.element,entryentity.subelement,stdprice,stepamt");
                         dealedDateSet = dealedDateSet.orderBy("keycol,material,auxproperty,matvers".split(","));
                         if (dealedDateSet == null || dealedDateSet.isEmpty()) {
                                 return;
                         }
                         
                         // BOM and route fields come from the result rows rather than from
                         // settings: the first row of each keycol yields "1@1@1@0@" plus its BOM
                         // id and "1@" plus its route id, in the formats saveMatCostInfo splits.
                         // Example: BOM 55 gives 1@1@1@0@55, read as BOM type 0 and BOM 55.
                         Map<String,String> bomSetRelatParam = new HashMap<>(16);
                         Map<String,String> ruteSetRelatParam = new HashMap<>(16);
                         List<String> keycolForDelete = new ArrayList<>(10);
                         for(Row row : dealedDateSet.copy()) {
                        	 String keycol = row.getString("keycol");
                        	 if(StringUtils.isNotEmpty(keycol)){
                        		 keycolForDelete.add(keycol);
                        	 }
                        	 if(!bomSetRelatParam.containsKey(keycol)) {
                        		 String matVal = "1@1@1@0@"+row.getString("bom");
                        		 bomSetRelatParam.put(keycol, matVal);
                        	 }
                        	 if(!ruteSetRelatParam.containsKey(keycol)) {
                        		 ruteSetRelatParam.put(keycol, "1@"+row.getString("processroute"));
                        	 }
                         }
                         
                         logger.info("跟踪号卷算-物料成本信息处理，清除原有物料成本信息。");
                         QFilter filter = new QFilter("costtype", "=", costTypeId);
                         for(List<String> keycols : Lists.partition(keycolForDelete, 10000)) { 
                        	 QFilter deleteFilter = new QFilter("keycol", "in", keycols);
                             DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter,deleteFilter});
                          }

                         logger.info("跟踪号卷算-物料成本信息处理，保存物料成本信息。");
                         //将卷算结果更新至物料成本信息
                         saveMatCostInfo(dealedDateSet, bomSetRelatParam,ruteSetRelatParam, costType, false, new Date(),iscalccurlevel, false);
                  }
                  finally {
                         DataSetUtils.colse(dealedDateSet, calcResultDateSet);
                  }
             }
      }
   
   /**
    * Acts only for scope types 1 and 2: keycols of this run that are marked as not rolled down get
    * their cost info deleted and rebuilt from purchase prices in status C. Unlike the
    * purchase-price step of updateMatCostInfoByCalcRs, stepamt is fixed to 0 here.
    */
   private static void updateCostInfoForSpecificMatCalc(CalcStandCostCalcParam standCostCalcParam,Long costTypeId,DynamicObject costType) {
	   //指定物料是否是指定范围内的卷算
	   if (standCostCalcParam.getScopetype() == 1 || standCostCalcParam.getScopetype() == 2) {
		   Set<String> isNotDownCalcMaterialIds = DownCalculateHelper.getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(), standCostCalcParam.getBizLogger());
		   List<String> matKeycols = standCostCalcParam.getKeycols();
		   //仅保留本次卷算物料中不向下卷算的物料
		   isNotDownCalcMaterialIds.retainAll(matKeycols);
		   if(CadEmptyUtils.isEmpty(isNotDownCalcMaterialIds)){
			   return;
		   }
		   //删除这部分物料的成本
		   QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
		   QFilter materialIdFilter = new QFilter("keycol", "in", isNotDownCalcMaterialIds);
		   if(standCostCalcParam.isCalcCurLevel()) {
			   materialIdFilter.and("keycol", "in",standCostCalcParam.getKeycols());
		   }
		   DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{costTypeFilter,materialIdFilter});
		   Map<String, String> bomSetRelatParam = getBomSetRelatPara(costTypeId);
		   Map<String, String> ruteSetRelatParam = getRuteSetRelatPara(costTypeId);
		   //重新创建指定物料的物料成本
		   //获取指定物料的价格
		   DataSet purPriceDataSet = null;
		   QFilter statusFilter = new QFilter("billstatus", "=", "C");
		   QFilter matIdsFilter = new QFilter("keycol", "in", isNotDownCalcMaterialIds);
		   if(standCostCalcParam.isCalcCurLevel()) {
			   matIdsFilter.and("keycol", "in",standCostCalcParam.getKeycols());
		   }
	       String selectFields = "costtype,costtype.currency,keycol,keycolid,material,matversion matvers,auxpty auxproperty,project,tracknumber,configuredcode,lot,wbs,"
	      		 + "entryentity.element,entryentity.subelement,entryentity.price stdprice,0 as stepamt";
		   boolean iscalccurlevel = standCostCalcParam.isCalcCurLevel();
		   int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
		   for(List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(), calcPurPriceBatchSize)) {
        	 //按批次查询采购价格
		   		QFilter idFilter = new QFilter("id", "in", pruPriceObjIds);
		   		DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices", selectFields, 
		       		new QFilter[]{idFilter,statusFilter,matIdsFilter}, null);
		   		if(purPriceDataSet == null) {
		   			purPriceDataSet = resultDataSet;
                }else {
                	purPriceDataSet = purPriceDataSet.union(resultDataSet);
                }
		   }
	       if(purPriceDataSet != null) {
	    	   saveMatCostInfo(purPriceDataSet,bomSetRelatParam,ruteSetRelatParam,costType,true,new Date(),iscalccurlevel,false);
	       }
	   }
   }
   
   /**
    * 删除采购价格中且不在模拟卷算结果中的物料的物料成本
    * @param standCostCalcParam
    * @param costTypeId
    * @param costtypeAtrr
    * @param tarcostTypeFilter
    * @param filter
    */
   private static void deletePurPriceMatCostInfo(CalcStandCostCalcParam standCostCalcParam,Long costTypeId,String costtypeAtrr,QFilter tarcostTypeFilter,QFilter filter) {
	   // Collects the keycols of the run's purchase prices and deletes their cost info under the
	   // cost type in chunks of 10000. For a type "1" cost type, keycols with a non-leaf simulated
	   // result are kept; for any other type the set stays empty, so every purchase-price keycol
	   // is deleted. A current-level run reads only prices of the run's keycols.
	   logger.info("指定物料卷算-删除外购物料的成本信息-开始");
	   //判断成本类型属性是否为模拟
 	   boolean isUpdateBySimulated = "1".equals(costtypeAtrr);
 	   Set<String> matIdBitSet = new HashSet<>(2000);
 	   //过滤模拟成本对象的物料ID
       if (isUpdateBySimulated) {
           matIdBitSet = getMatIdForSimulatedResult(costTypeId);
       }
       logger.info("指定物料卷算-删除外购物料的成本信息-模拟表中存在的物料："+ matIdBitSet.toString());
       QFilter matFilter = null;
       if(standCostCalcParam.isCalcCurLevel()) {
    	   matFilter = new QFilter("keycol", "in", standCostCalcParam.getKeycols());
       }

       DataSet purPriceDataSet = null;
       int calcPurPriceBatchSize = CadBgParamUtils.getCadParamForInt("calcPurPriceBatchSize", 200000);
    for (List<Long> pruPriceObjIds : Lists.partition(standCostCalcParam.getPruPriceObjIds(),calcPurPriceBatchSize)) {
        	//按批次查询采购价格的物料关键字
	       QFilter idFilter = new QFilter("id", "in", pruPriceObjIds);
           DataSet resultDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_purprices", "keycol",
                                new QFilter[] { idFilter,matFilter}, null);
           if(purPriceDataSet == null) {
        	   purPriceDataSet = resultDataSet;
           }else {
        	   purPriceDataSet = purPriceDataSet.union(resultDataSet);
           }
       }
       if(purPriceDataSet == null) {
    	   return;
       }
        List<String> purPriceMatIdsForDelete = new ArrayList<>(10);
 		 for( Row row : purPriceDataSet) {
			 String materialId = row.getString("keycol");
			 boolean isExist = matIdBitSet.contains(row.getString("keycol"));
			 if(isExist) {
				 continue;
			 }
			 purPriceMatIdsForDelete.add(materialId);
		 }
		 logger.info("指定物料卷算-删除外购物料的成本信息-需要删除的外购物料："+ purPriceMatIdsForDelete.toString());
		 for(List<String> materialKeycols : Lists.partition(purPriceMatIdsForDelete, 10000)) { 
     		 QFilter materialIdFilter = new QFilter("keycol", "in", materialKeycols);
     		 DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[]{filter,materialIdFilter});
		 }
		 logger.info("指定物料卷算-删除外购物料的成本信息-结束");
   }
    /**
     * 根据数据集生成并保存物料成本信息
     * @param matcostDataSet  详情见 updateMatCostInfoByCalcRs 方法中的dealedDateSet
     * @param bomSetRelatParam
     * @param ruteSetRelatParam
     * @param costType
     * @param isOutSource
     * @param effectedDate 生效日期
     * @param isCalcCurLevel
     * @param isUpdateExecute
     */
    public  static Map<String,Long> saveMatCostInfo(DataSet matcostDataSet,Map<String, String> bomSetRelatParam,
    		Map<String,String> ruteSetRelatParam,DynamicObject costType,boolean isOutSource,Date effectedDate,boolean isCalcCurLevel,boolean isUpdateExecute){
    	
       // Turns a dataset grouped by keycol into cost info records, one per run of equal keycols,
       // each row adding one entry with element, subelement, standard cost and step amount at the
       // cost type's price precision. All records are saved together at the end. Returns a map
       // from costTypeId@keycol to the new record id, for example 5@K1 to its generated id.
       HashMap<String,Long> matCostInfo = new HashMap<String,Long>(10);
       
       String costTypeAttr = costType.getString("type");
       Long costTypeId = Long.valueOf(costType.getPkValue().toString());
       Long executorId = RequestContext.getOrCreate().getCurrUserId();
       // Outsource rows of a type "1" cost type skip any keycol that has a non-leaf simulated
       // result.
       boolean isUpdateOutSourceBySimulated = ("1".equals(costTypeAttr)) && (isOutSource);
       
       Set<String> matIdBitSet = new HashSet<>(2000);
       //过滤模拟成本对象的物料ID
       if (isUpdateOutSourceBySimulated) {
           matIdBitSet = getMatIdForSimulatedResult(costTypeId);
       }
       int priceprecision = CostTypeHelper.getPriceprecision(costTypeId);
       
       String lastkey = "";
       String currkey = "";
       List<DynamicObject> materialCostinfolist = new ArrayList<DynamicObject>();
       DynamicObject materialCostInfo = null;
       int index = 1;
       
       boolean useMatVersion = CostTypeHelper.isUseMatVersion(costTypeId);
       
       Map<Long,Date> existExpdates = new HashMap<Long,Date>(16);
       Set<Long> calcKeyColIds = new HashSet<Long>(16);
       // Only for a type "0" cost type are the dataset's keycol ids collected and their latest
       // past expiry dates looked up; for other types the id set stays empty, and since
       // getMatCostInfoByCostType also requires type "0", no keycol is then known to hold cost
       // info.
       if("0".equals(costTypeAttr)) {
    	   DataSet keyColIdDataSet = matcostDataSet.copy().select("keycolid");
    	   for(Row row:keyColIdDataSet){
    		   calcKeyColIds.add(row.getLong("keycolid"));
    	   }
           existExpdates = NewStdCalculateHelper.getExistMaxExpdate(ENTITY_BD_MATCOSTINFO, costTypeId, calcKeyColIds);
       }
       
       Set<String> curCostTypeKeycolSet = getMatCostInfoByCostType(costTypeId,calcKeyColIds);
       
       for (Iterator<Row> iterator = matcostDataSet.iterator(); iterator.hasNext(); )
       {
           Row row = (Row)iterator.next();
           //模拟成本类型更新委外成本时，跳过模拟卷算结果中已存在的物料
           if (isUpdateOutSourceBySimulated) {
           boolean isExist = matIdBitSet.contains(row.getString("keycol"));
           if (isExist) {
           continue;
           }
           }
           String materialid = row.getString("material");
           String matvers = row.getString("matvers");
           String auxproperty = row.getString("auxproperty");

               currkey = row.getString("keycol");
               // A record is opened when the keycol differs from the previous row or the previous
               // key is empty; the record being replaced is queued first, except on the very first
               // row. Rows must arrive grouped by keycol, since a keycol split across two runs
               // yields two records.
               if (("".equals(lastkey)) || (!(lastkey.equals(currkey))))
               {
                   //物料关键字发生变化时，将上一条物料成本加入保存列表
                   if ((!("".equals(lastkey))) && (!(lastkey.equals(currkey)))) {
                       materialCostinfolist.add(materialCostInfo);
                   }
                   materialCostInfo = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
                   
                   //更新数据来源
                   setMaterialCostInfoDataSource(isOutSource,materialCostInfo,costTypeAttr,row,isUpdateExecute);
                               
                   index = 1;
                   //获取物料成本的id
                   Long id = DBServiceHelper.genGlobalLongId();
                   materialCostInfo.set("id", id);
                   materialCostInfo.set("masterid", id);
                   materialCostInfo.set("material", Long.parseLong(materialid));
                   materialCostInfo.set("costtype", costTypeId);
                   //币别信息
                   materialCostInfo.set("currency", row.getLong("costtype.currency"));
                   if(useMatVersion){
                   	materialCostInfo.set("matversion", Long.parseLong(matvers));
                   }
                   materialCostInfo.set("auxpty", Long.parseLong(auxproperty));
                   //卷算结果中的维度信息
                   materialCostInfo.set("project", row.get("project"));
                   materialCostInfo.set("tracknumber", row.get("tracknumber"));
                   materialCostInfo.set("configuredcode", row.get("configuredcode"));
                   materialCostInfo.set("lot", row.get("lot"));
                   materialCostInfo.set("wbs", row.get("wbs"));
                   Long keycolId = 0L;
                   // Rows without a keycol get one generated from the record's dimensions;
                   // otherwise the row's keycol and keycol id are reused.
                   if(org.apache.commons.lang3.StringUtils.isEmpty(currkey)) {
                       //生成物料关键字
                       Keycol calcKey = CalcKeyHelper.getCalcKey(materialCostInfo, true);
                       keycolId = calcKey.getId();
                       materialCostInfo.set("keycol", calcKey.getKeycol());
                       materialCostInfo.set("keycolid", keycolId);
                   }else {
                       keycolId = row.getLong("keycolid");
                       materialCostInfo.set("keycol", currkey);
                       materialCostInfo.set("keycolid", keycolId);
                   }

                   // Records are written directly in status C and enabled, with the current user
                   // as both creator and auditor.
                   materialCostInfo.set("status", "C");
                   materialCostInfo.set("enable", "1");
                   materialCostInfo.set("creator", executorId);
                   materialCostInfo.set("auditor", executorId);
                   materialCostInfo.set("source", "1");
                   materialCostInfo.set("createtime", new Date());
                   materialCostInfo.set("audittime", new Date());
                   
                   Date effectDate = null;
                   
                   // A keycol already holding cost info under this cost type starts at its latest
                   // past expiry date, or at effectedDate when it has none; a new keycol starts at
                   // the default effect date. Expiry is always the default expiry date.
                   if(curCostTypeKeycolSet.contains(currkey)) {
                	   effectDate = existExpdates.get(keycolId) == null ? effectedDate : existExpdates.get(keycolId);
                   }else {
                       effectDate = TimeUtils.getDefaultEffectDate();
                   }
                   
                   materialCostInfo.set("effectdate", effectDate);
                   materialCostInfo.set("expdate", TimeUtils.getDeFaultExpDate());
                   if(isCalcCurLevel) {
                	   materialCostInfo.set("iscalccurlevel", 1);
                   }
                   
                   //若卷算了bom， 查询BOM设置
                   String bomRelatParams = bomSetRelatParam.get(currkey);
                   if(isOutSource == Boolean.FALSE && bomRelatParams != null && bomRelatParams.length() > 1) {
                	   String[] bomRelatParamInfos = bomRelatParams.split("@");
                	   materialCostInfo.set("consideryieldrate", bomRelatParamInfos[0]);
                	   materialCostInfo.set("considersubmaterialloss", bomRelatParamInfos[1]);
                	   materialCostInfo.set("considervalidperiod", bomRelatParamInfos[2]);
                	   materialCostInfo.set("bomtype", bomRelatParamInfos[3].equals("null") ? 0L : Long.parseLong(bomRelatParamInfos[3]));
                	   materialCostInfo.set("bom", bomRelatParamInfos[4].equals("null") ? 0L : Long.parseLong(bomRelatParamInfos[4]));
                   }
                   
                   //若卷算了工序，查询工序设置
                   String comRuteSetParaInfo = ruteSetRelatParam.get("0");
                   String ruteSetRelatParamInfo = (comRuteSetParaInfo != null && comRuteSetParaInfo.length() > 1) ? comRuteSetParaInfo : ruteSetRelatParam.get(currkey);
                   if(isOutSource == Boolean.FALSE && ruteSetRelatParamInfo != null && ruteSetRelatParamInfo.length() > 1) {
                	   String[] routerInfos = ruteSetRelatParamInfo.split("@");
                	   materialCostInfo.set("considerpreparetime", routerInfos[0]);
                	   materialCostInfo.set("processroute",routerInfos[1].equals("null") ? 0L : Long.parseLong(routerInfos[1]));
                   }

                   matCostInfo.put(costTypeId+"@"+currkey, id);
               }
               // Rows skipped before any record exists leave materialCostInfo null and add no
               // entry.
               if (materialCostInfo == null) {
                   continue;
               }
               DynamicObjectCollection matGroupColl = materialCostInfo.getDynamicObjectCollection("entryentity");
               DynamicObject advconap = matGroupColl.addNew();
               // Entry seq restarts at 1 for each record. Null amounts become zero at the price
               // precision and other amounts are rounded with mode 4 (HALF_UP); example: precision
               // 2 turns 12.345 into 12.35.
               advconap.set("seq", Integer.valueOf(index++));
               advconap.set("element", row.getLong("entryentity.element"));
               advconap.set("subelement", row.getLong("entryentity.subelement"));
               BigDecimal stdprice = row.getBigDecimal("stdprice");
               advconap.set("standardcost", stdprice != null ? stdprice.setScale(priceprecision, 4) : BigDecimal.ZERO.setScale(priceprecision));
               BigDecimal stepamt = row.getBigDecimal("stepamt");
               advconap.set("stepamt", stepamt != null ? stepamt.setScale(priceprecision, 4) :  BigDecimal.ZERO.setScale(priceprecision));
               lastkey = currkey;
       }
       // The last open record is queued here, because the loop queues a record only when the next
       // keycol starts; nothing is saved when no row produced a record.
       if (materialCostInfo != null){
           materialCostinfolist.add(materialCostInfo);
           MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_matcostinfo");
          
           SaveServiceHelper.save(mainEntityType, materialCostinfolist.toArray(new DynamicObject[0]));
       }
       logger.info("跟踪号卷算-物料成本信息处理，保存物料成本信息成功。条数：{}", materialCostinfolist.size());
       return matCostInfo;
   }
    
    /**
     * 获取模拟卷算结果中非叶子节点的物料关键字
     **/
   private static Set<String> getMatIdForSimulatedResult(Long costTypeId) {
	   // Returns keycols of non-leaf simulation results under the cost type, across all tasks and
	   // records; callers use it to leave those keycols out of purchase-price handling.
	   Set<String> matIdBitSet = new HashSet<>(2000);
       QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
       QFilter isLeaf = new QFilter("isleaf", "=", "0");
       DataSet rows = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.calc.helper.StdCalculateHelper.getMatIdForSimulatedResult", "cad_calcsimulationresult", "material,keycol",  new QFilter[]{costTypeFilter,isLeaf}, null);
       if(rows != null){
    	   for (Row row : rows) {
               matIdBitSet.add(row.getString("keycol"));
           }
       }
       return matIdBitSet;
   }
   
   /**
    * 设置物料成本信息的数据来源
    * @param isOutSource
    * @param materialCostInfo
    * @param costTypeAttr
    * @param row
    * @param isUpdateExecute
    */
   private static void setMaterialCostInfoDataSource(boolean isOutSource,DynamicObject materialCostInfo,
		   String costTypeAttr,Row row,boolean isUpdateExecute) {
	   // Outsource records are marked MANUAL_OUTSOURCE when called from an update execution and
	   // STDCOSTCALCULATE otherwise. Other records get STDCOSTCALCULATE for a type "1" cost type
	   // and COSTUPDATE for type "0", both only for non-leaf rows; leaf rows and other types leave
	   // the data source unset.
	   if(isOutSource) {
       	if(isUpdateExecute){
       		materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.MANUAL_OUTSOURCE.getValue());
       	}else{
       		materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.STDCOSTCALCULATE.getValue());
       	}	   
       }else {
       	Boolean isLeaf = row.getBoolean("isleaf");
       	if(!isLeaf  && "1".equals(costTypeAttr)){
       		materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.STDCOSTCALCULATE.getValue());
       	}
       	if(!isLeaf  && "0".equals(costTypeAttr)){
       		materialCostInfo.set("datasource", MatCostInfoDataSourceEnum.COSTUPDATE.getValue());
       	}
       }
   }
   
   private static Set<String> getMatCostInfoByCostType(Long costTypeId, Set<Long> calcKeyColIds) {
       // Returns the keycols among the given keycol ids that already have cost info under the cost
       // type; the costtype.type "0" condition makes the result empty for any other cost type.
       Set<String> matInfo = new HashSet<>(16);
       String algoKey = "kd.macc.cad.algox.calc.helper.getMatCostInfoByCostType";
       QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
       QFilter qfType= new QFilter("costtype.type", "=", "0");
       QFilter keyColIds = new QFilter("keycolid","in",calcKeyColIds);
       String selectFields = "material,matversion,auxpty,keycol";
       DataSet matCostInfo = QueryServiceHelper.queryDataSet(algoKey, "cad_matcostinfo", selectFields, new QFilter[]{qfCostType,qfType,keyColIds}, null);
       Iterator<Row> it = matCostInfo.iterator();
       while (it.hasNext()) {
           Row row = it.next();
           matInfo.add(row.getString("keycol"));

       }
       return matInfo;
   }

    /**
     * 将联副产品设置不正确的产品信息写入检查结果
     * @param srcEntity
     * @param checkTaskId
     * @param materialKcs
     * @param standCostCalcParam
     * @param appNum
     */
	public static void dealCheckResultInfo(String srcEntity,Long checkTaskId, Set<String> materialKcs,
			CalcStandCostCalcParam standCostCalcParam, String appNum) {
		
		// Records one detail line per BOM row of the given keycols into the by-product check
		// result of a check task, creating that result if none exists. Rows without a material are
		// skipped, as are rows whose auxiliary property text cannot be found. The message variant
		// depends on whether an auxiliary property, a configured code, both or neither is present.
		if(CadEmptyUtils.isEmpty(materialKcs)) {
			return;
		}
		List<CalcCheckDetailResultInfo> infos = new ArrayList<>(10);
		Set<String> upperMats = new HashSet<>(10);

		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(materialKcs);
		  
	    // Auxiliary property ids are gathered from a copy first, so the helper can fill the three
	    // lookup maps before the main pass reads bomMatDataSetByKeyCol itself.
	    Set<Long> auxptyIds = new HashSet<Long>(16);
        DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
		while(cpDataSet.hasNext()){
			 Row row = cpDataSet.next();
			 Long auxpty = row.getLong("auxproperty");
        	 if(!CadEmptyUtils.isEmpty(auxpty)){
        		 auxptyIds.add(auxpty);
        	 }
        }
        
        Map<Long,String> auxptyMap = new HashMap<Long,String>(16);
        Map<String,String> typeNameMap = new HashMap<String,String>(16);
        Map<Long,String> auxpValueMap = new HashMap<Long,String>(16);
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds,auxptyMap,typeNameMap,auxpValueMap);
		
		while(bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();
			String keycol = row.getString("keycol");
			Long material = row.getLong("material");
			Long auxpropId = row.getLong("auxproperty");
			Long configuredCode = row.getLong("configuredcode");
			
			if(CadEmptyUtils.isEmpty(material)) {
				continue;
			} 
			String error = "";
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			//处理提示信息
		    //支持辅助属性，配置码
			if(!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)){ 
				String auxValueStr = auxptyMap.get(auxpropId);
				// The auxiliary value is a JSON object of type key to value. Each pair renders as
				// type name, colon, value and semicolon, where an all-digit value found in
				// auxpValueMap is replaced by its text, and the final semicolon is cut off.
				// Example: t1 named Size with 12 mapped to L, and t2 named Color with red, render
				// Size:L;Color:red.
				JSONObject value = (JSONObject)JSON.parse(auxValueStr);
				if(value == null){
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				for(Map.Entry<String,Object> val : value.entrySet()){
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if(String.valueOf(val.getValue()).matches("[0-9]+")
							&& auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))){
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					}else{
						auxStr.append(val.getValue()).append(';');
					}	
				}
				
				error = String.format(ResManager.loadKDString("产品“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”对应BOM的联副产品设置不正确。",
						"NewStdCalculateHelper_10", "macc-cad-algox", new Object[0]),row.getString("matnumber"),row.getString("matname"),auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),row.getString("configuredcodenum"));
			}
			//仅支持辅助属性
			else if(!CadEmptyUtils.isEmpty(auxpropId)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject)JSON.parse(auxValueStr);
				if(value == null){
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				for(Map.Entry<String,Object> val : value.entrySet()){
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if(String.valueOf(val.getValue()).matches("[0-9]+")
							&& auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))){
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					}else{
						auxStr.append(val.getValue()).append(';');
					}	
				}
				
				error = String.format(ResManager.loadKDString("产品“编码：%1$s；名称：%2$s；辅助属性：%3$s”对应BOM的联副产品设置不正确。",
						"NewStdCalculateHelper_11", "macc-cad-algox", new Object[0]),row.getString("matnumber"),row.getString("matname"),auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
			}
			//仅支持配置码
			else if(!CadEmptyUtils.isEmpty(configuredCode)) {
				error = String.format(ResManager.loadKDString("产品“编码：%1$s；名称：%2$s；配置号：%3$s”对应BOM的联副产品设置不正确。",
						"NewStdCalculateHelper_12", "macc-cad-algox", new Object[0]),row.getString("matnumber"),row.getString("matname"),row.getString("configuredcodenum"));
			}
			else {
				error = String.format(ResManager.loadKDString("产品“编码：%1$s；名称：%2$s”对应BOM的联副产品设置不正确。",
						"NewStdCalculateHelper_13", "macc-cad-algox", new Object[0]),row.getString("matnumber"),row.getString("matname"));
			}
			
			detailinfo.setCheckDetailResult(error);
			infos.add(detailinfo);
			upperMats.add(keycol);
		}
		
		// In a current-level run, upperMats is passed to the BOM helper both as a copied input set
		// and as itself, with the BOM rule filter and the run's BOM ids; whatever it holds after
		// the call is removed from the products that passed the check.
		if(standCostCalcParam.isCalcCurLevel() && !CadEmptyUtils.isEmpty(upperMats)) {
			QFilter bomRuleFilter = BomRuleSettingStdCalcHelper.getBomRuleFilter(standCostCalcParam.getBomRuleSetting(), srcEntity);
			BomRuleSettingStdCalcHelper.getMostHightLevelMaterialBySpeciMatNew(srcEntity, new HashSet<>(upperMats), 
					 upperMats, standCostCalcParam.getBomIdSet(), standCostCalcParam.getCalcDate(), 0, bomRuleFilter);
			 standCostCalcParam.getCheckSuccessProducts().removeAll(upperMats);
		}

		//添加单据信息
		QFilter checkItmeFilter = new QFilter("checkitem","in",new Long[] {CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME,CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME});
		QFilter taskFilter = new QFilter("calctaskrecord","=",checkTaskId);
		DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", "checkitem,calctaskrecord,checkresult,checkresultdesc,entryentity.seq,entryentity.errordesc,entryentity.suggest",
		                new QFilter[]{checkItmeFilter,taskFilter});
		
		if(checkResult == null) {
			checkResult = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
		}
		
		checkResult.set("checkitem", "sca".equals(appNum) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME);
		checkResult.set("calctaskrecord", checkTaskId);
		 //检查结果明细
        DynamicObjectCollection checkRsDetails = checkResult.getDynamicObjectCollection("entryentity");
        int index = 0;
		for (CalcCheckDetailResultInfo info : infos) {
            DynamicObject detailInfo = checkRsDetails.addNew();
            detailInfo.set("seq",  ++index);
            detailInfo.set("errordesc", info.getCheckDetailResult());
            detailInfo.set("suggest", ResManager.loadKDString("请检查主联副产品对应的“BOM”是否正确。","NewStdCalculateHelper_14", "macc-cad-algox", new Object[0]));
        }
		checkResult.set("checkresultdesc", ResManager.loadKDString("查看详情", "NewStdCalculateHelper_6", "macc-cad-algox", new Object[0]));
		checkResult.set("checkresult", getStdCalcCheckLevel("sca".equals(appNum) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME));
		 //保存检查结果
        SaveServiceHelper.save(new DynamicObject[] { checkResult });
    }
    
    
    private static String getStdCalcCheckLevel(Long id) {
		// Reads the level configured for a check item on the check task of the cad_stdcalcnew
		// calculation type; with no such task an empty string is returned, which never equals "2",
		// so deductCoByProductCost then deletes nothing.
		QFilter filter = new QFilter("caltype", "=", "cad_stdcalcnew");
		filter.and(new QFilter("entryentity.checkitem","=",id));
		DynamicObject checkTask = QueryServiceHelper.queryOne("cad_checktask", "entryentity.level level", new QFilter[] {filter});
		if(checkTask == null) {
			return "";
		}
		return checkTask.getString("level");
	}

    /**
	 * 获取BOM设置的值
	 * @param costTypeId
	 * @return
	 */
	public static Map<String,String> getBomSetRelatPara(Long costTypeId){
		// Builds, per keycol, yield-rate@submaterial-loss@valid-period@BOM-type@BOM strings from
		// enabled settings in status C of the cost type, keeping the first setting per keycol; a
		// null or zero cost type gives an empty map. If getString yields null, the builder writes
		// the text null, which saveMatCostInfo maps to 0.
		Map<String,String> relatedParams = new HashMap<String,String>(10);
		if(costTypeId == null || costTypeId == 0L) {
			return relatedParams;
		}
		QFilter filter = new QFilter("costtype", "=" ,costTypeId);
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting", "keycol,material,bomversion,auxprop,consideryieldrate,considersubmaterialloss,considervalidperiod,bomtype,bom",
				new QFilter[] {filter});
		if(!CadEmptyUtils.isEmpty(bomSettings)) {
			for(DynamicObject bomSetting : bomSettings) {
				String matkey = bomSetting.getString("keycol");
				if(!relatedParams.containsKey(matkey)){
					StringBuilder matVal = new StringBuilder();
					matVal.append(bomSetting.getString("consideryieldrate")).append("@");
					matVal.append(bomSetting.getString("considersubmaterialloss")).append("@");
					matVal.append(bomSetting.getString("considervalidperiod")).append("@");
					matVal.append(bomSetting.getString("bomtype")).append("@");
					matVal.append(bomSetting.getString("bom"));
					
					relatedParams.put(matkey, matVal.toString());
				}	
			}
		}
		return relatedParams;
	}
	
	/**
	 * 获取工艺设置的值
	 * @param costTypeId
	 * @return
	 */
	public static Map<String,String> getRuteSetRelatPara(Long costTypeId){
		// Builds prepare-time@route strings from enabled route settings in status C. A setting
		// with routertype C is stored under key "0", later ones replacing earlier ones, and
		// saveMatCostInfo applies it to every keycol; other settings are stored under their
		// material entry keycol unless the map already has a key equal to the material master id.
		Map<String,String> relatedParams = new HashMap<String,String>(10);
		if(costTypeId == null || costTypeId == 0L) {
			return relatedParams;
		}
		QFilter filter = new QFilter("costtype", "=" ,costTypeId);
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		DynamicObjectCollection ruteSettings = QueryServiceHelper.query("cad_routersetting", "materialentry.material.masterid matid,materialentry.auxpty auxpty,materialentry.keycol keycol,considerpreparetime,routertype,router",
				new QFilter[] {filter});
		if(!CadEmptyUtils.isEmpty(ruteSettings)) {
			for(DynamicObject ruteSetting : ruteSettings) {
				if("C".equals(ruteSetting.getString("routertype"))){
					relatedParams.put("0",ruteSetting.getString("considerpreparetime")+"@"+ruteSetting.getString("router"));
					continue;
				}
				if(!relatedParams.containsKey(ruteSetting.getString("matid"))) {
					relatedParams.put(ruteSetting.getString("keycol"),ruteSetting.getString("considerpreparetime")+"@"+ruteSetting.getString("router"));
				}	
			}
		}
		return relatedParams;
	}
	
	
	/**
	 * 卷算后处理联副产品检查结果
	 * @param standCostCalcParam
	 * @param byProductCostUvaliSet
	 */
	public static String dealCheckResultForAfterCalc(CalcStandCostCalcParam standCostCalcParam,Set<String> byProductCostUvaliSet) {
		// Writes check details for the flagged keycols, then, when the by-product checker is on,
		// asks for a failing check item. If one fails, this task's simulation results, track
		// results and purchase-price results, plus the named record of a saved run, are deleted,
		// so no cost info is built from them; a current-level run spares the products that passed.
		// Returns the failing item, or null when the checker is off.
		String noPassCheckItem = null;
		
		//处理联副产品卷算结果导致标准成本为负，联副产品不合理的
		if(standCostCalcParam.isExecutByProductsStdCostChecker() && !CadEmptyUtils.isEmpty(byProductCostUvaliSet)) {
			DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
			// Check details are read from cad_costbom unless the BOM rule setting names another
			// source BOM entity.
			String srcEntity = "cad_costbom";
			if(bomRuleSettingObj != null) {
				srcEntity = bomRuleSettingObj.getString("srcbom");
			} 
			dealCheckResultInfo(srcEntity, standCostCalcParam.getCheckTaskId(), byProductCostUvaliSet,standCostCalcParam, standCostCalcParam.getAppNum());
		}
		
		//获取未通过的校验项
        if(standCostCalcParam.isExecutByProductsStdCostChecker()) {
        	noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
        	if(CadEmptyUtils.isEmpty(noPassCheckItem)) {
        		return noPassCheckItem;
        	}
        	
        	//有不通过，则不需要写入物料成本表
        	//删除当前卷算任务的中间结果、
        	QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        	if(standCostCalcParam.isCalcCurLevel()) {
        		filter.and(new QFilter("keycol", "not in", standCostCalcParam.getCheckSuccessProducts()));
        	}
        	QFilter taskFilter = new QFilter("task", "=", standCostCalcParam.getTaskId());
			DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] { filter,taskFilter });
	        DeleteServiceHelper.delete("cad_trackstdcalcresult", new QFilter[] { filter ,taskFilter});
	        if(standCostCalcParam.isSaveRecord()) {
	        	QFilter recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
	        	DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] { filter,recordFilter });
	        }
	        DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[] { filter ,taskFilter});
        }
		
		return noPassCheckItem;
	}
	
	/**
	 * 更新卷算记录表信息，耗时、失败数、成功数
	 * @param taskId
	 * @param checkTaskId
	 * @param successCount
	 * @param failMatCount
	 * @param failCheckCount
	 */
	public static void updateRecord(Long taskId, Long checkTaskId,Long successCount,Long failMatCount, int[] failCheckCount) {
			// Updates the run's task record and its check task record together. The task record
			// gets the seconds elapsed since its start, at least 1, and the counts as JSON; the
			// check record gets failCheckCount[2] milliseconds rounded up to seconds. Both get
			// status 2 when checks failed, 4 when only remaining checks exist, else 3;
			// failCheckCount needs at least three elements.
			try (TXHandle tx = TX.notSupported()) {
				QFilter filter = new QFilter("id", "in", Arrays.asList(taskId,checkTaskId));
				DynamicObject[] records = BusinessDataServiceHelper.load("cad_calctaskrecord", "id,starttime,time,status,nextpagepara", new QFilter[] {filter});
				if(CadEmptyUtils.isEmpty(records)){
					return;
				}
				net.sf.json.JSONObject jsonObject = new net.sf.json.JSONObject();
				jsonObject.put("successCount",successCount);
				jsonObject.put("failMatCount",failMatCount);
				jsonObject.put("failCheckCount",failCheckCount[0]);
				jsonObject.put("remaindCheckCount",failCheckCount[1]);
				
				for (DynamicObject record : records) {
					long time = TimeUtils.getSecond(record.getDate("starttime"), new Date());
					if(taskId.equals(record.getLong("id"))) {
						record.set("time", time == 0 ? 1 : time);
						record.set("nextpagepara", jsonObject.toString());
					}else {
						// Example: 2500 ms gives 2 seconds with 500 left over, so 3; 3000 ms gives
						// exactly 3; 0 ms gives 1.
						int custime = failCheckCount[2];
						long sec = custime/1000;
						long submsec = custime % 1000;
						if(sec == 0 || submsec != 0) {
							sec += 1;
						}
						record.set("time", sec);
					}
					
					if(failCheckCount[0] > 0) {
						record.set("status", "2");
					}else if(failCheckCount[1] > 0){
						record.set("status", "4");
					}else {
						record.set("status", "3");
					}
				}
				SaveServiceHelper.update(records);
			} 
	}
	
	 /**
	  * Returns, per keycol id, the latest effect date of cost info under the cost type, querying
	  * in chunks of 10000 ids. The ids come from Long values, so the inlined IN list holds only
	  * digits, while the cost type is bound as a parameter; keycol ids with no rows are absent
	  * from the map.
	  */
	 public static Map<Long,Date> getMatCostMaxEffectDate(Long tarCostTypeId,Set<Long> keyColIds) {
		 Map<Long,Date> result = new HashMap<Long,Date>(16);
		 if(CadEmptyUtils.isEmpty(keyColIds)) {
			 return result;
		 }
		 
		 Set<String> colIds = new HashSet<String>(keyColIds.size());
		 
         for(Long keyColId : keyColIds) {
             colIds.add(String.valueOf(keyColId));
         }

         for(List<String> colIdList : Lists.partition(new ArrayList<>(colIds), 10000)) {
			 String sql = "SELECT FKEYCOLID,MAX(FEFFECTDATE) FEFFECTDATE FROM T_BD_MATCOSTINFO WHERE FCOSTTYPEID = ? AND FKEYCOLID IN (" 
					 		+ String.join(",",colIdList) + ") GROUP BY FKEYCOLID;";
			 Object[] params = { new SqlParameter(":FCOSTTYPEID", -5, tarCostTypeId) };
			 String algoKey = "NewStdCalculateHelper.getMatCostMaxEffectDate.T_BD_MATCOSTINFO";

			 DBRoute route = DBRoute.of("cal");
			 DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
			 if (datas != null && !datas.isEmpty()) {
				 Iterator<Row> it = datas.iterator();
			     while (it.hasNext()) {
			    	Row row = it.next();
			    	result.put(row.getLong("FKEYCOLID"),row.getDate("FEFFECTDATE"));
			     }
			     DataSetUtils.colse(datas);
			 }
         	}
		 return result;
	 }
	
	/**
     * 获得当前卷算时，物料关键字下的失效日期最新的卷算结果
     * 用于当前已失效，卷算又立即生效
     *
     * @param entityName
     * @param tarCostTypeId
     * @param keyColIds
     * @return
     */
    public static Map<Long,Date> getExistMaxExpdate(String entityName,Long tarCostTypeId,Set<Long> keyColIds) {
        // Returns, per keycol id, the latest expiry date lying before the fixed cutoff in the SQL,
        // in chunks of 10000 ids; rows at or past the cutoff are ignored. Only the listed entity
        // names map to a table, so any other name, an empty name or no ids give an empty map.
        Map<Long,Date> result = new HashMap<Long,Date>(16);
        if(CadEmptyUtils.isEmpty(entityName) || CadEmptyUtils.isEmpty(keyColIds)) {
        	return result;
        }
        String tableName = null;
        switch (entityName) {
	        case "cad_matcostinfo":
	            tableName = "T_BD_MATCOSTINFO";
	            break;
	
	        case "cad_calceffectiveresult":
	            tableName = "T_CAD_CALCEFFECTIVERESULT";
	            break;
	
	        case "cad_trackstdcalcresult":
	            tableName = "T_CAD_TRACKCALCRESUT";
	            break;
	
	        case "cad_bomsetting":
	            tableName = "T_CAD_BOMSETTING";
	            break;
	
	        case "cad_calcpurprices":
	            tableName = "T_CAD_PURPRICES";
	            break;
	
	        case "cad_outsourceprice":
	            tableName = "T_CAD_OUTSOURCEPRICE";
	            break;
        
	        default:
	            break;

        }

        if(CadEmptyUtils.isEmpty(tableName)) {
        	return result;
        }
        
        String algoKey = "NewStdCalculateHelper.getExistMaxExpdate." + tableName;

        DBRoute route = DBRoute.of("cal");
        
        Set<String> colIds = new HashSet<String>(keyColIds.size());
        
        for(Long keyColId : keyColIds) {
            colIds.add(String.valueOf(keyColId));
        }

        for(List<String> colIdList : Lists.partition(new ArrayList<>(colIds), 10000)) {
	        String sql = "SELECT FKEYCOLID,MAX(FEXPDATE) FEXPDATE  FROM " + tableName
	                + " WHERE FCOSTTYPEID = ? AND FKEYCOLID IN (" + String.join(",",colIdList) + ") AND FEXPDATE<'2999-12-31 23:59:59'  GROUP BY FKEYCOLID;";
	
	        Object[] params = { new SqlParameter(":FCOSTTYPEID", -5, tarCostTypeId) };
	
	        DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
	        if (datas != null && !datas.isEmpty()) {
	        	Iterator<Row> it = datas.iterator();
	        	while (it.hasNext()) {
	        		Row row = it.next();
	                result.put(row.getLong("FKEYCOLID"),row.getDate("FEXPDATE"));
	        	}
	        	DataSetUtils.colse(datas);
	        }
        }

        return result;
    }
    
    /**
     * 按资源相关维度获取成本类型下的最大失效日期
     *
     * @param entityName
     * @param tarCostTypeId
     * @return
     */
    public static Map<String,Date> getExistMaxExpdateByResource(String entityName,Long tarCostTypeId) {
        // Returns the latest expiry date under the cost type, grouped by material, auxiliary
        // property and resource for cad_resourceout or by work center and resource for
        // cad_resourcerate; keys are built by getKey from the same column list. Any other entity
        // name gives an empty map.
        Map<String,Date> result = new HashMap<String,Date>(16);
        if(CadEmptyUtils.isEmpty(entityName)) {
        	return result;
        }
        
        if(!"cad_resourcerate".equals(entityName)  && !"cad_resourceout".equals(entityName)) {
        	return result;
        }
        
        String tableName = null;
        
        String sql = "";
        String fields = "";
        switch (entityName) {
        case "cad_resourceout":
            tableName = "T_CAD_RESOURCEOUT";
            fields = "fmaterialid,fauxptyid,fresourceid";
            sql = "SELECT "+ fields +",MAX(fexpdate) FEXPDATE FROM "+ tableName + " WHERE FCOSTTYPEID = ? GROUP BY " + fields;
            break;

        case "cad_resourcerate":
            tableName = "T_CAD_RESOURCERATE";
            fields = "fworkcenterid,fresourceid";
            sql = "SELECT "+ fields +",MAX(fexpdate) FEXPDATE FROM "+ tableName + " WHERE FCOSTTYPEID = ? GROUP BY " + fields;
            break;
        default:
            break;

        }
        if(CadEmptyUtils.isEmpty(tableName)) {
        	return result;
        }
        
        String algoKey = "NewStdCalculateHelper.getExistMaxExpdateByResource." + tableName;
        DBRoute route = DBRoute.of("cal");
        Object[] params = { new SqlParameter(":FCOSTTYPEID", -5, tarCostTypeId) };

        DataSet datas = DB.queryDataSet(algoKey, route, sql, params);
        if (datas != null && !datas.isEmpty()) {
        	Iterator<Row> it = datas.iterator();
        	while (it.hasNext()) {
        		Row row = it.next();
                result.put(getKey(fields.split(","), row),row.getDate("FEXPDATE"));
        	}
        	DataSetUtils.colse(datas);
        }
        return result;
    }
    
    private static String getKey(String[] fields,Row row) {
    	// Joins the row's values in field order, each followed by '#', writing 0 for a null value.
    	// Example: material 101, auxiliary property null and resource 7 give 101#0#7#.
    	StringBuilder sg = new StringBuilder();
    	for(String field : fields) {
    		sg.append((row.get(field) != null) ? row.getString(field) : "0");
    		sg.append("#");
    	}
    	return sg.toString();
    }
}
