/*
 * Supplies steps of a batch standard cost rollup, each reading its switches from
 * StandCostCalcParam. getBOMIds maps material keycols to the BOM to calculate, from BOM rule
 * settings or from cad_bomsetting; getUpLevelMatIds then climbs cost BOMs from those materials to
 * the topmost parents. With BOM rules on, getBOMIds records the source BOM entity on the param and
 * getUpLevelMatIds reads it back, so getBOMIds must run first. clearCalcResult deletes earlier
 * results, and batchCheckData stores a check result on the param.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.function.BOMExpand;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.DynamicObjectHelper;

public class StdCostBatchCalcHelper {
	
	private static final Log logger = LogFactory.getLog(StdCostBatchCalcHelper.class);
	
	//获取核算BOMID
	public static Map<String, Long> getBOMIds(StandCostCalcParam standCostCalcParam) {
		
		// Track, default-config and route-based runs get this empty map, never null.
		Map<String, Long> matBomIdMap = new HashMap<String, Long>(16);
		
		if(standCostCalcParam.isTrackCalc() 
				|| standCostCalcParam.isDefaultConfigCalc()
				|| standCostCalcParam.isStdCalcByRoute()) {
			return matBomIdMap;
		}
	
		//启用BOM规则打开，根据BOM规则设置获取核算的BOMID
		if (standCostCalcParam.isStartBomRuleCalc()) {
			DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
			logger.info("卷算-BOM展开：获取BOM规则设置id：{}", bomRuleSettingObj == null ? 0L : bomRuleSettingObj.getLong("id"));
			// A missing rule setting is logged with id 0 and yields an empty map.
			if (bomRuleSettingObj == null) {
				return matBomIdMap;
			}
			//记录BOM来源实体
			String srcBomEntity = bomRuleSettingObj.getString("srcbom");
			// Stored on the param for getUpLevelMatIds, which passes it to the BOM expansion and
			// rule filter.
			standCostCalcParam.setSrcBomEntity(srcBomEntity);
			
			Set<Long> productOrgs = standCostCalcParam.getProductOrgs();
			logger.info("卷算-BOM展开：根据核算成本类型对应的核算组织找到的其委托的生产组织：{}",productOrgs);
			
			String bomPrio = bomRuleSettingObj.getString("bomprioritisation");
			// Calling equals on the literal tolerates a null code; null or any value other than 1,
			// 2 or 3 falls through to the material-BOM-only branch.
			if ("1".equals(bomPrio)) {
				//先取生产版本BOM
				Map<String, Long> matProduceVersionBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(
						bomRuleSettingObj, productOrgs,standCostCalcParam.getCalcDate(), null);
				//获取物料对应的BOM
				matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, bomRuleSettingObj, 
						productOrgs, matProduceVersionBomIdMap);
			} else if ("2".equals(bomPrio)) {
				//先取物料对应的BOM，再取生产版本BOM
				Map<String, Long> proMatBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity,
						bomRuleSettingObj, productOrgs, null);
				// The order is reversed from option 1: material BOMs are found first and handed in
				// as the last argument of the production-version lookup.
				matBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(bomRuleSettingObj,
						productOrgs, standCostCalcParam.getCalcDate(), proMatBomIdMap);
			} else if ("3".equals(bomPrio)) {
				//只取生产版本BOM
				matBomIdMap = BomRuleSettingStdCalcHelper.getMatProduceVerBomIdMap(bomRuleSettingObj, 
						productOrgs, standCostCalcParam.getCalcDate(), null);
			} else {
				//只取物料对应的BOM
				matBomIdMap = BomRuleSettingStdCalcHelper.getMatBomIdMap(srcBomEntity, bomRuleSettingObj,
						productOrgs, null);
			}

		} else {
			// Without BOM rules, settings of this cost type that are status C, enabled and not
			// matcalcprop B supply keycol to bom; empty boms are skipped and a later row with the
			// same keycol replaces an earlier one.
			QFilter filter = new QFilter("costtype.id", "=", standCostCalcParam.getCostTypeId());
			filter.and("status", "=", "C");
			filter.and("enable", "=", "1");
			QFilter calcFilter = new QFilter("matcalcprop", "!=", "B");
			DataSet bomSettings = QueryServiceHelper.queryDataSet("getBomIdByBomsetting", "cad_bomsetting", 
	                "keycol,bom", new QFilter[]{filter,calcFilter}, null);	
			while(bomSettings.hasNext()){
				Row row = bomSettings.next();
				Long bom = row.getLong("bom");
				if (CadEmptyUtils.isEmpty(bom)) {
					continue;
				}
				matBomIdMap.put(row.getString("keycol"), bom);
			}
		}
		
		return matBomIdMap;
	}
	
	//获取物料BOM的id
		public static Map<Long, Long> getBomIdByBomsetting(Long costTypeId, Set<String> keycols) {
			// Same filters as the fallback in getBOMIds but limited to the given keycols, and
			// keyed by setting id instead of keycol.
			QFilter filter = new QFilter("costtype", "=", costTypeId);
			filter.and("keycol", "in", keycols);
			filter.and("status", "=", "C");
			filter.and("enable", "=", "1");
			QFilter calcFilter = new QFilter("matcalcprop", "!=", "B");
			DataSet bomSettings = QueryServiceHelper.queryDataSet("getBomIdByBomsetting", "cad_bomsetting", 
	                "id,bom", new QFilter[]{filter,calcFilter}, null);	
			Map<Long, Long> bomSettingIdMap = new HashMap<Long, Long>(16);
			while(bomSettings.hasNext()){
				Row row = bomSettings.next();
				Long bom = row.getLong("bom");
				if (CadEmptyUtils.isEmpty(bom)) {
					continue;
				}
				bomSettingIdMap.put(row.getLong("id"), bom);
			}
			return bomSettingIdMap;
		}
	
	//获取工艺路线
	public static Set<Long> getProcessRoutes(StandCostCalcParam standCostCalcParam, Set<String> keycols) {
		Set<Long> processRouteIds = new HashSet<>(10);
		
		QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
		filter.and("status", "=", "C");
		filter.and("enable", "=", "1");
		// The or makes any route with routertype B or C match whatever its materials, alongside
		// routes listing one of the given keycols.
		QFilter matFilter = new QFilter("materialentry.keycol", "in", keycols);
		matFilter.or(new QFilter("routertype", "in", new String[] {"B", "C"}));
		DynamicObjectCollection processRoutes = QueryServiceHelper.query("cad_routersetting", "router",
				new QFilter[] { filter, matFilter }, null);

		processRouteIds = DynamicObjectHelper.getIdSet(processRoutes, "router");
		return processRouteIds;
	}
	
	//获取核算BOM上层物料ID
	public static Set<String> getUpLevelMatIds(BOMExpand bomExpand, StandCostCalcParam standCostCalcParam, 
			Map<String, Long> matBomIdMap) {
		Set<String> upLevelMatIds = new HashSet<>();
		//启用BOM规则打开，根据BOM规则设置获取核算的BOMID
		if (standCostCalcParam.isStartBomRuleCalc()) {
			// The starting set is the keycols of materials on the chosen BOMs, read from the
			// source BOM entity recorded by getBOMIds.
			Set<String> bomMaterialKcs = bomExpand.getBomMaterialKcs(standCostCalcParam.getSrcBomEntity(),
					new HashSet<>(matBomIdMap.values()));
			upLevelMatIds = new HashSet<>(bomMaterialKcs);
			//BOM规则过滤条件
			QFilter bomRuleFilter = BomRuleSettingStdCalcHelper.getBomRuleFilter(standCostCalcParam.getBomRuleSetting(),
					standCostCalcParam.getSrcBomEntity());
			BomRuleSettingStdCalcHelper.getMostHightLevelMaterialBySpeciMatNew(standCostCalcParam.getSrcBomEntity(),
					bomMaterialKcs, upLevelMatIds, new HashSet<>(matBomIdMap.values()), standCostCalcParam.getCalcDate(), 
					0, bomRuleFilter);
		} else {
			upLevelMatIds = new HashSet<>(matBomIdMap.keySet());
			// A copy is passed as the frontier because the recursive method clears and refills it
			// while upLevelMatIds collects the result.
			getMostHightLevelMaterialBySpeciMat(upLevelMatIds, new HashSet<>(upLevelMatIds), new ArrayList<Long>(matBomIdMap.values()), standCostCalcParam.getCalcDate(), 0);
					
		}
		
		logger.info("batchCalcForAll:upLevelMatIds.size：{}", upLevelMatIds.size());
		return upLevelMatIds;
	}
	
	
	/**
	 * 获取下级物料的最顶层物料Keycols(包含本物料）
	 */
	private static void getMostHightLevelMaterialBySpeciMat(Set<String> upLevelMatKeycols, Set<String> specifyMaterialKeycols,
			List<Long> allBomIds, Date calcDate, int count) {
		// Each level finds cost BOMs among allBomIds that are valid at calcDate and list a
		// frontier keycol as an entry, removes those children from the result and adds their
		// parents, which become the next frontier. Example: A's BOM lists B and B's lists C, start
		// {A,B,C}: level one gives {A,B}, level two {A}, level three finds no parent of A and the
		// empty frontier ends it. Keycols never found as an entry stay; count stops the climb
		// after 22 queries.
		if (CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
			return;
		}
		QFilter idFilter = new QFilter("id", "in", allBomIds);
		QFilter kcFilter = new QFilter("entry.entrykeycol", "in", specifyMaterialKeycols);
		QFilter timeFilter = new QFilter("entry.entryvaliddate", "<=", calcDate);
		timeFilter.and(new QFilter("entry.entryinvaliddate", ">=", calcDate));
		DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom",
				"id,keycol,entry.entrykeycol entrykeycol", new QFilter[] { idFilter, kcFilter, timeFilter });
		// Cleared only after the query ran, since kcFilter was built from this same set.
		specifyMaterialKeycols.clear();
		boms.forEach(bom -> {
			upLevelMatKeycols.remove(bom.getString("entrykeycol"));
			specifyMaterialKeycols.add(bom.getString("keycol"));
		});
		upLevelMatKeycols.addAll(specifyMaterialKeycols);
		if (count > 20) {
			return;
		} else {
			count++;
			getMostHightLevelMaterialBySpeciMat(upLevelMatKeycols, specifyMaterialKeycols, allBomIds, calcDate, count);
		}
	}
		

	//清除之前的算法结果
	public static void clearCalcResult(StandCostCalcParam standCostCalcParam) {
		// With a record, old results are matched by record name; otherwise only results with no
		// record (null or id 0 or less) are removed.
		QFilter costtypeFilter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
		QFilter srcFilter = new QFilter("datasource", "=", "stdcostcalculate");
		QFilter recordFilter = null;
		if(standCostCalcParam.isSaveRecord()) {
			recordFilter = new QFilter("calcrecord.name", "=", standCostCalcParam.getRecordName());
		}else {
			recordFilter = new QFilter("calcrecord", "is null", null);
			recordFilter.or(new QFilter("calcrecord","<=",0L));
		}
		
		// Only scopetype 0 deletes anything; other scopes keep all earlier results.
		if (standCostCalcParam.getScopetype() == 0) {
			DeleteServiceHelper.delete("cad_calcsimulationresult", new QFilter[] {costtypeFilter, recordFilter});
			if(standCostCalcParam.isSaveRecord()) {
				// The record bill filters on its own name field, so the filter is rebuilt before
				// deleting the record itself.
				recordFilter = new QFilter("name", "=", standCostCalcParam.getRecordName());
				DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] {costtypeFilter, recordFilter});
			}else {
				// Without a saved record, material cost info created by this calculation
				// (datasource stdcostcalculate) is removed too.
				DeleteServiceHelper.delete("cad_matcostinfo", new QFilter[] {costtypeFilter, srcFilter});
			}
		}
		
	}
	
	//数据检查
	public static void batchCheckData(StandCostCalcParam standCostCalcParam, BOMExpand bomExpand, Map<String, Long> matBomIdMap,
			List<String> calcMaterials, Set<Long> productOrgs, Set<Long> materialIds) {
		StandCostCalculateService service = new StandCostCalculateService();
		CheckResult checkResult = service.batchCheckDataInner(standCostCalcParam, bomExpand, matBomIdMap, calcMaterials, productOrgs,
				materialIds);
		// The check result is kept on the param rather than returned.
		standCostCalcParam.setCheckResult(checkResult);
	}
}
