// Stand-in for the host platform: calls into the services of other applications.
// - mpdm IAutoSetManuVersionService.getBatchManuVersion answers from stored pdm_manuversion rows:
//   the enabled, audited versions of the org and material valid on the date.
// - pdm BOMSearchService (bomExpandForMulType, bomExpandByRoute), fmm ProductFormulaService.expand and
//   pdm ConfigCodeSearchService.getDefaultConfigCode answer from stored rows through BomServices.
// Any other service is not available.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class DispatchServiceHelper {

    /**
     * The cloud id is ignored here, so app, service and method alone choose the answer; the
     * platform also uses the cloud id to locate the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object[] params) {
        return invoke(appId, serviceName, methodName, params);
    }

    public static Object invokeService(String factory, String appId, String serviceName, String methodName,
                                       Object[] params) {
        return invoke(appId, serviceName, methodName, params);
    }

    @SuppressWarnings("unchecked")
    private static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        switch (appId + "." + serviceName + "." + methodName) {
            case "mpdm.IAutoSetManuVersionService.getBatchManuVersion":
                return getBatchManuVersion((List<Map<String, Object>>) params[0]);
            case "pdm.BOMSearchService.bomExpandByRoute":
            case "pdm.BOMSearchService.bomExpandForMulType":
                return BomServices.bomExpand((String) params[0], "bomExpandByRoute".equals(methodName));
            case "fmm.ProductFormulaService.expand":
                return BomServices.expandFormula((Map<String, Object>) params[0]);
            case "pdm.ConfigCodeSearchService.getDefaultConfigCode":
                return BomServices.getDefaultConfigCode((String) params[0]);
            default:
                throw new KDBizException(String.format("Service %s.%s.%s is not available.", appId, serviceName,
                        methodName));
        }
    }

    /** bizorg -> material -> the versions valid on bomdate. */
    private static Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> requests) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
        for (Map<String, Object> request : requests) {
            Object bizOrg = request.get("bizorg");
            Object material = request.get("material");
            Date date = (Date) request.get("bomdate");
            QFilter filter = new QFilter("createorg", QCP.equals, bizOrg);
            filter.and("material.masterid", QCP.equals, material);
            filter.and("enable", QCP.equals, "1");
            filter.and("status", QCP.equals, "C");
            filter.and("begindate", QCP.less_equals, date);
            filter.and("enddate", QCP.large_than, date);
            Set<DynamicObject> versions = new HashSet<>(QueryServiceHelper.query("pdm_manuversion",
                    "id,bom,processroute,audittime", new QFilter[]{filter}));
            if (!versions.isEmpty()) {
                result.computeIfAbsent(bizOrg, k -> new HashMap<>()).computeIfAbsent(material, k -> new HashSet<>())
                        .addAll(versions);
            }
        }
        return result;
    }
}
