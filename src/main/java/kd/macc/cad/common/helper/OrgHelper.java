/*
 * Answers three separate org questions for costing: the org a cost type is calculated in, the
 * production orgs under a calculation org, and whether an org has multi-factory accounting on. The
 * cost-type answer comes from cad_costtype through getCreateOrg, and the other two delegate to the
 * platform's org and parameter services. Empty input always yields an empty answer, null, an empty
 * list or false, without any service call.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class OrgHelper {

    /**
     * 成本类型的核算组织：成本类型的创建组织；成本类型没有创建组织时取对应核算成本类型的创建组织。
     * appNum 两个应用取法相同。
     */
    public static Long getCalcOrgByCostType(Long costTypeId, Long hsCostTypeId, String appNum) {
        Long calcOrg = getCreateOrg(costTypeId);
        // Falls back to the accounting cost type only when the cost type itself gave no org and an
        // accounting cost type was passed.
        if (CadEmptyUtils.isEmpty(calcOrg) && !CadEmptyUtils.isEmpty(hsCostTypeId)) {
            calcOrg = getCreateOrg(hsCostTypeId);
        }
        return calcOrg;
    }

    /**
     * 核算组织（视图 10）下的生产组织（视图 04），含自身。
     */
    public static List<Long> getProOrgIdsByCalcOrg(Long calcOrgId) {
        if (CadEmptyUtils.isEmpty(calcOrgId)) {
            return new ArrayList<>();
        }
        List<Long> orgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", calcOrgId, true);
        return orgIds == null ? new ArrayList<>() : orgIds;
    }

    /**
     * 组织是否启用多工厂核算（应用参数 multifactoryaccount），未设置按未启用。
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        if (CadEmptyUtils.isEmpty(orgId)) {
            return false;
        }
        Object value = SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L,
                "multifactoryaccount");
        return Boolean.TRUE.equals(value);
    }

    private static Long getCreateOrg(Long costTypeId) {
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            return null;
        }
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "createorg",
                new QFilter[]{new QFilter("id", "=", costTypeId)});
        // A cost type id with no row gives null, which getCalcOrgByCostType treats like an empty
        // org.
        return costType == null ? null : costType.getLong("createorg");
    }
}
