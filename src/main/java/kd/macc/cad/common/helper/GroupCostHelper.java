/*
 * Resolves group costing for cost accounts. getGroupAccounts finds the group account of a given
 * account (the account itself when it is the group account, otherwise its groupaccount) together
 * with every member that points at it. getGroupCropOrgIds and getGroupCropCostAccountIds reduce
 * those rows to org ids and account ids, and getGroupOrgCostaccountQFilter turns the org list into
 * a filter. getGroupCostaccountType supplies the isGroup and type pair that the filter method
 * expects.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

/**
 * 集团成本核算体系。A cost account (cal_bd_costaccount) that takes part in group costing has
 * isgroup set; its grouptype tells the group-level account (GROUP, which covers the orgs of its
 * member accounts) from a member account (COMMON). Members point at their group account through
 * groupaccount, and each account belongs to the accounting org in org.
 */
public class GroupCostHelper {

    private static final String ENTITY_COSTACCOUNT = "cal_bd_costaccount";

    /**
     * t1: the account takes part in group costing; t2: its type (GroupCostaccountTypeEnum value).
     * An unknown account is a plain one: (false, COMMON).
     */
    public static Tuple2<Boolean, String> getGroupCostaccountType(Long costAccountId) {
        DynamicObject account = costAccountId == null ? null : QueryServiceHelper.queryOne(ENTITY_COSTACCOUNT,
                "id,isgroup,grouptype", new QFilter("id", "=", costAccountId).toArray());
        if (account == null || !account.getBoolean("isgroup")) {
            return new Tuple2<>(Boolean.FALSE, GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
        }
        String type = account.getString("grouptype");
        // Any grouptype other than the GROUP code, including a blank one, is reported as COMMON,
        // so callers only see the two enum values.
        if (!GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(type)) {
            type = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
        }
        return new Tuple2<>(Boolean.TRUE, type);
    }

    /**
     * Org filter of the given entity for the cost account: a group account reads the bills of all
     * member orgs, any other account those of orgId. cad_plannedoutputbill keeps its accounting
     * org in accountorg, the other bills in org. The cost account itself is filtered by callers
     * where the entity carries one.
     */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity, Boolean isGroup,
            String type) {
        String orgField = "cad_plannedoutputbill".equals(entity) ? "accountorg" : "org";
        // Example: a group account in org 10 whose members belong to orgs 10 and 20 gives org in
        // (10, 20); a member account of that group gives org = orgId.
        if (Boolean.TRUE.equals(isGroup) && GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(type)) {
            return new QFilter(orgField, "in", getGroupCropOrgIds(orgId, costAccountId));
        }
        return new QFilter(orgField, "=", orgId);
    }

    /**
     * The orgs sharing the group of the cost account (orgId first); only orgId for a plain account.
     */
    public static List<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {
        Set<Long> orgIds = new LinkedHashSet<>(16);
        // orgId is added first so it leads the list, and the LinkedHashSet keeps insertion order
        // while dropping orgs shared by several accounts.
        orgIds.add(orgId);
        for (DynamicObject account : getGroupAccounts(costAccountId)) {
            orgIds.add(account.getLong("org"));
        }
        // Any 0 id is dropped, whether it comes from orgId or from an account row.
        orgIds.remove(0L);
        return new ArrayList<>(orgIds);
    }

    /**
     * The cost accounts of the group (costAccountId first); only costAccountId for a plain account.
     * The list is mutable: callers append 0L.
     */
    public static List<Long> getGroupCropCostAccountIds(Long costAccountId) {
        Set<Long> accountIds = new LinkedHashSet<>(16);
        // With a null costAccountId the result is a one-element list holding null, since
        // getGroupAccounts returns nothing for it.
        accountIds.add(costAccountId);
        for (DynamicObject account : getGroupAccounts(costAccountId)) {
            accountIds.add(account.getLong("id"));
        }
        return new ArrayList<>(accountIds);
    }

    /**
     * The group account of costAccountId (itself, or the one it points at) and all its members.
     */
    private static List<DynamicObject> getGroupAccounts(Long costAccountId) {
        DynamicObject account = costAccountId == null ? null : QueryServiceHelper.queryOne(ENTITY_COSTACCOUNT,
                "id,isgroup,grouptype,groupaccount", new QFilter("id", "=", costAccountId).toArray());
        if (account == null || !account.getBoolean("isgroup")) {
            return Collections.emptyList();
        }
        // Example: member 7 pointing at group 3 resolves to 3, and the query returns account 3
        // plus every account whose groupaccount is 3, including 7.
        long groupId = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(account.getString("grouptype"))
                ? costAccountId : account.getLong("groupaccount");
        QFilter filter = new QFilter("id", "=", groupId);
        // The or condition brings in the group account itself, so its org and id are part of the
        // result.
        filter.or(new QFilter("groupaccount", "=", groupId));
        return QueryServiceHelper.query(ENTITY_COSTACCOUNT, "id,org", filter.toArray());
    }
}
