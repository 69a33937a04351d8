// Stand-in for the host platform: a handle on the transaction of the one connection; the outermost handle commits
// on commit() or close(), or rolls back when any handle was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class TXHandle implements AutoCloseable {

    private static int depth;
    private static boolean rollbackOnly;

    private final boolean active;
    private boolean done;

    TXHandle(boolean active) {
        this.active = active;
        if (active) {
            synchronized (DB.class) {
                try {
                    if (depth == 0) {
                        DB.connection().setAutoCommit(false);
                        rollbackOnly = false;
                    }
                    depth++;
                } catch (SQLException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
    }

    public void markRollback() {
        if (active) {
            rollbackOnly = true;
        }
    }

    public void commit() {
        finish();
    }

    @Override
    public void close() {
        finish();
    }

    private void finish() {
        if (!active || done) {
            return;
        }
        done = true;
        synchronized (DB.class) {
            if (--depth > 0) {
                return;
            }
            try {
                Connection conn = DB.connection();
                if (rollbackOnly) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
