package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ImportServiceHelper {

    /**
     * 组织 orgId 下指定视图（如 "04" 生产）的组织，含自身。平台在此还按当前用户的组织权限收窄；
     * 本模块调用到的平台服务中没有权限服务，所以这里是组织关系中的全部组织。
     */
    public static Collection<Long> getUserHasPermOrgs(long orgId, String viewType) {
        if (orgId == 0L) {
            return new ArrayList<>();
        }
        List<Long> orgIds = OrgUnitServiceHelper.getAllToOrg("10", viewType, orgId, true);
        return orgIds == null ? new ArrayList<>() : orgIds;
    }
}
