// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

/** Used as a data set it holds the group keys and the sums added so far. */
public interface GroupbyDataSetX extends DataSetX {

    GroupbyDataSetX sum(String field);
}
