/*
 * Converts time quantities and unit prices between two measure units by querying each unit's
 * numerator and denominator from bd_measureunits. Both public methods go through getRate, which
 * runs that query on every call and caches nothing, so converting many values costs one query per
 * value.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 时间单位换算：计量单位（bd_measureunits）的换算系数 numerator/denominator 是一个单位折合成基本单位的数量，
 * 两个单位的系数之比即换算率。单位相同、或任一单位没有有效系数时原值返回。
 */
public class TimeConverter {

    /**
     * Decimal places kept by every division in this class.
     */
    private static final int SCALE = 10;

    /**
     * 单价换算：每 fromUnit 的价格换算成每 toUnit 的价格（如每小时价格换算成每分钟价格）。
     */
    public static BigDecimal convertPriceByConversionFactor(Long fromUnitId, long toUnitId, BigDecimal price) {
        BigDecimal rate = getRate(fromUnitId, toUnitId);
        // Example: a source unit with factor 60 and a target unit with factor 1 give a rate of
        // 60.0000000000, so a price of 30 becomes 0.5000000000.
        return rate == null || price == null ? price : price.divide(rate, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 数量换算：fromUnit 的时长换算成 toUnit 的时长（如小时换算成分钟）。
     */
    public static BigDecimal convertHourByConversionFactor(Long fromUnitId, long toUnitId, BigDecimal qty) {
        BigDecimal rate = getRate(fromUnitId, toUnitId);
        // No rounding is applied here, so the result's scale is the quantity's scale plus the
        // rate's 10; 2 at rate 60 becomes 120.0000000000.
        return rate == null || qty == null ? qty : qty.multiply(rate);
    }

    /**
     * 1 个 fromUnit 折合多少个 toUnit；无法换算时为 null。
     */
    private static BigDecimal getRate(Long fromUnitId, long toUnitId) {
        if (fromUnitId == null || fromUnitId == 0L || fromUnitId == toUnitId) {
            return null;
        }
        Map<Long, BigDecimal> factors = new HashMap<>(4);
        for (DynamicObject unit : QueryServiceHelper.query("bd_measureunits", "id,numerator,denominator",
                new QFilter[]{new QFilter("id", "in", new Long[]{fromUnitId, toUnitId})})) {
            BigDecimal numerator = unit.getBigDecimal("numerator");
            BigDecimal denominator = unit.getBigDecimal("denominator");
            // A unit whose numerator or denominator is missing or zero is left out of the map, and
            // that later yields a null rate.
            if (numerator != null && denominator != null && numerator.signum() != 0 && denominator.signum() != 0) {
                factors.put(unit.getLong("id"), numerator.divide(denominator, SCALE, RoundingMode.HALF_UP));
            }
        }
        BigDecimal from = factors.get(fromUnitId);
        BigDecimal to = factors.get(toUnitId);
        return from == null || to == null ? null : from.divide(to, SCALE, RoundingMode.HALF_UP);
    }
}
