// Stand-in for the host platform: turns a saved FilterCondition into a QFilter on the entity
// (the rows name the entity's fields, so the entity type adds nothing here).
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue();
            boolean listCp = "in".equals(cp) || "not in".equals(cp);
            Object value = listCp ? values : (values.isEmpty() ? null : values.get(0));
            QFilter filter = new QFilter(row.getFieldName(), cp, value);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
