/*
 * Expands bills of materials for a list of materials by calling remote services and gathers the
 * results, recording the ids of materials that could not be expanded in a set supplied by the
 * caller. Two methods share one flow. They split materials into batches, send each batch as a JSON
 * array to a named method of BOMSearchService, and for each successful item read a JSON string
 * from the distributed cache under the returned dataKey, then delete that entry. The third method
 * calls ProductFormulaService once per material and unions the cached DataSets the service points
 * to. In all three, an exception is logged and the unprocessed materials are marked failed instead
 * of being thrown.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DataSetUtils;

public class BomStructHelper {
	private static final Log logger = LogFactory.getLog(BomStructHelper.class);

	/**
	 * 调用工序物料分配BOM展开接口
	 */
	public static List<String> getConfigBomInfoJsStrByRoute(Long manuOrg, List<Material> materials,Date calcDate,
															Long expandConfigId, Set<Long> failMatIdSet) {
		// Collects one cached string per successful result item, so its size counts results rather
		// than batches.
		List<String> configBomInfoJsStrList = new ArrayList<>(10);
		logger.info("调用工序物料分配BOM展开接口开始。生产组织id：{}，物料个数：{}，计算日期：{}", manuOrg, materials.size(), calcDate);
		if (CadEmptyUtils.isEmpty(materials)) {
			return configBomInfoJsStrList;
		}
		long start = System.currentTimeMillis();
		int count = 1;
		// The batch size comes from the background parameter "configBomPartitionSize" and defaults
		// to 200; for example, 450 materials go out as batches of 200, 200 and 50.
		int partitionSize = CadBgParamUtils.getCadParamForInt("configBomPartitionSize", 200);
		//分批调用BOM展开接口，默认200个物料一批
		int done = 0;
		try {
			for (List<Material> materialSubList : Lists.partition(materials, partitionSize)) {
				JSONArray jsonArray = new JSONArray();
				for (Material material : materialSubList) {
					JSONObject paramObject = new JSONObject();
					paramObject.put("searchDate", calcDate);
					paramObject.put("org", manuOrg);
					paramObject.put("materialid", material.getMaterialId());
					paramObject.put("auxproperty", material.getMaterialAuxPropId());
					paramObject.put("configcode", material.getConfiguredcode());
					paramObject.put("wbs", material.getWbs());
					paramObject.put("bomId", material.getBomId());
					paramObject.put("purexpand", Boolean.FALSE);
					paramObject.put("expandConfig", expandConfigId);
					jsonArray.add(paramObject);
				}
				// The whole batch is serialized and sent in one call to the "bomExpandByRoute"
				// method.
				JSONArray jsonArrayResult = getBOMSearchServiceResult(jsonArray, "bomExpandByRoute");
				StringBuilder sb = new StringBuilder();
				for (Object resultObj : jsonArrayResult) {
					if (resultObj == null)
						continue;
					JSONObject result = (JSONObject) resultObj;
					// A missing "success" flag fails when it is unboxed; the resulting exception
					// is caught below and aborts the current batch and all later ones.
					if (!result.getBoolean("success")) {
						if (CadEmptyUtils.isEmpty(sb.toString())) {
							sb.append(result.getString("msg"));
						} else {
							sb.append("；").append(result.getString("msg"));
						}
						// The failure payload identifies the material; if it is empty, nothing is
						// added to failMatIdSet for that item.
						String data = result.getString("data");
						JSONObject jsonObject = JSONObject.parseObject(data);
						if (CadEmptyUtils.isEmpty(jsonObject))
							continue;
						failMatIdSet.add(jsonObject.getLong("materialid"));
						logger.info("物料{}/辅助属性{}/配置号{}/WBS号{}，获取展开结果失败。",jsonObject.getLong("materialid"),jsonObject.getLong("auxproperty"),jsonObject.getLong("configcode"),jsonObject.getLong("wbs"));
						continue;
					}
					String dataKey = result.getString("dataKey");
					// The dataKey names both the cache region and the key inside it.
					DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(dataKey);
					String value = getString(cache, dataKey);
					configBomInfoJsStrList.add(value);
					// Removing the entry after reading it means each payload is consumed exactly
					// once.
					cache.remove(dataKey);
				}
				logger.info("分批获取工序物料分配BOM展开结果--第{}批结果：{}", count, configBomInfoJsStrList.toArray());
				count++;
				// Advanced only after the whole batch has been processed, which keeps the subList
				// in the catch block aligned with the first unfinished batch.
				done += materialSubList.size();
			}
		} catch (Exception e) {
			logger.error("调用工序物料分配BOM展开接口失败。错误信息:", e);
			// With 450 materials, a batch size of 200 and a failure in the second batch, done is
			// 200, so materials 200 to 449 are added.
			for (Material material : materials.subList(done, materials.size())) {
				failMatIdSet.add(material.getMaterialId());
			}
		}
		logger.info("调用工序物料分配BOM展开接口结束。共获取{}批选配结果。", configBomInfoJsStrList.size());
		logger.info("获取工序物料分配BOM展开结果耗时：{}。", (System.currentTimeMillis() - start));
		return configBomInfoJsStrList;
	}

	private static JSONArray getBOMSearchServiceResult(JSONArray params,
											    String methodName) {
		// An empty request is returned as it is, with no remote call.
		if (CadEmptyUtils.isEmpty(params))
			return params;
		// The JSON array is passed as a single string argument, and the service is expected to
		// answer with a JSON array string.
		String resultParams = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService", methodName, new Object[]{params.toString()});
		return JSONArray.parseArray(resultParams);
	}

	private static Map<String,Object> getBOMSearchServiceResultForPF(Map<String,Object> requestParams){
		if (CadEmptyUtils.isEmpty(requestParams))
			return requestParams;
		// The request map is passed directly to the "expand" method, and the reply is cast to a
		// map.
		Map<String,Object> result = (Map<String,Object>)DispatchServiceHelper.invokeBizService("mmc", "fmm", "ProductFormulaService", "expand", new Object[]{requestParams});
		return result;
	}

	private static String getString(DistributeSessionlessCache cache, String cacheKeyString) {
		return (String) cache.get(cacheKeyString);
	}

	/**
	 * 调用BOM展开通用接口
	 */
	public static List<String> getConfigBomInfoJsStrByCommon(Long manuOrg, List<Material> materials, Date calcDate,
			Long expandConfigId, Set<Long> failMatIdSet) {
		// Uses the same batching, cache reading and failure marking as the route version, but
		// calls "bomExpandForMulType" and adds "showtype" = "A" to each request.
		List<String> configBomInfoJsStrList = new ArrayList<>(10);
		logger.info("调用BOM展开通用接口开始。生产组织id：{}，物料个数：{}，计算日期：{}", manuOrg, materials.size(), calcDate);
		if (CadEmptyUtils.isEmpty(materials)) {
			return configBomInfoJsStrList;
		}
		long start = System.currentTimeMillis();
		int count = 1;
		int partitionSize = CadBgParamUtils.getCadParamForInt("configBomPartitionSize", 200);
		//分批调用BOM展开接口，默认200个物料一批
		int done = 0;
		try {
			for (List<Material> materialSubList : Lists.partition(materials, partitionSize)) {
				JSONArray jsonArray = new JSONArray();
				for (Material material : materialSubList) {
					JSONObject paramObject = new JSONObject();
					paramObject.put("searchDate", calcDate);
					paramObject.put("org", manuOrg);
					paramObject.put("materialid", material.getMaterialId());
					paramObject.put("auxproperty", material.getMaterialAuxPropId());
					paramObject.put("configcode", material.getConfiguredcode());
					paramObject.put("wbs", material.getWbs());
					paramObject.put("bomId", material.getBomId());
					paramObject.put("purexpand", Boolean.FALSE);
					paramObject.put("expandConfig", expandConfigId);
					paramObject.put("showtype", "A");
					jsonArray.add(paramObject);
				}
				JSONArray jsonArrayResult = getBOMSearchServiceResult(jsonArray, "bomExpandForMulType");
				StringBuilder sb = new StringBuilder();
				for (Object resultObj : jsonArrayResult) {
					if (resultObj == null)
						continue;
					JSONObject result = (JSONObject) resultObj;
					if (!result.getBoolean("success")) {
						if (CadEmptyUtils.isEmpty(sb.toString())) {
							sb.append(result.getString("msg"));
						} else {
							sb.append("；").append(result.getString("msg"));
						}
						String data = result.getString("data");
						JSONObject jsonObject = JSONObject.parseObject(data);
						if (CadEmptyUtils.isEmpty(jsonObject))
							continue;
						failMatIdSet.add(jsonObject.getLong("materialid"));
						logger.info("物料{}/辅助属性{}/配置号{}/WBS号{}，获取展开结果失败。",jsonObject.getLong("materialid"),jsonObject.getLong("auxproperty"),jsonObject.getLong("configcode"),jsonObject.getLong("wbs"));
						continue;
					}
					String dataKey = result.getString("dataKey");
					DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(dataKey);
					String value = getString(cache, dataKey);
					configBomInfoJsStrList.add(value);
					cache.remove(dataKey);
				}
				logger.info("分批获取BOM展开结果--第{}批结果：{}", count, configBomInfoJsStrList.toArray());
				count++;
				done += materialSubList.size();
			}
		} catch (Exception e) {
			logger.error("调用BOM展开通用接口失败。错误信息:", e);
			// The subList starts at the first material of the batch that failed; earlier batches
			// keep their collected results.
			for (Material material : materials.subList(done, materials.size())) {
				failMatIdSet.add(material.getMaterialId());
			}
		}
		logger.info("调用BOM展开通用接口结束。共获取{}批选配结果。", configBomInfoJsStrList.size());
		logger.info("获取BOM展开结果耗时：{}。", (System.currentTimeMillis() - start));
		return configBomInfoJsStrList;
	}

	/**
	 * 获取产品配方展开结果
	 */
	public static DataSet getBomInfoDataSetByPF(Long manuOrg,List<Material> materials,Date calcDate,Set<Long> failMatIdSet){
		// Stays null when there are no materials or when no call returns usable data, so callers
		// must handle a null result.
		DataSet bomInfoDataSet = null;
		logger.info("调用产品配方展开接口开始。生产组织id：{}，物料个数：{}，计算日期：{}", manuOrg, materials.size(), calcDate);
		if (CadEmptyUtils.isEmpty(materials)) {
			return bomInfoDataSet;
		}
		long start = System.currentTimeMillis();
		// Starts at -1 so that the first increment gives index 0, letting the catch block start
		// marking at the material being processed.
		int current = -1;
		try {
			// One map is reused for every call and cleared at each step, so no keys carry over
			// from the previous material.
			Map<String,Object> paramMap =  new HashMap<>(10);
			for (Material material : materials) {
				current++;
				paramMap.clear();
				paramMap.put("orgId",manuOrg);
				paramMap.put("materialId",material.getMaterialId());
				paramMap.put("auxAttrId",material.getMaterialAuxPropId());
				paramMap.put("expandMethod","B");
				paramMap.put("expandTime",calcDate);
				paramMap.put("onlyQueryMaterial", Boolean.TRUE);
				Map<String, Object> resultMap = getBOMSearchServiceResultForPF(paramMap);
				StringBuilder sb = new StringBuilder();
				// Only an explicit false status counts as a failure; a missing status is treated
				// as success. A null resultMap throws here and falls into the catch block.
				if (resultMap.get("status") != null && !(boolean) resultMap.get("status")) {
					if (CadEmptyUtils.isEmpty(sb.toString())) {
						sb.append(resultMap.get("message"));
					} else {
						sb.append("；").append(resultMap.get("message"));
					}

					// The id is read back from the request map, not from the response.
					failMatIdSet.add(Long.parseLong(paramMap.get("materialId").toString()));
					logger.info("物料{}/辅助属性{}，获取展开结果失败。",paramMap.get("materialId"),paramMap.get("auxAttrId"));
					continue;
				}
				Map<String, Object> dataMap = (Map<String, Object>) resultMap.get("data");
				// A successful reply without data is skipped without marking the material as
				// failed.
				if (CadEmptyUtils.isEmpty(dataMap))
					continue;
				String dataKey = (String)dataMap.get("cacheId");
				// The first cached DataSet becomes the result; each later one is unioned onto it,
				// so the output accumulates across materials.
				if (bomInfoDataSet == null) {
					bomInfoDataSet  = Algo.getCacheDataSet(dataKey).toDataSet(Algo.create(BomStructHelper.class.getName()),true);
				}else {
					DataSet dataSet = Algo.getCacheDataSet(dataKey).toDataSet(Algo.create(BomStructHelper.class.getName()),true);
					bomInfoDataSet = DataSetUtils.union(bomInfoDataSet,dataSet);
				}
			}
		} catch (Exception e) {
			// An exception ends the loop. The current and remaining materials are marked failed;
			// whatever was already unioned is returned.
			logger.error("调用产品配方展开接口失败。错误信息:", e);
			// For example, with five materials and an exception at index 2, materials 2, 3 and 4
			// are added.
			for (Material material : materials.subList(Math.max(current, 0), materials.size())) {
				failMatIdSet.add(material.getMaterialId());
			}
		}
		logger.info("获取产品配方展开结果耗时：{}。", (System.currentTimeMillis() - start));
		return bomInfoDataSet;
	}
}
