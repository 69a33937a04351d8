// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

public interface JoinDataSetX {

    JoinDataSetX on(String leftField, String rightField);

    DataSetX select(String[] leftFields, String[] rightFields);
}
