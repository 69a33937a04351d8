// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo;

/** Common supertype of the outputs a DataSetX job can write to. */
public interface Output {

    String getId();
}
