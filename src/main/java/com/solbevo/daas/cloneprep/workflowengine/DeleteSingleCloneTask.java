/*
 * Builds the ordered chain of actions that removes one clone VM from vCenter. It can also detach
 * and move a persistent disk, and remove the clone's AD computer account. The constructor resolves
 * the VM from the clone UUID and reads the AD and disk options from the delete spec. It then calls
 * build, which chains shutdown, wait for power off, the optional disk links, destroy and the
 * optional AD removal. The post step of the wait link can rewrite the site inside adSpec before
 * the AD removal runs. A WRITE inter-task lock keyed on the clone UUID makes this task contend
 * with the other single-clone task types.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.CreateFolderOnDatastoreAction;
import com.solbevo.daas.cloneprep.action.DestroyEntityAction;
import com.solbevo.daas.cloneprep.action.DetachDiskAction;
import com.solbevo.daas.cloneprep.action.MoveDiskAction;
import com.solbevo.daas.cloneprep.action.NoOpAction;
import com.solbevo.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.solbevo.daas.cloneprep.action.ShutdownVmAction;
import com.solbevo.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.solbevo.daas.cloneprep.cache.CPDatastore;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.solbevo.daas.cloneprep.common.ClonePrepContext;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.DetachDiskSpec;
import com.solbevo.daas.cloneprep.service.DiskInfo;
import com.solbevo.daas.cloneprep.service.GuestCustomizationSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.vim25hic.VirtualDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Task which constructs deletion actions
 */
public class DeleteSingleCloneTask extends SingleCloneTask implements ActionListGenerator {
    private static final CPLogger logger = new CPLogger(DeleteSingleCloneTask.class);
    private final IVcConnection vcConnection;
    /**
     * Null when the clone VM cannot be found, either from null lookups or a not-found exception;
     * build then emits only a no-op link.
     */
    private CPVirtualMachine cpVm;
    /**
     * Resource pool of the VM, read only when a detach disk spec is present; handed to the detach,
     * folder and move actions.
     */
    private String rpMoid;
    /**
     * Cleared when AD work happens out of band or the account is kept; decides whether the chain
     * ends with an AD removal link.
     */
    private boolean doAd = true;
    /**
     * May be null when doAd is false; the wait link's post step can overwrite its site field in
     * place.
     */
    private AdConfig.AdConnectionSpec adSpec;

    private DetachDiskSpec detachDiskSpec;

    /**
     * True only for SYSPREP customization with a MICROSOFT_SYSPREP domain join; gates the
     * preferred-site lookup after power off.
     */
    private final boolean isSysprepDomainJoin;
    private boolean detachDiskPresent = false;

    public DeleteSingleCloneTask(Request request, IVcConnection vcConnection, String cloneUuid, CloneDeleteSpec deleteSpec) throws CPException {
        super(request,cloneUuid);
        Assert.notNull(request, "Request is null.");
        Assert.notNull(vcConnection, "vcConnection is null");
        Assert.notNull(deleteSpec, "CloneDeleteSpec is null");
        this.vcConnection = vcConnection;
        this.adSpec = deleteSpec.adConnSpec;
        // Out-of-band AD handling is checked before preserveAdAccount; only when neither applies
        // is an AD connection spec required, because the remove-AD link asserts it is non-null.
        if(ClonePrepContext.get().isOutOfBandAdOperation()) {
            this.doAd = false;
        } else if(deleteSpec.preserveAdAccount) {
            this.doAd = false;
        } else {
            Assert.notNull(deleteSpec.adConnSpec, "AdConnectionSpec is required");
        }

        // Both the customization type and the join type must match; with no guest customization
        // spec the flag stays false.
        if (deleteSpec.guestCustSpec != null &&
                deleteSpec.guestCustSpec.custType.equals(GuestCustomizationSpec.CloneCustomizationType.SYSPREP) &&
                deleteSpec.guestCustSpec.joinType.equals(GuestCustomizationSpec.DomainJoinType.MICROSOFT_SYSPREP)) {
            isSysprepDomainJoin = true;
        } else {
            isSysprepDomainJoin = false;
        }

        if(deleteSpec.diskActionSpec != null && deleteSpec.diskActionSpec.detachDiskSpec != null) {
            detachDiskSpec = deleteSpec.diskActionSpec.detachDiskSpec;
            detachDiskPresent = true;
        }

        try {
            // A null result from the first lookup is retried with "$" appended to the clone UUID;
            // if both return null, cpVm stays null and the task becomes a no-op.
            this.cpVm = this.vcConnection.getVirtualMachineByCloneUUID(cloneUuid);
            if (cpVm == null) {
                cpVm = this.vcConnection.getVirtualMachineByCloneUUID(cloneUuid + "$");
            }
            // rpMoid is only used by the disk actions, so it is fetched only when those will be
            // built.
            if(detachDiskPresent && cpVm != null) {
                rpMoid = cpVm.getResourcePool();
            }
        } catch (CPVcObjectNotFoundException e) {
            // If VM not found, then it was already cleaned up. in such a case deletion is success.
            logger.info("Failed to retrieve vm moid based on clone uuid: " + cloneUuid + " Treat VM deletion as success.");
        }
        // build reads cpVm, rpMoid, doAd, adSpec and the detach spec, so it must run after all of
        // them are set above.
        this.addActionLinks(build(vcConnection.getVcVersion()));
        this.setInterTaskLock(getDeleteSingleCloneLock(cloneUuid));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
	    // Shares are summed over the actions just added, so this must come after addActionLinks.
	    taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Returns the links in run order. For a found VM with disk actions and AD removal there are
     * seven links: shutdown, wait, detach, create folder, move, destroy, remove AD account. With
     * neither option there are three. Version support is checked first.
     */
    @Override
    public List<ActionLink> build(final VcVersion version) throws CPException {
        version.validateVersionSupport();
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();
        if (this.cpVm == null) {
            actionLinks.add(NoOpAction.constructSimpleNoOpAction(this));
        } else {
            final String vmMoId = cpVm.getMoid();
            final String vmName = cpVm.getName();
            actionLinks.add(constructActionLinkToShutdownClone(vmMoId));
            actionLinks.add(constructActionLinkToWaitForClonePowerOff(vmMoId, vmName));
            // The disk actions follow the power off, so the persistent disk is detached and moved
            // out once the guest is off, while the VM still exists, ahead of destroy.
            if(detachDiskPresent) {
                List<ActionLink> detachActions = detachPersistentDiskActions();
                if (detachActions != null) {
                    actionLinks.addAll(detachActions);
                }
            }
            actionLinks.add(constructActionLinkForDestroyVm(vmMoId));
            if (doAd) {
                // The computer name and OS type are taken from the cached VM at build time, while
                // the VM still exists.
                String computerName = cpVm.getComputerHostName();
                boolean isLinuxVm = cpVm.isLinuxVm();
                actionLinks.add(constructActionLinkForRemoveAdAccount(adSpec, computerName, isLinuxVm));
            }
        }
        return actionLinks;
    }

    /**
     * Asserts that both the AD spec and the computer name are non-null; the link has no pre or
     * post step, so the action gets its inputs only through its constructor.
     */
    private ActionLink constructActionLinkForRemoveAdAccount(AdConfig.AdConnectionSpec adConnSpec, String computerName, boolean isLinuxVm) {
        Assert.notNull(adConnSpec, "Ad spec is null");
        Assert.notNull(computerName, "computerName is null");
        RemoveFromAdDomainAction removeAdAcctAction = new RemoveFromAdDomainAction(this, adConnSpec,
                computerName, isLinuxVm);
        ActionLink actionLink = new ActionLink(removeAdAcctAction,
                (PreActionExecute)null,
                (PostActionExecute)null,
                null);
        return actionLink;
    }

    /**
     * Action link to power off VM if it is powered on. Inheritance needed in case VM is already powered off
     * and next ActionLink will wait for the clone power off task.
     */
    private ActionLink constructActionLinkToShutdownClone(final String vmMoId) throws CPException {
        // The pre step captures the VM moid and hands it over as the execute parameter when the
        // link runs.
        ShutdownVmAction shutdownAction = new ShutdownVmAction(this, this.vcConnection, null, true);
        ActionLink actionLink = new ActionLink(shutdownAction,
                new PreActionExecute() {
                    public ActionInParam invoke() throws CPException {
                        return new ShutdownVmAction.ExecuteParam(vmMoId);
                    }
                },
                (PostActionExecute)null,
                null);
        return actionLink;
    }

    /**
     * The pre step supplies the moid and name to the wait action; the post step runs the
     * preferred-site lookup once the VM is off, ahead of destroy and AD removal in the list.
     */
    private ActionLink constructActionLinkToWaitForClonePowerOff(final String vmMoId, final String vmName) {
        WaitThenPowerOffCloneAction waitForPowerOff = new WaitThenPowerOffCloneAction(this, this.vcConnection, null, true);
        PreActionExecute preAction =  new PreActionExecute() {
            public ActionInParam invoke() throws CPException {
                return new WaitThenPowerOffCloneAction.ExecuteParam(vmMoId, vmName);
            }
        };
        PostActionExecute postAction = new PostActionExecute() {
            public void invoke(Action inheritAction) {
                preservePreferredSiteForAdBind();
            }
        };
        ActionLink actionLink = new ActionLink(waitForPowerOff, preAction, postAction, null);
        return actionLink;
    }

    /**
     * When guest customization is SYSPREP and the domain join type is MICROSOFT_SYSPREP, remove the AD account
     * in the same AD site as when the customization was done. AdConnSpec furnished in the DeleteSpec may not
     * contain the site, so the preferred site is read from the VM's extra config.
     */
    private void preservePreferredSiteForAdBind() {
        if(!isSysprepDomainJoin) {
            return;
        }

        String preferredSite = null;

        // Reads the preferred site from the VM's guestinfo extra-config property and writes it
        // into adSpec.adConnId.site, the same spec object passed to the remove-AD action at build
        // time. Any exception, including a null site rejected by the assert, is only logged at
        // debug level, and the site stays as given.
        try {
            preferredSite = vcConnection.getSingleProperty(cpVm.getMoid(), MoType.VIRTUAL_MACHINE,
                    VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_SITE.getExtraConfigValueProperty(),
                    String.class);

            Assert.notNull(preferredSite, "Preferred Site is NULL");
            logger.debug("Setting preferred AD site for vm {} delete operation to {}",
                    new Object[] {cpVm.getName(), preferredSite});
            adSpec.adConnId.site = preferredSite;
        } catch (Exception e) {
            logger.debug("Failed to retrieve preferred site for clone {}.", new Object[] {cpVm.getName(), e});
        }
    }

    private ActionLink constructActionLinkForDestroyVm(final String vmMoId) {
        // The moid is asserted at build time; the entity type VIRTUAL_MACHINE is passed with it
        // only when the link runs.
        Assert.notNull(vmMoId, "Vm MoId is null");
        DestroyEntityAction deleteAction = new DestroyEntityAction(this, this.vcConnection, null);
        ActionLink actionLink = new ActionLink(deleteAction,
                new PreActionExecute() {
                    public ActionInParam invoke() throws CPException{
                        return new DestroyEntityAction.ExecuteParam(vmMoId, MoType.VIRTUAL_MACHINE);
                    }
                },
                (PostActionExecute)null,
                null);
        return actionLink;
    }

    /**
     * contendsOn names the create, delete, power-op, resync and finalize single-clone tasks, so a
     * second delete of a clone also contends with this lock.
     */
    private static LockManager.InterTaskLock getDeleteSingleCloneLock(String cloneUUID){
        // All other active Single clone tasks must run before delete is carried out.
        return new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE, DeleteSingleCloneTask.class) {
            @Override
            protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
                return otherLock.taskClz == CreateSingleCloneTask.class ||
                        otherLock.taskClz == DeleteSingleCloneTask.class ||
                        otherLock.taskClz ==  SingleClonePowerOpTask.class ||
                        otherLock.taskClz == ResyncSingleCloneTask.class ||
                        otherLock.taskClz == FinalizeSingleCloneTask.class;
            }
        };
    }

    /**
     * This method checks the detachdisk spec and update action links to detach specified persistent disk
     */
    protected List<ActionLink> detachPersistentDiskActions() throws CPException {
        // Detach disk operation
        final DiskInfo.DetachableDiskInfo diskInfo = detachDiskSpec.detachableDiskInfo;
        List<ActionLink> actionLinkList;
        // Returns null rather than an empty list in both nothing-to-detach cases; build skips a
        // null result.
        if(diskInfo == null) {
            // Nothing to do
            logger.debug("No detachable disk info found for VM {}", new Object[]{cpVm.getMoid()});
            return null;
        }

        actionLinkList = new ArrayList<ActionLink>();

        // The disk is found on the VM by its name and wrapped in a one-element array for the
        // detach action.
        final VirtualDevice[] diskToDetach =
                new VirtualDevice[] {vcConnection.getDiskFromVm(cpVm.getMoid(), diskInfo.existingDiskInfo.diskName)};
        if (diskToDetach == null || diskToDetach[0] == null) {
            logger.debug("No disk in path {} to detach found for VM {}", new Object[] {diskInfo.existingDiskInfo.diskPath,
                    cpVm.getMoid()});
            return null;
        } else {
            actionLinkList.add(detachExistingPersistentDisks(cpVm.getMoid(), diskToDetach));
            // Create a separate action for disk folder creation
            CPDatastore ds = vcConnection.getDatastoreByMoid(diskInfo.datastoreMoid);
            // Example: a datastore named ds1 gives the folder "[ds1] DetachedDisks", and a disk
            // named data.vmdk gets the destination "[ds1] DetachedDisks/data.vmdk".
            String detachedDiskFolderName = "[" + ds.getName() + "] DetachedDisks";
            // Folder creation is a separate link placed after the detach and before the move into
            // that folder.
            actionLinkList.add(createFolderOnDatastore(detachedDiskFolderName));
            String destinationPath = detachedDiskFolderName + "/" + diskInfo.existingDiskInfo.diskName;
            actionLinkList.add(moveDisk(cpVm.getMoid(), diskInfo.existingDiskInfo.diskPath, destinationPath));
            return actionLinkList;
        }
    }

    protected ActionLink detachExistingPersistentDisks(final String vmMoid,
            final VirtualDevice[] detachDisks) {
        DetachDiskAction detachDiskAction = new DetachDiskAction(this, this.vcConnection, this.rpMoid, vmMoid);
        ActionLink actionLink = new ActionLink(detachDiskAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        // The VM is fetched again by moid when the link runs, so the detach action
                        // gets the VM as it is after power off, not the object cached at
                        // construction.
                        CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
                        return new DetachDiskAction.ExecuteParam(vm, detachDisks);
                    }
                },
                null, null
        );

        return actionLink;
    }

    protected ActionLink createFolderOnDatastore(String folderName)
            throws CPException {
        // Returns null when no VM was resolved; build only reaches the disk actions when cpVm is
        // non-null.
        if (cpVm == null) {
            return null;
        }
        // The datacenter that holds the clone VM is passed to the folder action together with the
        // folder path.
        String dcMoid = vcConnection.getDatacenter(cpVm.getMoid());
        CreateFolderOnDatastoreAction createFolderOnDatastoreAction =
                new CreateFolderOnDatastoreAction(this, vcConnection, this.rpMoid, dcMoid, folderName);
        ActionLink actionLink = new ActionLink(createFolderOnDatastoreAction, null, null, null);
        return actionLink;
    }

    protected ActionLink moveDisk(String vmMoid, String sourcePath, String destPath) {
        // Both paths are datastore paths; the destination has the form built in
        // detachPersistentDiskActions, for example "[ds1] DetachedDisks/data.vmdk".
        MoveDiskAction moveDiskAction =
                new MoveDiskAction(this, this.vcConnection, this.rpMoid, vmMoid, sourcePath, destPath);
        ActionLink actionLink = new ActionLink(moveDiskAction, null, null, null);
        return actionLink;
    }
}
