/*
 * Carries one cluster update batch from arrival to application. The constructor reads the
 * ClusterUID from two little-endian longs at bytes 8 and 16 of the batch and fetches or creates
 * the cluster's ClusterInfo. scheduled() must run next, setting ccs and chunk, before run() can
 * use them. run() loads the batch back from the chunk, applies it through runWithData() and
 * reports failures to ClusterInfo under its mutex.
 */
package org.daldaren.acorn.lru;

import org.daldaren.acorn.ClusterManager;
import org.daldaren.acorn.cluster.ClusterImpl;
import org.daldaren.acorn.exception.AcornAccessVerificationException;
import org.daldaren.acorn.exception.IllegalAcornStateException;
import org.daldaren.acorn.internal.ClusterUpdateProcessor;
import org.daldaren.db.service.Bytes;
import org.daldaren.db.service.ClusterUID;

public final class ClusterUpdateOperation {

    public final ClusterUID uid;

    protected final ClusterManager manager;

    protected final ClusterInfo info;

    /**
     * Holds the batch bytes. run() takes the bytes from the operation stored in the chunk, not
     * from this field.
     */
    public byte[] data;

    public ClusterStreamChunk chunk;

    public ClusterChangeSet ccs;

    /**
     * Package-private flags; failed also adds " [failed]" to toString().
     */
    boolean finished = false;
    boolean failed = false;

    public ClusterUpdateOperation(ClusterManager manager, byte[] data) throws IllegalAcornStateException, AcornAccessVerificationException {
        long cuid1 = Bytes.readLE8(data, 8);
        long cuid2 = Bytes.readLE8(data, 16);
        this.manager = manager;
        this.uid = ClusterUID.make(cuid1, cuid2);
        this.data = data;
        this.info = manager.clusterLRU.getOrCreate(uid, true);
    }

    public void finish() {
        // all the statements belonging to this batch were processed okay
        finished = true;
    }

    public void scheduled(String ccsInfoId) throws AcornAccessVerificationException, IllegalAcornStateException {
        ccs = new ClusterChangeSet(ccsInfoId, uid);
        // The chunk is looked up from this change set, and its id is then added to the manager's
        // current change set.
        chunk = ccs.getChunk(manager);
        manager.addIntoCurrentChangeSet(ccsInfoId);
    }

    public void run() throws AcornAccessVerificationException, IllegalAcornStateException {

        // here we fetch our statement batch from the chunk file, in case that was the only place where it existed

        ClusterUpdateOperation op = this;
        IllegalAcornStateException statementFailures;

        try {

            byte[] data = null;

            // The chunk is made resident under its mutex so that the operation at ccs.chunkOffset
            // can be read. That operation may be a different instance than this one, and the
            // failure handling below then applies to it.
            chunk.acquireMutex();
            try {
                chunk.makeResident();
                // now the changes are resident
                op = chunk.operations.get(ccs.chunkOffset);
                data = op.data;
            } finally {
                chunk.releaseMutex();
            }

            // process the operations:
            statementFailures = op.runWithData(data);

        } catch (Throwable t) {
            try {
                // If marking the failure throws too, that error is attached as suppressed and the
                // original throwable is rethrown.
                op.failed();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            throw t;
        }

        // Statement failures arrive after runWithData has already stored the cluster; only the
        // failed flag is set before they are thrown.
        if(statementFailures != null) {
            op.failed = true;
            throw statementFailures;
        }

    }

    private void failed() throws AcornAccessVerificationException, IllegalAcornStateException {
        // all the statements belonging to this batch have been processed up to a point, but
        // not all statements did complete. And thus it would be unwise to commit the changes.
        failed = true;
        finished = true;
        // The mutex is released in finally, so it is freed even when updateFailed throws.
        info.acquireMutex();
        try {
            info.updateFailed();
        } finally {
            info.releaseMutex();
        }
    }

    /**
     * Marks this update as abandoned and reports its changes as lost to the cluster info.
     *
     * @param cause why the update was abandoned
     */
    public void abandoned(IllegalAcornStateException cause) throws AcornAccessVerificationException, IllegalAcornStateException {
        // Sets the same flags as failed(), but the info receives updatesLost with the cause
        // instead of updateFailed.
        failed = true;
        finished = true;
        info.acquireMutex();
        try {
            info.updatesLost(cause);
        } finally {
            info.releaseMutex();
        }
    }

    public IllegalAcornStateException runWithData(byte[] data) throws IllegalAcornStateException, AcornAccessVerificationException {
        try {
            ClusterUpdateProcessor processor = new ClusterUpdateProcessor(manager, manager.support, data, this);
            // The processed cluster is stored with manager.update even when some statements
            // failed. Those failures are returned rather than thrown, so run() decides what to do
            // with them.
            ClusterImpl cluster = info.getForUpdate();
            cluster = processor.process(cluster);
            IllegalAcornStateException statementFailures = processor.statementFailures();
            manager.update(uid, cluster);
            return statementFailures;
        } catch (IllegalAcornStateException | AcornAccessVerificationException e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalAcornStateException(t);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ClusterUpdateOperation [uid=").append(uid).append("]")
        .append(" [info=").append(info).append("]")
        .append(" [ccs=").append(ccs).append("]")
        .append(" [chunk=").append("]")
        ;
        if(failed)
            sb.append(" [failed]");
        return sb.toString();
    }

}
