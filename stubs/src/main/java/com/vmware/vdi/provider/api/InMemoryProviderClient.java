// Stand-in for the cloud provider (a host, not rebuilt): containers, templates, VMs and snapshots held in memory, changed by asynchronous operations.
package com.vmware.vdi.provider.api;

import com.vmware.vdi.provider.api.capabilities.ProviderCapability;
import com.vmware.vdi.provider.api.config.OperationPlan;
import com.vmware.vdi.provider.api.config.ProviderSettings;
import com.vmware.vdi.provider.api.enums.OperationalCapabilityAttributes;
import com.vmware.vdi.provider.api.enums.OperationalCapabilityType;
import com.vmware.vdi.provider.api.enums.VmPowerState;
import com.vmware.vdi.provider.api.model.FieldValue;
import com.vmware.vdi.provider.api.model.PrimitiveValue;
import com.vmware.vdi.provider.api.model.request.CloneVmRequest;
import com.vmware.vdi.provider.api.model.request.CreateContainerRequest;
import com.vmware.vdi.provider.api.model.request.CreateTemplateRequest;
import com.vmware.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.DeleteContainerRequest;
import com.vmware.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.vmware.vdi.provider.api.model.request.DeleteVmRequest;
import com.vmware.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.GetVmRequest;
import com.vmware.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.vmware.vdi.provider.api.model.request.UpdateVmRequest;
import com.vmware.vdi.provider.api.model.request.VmPowerRequest;
import com.vmware.vdi.provider.api.model.response.BulkOutcome;
import com.vmware.vdi.provider.api.model.response.CreateResourcesResponse;
import com.vmware.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.vmware.vdi.provider.api.model.response.GetVmResponse;
import com.vmware.vdi.provider.api.model.response.ItemOutcome;
import com.vmware.vdi.provider.api.model.response.OperationHandle;
import com.vmware.vdi.provider.api.model.response.OperationStatus;
import com.vmware.vdi.provider.api.model.response.ProviderOpsResponse;
import com.vmware.vdi.provider.api.model.response.VmInfo;
import com.vmware.vdi.provider.api.model.response.VmOpsResponse;
import com.vmware.vdi.provider.api.model.spec.SnapshotSpec;
import com.vmware.vdi.provider.api.model.spec.TemplateSpec;
import com.vmware.vdi.provider.api.model.spec.VmContainerSpec;
import com.vmware.vdi.provider.api.model.spec.VmSpec;
import com.vmware.vdi.provider.api.operations.DiscoveryOperations;
import com.vmware.vdi.provider.api.operations.ProviderOperations;
import com.vmware.vdi.provider.api.operations.VmOperations;
import com.vmware.vdi.provider.api.query.Page;
import com.vmware.vdi.provider.api.query.ResourceQuery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A client of the in-memory provider named by the settings' "endpoint" parameter. Clients of the
 * same endpoint share its inventory. Every operation returns at once and completes a little later
 * on another thread, with SUCCEEDED and one result per item, or FAILED and the error.
 */
public class InMemoryProviderClient implements ProviderClient, ProviderClient.Operations, VmOperations,
      ProviderOperations, DiscoveryOperations {
   private static final Map<String, Inventory> PROVIDERS = new ConcurrentHashMap<>();
   private static final Executor LATER = CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS);
   private static final int PAGE_SIZE = 100;

   private final Inventory inventory;
   private final Runnable onClose;
   private volatile boolean closed;

   public InMemoryProviderClient(ProviderSettings settings, Runnable onClose) {
      String endpoint = null;
      for (FieldValue field : settings.getParameters()) {
         if ("endpoint".equals(field.getName()) && field instanceof PrimitiveValue value && value.getValue() != null) {
            endpoint = value.getValue().toString();
         }
      }
      if (endpoint == null || endpoint.isEmpty()) {
         throw new IllegalArgumentException("Provider settings " + settings.getId() + " have no endpoint");
      }
      this.inventory = PROVIDERS.computeIfAbsent(endpoint, e -> new Inventory());
      this.onClose = onClose;
   }

   private static final class Inventory {
      final Set<String> containers = new LinkedHashSet<>();
      final Map<String, Template> templates = new LinkedHashMap<>();
      final Map<String, Vm> vms = new LinkedHashMap<>();
   }

   private record Template(String pid, String name, String container, String sourcePid) {
   }

   private record Snapshot(String name, VmPowerState powerState) {
   }

   private static final class Vm {
      final String pid = "vm-" + UUID.randomUUID();
      String name;
      String computerName;
      VmPowerState powerState = VmPowerState.STOPPED;
      boolean vTpmEnabled;
      final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
   }

   private interface OutcomeFactory<T, R extends BulkOutcome<T>> {
      R make(OperationStatus status, List<ItemOutcome<T>> items, Throwable exception);
   }

   /** Runs the step on each item, later and under the inventory's lock; the first error fails the rest. */
   private <S, T, R extends BulkOutcome<T>> OperationHandle<R> start(List<S> items, Function<S, T> step,
         OutcomeFactory<T, R> factory) {
      if (closed) {
         throw new IllegalStateException("Provider client is closed");
      }
      CompletableFuture<R> outcome = CompletableFuture.supplyAsync(() -> {
         List<ItemOutcome<T>> done = new ArrayList<>();
         try {
            if (items == null || items.isEmpty()) {
               throw new IllegalArgumentException("The request names no items");
            }
            for (S item : items) {
               synchronized (inventory) {
                  done.add(new ItemOutcome<>(step.apply(item)));
               }
            }
            return factory.make(OperationStatus.SUCCEEDED, done, null);
         } catch (RuntimeException e) {
            return factory.make(OperationStatus.FAILED, done, e);
         }
      }, LATER);
      return new OperationHandle<>(UUID.randomUUID().toString(), outcome);
   }

   private Vm findVm(VmSpec spec) {
      for (Vm vm : inventory.vms.values()) {
         if (spec.getPid() != null ? spec.getPid().equals(vm.pid)
               : spec.getName() != null ? spec.getName().equals(vm.name)
               : spec.getComputerName() != null && spec.getComputerName().equals(vm.computerName)) {
            return vm;
         }
      }
      throw new NoSuchElementException("VM not found: " + describe(spec));
   }

   private static String describe(VmSpec spec) {
      return Objects.requireNonNullElse(spec.getPid(), Objects.requireNonNullElse(spec.getName(), spec.getComputerName()));
   }

   private static String requireName(String name, String what) {
      if (name == null || name.isEmpty()) {
         throw new IllegalArgumentException(what + " name is required");
      }
      return name;
   }

   private String power(VmSpec spec, VmPowerState from, VmPowerState to) {
      Vm vm = findVm(spec);
      if (from != null && vm.powerState != from) {
         throw new IllegalStateException("VM " + vm.name + " is " + vm.powerState + ", not " + from);
      }
      vm.powerState = to;
      return vm.pid;
   }

   @Override
   public ProviderCapability getCapability() {
      Map<OperationalCapabilityType, OperationPlan> workflows = new LinkedHashMap<>();
      workflows.put(OperationalCapabilityType.PRIME_TO_TEMPLATE, new OperationPlan(Map.of()));
      workflows.put(OperationalCapabilityType.SUPPORTED_VM_CONTAINER_TYPE, new OperationPlan(Map.of(
            OperationalCapabilityAttributes.VM_CONTAINER_TYPE, "FOLDER",
            OperationalCapabilityAttributes.TEMPLATE_CONTAINER_TYPE, "FOLDER")));
      return new ProviderCapability(workflows);
   }

   @Override
   public Operations operations() {
      return this;
   }

   @Override
   public void close() {
      closed = true;
      onClose.run();
   }

   @Override
   public VmOperations vmOperations() {
      return this;
   }

   @Override
   public DiscoveryOperations discovery() {
      return this;
   }

   @Override
   public ProviderOperations providerOperations() {
      return this;
   }

   // VM operations

   @Override
   public OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request) {
      return start(request.getVmSpecs(), spec -> {
         Vm vm = new Vm();
         vm.name = requireName(spec.getName() != null ? spec.getName() : spec.getComputerName(), "VM");
         for (Vm other : inventory.vms.values()) {
            if (other.name.equals(vm.name)) {
               throw new IllegalStateException("VM already exists: " + vm.name);
            }
         }
         vm.computerName = spec.getComputerName() != null ? spec.getComputerName() : vm.name;
         inventory.vms.put(vm.pid, vm);
         return vm.pid;
      }, CreateVmResourceResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> delete(DeleteVmRequest request) {
      return start(request.getVmSpecs(), spec -> inventory.vms.remove(findVm(spec).pid).pid, VmOpsResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
      return start(request.getVmSpecs(), spec -> power(spec, null, VmPowerState.RUNNING), VmOpsResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
      return start(request.getVmSpecs(), spec -> power(spec, null, VmPowerState.STOPPED), VmOpsResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request) {
      return start(request.getVmSpecs(), spec -> power(spec, VmPowerState.RUNNING, VmPowerState.STOPPED),
            VmOpsResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> restart(VmPowerRequest request) {
      return start(request.getVmSpecs(), spec -> power(spec, VmPowerState.RUNNING, VmPowerState.RUNNING),
            VmOpsResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> reset(VmPowerRequest request) {
      return start(request.getVmSpecs(), spec -> power(spec, VmPowerState.RUNNING, VmPowerState.RUNNING),
            VmOpsResponse::new);
   }

   @Override
   public OperationHandle<GetVmResponse> get(GetVmRequest request) {
      return start(request.getVmSpecs(), spec -> {
         Vm vm = findVm(spec);
         return new VmInfo(vm.pid, vm.name, vm.powerState);
      }, GetVmResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request) {
      return start(request.getVmSpecs(), spec -> {
         Vm vm = findVm(spec);
         if (spec.getSnapshotSpecs() == null || spec.getSnapshotSpecs().size() != 1) {
            throw new IllegalArgumentException("Revert needs exactly one snapshot for VM " + vm.name);
         }
         Snapshot snapshot = vm.snapshots.get(spec.getSnapshotSpecs().get(0).getPid());
         if (snapshot == null) {
            throw new NoSuchElementException("Snapshot not found: " + spec.getSnapshotSpecs().get(0).getPid());
         }
         vm.powerState = snapshot.powerState();
         return vm.pid;
      }, VmOpsResponse::new);
   }

   @Override
   public OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request) {
      return start(request.getVmSpecs(), spec -> {
         Vm vm = findVm(spec);
         if (spec.getSnapshotSpecs() == null || spec.getSnapshotSpecs().size() != 1) {
            throw new IllegalArgumentException("Create needs exactly one snapshot for VM " + vm.name);
         }
         String pid = "snapshot-" + UUID.randomUUID();
         vm.snapshots.put(pid, new Snapshot(requireName(spec.getSnapshotSpecs().get(0).getName(), "Snapshot"),
               vm.powerState));
         return pid;
      }, CreateVmResourceResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request) {
      return start(request.getVmSpecs(), spec -> {
         Vm vm = findVm(spec);
         if (request.isDeleteAllSnapshots()) {
            vm.snapshots.clear();
         } else if (spec.getSnapshotSpecs() != null) {
            for (SnapshotSpec snapshot : spec.getSnapshotSpecs()) {
               if (vm.snapshots.remove(snapshot.getPid()) == null) {
                  throw new NoSuchElementException("Snapshot not found: " + snapshot.getPid());
               }
            }
         }
         return vm.pid;
      }, VmOpsResponse::new);
   }

   @Override
   public OperationHandle<VmOpsResponse> update(UpdateVmRequest request) {
      return start(request.getVmSpecs(), spec -> {
         Vm vm = findVm(spec);
         if (request.getVmUpdateTypes() != null && request.getVmUpdateTypes().contains(UpdateVmRequest.UpdateType.VTPM)) {
            if (vm.powerState != VmPowerState.STOPPED) {
               throw new IllegalStateException("VM " + vm.name + " must be stopped to change its vTPM");
            }
            vm.vTpmEnabled = request.getVmAttributesSpec().isVTpmEnabled();
         }
         return vm.pid;
      }, VmOpsResponse::new);
   }

   // Provider operations

   @Override
   public OperationHandle<CreateResourcesResponse> createContainers(CreateContainerRequest request) {
      return start(request.getVmContainerSpecs(), spec -> {
         String name = requireName(spec.getName(), "Container");
         if (!inventory.containers.add(name)) {
            throw new IllegalStateException("Container already exists: " + name);
         }
         return name;
      }, CreateResourcesResponse::new);
   }

   @Override
   public OperationHandle<ProviderOpsResponse> deleteContainers(DeleteContainerRequest request) {
      return start(request.getVmContainerSpecs(), spec -> {
         for (Template template : inventory.templates.values()) {
            if (spec.getName().equals(template.container())) {
               throw new IllegalStateException("Container " + spec.getName() + " still holds template " + template.name());
            }
         }
         if (!inventory.containers.remove(spec.getName())) {
            throw new NoSuchElementException("Container not found: " + spec.getName());
         }
         return spec.getName();
      }, ProviderOpsResponse::new);
   }

   @Override
   public OperationHandle<CreateResourcesResponse> createTemplates(CreateTemplateRequest request) {
      VmContainerSpec container = request.getTemplateContainer();
      String source = request.getGoldenImageSpec() == null ? null : request.getGoldenImageSpec().getPid();
      return start(request.getTemplateSpecs(), spec -> {
         if (container != null && !inventory.containers.contains(container.getName())) {
            throw new NoSuchElementException("Container not found: " + container.getName());
         }
         if (source != null && !inventory.vms.containsKey(source) && !inventory.templates.containsKey(source)) {
            throw new NoSuchElementException("Golden image not found: " + source);
         }
         String pid = spec.getPid() != null ? spec.getPid() : "template-" + UUID.randomUUID();
         if (inventory.templates.containsKey(pid)) {
            throw new IllegalStateException("Template already exists: " + pid);
         }
         inventory.templates.put(pid, new Template(pid, requireName(spec.getName(), "Template"),
               container == null ? null : container.getName(), source));
         return pid;
      }, CreateResourcesResponse::new);
   }

   @Override
   public OperationHandle<ProviderOpsResponse> deleteTemplates(DeleteTemplateRequest request) {
      return start(request.getTemplateSpecs(), (TemplateSpec spec) -> {
         for (Template template : inventory.templates.values()) {
            if (template.pid().equals(spec.getPid()) || (spec.getPid() == null && template.name().equals(spec.getName()))) {
               inventory.templates.remove(template.pid());
               return template.pid();
            }
         }
         throw new NoSuchElementException("Template not found: " + Objects.requireNonNullElse(spec.getPid(), spec.getName()));
      }, ProviderOpsResponse::new);
   }

   // Discovery

   /** A VM has a name, pid and computer name; a condition on any other field matches no VM. */
   @Override
   public Page<VmInfo> listVMs(ResourceQuery query) {
      List<VmInfo> matching = new ArrayList<>();
      synchronized (inventory) {
         for (Vm vm : inventory.vms.values()) {
            Map<String, String> fields = Map.of("name", vm.name, "pid", vm.pid, "computerName", vm.computerName);
            if (query.getConditions().stream().allMatch(c -> Objects.equals(fields.get(c.field()), c.value()))) {
               matching.add(new VmInfo(vm.pid, vm.name, vm.powerState));
            }
         }
      }
      int from = Math.min(query.getPage() * PAGE_SIZE, matching.size());
      int to = Math.min(from + PAGE_SIZE, matching.size());
      return new Page<>(new ArrayList<>(matching.subList(from, to)), query.getPage(), to < matching.size());
   }
}
