/*
 * Pairs a VC operation kind with the managed object reference it acts on. Each VcOperation
 * constant is bound at construction to one VcMethodName, and getVcMethodName returns that binding
 * as a string, so the reported name is the method name, not the operation name. A context is built
 * from an existing ManagedObjectReference, from a reference string converted through MoType, or
 * from the operation alone, in which case it holds no reference.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.vim25hic.ManagedObjectReference;

public class VcOperationContext {

   /**
    * Several operations share one method name. CloneFullVm and CloneLinkedVm both map to
    * cloneVM_Task, and AddDisk, RemoveDisk, SetMachineId and ReconfigVm all map to
    * reconfigVM_Task, so the method name alone does not tell which operation ran.
    */
   public static enum VcOperation {
      CloneFullVm(VcMethodName.cloneVM_Task),
      CloneLinkedVm(VcMethodName.cloneVM_Task),
      CreateSnapshot(VcMethodName.createSnapshot_Task),
      AddDisk(VcMethodName.reconfigVM_Task),
      RemoveDisk(VcMethodName.reconfigVM_Task),
      FindVmMoId(VcMethodName.findByUuid),
      DestroyEntity(VcMethodName.destroy_Task),
      SetMachineId(VcMethodName.reconfigVM_Task),
      GetFileLayout(VcMethodName.retrieveProperties),
      ReconfigVm(VcMethodName.reconfigVM_Task),
      RegisterVm(VcMethodName.registerVM_Task),
      GetContents(VcMethodName.retrieveProperties),
      GetMoId(VcMethodName.findByInventoryPath),
      GetConfigOptions(VcMethodName.queryConfigOption),
      PowerOn(VcMethodName.powerOnVM_Task),
      PowerOff(VcMethodName.powerOffVM_Task),
      MakeDirectory(VcMethodName.makeDirectory),
      SearchDatastore(VcMethodName.searchDatastore_Task),
      UpgradeVm(VcMethodName.upgradeVM_Task),
      ReloadVm(VcMethodName.reload),
      EnableMethods(VcMethodName.enableMethods),
      DisableMethods(VcMethodName.disableMethods),
      CreateFolder(VcMethodName.createFolder),
      MoveIntoFolder(VcMethodName.moveIntoFolder_Task),
      FindChild(VcMethodName.findChild),
      QueryConfigOption(VcMethodName.queryConfigOption),
      RetrieveProperties(VcMethodName.retrieveProperties),
      ConfigureDigest(VcMethodName.configureDigest_Task),
      CreateFilter(VcMethodName.createFilter),
      CreateListView(VcMethodName.createListView),
      DestroyView(VcMethodName.destroyView),
      DestroyPropertyFilter(VcMethodName.destroyPropertyFilter),
      ResetListView(VcMethodName.resetListView),
      ModifyListView(VcMethodName.modifyListView),
      CheckForUpdates(VcMethodName.checkForUpdates),
      UnregisterVm(VcMethodName.unregisterVM),
      RemoveSnapshot(VcMethodName.removeSnapshot_Task),
      CustomizeVm(VcMethodName.customizeVM_Task),
      CreateForkVm(VcMethodName.createForkChild_Task),
      WaitForUpdateEx(VcMethodName.waitForUpdateEx),
      RevertToCurrentSnapshot(VcMethodName.RevertToCurrentSnapshot_Task),
      RevertToSnapshot(VcMethodName.RevertToSnapshot_Task),
      ShutdownGuest(VcMethodName.ShutdownGuest),
      EnterMaintenanceMode(VcMethodName.EnterMaintenanceMode_Task),
      EnterStandbyMode(VcMethodName.PowerDownHostToStandBy_Task),
      ReconfigureCluster(VcMethodName.ReconfigureComputeResource_Task),
      QueryDigestInfo(VcMethodName.QueryDigestInfo),
      RelocateVm(VcMethodName.relocateVM_Task),
      RetrieveKmipServersStatus(VcMethodName.RetrieveKmipServersStatus_Task),
      WaitForPowerOffVm(VcMethodName.waitForPowerOffVm),
      RebootGuest(VcMethodName.rebootGuest),
      PromoteDisks(VcMethodName.promoteDisks_Task),
      CopyVirtualDisk(VcMethodName.copyVirtualDisk_task),
      MoveVirtualDisk(VcMethodName.moveVirtualDisk_Task),
      RemoveAllSnapshots(VcMethodName.removeAllSnapshots_Task);


      /**
       * Set once in the constant's constructor and final, so the mapping cannot change at run
       * time.
       */
      private final VcMethodName m_vcMethod;


      private VcOperation(final VcMethodName vcMethodName) {
         m_vcMethod = vcMethodName;
      }


      /**
       * Returns Enum.name() of the mapped constant, so the string is exactly the declared
       * spelling, mixed casing included, such as RevertToSnapshot_Task or copyVirtualDisk_task;
       * renaming a VcMethodName constant changes this value.
       */
      public String getVcMethodName() {
         return m_vcMethod.name();
      }

   }

   /**
    * Private, so outside code sees these constants only as strings through getVcMethodName. One
    * constant can back several operations: retrieveProperties serves GetFileLayout, GetContents
    * and RetrieveProperties.
    */
   private enum VcMethodName {
      cloneVM_Task,
      createSnapshot_Task,
      reconfigVM_Task,
      findByUuid,
      destroy_Task,
      retrieveProperties,
      registerVM_Task,
      findByInventoryPath,
      queryConfigOption,
      powerOnVM_Task,
      powerOffVM_Task,
      makeDirectory,
      searchDatastore_Task,
      upgradeVM_Task,
      reload,
      enableMethods,
      disableMethods,
      createFolder,
      moveIntoFolder_Task,
      findChild,
      createFilter,
      createListView,
      destroyView,
      destroyPropertyFilter,
      resetListView,
      modifyListView,
      checkForUpdates,
      configureDigest_Task,
      unregisterVM,
      removeSnapshot_Task,
      customizeVM_Task,
      createForkChild_Task,
      waitForUpdateEx,
      RevertToCurrentSnapshot_Task,
      RevertToSnapshot_Task,
      ShutdownGuest,
      EnterMaintenanceMode_Task,
      PowerDownHostToStandBy_Task,
      ReconfigureComputeResource_Task,
      QueryDigestInfo,
      relocateVM_Task,
      RetrieveKmipServersStatus_Task,
      waitForPowerOffVm,
      rebootGuest,
      promoteDisks_Task,
      copyVirtualDisk_task,
      moveVirtualDisk_Task,
      removeAllSnapshots_Task
   };

   /**
    * Every constructor ends in the two-argument one, which overwrites this initial object, so the
    * stored value is always the reference passed in, possibly null.
    */
   private ManagedObjectReference m_vcMor = new ManagedObjectReference();
   private VcOperation m_operation;


   public VcOperationContext(final VcOperation operation) {
      // Delegates with a null reference, so getVcMor returns null for contexts built this way.
      this(operation, null);
   }


   public VcOperationContext(final VcOperation operation, final ManagedObjectReference vcMor) {
      m_operation = operation;
      m_vcMor = vcMor;
   }


   /**
    * Converts the string through moType.getMoRef before delegating; moType is dereferenced here,
    * so it must not be null.
    */
   public VcOperationContext(final VcOperation operation, final String moRef, final MoType moType) {
      this(operation, moType.getMoRef(moRef));
   }


   public VcOperation getOperation() {
      return m_operation;
   }


   public ManagedObjectReference getVcMor() {
      return m_vcMor;
   }

}
