// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CommitTimeoutException(String message) {
        super(message);
    }
}
