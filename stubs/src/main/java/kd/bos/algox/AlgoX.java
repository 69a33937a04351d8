// Stand-in for the host platform (kd.bos.algox): a dataflow job run in memory, in this process.
package kd.bos.algox;

public class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new XPlan.Session(name);
    }
}
