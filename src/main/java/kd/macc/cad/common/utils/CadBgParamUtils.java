/*
 * Reads a background parameter from cad_bgparam by key, trimming the stored text, and falls back
 * to the caller's default when the row or value is missing; the int reader builds on the string
 * reader.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * 后台参数：实体 cad_bgparam 中按 key 存放的 value，未设置时取调用方给的默认值。
 */
public class CadBgParamUtils {

    private static final Log logger = LogFactory.getLog(CadBgParamUtils.class);

    public static String getCadBgParamForString(String key, String def) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        String value = param == null ? null : param.getString("value");
        return CadEmptyUtils.isEmpty(value) ? def : value.trim();
    }

    public static int getCadParamForInt(String key, int def) {
        // Passing null as the default lets an unset parameter be told apart from a set one; text
        // such as " 12 " is trimmed to "12" and parsed, while "abc" is logged and gives def.
        String value = getCadBgParamForString(key, null);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            logger.error(String.format("后台参数%s的值%s不是整数，取默认值%s。", key, value, def));
            return def;
        }
    }
}
