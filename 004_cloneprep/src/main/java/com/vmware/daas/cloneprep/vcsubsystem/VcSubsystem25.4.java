package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext.VcOperation;
import com.vmware.daas.cloneprep.vcsubsystem.VcType.DiskLayout;
import com.vmware.daas.cloneprep.vcsubsystem.VcType.MOR;
import com.vmware.daas.cloneprep.vcsubsystem.VcType.VmFileLayout;
import com.vmware.daas.vcsubsystem.VcSubsystemLifecycle;
import com.vmware.vim25hic.DisabledMethodRequest;
import com.vmware.vim25hic.EntityDisabledMethodInfo;
import com.vmware.vim25hic.FileQueryFlags;
import com.vmware.vim25hic.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualMachineMovePriority;
import com.vmware.vim25hic.VirtualMachineRelocateSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * VC subsystem that issues calls through getService. Methods that return a value run through
 * callVcMethod; task-based operations run through callVcMethodAsync or AsynchronousVcMethod and
 * report through a VcTaskCompletionCallback. Folder and replica changes are also written to the
 * cache manager.
 */
public class VcSubsystem25 extends VcSubsystemLifecycle implements IVcSubsystem {
   private static final CPLogger log = new CPLogger(VcSubsystem25.class);

   private final CacheManager cm;

   /**
    * A single VC call wrapped so callVcMethod and callVcMethodAsync can run it and handle whatever
    * it throws.
    */
   public interface IVcMethodCall<T> {
      T invoke() throws Exception;
   }

   @Override
   public void searchDatastore(String hostDatastoreBrowserMoId, final String datastorePath, String matchPattern,
         final VcTaskCompletionCallback vcTaskCb) {
      Assert.that(hostDatastoreBrowserMoId != null, "Null browser moid passed.");
      Assert.that(StringUtils.isNotEmpty(datastorePath), "Empty datastorePath passed.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      // If no pattern is specified, match every file
      String searchPattern = matchPattern;
      String logPattern = String.format("pattern %s", matchPattern);
      // A null or empty pattern searches for every file with "*" and is logged as "no pattern".
      if (StringUtils.isEmpty(matchPattern)) {
         searchPattern = "*";
         logPattern = "no pattern";
      }

      // Use a final String in inner class's reference!
      final ManagedObjectReference hostDatastoreBrowser = MoType.DATASTORE_BROWSER.getMoRef(hostDatastoreBrowserMoId);
      // Trailing slashes are removed so the same path form is searched and handed to the result
      // handler, e.g. "[ds1] vms/" becomes "[ds1] vms".
      final String stripedDSPath = StringUtils.stripEnd(datastorePath, "/");

      // Initialize the search spec
      final HostDatastoreBrowserSearchSpec spec = new HostDatastoreBrowserSearchSpec();
      
      // Guarded so the message string is built only when debug logging is on.
      if (log.isDebugEnabled()) {
         log.debug("Retrieving files in datastorePath " + stripedDSPath + " at datastore " + hostDatastoreBrowserMoId + " having " + logPattern);
      }

      // set the file type within details flag
      FileQueryFlags query = new FileQueryFlags();
      // Ask for file type details but not the file owner in each result.
      query.setFileType(true);
      query.setFileOwner(false);
      spec.setDetails(query);

      // "*" means to match every file
      spec.getMatchPattern().add(searchPattern);

      // Filled in place by the VC call below rather than replaced, because the completion callback
      // holds this same final reference and needs the real task to pass to
      // handleSearchDatastoreResult.
      final ManagedObjectReference task = new ManagedObjectReference();

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            ManagedObjectReference t = getService().searchDatastoreTask(hostDatastoreBrowser, stripedDSPath, spec);
            // Copy type and value into the shared reference; returning t directly would leave the
            // callback with an empty task.
            task.setType(t.getType());
            task.setValue(t.getValue());
            return task;
         }
      }, new AbstractVcTaskCompletionCallback(vcTaskCb) {
         @Override
         public void invoke(VcTaskStatus status, Object result) {
            // Only a successful search goes to the result handler; any other status and its result
            // reach the caller's callback unchanged.
            if (status == VcTaskStatus.Success) {
               try {
                  // A handler failure is reported as an Error status on the wrapped callback
                  // instead of escaping from the completion thread.
                  handleSearchDatastoreResult(stripedDSPath, task, result, this.vcTaskCb);
               } catch (CPVcSubsystemException | CPVcException ex) {
                  this.vcTaskCb.invoke(VcTaskStatus.Error, ex);
               }
            } else {
               this.vcTaskCb.invoke(status, result);
            }
         }

         @Override
         public ProfileEntry getProfileEntry() {
            return this.vcTaskCb.getProfileEntry();
         }

         @Override
         public VcAction getAction() {
            // No action is tied to this search.
            return null;
         }
      }, true, new VcOperationContext(VcOperation.SearchDatastore, hostDatastoreBrowser));
   }

   @Deprecated
   @Override
   public void setMachineDotId(String vmMoId, String value, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "The MoId of the VM should not be null.");
      Assert.that(StringUtils.isNotEmpty(value), "The machine.id value should not be null.");
      Assert.that(vcTaskCb != null, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Setting machine id of vm " + vmMoId + " to " + value);
      }

      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      // The reconfigure is wrapped for VC exception handling and then run as an asynchronous task
      // that reports to vcTaskCb.
      SetMachineDotIdMethod setMachineDotIdMethod = new SetMachineDotIdMethod(this, value, vmMoRef);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<ManagedObjectReference>(
            this, setMachineDotIdMethod, new VcOperationContext(VcOperation.SetMachineId, vmMoRef));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public String datastoreMoIdToName(String dsMoId)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(dsMoId), "Datastore moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting datastore path for datastore mo id " + dsMoId);
      }

      String dsName = getSingleProperty(dsMoId, MoType.DATASTORE, MoType.DATASTORE.getNameProperty(), String.class);
      boolean hasValue = StringUtils.isNotEmpty(dsName);
      if (!hasValue) {
         throw new CPVcUnexpectedResultException(String.format("No path found for dsmoid %s.", dsMoId),
               this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }

      // The name is wrapped in brackets as a datastore path prefix, e.g. "datastore1" becomes
      // "[datastore1]".
      return "[" + dsName + "]";
   }

   @Override
   public VmFileLayout getVmFileLayout(String vmMoId)
         throws CPVcUnexpectedResultException, CPVcException, CPVcSubsystemException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting file layout for vm " + vmMoId);
      }
      ManagedObjectReference vmMoRef = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      VcExceptionHandler<VmFileLayout> method = new VcExceptionHandler<VmFileLayout>(this,
            new GetVmFileLayoutMethod(this, vmMoRef),
            new VcOperationContext(VcOperation.GetFileLayout, vmMoRef));
      VmFileLayout ret = method.invoke();
      // A null layout is turned into an error, so callers never get null.
      if (ret == null) {
         throw new CPVcUnexpectedResultException(String.format("Unable to find file layout for vm %s.", vmMoId),
               this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }
      return ret;
   }

   @Override
   public Collection<String> getVirtualDiskDescrFiles(String vmMoId)
         throws CPVcUnexpectedResultException, CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Vm moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Getting disk descriptor files for vm " + vmMoId);
      }
      VmFileLayout vmLayout = this.getVmFileLayout(vmMoId);
      List<String> ret = new ArrayList<String>();
      for (DiskLayout disk : vmLayout.getDisk()) {
         // Each disk's first file is taken as its descriptor, so a disk with no files is an error
         // rather than being skipped.
         if (disk.getDiskFile().length == 0)
            throw new CPVcUnexpectedResultException("The main descriptor file for virtual disk should be present.",
                  this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
         ret.add(disk.getDiskFile()[0]);
      }
      // Zero disks is an error, so callers never get an empty collection.
      if (ret.size() == 0)
         throw new CPVcUnexpectedResultException("A VM should at least have one virtual disk.",
               this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      return ret;
   }

   @Override
   public void reconfigVm(String vmMoid, VirtualMachineConfigSpec reconfigSpec, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoid, "The VM moid should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Configuring the vm " + vmMoid);
      }

      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      // A null reconfigSpec is passed through as given; only the moid and callback are checked.
      ReconfigVmMethod reconfigVm = new ReconfigVmMethod(this, vmMor, reconfigSpec);
      VcExceptionHandler<ManagedObjectReference> exceptionHandlerMethod = new VcExceptionHandler<ManagedObjectReference>(
            this, reconfigVm, new VcOperationContext(VcOperation.ReconfigVm, vmMor));
      AsynchronousVcMethod asyncMethod = new AsynchronousVcMethod(this, exceptionHandlerMethod, false, vcTaskCb);
      asyncMethod.invoke();
   }

   @Override
   public void reconfigReplicaForIT(String vmMoid, String newItUuid)
         throws CPVcSubsystemException, CPVcException {
      Assert.notNull(vmMoid, "The VM moid should not be null");
      if (log.isDebugEnabled()) {
         log.debug("Configuring the replica VM " + vmMoid);
      }
      Map<ExtraConfigKey, String> xConfig = new HashMap<ExtraConfigKey, String>();
      xConfig.put(ExtraConfigKey.CP_INTERNAL_TEMPLATE_UUID, newItUuid);
      List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);
      final VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getExtraConfig().addAll(extraConfigs);
      ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      ReconfigVmMethod reconfigVm = new ReconfigVmMethod(this, vmMor, reconfigSpec);
      // Runs synchronously; the cache is updated only after this call returns, so a failed
      // reconfigure leaves the cached it_uuid unchanged.
      callVcMethod(reconfigVm, new VcOperationContext(VcOperation.ReconfigVm, vmMor));
      // add it_uuid into cache
      cm.updateItUuidForReplicaVm(vmMoid, newItUuid);
   }

   @Override
   public void upgradeVm(VirtualMachine vm, final String version, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vm, "The VM should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         // A null version is logged as "the latest" and passed to the upgrade task as null.
         log.debug("Upgrading the vm " + vm.getVmMoId() + " to " + ((version == null) ? "the latest" : version));
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vm.getVmMoId());
      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().upgradeVMTask(vmMor, version);
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperation.UpgradeVm, vmMor));
   }

   @Override
   public void relocateVm(String vmMoid, String hostMoid, VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(vmMoid, "The vm moid should not be null");
      Assert.notNull(hostMoid, "The host moid should not be null");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Relocating the vm " + vmMoid + " to host " + hostMoid);
      }

      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoid);
      final ManagedObjectReference hostMor = MoType.HOST.getMoRef(hostMoid);
      final VirtualMachineRelocateSpec relSpec = new VirtualMachineRelocateSpec();
      // Only the target host is set; every other relocation field stays unset.
      relSpec.setHost(hostMor);

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().relocateVMTask(vmMor, relSpec, VirtualMachineMovePriority.DEFAULT_PRIORITY);
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperation.RelocateVm, vmMor));
   }

   @Override
   public <T> T getSingleProperty(String moId, MoType type, String propName, Class<T> clazz)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "moid cannot be null.");
      Assert.notNull(type, "Object type cannot be null.");
      Assert.that(StringUtils.isNotEmpty(propName), "Property name cannot be null.");
      return this.getSingleProperty(type.getMoRef(moId), propName, clazz);
   }

   @Override
   public String getMoRefProperty(String moId, MoType type, String propName)
         throws CPVcSubsystemException, CPVcException {
      // Reads a reference-valued property and returns only its moid string.
      return this.getSingleProperty(moId, type, propName, ManagedObjectReference.class).getValue();
   }

   /**
    * Overload for callers that already hold a reference; the moid overload checks its arguments
    * and delegates here.
    */
   public <T> T getSingleProperty(ManagedObjectReference mor, String propName, Class<T> clazz)
         throws CPVcSubsystemException, CPVcException {
      Assert.notNull(mor, "moid cannot be null.");
      Assert.that(StringUtils.isNotEmpty(propName), "Property name cannot be null.");

      if (log.isDebugEnabled()) {
         log.debug("Getting property " + propName + " for object with moid " + mor.getValue() + " and type "
               + mor.getType());
      }
      ObjectContent[] objs = this.getObjectProperties(mor, new String[] { propName });
      // A result needs at least one object with a non-empty property set; only the first property
      // of the first object is read.
      boolean hasResult = ArrayUtils.isNotEmpty(objs) && (objs[0].getPropSet() != null
            && objs[0].getPropSet().size() > 0);
      if (!hasResult) {
         throw new CPVcUnexpectedResultException(
               String.format("Error reading single property '%s' from managed object: %s", propName, mor.getValue()),
               this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
      }

      Object propertyValue = objs[0].getPropSet().get(0).getVal();
      // A null property value is returned as null; a value of any other type raises an
      // unexpected-result error instead of a ClassCastException.
      if (propertyValue == null || clazz.isAssignableFrom(propertyValue.getClass())) {
         return clazz.cast(propertyValue);
      }
      throw new CPVcUnexpectedResultException(
            String.format("Type of property %s is %s which is not of expected type %s.", propName,
                  propertyValue.getClass(), clazz),
            this.vimConfig.getServiceUrl(), this.vimConfig.getUsername());
   }

   @Override
   public String getDatacenter(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "VM MoId cannot be null.");
      // The VM is addressed by a generic managed entity reference, not a virtual machine one.
      MoType startingType = MoType.MANAGED_ENTITY;
      ManagedObjectReference vmMoRef = startingType.getMoRef(vmMoId);
      return getDatacenter(vmMoRef);
   }

   @Override
   public void reloadVm(String vmMoId) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(vmMoId), "Invalid VM MoId passed.");
      final ManagedObjectReference vmMor = MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().reload(vmMor);
            return null;
         }
      }, new VcOperationContext(VcOperation.ReloadVm, vmMor));
   }

   @Override
   public void enableEntityMethods(String moId, String[] methods) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "EnableEntityMethods: moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Enabling methods on entity " + moId);
      }
      final ManagedObjectReference moRef = MoType.MANAGED_ENTITY.getMoRef(moId);
      // enableMethods takes a list of entities; this call acts on the single entity moId.
      final List<ManagedObjectReference> entities = Arrays.asList(new ManagedObjectReference[] { moRef });
      
      callVcMethod(new IVcMethodCall<Object>() {
               @Override
               public Object invoke() throws Exception {
                  // Uses the same "horizon.daas" source as disableEntityMethods; the two strings
                  // must stay equal for an enable to match an earlier disable.
                  getService().enableMethods(getAuthorizationManager(), entities, Arrays.asList(methods), "horizon.daas").toArray(new EntityDisabledMethodInfo[0]);
                  return null;
               }
            }, new VcOperationContext(VcOperation.EnableMethods, moRef));
   }

   @Override
   public void disableEntityMethods(String moId, String[] methods) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(moId), "DisableEntityMethods: moid cannot be null.");
      if (log.isDebugEnabled()) {
         log.debug("Disabling methods on entity " + moId);
      }
      final ManagedObjectReference moRef = MoType.MANAGED_ENTITY.getMoRef(moId);
      // One request per method name, all with the same reason id; an empty array disables nothing.
      DisabledMethodRequest[] methodObjs = new DisabledMethodRequest[methods.length];
      for (int i = 0; i < methods.length; i++) {
         methodObjs[i] = new DisabledMethodRequest();
         methodObjs[i].setMethod(methods[i]);
         methodObjs[i].setReasonId("ClonePrepInternalVm");
      }
      final ManagedObjectReference[] entities = { moRef };
      callVcMethod(new IVcMethodCall<Object>() {
         @Override
         public Object invoke() throws Exception {
            getService().disableMethods(getAuthorizationManager(), Arrays.asList(entities), Arrays.asList(methodObjs), "horizon.daas", false);
            return null;
         }
      }, new VcOperationContext(VcOperation.DisableMethods, moRef));
   }

   @Override
   public String createFolder(String parentMoId, final String name)
         throws CPVcSubsystemException, CPVcException {
      Assert.that(parentMoId != null);
      Assert.that(StringUtils.isNotEmpty(name));
      // The cache is made ready before the folder is created so the new folder can be recorded in
      // it after the call.
      ensureCacheInitialized();
      if (log.isDebugEnabled()) {
         log.debug("Creating the \"" + name + "\" folder under " + parentMoId);
      }
      final ManagedObjectReference parentMo = MoType.FOLDER.getMoRef(parentMoId);
      ManagedObjectReference mo = callVcMethod(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().createFolder(parentMo, name);
         }
      }, new VcOperationContext(VcOperation.CreateFolder, parentMo));
      // add folder into cache
      cm.addFolderToCache(mo.getValue(), name, parentMoId);
      return mo.getValue();
   }

   @Override
   public void moveIntoFolder(String folderMoId, String[] moIds, VcTaskCompletionCallback vcTaskCb) {
      Assert.that(StringUtils.isNotEmpty(folderMoId), "Null or empty parameter: folderMoId");
      Assert.notNull(moIds, "Null parameter: moIds");
      Assert.notNull(vcTaskCb, "The VC task completion callback should not be null.");

      if (log.isDebugEnabled()) {
         log.debug("Move into folder " + folderMoId);
      }

      final ManagedObjectReference folderMoRef = MoType.FOLDER.getMoRef(folderMoId);
      // References keep the order of moIds; an empty array sends an empty list to the move task.
      final ManagedObjectReference[] entityMoRefs = new ManagedObjectReference[moIds.length];
      int i = 0;
      for (String moId : moIds) {
         entityMoRefs[i++] = MoType.MANAGED_ENTITY.getMoRef(moId);
      }

      callVcMethodAsync(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().moveIntoFolderTask(folderMoRef, Arrays.asList(entityMoRefs));
         }
      }, vcTaskCb, false, new VcOperationContext(VcOperation.MoveIntoFolder, folderMoRef));
   }

   @Override
   public MOR findChild(String parentMoId, final String name) throws CPVcSubsystemException, CPVcException {
      Assert.that(StringUtils.isNotEmpty(parentMoId));
      Assert.that(StringUtils.isNotEmpty(name));

      if (log.isDebugEnabled()) {
         log.debug("Looking for a child named " + name + " in " + parentMoId);
      }

      // The parent is always addressed as a folder reference.
      final ManagedObjectReference parentMo = MoType.FOLDER.getMoRef(parentMoId);
      ManagedObjectReference mo = callVcMethod(new IVcMethodCall<ManagedObjectReference>() {
         @Override
         public ManagedObjectReference invoke() throws Exception {
            return getService().findChild(getSearchIndex(), parentMo, name);
         }
      }, new VcOperationContext(VcOperation.FindChild, parentMo));

      // A child that is not found still yields a MOR, with null value and type, so callers must
      // check its fields rather than test for null.
      MOR mor;
      if (mo == null) {
         mor = new MOR(null, null);
      } else {
         mor = new MOR(mo.getValue(), mo.getType());
      }

      return mor;
   }

}
