/*
 * Gates work on the availability of key management servers, with all instances sharing one static
 * cache of their status. execute waits under the class lock while another instance is refreshing.
 * It then either starts a VC query for KMIP cluster status or, if the cache needs no refresh,
 * completes at once with success. The callback stores the query result in the cache, turns "none
 * available" into an error, clears the refreshing flag and wakes the waiters. The flag and the
 * cache are both guarded by the class monitor.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CachedKMServers;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.ArrayOfCryptoManagerKmipClusterStatus;

public class CheckKMServerAction extends VcAction {
    private static final CPLogger logger = new CPLogger(CheckKMServerAction.class);
    private static CachedKMServers kmServers = new CachedKMServers();
    /**
     * True from the start of a VC status query until its callback runs; set and cleared only while
     * the class lock is held.
     */
    private static volatile boolean isRefreshing = false;
    /**
     * Each wait lasts at most this long, but the loop re-checks the flag, so a waiter keeps
     * waiting while a refresh is still outstanding.
     */
    private static final long WAIT_TIME_OUT = 120 * 1000; // 2 minutes

    public CheckKMServerAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        mSharesNum = 50;
    }

    public class CheckKMServerCallback extends VcCompletionCallback {

        private CheckKMServerCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {
            synchronized (CheckKMServerAction.class) {
                try {
                    // A success with a null result, as sent by the no-refresh path in execute,
                    // passes through without touching the cache.
                    if (status == VcTaskStatus.Success && result != null) {
                        kmServers
                                .updateKMServerCache((ArrayOfCryptoManagerKmipClusterStatus) result);
                        if (!kmServers.isKMServerAvailable()) {
                            status = VcTaskStatus.Error;
                            result = new CPException("Please check the KMServers. None is available.");
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Exception encountered during callback handling", e);
                } finally {
                    // Only the refreshing path clears the flag. notifyAll needs the class monitor,
                    // which the enclosing synchronized block holds.
                    if (isRefreshing) {
                        isRefreshing = false;
                        if (logger.isDebugEnabled()) {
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
    public void execute(ActionInParam actionParams) throws CPException {
        // A fresh callback for each execute replaces the one the base class set up.
        vcCallback = new CheckKMServerCallback(this);
        synchronized (CheckKMServerAction.class) {
            while (isRefreshing) {
                try {
                    logger.trace("KMservers is being checking. Waiting...");
                    // wait releases the class lock, which lets the refreshing callback enter its
                    // synchronized block and clear the flag.
                    CheckKMServerAction.class.wait(WAIT_TIME_OUT);

                } catch (InterruptedException e) {
                    logger.warn(
                            "CheckKMServerAction executor interrupted while waiting for CheckKMServerAction class lock");
                }
            }
            if (kmServers.isRefreshNeeded()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Refresh for KMserver is needed. Since"
                            + (kmServers.isKMServerAvailable() ? " validation is expired."
                                    : " none of KMServer is available."));
                }
                // Set before the query is issued so that concurrent executors block until the
                // callback resets it.
                isRefreshing = true;
                vcConnection.getKmipClustersCheckStatus(vcCallback);
            } else {
                // Called while the class lock is still held; the callback's synchronized block
                // re-enters it because Java monitors are reentrant.
                vcCallback.invoke(VcTaskStatus.Success, null);
            }
        }
    }
}
