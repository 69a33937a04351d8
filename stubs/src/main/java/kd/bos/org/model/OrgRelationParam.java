// Stand-in for the host platform: the question put to OrgUnitServiceHelper.getBizRelationOrgIds:
// which orgs of view type "to" are related to the org of view type "from".
package kd.bos.org.model;

public class OrgRelationParam {

    private String fromViewType;
    private String toViewType;
    private Long orgId;
    private boolean includeSelf;
    private String directViewType;

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isIncludeSelf() {
        return includeSelf;
    }

    public void setIncludeSelf(boolean includeSelf) {
        this.includeSelf = includeSelf;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
