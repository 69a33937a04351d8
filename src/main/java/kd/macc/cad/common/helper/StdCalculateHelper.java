/*
 * Fetches configured BOMs from the production data BOM expansion service in one batch call per
 * request. The two public overloads differ only in the key under which each id is sent, configcode
 * or materialid, and both go through getConfigBomInfoJsStr. That method builds one request object
 * per id, sends the whole array as a JSON string, then walks the answer: a successful item names a
 * distributed cache entry holding the BOM text, which is read and then removed, and a failed item
 * reports its material into failMatIds.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 选配清单（配置BOM）结构：调用生产基础资料的 BOM 展开服务，按配置号或按物料取选配清单，
 * 每个成功结果是一个 JSON 字符串（由 AnalysisBOMStructHelper.analysisBOMResultExt 解析）。
 */
public class StdCalculateHelper {

    private static final Log logger = LogFactory.getLog(StdCalculateHelper.class);

    /**
     * 按配置号取选配清单；取不到的物料加入 failMatIds。
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, Long wbs, List<Long> configCodeIds,
                                                        Date calcDate, boolean purExpand, Set<Long> failMatIds) {
        return getConfigBomInfoJsStr(manuOrg, wbs, configCodeIds, "configcode", calcDate, purExpand, failMatIds);
    }

    /**
     * 按物料取选配清单（物料没有配置号时）；取不到的物料加入 failMatIds。
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, Set<Long> materialIds, Long wbs,
                                                        Date calcDate, boolean purExpand, Set<Long> failMatIds) {
        return getConfigBomInfoJsStr(manuOrg, wbs, materialIds, "materialid", calcDate, purExpand, failMatIds);
    }

    private static List<String> getConfigBomInfoJsStr(Long manuOrg, Long wbs, Collection<Long> ids, String idKey,
                                                      Date calcDate, boolean purExpand, Set<Long> failMatIds) {
        List<String> result = new ArrayList<>(10);
        // Null or empty ids make no service call and leave failMatIds untouched.
        if (CadEmptyUtils.isEmpty(ids)) {
            return result;
        }
        JSONArray params = new JSONArray();
        for (Long id : ids) {
            JSONObject param = new JSONObject();
            param.put("searchDate", calcDate);
            param.put("org", manuOrg);
            param.put("wbs", wbs);
            param.put(idKey, id);
            param.put("purexpand", purExpand);
            params.add(param);
        }
        String answer = (String) DispatchServiceHelper.invokeBizService("mmc", "pdm", "BOMSearchService",
                "bomExpandForMulType", new Object[]{params.toString()});
        // A null or empty answer is treated as an empty result list rather than parsed.
        JSONArray results = CadEmptyUtils.isEmpty(answer) ? new JSONArray() : JSONArray.parseArray(answer);
        for (Object resultObj : results) {
            JSONObject item = (JSONObject) resultObj;
            if (item == null) {
                continue;
            }
            if (!Boolean.TRUE.equals(item.getBoolean("success"))) {
                // On failure the data field is itself a JSON string; its materialid is collected
                // even when the call was made by config code, so failMatIds must be a mutable set
                // whenever a failure can arrive.
                JSONObject data = JSONObject.parseObject(item.getString("data"));
                if (data != null && data.getLong("materialid") != null) {
                    failMatIds.add(data.getLong("materialid"));
                }
                logger.info("获取选配清单失败：{}", item.getString("msg"));
                continue;
            }
            String dataKey = item.getString("dataKey");
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(dataKey);
            // The entry is read and then removed, so each BOM text can be taken only once; results
            // keep the order of the service's answer.
            result.add((String) cache.get(dataKey));
            cache.remove(dataKey);
        }
        return result;
    }
}
