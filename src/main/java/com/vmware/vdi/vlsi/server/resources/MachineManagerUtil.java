/*
 * Provides machine-resource helpers: argument checks for machine ids, plus readers that turn
 * vCenter cache entries and tracker data into API fields. The id-based validate loads the
 * machine's desktop DN from the local LDAP store and hands the partial object to the other
 * validate, which loads the farm and checks its server pool type. A missing object at either step
 * ends in the same entity-not-found fault. fetchDesktopName resolves a display name from
 * DesktopTracker membership. The cache readers return null or skip entries when a lookup misses,
 * except getVirtualDiskData, which declares NotInCacheException.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.coreadmin.vccache.CachedDatastore;
import com.vmware.vdi.coreadmin.vccache.CachedHostSystem;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualDisk;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vcwrapper.ViewAgentPairingInfo;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class MachineManagerUtil {
   
   /**
    * Throws an invalid-argument fault on the machineId field for any id type other than
    * AssignedMachine.
    */
   public static void enforceAssignedMachineType(
         MachineIdX machineIdX) {
      if (MachineIdX.MachineType.AssignedMachine != machineIdX.getMachineType()) {
         throw FaultUtil.createInvalidArgument("machineId", "This service only manages machines of type "
               + MachineIdX.MachineType.AssignedMachine);
      }
   }

   public static void validate(
         ViewAPIContext ctx,
         MachineId id,
         DALObjectStore.DALPartialObject machinePO)
   {
      // Returns normally only when a desktop DN is present and the farm's pool type is not 8. A
      // null DN, a type of 8, or a missing farm all reach the fault below. A farm with no stored
      // pool type passes, because equals on null is false.
      try {
         // the machine must belong to a desktop whose server pool type is not 8
         String farmDN = (String) machinePO.get(MachineEntityDefinition.DESKTOP_DN);
         if (farmDN != null) {
            DALObjectStore farmStore = 
                  LocalLDAPObjectStoreFactories.FARM.createObjectStore(
                     ctx.getDALContext(),
                     AttrDefn.asList(
                        FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE));
            DALObjectStore.DALPartialObject farmPO = 
                  farmStore.get(
                     LocalLDAPObjectStoreFactories.FARM.getObjectId(farmDN));
                
            if (!Integer.valueOf(8).equals(farmPO.get(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE))) {
               return;
            }
         }
      }
      catch (ObjectNotFound e) {}
      throw FaultUtil.createEntityNotFound(id, "Unable to find specified entity.");
   }
   
   public static void validate(
         ViewAPIContext ctx,
         MachineIdX idX)
   {
      try {
         // The machine store reads only DESKTOP_DN, the one attribute the inner validate needs.
         DALObjectStore machineStore = 
               LocalLDAPObjectStoreFactories.MACHINE.createObjectStore(
                  ctx.getDALContext(),
                  AttrDefn.asList(
                        MachineEntityDefinition.DESKTOP_DN));
           DALObjectStore.DALPartialObject machinePO = machineStore.get(idX.getInternalId());                   
           // The inner validate throws its own fault on rejection, so the return below is reached
           // only for a valid machine.
           validate(ctx, idX, machinePO);
           return;
      }
      catch (ObjectNotFound e) {}
      throw FaultUtil.createEntityNotFound(idX, "Unable to find specified entity.");
   }
   
   /**
    * Resolves each datastore moid through the cache and skips any that are not cached. When
    * nothing resolves it returns null, not an empty array.
    */
   public static String[] retrieveDatastores(CachedVirtualMachine cachedVM, VcCachingManager vcCache) {

      List<String> datastoreMoids = cachedVM.getDatastoreMoids();
      List<String> datastores = new ArrayList<String>();
      if(datastoreMoids != null) {
         for(String datastoreMoid : datastoreMoids) {
            CachedDatastore datastorecache = vcCache.getDatastore(datastoreMoid);
            if(datastorecache != null)
               datastores.add(datastorecache.getSummaryName());
         }
      }
      if(! datastores.isEmpty())
         return datastores.toArray(new String[datastores.size()]);
      
      return null;
   }
   
   /**
    * Returns null when the record has no VM moid or the VM is not in the cache; the vCenter id is
    * passed through as read.
    */
   public static CachedVirtualMachine getCachedVM(DALObjectStore.DALPartialObject po) {
      String vmMoid = (String) po.get(MachineEntityDefinition.MACHINE_VM_MOID);
      if (vmMoid == null) {
         return null;
      }

      String vcId = (String) po.get(MachineEntityDefinition.VC_OBJECTID);
      try {
         return CachedVirtualMachine.get(vcId, vmMoid);
      } catch (NotInCacheException e) {
         return null;
      }
   }
   
   /**
    * Searches VM records first and then all machines by internal id. It returns the common name of
    * the first member DN whose lower-cased text contains desktopCN; with no match it returns
    * desktopCN unchanged. Because only the DN is lower-cased, a desktopCN containing upper-case
    * letters can never match.
    */
   public static String fetchDesktopName(String desktopCN, MachineId machineId) {

			DesktopTracker tracker = DesktopTracker.getInstance();
   	                MachineInformation machineInfo = tracker.getVmInfoByCn(new MachineIdX(machineId).getInternalId());
   	                if(machineInfo == null) {
   	                	machineInfo = tracker.getMachineInfoByCn(new MachineIdX(machineId).getInternalId());
   	                }
                        if(machineInfo != null) {
                           List<String> memberOf = machineInfo.localMemberDnOf();
                           if(memberOf != null) {
                           Optional<String> optional = memberOf.stream().filter(dn -> dn.toLowerCase().contains(desktopCN)).findFirst();
                                   if(optional.isPresent()) {
                                           return LDAPObjectStoreFactories.getCommonName(optional.get());
                                   }
                           }
			}
			
                       return desktopCN; 
	 	}                              
		      
   /**
    * Returns null for a null VM. A missing pairing state and blank broker strings become null
    * fields rather than empty text.
    */
   public static Machine.MachineAgentPairingData getMachineAgentPairingData(CachedVirtualMachine cachedVm) {
      if (cachedVm == null) {
         return null;
      }

      ViewAgentPairingInfo pairingInfo = new ViewAgentPairingInfo(cachedVm);

      Machine.MachineAgentPairingData pairingData = new Machine.MachineAgentPairingData();
      pairingData.setPairingState(pairingInfo.getPairingState() == null ? null : pairingInfo.getPairingState().name());
      pairingData.setConfiguredByBroker(StringUtils.defaultIfBlank(pairingInfo.getConfiguredByBrokers(), null));
      pairingData.setAttemptedTheftByBroker(StringUtils.defaultIfBlank(pairingInfo.getAttemptedTheftByBrokers(), null));
      return pairingData;
   }
   
   /**
    * Returns the cached host's name, or null when the VM has no runtime host or the host is not
    * cached.
    */
   public static String getHostSystemName(CachedVirtualMachine cachedVM, VcCachingManager vcCache) {

      String hostMoid = cachedVM.getSummaryRuntimeHost();
      if (hostMoid != null) {
         CachedHostSystem hostcache = vcCache.getHostSystem(hostMoid);
         if (hostcache != null) {
            return hostcache.getName();
         }
      }
      return null;
   }
   
   public static Machine.VirtualDiskData[] getVirtualDiskData(String vcGuid,
         CachedVirtualMachine cachedVM) throws NotInCacheException {

      List<Machine.VirtualDiskData> virtualDiskList = new ArrayList<Machine.VirtualDiskData>();
      for (String vdId : cachedVM.getVirtualDiskIds()) {
         CachedVirtualDisk cachedDisk = CachedVirtualDisk.get(vcGuid, vdId);
         Machine.VirtualDiskData virtualDiskData = new Machine.VirtualDiskData();
         virtualDiskData.path = cachedDisk.getFileName();
         // The capacity is converted from KB by dividing by 1024, so 10485760 KB becomes 10240 MB.
         virtualDiskData.capacityMB = cachedDisk.getCapacityInKB() / 1024;
         virtualDiskData.datastorePath = "";
         // Takes the datastore name between the first '[' and first ']' of the first disk file, so
         // "[ds1] vm/vm.vmdk" gives "ds1". With no files or no bracket pair the path stays empty.
         if (cachedDisk.getDiskFiles() != null) {
            Iterator<String> iterator = cachedDisk.getDiskFiles().iterator();
            if (iterator.hasNext()) {
               String file = iterator.next();
               int beginIndex = file.indexOf("[");
               int endIndex = file.indexOf("]");
               if(beginIndex >= 0 && beginIndex < endIndex) {
                  virtualDiskData.datastorePath = file.substring(beginIndex+1, endIndex);
               }
            }
         }
         virtualDiskList.add(virtualDiskData);
      }
      return virtualDiskList.toArray(new Machine.VirtualDiskData[virtualDiskList.size()]);
   }
            
                           
   
}
