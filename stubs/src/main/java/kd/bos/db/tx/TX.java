// Stand-in for the host platform: transactions on the one connection (a nested or new transaction joins the open one).
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle(true);
    }

    /**
     * Unlike the platform, where requiresNew opens its own independent transaction, this joins any
     * open one.
     */
    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    /** runs without opening a transaction */
    public static TXHandle notSupported() {
        return new TXHandle(false);
    }
}
