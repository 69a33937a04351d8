package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.ByJointProductHelper;
import kd.macc.cad.algox.calc.helper.RouteCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DataSetUtils;
import kd.macc.cad.common.helper.CostTypeHelper;

public class BOMExpandDataSet implements Serializable {

	private static final Log logger = LogFactory.getLog(BOMExpandDataSet.class);

	/*
	 * 准备采购、委外的价目单数据
	 */
	public void preparePriceData(StandCostCalcParam standCostCalcParam) {
		// Purchase price ids also take the purchase material cost map, which the outsourcing
		// lookup does not.
		List<Long> purPriceObjIds = StdCalculateHelper
				.getPurPriceObjIds(standCostCalcParam.getCostTypeId(), standCostCalcParam.getHsCostTypeId(),
						standCostCalcParam.getCustomSuppliedMaterials(), standCostCalcParam.getPriceRuleScheme(),
						standCostCalcParam.getCalcDate(), standCostCalcParam.getPurMatCostInfoMap());

		List<Long> outPriceObjIds = StdCalculateHelper.getOutPriceObjIds(standCostCalcParam.getCostTypeId(),
				standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getCustomSuppliedMaterials(),
				standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate());

		standCostCalcParam.setPruPriceObjIds(purPriceObjIds);
		standCostCalcParam.setOutPriceObjIds(outPriceObjIds);
	}

	/**
	 * 准备工艺路线数据
	 * 
	 * @param standCostCalcParam
	 */
	public void prepareRouteData(StandCostCalcParam standCostCalcParam) {
		// Keycols of rows that need route costing; an empty or null BOM list gives an empty set.
		Set<String> calcRouteMaterials = getCalcRouteMaterials(standCostCalcParam.getConfigBomInfoList());

		Set<Object> routeIds = new HashSet<>(10);
		Set<Long> resourceIds = new HashSet<>(10);

		RouteCalcHelper.prepareRouteData(standCostCalcParam, calcRouteMaterials, routeIds, resourceIds);
		// 获取计算工艺路线中的物料需要的加工费价目表的对象id
		if (CadEmptyUtils.isEmpty(routeIds)) {
			logger.info("没有需要计算的工艺路线");
			return;
		}
		Set<Long> costTypes = new HashSet<>(10);
		Map<Long, Long> proOrgCostTypeMap = standCostCalcParam.getProOrgCostTypeMap();
		// Orgs without a cost type are skipped, and the set makes each cost type queried once even
		// when shared by several orgs.
		for (Map.Entry<Long, Long> entry : proOrgCostTypeMap.entrySet()) {
			Long costType = entry.getValue();
			if (CadEmptyUtils.isEmpty(costType)) {
				continue;
			}
			costTypes.add(costType);
		}
		logger.info("卷算-工艺路线处理，涉及的模拟成本类型：{}", SerializationUtils.toJsonString(costTypes));
		Map<Long, Long> mnHsCostMapByMn = CostTypeHelper.getMnHsCostMapByMn(new ArrayList<>(costTypes));
		List<Long> inResourcObjIds = new ArrayList<>(10);
		List<Long> outResourcObjIds = new ArrayList<>(10);
		// Price object ids from every cost type are appended into one list per kind.
		for (Long costType : costTypes) {
			inResourcObjIds
					.addAll(StdCalculateHelper.getInResourcObjIds(costType, standCostCalcParam.getPriceRuleScheme(),
							standCostCalcParam.getCalcDate(), resourceIds, mnHsCostMapByMn));
			outResourcObjIds.addAll(StdCalculateHelper.getOutResourcObjIds(costType,
					standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate(), routeIds,
					mnHsCostMapByMn));
		}
		standCostCalcParam.setMnHsCostTypeMap(mnHsCostMapByMn);
		standCostCalcParam.setInSourceObjIds(inResourcObjIds);
		standCostCalcParam.setOutSourceObjIds(outResourcObjIds);
		standCostCalcParam.setCalcRouteMaterials(calcRouteMaterials);
		logger.info("卷算-自制资源费率价目表id：{}", SerializationUtils.toJsonString(inResourcObjIds));
		logger.info("卷算-外协资源费率价目表id：{}", SerializationUtils.toJsonString(outResourcObjIds));
	}

	private Set<String> getCalcRouteMaterials(List<ConfigBomInfo> configBomInfoList) {
		Set<String> calcRouteMaterials = new HashSet<>(16);
		if (CadEmptyUtils.isEmpty(configBomInfoList)) {
			return calcRouteMaterials;
		}
		for (ConfigBomInfo configBomInfo : configBomInfoList) {
			// Produced, outsourced and top-level (pid 0) virtual rows need routes. A null pid
			// throws NullPointerException at longValue.
			if (configBomInfo.isProduce() || configBomInfo.isOutSource()
					|| ((configBomInfo.getPid().longValue() == 0L) && configBomInfo.isVirtual())) {
				calcRouteMaterials.add(configBomInfo.getKeycol());
			}
		}
		return calcRouteMaterials;
	}

	/*
	 * 解析外部传入BOM分录
	 */
	protected void analysisBOMStructExt(StandCostCalcParam calcParam, Boolean configJumpLevel) {
		Date start = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构开始。时间：" + start);
		Set<Long> materialIds = new HashSet<>(200);
		List<Long> configCodeIds = new ArrayList<>(10);
		Map<Long, DataSet> manuOrgConfigBomInfoDataSet = calcParam.getManuOrgConfigBomInfoDataSet();
		if (CadEmptyUtils.isEmpty(manuOrgConfigBomInfoDataSet)) {
			return;
		}
		DataSet configBomDataSet = null;
		for (Map.Entry<Long, DataSet> entry : manuOrgConfigBomInfoDataSet.entrySet()) {
			Long manuOrg = entry.getKey();
			DataSet subConfigBomDataSet = entry.getValue();
			if (subConfigBomDataSet.isEmpty()) {
				return;
			}
			// A DataSet is consumed by iterating it, so the ids are read from a copy and the
			// original is kept for the joins below.
			DataSet copyDataSet = subConfigBomDataSet.copy();
			while (copyDataSet.hasNext()) {
				Row row = copyDataSet.next();
				Long materialId = row.getLong("MaterialId");
				if (!CadEmptyUtils.isEmpty(materialId)) {
					materialIds.add(materialId);
				}
			}

			DataSet configCodeInfoDataSet = queryConfigCodeInfo(configCodeIds);
			subConfigBomDataSet = subConfigBomDataSet.join(configCodeInfoDataSet, JoinType.LEFT)
					.on("configuredcode", "id")
					.select(subConfigBomDataSet.getRowMeta().getFieldNames(),
							new String[] { "configuredcodenumber" })
					.finish();

			DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);

			DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(manuOrg),
					materialIds);

			subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "material").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "number", "name",
									"enableproduct",
									"enableoutsource",
									"isuseauxpty", "isaffectprice",
									"isenablematerialversion" })
					.finish();
			subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "masterid").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "materialattr",
									"isoutsource" })
					.finish();
			if (configBomDataSet == null) {
				configBomDataSet = subConfigBomDataSet.copy();
			} else {
				configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
			}
			materialIds.clear();
			configCodeIds.clear();
			DataSetUtils.colse(new DataSet[] { subConfigBomDataSet, configCodeInfoDataSet, matInfoDataSet,
					matProduceInfoDataSet });
		}
		if (configBomDataSet == null) {
			return;
		}
		DataSet jumpLevelDataSet = null;
		if (configJumpLevel) {
			jumpLevelDataSet = configBomDataSet.copy()
					.filter("pid>0 and materialattr=='10020'");
			queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
			structVirtualMatDataSet(calcParam, configBomDataSet.copy());
		}

		// Top rows with pid 0 go to the main set, as do rows whose materialattr is not '10040'.
		// Every child row goes to the sub set as well, so a child can appear in both.
		DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
		// 解析主产物
		structMainMatDataSet(mainMatDataSet);
		// 解析子分录
		DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
		structSubMatDataSet(subMatDataSet);
		// The input datasets are cleared after parsing, so a second call returns at the empty
		// check.
		calcParam.getManuOrgConfigBomInfoDataSet().clear();
		DataSetUtils.colse(new DataSet[] { configBomDataSet, jumpLevelDataSet });
		Date end = TimeServiceHelper.now();
		// The elapsed time is in milliseconds.
		logger.info("解析外部传入的BOM结构结束。时间：" + end + "；耗时" + (end.getTime() - start.getTime()));
	}

	protected void analysisBOMStruct(StandCostCalcParam calcParam, Boolean configJumpLevel) {
		Date start = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构开始。时间：" + start);
		Set<Long> materialIds = new HashSet<>(200);
		Set<Long> productOrgs = new HashSet<>(10);
		List<Long> configCodeIds = new ArrayList<>(10);
		Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = calcParam.getManuOrgConfigBomInfoJsStrList();
		if (CadEmptyUtils.isEmpty(manuOrgConfigBomInfoJsStrList)) {
			return;
		}
		DataSet configBomDataSet = null;
		for (Map.Entry<Long, List<String>> entry : manuOrgConfigBomInfoJsStrList.entrySet()) {
			Long manuOrg = entry.getKey();
			List<String> configBomInfoJsStrList = entry.getValue();
			List<Object[]> objects = new ArrayList<>(2000);
			DataSet subConfigBomDataSet = null;
			for (String configBomInfoJsStr : configBomInfoJsStrList) {
				List<Object[]> subObjects = AnalysisBOMStructHelper.analysisBOMResult(calcParam, configBomInfoJsStr,
						materialIds, productOrgs, configCodeIds);
				objects.addAll(subObjects);
				if (objects.size() > 5000) {
					// The false flag here differs from the true passed by the route-aware
					// overload.
					subConfigBomDataSet = createDataSet(subConfigBomDataSet, objects, false);
					objects.clear();
				}
			}
			if (objects.size() > 0) {
				subConfigBomDataSet = createDataSet(subConfigBomDataSet, objects, false);
				objects.clear();
			}
			if (subConfigBomDataSet == null) {
				continue;
			}

			DataSet configCodeInfoDataSet = queryConfigCodeInfo(configCodeIds);
			subConfigBomDataSet = subConfigBomDataSet.join(configCodeInfoDataSet, JoinType.LEFT)
					.on("configuredcode", "id")
					.select(subConfigBomDataSet.getRowMeta().getFieldNames(),
							new String[] { "configuredcodenumber" })
					.finish();

			DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);

			DataSet matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(manuOrg),
					materialIds);

			subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "material").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "number", "name",
									"enableproduct",
									"enableoutsource",
									"isuseauxpty", "isaffectprice",
									"isenablematerialversion" })
					.finish();
			subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "masterid").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "materialattr",
									"isoutsource" })
					.finish();
			if (configBomDataSet == null) {
				configBomDataSet = subConfigBomDataSet;
			} else {
				configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
			}
			materialIds.clear();
			productOrgs.clear();
			configCodeIds.clear();
			DataSetUtils.colse(new DataSet[] { configCodeInfoDataSet, matInfoDataSet, matProduceInfoDataSet });
		}
		if (configBomDataSet == null) {
			return;
		}
		DataSet jumpLevelDataSet = null;
		if (configJumpLevel) {
			jumpLevelDataSet = configBomDataSet.copy()
					.filter("pid>0 and materialattr=='10020'");
			queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
			structVirtualMatDataSet(calcParam, configBomDataSet.copy());
		}

		DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
		// 解析主产物
		structMainMatDataSet(mainMatDataSet);
		// 解析子分录
		DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
		structSubMatDataSet(subMatDataSet);
		// 清除存储的json信息
		calcParam.getManuOrgConfigBomInfoJsStrList().clear();
		DataSetUtils.colse(new DataSet[] { configBomDataSet, jumpLevelDataSet });
		Date end = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构结束。时间：" + end + "；耗时" + (end.getTime() - start.getTime()));
	}

	private DataSet queryConfigCodeInfo(List<Long> configCodeIds) {
		QFilter filter = new QFilter("id", "in", configCodeIds);
		return QueryServiceHelper.queryDataSet("queryConfigCodeInfo", "bd_configuredcode",
				"id,number configuredcodenumber",
				new QFilter[] { filter }, null);
	}

	/**
	 * 解析外部传入BOM分录
	 * 
	 * @param calcParam       计算参数
	 * @param configJumpLevel 跳开层替换为物料
	 * @param isRouteCalc     是否计算工艺路线
	 */
	protected void analysisBOMStruct(StandCostCalcParam calcParam, Boolean configJumpLevel, Boolean isRouteCalc) {
		Date start = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构开始。时间：" + start);
		Set<Long> materialIds = new HashSet<>(200);
		List<Long> configCodeIds = new ArrayList<>(10);
		Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = calcParam.getManuOrgConfigBomInfoJsStrList();
		if (CadEmptyUtils.isEmpty(manuOrgConfigBomInfoJsStrList)) {
			return;
		}
		DataSet configBomDataSet = null;
		Map<String, Long> matBomIdMap = new HashMap<>(16);
		Set<Long> matInfoIds = new HashSet<>(10);
		for (Map.Entry<Long, List<String>> entry : manuOrgConfigBomInfoJsStrList.entrySet()) {
			List<String> configBomInfoJsStrList = entry.getValue();
			List<Object[]> objects = new ArrayList<>(2000);
			DataSet subConfigBomDataSet = null;
			for (String configBomInfoJsStr : configBomInfoJsStrList) {
				if (isRouteCalc) {
					List<Object[]> subObjects = AnalysisBOMStructHelper.analysisBOMResultByRoute(calcParam,
							configBomInfoJsStr, materialIds, configCodeIds, matInfoIds, matBomIdMap);
					objects.addAll(subObjects);
				} else {
					List<Object[]> subObjects = AnalysisBOMStructHelper.analysisBOMResultByCommon(calcParam,
							configBomInfoJsStr, materialIds, configCodeIds, matInfoIds, matBomIdMap);
					objects.addAll(subObjects);
				}
				// The row buffer is flushed into the dataset once it passes 5000 rows, which
				// bounds memory for large BOMs. The previous dataset is passed in and the result
				// replaces it.
				if (objects.size() > 5000) {
					subConfigBomDataSet = createDataSet(subConfigBomDataSet, objects, true);
					objects.clear();
				}
			}
			// This flushes the remainder below the threshold. If no JSON string produced rows, the
			// dataset stays null and this org is skipped.
			if (objects.size() > 0) {
				subConfigBomDataSet = createDataSet(subConfigBomDataSet, objects, true);
				objects.clear();
			}
			if (subConfigBomDataSet == null) {
				continue;
			}
			// Arrays.asList is fixed-size, so it is copied into an ArrayList before remove;
			// removing from it directly would throw UnsupportedOperationException.
			List<String> grouyFields = new ArrayList<>(Arrays.asList(subConfigBomDataSet.getRowMeta().getFieldNames()));
			grouyFields.remove("entryqtynumerator");
			grouyFields.remove("entryqty");
			grouyFields.remove("entryvaliddate");
			grouyFields.remove("entryinvaliddate");

			// Rows that differ only in quantity or dates are merged into one. The numerators are
			// summed, and the row with the largest numerator supplies entryqty and both dates. For
			// example, two otherwise equal rows with numerators 2 and 3 become one row with
			// numerator 5, taking entryqty and dates from the row with 3. Any column added later
			// joins the grouping key unless it is removed above.
			subConfigBomDataSet = subConfigBomDataSet.groupBy(grouyFields.toArray(new String[0]))
					.sum("entryqtynumerator").maxP("entryqtynumerator", "entryqty")
					.maxP("entryqtynumerator", "entryvaliddate").maxP("entryqtynumerator", "entryinvaliddate").finish();

			DataSet configCodeInfoDataSet = queryConfigCodeInfo(configCodeIds);
			// The field list is read from the left dataset before it is reassigned, so each join
			// keeps every existing column and adds only the listed ones. The join keys
			// configuredcode and MaterialId must already be present on the left side.
			subConfigBomDataSet = subConfigBomDataSet.join(configCodeInfoDataSet, JoinType.LEFT)
					.on("configuredcode", "id")
					.select(subConfigBomDataSet.getRowMeta().getFieldNames(),
							new String[] { "configuredcodenumber" })
					.finish();

			DataSet matInfoDataSet = BomRuleSettingStdCalcHelper.getMatInfo(materialIds);

			DataSet matProduceInfoDataSet = null;
			// Outside track calculation, production info is looked up by the collected matInfoIds;
			// track calculation restricts it to the current org and its materials.
			if (!calcParam.isTrackCalc()) {
				matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(new ArrayList<Long>(matInfoIds));
			} else {
				matProduceInfoDataSet = BomRuleSettingStdCalcHelper.getMatProduceInfo(Collections.singleton(entry.getKey()),
						materialIds);
			}

			subConfigBomDataSet = subConfigBomDataSet.join(matInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "material").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "number", "name",
									"enableproduct",
									"enableoutsource",
									"isuseauxpty", "isaffectprice",
									"isenablematerialversion" })
					.finish();
			subConfigBomDataSet = subConfigBomDataSet.join(matProduceInfoDataSet, JoinType.LEFT)
					.on("MaterialId", "masterid").select(subConfigBomDataSet
							.getRowMeta().getFieldNames(),
							new String[] { "materialattr",
									"isoutsource" })
					.finish();
			// The first org's dataset seeds the result and later ones are unioned onto it, so
			// every org must yield the same columns in the same order.
			if (configBomDataSet == null) {
				configBomDataSet = subConfigBomDataSet;
			} else {
				configBomDataSet = configBomDataSet.union(subConfigBomDataSet);
			}
			// These sets are shared across orgs and filled by the parser, so they must be cleared
			// here, or the next org's lookups would also query this org's ids.
			materialIds.clear();
			configCodeIds.clear();
			matInfoIds.clear();
			DataSetUtils.colse(new DataSet[] { configCodeInfoDataSet, matInfoDataSet, matProduceInfoDataSet });
		}

		if (configBomDataSet == null) {
			return;
		}
		DataSet jumpLevelDataSet = null;
		if (configJumpLevel) {
			jumpLevelDataSet = configBomDataSet.copy()
					.filter("pid>0 and materialattr=='10020'");
			queryCalcVirtualMaterialInfoForStruct(calcParam, jumpLevelDataSet.copy());
			structVirtualMatDataSet(calcParam, configBomDataSet.copy());
		}

		DataSet mainMatDataSet = configBomDataSet.copy().filter("pid == 0 or materialattr!='10040'");
		// 解析主产物
		structMainMatDataSet(mainMatDataSet);
		// 解析子分录
		DataSet subMatDataSet = configBomDataSet.copy().filter("pid > 0");
		structSubMatDataSet(subMatDataSet);

		Set<Long> bomIds = new HashSet<>(200);
		for (Map.Entry<String, Long> entry : matBomIdMap.entrySet()) {
			String key = entry.getKey();
			// Keys have the form "<materialId>@..."; the part before the first @ must parse as a
			// long, or NumberFormatException is thrown.
			String[] split = key.split("@");
			materialIds.add(Long.parseLong(split[0]));
			bomIds.add(entry.getValue());
		}
		// Route calculation resolves process entry ids; the common path records the BOM ids on the
		// parameter instead.
		if (!isRouteCalc) {
			calcParam.setBomIdSet(bomIds);
		} else {
			AnalysisBOMStructHelper.setOtherProEntryIdForRoute(calcParam.getConfigBomKeycolRouteMap(),
					calcParam.getMaterialProcessInfoMap(), calcParam.getRouterEntryIdMap());
		}
		// Co- and by-products are carried forward only when this is neither a track calculation
		// nor a default-config calculation.
		if (!calcParam.isTrackCalc() && !calcParam.isDefaultConfigCalc()) {
			if (calcParam.isRelatMatByGroup()) {
				// 用物料组结转联副产物
				ByJointProductHelper.structCoByProduct(calcParam, bomIds, "pdm_mftbom");
			} else {
				// 结转联副产物规则
				DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(calcParam.getBomRuleSetting());
				structCoByProduct("pdm_mftbom", matBomIdMap, bomRuleSettingObj, calcParam);
			}
		}
		// 清除存储的json信息
		calcParam.getManuOrgConfigBomInfoJsStrList().clear();
		DataSetUtils.colse(new DataSet[] { configBomDataSet, jumpLevelDataSet });
		Date end = TimeServiceHelper.now();
		logger.info("解析外部传入的BOM结构结束。时间：" + end + "；耗时" + (end.getTime() - start.getTime()));
	}

}
