/*
 * Checks that the VC reports at least one usable key management server cluster, sharing one cached
 * result across all instances. A static cache and a refresh flag, both guarded by the class
 * monitor, let only one action query the VC connection at a time. Other actions wait on the
 * monitor until the callback clears the flag and calls notifyAll. The callback updates the cache
 * from the returned cluster status and turns the result into an error when no server is available,
 * before passing it on to VcAction.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CachedKMServers;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.ArrayOfCryptoManagerKmipClusterStatus;

public class CheckKMServerAction extends VcAction {
    private static final CPLogger logger = new CPLogger(CheckKMServerAction.class);

    //Keeps a single global reference to check for valid KMservers
    private static CachedKMServers kmServers = new CachedKMServers();
    /**
     * True while one action's VC query is outstanding; it is read and written under the class
     * monitor and cleared only in the callback.
     */
    private static volatile boolean isRefreshing = false;

    /**
     * Upper bound of each wait in milliseconds: 120 * 1000 = 120000, or two minutes. After that
     * the loop rechecks the flag and waits again if the refresh is still running.
     */
    private static final long WAIT_TIME_OUT = 120 * 1000;

    public CheckKMServerAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        mSharesNum = 50;
    }

    public class CheckKMServerCallback extends VcAction.VcCompletionCallback {

        private CheckKMServerCallback(final VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {
            // Uses the same monitor as execute, so the cache update and the flag reset cannot
            // interleave with a waiting or starting action.
            synchronized (CheckKMServerAction.class) {
                try {
                    // A non-success status or a null result leaves the cache untouched, and the
                    // status is passed through unchanged.
                    if (status == VcTaskStatus.Success && result != null) {
                        kmServers.updateKMServerCache((ArrayOfCryptoManagerKmipClusterStatus) result);
                        if (!kmServers.isKMServerAvailable()) {
                            //Report an error if no validated KMServers are found
                            status = VcTaskStatus.Error;
                            result = new CPException("Please check the KMServers. None is available.");
                        }
                    }
                }
                catch (Exception e) {
                    // Exceptions from the cache update are only logged; the finally block still
                    // clears the flag and forwards the status, rewritten or not.
                    logger.warn("Exception encountered during callback handling", e);
                }
                finally {
                    // Mark the check is finished and do the notify.
                    if (isRefreshing) {
                        isRefreshing = false;
                        if(logger.isDebugEnabled()){
                            logger.debug("Refresh is finished, notify all.");
                        }
                        CheckKMServerAction.class.notifyAll();
                    }
                    super.invoke(status, result);
                }
            }
        }
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        // A new callback for each execute replaces the inherited one, so the cache handling above
        // runs on completion.
        vcCallback = new CheckKMServerCallback(this);

        synchronized (CheckKMServerAction.class) {
            // A loop rather than a single wait, because a wakeup can come from a timeout or an
            // interrupt while the refresh is still running.
            while (isRefreshing) {
                try{
                    logger.trace("KMservers is being checking. Waiting...");
                    CheckKMServerAction.class.wait(WAIT_TIME_OUT);
                } catch (InterruptedException e) {
                    // Don't throw here; keep waiting for the refresh to finish.
                    logger.warn("CheckKMServerAction executor interrupted while waiting for CheckKMServerAction class lock");
                }
            }
            // Return success directly if no refresh is needed.
            if (kmServers.isRefreshNeeded()) {
                if(logger.isDebugEnabled()){
                    logger.debug("Refresh for KMserver is needed. Since" + (
                            kmServers.isKMServerAvailable() ? " validation is expired." : " none of KMServer is available."));
                }
                // Set before the query, so actions that arrive in the meantime wait instead of
                // issuing a second query.
                isRefreshing = true;
                vcConnection.getKmipClustersCheckStatus(vcCallback);
            }
            else {
                // The cache is still valid, so the action succeeds with a null result without
                // contacting VC.
                vcCallback.invoke(VcTaskStatus.Success, null);
            }
        }
    }
}
