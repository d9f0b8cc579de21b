/*
 * Stand-in for the platform: one scope of a transaction; closing it ends the scope.
 */
package kd.bos.db.tx;

import kd.bos.orm.impl.EntityStore;

/**
 * A scope that {@link TX} opened. The outermost scope of a thread commits on close, or rolls back
 * when any scope in it was marked; a requires-new scope inside another keeps a savepoint and rolls
 * back to it when it was marked itself.
 */
public class TXHandle implements AutoCloseable {

    private final EntityStore.Transaction transaction;

    private final Object savepoint;

    private final boolean owner;

    private boolean rollback;

    private boolean closed;

    TXHandle(EntityStore.Transaction transaction, boolean owner, Object savepoint) {
        this.transaction = transaction;
        this.owner = owner;
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
        if (transaction != null && savepoint == null) {
            transaction.markRollback();
        }
    }

    @Override
    public void close() {
        if (closed || transaction == null) {
            return;
        }
        closed = true;
        if (savepoint != null) {
            transaction.releaseSavepoint(savepoint, rollback);
        } else if (owner) {
            transaction.end();
        }
    }
}
