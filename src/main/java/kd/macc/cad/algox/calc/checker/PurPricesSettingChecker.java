/*
 * Checks that every purchased material in a standard-cost calculation has a purchase price or
 * material cost record, and reports each one that has neither. doCheck collects purchase keycols
 * from the configured BOM lines and maps each to its actual price dimension. It then looks the
 * keycols up first in the purchase price objects and then in the material cost info. Any keycol
 * still unmatched is expanded into material rows, and each row becomes a readable error detail.
 * When any detail is added, the single-check context is marked failed with a "view details"
 * result.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CalcPriceHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

public class PurPricesSettingChecker extends AbstractSingleCalcCheckAction {
	private static Log logger = LogFactory.getLog(PurPricesSettingChecker.class);
	@Override
	public void doCheck() {
		CalcCheckContext context = getContext();
		// Without the calculation parameter the check returns at once and adds no detail or
		// result.
		if(context.getParams().get("standCostCalcParam") == null) {
			return;
		}
		
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam)getContext().getParams().get("standCostCalcParam");
		Set<String> purKeycols = new HashSet<String>(10);// 获取采购物料
		// Maps each BOM keycol to the ids of the parent lines it appears under; this and
		// idConfigBomMap let the top-level product be traced later.
		Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<String, Set<Long>>(16);// 物料子项
	    Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<Long, ConfigBomInfo>(16);//物料父项
	    for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
	        // Only lines flagged for purchase price are checked, except customer-supplied
	        // materials, which are skipped.
	        if (configBomInfo.isPurPrice()) {
	        	// 甲供料子项不需要校验采购价格
				if(standCostCalcParam.getCustomSuppliedMaterials().contains(configBomInfo.getKeycol()))
					continue;
	        	purKeycols.add(configBomInfo.getKeycol());
	        }
	        // 物料子项
			Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p->new HashSet<>());
			// A pid of 0 marks a top-level line; the keycol still gets an entry, so its parent set
			// may stay empty.
			if(configBomInfo.getPid() != 0l) {
				pids.add(configBomInfo.getPid());
			}
			// 物料父项
			if(configBomInfo.getPid() == 0l) {
				// Top-level lines are indexed by id so the upward trace can stop at them.
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
	    }
	    // Extra purchase materials from the parameter are added after the loop, so the
	    // customer-supplied exclusion is not applied to them.
	    purKeycols.addAll(standCostCalcParam.getCalcPurMaterials());
	    
		logger.info("standCostCalcParam.getPruPriceObjIds():{}", standCostCalcParam.getPruPriceObjIds());
		DataSet bomMatDataSetByKeyCol = null;
		//计算维度转换成实际维度
		Map<String, String> actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(),new ArrayList<>(purKeycols));
		logger.info("considerCalcDimen1 actualKeycolMap:{},{},{}",actualKeycolMap,actualKeycolMap.keySet(),actualKeycolMap.values());
		// Only the actual keycols produced by the dimension mapping are queried, so a keycol with
		// no mapping can never count as priced here.
		Set<String> purPriceKeycols = getPurPriceSetting(standCostCalcParam.getPruPriceObjIds(),new HashSet<>(actualKeycolMap.values()));//已经设置的keycol
		logger.info("considerCalcDimen1 purPriceKeycols:{}", purPriceKeycols);
		Set<String> nofoundKeycols = Sets.newHashSetWithExpectedSize(16);  // 采购价格维度未维护
		Set<String> noPriceDimKeycols = Sets.newHashSetWithExpectedSize(16); // 未设置采购计价维度
		// For example, A maps to A' with a price record and is skipped, B maps to B' with no
		// record and adds B', and C has no mapping and adds C itself.
		for(String purKeycol : purKeycols){
			String actualKey = actualKeycolMap.get(purKeycol);
			if(purPriceKeycols.contains(actualKey)) {
				continue;
			}
			if(actualKey == null) {
				noPriceDimKeycols.add(purKeycol);
			} else {
				nofoundKeycols.add(actualKey);
			}
		}
		
		if( CadEmptyUtils.isEmpty(nofoundKeycols) && CadEmptyUtils.isEmpty(noPriceDimKeycols)){
			return;
		}
		// Only keycols that have a dimension but no price are looked up again in material cost
		// info; any found there are no longer reported.
		Set<String> purMatCostInfoKeyCols = getPurPriceSettingKeyCols(standCostCalcParam.getPurMatCostInfoMap(),nofoundKeycols);
		nofoundKeycols.removeAll(purMatCostInfoKeyCols);
		// Unmapped keycols are merged in after the removal, so the cost-info lookup never excludes
		// them; the set now mixes actual and raw keycols.
		nofoundKeycols.addAll(noPriceDimKeycols);
		if(nofoundKeycols.isEmpty()){
			return;
		}
		bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
		Set<Long> auxptyIds = new HashSet<Long>(16);
		// A copy is read first to gather auxiliary property ids, leaving the original data set
		// unread for the message loop below.
		DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
		while (cpDataSet.hasNext()) {
			Row row = cpDataSet.next();
			Long auxpty = row.getLong("auxproperty");
			if (!CadEmptyUtils.isEmpty(auxpty)) {
				auxptyIds.add(auxpty);
			}
		}
		Map<Long, String> auxptyMap = new HashMap<Long, String>(16);
		Map<String, String> typeNameMap = new HashMap<String, String>(16);
		Map<Long, String> auxpValueMap = new HashMap<Long, String>(16);
		// Fills the three maps in place: the auxiliary value JSON per id, type names, and value
		// names.
		BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
		while (bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();
			String keycol = row.getString("keycol");
			Long material = row.getLong("material");
			Long auxpropId = row.getLong("auxproperty");
			Long configuredCode = row.getLong("configuredcode");
			// Rows without a material produce no detail.
			if (CadEmptyUtils.isEmpty(material)) {
				continue;
			}
			String error = "";
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			// Four message forms are chosen according to whether the auxiliary property and the
			// configured code are present.
			if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				// A row whose auxiliary value does not parse to an object is skipped without a
				// detail.
				if (value == null) {
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// Each JSON entry becomes "type name:value;", and numeric values found in
				// auxpValueMap are replaced by their names, so {"t1":"55"} with 55 known as Red
				// gives "Color:Red;".
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if (String.valueOf(val.getValue()).matches("[0-9]+")&&auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}
				// The substring drops the trailing ';' before the text is placed in the message.
				error = String.format(ResManager.loadKDString(
						"物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；" + "配置号：%4$s”，未获取到有效成本。", "PurPricesSettingChecker_13",
						"macc-cad-algox", new Object[0]), row.getString("matnumber"),
						row.getString("matname"), auxStr.toString()
								.substring(0, auxStr.toString().lastIndexOf(";")),
						row.getString("configuredcodenum"));
			} else if (!CadEmptyUtils.isEmpty(auxpropId)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				if (value == null) {
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未获取到有效成本。",
						"PurPricesSettingChecker_14", "macc-cad-algox",
						new Object[0]), row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
			} else if (!CadEmptyUtils.isEmpty(configuredCode)) {
				error = String.format(
						ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未获取到有效成本。",
								"PurPricesSettingChecker_15", "macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"),
						row.getString("configuredcodenum"));
			} else {
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未获取到有效成本。",
						"PurPricesSettingChecker_16", "macc-cad-algox", new Object[0]),
						row.getString("matnumber"), row.getString("matname"));
			}
			detailinfo.setCheckDetailResult(error);
			getSingleCheckContext().getCheckDetailResult().add(detailinfo);
			
			// Only when calculating the current level at check level "2" is the path from this
			// keycol traced upward, with the context's failed product keycols passed to the
			// helper.
			if(standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
				// 构建最顶层物料
				StringBuilder path = new StringBuilder();
				StringBuilder tempPath = new StringBuilder(keycol);
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
			}
		}
		// If no row produced a detail, the check result and pass flag are left unchanged.
		if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
			return;
		}
		//错误详情
		String result = ResManager.loadKDString("查看详情", "PurPricesSettingChecker_4", "macc-cad-algox", new Object[0]);
		getSingleCheckContext().setCheckResult(result);
		//设置成false时才有查看错误详情
		getSingleCheckContext().setPass(false);
	}
	
	/**
	 * Returns the keycols that have a purchase price object among the given ids; the ids are
	 * queried in batches of 200000 to keep each IN filter bounded.
	 */
	private Set<String> getPurPriceSetting(List<Long> purPriceObjIds,Set<String> purPriceKeyCols){
		Set<String> purPriceKeycols = Sets.newHashSet();
		for(List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds, 200000)){
			QFilter filter = new QFilter("id","in",purPriceObjIdList);
			filter.and(new QFilter("keycol","in",purPriceKeyCols));
			DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjsOnlyKeycol(filter.toArray());
			for(DynamicObject priceObj :purPriceObjs){
				String keycol = priceObj.getString("keycol");
				purPriceKeycols.add(keycol);
			}
		}
		return purPriceKeycols;
	}
	
	/**
	 * Returns the keycols from notFoundSet that have a material cost info record, using the
	 * deduplicated ids from the map values in one query.
	 */
	private Set<String> getPurPriceSettingKeyCols(Map<String, Long> purMatCostInfoMap,Set<String> notFoundSet){
		Set<String> purPriceKeycols = Sets.newHashSet();
		QFilter filter = new QFilter("id","in",Sets.newHashSet(purMatCostInfoMap.values()));
		filter.and(new QFilter("keycol","in",notFoundSet));
		DynamicObjectCollection purPriceObjs = StdCalculateHelper.getMatCostInfoObjsOnlyKeycol(filter.toArray());
		for(DynamicObject priceObj :purPriceObjs){
			String keycol = priceObj.getString("keycol");
			purPriceKeycols.add(keycol);
		}
		return purPriceKeycols;
	}
}
