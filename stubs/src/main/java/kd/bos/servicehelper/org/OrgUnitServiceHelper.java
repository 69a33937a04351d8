// Stand-in for the host platform: org relations answered from stored rows.
// bos_org_relation rows (fromorg, fromviewtype, toorg, toviewtype) say that an org acting in one view
// type (e.g. "10" accounting, "04" production, "05" storage) is related to an org acting in another;
// a row with fromorg = toorg says the org itself also acts in the "to" view type and counts only when
// the caller asks to include the org itself. bos_org.company names the company an org belongs to.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    private static final String RELATION = "bos_org_relation";

    /** The orgs of view type toViewType related to orgId acting in view type fromViewType. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
        return relatedOrgs("fromorg", "toorg", fromViewType, toViewType, orgId, includeSelf);
    }

    /** As getAllToOrg; directViewType "fromorg" asks the reverse way (orgId on the "to" side). */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        if ("fromorg".equals(param.getDirectViewType())) {
            return relatedOrgs("toorg", "fromorg", param.getFromViewType(), param.getToViewType(), orgId,
                    param.isIncludeSelf());
        }
        return relatedOrgs("fromorg", "toorg", param.getFromViewType(), param.getToViewType(), orgId,
                param.isIncludeSelf());
    }

    private static List<Long> relatedOrgs(String givenSide, String answerSide, String fromViewType,
                                          String toViewType, long orgId, boolean includeSelf) {
        QFilter filter = new QFilter(givenSide, QCP.equals, orgId);
        filter.and("fromviewtype", QCP.equals, fromViewType);
        filter.and("toviewtype", QCP.equals, toViewType);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(RELATION, answerSide, new QFilter[]{filter}, "id")) {
            long related = row.getLong(answerSide);
            if ((related != orgId || includeSelf) && !orgIds.contains(related)) {
                orgIds.add(related);
            }
        }
        return orgIds;
    }

    /** The company of the org as a map of id, number and name; empty when the org has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeAdmin, Boolean checkStatus) {
        Map<String, Object> company = new HashMap<>(4);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "company",
                new QFilter[]{new QFilter("id", QCP.equals, orgId)});
        if (org == null || org.getLong("company") == 0L) {
            return company;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_org", "id,number,name",
                new QFilter[]{new QFilter("id", QCP.equals, org.getLong("company"))});
        if (row != null) {
            company.put("id", row.getLong("id"));
            company.put("number", row.getString("number"));
            company.put("name", row.getString("name"));
        }
        return company;
    }
}
