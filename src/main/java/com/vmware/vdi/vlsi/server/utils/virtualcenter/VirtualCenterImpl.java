/*
 * Exposes a server-side managed object whose only job is to hand out references to eighteen
 * related managed objects, one per getter. The constructor receives each related object, extracts
 * its ManagedObjectReference once through _getRef, and stores it in a final field. Afterwards
 * every getter completes the caller's Future with the matching stored reference and does nothing
 * else. No state changes after construction, so the getters need no call order and give the same
 * reference on each call. Construction can only succeed once all related objects exist, since each
 * one is dereferenced immediately.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageSnapshot;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.Datastore;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.DatastorePath;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkInterfaceCard;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.NetworkLabel;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.SpaceReclamation;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAccelerator;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualCenter;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualDisk;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * The base class registers this object under its moid with the adapter server. The interface
 * methods are the asynchronous getters below, each answering through a Future rather than a return
 * value.
 */
public class VirtualCenterImpl extends ManagedObjectBase implements
        VirtualCenter {

    /**
     * Only references are kept, not the objects themselves. The fields are final and set only in
     * the constructor, so each getter hands back a fixed handle for the life of this object.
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
     * Takes all eighteen related objects and keeps only their references. Every argument must be
     * non-null, because each one is dereferenced with _getRef; a null argument throws
     * NullPointerException and no object is built. The parameter order does not follow the field
     * order (storageAccelerator comes second to last, next to datacenter), so callers must follow
     * this signature rather than the field list.
     */
    public VirtualCenterImpl(String moid, AdapterServer adapterServer,
            StorageAcceleratorHost storageAcceleratorHost,
            SpaceReclamation spaceReclamation, VmTemplate vmTemplate,
            BaseImageVm baseImageVm,
            BaseImageSnapshot baseImageSnapshot,
            VirtualMachine vm, HostOrCluster hostOrCluster,
            Datastore datastore,
            VmFolder vmFolder,
            CustomizationSpec customizationSpec, ResourcePool resourcePool,
            VirtualDisk virtualDisk, NetworkInterfaceCard networkInterfaceCard, NetworkLabel networkLabel, VirtualSAN virtualSAN, DatastorePath datastorePath,
            StorageAccelerator storageAccelerator,
            Datacenter datacenter) {

        // Java requires the base constructor to run first, so this object is bound to its moid and
        // adapter server before any reference is captured.
        super(moid, adapterServer);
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
     * Each getter sets the Future synchronously from a stored field, with no lookup or validation.
     * The result is whatever reference was captured at construction.
     */
    @Override
    public void getStorageAcceleratorHost(Future<ManagedObjectReference> result) {
        result.set(this.storageAcceleratorHost);
    }

    @Override
    public void getStorageAccelerator(Future<ManagedObjectReference> result) {
        result.set(this.storageAccelerator);
    }

    @Override
    public void getSpaceReclamation(Future<ManagedObjectReference> result) {
        result.set(this.spaceReclamation);
    }

    @Override
    public void getVmTemplate(Future<ManagedObjectReference> result) {
        result.set(this.vmTemplate);
    }

    @Override
    public void getBaseImageSnapshot(Future<ManagedObjectReference> result) {
        result.set(this.baseImageSnapshot);
    }

    @Override
    public void getBaseImageVm(Future<ManagedObjectReference> result) {
        result.set(this.baseImageVm);
    }

    /**
     * The method name differs from the field: getVirtualMachine answers with the reference stored
     * in vm.
     */
    @Override
    public void getVirtualMachine(Future<ManagedObjectReference> result) {
        result.set(this.vm);
    }

    @Override
    public void getHostOrCluster(Future<ManagedObjectReference> result) {
        result.set(this.hostOrCluster);
    }

    @Override
    public void getDatastore(Future<ManagedObjectReference> result) {
        result.set(this.datastore);
    }

    @Override
    public void getVmFolder(Future<ManagedObjectReference> result) {
        result.set(this.vmFolder);
    }

    @Override
    public void getCustomizationSpec(Future<ManagedObjectReference> result) {
        result.set(this.customizationSpec);
    }

    @Override
    public void getResourcePool(Future<ManagedObjectReference> result) {
        result.set(this.resourcePool);
    }

    @Override
    public void getVirtualDisk(Future<ManagedObjectReference> result) {
        result.set(this.virtualDisk);
    }

    /**
     * These three getters read their fields without the this prefix. They behave exactly like the
     * other getters.
     */
    @Override
    public void getNetworkInterfaceCard(Future<ManagedObjectReference> result) {
        result.set(networkInterfaceCard);
    }

    @Override
    public void getNetworkLabel(Future<ManagedObjectReference> result) {
        result.set(networkLabel);
    }

    @Override
    public void getVirtualSAN(Future<ManagedObjectReference> result) {
        result.set(virtualSAN);
    }

    @Override
    public void getDatastorePath(Future<ManagedObjectReference> result) {
        result.set(this.datastorePath);
    }

    @Override
    public void getDatacenter(Future<ManagedObjectReference> result) {
        result.set(this.datacenter);
    }
}
