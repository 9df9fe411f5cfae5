/*
 * Exposes a fixed set of related managed objects through one server-side object. The constructor
 * reads the managed object reference of each collaborator it is given through _getRef and keeps it
 * in a final field. Each getter completes the caller's Future with one of those stored references.
 * No getter looks the collaborator up again, so after construction the object only hands back what
 * it captured.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.DatastorePath;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.SpaceReclamation;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAccelerator;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualCenter;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualDisk;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Implements the VirtualCenter binding on top of ManagedObjectBase. It has no fields beyond the
 * final references, so every getter returns the same value for the life of the instance.
 */
public class VirtualCenterImpl extends ManagedObjectBase implements VirtualCenter {

  /**
   * Storing references rather than the collaborator objects means a later change to a
   * collaborator's reference does not reach this object.
   */
  private final ManagedObjectReference storageAcceleratorHost;
  private final ManagedObjectReference storageAccelerator;
  private final ManagedObjectReference spaceReclamation;
  private final ManagedObjectReference vmTemplate;
  private final ManagedObjectReference baseImageVm;
  private final ManagedObjectReference baseImageSnapshot;
  private final ManagedObjectReference vm;
  private final ManagedObjectReference hostOrCluster;
  private final ManagedObjectReference datastore;
  private final ManagedObjectReference vmFolder;
  private final ManagedObjectReference customizationSpec;
  private final ManagedObjectReference resourcePool;
  private final ManagedObjectReference networkInterfaceCard;
  private final ManagedObjectReference networkLabel;
  private final ManagedObjectReference virtualDisk;
  private final ManagedObjectReference virtualSAN;
  private final ManagedObjectReference datastorePath;
  private final ManagedObjectReference datacenter;

  /**
   * Every collaborator argument must be non-null, because each one is dereferenced to call
   * _getRef. A null argument throws NullPointerException and no instance is built. The parameter
   * order differs from the field order: storageAccelerator is near the end and virtualDisk comes
   * before networkInterfaceCard. Callers must follow this signature, not the field list.
   */
  public VirtualCenterImpl(final String moId, final AdapterServer server,
      final StorageAcceleratorHost storageAcceleratorHost,
      final SpaceReclamation spaceReclamation, final VmTemplate vmTemplate,
      final BaseImageVm baseImageVm, final BaseImageSnapshot baseImageSnapshot,
      final VirtualMachine vm, final HostOrCluster hostOrCluster,
      final Datastore datastore, final VmFolder vmFolder,
      final CustomizationSpec customizationSpec, final ResourcePool resourcePool,
      final VirtualDisk virtualDisk, final NetworkInterfaceCard networkInterfaceCard,
      final NetworkLabel networkLabel, final VirtualSAN virtualSAN,
      final DatastorePath datastorePath, final StorageAccelerator storageAccelerator,
      final Datacenter datacenter) {
    // The base class receives the object id and the adapter server. Java requires this call before
    // any field assignment below.
    super(moId, server);
    // Each assignment pairs a field with the argument of the same name, so the order of these
    // statements has no effect on the result.
    this.storageAcceleratorHost = storageAcceleratorHost._getRef();
    this.spaceReclamation = spaceReclamation._getRef();
    this.vmTemplate = vmTemplate._getRef();
    this.baseImageVm = baseImageVm._getRef();
    this.baseImageSnapshot = baseImageSnapshot._getRef();
    this.vm = vm._getRef();
    this.hostOrCluster = hostOrCluster._getRef();
    this.datastore = datastore._getRef();
    this.vmFolder = vmFolder._getRef();
    this.customizationSpec = customizationSpec._getRef();
    this.resourcePool = resourcePool._getRef();
    this.virtualDisk = virtualDisk._getRef();
    this.networkInterfaceCard = networkInterfaceCard._getRef();
    this.networkLabel = networkLabel._getRef();
    this.virtualSAN = virtualSAN._getRef();
    this.datastorePath = datastorePath._getRef();
    this.storageAccelerator = storageAccelerator._getRef();
    this.datacenter = datacenter._getRef();
  }

  /**
   * The future is set synchronously with the stored reference, so it is already complete when this
   * method returns. No call goes out to the collaborator.
   */
  @Override
  public void getStorageAcceleratorHost(final Future<ManagedObjectReference> f) {
    f.set(storageAcceleratorHost);
  }

  @Override
  public void getStorageAccelerator(final Future<ManagedObjectReference> f) {
    f.set(storageAccelerator);
  }

  @Override
  public void getSpaceReclamation(final Future<ManagedObjectReference> f) {
    f.set(spaceReclamation);
  }

  @Override
  public void getVmTemplate(final Future<ManagedObjectReference> f) {
    f.set(vmTemplate);
  }

  @Override
  public void getBaseImageSnapshot(final Future<ManagedObjectReference> f) {
    f.set(baseImageSnapshot);
  }

  @Override
  public void getBaseImageVm(final Future<ManagedObjectReference> f) {
    f.set(baseImageVm);
  }

  /**
   * This getter's name differs from its field: it returns vm, which holds the reference taken from
   * the VirtualMachine argument.
   */
  @Override
  public void getVirtualMachine(final Future<ManagedObjectReference> f) {
    f.set(vm);
  }

  @Override
  public void getHostOrCluster(final Future<ManagedObjectReference> f) {
    f.set(hostOrCluster);
  }

  @Override
  public void getDatastore(final Future<ManagedObjectReference> f) {
    f.set(datastore);
  }

  @Override
  public void getVmFolder(final Future<ManagedObjectReference> f) {
    f.set(vmFolder);
  }

  @Override
  public void getCustomizationSpec(final Future<ManagedObjectReference> f) {
    f.set(customizationSpec);
  }

  @Override
  public void getResourcePool(final Future<ManagedObjectReference> f) {
    f.set(resourcePool);
  }

  /**
   * Returns the reference captured from the VirtualDisk argument, which is the twelfth
   * collaborator in the constructor's signature.
   */
  @Override
  public void getVirtualDisk(final Future<ManagedObjectReference> f) {
    f.set(virtualDisk);
  }

  @Override
  public void getNetworkInterfaceCard(final Future<ManagedObjectReference> f) {
    f.set(networkInterfaceCard);
  }

  @Override
  public void getNetworkLabel(final Future<ManagedObjectReference> f) {
    f.set(networkLabel);
  }

  @Override
  public void getVirtualSAN(final Future<ManagedObjectReference> f) {
    f.set(virtualSAN);
  }

  @Override
  public void getDatastorePath(final Future<ManagedObjectReference> f) {
    f.set(datastorePath);
  }

/**
 * Completes the future with the reference taken from the last constructor argument, in the same
 * way as the other getters.
 */
@Override
public void getDatacenter(final Future<ManagedObjectReference> f) {
	f.set(datacenter);
}

}
