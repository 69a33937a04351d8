// Stand-in for the host platform (kd.bos.algo): a small in-memory data-set engine.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.Output;

/** The job runs; its rows are dropped. */
public class IgnoreOutput implements Output {

    private final String id = "ignore-" + UUID.randomUUID();

    @Override
    public String getId() {
        return id;
    }
}
