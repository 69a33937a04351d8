/*
 * Builds the org visibility filter for a base data entity from its metadata: the org field is
 * createorg when the entity defines it and manuorg otherwise.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料按组织控制的可见范围。
 */
public class MatBaseDataFilterHelper {

    /**
     * 这些组织可见的记录：创建组织（实体没有 createorg 时为 manuorg）在 orgIds 中，
     * 或实体有控制策略字段 ctrlstrategy 且为全局共享（"5"）。
     */
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        String orgField = type.getProperty("createorg") != null ? "createorg" : "manuorg";
        QFilter filter = new QFilter(orgField, "in", orgIds);
        if (type.getProperty("ctrlstrategy") != null) {
            // Entities without ctrlstrategy are filtered on the org field alone.
            filter = filter.or(new QFilter("ctrlstrategy", "=", "5"));
        }
        return filter;
    }
}
