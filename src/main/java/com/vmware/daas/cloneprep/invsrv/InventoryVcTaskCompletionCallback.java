/*
 * Hands the outcome of an asynchronous vCenter task to a thread that blocks until it arrives.
 * invoke decides success: a Success status, or an Error carrying a CPVcSubsystemException that
 * reports a missing managed object during DestroyEntity. On success it also evicts objMoid from
 * the subsystem's folder cache. Whatever the outcome, invoke then sets the completion flag and
 * signals under the shared lock, and waitForTaskResult waits on that lock until the flag is set.
 * The flag is never cleared, so each instance serves one task.
 */
package com.vmware.daas.cloneprep.invsrv;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCompletionCallback;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class InventoryVcTaskCompletionCallback implements VcTaskCompletionCallback {
    private static final CPLogger logger = new CPLogger(InventoryVcTaskCompletionCallback.class);
    /**
     * Guards isCompelted; invoke signals the condition built from this lock, and waitForTaskResult
     * awaits it.
     */
    private final ReentrantLock vcTaskCallbackLock = new ReentrantLock();
    private final Condition vcTaskCompleteCondition = vcTaskCallbackLock.newCondition();

    // Variables passed into constructor and treated as final.
    private final IVcSubsystem vcSubsystem;
    private final String objMoid;
    private final VcOperationContext.VcOperation vcOp;

    // Variables that are non-final
    private transient boolean isCompelted = false;
    /**
     * Written by invoke before it takes the lock and read by waitForTaskResult once its wait ends.
     */
    private transient boolean isSuccessful = false;

    public InventoryVcTaskCompletionCallback(final IVcSubsystem vcSubsystem, final String objMoid,
            final VcOperationContext.VcOperation vcOp) {
        Assert.notNull(vcSubsystem, "VcSubsystem cannot be null");
        Assert.notNull(objMoid, "objMoid cannot be null");
        Assert.notNull(vcOp, "vcOp cannot be null");

        this.vcSubsystem = vcSubsystem;
        this.objMoid = objMoid;
        this.vcOp = vcOp;
    }

    @Override
    public ProfileEntry getProfileEntry() {
        // A new entry is built on each call, keyed by the subsystem's service URL.
        VcProfileEntry pe = new VcProfileEntry(this.vcSubsystem.getServiceUrl(), null);
        return pe;
    }

    @Override
    public void invoke(VcTaskStatus status, Object result) {
        try {
            // Any other status, or an Error whose result is not a CPVcSubsystemException, leaves
            // isSuccessful false, but the task still counts as completed.
            if (status == VcTaskStatus.Error) {
                if (result instanceof CPVcSubsystemException) {
                    CPVcSubsystemException e = (CPVcSubsystemException) result;
                    // Destroying an object that no longer exists is treated as a successful delete.
                    if (e.isMoNotFound() && this.vcOp == VcOperationContext.VcOperation.DestroyEntity) {
                        logger.warn("Managed Object: " + this.objMoid + " not found.  Consider deleted");
                        this.vcSubsystem.removeFolderFromCache(objMoid);
                        this.isSuccessful = true;
                    }
                }
            } else if (status == VcTaskStatus.Success) {
                this.vcSubsystem.removeFolderFromCache(objMoid);
                this.isSuccessful = true;
                if (logger.isDebugEnabled()) {
                    logger.debug("Vc Task: " + this.vcOp.getVcMethodName() + " completed successfully.");
                }
            }
        } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
        } finally {
            // Runs on every path, so an exception above cannot leave a waiter blocked forever.
            try {
                this.vcTaskCallbackLock.lock();
                this.isCompelted = true;
                this.vcTaskCompleteCondition.signalAll();
            } finally {
                this.vcTaskCallbackLock.unlock();
            }
        }
    }

    boolean waitForTaskResult() {
        try {
            this.vcTaskCallbackLock.lock();
            // Check the flag under the lock so a completion signalled before waiting is not missed
            while (!this.isCompelted) {
                this.vcTaskCompleteCondition.await();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } finally {
            this.vcTaskCallbackLock.unlock();
        }
        return this.isSuccessful;
    }

    @Override
    public VcAction getAction() {
        return null;
    }
}
