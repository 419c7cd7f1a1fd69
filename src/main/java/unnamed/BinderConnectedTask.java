/*
 * Runs once a binder arrives for a connection. It wraps the binder in the manager's remote
 * interface through the manager's stub factory, then marks the manager connected and finishes
 * binding. It then runs every queued task in order and empties the queue.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

import java.util.List;

public final class BinderConnectedTask extends ConnectionTask {
    public final BinderConnection connection;
    public final IBinder binder;

    public BinderConnectedTask(BinderConnection connection, IBinder binder) {
        this.connection = connection;
        this.binder = binder;
    }

    @Override
    public final void onConnected() {
        ConnectionManager mgr = connection.manager;
        ConnectionManager.setRemote(mgr, (IInterface) ConnectionManager.getStubFactory(mgr).asInterface(binder));
        ConnectionManager.markConnected(connection.manager);
        ConnectionManager.finishBinding(connection.manager);
        // The remote is set and the manager is marked connected before the queued tasks run, so
        // those tasks already see a live connection. The queue is cleared only after the loop, so
        // a task that throws leaves the queue unchanged.
        for (Runnable task : (List<Runnable>) ConnectionManager.pendingTasks(connection.manager)) {
            task.run();
        }
        ConnectionManager.pendingTasks(connection.manager).clear();
    }
}
