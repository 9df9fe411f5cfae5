/*
 * Reconfigures the network cards of a cloned VM to match networks chosen from the replica VM.
 * execute loads the VM and waits for its cache entry to be populated. It builds a network
 * instruction through the inherited handleNetworkMultiNic from the replica, the NIC-to-network map
 * and the clone's MAC addresses, then submits a reconfig whose device changes come from that
 * instruction. The instruction is kept in a field because ReconfigNetworkCallback reads it when
 * the vCenter task ends: on error the reserved networks are rolled back, and on success their
 * MOIDs are written to the VM's cache entry. The replica's DVS port backings are recorded and put
 * back around the submission.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/*
 * Reconfig the networks of VM
 */

public class ReconfigNetworkAction extends VcAction {

    public class ReconfigNetworkCallback extends VcCompletionCallback {
        private ReconfigNetworkCallback(VcAction action) {
            super(action);
        }

        /**
         * Only Error and Success change anything; a null status or any other value leaves
         * reservations and the cache untouched.
         */
        private void handleResult(VcTaskStatus status, Object result) throws CPVcSubsystemException, CPVcException {
            if (status != null) {
                switch (status) {
                case Error:
                    // Set the network back to available state.
                    getAction().rollbackReservedNetworks(instruction);
                    break;
                case Success:
                    // need to be set on cache
                    List<String> networkList = new ArrayList<>();
                    // The cache entry is updated with the reserved network MOIDs in instruction
                    // order, e.g. reserved networks n1 and n2 give the array {n1, n2}.
                    for (CPNetwork network : instruction.reservedNetworks) {
                        networkList.add(network.getMoid());
                    }
                    getAction().vcConnection.updateVmNetworksInCache(vmMoId, networkList.toArray(new String[networkList.size()]));
                    break;
                case Canceled:
                case Queued:
                case Running:
                default:
                    break;
                }
            }
        }

        public void invoke(VcTaskStatus status, Object result) {
            // Exceptions from handleResult are logged and swallowed. The return in the catch still
            // lets the finally run, so the base callback always gets the original status even when
            // the rollback or the cache update fails.
            try {
                handleResult(status, result);
            } catch (Exception e) {
                log.warn("Exception encountered during callback handling", e);
                return;
            } finally {
                super.invoke(status, result);
            }
        }
    }

    public static class ExecuteParam implements ActionInParam {
        private final String vmMoId;
        private final CPVirtualMachine replicaVm;

        public ExecuteParam(CPVirtualMachine replicaVm, String moid) {
        	Assert.notNull(replicaVm, "Replica VM is null");
            Assert.notNull(moid, "NULL vm moid passed.");

            this.replicaVm = replicaVm;
            this.vmMoId = moid;
        }

        public String getVmMoId() {
            return vmMoId;
        }

        public CPVirtualMachine getReplicaVm() {
            return replicaVm;
        }
    }

    private static final CPLogger log = new CPLogger(ReconfigNetworkAction.class);

    private final Map<String, Set<String>> nicNetworkMoIdsMap;
    // network configuration of the VM, including the reserved networks.
    private VcUtil.NetworkConfigInstruction instruction;

    private String vmMoId;
    
    public ReconfigNetworkAction(Task parentTask, IVcConnection vcConnection, 
            Map<String, Set<String>> nicNetworkMoIdsMap, String rpMoid) {
        
        super(parentTask, vcConnection, rpMoid);
        // The custom callback must be in place before execute, because execute passes
        // this.vcCallback to reconfigVm.
        this.vcCallback = new ReconfigNetworkCallback(this);
        this.nicNetworkMoIdsMap = nicNetworkMoIdsMap;
        this.mSharesNum = 5;
    }

    public void execute(ActionInParam actionParams) throws CPException {

        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                + actionParams.getClass().getName());

        ExecuteParam inParam = (ExecuteParam) actionParams;
        Assert.notNull(inParam.getVmMoId(), "NULL VM passed");
        this.vmMoId = inParam.getVmMoId();

        CPVirtualMachine vm = this.vcConnection.getVirtualMachineByMoid(vmMoId);
        Assert.notNull(vm, "VM not found: " + vmMoId);
        
		long waitStartTime = System.currentTimeMillis();
        // A VM that is still not populated after the wait is only logged; the reconfig goes ahead
        // with whatever the cache holds.
        if(!vm.waitForPopulated()) {
            log.warn("VirtualMachine was not fully populated: " + vm.getMoid());
        }
        if (log.isDebugEnabled()) {
            log.debug("WaitForPopulated() took " + (System.currentTimeMillis() - waitStartTime) + " milliseconds");
        }

        // Retrieve mac addresses of the VM
        String[] macAddresses = vm.getForkedCloneMacAddress();
        // Retrieve the replica VM passed in
        CPVirtualMachine replicaVm = inParam.getReplicaVm();
        Assert.notNull(replicaVm, "Replica VM is not passed.");
        // If the result is null or has no vdcSpecs, the spec built below carries no device
        // changes.
        instruction = handleNetworkMultiNic(replicaVm, nicNetworkMoIdsMap, macAddresses, vm, true);
 
        List<VirtualEthernetCard> replicaNetworkDevices = replicaVm.getEthernetCardsWithDVSBacking();
        List<VirtualEthernetCardDistributedVirtualPortBackingInfo> dvsBackingInfoFromReplica = null;
        // The backings are collected in card order, so index i of both lists refers to the same
        // card.
        if (CollectionUtils.isNotEmpty(replicaNetworkDevices)) {
            // record dvs backing info of replica before VM reconfig
            dvsBackingInfoFromReplica = replicaNetworkDevices.stream().map(device -> (VirtualEthernetCardDistributedVirtualPortBackingInfo)device.getBacking())
                    .collect(Collectors.toList());
        }
        VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
        if (instruction != null && instruction.vdcSpecs != null) {
            for (VirtualDeviceConfigSpec vdcSpec : instruction.vdcSpecs) {
                // Specs without a device are dropped. With no usable instruction, the reconfig is
                // still submitted with an empty device change list.
                if (vdcSpec.getDevice() != null) {
                    reconfigSpec.getDeviceChange().add(vdcSpec);
                }
            }
        }
        this.vcConnection.reconfigVm(vm.getMoid(), reconfigSpec, this.vcCallback);
        
        // update replica devices with old backing info 
        if (CollectionUtils.isNotEmpty(replicaNetworkDevices) && CollectionUtils.isNotEmpty(dvsBackingInfoFromReplica)) {
            // After submission, each replica card gets back the backing object it held when
            // recorded. This undoes any backing replacement made on the replica's cards while the
            // spec was built or submitted. Both lists have the same length because one was mapped
            // from the other.
            for (int idx = 0; idx < replicaNetworkDevices.size(); idx++) {
                replicaNetworkDevices.get(idx).setBacking(dvsBackingInfoFromReplica.get(idx));
            }
        }
    }
}
