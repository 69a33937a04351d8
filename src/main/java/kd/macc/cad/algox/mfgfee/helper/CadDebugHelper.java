/*
 * Reads the allocation debug filter for one entity type from the background parameters, defaulting
 * to an empty string.
 */
package kd.macc.cad.algox.mfgfee.helper;

import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * 分配调试：后台参数 cad_bgparam 中 key 为 "debugKeyword_" + 单据实体 的值，形如 "列名=值"，
 * 用来筛出要写进调试日志的数据行；未设置时为空串。
 */
public class CadDebugHelper {

    /**
     * The key is the prefix joined to entityType unchanged, so the parameter must be stored under
     * exactly that spelling.
     */
    public static String getDebugKeyword(String entityType) {
        return CadBgParamUtils.getCadBgParamForString("debugKeyword_" + entityType, "");
    }
}
