// Stand-in for the cloud provider behind the cloud-driver library (a host, not rebuilt): images, clusters, subnets, hosts, storage containers, GPU profiles, pool categories, VMs and snapshots held in memory.
package com.vmware.horizon.sg.xpe.lib;

import com.vmware.horizon.sg.clouddriver.base.model.ImageConfig;
import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;
import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.base.model.VmTemplate;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;
import com.vmware.horizon.sg.xpe.lib.commoninterface.operation.DiscoveryInterface;
import com.vmware.horizon.sg.xpe.lib.commoninterface.operation.TemplateOperationsInterface;
import com.vmware.horizon.sg.xpe.lib.commoninterface.operation.VMOperationInterface;
import com.vmware.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.vmware.horizon.sg.xpe.model.Metadata;
import com.vmware.horizon.sg.xpe.model.Reference;
import com.vmware.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.vmware.horizon.sg.xpe.model.Status;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.Nic;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.VmResources;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One provider per URL, registered by the provider initializer. It starts with two images, a
 * cluster with a subnet and the cluster's virtual and physical GPU profiles, two hosts and two
 * storage containers, whose names start with the URL and whose ids are made from it; pools
 * (categories), VMs and snapshots are made and removed by the operations; a VM made from an
 * image shuts itself down after its power-on. An operation's task ends a little later on another
 * thread and is then handed to the completion handler; a missing VM ends it with "Could not find
 * VM on Prism Central".
 */
public class NutanixInterfaceFactory {
   private static final Map<String, NutanixInterfaceFactory> PROVIDERS = new ConcurrentHashMap<>();
   private static final Executor LATER = CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS);
   private static final Executor GUEST = CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS);

   private final NutanixApiVersion apiVersion;
   private final Map<String, ImageConfigNutanix> images = new LinkedHashMap<>();
   private final Map<String, ResourceContainerConfigNutanix> clusters = new LinkedHashMap<>();
   private final Map<String, SubnetConfigNutanix> subnets = new LinkedHashMap<>();
   private final Map<String, Reference> hosts = new LinkedHashMap<>();
   private final Map<String, Reference> storageContainers = new LinkedHashMap<>();
   private final Map<String, List<Reference>> gpuProfiles = new HashMap<>();
   private final Map<String, Set<String>> categories = new HashMap<>();
   private final Map<String, Vm> vms = new LinkedHashMap<>();

   private NutanixInterfaceFactory(String url, NutanixApiVersion apiVersion) {
      this.apiVersion = apiVersion;
      String site = url.replaceAll("[^A-Za-z0-9]+", "-");
      ResourceContainerConfigNutanix cluster = new ResourceContainerConfigNutanix();
      cluster.setClusterReference(id(url, "cluster"));
      cluster.setName(site + "-cluster");
      clusters.put(cluster.getClusterReference(), cluster);
      SubnetConfigNutanix subnet = new SubnetConfigNutanix();
      subnet.setUuid(id(url, "subnet"));
      subnet.setName(site + "-subnet");
      subnets.put(subnet.getUuid(), subnet);
      for (int i = 1; i <= 2; i++) {
         ImageConfigNutanix image = new ImageConfigNutanix();
         image.setId(id(url, "image" + i));
         image.setName(site + "-image" + i);
         images.put(image.getId(), image);
         Reference host = reference(url, site + "-host" + i);
         hosts.put(host.getUuid(), host);
         Reference storageContainer = reference(url, site + "-storage" + i);
         storageContainers.put(storageContainer.getUuid(), storageContainer);
      }
      gpuProfiles.put(gpuProfileKey(cluster.getClusterReference(), true),
            List.of(reference(url, "grid_t4-2q"), reference(url, "grid_t4-4q")));
      gpuProfiles.put(gpuProfileKey(cluster.getClusterReference(), false), List.of(reference(url, "Tesla T4")));
   }

   private static String id(String url, String name) {
      return UUID.nameUUIDFromBytes((url + "/" + name).getBytes(StandardCharsets.UTF_8)).toString();
   }

   private static Reference reference(String url, String name) {
      Reference reference = new Reference();
      reference.setUuid(id(url, name));
      reference.setName(name);
      return reference;
   }

   public static void register(String url, NutanixApiVersion apiVersion) {
      PROVIDERS.computeIfAbsent(url, u -> new NutanixInterfaceFactory(u, apiVersion));
   }

   public static NutanixInterfaceFactory getInstance(String url) {
      NutanixInterfaceFactory factory = PROVIDERS.get(url);
      if (factory == null) {
         throw new IllegalStateException("Provider not initialized: " + url);
      }
      return factory;
   }

   private static String gpuProfileKey(String clusterReference, boolean virtual) {
      return clusterReference + (virtual ? ":virtual" : ":physical");
   }

   public DiscoveryInterface getDiscoveryOperationsInterface() {
      return new Discovery();
   }

   public TemplateOperationsInterface getTemplateOperationsInterface(Consumer<TaskInfo> onComplete) {
      return new TemplateOperations(onComplete);
   }

   public VMOperationInterface getVMOperationsInterface(Consumer<TaskInfo> onComplete) {
      return new VmOperations(onComplete);
   }

   private static final class Vm {
      final String uuid = UUID.randomUUID().toString();
      String name;
      String poolId;
      String poolName;
      boolean fromImage;
      String powerState = "OFF";
      boolean vTpmEnabled;
      final List<Nic> nics = new ArrayList<>();
      final Map<String, String> snapshots = new LinkedHashMap<>();
   }

   /** Runs the work later under the provider's lock and hands the ended task to the handler. */
   private TaskInfo start(Consumer<TaskInfo> onComplete, Supplier<Object> work) {
      String id = UUID.randomUUID().toString();
      CompletableFuture.runAsync(() -> onComplete.accept(run(id, work)), LATER);
      return new TaskInfo(id, TaskInfo.Status.IN_PROGRESS, null, null);
   }

   private TaskInfo run(String id, Supplier<Object> work) {
      try {
         Object data;
         synchronized (this) {
            data = work.get();
         }
         return new TaskInfo(id, TaskInfo.Status.SUCCESS, null, data);
      } catch (RuntimeException e) {
         return new TaskInfo(id, TaskInfo.Status.ERROR, e.getMessage(), null);
      }
   }

   private Vm findVm(VmInfo vmInfo) {
      for (Vm vm : vms.values()) {
         if (vmInfo.getId() != null ? vmInfo.getId().equals(vm.uuid) : vm.name.equals(vmInfo.getComputerName())) {
            return vm;
         }
      }
      throw new NoSuchElementException("Could not find VM on Prism Central: "
            + (vmInfo.getId() != null ? vmInfo.getId() : vmInfo.getComputerName()));
   }

   private VirtualMachine view(Vm vm) {
      Metadata metadata = new Metadata();
      metadata.setUuid(vm.uuid);
      VmResources resources = new VmResources();
      resources.setPower_state(vm.powerState);
      resources.setNic_list(new ArrayList<>(vm.nics));
      Status<VmResources> status = new Status<>();
      status.setName(vm.name);
      status.setResources(resources);
      VirtualMachine view = new VirtualMachine();
      view.setMetadata(metadata);
      view.setStatus(status);
      return view;
   }

   private Object power(VmInfo vmInfo, String from, String to) {
      Vm vm = findVm(vmInfo);
      if (from != null && !from.equals(vm.powerState)) {
         throw new IllegalStateException("VM " + vm.name + " is " + vm.powerState + ", not " + from);
      }
      vm.powerState = to;
      return view(vm);
   }

   /**
    * Plain stand-in for the guest of a VM made from an image, an internal template (the guest is
    * not rebuilt): a little after it is powered on, its customization ends and it shuts itself down.
    */
   private Object start(VmInfo vmInfo) {
      Vm vm = findVm(vmInfo);
      if (vm.fromImage) {
         CompletableFuture.runAsync(() -> {
            synchronized (this) {
               vm.powerState = "OFF";
            }
         }, GUEST);
      }
      return power(vmInfo, null, "ON");
   }

   private Object cloneVm(VmTemplate template, VmInfo vmInfo, boolean fromImage) {
      VmTemplateNutanix pool = (VmTemplateNutanix) template;
      String name = vmInfo.getComputerName();
      if (name == null || name.isEmpty()) {
         throw new IllegalArgumentException("VM name is required");
      }
      if (!categories.getOrDefault(pool.getId(), Set.of()).contains(pool.getName())) {
         throw new NoSuchElementException("Category not found: " + pool.getId() + ":" + pool.getName());
      }
      String source = pool.getImage() == null ? null : pool.getImage().getId();
      if (fromImage ? !images.containsKey(source) : !vms.containsKey(source)) {
         throw new NoSuchElementException((fromImage ? "Image" : "Source VM") + " not found: " + source);
      }
      if (pool.getContainer() != null && !clusters.containsKey(pool.getContainer().getClusterReference())) {
         throw new NoSuchElementException("Cluster not found: " + pool.getContainer().getClusterReference());
      }
      for (Vm other : vms.values()) {
         if (other.name.equals(name)) {
            throw new IllegalStateException("VM already exists: " + name);
         }
      }
      Vm vm = new Vm();
      vm.name = name;
      vm.poolId = pool.getId();
      vm.poolName = pool.getName();
      vm.fromImage = fromImage;
      if (pool.getNetwork() != null && pool.getNetwork().getSubnets() != null) {
         for (SubnetConfigNutanix subnet : pool.getNetwork().getSubnets()) {
            if (!subnets.containsKey(subnet.getUuid())) {
               throw new NoSuchElementException("Subnet not found: " + subnet.getUuid());
            }
            Reference reference = new Reference();
            reference.setUuid(subnet.getUuid());
            Nic nic = new Nic();
            nic.setSubnet_reference(reference);
            nic.setMac_address(subnet.getMacAddress() != null ? subnet.getMacAddress()
                  : String.format("50:6b:8d:%02x:%02x:%02x", (vms.size() >> 16) & 0xff, (vms.size() >> 8) & 0xff, vms.size() & 0xff));
            vm.nics.add(nic);
         }
      }
      vms.put(vm.uuid, vm);
      return view(vm);
   }

   private Snapshots.Snapshot snapshot(String uuid, String name) {
      Snapshots.Snapshot snapshot = new Snapshots.Snapshot();
      snapshot.setUuid(uuid);
      snapshot.setName(name);
      return snapshot;
   }

   private class Discovery implements DiscoveryInterface {
      @Override
      public List<? extends ImageConfig> getImageConfig() {
         synchronized (NutanixInterfaceFactory.this) {
            return new ArrayList<>(images.values());
         }
      }

      @Override
      public List<? extends ResourceContainerConfig> listResourceContainers() {
         synchronized (NutanixInterfaceFactory.this) {
            return new ArrayList<>(clusters.values());
         }
      }

      @Override
      public List<? extends NetworkConfig> getNetworkConfig() {
         synchronized (NutanixInterfaceFactory.this) {
            NetworkConfigNutanix network = new NetworkConfigNutanix();
            network.setSubnets(new ArrayList<>(subnets.values()));
            return List.of(network);
         }
      }

      @Override
      public List<Reference> listHosts() {
         synchronized (NutanixInterfaceFactory.this) {
            return new ArrayList<>(hosts.values());
         }
      }

      @Override
      public List<Reference> listStorageContainers() {
         synchronized (NutanixInterfaceFactory.this) {
            return new ArrayList<>(storageContainers.values());
         }
      }

      @Override
      public List<Reference> listGpuProfiles(String clusterReference, boolean virtual) {
         synchronized (NutanixInterfaceFactory.this) {
            if (!clusters.containsKey(clusterReference)) {
               throw new NoSuchElementException("Cluster not found: " + clusterReference);
            }
            return new ArrayList<>(gpuProfiles.getOrDefault(gpuProfileKey(clusterReference, virtual), List.of()));
         }
      }

      @Override
      public List<? extends VirtualMachine> getVirtualMachines(VmTemplate template) {
         synchronized (NutanixInterfaceFactory.this) {
            List<VirtualMachine> result = new ArrayList<>();
            for (Vm vm : vms.values()) {
               if (template.getId().equals(vm.poolId) && (template.getName() == null || template.getName().equals(vm.poolName))) {
                  result.add(view(vm));
               }
            }
            return result;
         }
      }
   }

   private class TemplateOperations implements TemplateOperationsInterface {
      private final Consumer<TaskInfo> onComplete;

      TemplateOperations(Consumer<TaskInfo> onComplete) {
         this.onComplete = onComplete;
      }

      @Override
      public TaskInfo prepare(VmTemplate template) {
         return start(onComplete, () -> {
            if (template.getId() == null || template.getName() == null) {
               throw new IllegalArgumentException("Category key and value are required");
            }
            categories.computeIfAbsent(template.getId(), k -> new HashSet<>()).add(template.getName());
            return template.getId() + ":" + template.getName();
         });
      }

      @Override
      public TaskInfo clone(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> cloneVm(template, vmInfo, true));
      }

      @Override
      public TaskInfo deleteTemplateCategoryOnly(VmTemplate template, boolean force) {
         return start(onComplete, () -> {
            Set<String> values = categories.get(template.getId());
            if (values == null || !values.contains(template.getName())) {
               throw new NoSuchElementException("Category not found: " + template.getId() + ":" + template.getName());
            }
            for (Vm vm : vms.values()) {
               if (template.getId().equals(vm.poolId) && template.getName().equals(vm.poolName)) {
                  if (!force) {
                     throw new IllegalStateException("Category is still used by VM " + vm.name);
                  }
                  vm.poolId = null;
                  vm.poolName = null;
               }
            }
            values.remove(template.getName());
            if (values.isEmpty()) {
               categories.remove(template.getId());
            }
            return template.getId() + ":" + template.getName();
         });
      }
   }

   private class VmOperations implements VMOperationInterface {
      private final Consumer<TaskInfo> onComplete;

      VmOperations(Consumer<TaskInfo> onComplete) {
         this.onComplete = onComplete;
      }

      @Override
      public TaskInfo clone(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> cloneVm(template, vmInfo, false));
      }

      @Override
      public TaskInfo delete(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> view(vms.remove(findVm(vmInfo).uuid)));
      }

      @Override
      public TaskInfo powerOn(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> start(vmInfo));
      }

      @Override
      public TaskInfo powerOff(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> power(vmInfo, null, "OFF"));
      }

      @Override
      public TaskInfo shutDown(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> power(vmInfo, "ON", "OFF"));
      }

      @Override
      public TaskInfo restart(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> power(vmInfo, "ON", "ON"));
      }

      @Override
      public TaskInfo resetVm(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> power(vmInfo, "ON", "ON"));
      }

      @Override
      public TaskInfo getVmTask(VmTemplate template, VmInfo vmInfo) {
         return run(UUID.randomUUID().toString(), () -> view(findVm(vmInfo)));
      }

      @Override
      public TaskInfo revertSnapshot(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> {
            Vm vm = findVm(vmInfo);
            String wanted = vmInfo.getSnapshotId();
            if (!vm.snapshots.containsKey(wanted) && !vm.snapshots.containsValue(wanted)) {
               throw new NoSuchElementException("Snapshot not found: " + wanted);
            }
            vm.powerState = "OFF";
            return view(vm);
         });
      }

      @Override
      public TaskInfo createSnapshot(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> {
            Vm vm = findVm(vmInfo);
            String name = vmInfo.getSnapshotId();
            if (name == null || name.isEmpty()) {
               throw new IllegalArgumentException("Snapshot name is required");
            }
            String uuid = UUID.randomUUID().toString();
            vm.snapshots.put(uuid, name);
            return snapshot(uuid, name);
         });
      }

      @Override
      public TaskInfo deleteAllSnapshot(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> {
            Vm vm = findVm(vmInfo);
            vm.snapshots.clear();
            return view(vm);
         });
      }

      @Override
      public TaskInfo getSnapshot(VmTemplate template, VmInfo vmInfo) {
         return start(onComplete, () -> {
            Snapshots snapshots = new Snapshots();
            List<Snapshots.Snapshot> entities = new ArrayList<>();
            findVm(vmInfo).snapshots.forEach((uuid, name) -> entities.add(snapshot(uuid, name)));
            snapshots.setEntities(entities);
            return snapshots;
         });
      }

      @Override
      public TaskInfo updateVtpm(VmTemplate template, VmInfo vmInfo, boolean enableVtpm) {
         return start(onComplete, () -> {
            Vm vm = findVm(vmInfo);
            if (!"OFF".equals(vm.powerState)) {
               throw new IllegalStateException("VM " + vm.name + " must be off to change its vTPM");
            }
            vm.vTpmEnabled = enableVtpm;
            return view(vm);
         });
      }
   }
}
