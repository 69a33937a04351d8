// Stand-in for the host platform: application parameters answered from stored rows of
// bos_appparameter (appid, viewtype, org, acctbook, paramkey, paramvalue). "true"/"false" read as
// Boolean, other values as text; an unset parameter reads as null.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, long acctBookId, String paramKey) {
        QFilter filter = new QFilter("appid", QCP.equals, appId);
        filter.and("viewtype", QCP.equals, viewType);
        filter.and("org", QCP.equals, orgId == null ? 0L : orgId);
        filter.and("acctbook", QCP.equals, acctBookId);
        filter.and("paramkey", QCP.equals, paramKey);
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "paramvalue", new QFilter[]{filter});
        if (row == null) {
            return null;
        }
        String value = row.getString("paramvalue");
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
