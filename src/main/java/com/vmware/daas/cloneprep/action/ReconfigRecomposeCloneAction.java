/*
 * Prepares an instant clone for recompose with a single vCenter reconfig. The reconfig writes the
 * marked clone UUID, an optional resync BIOS UUID, the MAC addresses and the advanced settings
 * into extraConfig. It also assigns a fresh random BIOS UUID and removes every ethernet card.
 * Before submission, the clone's networks are released in the cache; the callback reserves them
 * again if the task fails, and on success writes the marked UUID into the cache. The network IDs
 * and the UUID pass from createReconfigSpec to the callback through fields.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reconfig an instant clone with recompose clone uuid, recompose clone bios uuid and remove all the network cards of the instant clone.   
 * 
 */
public class ReconfigRecomposeCloneAction extends VcAction {

    private static final CPLogger logger = new CPLogger(ReconfigRecomposeCloneAction.class);

    /**
     * Advanced settings are converted by Util.toExtraConfigs and merged last into extraConfig.
     */
    private final Map<String, String> advConfigMap;
    private String[] macAddresses;
    /**
     * Holds the caller's BIOS UUID until createReconfigSpec runs; after that it holds the newly
     * generated random value instead.
     */
    private String recomposeCloneBiosUuid;
    protected CPVirtualMachine recomposeClone;
    protected String recomposeCloneMoId;
    protected String recomposeCloneUuid;
    
    public class ReconfigRecomposeCloneCallback extends VcCompletionCallback{
        private ReconfigRecomposeCloneCallback(VcAction action) {
            super(action);
        }

        public void invoke(VcTaskStatus status, Object result) {
            try {
                if(status != null)
                {
                    switch(status){
                    case Error:
                    {
                       // Ports are reserved again only if createReconfigSpec released some; a
                       // clone without ethernet cards leaves the array null.
                       if(unreservedNetworkIds!=null &&  unreservedNetworkIds.length!= 0)
                       {
                           // Reclaim networks as the network card removal failed for the recompose clone
                           handleNetworkReservation(false);
                       }
                    }
                        break;
                    case Success:
                        // Set the clone uuid of the recompose clone in the in memory cache.
                        vcConnection.updateVmUuidInCache(recomposeCloneMoId, recomposeCloneUuid);
                        break;
                    default: break;
                    } 
                } 
            } catch (Exception e) {
                logger.warn("Exception encountered during callback handling", e);
            } finally {
                // Runs even if the cache work throws, so the base callback always gets the
                // original status and result.
                super.invoke(status, result);
            }
        }
    }

    public static class ExecuteParam implements ActionInParam {
        
        private final CPVirtualMachine recomposeClone;

        public ExecuteParam(CPVirtualMachine vm) {
            Assert.notNull(vm, "NULL vm passed.");
            this.recomposeClone = vm;
         }

        public CPVirtualMachine getVirtualMachine() {
            return recomposeClone;
        }

    }

    //Networks unreserved on removal of the network cards.
    //Used for reclaiming networks in case of failed network card removal
    protected String[] unreservedNetworkIds  = null;
    
    public ReconfigRecomposeCloneAction(Task parentTask, IVcConnection vcConnection, String rpMoid,
            String[] macAddresses, String recomposeCloneBiosUuid, Map<String, String> advConfigMap) {

        super(parentTask, vcConnection, rpMoid);
        this.advConfigMap = advConfigMap;
        this.vcCallback = new ReconfigRecomposeCloneCallback(this);
        this.macAddresses = macAddresses;
        this.recomposeCloneBiosUuid = recomposeCloneBiosUuid;
        this.mSharesNum = 5;
    }

    public void execute(ActionInParam actionParams) throws CPException {

        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                + actionParams.getClass().getName());

        ExecuteParam inParam = (ExecuteParam) actionParams;
        recomposeClone = inParam.recomposeClone;
        Assert.notNull(recomposeClone, "Recompose Clone is null");
        recomposeCloneMoId = recomposeClone.getMoid();
        
        VirtualMachineConfigSpec reconfigSpec = createReconfigSpec();
        vcConnection.reconfigVm(recomposeClone.getMoid(), reconfigSpec, vcCallback);
    
    }

    protected VirtualMachineConfigSpec createReconfigSpec() throws CPException {

        // The UUID is read from the clone on each call, so the suffix is added only once per spec.
        // A null UUID fails here, before any network is released.
        recomposeCloneUuid = recomposeClone.getCloneUuid();
        Assert.notNull(recomposeCloneUuid, "recomposeCloneUuid is null");
        VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();

        Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<>();
        // For example, a clone UUID u1 is written as u1$ to CP_CLONE_UUID and later to the cache.
        recomposeCloneUuid += "$";
        xConfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, recomposeCloneUuid);
        // The incoming BIOS UUID is recorded as the resync target only when it is not blank. It
        // must be read here, before the field is overwritten below.
        if (StringUtils.isNotBlank(recomposeCloneBiosUuid)) {
            xConfig.put(VcConstants.ExtraConfigKey.CP_RESYNC_TO_BIOS_UUID, recomposeCloneBiosUuid);
        }
        // Regenerate recompose clone bios uuid
        recomposeCloneBiosUuid = UUID.randomUUID().toString();
        Assert.notNull(recomposeCloneBiosUuid, "recomposeCloneBiosUuid is null");

        // Mac addresses
        if (macAddresses != null && macAddresses.length > 0) {
            // All MAC addresses are serialized into one value with VcUtil.serializeList.
            xConfig.put(VcConstants.ExtraConfigKey.GUESTINFO_RESYNC_MAC_ADDR, VcUtil.serializeList(Arrays.asList(macAddresses)));
        }
        // putAll runs last, so an advanced setting whose key matches one set above replaces that
        // value.
        xConfig.putAll(Util.toExtraConfigs(advConfigMap));
        
        List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);
        reconfigSpec.getExtraConfig().addAll(extraConfigs);

        reconfigSpec.setUuid(recomposeCloneBiosUuid);
        List<VirtualEthernetCard> vmNetworkDevices = recomposeClone.getEthernetCards(false);
        if(CollectionUtils.isEmpty(vmNetworkDevices)){
            logger.info("No networks found on VM: " + recomposeClone.getName() + ". No need to remove network cards and treat it as success.");
        }
        else{
            // The network MOIDs are saved and released in the cache before the task is submitted.
            // The callback uses the same array to reserve them again on error.
            unreservedNetworkIds = recomposeClone.getNetworks();        
            handleNetworkReservation(true);       
        
            // Remove all networks 
            for (VirtualEthernetCard vmNetworkDevice : vmNetworkDevices) {
             // One REMOVE change per card, so every ethernet card is removed in the same task as
             // the extraConfig update.
             VirtualDeviceConfigSpec vdc = new VirtualDeviceConfigSpec();
             vdc.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
             vdc.setDevice(vmNetworkDevice);
             reconfigSpec.getDeviceChange().add(vdc);
            } 
         }
        return reconfigSpec;
    }
    
    private void handleNetworkReservation(boolean remove){
        // A null ID array, or no networks resolved by VcUtil.constructNetworks, makes this a
        // no-op. Otherwise remove=true releases each network's port reservation in the cache and
        // false reserves it again.
        if(unreservedNetworkIds==null){
            return;
         } 
        List<CPNetwork> networkList =  VcUtil.constructNetworks(unreservedNetworkIds, vcConnection);
        if(networkList == null || networkList.isEmpty()){ 
           return;
        } 
        for(CPNetwork network: networkList){ 
            if(remove){   
              vcConnection.unreservePortOnCache(network);
            }else{
               vcConnection.reservePortOnCache(network);
            }
        }
    }  
}
