/*
 * Runs a vCenter operation as a workflow action and finishes it through a completion callback
 * instead of a return value. The constructor picks the action's service endpoint and creates a
 * VcCompletionCallback bound to this action. When the VC result arrives, invoke asks the
 * handleVcResult hook whether to retry. A retry waits and re-runs the current action through the
 * WorkflowEngine, up to five times per action instance. Otherwise invoke records a completion
 * result on the task and notifies it. The network helpers build a NetworkConfigInstruction of
 * device specs plus the networks whose cache ports they reserved or released, and
 * rollbackReservedNetworks reverses that bookkeeping.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCompletionCallback;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.daas.cloneprep.workflowengine.VcServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualEthernetCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class for actions that interact with the VC. Completion of the VC
 * operation is reported through a {@link VcCompletionCallback}, which may
 * retry the current action when the subclass requests it.
 *
 */
public abstract class VcAction extends Action {

    private static final CPLogger logger = new CPLogger(Action.class);

    /**
     * Connection used for endpoint lookup, network cache port bookkeeping, fault handling and
     * profiling URLs; subclasses issue their VC calls through it.
     */
    final protected IVcConnection vcConnection;
    /**
     * Counts retries already made by this action instance; it is set to zero only in the
     * constructor, so the cap of five in invoke covers every retry across all callback
     * invocations.
     */
    private int retryNum;

    /**
     * Created once in the constructor; subclasses report their VC outcome by calling invoke on it,
     * as WaitForCloneCustomizationAction does.
     */
    protected VcCompletionCallback vcCallback;

    /**
     * Mutable out-parameter that handleVcResult fills: retry requests a re-run of the current
     * action, and fixedDelay is passed to Util.waitBetweenRetries to choose the wait between
     * attempts.
     */
    public static class RetryOperation {
        public boolean retry = false;
        public boolean fixedDelay = false;
    }

    /**
     * Completion callback for a VC action.
     *
     */
    public class VcCompletionCallback implements VcTaskCompletionCallback {

        /**
         * The owning action; the VcAction constructor passes itself, so this is the same object as
         * VcAction.this.
         */
        private final VcAction vcAction;
        /**
         * The VC profile entry last handed out by getProfileEntry; invoke ends it when profiling
         * is enabled.
         */
        private ProfileEntry profile;

        protected VcCompletionCallback(VcAction vcAction) {
            this.vcAction = vcAction;
        }

        /**
         * Handles one VC outcome. It either schedules a retry and returns without touching the
         * task, or maps the status to a completion result and always ends by calling
         * notifyTaskReady.
         */
        @Override
        public void invoke(VcTaskStatus status, Object result) {
            Assert.notNull(status, "Invalid enum value for status: null");
            // The profile is ended before any retry wait or result handling, so its timing stops
            // when the VC outcome is reported.
            if (ProfileEntry.isEnabled() && profile != null) {
                profile.end();
                if (logger.isDebugEnabled()) {
                    logger.debug(profile.getProfile());
                }
            }

            RetryOperation retryOperation = new RetryOperation();
            retryOperation.retry = false;     // Assume, no retry
            // The subclass hook decides the retry; the base implementation leaves retry false, so
            // plain VcActions never retry.
            handleVcResult(status, result, retryOperation);
            // Retries only while fewer than five have been made. Example: on the sixth request
            // retryNum is already 5, so control falls through to result handling with retry still
            // true, and the warning below is logged.
            if (retryOperation.retry && retryNum < 5) {
                ++retryNum;
                if (ProfileEntry.isEnabled() && vcAction.getProfileEntry() != null) {
                    // Marks the action's profile as waiting for the duration of the back-off
                    // sleep.
                    vcAction.getProfileEntry().goWait();
                }
                /*
                 * Only the current action is retried instead of the entire task.
                 */
                Util.waitBetweenRetries(retryNum, retryOperation.fixedDelay, 7);
                logger.info("Retrying " + getClass().getName()
                        + " action with retry no. " + retryNum);
                try {
                    // Re-runs only this action. The return below skips setResult and
                    // notifyTaskReady, so the task is not notified by this invocation.
                    WorkflowEngine.getInstance().retryCurrentAction(VcAction.this.getParentTask());
                } catch (CPException ce) {
                    logger.error("Hit unexpected error while retrying this action. " +
                            "Treat current retry as a failure", ce);
                    // A failed retry is fed back as an Error outcome. handleVcResult may ask to
                    // retry again, but retryNum has already been incremented, so the recursion
                    // stops at the cap of five.
                    this.invoke(VcTaskStatus.Error, ce);
                }

                return;
            }

            try {
                // Maps the VC status to the task's completion result; only Success records no
                // exception.
                switch (status) {
                case Success:
                    if (logger.isDebugEnabled()) {
                        logger.debug("The VC Operation completed successfully with result: "
                                + result);
                    }
                    setResult(TaskStateDo.CompletionResult.Success, null);
                    break;
                case Error:
                    // An Error outcome must carry an exception. A result that is not a CPException
                    // makes the cast below throw, and the catch logs it while finally still
                    // notifies the task.
                    Assert.notNull(result, "VC operation failed but there is no exception object.");
                    if (result instanceof CPVcSubsystemException) {
                        // Hands the VC fault to the connection's handleMONF before the failure is
                        // recorded.
                        vcConnection.handleMONF(((CPVcSubsystemException) result).getVcFault());
                    }
                    logger.warn("The VC Operation failed with error: " + result.toString());
                    setResult(TaskStateDo.CompletionResult.Failed, (CPException) result);
                    break;
                case TimedOut:
                    logger.warn("The VC Operation timedout");
                    Assert.notNull(result, "VC operation timed out but there is no exception object.");
                    setResult(TaskStateDo.CompletionResult.Failed, (CPException) result);
                    break;
                default:
                    String name = status == null ? "null" : status.name();
                    logger.error("Unknown VcTaskStatus: " + name);
                    setResult(TaskStateDo.CompletionResult.Failed,
                              new CPException("Unkown VcTaskStatus: " + name));
                    break;
                }

                // Retry can still be true here only when the retry cap was reached.
                if (retryOperation.retry) {

                    logger.warn("Failed with maximum " + retryNum + " retries on action: "
                            + getClass().getName());

                }

                // Records the final retry count on the action's profile, including zero when no
                // retry happened.
                if (ProfileEntry.isEnabled() && vcAction.getProfileEntry() != null) {
                    vcAction.getProfileEntry()
                        .addProfileDetail(ProfileEntry.ProfileField.RETRY_COUNT, "" + retryNum);
                }
            } catch (Exception e) {
                logger.error("Error occurred executing the invoke method during " +
                        "VcTaskCompletionCallback. " + e + " Proceed with next Task");
            } finally {
                // Runs on every non-retry path, including failures in setResult, so the task is
                // always told the action is done.
                notifyTaskReady();
            }
        }

        /**
         * Creates a new VcProfileEntry for the connection's URL, nested under the action's entry,
         * on every call. It remembers only the latest one, so a second call replaces the entry
         * that invoke will end.
         */
        @Override
        public ProfileEntry getProfileEntry() {
            ProfileEntry vcPe = new VcProfileEntry(vcConnection.getServiceUrl(),
                    vcAction.getProfileEntry());
            profile = vcPe;
            return vcPe;
        }

        @Override
        public VcAction getAction() {
            return vcAction;
        }
    }

    /**
     * The endpoint is cluster-scoped when rpMoid resolves to a compute resource; otherwise it is a
     * generic VirtualCenter endpoint for the connection's URL.
     */
    public VcAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask);

        Assert.notNull(parentTask, "Null param: parentTask");
        Assert.notNull(vcConnection, "Null param: vcConnection");
        if (rpMoid != null) {
            // The resource pool's cluster supplies the moid and size used to build the VC
            // endpoint.
            CPComputeResource compute = vcConnection.getClusterForResourcePool(rpMoid);
            if (compute != null) {
                mSrvEndPoint = new VcServiceEndPoint(vcConnection.getServiceUrl(),
                        compute.getMoid(),
                        compute.size());
            }
        }
        // Used when rpMoid is null, when no cluster was found for it, or when no endpoint was
        // otherwise set.
        if (mSrvEndPoint == null) {
            mSrvEndPoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.VirtualCenter,
                    vcConnection.getServiceUrl());
        }

        this.vcConnection = vcConnection;
        retryNum = 0;
        vcCallback =  new VcCompletionCallback(this);

    }

    /**
     * Action specific handler for the VC request result.
     * Overridden by VcActions which can be retried; setting
     * retryOperation.retry requests a retry of the current action.
     *
     * @param status VC Task status
     * @param result VC Task result object
     * @param retryOperation receives the retry decision
     */
    protected void handleVcResult(VcTaskStatus status,
            Object result,
            RetryOperation retryOperation) {
        Assert.notNull(retryOperation, "retryAction param is null");

        // The default is never to retry, whatever the status or result.
        retryOperation.retry = false;
    }

    /**
     * The base implementation ignores the exception and never requests a retry.
     */
    protected void checkRetryForNativeSnapshotError(CPVcSubsystemException vcException,
            RetryOperation retryOperation) {

        retryOperation.retry = false;

    }

    /**
     * Undoes cache port bookkeeping from handleNetwork or handleNetworkMultiNic. It releases each
     * network listed as reserved and re-reserves each one listed as released. A null instruction,
     * which handleNetwork returns when there is nothing to do, is ignored, and a failure on one
     * network is only logged before the loop continues.
     */
    public void rollbackReservedNetworks(VcUtil.NetworkConfigInstruction instruction) {
        if (instruction == null) { return; }

        List<CPNetwork> reserved = instruction.reservedNetworks;
        if (reserved != null) {
            for(CPNetwork network : reserved) {
                if (!vcConnection.unreservePortOnCache(network)) {
                    logger.warn("Unable to rollback reserved network: " + network.getName());
                }
            }
        }
        List<CPNetwork> unreserved = instruction.unreservedNetworks;
        if (unreserved != null) {
            for(CPNetwork network : unreserved) {
                if (!vcConnection.reservePortOnCache(network)) {
                    logger.warn("Unable to rollback unreserved network: " + network.getName());
                }
            }
        }
    }

    /**
     * Single-NIC network setup. It picks a target network from networkMoIds, or from the source
     * VM's own networks, and builds one device config spec. On distributed networks it also
     * records cache port reservations and releases in the returned instruction.
     */
    @Deprecated
    public VcUtil.NetworkConfigInstruction handleNetwork(CPVirtualMachine sourceVm, String[] networkMoIds,
                                   String macAdd, CPVirtualMachine existingClone) throws CPException {
        Assert.notNull(sourceVm, "Source VM is not passed.");

        // Work is skipped only when there are no network ids and no MAC. Example: an empty array
        // with macAdd "m" still proceeds so the MAC can be applied.
        boolean hasNoWorkToDo =
                (networkMoIds == null || networkMoIds.length == 0)
                                                && (macAdd == null);
        if (hasNoWorkToDo) {
            if (logger.isDebugEnabled()) {
                logger.debug("No network reconfiguration or port reservation is needed");
            }
            return null;
        }

        VcUtil.NetworkConfigInstruction instruction = new VcUtil.NetworkConfigInstruction();

        VirtualDeviceConfigSpec vdcSpec = new VirtualDeviceConfigSpec();

        // Reads element 0 before any fallback, so the source VM must report at least one network.
        String existingNetworkId = sourceVm.getNetworks()[0];
        if (networkMoIds == null || networkMoIds.length == 0) {
            networkMoIds = sourceVm.getNetworks();
        }

        List<CPNetwork> networkList = VcUtil.constructNetworks(networkMoIds, vcConnection);
        // when the network moid type is standard_switch, locking is not needed,
        // otherwise, reserve network and add into vm customization or unreserve
        // accordingly
        if (networkList.isEmpty() || VcNetwork.NetworkType.STANDARD_SWITCH == networkList.get(0).getNetworkType()) {

            vdcSpec = VcUtil.createVirtualDeviceConfigSpecForStandardSwitch(sourceVm, macAdd, null, vdcSpec);
        } else {
            CPNetwork targetNetwork = vcConnection.getBestNetwork(networkList);
            if (targetNetwork == null) {
                throw new CPException("Unable to reconfigure network for VM: " + sourceVm.getName()
                            + " because the system failed to select and reserve a network " +
                                    "object");
            }
            // The chosen network is recorded as reserved so rollbackReservedNetworks can release
            // it.
            instruction.reservedNetworks.add(targetNetwork);

            logger.info("handleNetwork for vm: " + sourceVm.getName()
                    + " from "
                    + existingNetworkId
                    + " to "
                    + targetNetwork.getMoid());
            // When the target is already the VM's network, a re-run against an existing clone
            // releases the target's port again and records that release. With no MAC to apply, the
            // instruction is returned without any device spec.
            if (StringUtils.equals(existingNetworkId, targetNetwork.getMoid()))  {
                // Add the targetNetwork to unreserved list here.
                if (existingClone != null) {
                    vcConnection.unreservePortOnCache(targetNetwork);
                    instruction.unreservedNetworks.add(targetNetwork);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("VM: " + sourceVm.getName()
                            + " already is configured with the target network: "
                            + targetNetwork.getName() + " No reconfig is needed.");
                }
                if (macAdd == null) {
                    return instruction;
                }
            } else {
                if (existingClone != null) {
                    // The target differs from the current network, so the existing clone's first
                    // network port is released and recorded, provided its network can be found.
                    String oldNetworkId = existingClone.getNetworks()[0];
                    if (oldNetworkId != null) {
                        CPNetwork oldNetwork = vcConnection.getNetworkByMoid(oldNetworkId);
                        if (oldNetwork != null) {
                            vcConnection.unreservePortOnCache(oldNetwork);
                            instruction.unreservedNetworks.add(oldNetwork);
                        }
                    }
                }
            }

            vdcSpec = VcUtil.createVirtualDeviceConfigSpec(vcConnection, targetNetwork, macAdd, null,
                    vdcSpec);
        }

        // The single-NIC path always returns exactly one device spec.
        instruction.vdcSpecs = new ArrayList<VirtualDeviceConfigSpec>(List.of(vdcSpec));
        return instruction;
    }


    /**
     * Per-NIC network setup. Each NIC of the source VM gets a target network from the map by NIC
     * label, or from the master VM's NIC at the same position, or else keeps its current network.
     * It returns one spec per NIC that needs a change, plus the reservations and releases made.
     */
    public VcUtil.NetworkConfigInstruction handleNetworkMultiNic(CPVirtualMachine sourceVm,
                                                  Map<String, Set<String>> nicNetworkMoIdsMap,
                                                  String[] macAddresses,
                                                  CPVirtualMachine existingClone,
                                                  boolean isClone)
                                                                  throws CPException {
        Assert.notNull(sourceVm, "Source VM is not passed.");

        VcUtil.NetworkConfigInstruction instruction = new VcUtil.NetworkConfigInstruction();
        instruction.vdcSpecs = new ArrayList<VirtualDeviceConfigSpec>();

        List<VirtualEthernetCard> replicaNetworkDevices = sourceVm.getEthernetCards(false);

        /* The master-vm networks are only extracted for a clone
         * without a nic-to-network map.
         */
        List<VirtualEthernetCard> masterVmNetworkDevices = null;
        // The master VM's NICs are used only for a clone without a NIC map; otherwise the fallback
        // is each NIC's existing network.
        if (nicNetworkMoIdsMap == null && isClone) {
            masterVmNetworkDevices = Util.getMasterVmNetworkDevices(vcConnection, sourceVm);
        }

        /* The mac-address vector may be shorter than the VM NICs.
         */
        int macAddressesIndex = 0;
        // The index i also selects the master VM NIC at the same position.
        for (int i=0; i < replicaNetworkDevices.size(); i++) {
            VirtualEthernetCard replicaNetworkDevice = replicaNetworkDevices.get(i);
            String[] networkMoIds = null;   //We want to set this to a new value for every nic

            String nic = replicaNetworkDevice.getDeviceInfo().getLabel();

            if (nicNetworkMoIdsMap != null) {
                Set<String> networks = nicNetworkMoIdsMap.get(nic);
                if (networks != null) {
                    networkMoIds = networks.toArray(new String[0]);
                }
            }
            //We pick up a macAddress as and when needed
            String macAdd = null;
            if ((macAddresses != null)
                    && (macAddressesIndex < macAddresses.length)) {
                // The MAC is taken before the skip checks, so a skipped NIC still uses one up.
                // Example: with MACs [m1, m2] and NIC 0 skipped, m1 is dropped and NIC 1 gets m2.
                macAdd = macAddresses[macAddressesIndex++];
            }

            //Pool does not specify a network.
            //In case of clone with no NIC info, we prefer to go with the macro-master
            //network of that NIC. If macro-master is not present
            //then the cloned VM stays on the same network
            String existingNetworkId = Util.getNetworkMoIdForNic(replicaNetworkDevice, vcConnection);
            // A NIC whose backing network id cannot be resolved gets no spec, reservation or
            // release.
            if (StringUtils.isEmpty(existingNetworkId)) {
                // Since we cannot retrieve the MoId of existing network
                // skip this NIC.
                if (logger.isDebugEnabled()) {
                    logger.debug(
                        "Unknown backing network type found for nic {}. Skipping.",
                        nic);
                }
                continue;
            }

            CPNetwork existingNetwork = vcConnection.getNetworkByMoid(existingNetworkId);
            // Determine if we need MAC preserve
            boolean macPreserve = StringUtils.isNotEmpty(macAdd);

            VirtualDeviceConfigSpec vdcSpec = new VirtualDeviceConfigSpec();

            /* We did our best there. This is what we will set.
             * A) Pool does specify a network
                 B) Pool does not specify a network and there is no macro network for this NIC:
                    keep the existing network
                 C) Clone case. Go with Macro network.
                 Eventually interested in MOIDs
             */
            if (ArrayUtils.isEmpty(networkMoIds)) {
                // Falls back to the existing network when there is no master list or the master VM
                // has fewer NICs than index i.
                if (masterVmNetworkDevices == null
                        || i >= masterVmNetworkDevices.size()) {
                    networkMoIds = new String[]{existingNetworkId};
                } else {
                    //Obtain the MoId of the Macro Master network for this NIC
                    VirtualEthernetCard masterVmNetworkDevice = masterVmNetworkDevices.get(i);
                    String masterVmNetworkId = Util.getNetworkMoIdForNic(masterVmNetworkDevice,
                            vcConnection);
                    if (StringUtils.isEmpty(masterVmNetworkId)) {
                        // Since we cannot retrieve the MoId of the master network
                        // skip this NIC.
                        if (logger.isDebugEnabled()) {
                            logger.debug(
                                "Unknown backing network type found for nic {}. Skipping.",
                                masterVmNetworkDevice.getDeviceInfo().getLabel());
                        }
                        continue;
                    }
                    networkMoIds = new String[]{masterVmNetworkId};
                }
            }

            // Check if we can reserve the appropriate network
            List<CPNetwork> networkList = VcUtil.constructNetworks(networkMoIds, vcConnection);

            // A failure here throws for the whole VM. Networks already added to the instruction
            // for earlier NICs are not released by this method.
            CPNetwork targetNetwork = vcConnection.getBestNetwork(networkList);
            if (targetNetwork == null) {
                throw new CPException("Unable to reconfigure network for VM: " + sourceVm.getName()
                            + " because the system failed to select and reserve a network object");
            }

            // Unlike the single-NIC path, with an existing clone every processed NIC's current
            // network is released, whether or not the target changes.
            instruction.reservedNetworks.add(targetNetwork);
            if (existingClone != null) {
                vcConnection.unreservePortOnCache(existingNetwork);
                instruction.unreservedNetworks.add(existingNetwork);
            }

            // Compares network ids ignoring case. A NIC already on the target without a MAC gets
            // no spec, but its reservation entries above remain.
            if (existingNetworkId.equalsIgnoreCase(targetNetwork.getMoid())) {
                if (!macPreserve) { //Nothing to do with this NIC
                    if (logger.isDebugEnabled()) {
                        logger.debug("VM: {} already is configured with the target network: {}." +
                                " Also no mac preserve is requested. So just no reconfig.",
                        sourceVm.getName(), targetNetwork.getName());
                    }
                    continue;
                }
                //OK the target network and source network are the same, and we need mac-preserve
            } else { //Mismatch between source network and target network. Must reconfigure
                logger.info("handleNetworkMultiNic for vm: {} from {} to {}",
                        sourceVm.getName(), existingNetworkId, targetNetwork.getMoid());
            }

            // The spec targets this specific replica NIC, so several NICs each get their own spec.
            vdcSpec = VcUtil.createVirtualDeviceConfigSpec(vcConnection, targetNetwork, macAdd,
                    replicaNetworkDevice, vdcSpec);
            instruction.vdcSpecs.add(vdcSpec);
        }
        return instruction;
    }
}
