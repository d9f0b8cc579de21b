/*
 * Stand-in for the platform: opens transaction scopes on the current thread's store connection.
 */
package kd.bos.db.tx;

import kd.bos.orm.impl.EntityStore;

public class TX {

    private TX() {
    }

    /**
     * Joins the thread's transaction, or begins one.
     */
    public static TXHandle required() {
        EntityStore.Transaction current = EntityStore.get().currentTransaction();
        if (current != null) {
            return new TXHandle(current, false, null);
        }
        return new TXHandle(EntityStore.get().beginTransaction(), true, null);
    }

    /**
     * Begins a transaction, or inside one a nested scope that can roll back on its own.
     */
    public static TXHandle requiresNew() {
        EntityStore.Transaction current = EntityStore.get().currentTransaction();
        if (current != null) {
            return new TXHandle(current, false, current.setSavepoint());
        }
        return new TXHandle(EntityStore.get().beginTransaction(), true, null);
    }

    /**
     * A scope that begins no transaction; work in it runs as it would without the scope.
     */
    public static TXHandle notSupported() {
        return new TXHandle(null, false, null);
    }
}
