// Stand-in for the host platform: the orgs a user holds permission on, answered from stored perm_userorg rows
// (user, org). A user without rows holds permission on no org.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static Set<Long> getPermOrgs(long userId) {
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userorg", "org",
                new QFilter[]{new QFilter("user", QCP.equals, userId)})) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }
}
