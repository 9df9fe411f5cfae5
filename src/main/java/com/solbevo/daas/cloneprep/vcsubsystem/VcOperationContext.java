/*
 * Pairs a vCenter operation with the managed object reference it targets. VcOperation maps each
 * caller-facing operation to a private VcMethodName constant, and getVcMethodName hands out that
 * constant's name as a string, so several operations can share one API method name. Instances are
 * filled once by a constructor and afterwards only read through getters.
 */
package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.vim25hic.ManagedObjectReference;

/**
 * A utility class that holds operation context details for VC
 * 
 */
public class VcOperationContext {
   
   // VC Method names
   private enum VcMethodName {
      /**
       * Each constant's name() is the exact string getVcMethodName returns, so spelling and case
       * here carry straight through to callers, such as RevertToSnapshot_Task with a capital R or
       * copyVirtualDisk_task with a lowercase t. Renaming a constant changes that string.
       */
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
   }
   
   /**
    * Enum of operations that is supported by the VC 
    * <B>NOTE:</b/> : ***Do not change these values unless and 
    *				until it is mandatory***, simply trying to 
    *				enforce name conventions should not cause change 
    *				to this enum
    * 
    */
   
   public enum VcOperation {
      /**
       * Operations map many-to-one onto method names. CloneFullVm and CloneLinkedVm both give
       * cloneVM_Task, and AddDisk, RemoveDisk, SetMachineId and ReconfigVm all give
       * reconfigVM_Task, so the operation, not the method name, is what tells these cases apart.
       */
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
       * The constructor below sets this once per constant, and it is never null because every
       * constant passes a VcMethodName literal.
       */
      private final VcMethodName vcMethod;
      
      VcOperation(VcMethodName vcMethodName) {
         this.vcMethod =  vcMethodName;
      }
      
      /**
       * Returns the mapped constant's name, so PowerOn gives "powerOnVM_Task" and CreateForkVm
       * gives "createForkChild_Task".
       */
      public String getVcMethodName() {
         return vcMethod.name();
      }
   }
   
   private VcOperation mOperation;
   /**
    * The initializer here is replaced by whatever the constructor passes, so after the
    * one-argument constructor this field is null rather than an empty reference.
    */
   private ManagedObjectReference mVcMor = new ManagedObjectReference();
   
   public VcOperationContext(VcOperation vcOperation) {
      this(vcOperation, null);
   }
   
   /**
    * All the other constructors funnel into this one. Neither argument is checked, so a null
    * operation or reference is stored as is.
    */
   public VcOperationContext(VcOperation vcOperation, ManagedObjectReference vcMor) {
      this.mOperation = vcOperation;
      this.mVcMor = vcMor;
   }
   
   /**
    * Builds the reference from the string through moType.getMoRef before delegating, and a null
    * moType throws NullPointerException here.
    */
   public VcOperationContext(VcOperation vcOperation, String moRef, MoType moType) {
      this(vcOperation, moType.getMoRef(moRef));
   }
   
   public VcOperation getOperation() {
      return mOperation;
   }
   
   /**
    * This can return null when the context was built without a reference, so callers need to check
    * it before reading its type or value.
    */
   public ManagedObjectReference getVcMor() {
      return mVcMor;
   }
}
