/*
 * Looks up a cost type and two of its settings: the price precision of its currency, and whether
 * it costs by material version. Each lookup falls back to a fixed answer when the cost type is
 * missing.
 */
package kd.macc.cad.algox.calc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 卷算用的成本类型信息（cad_costtype）
 */
public class CostTypeHelper {

    private static final String ENTITY_COSTTYPE = "cad_costtype";
    /** 币别未设置单价精度时的默认精度 */
    private static final int DEFAULT_PRICE_PRECISION = 10;

    /**
     * 获取成本类型，不存在时返回null
     *
     * @param selectFields 查询字段，null 表示全部字段
     */
    public static DynamicObject getCostType(Long id, String selectFields) {
        // The exists check keeps a missing or empty id from reaching the cache load; both give
        // null.
        if (CadEmptyUtils.isEmpty(id) || !QueryServiceHelper.exists(ENTITY_COSTTYPE, id)) {
            return null;
        }
        if (selectFields == null) {
            return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_COSTTYPE);
        }
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_COSTTYPE, selectFields);
    }

    /**
     * 成本类型币别的单价精度
     */
    public static int getPriceprecision(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne(ENTITY_COSTTYPE, "currency.priceprecision priceprecision",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        int precision = costType == null ? 0 : costType.getInt("priceprecision");
        // A missing cost type, or a precision of 0 or less, gives 10; for example, a currency
        // precision of 4 stays 4.
        return precision > 0 ? precision : DEFAULT_PRICE_PRECISION;
    }

    /**
     * 成本类型是否按物料版本核算
     */
    public static boolean isUseMatVersion(Long costTypeId) {
        DynamicObject costType = QueryServiceHelper.queryOne(ENTITY_COSTTYPE, "usematversion",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        // A missing cost type reads as false.
        return costType != null && costType.getBoolean("usematversion");
    }
}
