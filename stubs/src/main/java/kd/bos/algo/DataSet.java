// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows in memory. Iterating (for-each or hasNext/next) consumes the rows like an iterator; copy()
 * gives an independent data set over the rows not yet read. Every other operation returns a new
 * data set over the rows not yet read and leaves this one as it is.
 */
public interface DataSet extends Iterable<Row> {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    @Override
    Iterator<Row> iterator();

    boolean isEmpty();

    void close();

    DataSet copy();

    DataSet select(String exprs);

    DataSet select(String[] exprs);

    DataSet filter(String expr);

    DataSet addField(String expr, String name);

    DataSet addFields(String[] exprs, String[] names);

    DataSet addNullField(String name);

    DataSet removeFields(String... fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    DataSet union(DataSet... others);

    DataSet distinct();

    DataSet orderBy(String[] fields);

    DataSet executeSql(String sql);
}
