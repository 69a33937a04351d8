// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** Items over both sides; an unqualified name is looked up on the left, then on the right. */
    JoinDataSet select(String[] items);

    /** Left items look on the left first, right items on the right first. */
    JoinDataSet select(String[] leftItems, String[] rightItems);

    DataSet finish();
}
