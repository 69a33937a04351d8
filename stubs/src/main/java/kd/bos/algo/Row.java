// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** A row; every getter returns the boxed value (null stays null). */
public interface Row {

    Object get(int index);

    Object get(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    String getString(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);
}
