package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A node registered with a {@link JobBase}. When disposed it removes itself from the job's state: either by
 * replacing the state with the empty active state when it is the only node, or by unlinking itself from the
 * job's node list.
 */
public abstract class JobNode extends LinkedListNode implements NodeHandle, Incomplete {
    @Override public final boolean isActive() { return true; }

    /**
     * Returns the job this node belongs to.
     */
    public JobBase getParent() { return getJob(); }
    @Override public final NodeList getList() { return null; }
    public abstract boolean isCompleted();

    /**
     * The job this node is registered with.
     */
    public JobBase job;

    /**
     * Fails when job has not been assigned yet; the throw keeps this branch from falling through
     * to return null even if the helper returns.
     */
    public final JobBase getJob() {
        JobBase job = this.job;
        if (job == null) {
            ObjectEquality.throwUninitialized("job");
            throw null;
        }
        return job;
    }

    /**
     * Removes this node from its job. Each failed compare-and-set rereads the state and tries
     * again.
     */
    @Override
    public final void notifyCompletion() {
        JobBase nd = getJob();
        while (true) { // lock-free loop on state
            AtomicReferenceFieldUpdater stateUpdater = JobBase.STATE;
            Object state = stateUpdater.get(nd);
            if (state instanceof JobNode) {
                if (state != this) {
                    // another node is installed -- nothing to remove
                    return;
                }
                // this node is the whole state -- replace it with the empty active state
                BoolResult emptyActive = ProfileUtils.BOOLEAN_TRUE;
                // Retries only while the state is still this node; if another thread changed it,
                // the outer loop rereads the new state.
                do {
                    if (stateUpdater.compareAndSet(nd, state, emptyActive)) {
                        return;
                    }
                } while (stateUpdater.get(nd) == state);
            } else {
                // it is a different kind of state
                if (state instanceof Incomplete && ((Incomplete) state).getList() != null) {
                    // the state holds a node list -- unlink this node from it
                    while (true) {
                        // A node whose next is already a RemovedMarker was removed earlier, and a
                        // node linked to itself is not in any list; both need nothing.
                        AtomicReferenceFieldUpdater nextUpdater = LinkedListNode.nextUpdater;
                        Object next = nextUpdater.get(this);
                        if (next instanceof RemovedMarker) {
                            return;
                        }
                        if (next == this) {
                            return;
                        }
                        LinkedListNode nextNode = (LinkedListNode) next;
                        AtomicReferenceFieldUpdater removedRefUpdater = LinkedListNode.removedRefUpdater;
                        RemovedMarker removed = (RemovedMarker) removedRefUpdater.get(nextNode);
                        if (removed == null) {
                            removed = new RemovedMarker(nextNode);
                            removedRefUpdater.set(nextNode, removed);
                        }
                        do {
                            // Swinging next from the successor to the successor's marker is what
                            // marks this node removed; correctPrev then repairs the successor's
                            // back link.
                            if (nextUpdater.compareAndSet(this, next, removed)) {
                                nextNode.correctPrev();
                                return;
                            }
                        } while (nextUpdater.get(this) == next);
                    }
                }
                // States without a node list hold no link to this node.
                return;
            }
        }
    }

    public abstract void onCancelled(Throwable cause);

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "@" + CoroutineHelpers.hexIdentity(this) + "[job@" + CoroutineHelpers.hexIdentity(getJob()) + "]";
    }
}
