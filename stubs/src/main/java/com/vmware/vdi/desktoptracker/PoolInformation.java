// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** What the tracker knows of a desktop pool or farm and its machines. */
public class PoolInformation {
   private static final int LOCK_TIMEOUT_SECONDS = 30;

   private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

   /** The state of the pool's instant clone operation. */
   public static class NgvcOperation {
      private boolean pendingParentImageHeld;

      public boolean isPendingParentImageHeld() {
         return pendingParentImageHeld;
      }
   }

   public enum TpsScope {
      GLOBAL, POD, POOL, VM;
   }

   private PoolType poolType;
   private String vmVCDN;
   private boolean addVirtualTPM;
   private boolean cbrcEnabled;
   private String cn;
   private String displayName;
   private String description;
   private int machineCount;
   private boolean automatedInstantCloneFarm;
   private String normalizedItemDn;
   private String adminFolderDN;
   private int supportedSessionType;
   private Set<MachineInformation> machines;
   private final Set<VmInformation> vms = new HashSet<>();
   private String sviVmParentVM;
   private String sviVmSnapshot;
   private String name;
   private DesktopPool.Image pendingImage;
   private NgvcOperation ngvcOperation;
   private boolean provisioningEnabled;
   private boolean selectivePush;
   private boolean awsProvisioned;
   private boolean linuxOnly;
   private boolean individualManualPool;
   private boolean manualPool;
   private String desktopPoolObjectGUID;
   private boolean automatedFarm;
   private DesktopPool.Image currentImage;
   private String serverGroupObjectGUID;
   private String vmTemplateName;
   private boolean allowOverrideProtocol;
   private String defaultProtocol;
   private boolean collaborationEnabled;
   private List<MachineInformation> allMachines;
   private boolean floatingNgvcPool;
   private boolean allowMultipleAssignments;
   private boolean farm;
   private boolean manualFarm;
   private List<String> vmDatastores;
   private Optional<String> denormalizedCN;
   private Object driver;

   /**
    * The pool that a pool entry of the directory describes, with the machines its pae-MemberDN
    * names that the directory holds.
    */
   static PoolInformation fromEntry(String dn, Map<String, List<Object>> entry, String guid) {
      PoolInformation pool = new PoolInformation();
      pool.normalizedItemDn = dn.toLowerCase(Locale.ROOT);
      pool.cn = DesktopTracker.first(entry, "cn");
      pool.name = pool.cn;
      pool.denormalizedCN = Optional.ofNullable(pool.cn);
      pool.displayName = DesktopTracker.first(entry, "pae-DisplayName");
      pool.description = DesktopTracker.first(entry, "description");
      pool.poolType = PoolType.fromCode(DesktopTracker.first(entry, "pae-ServerPoolType"));
      pool.vmVCDN = DesktopTracker.first(entry, "pae-VCDN");
      pool.adminFolderDN = DesktopTracker.first(entry, "pae-AdminFolderDN");
      pool.provisioningEnabled = DesktopTracker.isSet(entry, "pae-VmProvEnabled");
      pool.desktopPoolObjectGUID = guid;
      pool.serverGroupObjectGUID = guid;
      if (pool.poolType != null) {
         pool.farm = pool.poolType.areMultipleSessionsSupported();
         pool.automatedFarm = pool.farm && pool.poolType.isVcManaged();
         pool.automatedInstantCloneFarm = pool.poolType == PoolType.AUTO_INSTANT_WTS_LC_TYPE;
         pool.manualFarm = pool.farm && !pool.automatedFarm;
         pool.manualPool = !pool.farm && !pool.poolType.isNgvcProvisioned() && pool.poolType.getCode() != 1
                           && pool.poolType.getCode() != 2;
      }
      pool.machines = new HashSet<>();
      pool.allMachines = new ArrayList<>();
      List<Object> members = entry.get("pae-memberdn");
      if (members != null) {
         for (Object member : members) {
            MachineInformation machine = MachineInformation.fromEntry(String.valueOf(member), pool);
            if (machine != null) {
               pool.machines.add(machine);
               pool.allMachines.add(machine);
               if (machine instanceof VmInformation) {
                  pool.vms.add((VmInformation) machine);
               }
            }
         }
      }
      pool.machineCount = pool.machines.size();
      return pool;
   }

   public PoolType getPoolType() {
      return poolType;
   }

   public String getVmVCDN() {
      return vmVCDN;
   }

   public boolean isAddVirtualTPM() {
      return addVirtualTPM;
   }

   public boolean isCbrcEnabled() {
      return cbrcEnabled;
   }

   public String getCn() {
      return cn;
   }

   public String getDisplayName() {
      return displayName;
   }

   public String getDescription() {
      return description;
   }

   public int getMachineCount() {
      return machineCount;
   }

   public boolean isAutomatedInstantCloneFarm() {
      return automatedInstantCloneFarm;
   }

   public String getNormalizedItemDn() {
      return normalizedItemDn;
   }

   public String getAdminFolderDN() {
      return adminFolderDN;
   }

   public int getSupportedSessionType() {
      return supportedSessionType;
   }

   public Set<MachineInformation> getMachines() {
      return machines;
   }

   /** Takes a read lock on the pool's machine lists; false when it cannot be had in time. */
   public boolean lockForRead() {
      try {
         return lock.readLock().tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   public void releaseReadLock() {
      lock.readLock().unlock();
   }

   public int getVmCountByState(VmInformation.VmState state) {
      int count = 0;
      for (VmInformation vm : vms) {
         if (vm.getState() == state) {
            count++;
         }
      }
      return count;
   }
   public Set<VmInformation> getVms() {
      return vms;
   }

   public String getSviVmParentVM() {
      return sviVmParentVM;
   }

   public String getSviVmSnapshot() {
      return sviVmSnapshot;
   }

   public String getName() {
      return name;
   }

   public DesktopPool.Image getPendingImage() {
      return pendingImage;
   }

   public NgvcOperation getNgvcOperation() {
      return ngvcOperation;
   }

   public boolean isProvisioningEnabled() {
      return provisioningEnabled;
   }

   public boolean isSelectivePush() {
      return selectivePush;
   }

   public boolean isAwsProvisioned() {
      return awsProvisioned;
   }

   public boolean isLinuxOnly() {
      return linuxOnly;
   }

   public boolean isIndividualManualPool() {
      return individualManualPool;
   }

   public boolean isManualPool() {
      return manualPool;
   }

   public String getDesktopPoolObjectGUID() {
      return desktopPoolObjectGUID;
   }

   public boolean isAutomatedFarm() {
      return automatedFarm;
   }

   public DesktopPool.Image getCurrentImage() {
      return currentImage;
   }

   public String getServerGroupObjectGUID() {
      return serverGroupObjectGUID;
   }

   public String getVmTemplateName() {
      return vmTemplateName;
   }

   public boolean isAllowOverrideProtocol() {
      return allowOverrideProtocol;
   }

   public String getDefaultProtocol() {
      return defaultProtocol;
   }

   public boolean isCollaborationEnabled() {
      return collaborationEnabled;
   }

   public List<MachineInformation> getAllMachines() {
      return allMachines;
   }

   public boolean isFloatingNgvcPool() {
      return floatingNgvcPool;
   }

   public boolean isAllowMultipleAssignments() {
      return allowMultipleAssignments;
   }

   public boolean isFarm() {
      return farm;
   }

   public boolean isManualFarm() {
      return manualFarm;
   }

   public List<String> getVmDatastores() {
      return vmDatastores;
   }

   public Optional<String> getDenormalizedCN() {
      return denormalizedCN;
   }

   public Object getDriver() {
      return driver;
   }
}
