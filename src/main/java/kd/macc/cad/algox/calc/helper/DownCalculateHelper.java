/*
 * Collects the material keycols whose cost BOM settings in one cost type are in status C, enabled
 * and have material calculation property B, and logs how many were found.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 物料不向下核算的设置
 */
public class DownCalculateHelper {

    /**
     * 获取成本类型下不向下核算（按外购取价，BOM设置的物料属性为B）的物料keycol
     */
    public static Set<String> getIsNotDownCalcMatKeycols(Long costTypeId, BizLogger bizLogger) {
        Set<String> keycols = new HashSet<>(16);
        // An empty cost type id gives an empty set and nothing is logged.
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            return keycols;
        }
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("matcalcprop", "=", "B");
        for (DynamicObject bomSetting : QueryServiceHelper.query("cad_bomsetting", "keycol", new QFilter[]{filter})) {
            String keycol = bomSetting.getString("keycol");
            // Blank keycols are skipped and repeated ones count once, so the logged count is the
            // number of distinct keycols.
            if (!CadEmptyUtils.isEmpty(keycol)) {
                keycols.add(keycol);
            }
        }
        if (bizLogger != null) {
            bizLogger.writeInfo(ResManager.loadKDString("BOM展开", "DownCalculateHelper_0", "macc-cad-algox"),
                    String.format(ResManager.loadKDString("不向下核算的物料%s个", "DownCalculateHelper_1", "macc-cad-algox"),
                            keycols.size()));
        }
        return keycols;
    }
}
