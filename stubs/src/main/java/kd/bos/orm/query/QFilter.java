// Stand-in for the host platform: a filter on an entity's properties (dotted paths allowed), combined with and/or;
// and()/or() change this filter and return it. Turned into SQL by Orm.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one condition or raw expression plus its joined filters, and toString wraps each join in
 * parentheses, so a = 1 joined with b = 2 prints as (a = 1 AND b = 2).
 */
public class QFilter {

    final String property;
    final String cp;
    final Object value;
    /** a raw expression from QFilter.of */
    final String expression;
    /** the filters joined on, each as {"and"|"or", QFilter} */
    final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, String expression) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
    }

    public static QFilter of(String expression) {
        return new QFilter(null, null, null, expression);
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"AND", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"OR", other});
        return this;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expression != null ? expression : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.insert(0, '(').append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
