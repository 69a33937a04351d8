// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
