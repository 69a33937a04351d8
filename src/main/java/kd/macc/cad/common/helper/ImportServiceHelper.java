/*
 * Expands orgId to its orgs under the view type through the org service, then keeps only the orgs
 * the current user has permission on. An org id of 0 or a null service result gives an empty list.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportServiceHelper {

    /**
     * 组织 orgId 下指定视图（如 "04" 生产）的组织，含自身，只保留当前用户有权限的组织。
     */
    public static Collection<Long> getUserHasPermOrgs(long orgId, String viewType) {
        if (orgId == 0L) {
            return new ArrayList<>();
        }
        List<Long> orgIds = OrgUnitServiceHelper.getAllToOrg("10", viewType, orgId, true);
        if (orgIds == null) {
            return new ArrayList<>();
        }
        Set<Long> permOrgs = PermissionServiceHelper.getPermOrgs(RequestContext.get().getCurrUserId());
        // The returned list keeps the service's order, reduced to the permitted orgs.
        orgIds.retainAll(permOrgs);
        return orgIds;
    }
}
