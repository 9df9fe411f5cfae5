package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPInvalidParentVmException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;

/**
 * IVcSubsystem on the vim25 service. Each asynchronous operation is built the same way: a method
 * object, wrapped in a VcExceptionHandler that carries the operation and target moref, run by an
 * AsynchronousVcMethod that reports to the caller's callback.
 */
public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {

   private static final CPLogger log = new CPLogger(VcSubsystem25.class);

   private static final String ENVIRONMENT_BROWSER = "environmentBrowser";

   /**
    * One vCenter call packaged so callVcMethod or VcExceptionHandler can run it. invoke may throw
    * any exception, and mapping it is left to the caller.
    */
   public static interface IVcMethodCall<T>
   {
      public T invoke()
         throws Exception;
   }

   /**
    * Starts the revert task for one snapshot and returns the task moref.
    */
   private static class RevertToSnapshotMethod
      implements
         IVcMethodCall<ManagedObjectReference>
   {

      private final ManagedObjectReference snapshotMoRef;
      private final VcSubsystem25 vcSubsystem;

      public RevertToSnapshotMethod(VcSubsystem25 vcSubsystem,
         ManagedObjectReference snapshotMoRef)
      {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(snapshotMoRef, "snapshotMoRef cannot be null.");

         this.vcSubsystem = vcSubsystem;
         this.snapshotMoRef = snapshotMoRef;
      }

      public ManagedObjectReference invoke()
         throws Exception
      {
         // A null host reverts on the VM's current host. False for suppressPowerOn lets the revert
         // restore the power state stored in the snapshot.
         return vcSubsystem.getService().revertToSnapshotTask(snapshotMoRef, null, false);
      }
   }

   /**
    * Starts a revert to whatever snapshot is current for the VM and returns the task moref.
    */
   private static class RevertToCurrentSnapshotMethod
      implements
         IVcMethodCall<ManagedObjectReference>
   {
      private final ManagedObjectReference vmMoRef;
      private final VcSubsystem25 vcSubsystem;

      public RevertToCurrentSnapshotMethod(VcSubsystem25 vcSubsystem,
         ManagedObjectReference vmMoRef)
      {
         Assert.notNull(vcSubsystem, "VcSubsystem cannot be null.");
         Assert.notNull(vmMoRef, "VmMoRef cannot be null.");

         this.vcSubsystem = vcSubsystem;
         this.vmMoRef = vmMoRef;
      }

      public ManagedObjectReference invoke()
         throws Exception
      {
         // Same host and power-on arguments as the named snapshot revert, applied to the VM's
         // current snapshot.
         return vcSubsystem.getService()
            .revertToCurrentSnapshotTask(vmMoRef, null, false);
      }
   };


    @Override
    public String getMoId(String name, MoType type)
       throws CPVcSubsystemException, CPVcException
    {
       String ret = null;
       Assert.that(StringUtils.isNotEmpty(name), "MO name cannot be null.");
       Assert.notNull(type, "MO type cannot be null.");

       if (log.isDebugEnabled())
          log.debug("Getting moid for object with name " + name
             + " and type " + type.toString());

       // All is false, so only the type's name property is fetched for each object under the root.
       PropertySpec propertySpec = new PropertySpec();
       propertySpec.setAll(false);
       propertySpec.getPathSet().add(type.getNameProperty());
       propertySpec.setType(type.toString());

       ObjectContent[] content = getContentsRecursively(
          getRoot(),
          Arrays.asList(propertySpec));
       // An empty result from the inventory search fails this assertion. A name that matches
       // nothing still gets through and returns null below.
       Assert.notNullOrEmpty(content, "No property value found!!");

       for (int contentIdx = 0; contentIdx < content.length; contentIdx++)
       {
          ManagedObjectReference mor = content[contentIdx].getObj();

          // The type match here ignores case, unlike getMoIdsInAFolder, which compares
          // case-sensitively.
          if (type.toString().equalsIgnoreCase(mor.getType()))
          {
             List<DynamicProperty> properties = content[contentIdx].getPropSet();
             // Only the name property is requested, so the first entry of the property set is the
             // name. The first matching object wins, and any later objects with the same name are
             // ignored.
             if (properties.size() > 0
                && StringUtils.equals(name, properties.get(0).getVal().toString()))
             {
                ret = mor.getValue();
                break;
             }
          }
       }

       return ret;
    }

    @Override
    public String[] getMoIdsInAFolder(String folderMoId, String name, MoType type)
       throws CPVcSubsystemException, CPVcException
    {
       Assert.notNull(type, "MO type cannot be null.");

       if (log.isDebugEnabled())
          log.debug("Getting moid for objects in the folder "
             + (folderMoId == null ? "root" : folderMoId)
             + " and type " + type.toString());

       PropertySpec propertySpec = new PropertySpec();
       propertySpec.setAll(false);
       propertySpec.getPathSet().add(type.getNameProperty());
       propertySpec.setType(type.toString());

       // A missing folder moid means the search starts at the inventory root
       ManagedObjectReference folderMoRef =
          folderMoId == null ? getRoot() : MoType.FOLDER.getMoRef(folderMoId);

       // Stays null if the search returns no contents. An empty array means the search ran but
       // nothing matched.
       String[] result = null;
       if (folderMoRef != null)
       {
          ObjectContent[] contents = getContentsRecursively(
             folderMoRef,
             Arrays.asList(propertySpec));

          if (contents != null)
          {
             ArrayList<String> resultList = new ArrayList<>();
             for (ObjectContent content : contents)
             {
                ManagedObjectReference mor = content.getObj();
                List<DynamicProperty> properties = content.getPropSet();
                // A null name matches every object of the given type under the folder. Objects
                // with no name property are skipped.
                if (StringUtils.equals(type.toString(), mor.getType())
                   && properties.size() > 0
                   && (name == null
                      || StringUtils.equals(name, properties.get(0).getVal().toString())))
                {
                   resultList.add(content.getObj().getValue());
                }
             }
             // The list is sized exactly to the number of matches.
             result = resultList.toArray(new String[resultList.size()]);
          }
       }

       return result;
    }

    @Override
    public VcType.MOR getMoIdAndType(final String inventoryPath)
       throws CPInvalidParameterException, CPVcSubsystemException, CPVcException
    {
       if (StringUtils.isEmpty(inventoryPath))
          throw new CPInvalidParameterException(
             "Invalid inventory path.",
             "inventoryPath",
             CPInvalidParameterException.Reason.NullOrEmpty);

       if (log.isDebugEnabled())
          log.debug("Getting moid for object with inventory path " + inventoryPath);

       ManagedObjectReference ret = callVcMethod(
          new IVcMethodCall<ManagedObjectReference>()
          {
             public ManagedObjectReference invoke()
                throws Exception
             {
                return getService().findByInventoryPath(getSearchIndex(), inventoryPath);
             }
          },
          new VcOperationContext(VcOperationContext.VcOperation.GetMoId));

       // The result is null when the inventory path resolves to nothing.
       if (ret != null)
          return new VcType.MOR(ret.getValue(), ret.getType());

       return null;
    }

    @Override
    public String getServiceUrl()
    {
       return vimConfig.getServiceUrl();
    }

    public String getServiceUsername()
    {
       return vimConfig.getUsername();
    }

    /**
     * Creates a full clone from a master vm
     * @param vmName The name to assign to create vm
     * @param vmMoId The moid of master vm
     * @param folderMoId The moid of directory to store the new vm
     * @param isSparse The flag to indicate whether the new vm should be sparse or not
     * @param vcTaskCb This callback will be invoked when the clone has completed
     */
    @Override
    @Deprecated
    public void createClone(
       String vmName,
       String vmMoId,
       String folderMoId,
       String datastoreMoId,
       String resourcePoolMoId,
       boolean isSparse,
       VcTaskCompletionCallback vcTaskCb)
    {
       Assert.that(StringUtils.isNotEmpty(vmName), "New vm name cannot be null.");
       Assert.that(StringUtils.isNotEmpty(vmMoId), "Master vm moid cannot be null.");
       Assert.that(StringUtils.isNotEmpty(folderMoId),
           "Destination folder moid cannot be null.");
       Assert.that(vcTaskCb != null, "A callback is needed to pass result back.");

       if (log.isDebugEnabled())
       {
          log.debug("Creating full clone with vm name " + vmName
             + " from vm " + vmMoId
             + " in folder " + folderMoId
             + " and sparse flag " + isSparse);
          log.debug("Clone will be created in "
             + "datastore " + (StringUtils.isEmpty(datastoreMoId) ? "(unset)" : datastoreMoId)
             + " , resourcePool " + (StringUtils.isEmpty(resourcePoolMoId) ? "(unset)" : resourcePoolMoId));
       }

       //Get the vm mor
       ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       //Get the folder mor
       ManagedObjectReference folderMor = MoType.FOLDER.getMoRef(folderMoId);

       // Datastore and resource pool are optional. An empty moid is passed on as a null moref.
       ManagedObjectReference datastoreMoRef = null;
       if (StringUtils.isNotEmpty(datastoreMoId))
          datastoreMoRef = MoType.DATASTORE.getMoRef(datastoreMoId);

       ManagedObjectReference resourcePoolMoRef = null;
       if (StringUtils.isNotEmpty(resourcePoolMoId))
          resourcePoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);

       // The clone is described to the exception handler as a CloneLinkedVm operation on the
       // source VM.
       CreateCloneMethod createCloneMethod =
          new CreateCloneMethod(
             this,
             vmName,
             vmMor,
             folderMor,
             datastoreMoRef,
             resourcePoolMoRef,
             isSparse);
       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference>(
             this,
             createCloneMethod,
             new VcOperationContext(
                VcOperationContext.VcOperation.CloneLinkedVm,
                vmMor));

       AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(
          this,
          exceptionHandlerMethod,
          true,
          vcTaskCb);
       asyncMethod.invoke();

    }

    /**
     * Register the virtual machine described by the VM's configuration file to an inventory folder
     * @param folderMoId The moid of directory where the VM will be registered
     * @param vmName The name of VM
     * @param dsPath The datastore path of the VM's configuration file
     * @param resourcePoolMoId The moid of the resourcePool used
     * @param hostMoId The moid of the host on which the VM will be registered
     * @param vcTaskCb This callback will be invoked when the registration has completed
     */
    @Override
    @Deprecated
    public void registerVm(
       String folderMoId,
       String vmName,
       String dsPath,
       String resourcePoolMoId,
       String hostMoId,
       VcTaskCompletionCallback vcTaskCb)
    {
       Assert.that(StringUtils.isNotEmpty(folderMoId),
           "The folder where to register the VM should be specified.");
       Assert.that(StringUtils.isNotEmpty(vmName),
           "The vmName argument should not be null.");
       Assert.that(StringUtils.isNotEmpty(dsPath),
          "The datastore path for the linked clone should be specified.");
       Assert.that(StringUtils.isNotEmpty(resourcePoolMoId),
           "The resourcePoolMoId argument should not be null.");
       Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

       if (log.isDebugEnabled())
          log.debug("Registring a vm in folder " + folderMoId
             + " with name " + vmName
             + " and dsPath " + dsPath
             + " and resource pool moid " + resourcePoolMoId);

       //The folder where the VM will be registered
       ManagedObjectReference folderMoRef = MoType.FOLDER.getMoRef(folderMoId);

       //The resourcePool to be used
       ManagedObjectReference resPoolMoRef = MoType.RESOURCE_POOL.getMoRef(resourcePoolMoId);

       //The moid of host where the new vm will be registered
       ManagedObjectReference hostMoRef = null;
       // The host is optional; an empty moid leaves it null.
       if (StringUtils.isNotEmpty(hostMoId))
          hostMoRef = MoType.HOST.getMoRef(hostMoId);

       RegisterVmMethod registerVmMethod =
          new RegisterVmMethod(
                this,
                folderMoRef,
                vmName,
                dsPath,
                resPoolMoRef,
                hostMoRef);

       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference>(
             this,
             registerVmMethod,
             new VcOperationContext(
                VcOperationContext.VcOperation.RegisterVm,
                folderMoRef));

       AsynchronousVcMethod asyncMethod =
          new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
       asyncMethod.invoke();
    }

    /**
     * Create a snapshot of specified VM
     * @param snapshotName The name of snapshot
     * @param vmMoId The moid of VM
     * @param description The description of snapshot
     * @param includeMemory Indicates whether the snapshot should include the virtual machine's memory
     * @param vcTaskCb This callback will be invoked when the snapshot has completed
     */
    @Override
    public void createSnapshot(
       String vmMoId,
       String snapshotName,
       String description,
       VcTaskCompletionCallback vcTaskCb,
       boolean includeMemory)
    {
       Assert.that(StringUtils.isNotEmpty(snapshotName), "Snapshot name cannot be null.");
       Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
       Assert.that(StringUtils.isNotEmpty(description), "Snapshot description cannot be null.");
       Assert.that(vcTaskCb != null, "A callback is needed to pass result back.");

       if (log.isDebugEnabled())
          log.debug("Creating a snapshot " + snapshotName
             + " for vm " + vmMoId
             + " and ss description " + description);

       //Get the vm mor
       ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       CreateSnapshotMethod createSsMethod =
          new CreateSnapshotMethod(
             this,
             vmMor,
             snapshotName,
             description,
             includeMemory);

       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference> (
             this,
             createSsMethod,
             new VcOperationContext(
                VcOperationContext.VcOperation.CreateSnapshot,
                vmMor));

       AsynchronousVcMethod asyncMethod =
          new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
       asyncMethod.invoke();

    }

    /**
     * Reverts to specified snapshot
     * @param snapshotMoId moId of snapshot which will be reverted to
     * @param vcTaskCb Callback in case of either correct /wrong calling of vCenter operation.
     */
    @Override
    public void revertToSnapshot(String snapshotMoId,
       VcTaskCompletionCallback vcTaskCb)
    {
       // Only null is rejected here; an empty moid is not.
       Assert.notNull(snapshotMoId, "Snapshot Moid cannot be null.");
       Assert.notNull(vcTaskCb, "A callback is needed to pass result back.");

       if (log.isDebugEnabled())
          log.debug("Reverting to snapshot: " + snapshotMoId);

       // Get the snapshot reference
       ManagedObjectReference snapshotMor = MoType.SNAPSHOT.getMoRef(snapshotMoId);
       RevertToSnapshotMethod revertToSnapshot = new RevertToSnapshotMethod(this, snapshotMor);

       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference> (
                this,
                revertToSnapshot,
                new VcOperationContext(
                      VcOperationContext.VcOperation.RevertToSnapshot,
                      snapshotMor));

       AsynchronousVcMethod asyncMethod =
          new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
       asyncMethod.invoke();
    }

    /**
     * Reverts to current snapshot of given VM.
     *
     * @param vmMoId Moid of the VM
     * @param vcTaskCb callback to call upon completion of this operation.
     */
    @Override
    public void revertToCurrentSnapshot(String vmMoId,
       VcTaskCompletionCallback vcTaskCb)
    {
       Assert.notNull(vmMoId, "Vm moid cannot be null.");
       Assert.notNull(vcTaskCb, "A callback is needed to pass result back.");

       if (log.isDebugEnabled())
          log.debug("Reverting VM: " + vmMoId + " to current snapshot");

       ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
       RevertToCurrentSnapshotMethod revertToCurrentSnapshot =
          new RevertToCurrentSnapshotMethod(this, vmMor);

       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
             new VcExceptionHandler<ManagedObjectReference> (
                   this,
                   revertToCurrentSnapshot,
                   new VcOperationContext(
                         VcOperationContext.VcOperation.RevertToCurrentSnapshot,
                         vmMor));

       AsynchronousVcMethod asyncMethod =
             new AsynchronousVcMethod(this, exceptionHandlerMethod, true, vcTaskCb);
       asyncMethod.invoke();
    }

    @Override
    public void addDisks(
       String vmMoId,
       VirtualDisk[] disks,
       VcTaskCompletionCallback vcTaskCb)
    {
       Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
       Assert.notNullOrEmpty(disks, "Invalid virtual disks specified.");

       if (log.isDebugEnabled())
          for (VirtualDisk disk : disks)
             log.debug("Adding disk " + disk.getFullDiskPath() + " to vm " + vmMoId);

       //Get the vm mor
       ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       AddDisksMethod addDisksMethod = new AddDisksMethod(this, vmMoRef, disks);
       VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod =
          new VcExceptionHandler<ManagedObjectReference> (
             this,
             addDisksMethod,
             new VcOperationContext(VcOperationContext.VcOperation.AddDisk, vmMoRef));

       // Unlike the other asynchronous operations here, this one passes false as the third
       // argument.
       AsynchronousVcMethod asyncMethod =
          new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
       asyncMethod.invoke();
    }

    /**
     * Finds the virtual machine with the specified instanceUuid
     *
     * @param instanceUuid instanceUuid of VM to be returned
     *
     * @throws CPInvalidParameterException if instanceUuid is not specified (null or empty string)
     *
     * @return moid of the found VM or null if no VM is found
     */
    @Override
    public String getVmMoId(String instanceUuid)
       throws CPVcSubsystemException, CPVcException, CPInvalidParameterException
    {
       if (StringUtils.isEmpty(instanceUuid))
          throw new CPInvalidParameterException("bios uuid is null!",
             "biosUuid",
             CPInvalidParameterException.Reason.NullOrEmpty);

       // Null as the datacenter searches the whole inventory. The two true flags limit the search
       // to virtual machines and treat the string as an instance uuid.
       ManagedObjectReference ret = callVcMethod(
                new IVcMethodCall<ManagedObjectReference>()
                {
                   @Override
                   public ManagedObjectReference invoke()
                      throws Exception
                   {
                      //Find the virtual machine using it's instanceUuid
                      return getService().findByUuid(
                         getSearchIndex(),
                         null,
                         instanceUuid,
                         true,
                         true);
                   }
                },
                new VcOperationContext(VcOperationContext.VcOperation.FindVmMoId));

       // Not found is reported as null, not as an exception.
       if (ret == null)
       {
          if (log.isDebugEnabled())
             log.debug("VM with instanceUuid = " + instanceUuid + " is not found on VC.");
          return null;
       }

       return ret.getValue();
    }

    /**
     * Gets a VM biosUuid
     *
     * @param vmMoId Moid of the virtual machine for which to get the uuid
     * @param retryIfEmpty if true will retry for 20 times. For those generic cases, when
     *    biosUuid might not be generated already.
     * @return biosUuid of the given VM
     *
     * @throws CPVcUnexpectedResultException if uuid not found in given number of attempts
     */
    @Override
    public String getVmBiosUuid(String vmMoId, boolean retryIfEmpty)
       throws CPVcSubsystemException, CPVcException, CPVcUnexpectedResultException
    {
       Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm MoId is null!");

       ManagedObjectReference vmRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       VirtualMachineConfigInfo vmConfig;

       // Up to 21 reads are made: the first one plus 20 retries, each after a 5 second pause. A
       // uuid that never appears therefore gives up after about 100 seconds (20 × 5 s).
       final int MAX_RETRIES = 20;
       int retryCount = MAX_RETRIES;

       //Just in case we retry reading the configuration, we must put
       // everything in a loop
       boolean retry;
       do {
          vmConfig = getSingleProperty(vmRef, "config", VirtualMachineConfigInfo.class);
          // retryCount is checked before it is decremented, so the read made with retryCount at 0
          // is the last one. With retryIfEmpty false there is exactly one read, and an empty or
          // missing uuid is returned as is.
          retry = retryIfEmpty && StringUtils.isEmpty(vmConfig.getUuid()) && retryCount > 0;
          retryCount--;

          //Wait before reading the configuration again
          if (retry)
          {
             try
             {
                TimeUnit.SECONDS.sleep(5);
             }
             catch (InterruptedException e)
             {
                log.debug("Interrupted while sleeping. Continuing");
                // Restoring the interrupt flag makes every later sleep throw at once. After an
                // interrupt, the remaining retries run back to back with no delay.
                Thread.currentThread().interrupt();
             }
          }
       } while (retry);

       // This check only fails when retrying was requested and all attempts saw an empty uuid.
       // Without retrying, an empty uuid is not treated as an error.
       if (retryIfEmpty && StringUtils.isEmpty(vmConfig.getUuid()))
       {
         log.info("BIOS uuid could not be retried for VM: " + vmMoId + " after "+ MAX_RETRIES +" of retries");
         throw new CPVcUnexpectedResultException("Empty uuid returned.", vimConfig.getServiceUrl(), vimConfig.getUsername());
       }

       return vmConfig.getUuid();
    }

    /**
     * Returns a VirtualMachine object for a given VM with specified moid
     *
     * @param vmMoId Moid of the VM
     * @return VirtualMachine object representing the VM with specified moid
     * @throws CPVcUnexpectedResultException
     * @throws CPInvalidParentVmException
     */
    @Override
    public VirtualMachine getVirtualMachine(String vmMoId)
       throws CPVcSubsystemException, CPVcException, CPInvalidParentVmException, CPVcUnexpectedResultException
    {
       Assert.notNullOrEmpty(vmMoId, "Vm moid cannot be null or empty.");

       if (log.isDebugEnabled())
          log.debug("Getting virtual machine object for vm " + vmMoId);

       //Get the vm mor
       ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);

       ObjectContent[] objs = getObjectProperties(
          vmMor,
          VirtualMachine.getPropertySet().getPathSet().toArray(new String[0]));

       // Exactly one object is expected for a single moid. Zero or several are treated as an
       // unexpected result from vCenter.
       if (objs == null || objs.length != 1)
          throw new CPVcUnexpectedResultException(
             String.format("Error reading VM %s properties.", vmMoId),
             vimConfig.getServiceUrl(),
             vimConfig.getUsername());

       ObjectContent vmContent = objs[0];
       // Guards against building a VirtualMachine from properties that belong to another VM.
       if (!vmMoId.equals(vmContent.getObj().getValue()))
          throw new CPVcUnexpectedResultException(
             String.format("Properties retrieved for different VM: %s than requested: %s",
                vmContent.getObj().getValue(),
                vmMoId),
             vimConfig.getServiceUrl(),
             vimConfig.getUsername());

       VirtualMachine ret = new VirtualMachine(
          vmContent,
          vmMoId,
          vimConfig.getServiceUrl(),
          vimConfig.getUsername());

       // Both the environment browser and the resource pool are needed later: the first for
       // querying config options, the second for VmConfigOptions. All missing fields are collected
       // into one message before throwing.
       if (StringUtils.isEmpty(ret.getEnvBrowser())
          || StringUtils.isEmpty(ret.getResourcePool()))
       {
          StringBuilder reasonMessage = new StringBuilder();

          if (StringUtils.isEmpty(ret.getEnvBrowser()))
             reasonMessage.append(
                "No MoId received for environmentBrowser.\n");

          if (StringUtils.isEmpty(ret.getResourcePool()))
             reasonMessage.append(
                "No MoId received for resourcePool.\n");

          // A template is reported with its own exception type and reason, so callers can tell it
          // apart from a general vCenter failure.
          if (ret.getConfig().isTemplate())
          {
             reasonMessage.append("Possible reason: VM is a template.\n");
             throw new CPInvalidParentVmException(
                reasonMessage.toString(),
                CPInvalidParentVmException.Reason.VmIsTemplate);
          }

          throw new CPVcUnexpectedResultException(
             reasonMessage.toString(),
             vimConfig.getServiceUrl(),
             vimConfig.getUsername());
       }

       // The moid from the VM properties is turned back into a moref for the config option query
       // below.
       ManagedObjectReference envBrowser = MoType.ENVIRONMENT_BROWSER.getMoRef(ret.getEnvBrowser());

       ret.setVmConfigOptions(
          callVcMethod(
             new IVcMethodCall<VmConfigOptions>()
             {

                @Override
                public VmConfigOptions invoke()
                   throws Exception
                {
                   // A null key and a null host ask the environment browser for its default config
                   // option.
                   VirtualMachineConfigOption vmCfgOption =
                      getService().queryConfigOption(
                         envBrowser,
                         null,
                         null);

                   return new VmConfigOptions(
                      ret.getVersion(),
                      ret.getResourcePool(),
                      vmCfgOption);
                }
             },
             new VcOperationContext(
                VcOperationContext.VcOperation.GetConfigOptions,
                envBrowser)));

       return ret;
    }

    public ObjectContent getObjectContent(
       final ManagedObjectReference moRef,
       final String[] pathSet)
       throws CPVcSubsystemException, CPVcException
    {
       Assert.notNull(moRef, "Mor cannot be null.");

       if (log.isDebugEnabled())
       {
          log.debug("Getting " + moRef.getType() + " object for moid=" + moRef.getValue());
       }

       ObjectContent[] objs = getObjectProperties(moRef, pathSet);

       // Same single-result rule as getVirtualMachine, for any managed object type.
       if (objs == null || objs.length != 1)
          throw new CPVcUnexpectedResultException(
               String.format("Error reading %s %s properties.", moRef.getType(), moRef.getValue()),
               vimConfig.getServiceUrl(),
               vimConfig.getUsername());

       return objs[0];
    }

    @Override
    public ObjectContent[] getObjectContents(
       Set<String> moids,
       MoType type,
       final String[] pathSet)
          throws CPVcSubsystemException, CPVcException
    {
       Assert.notNullOrEmpty(moids, "Mors cannot be null.");

       if (log.isDebugEnabled())
       {
          log.debug("Getting " + type.toString() + " object for moids="
             + Arrays.toString(moids.toArray()));
       }

       // The result is returned without any count check, so fewer objects than moids may come
       // back.
       ObjectContent[] objs = getObjectProperties(moids, type, pathSet, true);

       return objs;
    }



}
