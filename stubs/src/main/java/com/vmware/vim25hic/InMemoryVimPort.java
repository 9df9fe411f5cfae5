// Stand-in for the VC server (a host that is not rebuilt): an in-memory inventory behind the vim port.
package com.vmware.vim25hic;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One VC server kept in memory, one per service url. It holds datacenters, folders, clusters,
 * hosts, resource pools, datastores (with their files), networks, virtual machines and their
 * snapshots as objects with dotted property paths. The property collector reads those paths,
 * following traversal specs; every call that changes the inventory records the change, so
 * filters see it as an update. Calls named "...Task" do their work at once and return a task
 * whose info.state is success, or error with info.error when the inventory forbids the change.
 * A new server holds one datacenter with one cluster, host (with one GPU that offers the
 * grid_t4 vGPU profiles), datastore, network and a powered-off virtual machine "base-image" with
 * one snapshot. Guest file transfers are put to a plain HTTP address on this machine's loopback,
 * started on first use.
 */
public class InMemoryVimPort implements InternalVimPortType {

   private static final Map<String, InMemoryVimPort> SERVERS = new HashMap<>();

   /** Type to its parent type; every inventory type not named here is a plain ManagedEntity. */
   private static final Map<String, String> SUPER_TYPES = Map.of(
         "ClusterComputeResource", "ComputeResource", "StoragePod", "Folder",
         "VmwareDistributedVirtualSwitch", "DistributedVirtualSwitch", "DistributedVirtualPortgroup", "Network",
         "OpaqueNetwork", "Network", "VirtualApp", "ResourcePool");

   private static final Set<String> ENTITY_TYPES = Set.of("Folder", "Datacenter", "ComputeResource", "HostSystem",
         "ResourcePool", "VirtualMachine", "Datastore", "Network", "DistributedVirtualSwitch");

   /** One managed object: its reference and its property values by dotted path. */
   private static final class Mo {
      final ManagedObjectReference ref;
      final Map<String, Object> props = new LinkedHashMap<>();

      Mo(String type, String value) {
         ref = ref(type, value);
      }
   }

   /** A property filter and the objects it last reported. */
   private static final class Filter {
      final PropertyFilterSpec spec;
      final Set<String> known = new HashSet<>();

      Filter(PropertyFilterSpec spec) {
         this.spec = spec;
      }
   }

   private final Map<String, Mo> objects = new LinkedHashMap<>();
   private final Map<String, Filter> filters = new LinkedHashMap<>();
   private final List<Object[]> changes = new ArrayList<>(); // {version, moid, path}
   private final Map<String, Set<String>> files = new HashMap<>(); // datastore name -> paths, folders end in '/'
   private final Map<String, Set<String>> guestFiles = new HashMap<>();
   private final Map<String, List<GuestProcessInfo>> guestProcesses = new HashMap<>();
   /**
    * No call checks these sessions, so requests without a login or after logout still succeed
    * here, unlike the server, which refuses them as not authenticated.
    */
   private final Set<String> sessions = new HashSet<>();
   private final AboutInfo about = new AboutInfo();
   private long version;
   private long pruned;
   private int nextId = 100;
   private boolean waitCanceled;
   private HttpServer uploads;

   public static synchronized InMemoryVimPort forServer(String serviceUrl) {
      return SERVERS.computeIfAbsent(serviceUrl, url -> new InMemoryVimPort());
   }

   InMemoryVimPort() {
      // Only version and apiVersion are filled in; fields such as the build, full name and
      // instance uuid, which the server reports, stay null here.
      about.setVersion("8.0.2");
      about.setApiVersion("8.0.2.0");
      for (String[] m : new String[][] { { "PropertyCollector", "propertyCollector" }, { "ViewManager", "ViewManager" },
            { "FileManager", "FileManager" }, { "CustomizationSpecManager", "CustomizationSpecManager" },
            { "AuthorizationManager", "AuthorizationManager" }, { "NfcService", "nfcService" },
            { "SearchIndex", "SearchIndex" }, { "SessionManager", "SessionManager" }, { "AlarmManager", "AlarmManager" },
            { "CbrcManager", "CbrcManager" }, { "CryptoManagerKmip", "CryptoManager" },
            { "CustomFieldsManager", "CustomFieldsManager" }, { "EventManager", "EventManager" },
            { "GuestOperationsManager", "guestOperationsManager" }, { "GuestFileManager", "guestOperationsFileManager" },
            { "GuestProcessManager", "guestOperationsProcessManager" }, { "ServiceInstance", "ServiceInstance" } }) {
         put(new Mo(m[0], m[1]));
      }
      set(mo("guestOperationsManager"), "fileManager", ref("GuestFileManager", "guestOperationsFileManager"));
      set(mo("guestOperationsManager"), "processManager", ref("GuestProcessManager", "guestOperationsProcessManager"));
      set(mo("CustomizationSpecManager"), "info", new ArrayOfCustomizationSpecInfo());
      set(mo("CustomFieldsManager"), "field", new ArrayOfCustomFieldDef());

      Mo root = put(new Mo("Folder", "group-d1"));
      root.props.put("name", "Datacenters");
      root.props.put("childEntity", new ArrayOfManagedObjectReference());
      Mo dc = entity("Datacenter", "datacenter", "Datacenter", root);
      Mo vmFolder = folder(dc, "vmFolder", "vm", "group-v");
      Mo hostFolder = folder(dc, "hostFolder", "host", "group-h");
      Mo netFolder = folder(dc, "networkFolder", "network", "group-n");
      Mo dsFolder = folder(dc, "datastoreFolder", "datastore", "group-s");

      Mo cluster = entity("ClusterComputeResource", "domain-c", "Cluster", hostFolder);
      Mo host = entity("HostSystem", "host", "host-01", cluster);
      Mo pool = entity("ResourcePool", "resgroup", "Resources", cluster);
      Mo ds = entity("Datastore", "datastore", "datastore1", dsFolder);
      Mo net = entity("Network", "network", "VM Network", netFolder);
      Mo envBrowser = put(new Mo("EnvironmentBrowser", "envbrowser-" + nextId++));
      Mo dsBrowser = put(new Mo("HostDatastoreBrowser", "datastoreBrowser-" + ds.ref.getValue()));

      mors(cluster, "host").add(host.ref);
      cluster.props.put("resourcePool", pool.ref);
      mors(cluster, "datastore").add(ds.ref);
      mors(cluster, "network").add(net.ref);
      cluster.props.put("environmentBrowser", envBrowser.ref);
      ClusterComputeResourceSummary summary = new ClusterComputeResourceSummary();
      summary.setUsageSummary(new ClusterUsageSummary());
      cluster.props.put("summary", summary);
      ClusterConfigInfoEx configEx = new ClusterConfigInfoEx();
      configEx.setDasConfig(new ClusterDasConfigInfo());
      configEx.getDasConfig().setEnabled(false);
      configEx.getDasConfig().setAdmissionControlEnabled(false);
      cluster.props.put("configurationEx", configEx);
      ClusterConfigInfo config = new ClusterConfigInfo();
      config.setDasConfig(configEx.getDasConfig());
      cluster.props.put("configuration", config);
      cluster.props.put("value", new ArrayOfCustomFieldValue());

      host.props.put("config.product.version", about.getVersion());
      host.props.put("config.product.apiVersion", about.getApiVersion());
      host.props.put("config.product.build", "22380479");
      host.props.put("config.product.instanceUuid", UUID.randomUUID().toString());
      host.props.put("config", new HostConfigInfo());
      host.props.put("hardware.cpuInfo.numCpuCores", (short) 16);
      host.props.put("hardware.cpuInfo.hz", 2_400_000_000L);
      host.props.put("hardware.memorySize", 256L << 30);
      host.props.put("summary.quickStats.overallCpuUsage", 0);
      host.props.put("summary.quickStats.overallMemoryUsage", 0);
      host.props.put("runtime.connectionState", HostSystemConnectionState.CONNECTED);
      host.props.put("runtime.powerState", HostSystemPowerState.POWERED_ON);
      host.props.put("runtime.inMaintenanceMode", false);
      host.props.put("value", new ArrayOfCustomFieldValue());
      HostGraphicsInfo gpu = new HostGraphicsInfo();
      gpu.setGraphicsType("sharedDirect");
      gpu.setMemorySizeInKB(16L << 20);
      ArrayOfHostGraphicsInfo gpus = new ArrayOfHostGraphicsInfo();
      gpus.getHostGraphicsInfo().add(gpu);
      host.props.put("config.graphicsInfo", gpus);
      ArrayOfString gpuTypes = new ArrayOfString();
      gpuTypes.getString().addAll(List.of("grid_t4-1q", "grid_t4-2q", "grid_t4-4q", "grid_t4-8q", "grid_t4-16q"));
      host.props.put("config.sharedPassthruGpuTypes", gpuTypes);
      mors(host, "datastore").add(ds.ref);
      mors(host, "network").add(net.ref);
      mors(host, "vm");

      pool.props.put("owner", cluster.ref);
      mors(pool, "vm");
      mors(pool, "resourcePool");

      ds.props.put("summary.name", "datastore1");
      ds.props.put("summary.type", "VMFS");
      ds.props.put("summary.capacity", 2L << 40);
      ds.props.put("summary.freeSpace", 1L << 40);
      ds.props.put("summary.multipleHostAccess", true);
      ds.props.put("capability.nativeSnapshotSupported", false);
      ds.props.put("browser", dsBrowser.ref);
      DatastoreHostMount mount = new DatastoreHostMount();
      mount.setKey(host.ref);
      ArrayOfDatastoreHostMount mounts = new ArrayOfDatastoreHostMount();
      mounts.getDatastoreHostMount().add(mount);
      ds.props.put("host", mounts);
      mors(ds, "vm");
      dsBrowser.props.put("datastore", ds.ref);
      mors(net, "host").add(host.ref);
      mors(net, "vm");
      files.put("datastore1", new TreeSet<>());

      Mo vm = newVm("base-image", vmFolder, pool.ref, host.ref, ds, null);
      addDisk(vm, "[datastore1] base-image/base-image.vmdk", 40L << 20);
      VirtualSCSIController scsi = new VirtualSCSIController();
      scsi.setKey(1000);
      scsi.setDeviceInfo(description("SCSI controller 0"));
      devices(vm).add(scsi);
      VirtualEthernetCard nic = new VirtualEthernetCard();
      nic.setKey(4000);
      nic.setMacAddress("00:50:56:00:00:01");
      VirtualEthernetCardNetworkBackingInfo nicBacking = new VirtualEthernetCardNetworkBackingInfo();
      nicBacking.setDeviceName("VM Network");
      nicBacking.setNetwork(net.ref);
      nic.setBacking(nicBacking);
      nic.setDeviceInfo(description("Network adapter 1"));
      nic.setConnectable(new VirtualDeviceConnectInfo());
      devices(vm).add(nic);
      mors(vm, "network").add(net.ref);
      mors(net, "vm").add(vm.ref);
      snapshot(vm, "base", "Snapshot of the base image");
   }

   // ======================================================================
   // Session and server helpers used by the client connection
   // ======================================================================

   /** Any user is let in: sign-in is not rebuilt. */
   public synchronized UserSession login(String username, String password) {
      UserSession session = new UserSession();
      session.setKey(UUID.randomUUID().toString());
      sessions.add(session.getKey());
      return session;
   }

   public synchronized void logout(UserSession session) {
      if (session != null) {
         sessions.remove(session.getKey());
      }
   }

   public AboutInfo getAbout() {
      return about;
   }

   public ManagedObjectReference manager(String type, String value) {
      return ref(type, value);
   }

   // ======================================================================
   // Inventory model
   // ======================================================================

   private static ManagedObjectReference ref(String type, String value) {
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(type);
      mor.setValue(value);
      return mor;
   }

   private Mo put(Mo mo) {
      objects.put(mo.ref.getValue(), mo);
      return mo;
   }

   private Mo mo(String moid) {
      return objects.get(moid);
   }

   /** The object a reference names, or a ManagedObjectNotFound fault. */
   private Mo mo(ManagedObjectReference mor) throws RuntimeFaultFaultMsg {
      Mo mo = mor == null ? null : objects.get(mor.getValue());
      if (mo == null) {
         ManagedObjectNotFound fault = new ManagedObjectNotFound();
         fault.setObj(mor);
         throw new RuntimeFaultFaultMsg("The object has already been deleted or has not been completely created",
               fault);
      }
      return mo;
   }

   private static boolean isA(String type, String wanted) {
      for (String t = type; t != null; t = SUPER_TYPES.get(t)) {
         if (t.equals(wanted) || ("ManagedEntity".equals(wanted) && ENTITY_TYPES.contains(t))) {
            return true;
         }
      }
      return false;
   }

   private Mo entity(String type, String prefix, String name, Mo parent) {
      Mo mo = put(new Mo(type, prefix + "-" + nextId++));
      mo.props.put("name", name);
      mo.props.put("parent", parent.ref);
      mo.props.put("disabledMethod", new ArrayOfString());
      if (parent.props.get("childEntity") instanceof ArrayOfManagedObjectReference) {
         mors(parent, "childEntity").add(mo.ref);
      } else if ("ResourcePool".equals(type) && parent.ref.getType().equals("ResourcePool")) {
         mors(parent, "resourcePool").add(mo.ref);
      }
      if ("Folder".equals(type)) {
         mo.props.put("childEntity", new ArrayOfManagedObjectReference());
         mo.props.put("childType", parent.props.get("childType"));
      }
      return mo;
   }

   private Mo folder(Mo dc, String prop, String name, String prefix) {
      Mo folder = put(new Mo("Folder", prefix + nextId++));
      folder.props.put("name", name);
      folder.props.put("parent", dc.ref);
      folder.props.put("childEntity", new ArrayOfManagedObjectReference());
      ArrayOfString childType = new ArrayOfString();
      childType.getString().add("Folder");
      childType.getString().add(Map.of("vm", "VirtualMachine", "host", "ComputeResource", "network", "Network",
            "datastore", "Datastore").get(name));
      folder.props.put("childType", childType);
      dc.props.put(prop, folder.ref);
      return folder;
   }

   /** The live list of a reference-list property, made empty when unset. */
   private List<ManagedObjectReference> mors(Mo mo, String prop) {
      Object value = mo.props.get(prop);
      if (!(value instanceof ArrayOfManagedObjectReference)) {
         value = new ArrayOfManagedObjectReference();
         mo.props.put(prop, value);
      }
      return ((ArrayOfManagedObjectReference) value).getManagedObjectReference();
   }

   private static boolean remove(List<ManagedObjectReference> list, ManagedObjectReference mor) {
      return list.removeIf(m -> m.getValue().equals(mor.getValue()));
   }

   /** Sets a property and records the change for the filters. */
   private void set(Mo mo, String path, Object value) {
      if (value == null) {
         mo.props.remove(path);
      } else {
         mo.props.put(path, value);
      }
      changed(mo, path);
   }

   private synchronized void changed(Mo mo, String path) {
      if (changes.size() >= 10_000) {
         // older versions than the kept ones are answered as a full update
         changes.subList(0, 5_000).clear();
         pruned = (Long) changes.get(0)[0] - 1;
      }
      changes.add(new Object[] { ++version, mo.ref.getValue(), path });
      notifyAll();
   }

   private static Description description(String label) {
      Description d = new Description();
      d.setLabel(label);
      d.setSummary(label);
      return d;
   }

   // ======================================================================
   // Virtual machines
   // ======================================================================

   private Mo newVm(String name, Mo folder, ManagedObjectReference pool, ManagedObjectReference host, Mo ds,
         Mo source) {
      Mo vm = entity("VirtualMachine", "vm", name, folder);
      VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
      config.setUuid(UUID.randomUUID().toString());
      config.setHardware(new VirtualHardware());
      vm.props.put("config", config);
      vm.props.put("config.instanceUuid", UUID.randomUUID().toString());
      vm.props.put("config.extraConfig", new ArrayList<OptionValue>());
      config.setVersion(source == null ? "vmx-19" : config(source).getVersion());
      vm.props.put("summary.config.numCpu", source == null ? 2 : source.props.get("summary.config.numCpu"));
      vm.props.put("summary.config.memorySizeMB",
            source == null ? 4096 : source.props.get("summary.config.memorySizeMB"));
      vm.props.put("runtime", new VirtualMachineRuntimeInfo());
      vm.props.put("runtime.powerState", VirtualMachinePowerState.POWERED_OFF);
      GuestInfo guest = new GuestInfo();
      guest.setToolsRunningStatus(VirtualMachineToolsRunningStatus.GUEST_TOOLS_NOT_RUNNING.value());
      guest.setToolsVersionStatus(VirtualMachineToolsVersionStatus.GUEST_TOOLS_CURRENT.value());
      guest.setToolsVersionStatus2(VirtualMachineToolsVersionStatus.GUEST_TOOLS_CURRENT.value());
      // Every VM reports this same guest id and current tools whatever it holds, where the server
      // reports what the guest's tools report.
      guest.setGuestId("windows9_64Guest");
      vm.props.put("guest", guest);
      vm.props.put("guest.net", new ArrayOfGuestNicInfo());
      Mo owner = pool == null ? null : ownerOf(pool);
      if (owner != null && owner.props.get("environmentBrowser") != null) {
         vm.props.put("environmentBrowser", owner.props.get("environmentBrowser"));
      }
      vm.props.put("layout", new VirtualMachineFileLayout());
      vm.props.put("layout.snapshot", new ArrayOfVirtualMachineFileLayoutSnapshotLayout());
      vm.props.put("storage.perDatastoreUsage", new ArrayOfVirtualMachineUsageOnDatastore());
      vm.props.put("value", new ArrayOfCustomFieldValue());
      place(vm, pool, host, ds);
      String vmx = "[" + ds.props.get("name") + "] " + name + "/" + name + ".vmx";
      ((VirtualMachineFileLayout) vm.props.get("layout")).getConfigFile().add(vmx);
      vm.props.put("summary.config.vmPathName", vmx);
      addFile(vmx);
      if (source != null) {
         config.getHardware().getDevice().addAll(copy(devices(source)));
         extraConfig(vm).addAll(extraConfig(source));
         for (ManagedObjectReference net : mors(source, "network")) {
            mors(vm, "network").add(net);
            mors(mo(net.getValue()), "vm").add(vm.ref);
         }
      }
      return vm;
   }

   private Mo ownerOf(ManagedObjectReference pool) {
      Mo rp = mo(pool.getValue());
      Object owner = rp == null ? null : rp.props.get("owner");
      return owner instanceof ManagedObjectReference ? mo(((ManagedObjectReference) owner).getValue()) : null;
   }

   /** Puts a VM in a pool, on a host and on a datastore, taking it from the previous ones. */
   private void place(Mo vm, ManagedObjectReference pool, ManagedObjectReference host, Mo ds) {
      if (pool != null && mo(pool.getValue()) != null) {
         unlink(vm, "resourcePool", "vm");
         vm.props.put("resourcePool", pool);
         mors(mo(pool.getValue()), "vm").add(vm.ref);
         changed(vm, "resourcePool");
      }
      if (host != null && mo(host.getValue()) != null) {
         unlink(vm, "runtime.host", "vm");
         ((VirtualMachineRuntimeInfo) vm.props.get("runtime")).setHost(host);
         vm.props.put("runtime.host", host);
         mors(mo(host.getValue()), "vm").add(vm.ref);
         changed(vm, "runtime");
      }
      if (ds != null) {
         for (ManagedObjectReference old : mors(vm, "datastore")) {
            if (mo(old.getValue()) != null) {
               remove(mors(mo(old.getValue()), "vm"), vm.ref);
            }
         }
         mors(vm, "datastore").clear();
         mors(vm, "datastore").add(ds.ref);
         mors(ds, "vm").add(vm.ref);
         VirtualMachineUsageOnDatastore usage = new VirtualMachineUsageOnDatastore();
         usage.setDatastore(ds.ref);
         ArrayOfVirtualMachineUsageOnDatastore usages = new ArrayOfVirtualMachineUsageOnDatastore();
         usages.getVirtualMachineUsageOnDatastore().add(usage);
         vm.props.put("storage.perDatastoreUsage", usages);
         changed(vm, "datastore");
      }
   }

   private void unlink(Mo vm, String prop, String backProp) {
      Object old = vm.props.get(prop);
      if (old instanceof ManagedObjectReference && mo(((ManagedObjectReference) old).getValue()) != null) {
         remove(mors(mo(((ManagedObjectReference) old).getValue()), backProp), vm.ref);
      }
   }

   private static VirtualMachineConfigInfo config(Mo vm) {
      return (VirtualMachineConfigInfo) vm.props.get("config");
   }

   private static List<VirtualDevice> devices(Mo vm) {
      return config(vm).getHardware().getDevice();
   }

   @SuppressWarnings("unchecked")
   private static List<OptionValue> extraConfig(Mo vm) {
      return (List<OptionValue>) vm.props.get("config.extraConfig");
   }

   private void addDisk(Mo vm, String fileName, long capacityInKB) {
      VirtualDisk disk = new VirtualDisk();
      disk.setKey(2000 + devices(vm).size());
      disk.setControllerKey(1000);
      disk.setUnitNumber(devices(vm).size());
      disk.setCapacityInKB(capacityInKB);
      disk.setDeviceInfo(description("Hard disk " + (devices(vm).size() + 1)));
      VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
      backing.setFileName(fileName);
      backing.setDatastore(mors(vm, "datastore").get(0));
      backing.setDiskMode("persistent");
      backing.setThinProvisioned(true);
      disk.setBacking(backing);
      devices(vm).add(disk);
      addFile(fileName);
      VirtualMachineFileLayoutDiskLayout layout = new VirtualMachineFileLayoutDiskLayout();
      layout.setKey(disk.getKey());
      layout.getDiskFile().add(fileName);
      ((VirtualMachineFileLayout) vm.props.get("layout")).getDisk().add(layout);
   }

   private void setPowerState(Mo vm, VirtualMachinePowerState state) {
      GuestInfo guest = (GuestInfo) vm.props.get("guest");
      guest.setToolsRunningStatus(state == VirtualMachinePowerState.POWERED_ON
            ? VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value()
            : VirtualMachineToolsRunningStatus.GUEST_TOOLS_NOT_RUNNING.value());
      guest.setHostName(state == VirtualMachinePowerState.POWERED_ON ? (String) vm.props.get("name") : null);
      set(vm, "guest", guest);
      set(vm, "runtime.powerState", state);
      if (state != VirtualMachinePowerState.POWERED_ON) {
         guestProcesses.remove(vm.ref.getValue());
      } else {
         runGuestAgent(vm);
      }
   }

   /**
    * Plain stand-in for the guest agent inside a VM (the guest is not rebuilt): once the VM runs it
    * ends each customization state that the caller left pending in extraConfig with success; a
    * parent VM then freezes for instant clones, and an internal template or replica shuts down, as
    * does a clone whose agent customization flags ask for a reboot (bit 1: a vGPU or vTPM to add).
    */
   private void runGuestAgent(Mo vm) {
      boolean shutdown = false;
      boolean reboot = false;
      for (OptionValue option : extraConfig(vm)) {
         if (option.getKey().equals("guestinfo.AgentCustomizationFlags")) {
            reboot = (Integer.parseInt((String) option.getValue()) & 1) != 0;
         }
      }
      for (OptionValue option : extraConfig(vm)) {
         if (option.getKey().endsWith(".customizationState") && "pending".equals(option.getValue())) {
            option.setValue("success");
            if (option.getKey().startsWith("guestinfo.parent.")) {
               set(vm, "runtime.instantCloneFrozen", true);
            } else {
               shutdown |= reboot || !option.getKey().startsWith("guestinfo.clone.");
            }
         }
      }
      changed(vm, "config.extraConfig");
      if (shutdown) {
         setPowerState(vm, VirtualMachinePowerState.POWERED_OFF);
      }
   }

   private VirtualMachinePowerState powerState(Mo vm) {
      return (VirtualMachinePowerState) vm.props.get("runtime.powerState");
   }

   private void applyConfig(Mo vm, VirtualMachineConfigSpec spec) {
      if (spec == null) {
         return;
      }
      if (spec.getName() != null) {
         set(vm, "name", spec.getName());
      }
      if (spec.getUuid() != null) {
         ((VirtualMachineConfigInfo) vm.props.get("config")).setUuid(spec.getUuid());
      }
      if (spec.getInstanceUuid() != null) {
         set(vm, "config.instanceUuid", spec.getInstanceUuid());
      }
      if (spec.getNumCPUs() != null) {
         set(vm, "summary.config.numCpu", spec.getNumCPUs());
      }
      if (spec.getMemoryMB() != null) {
         set(vm, "summary.config.memorySizeMB", spec.getMemoryMB().intValue());
      }
      setExtraConfig(vm, spec.getExtraConfig());
      List<VirtualDevice> devices = devices(vm);
      for (VirtualDeviceConfigSpec change : spec.getDeviceChange()) {
         VirtualDevice device = copy(change.getDevice());
         if (change.getOperation() != VirtualDeviceConfigSpecOperation.ADD) {
            devices.removeIf(d -> d.getKey() == device.getKey());
         }
         if (change.getOperation() != VirtualDeviceConfigSpecOperation.REMOVE) {
            if (device.getKey() < 0) {
               device.setKey(devices.stream().mapToInt(VirtualDevice::getKey).max().orElse(0) + 1);
            }
            devices.add(device);
            if (device.getBacking() instanceof VirtualDeviceFileBackingInfo
                  && change.getFileOperation() == VirtualDeviceConfigSpecFileOperation.CREATE) {
               addFile(((VirtualDeviceFileBackingInfo) device.getBacking()).getFileName());
            }
         } else if (device.getBacking() instanceof VirtualDeviceFileBackingInfo
               && change.getFileOperation() == VirtualDeviceConfigSpecFileOperation.DESTROY) {
            removeFile(((VirtualDeviceFileBackingInfo) device.getBacking()).getFileName());
         }
      }
      changed(vm, "config");
   }

   /** An empty value removes the key, as the server does. */
   private void setExtraConfig(Mo vm, List<OptionValue> options) {
      List<OptionValue> extra = extraConfig(vm);
      for (OptionValue option : options) {
         extra.removeIf(o -> o.getKey().equals(option.getKey()));
         if (option.getValue() != null && !"".equals(option.getValue())) {
            OptionValue copy = new OptionValue();
            copy.setKey(option.getKey());
            copy.setValue(option.getValue());
            extra.add(copy);
         }
      }
      if (!options.isEmpty()) {
         changed(vm, "config.extraConfig");
      }
   }

   /** Takes a snapshot below the current one. */
   private Mo snapshot(Mo vm, String name, String description) {
      int id = nextId++;
      Mo snap = put(new Mo("VirtualMachineSnapshot", "snapshot-" + id));
      snap.props.put("vm", vm.ref);
      snap.props.put("name", name);
      VirtualMachineSnapshotTree node = new VirtualMachineSnapshotTree();
      node.setSnapshot(snap.ref);
      node.setId(id);
      node.setName(name);
      node.setDescription(description);
      node.setCreateTime(now());
      node.setState(powerState(vm));
      VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.props.get("snapshot");
      if (info == null) {
         info = new VirtualMachineSnapshotInfo();
         info.getRootSnapshotList().add(node);
         mors(vm, "rootSnapshot").add(snap.ref);
      } else {
         find(info.getRootSnapshotList(), (ManagedObjectReference) vm.props.get("snapshot.currentSnapshot"))
               .getChildSnapshotList().add(node);
      }
      snap.props.put("config", copyConfig(vm));
      VirtualMachineFileLayoutSnapshotLayout layout = new VirtualMachineFileLayoutSnapshotLayout();
      layout.setKey(snap.ref);
      layout.getSnapshotFile().add(vm.props.get("summary.config.vmPathName").toString().replace(".vmx",
            "-Snapshot" + node.getId() + ".vmsn"));
      ((ArrayOfVirtualMachineFileLayoutSnapshotLayout) vm.props.get("layout.snapshot"))
            .getVirtualMachineFileLayoutSnapshotLayout().add(layout);
      set(vm, "snapshot.currentSnapshot", snap.ref);
      set(vm, "snapshot", info);
      changed(vm, "rootSnapshot");
      return snap;
   }

   private static VirtualMachineConfigInfo copyConfig(Mo vm) {
      VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vm.props.get("config");
      VirtualMachineConfigInfo copy = new VirtualMachineConfigInfo();
      copy.setUuid(config.getUuid());
      copy.setHardware(new VirtualHardware());
      copy.getHardware().getDevice().addAll(copy(config.getHardware().getDevice()));
      return copy;
   }

   private static VirtualMachineSnapshotTree find(List<VirtualMachineSnapshotTree> nodes,
         ManagedObjectReference snap) {
      for (VirtualMachineSnapshotTree node : nodes) {
         if (snap != null && node.getSnapshot().getValue().equals(snap.getValue())) {
            return node;
         }
         VirtualMachineSnapshotTree found = find(node.getChildSnapshotList(), snap);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   private void revert(Mo vm, Mo snap, Boolean suppressPowerOn) {
      VirtualMachineSnapshotInfo info = (VirtualMachineSnapshotInfo) vm.props.get("snapshot");
      VirtualMachineSnapshotTree node = find(info.getRootSnapshotList(), snap.ref);
      VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vm.props.get("config");
      config.getHardware().getDevice().clear();
      config.getHardware().getDevice()
            .addAll(copy(((VirtualMachineConfigInfo) snap.props.get("config")).getHardware().getDevice()));
      set(vm, "snapshot.currentSnapshot", snap.ref);
      boolean on = node.getState() == VirtualMachinePowerState.POWERED_ON && !Boolean.TRUE.equals(suppressPowerOn);
      setPowerState(vm, on ? VirtualMachinePowerState.POWERED_ON : VirtualMachinePowerState.POWERED_OFF);
      changed(vm, "config");
   }

   /** Removes an entity and everything below it from the inventory. */
   private void destroy(Mo mo) {
      for (String prop : new String[] { "childEntity", "vm", "resourcePool", "host" }) {
         if (!"VirtualMachine".equals(mo.ref.getType()) && !"Datastore".equals(mo.ref.getType())
               && !"Network".equals(mo.ref.getType()) && mo.props.get(prop) instanceof ArrayOfManagedObjectReference) {
            for (ManagedObjectReference child : new ArrayList<>(mors(mo, prop))) {
               if (mo(child.getValue()) != null) {
                  destroy(mo(child.getValue()));
               }
            }
         }
      }
      if ("VirtualMachine".equals(mo.ref.getType())) {
         unlink(mo, "resourcePool", "vm");
         unlink(mo, "runtime.host", "vm");
         for (String prop : new String[] { "datastore", "network" }) {
            for (ManagedObjectReference ref : mors(mo, prop)) {
               if (mo(ref.getValue()) != null) {
                  remove(mors(mo(ref.getValue()), "vm"), mo.ref);
               }
            }
         }
         for (ManagedObjectReference snap : snapshots(mo)) {
            objects.remove(snap.getValue());
         }
         String vmx = (String) mo.props.get("summary.config.vmPathName");
         removeFile(vmx.substring(0, vmx.lastIndexOf('/') + 1));
      }
      Object parent = mo.props.get("parent");
      if (parent instanceof ManagedObjectReference && mo(((ManagedObjectReference) parent).getValue()) != null) {
         Mo p = mo(((ManagedObjectReference) parent).getValue());
         remove(mors(p, "childEntity"), mo.ref);
         changed(p, "childEntity");
      }
      objects.remove(mo.ref.getValue());
      changed(mo, "name");
   }

   private List<ManagedObjectReference> snapshots(Mo vm) {
      List<ManagedObjectReference> refs = new ArrayList<>();
      for (Mo mo : objects.values()) {
         if (mo.props.get("vm") instanceof ManagedObjectReference
               && ((ManagedObjectReference) mo.props.get("vm")).getValue().equals(vm.ref.getValue())
               && "VirtualMachineSnapshot".equals(mo.ref.getType())) {
            refs.add(mo.ref);
         }
      }
      return refs;
   }

   private Mo child(Mo parent, String name) {
      List<ManagedObjectReference> children = new ArrayList<>();
      for (String prop : new String[] { "childEntity", "host", "resourcePool", "vm" }) {
         if (parent.props.get(prop) instanceof ArrayOfManagedObjectReference) {
            children.addAll(mors(parent, prop));
         } else if (parent.props.get(prop) instanceof ManagedObjectReference) {
            children.add((ManagedObjectReference) parent.props.get(prop));
         }
      }
      for (String prop : new String[] { "vmFolder", "hostFolder", "networkFolder", "datastoreFolder" }) {
         if (parent.props.get(prop) instanceof ManagedObjectReference) {
            children.add((ManagedObjectReference) parent.props.get(prop));
         }
      }
      for (ManagedObjectReference child : children) {
         Mo mo = mo(child.getValue());
         if (mo != null && name.equals(mo.props.get("name"))) {
            return mo;
         }
      }
      return null;
   }

   // ======================================================================
   // Tasks
   // ======================================================================

   private ManagedObjectReference task(String name, ManagedObjectReference entity, Object result) {
      Mo task = put(new Mo("Task", "task-" + nextId++));
      task.props.put("info.name", name);
      task.props.put("info.entity", entity);
      task.props.put("info.startTime", now());
      if (result instanceof MethodFault) {
         LocalizedMethodFault error = new LocalizedMethodFault();
         error.setFault((MethodFault) result);
         error.setLocalizedMessage(((MethodFault) result).getFaultMessage().isEmpty() ? name + " failed"
               : ((MethodFault) result).getFaultMessage().get(0).getMessage());
         task.props.put("info.error", error);
         task.props.put("info.state", TaskInfoState.ERROR);
      } else {
         if (result != null) {
            task.props.put("info.result", result);
         }
         task.props.put("info.state", TaskInfoState.SUCCESS);
      }
      changed(task, "info");
      return task.ref;
   }

   private static <T extends MethodFault> T fault(T fault, String message) {
      LocalizableMessage msg = new LocalizableMessage();
      msg.setKey(fault.getClass().getSimpleName());
      msg.setMessage(message);
      fault.getFaultMessage().add(msg);
      return fault;
   }

   private MethodFault powerStateFault(Mo vm, VirtualMachinePowerState wanted) {
      return powerState(vm) == wanted ? null
            : fault(new InvalidPowerState(), "The operation is not allowed in the current power state.");
   }

   private MethodFault duplicate(Mo folder, String name) {
      Mo existing = child(folder, name);
      if (existing == null) {
         return null;
      }
      DuplicateName fault = fault(new DuplicateName(), "The name '" + name + "' already exists.");
      fault.setObject(existing.ref);
      return fault;
   }

   private static XMLGregorianCalendar now() {
      try {
         return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
      } catch (DatatypeConfigurationException e) {
         throw new IllegalStateException(e);
      }
   }

   // ======================================================================
   // Property collector
   // ======================================================================

   /** Splits a path on dots that are not inside a [ "key" ] selector. */
   private static List<String> tokens(String path) {
      List<String> tokens = new ArrayList<>();
      int start = 0;
      boolean inKey = false;
      for (int i = 0; i < path.length(); i++) {
         char c = path.charAt(i);
         if (c == '[') {
            inKey = true;
         } else if (c == ']') {
            inKey = false;
         } else if (c == '.' && !inKey) {
            tokens.add(path.substring(start, i));
            start = i + 1;
         }
      }
      tokens.add(path.substring(start));
      return tokens;
   }

   /** The value of a property path, or null when it is unset. */
   private Object get(Mo mo, String path) {
      List<String> tokens = tokens(path);
      for (int i = tokens.size(); i > 0; i--) {
         String head = String.join(".", tokens.subList(0, i));
         if (mo.props.containsKey(head)) {
            return walk(mo.props.get(head), tokens.subList(i, tokens.size()));
         }
         String last = tokens.get(i - 1);
         int bracket = last.indexOf('[');
         String base = (i > 1 ? String.join(".", tokens.subList(0, i - 1)) + "." : "")
               + (bracket > 0 ? last.substring(0, bracket) : "");
         if (bracket > 0 && mo.props.containsKey(base)) {
            List<String> rest = new ArrayList<>(tokens.subList(i - 1, tokens.size()));
            rest.set(0, last.substring(bracket));
            return walk(mo.props.get(base), rest);
         }
      }
      return null;
   }

   private static Object walk(Object value, List<String> tokens) {
      Type type = null;
      for (String token : tokens) {
         if (value == null) {
            return null;
         }
         int bracket = token.indexOf('[');
         String name = bracket < 0 ? token : token.substring(0, bracket);
         if (!name.isEmpty()) {
            Method getter = getter(value.getClass(), name);
            if (getter == null) {
               return null;
            }
            try {
               value = getter.invoke(value);
               type = getter.getGenericReturnType();
            } catch (ReflectiveOperationException e) {
               return null;
            }
         }
         if (bracket >= 0) {
            String key = token.substring(bracket + 1, token.length() - 1).replace("\"", "");
            value = element(value, key);
            type = null;
         }
      }
      return wrap(value, type);
   }

   private static Method getter(Class<?> cls, String name) {
      String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (String prefix : new String[] { "get", "is" }) {
         try {
            return cls.getMethod(prefix + cap);
         } catch (NoSuchMethodException e) {
            // try the next prefix
         }
      }
      return null;
   }

   private static Object element(Object list, String key) {
      if (list != null && !(list instanceof Collection)) {
         // an ArrayOf wrapper: its one list getter
         for (Method m : list.getClass().getDeclaredMethods()) {
            if (List.class.isAssignableFrom(m.getReturnType())) {
               try {
                  list = m.invoke(list);
               } catch (ReflectiveOperationException e) {
                  return null;
               }
               break;
            }
         }
      }
      if (list instanceof Collection) {
         for (Object item : (Collection<?>) list) {
            Method getKey = getter(item.getClass(), "key");
            try {
               if (getKey != null && key.equals(String.valueOf(getKey.invoke(item)))) {
                  return item;
               }
            } catch (ReflectiveOperationException e) {
               return null;
            }
         }
      }
      return null;
   }

   /** A list read from a bean goes out in its ArrayOf wrapper, as the server sends it. */
   private static Object wrap(Object value, Type type) {
      if (!(value instanceof List) || !(type instanceof ParameterizedType)) {
         return value;
      }
      Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
      if (!(item instanceof Class)) {
         return value;
      }
      String simple = ((Class<?>) item).getSimpleName();
      try {
         Object array = Class.forName(InMemoryVimPort.class.getPackageName() + ".ArrayOf" + simple)
               .getDeclaredConstructor().newInstance();
         @SuppressWarnings("unchecked")
         List<Object> target = (List<Object>) array.getClass().getMethod("get" + simple).invoke(array);
         target.addAll((List<?>) value);
         return array;
      } catch (ReflectiveOperationException e) {
         return value;
      }
   }

   /**
    * A deep copy of a data object, so that a caller changing what it got or sent does not change
    * the inventory.
    */
   @SuppressWarnings("unchecked")
   private static <T> T copy(T value) {
      if (value instanceof List) {
         List<Object> list = new ArrayList<>();
         for (Object item : (List<?>) value) {
            list.add(copy(item));
         }
         return (T) list;
      }
      if (value == null || value.getClass().getPackage() != InMemoryVimPort.class.getPackage()
            || value instanceof Enum) {
         return value;
      }
      try {
         Object copy = value.getClass().getDeclaredConstructor().newInstance();
         for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
               if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                  field.setAccessible(true);
                  field.set(copy, copy(field.get(value)));
               }
            }
         }
         return (T) copy;
      } catch (ReflectiveOperationException e) {
         return value;
      }
   }

   /** The objects a filter spec selects, following its traversal specs. */
   private Set<String> select(PropertyFilterSpec spec) {
      Set<String> selected = new LinkedHashSet<>();
      for (ObjectSpec os : spec.getObjectSet()) {
         Map<String, TraversalSpec> named = new HashMap<>();
         collectNamed(os.getSelectSet(), named);
         visit(os.getObj().getValue(), !Boolean.TRUE.equals(os.isSkip()), os.getSelectSet(), named, selected,
               new HashSet<>());
      }
      return selected;
   }

   private static void collectNamed(List<SelectionSpec> specs, Map<String, TraversalSpec> named) {
      for (SelectionSpec s : specs) {
         if (s instanceof TraversalSpec && s.getName() != null && !named.containsKey(s.getName())) {
            named.put(s.getName(), (TraversalSpec) s);
            collectNamed(((TraversalSpec) s).getSelectSet(), named);
         }
      }
   }

   private void visit(String moid, boolean report, List<SelectionSpec> selectSet, Map<String, TraversalSpec> named,
         Set<String> selected, Set<String> seen) {
      Mo mo = mo(moid);
      if (mo == null) {
         if (report) {
            selected.add(moid);
         }
         return;
      }
      if (report) {
         selected.add(moid);
      }
      for (SelectionSpec s : selectSet) {
         TraversalSpec ts = s instanceof TraversalSpec ? (TraversalSpec) s : named.get(s.getName());
         if (ts == null || !isA(mo.ref.getType(), ts.getType()) || !seen.add(moid + "/" + ts.getPath())) {
            continue;
         }
         Object value = get(mo, ts.getPath());
         List<ManagedObjectReference> next = new ArrayList<>();
         if (value instanceof ManagedObjectReference) {
            next.add((ManagedObjectReference) value);
         } else if (value instanceof ArrayOfManagedObjectReference) {
            next.addAll(((ArrayOfManagedObjectReference) value).getManagedObjectReference());
         }
         for (ManagedObjectReference child : next) {
            visit(child.getValue(), !Boolean.TRUE.equals(ts.isSkip()), ts.getSelectSet(), named, selected, seen);
         }
      }
   }

   private static boolean wanted(PropertyFilterSpec spec, Mo mo) {
      return spec.getPropSet().stream().anyMatch(ps -> isA(mo.ref.getType(), ps.getType()));
   }

   /** The property paths a filter spec asks of one object. */
   private List<String> paths(PropertyFilterSpec spec, Mo mo) {
      List<String> paths = new ArrayList<>();
      for (PropertySpec ps : spec.getPropSet()) {
         if (isA(mo.ref.getType(), ps.getType())) {
            paths.addAll(Boolean.TRUE.equals(ps.isAll()) ? mo.props.keySet() : ps.getPathSet());
         }
      }
      return paths;
   }

   private ObjectContent content(Mo mo, List<String> paths) {
      ObjectContent oc = new ObjectContent();
      oc.setObj(mo.ref);
      for (String path : new LinkedHashSet<>(paths)) {
         Object value = get(mo, path);
         if (value != null) {
            DynamicProperty dp = new DynamicProperty();
            dp.setName(path);
            dp.setVal(copy(value));
            oc.getPropSet().add(dp);
         }
      }
      return oc;
   }

   /**
    * A path that is unset or names no property at all is left out of the result without a fault,
    * where the server answers a path it does not know with an InvalidProperty fault.
    */
   @Override
   public synchronized List<ObjectContent> retrieveProperties(ManagedObjectReference propertyCollector,
         List<PropertyFilterSpec> specSet) throws RuntimeFaultFaultMsg {
      List<ObjectContent> result = new ArrayList<>();
      for (PropertyFilterSpec spec : specSet) {
         for (String moid : select(spec)) {
            Mo mo = mo(moid);
            if (mo != null) {
               if (wanted(spec, mo)) {
                  result.add(content(mo, paths(spec, mo)));
               }
            } else if (Boolean.TRUE.equals(spec.isReportMissingObjectsInResults())) {
               ObjectContent oc = new ObjectContent();
               oc.setObj(ref("ManagedEntity", moid));
               MissingProperty missing = new MissingProperty();
               missing.setPath("");
               missing.setFault(new LocalizedMethodFault());
               missing.getFault().setFault(fault(new ManagedObjectNotFound(), "The object " + moid + " is gone."));
               oc.getMissingSet().add(missing);
               result.add(oc);
            } else {
               mo(ref("ManagedEntity", moid));
            }
         }
      }
      return result;
   }

   /**
    * partialUpdates is ignored: a change below a requested path always reports that path's whole
    * value. Filters belong to this whole in-memory server, not to a session as on the server, so
    * every client of one service url gets their updates.
    */
   @Override
   public synchronized ManagedObjectReference createFilter(ManagedObjectReference propertyCollector,
         PropertyFilterSpec spec, boolean partialUpdates) {
      ManagedObjectReference filter = ref("PropertyFilter", "session[" + UUID.randomUUID() + "]");
      filters.put(filter.getValue(), new Filter(spec));
      return filter;
   }

   @Override
   public synchronized void destroyPropertyFilter(ManagedObjectReference filter) {
      filters.remove(filter.getValue());
   }

   @Override
   public synchronized UpdateSet checkForUpdates(ManagedObjectReference propertyCollector, String version) {
      return updates(version);
   }

   /**
    * Waits until some filter sees a change after the given version, at most maxWaitSeconds (for
    * ever when unset); null when none came.
    */
   @Override
   public synchronized UpdateSet waitForUpdatesEx(ManagedObjectReference propertyCollector, String version,
         WaitOptions options) throws RuntimeFaultFaultMsg {
      // maxObjectUpdates in the options is ignored, so an update set is never cut short, where the
      // server caps it and marks it truncated.
      Integer maxWait = options == null ? null : options.getMaxWaitSeconds();
      long end = maxWait == null ? Long.MAX_VALUE : System.currentTimeMillis() + maxWait * 1000L;
      waitCanceled = false;
      while (true) {
         UpdateSet updates = updates(version);
         if (updates != null) {
            return updates;
         }
         long left = end - System.currentTimeMillis();
         if (left <= 0) {
            return null;
         }
         try {
            wait(Math.min(left, 60_000L));
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            left = 0;
         }
         if (waitCanceled || Thread.currentThread().isInterrupted()) {
            waitCanceled = false;
            throw new RuntimeFaultFaultMsg("The request was canceled", fault(new RequestCanceled(), "Canceled"));
         }
      }
   }

   @Override
   public synchronized void cancelWaitForUpdates(ManagedObjectReference propertyCollector) {
      waitCanceled = true;
      notifyAll();
   }

   private UpdateSet updates(String since) {
      long from = since == null || since.isEmpty() || Long.parseLong(since) < pruned ? -1 : Long.parseLong(since);
      Map<String, Set<String>> changed = new HashMap<>();
      for (Object[] c : changes) {
         if ((Long) c[0] > from) {
            changed.computeIfAbsent((String) c[1], k -> new HashSet<>()).add((String) c[2]);
         }
      }
      UpdateSet set = new UpdateSet();
      for (Map.Entry<String, Filter> e : filters.entrySet()) {
         Filter f = e.getValue();
         PropertyFilterUpdate pfu = new PropertyFilterUpdate();
         pfu.setFilter(ref("PropertyFilter", e.getKey()));
         Set<String> now = select(f.spec);
         now.removeIf(moid -> mo(moid) == null || !wanted(f.spec, mo(moid)));
         for (String moid : now) {
            Mo mo = mo(moid);
            ObjectUpdate ou = new ObjectUpdate();
            ou.setObj(mo.ref);
            List<String> paths = paths(f.spec, mo);
            if (from < 0 || !f.known.contains(moid)) {
               ou.setKind(ObjectUpdateKind.ENTER);
            } else {
               ou.setKind(ObjectUpdateKind.MODIFY);
               Set<String> touched = changed.getOrDefault(moid, Set.of());
               paths.removeIf(p -> touched.stream().noneMatch(
                     t -> t.equals(p) || p.startsWith(t + ".") || t.startsWith(p + ".") || p.startsWith(t + "[")));
               if (paths.isEmpty()) {
                  continue;
               }
            }
            for (String path : new LinkedHashSet<>(paths)) {
               PropertyChange pc = new PropertyChange();
               pc.setName(path);
               pc.setVal(copy(get(mo, path)));
               pc.setOp(pc.getVal() == null ? PropertyChangeOp.REMOVE : PropertyChangeOp.ASSIGN);
               ou.getChangeSet().add(pc);
            }
            pfu.getObjectSet().add(ou);
         }
         for (Iterator<String> it = f.known.iterator(); it.hasNext();) {
            String moid = it.next();
            if (!now.contains(moid)) {
               ObjectUpdate ou = new ObjectUpdate();
               ou.setKind(ObjectUpdateKind.LEAVE);
               ou.setObj(ref("ManagedEntity", moid));
               pfu.getObjectSet().add(ou);
               it.remove();
            }
         }
         f.known.addAll(now);
         if (!pfu.getObjectSet().isEmpty()) {
            set.getFilterSet().add(pfu);
         }
      }
      set.setVersion(String.valueOf(version));
      return set.getFilterSet().isEmpty() ? null : set;
   }

   @Override
   public synchronized ManagedObjectReference createListView(ManagedObjectReference viewManager,
         List<ManagedObjectReference> obj) throws RuntimeFaultFaultMsg {
      Mo view = put(new Mo("ListView", "session[" + UUID.randomUUID() + "]"));
      resetListView(view.ref, obj);
      return view.ref;
   }

   /** Adds and removes objects; returns those that could not be resolved. */
   @Override
   public synchronized List<ManagedObjectReference> modifyListView(ManagedObjectReference listView,
         List<ManagedObjectReference> add, List<ManagedObjectReference> remove) throws RuntimeFaultFaultMsg {
      Mo view = mo(listView);
      List<ManagedObjectReference> unresolved = new ArrayList<>();
      for (ManagedObjectReference ref : remove == null ? List.<ManagedObjectReference>of() : remove) {
         remove(mors(view, "view"), ref);
      }
      for (ManagedObjectReference ref : add == null ? List.<ManagedObjectReference>of() : add) {
         if (mo(ref.getValue()) == null) {
            unresolved.add(ref);
         } else if (mors(view, "view").stream().noneMatch(m -> m.getValue().equals(ref.getValue()))) {
            mors(view, "view").add(mo(ref.getValue()).ref);
         }
      }
      changed(view, "view");
      return unresolved;
   }

   @Override
   public synchronized List<ManagedObjectReference> resetListView(ManagedObjectReference listView,
         List<ManagedObjectReference> obj) throws RuntimeFaultFaultMsg {
      mors(mo(listView), "view").clear();
      return modifyListView(listView, obj, null);
   }

   @Override
   public synchronized void destroyView(ManagedObjectReference view) throws RuntimeFaultFaultMsg {
      objects.remove(mo(view).ref.getValue());
   }

   // ======================================================================
   // Search index and folders
   // ======================================================================

   @Override
   public XMLGregorianCalendar currentTime(ManagedObjectReference serviceInstance) {
      return now();
   }

   @Override
   public synchronized ManagedObjectReference findByInventoryPath(ManagedObjectReference searchIndex,
         String inventoryPath) {
      Mo current = mo("group-d1");
      for (String name : inventoryPath.split("/")) {
         if (!name.isEmpty() && current != null) {
            current = child(current, name);
         }
      }
      return current == null ? null : current.ref;
   }

   /**
    * datacenter is ignored and a search with vmSearch false finds nothing, where the server limits
    * the search to that datacenter and finds hosts by uuid.
    */
   @Override
   public synchronized ManagedObjectReference findByUuid(ManagedObjectReference searchIndex,
         ManagedObjectReference datacenter, String uuid, boolean vmSearch, Boolean instanceUuid) {
      for (Mo mo : objects.values()) {
         if (vmSearch && "VirtualMachine".equals(mo.ref.getType()) && uuid.equalsIgnoreCase(String.valueOf(
               get(mo, Boolean.TRUE.equals(instanceUuid) ? "config.instanceUuid" : "config.uuid")))) {
            return mo.ref;
         }
      }
      return null;
   }

   @Override
   public synchronized ManagedObjectReference findChild(ManagedObjectReference searchIndex,
         ManagedObjectReference entity, String name) throws RuntimeFaultFaultMsg {
      Mo child = child(mo(entity), name);
      return child == null ? null : child.ref;
   }

   @Override
   public synchronized ManagedObjectReference createFolder(ManagedObjectReference parent, String name)
         throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg {
      Mo p = mo(parent);
      MethodFault dup = duplicate(p, name);
      if (dup != null) {
         throw new DuplicateNameFaultMsg("The name '" + name + "' already exists.", (DuplicateName) dup);
      }
      Mo folder = entity("Folder", "group-v", name, p);
      changed(p, "childEntity");
      return folder.ref;
   }

   /**
    * Any entity moves into any folder with no check of the folder's child types or of a name
    * already in it, which the server refuses with InvalidFolder or DuplicateName.
    */
   @Override
   public synchronized ManagedObjectReference moveIntoFolderTask(ManagedObjectReference folder,
         List<ManagedObjectReference> list) throws RuntimeFaultFaultMsg {
      Mo target = mo(folder);
      for (ManagedObjectReference ref : list) {
         Mo mo = mo(ref);
         Mo old = mo(((ManagedObjectReference) mo.props.get("parent")).getValue());
         remove(mors(old, "childEntity"), mo.ref);
         mors(target, "childEntity").add(mo.ref);
         set(mo, "parent", target.ref);
         changed(old, "childEntity");
         changed(target, "childEntity");
      }
      return task("MoveIntoFolder_Task", folder, null);
   }

   /**
    * The vmx at the path is neither read nor required to exist: a VM with default settings is made
    * from the name and the datastore the path names, where the server fails when the file is
    * missing.
    */
   @Override
   public synchronized ManagedObjectReference registerVMTask(ManagedObjectReference folder, String path,
         String name, boolean asTemplate, ManagedObjectReference pool, ManagedObjectReference host)
         throws RuntimeFaultFaultMsg {
      Mo f = mo(folder);
      String vmName = name != null ? name : path.substring(path.lastIndexOf('/') + 1).replace(".vmx", "");
      MethodFault dup = duplicate(f, vmName);
      if (dup != null) {
         return task("RegisterVM_Task", folder, dup);
      }
      Mo ds = null;
      for (Mo mo : objects.values()) {
         if ("Datastore".equals(mo.ref.getType())
               && (ds == null || path.startsWith("[" + mo.props.get("name") + "]"))) {
            ds = mo;
         }
      }
      Mo vm = newVm(vmName, f, pool, host, ds, null);
      config(vm).setTemplate(asTemplate);
      changed(vm, "config");
      changed(f, "childEntity");
      return task("RegisterVM_Task", folder, vm.ref);
   }

   @Override
   public synchronized ManagedObjectReference destroyTask(ManagedObjectReference entity)
         throws RuntimeFaultFaultMsg {
      Mo mo = mo(entity);
      if ("VirtualMachine".equals(mo.ref.getType()) && powerState(mo) != VirtualMachinePowerState.POWERED_OFF) {
         return task("Destroy_Task", entity, powerStateFault(mo, VirtualMachinePowerState.POWERED_OFF));
      }
      destroy(mo);
      return task("Destroy_Task", entity, null);
   }

   /**
    * Only checks that the object exists; nothing is reread, unlike the server, which refreshes the
    * entity's state.
    */
   @Override
   public synchronized void reload(ManagedObjectReference entity) throws RuntimeFaultFaultMsg {
      mo(entity);
   }

   // ======================================================================
   // Virtual machine calls
   // ======================================================================

   private Mo dsOf(VirtualMachineRelocateSpec location, Mo source) {
      ManagedObjectReference ds = location == null ? null : location.getDatastore();
      return mo(ds != null ? ds.getValue() : mors(source, "datastore").get(0).getValue());
   }

   private Mo copyVm(Mo source, String name, Mo folder, VirtualMachineRelocateSpec location) {
      ManagedObjectReference pool = location != null && location.getPool() != null ? location.getPool()
            : (ManagedObjectReference) source.props.get("resourcePool");
      ManagedObjectReference host = location != null && location.getHost() != null ? location.getHost()
            : (ManagedObjectReference) source.props.get("runtime.host");
      Mo vm = newVm(name, folder, pool, host, dsOf(location, source), source);
      changed(folder, "childEntity");
      return vm;
   }

   private Mo folderOf(Mo vm) {
      return mo(((ManagedObjectReference) vm.props.get("parent")).getValue());
   }

   /**
    * The spec's customization is ignored, and a clone of a snapshot copies the source's current
    * devices and extraConfig rather than the state at that snapshot, as the server would.
    */
   @Override
   public synchronized ManagedObjectReference cloneVMTask(ManagedObjectReference vm, ManagedObjectReference folder,
         String name, VirtualMachineCloneSpec spec) throws RuntimeFaultFaultMsg {
      Mo source = mo(vm);
      Mo f = mo(folder);
      MethodFault dup = duplicate(f, name);
      if (dup != null) {
         return task("CloneVM_Task", vm, dup);
      }
      Mo clone = copyVm(source, name, f, spec.getLocation());
      if (spec.getSnapshot() == null && spec.getLocation() != null) {
         copyDisks(clone, spec.getLocation().getDisk());
      }
      config(clone).setTemplate(spec.isTemplate());
      changed(clone, "config");
      applyConfig(clone, spec.getConfig());
      if (spec.isPowerOn()) {
         setPowerState(clone, VirtualMachinePowerState.POWERED_ON);
      }
      return task("CloneVM_Task", vm, clone.ref);
   }

   /**
    * A full clone of a VM's current state: each disk whose locator moves all backings and disallows
    * sharing becomes the clone's own file in its folder on the locator's datastore.
    */
   private void copyDisks(Mo clone, List<VirtualMachineRelocateSpecDiskLocator> locators) {
      String name = (String) clone.props.get("name");
      int n = 0;
      for (VirtualMachineRelocateSpecDiskLocator locator : locators) {
         for (VirtualDevice disk : devices(clone)) {
            if (disk.getKey() == locator.getDiskId() && disk.getBacking() instanceof VirtualDeviceFileBackingInfo
                  && "moveAllDiskBackingsAndDisallowSharing".equals(locator.getDiskMoveType())) {
               Mo ds = locator.getDatastore() != null ? mo(locator.getDatastore().getValue()) : dsOf(null, clone);
               VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) disk.getBacking();
               String suffix = n++ == 0 ? "" : "_" + (n - 1);
               backing.setFileName("[" + ds.props.get("name") + "] " + name + "/" + name + suffix + ".vmdk");
               backing.setDatastore(ds.ref);
               addFile(backing.getFileName());
            }
         }
      }
      changed(clone, "config");
   }

   @Override
   public synchronized ManagedObjectReference instantCloneTask(ManagedObjectReference vm,
         VirtualMachineInstantCloneSpec spec) throws RuntimeFaultFaultMsg {
      Mo source = mo(vm);
      if (powerState(source) != VirtualMachinePowerState.POWERED_ON) {
         return task("InstantClone_Task", vm, powerStateFault(source, VirtualMachinePowerState.POWERED_ON));
      }
      VirtualMachineRelocateSpec location = spec.getLocation();
      Mo f = location != null && location.getFolder() != null ? mo(location.getFolder()) : folderOf(source);
      MethodFault dup = duplicate(f, spec.getName());
      if (dup != null) {
         return task("InstantClone_Task", vm, dup);
      }
      Mo clone = copyVm(source, spec.getName(), f, location);
      setExtraConfig(clone, spec.getConfig());
      if (spec.getBiosUuid() != null) {
         ((VirtualMachineConfigInfo) clone.props.get("config")).setUuid(spec.getBiosUuid());
      }
      setPowerState(clone, VirtualMachinePowerState.POWERED_ON);
      return task("InstantClone_Task", vm, clone.ref);
   }

   @Override
   public synchronized ManagedObjectReference createForkChildTask(ManagedObjectReference vm, String name,
         VirtualMachineCreateChildSpec spec) throws RuntimeFaultFaultMsg {
      Mo source = mo(vm);
      VirtualMachineRelocateSpec location = spec.getLocation();
      Mo f = location != null && location.getFolder() != null ? mo(location.getFolder()) : folderOf(source);
      MethodFault dup = duplicate(f, name);
      if (dup != null) {
         return task("CreateForkChild_Task", vm, dup);
      }
      Mo child = copyVm(source, name, f, location);
      setExtraConfig(child, spec.getConfigParams());
      return task("CreateForkChild_Task", vm, child.ref);
   }

   /**
    * Disk locators and priority are ignored and no file moves: disk backings keep their old
    * datastore paths while the VM is listed on the new datastore, where the server moves the
    * files.
    */
   @Override
   public synchronized ManagedObjectReference relocateVMTask(ManagedObjectReference vm,
         VirtualMachineRelocateSpec spec, VirtualMachineMovePriority priority) throws RuntimeFaultFaultMsg {
      Mo mo = mo(vm);
      place(mo, spec.getPool(), spec.getHost(), spec.getDatastore() == null ? null : mo(spec.getDatastore()));
      if (spec.getFolder() != null) {
         moveIntoFolderTask(spec.getFolder(), List.of(vm));
      }
      return task("RelocateVM_Task", vm, null);
   }

   /**
    * Only the name, uuids, CPU count, memory, extraConfig and device changes take effect; the
    * spec's other fields are dropped without a fault, where the server applies them.
    */
   @Override
   public synchronized ManagedObjectReference reconfigVMTask(ManagedObjectReference vm,
         VirtualMachineConfigSpec spec) throws RuntimeFaultFaultMsg {
      applyConfig(mo(vm), spec);
      return task("ReconfigVM_Task", vm, null);
   }

   /**
    * The spec is only stored as the customization property; no guest is changed, unlike the
    * server, which applies it to the guest.
    */
   @Override
   public synchronized ManagedObjectReference customizeVMTask(ManagedObjectReference vm, CustomizationSpec spec)
         throws RuntimeFaultFaultMsg {
      Mo mo = mo(vm);
      if (powerState(mo) != VirtualMachinePowerState.POWERED_OFF) {
         return task("CustomizeVM_Task", vm, powerStateFault(mo, VirtualMachinePowerState.POWERED_OFF));
      }
      set(mo, "customization", copy(spec));
      return task("CustomizeVM_Task", vm, null);
   }

   /**
    * With no version the VM gets vmx-21 whatever the host supports, where the server picks the
    * newest version the host can run.
    */
   @Override
   public synchronized ManagedObjectReference upgradeVMTask(ManagedObjectReference vm, String version)
         throws RuntimeFaultFaultMsg {
      Mo mo = mo(vm);
      if (powerState(mo) != VirtualMachinePowerState.POWERED_OFF) {
         return task("UpgradeVM_Task", vm, powerStateFault(mo, VirtualMachinePowerState.POWERED_OFF));
      }
      config(mo).setVersion(version != null ? version : "vmx-21");
      changed(mo, "config");
      return task("UpgradeVM_Task", vm, null);
   }

   /**
    * Only checks that the VM exists; unlink and disks are ignored and no disk changes, where the
    * server consolidates the linked disks.
    */
   @Override
   public synchronized ManagedObjectReference promoteDisksTask(ManagedObjectReference vm, boolean unlink,
         List<VirtualDisk> disks) throws RuntimeFaultFaultMsg {
      mo(vm);
      return task("PromoteDisks_Task", vm, null);
   }

   /**
    * A template powers on here like any VM, where the server refuses to power one on.
    */
   @Override
   public synchronized ManagedObjectReference powerOnVMTask(ManagedObjectReference vm, ManagedObjectReference host)
         throws RuntimeFaultFaultMsg {
      Mo mo = mo(vm);
      MethodFault fault = powerStateFault(mo, VirtualMachinePowerState.POWERED_OFF);
      if (fault == null) {
         place(mo, null, host, null);
         setPowerState(mo, VirtualMachinePowerState.POWERED_ON);
      }
      return task("PowerOnVM_Task", vm, fault);
   }

   @Override
   public synchronized ManagedObjectReference powerOffVMTask(ManagedObjectReference vm)
         throws RuntimeFaultFaultMsg {
      Mo mo = mo(vm);
      MethodFault fault = powerStateFault(mo, VirtualMachinePowerState.POWERED_ON);
      if (fault == null) {
         setPowerState(mo, VirtualMachinePowerState.POWERED_OFF);
      }
      return task("PowerOffVM_Task", vm, fault);
   }

   private Mo runningVm(ManagedObjectReference vm) throws RuntimeFaultFaultMsg {
      Mo mo = mo(vm);
      if (powerState(mo) != VirtualMachinePowerState.POWERED_ON) {
         String message = "The guest of " + mo.props.get("name") + " is not running.";
         throw new RuntimeFaultFaultMsg(message, fault(new RuntimeFault(), message));
      }
      return mo;
   }

   /** The guest shuts down at once. */
   @Override
   public synchronized void shutdownGuest(ManagedObjectReference vm) throws RuntimeFaultFaultMsg {
      setPowerState(runningVm(vm), VirtualMachinePowerState.POWERED_OFF);
   }

   /**
    * Unlike a real reboot, the VM stays powered on with no power state change and the guest agent
    * does not run again; only its guest processes are dropped and a guest change is recorded.
    */
   @Override
   public synchronized void rebootGuest(ManagedObjectReference vm) throws RuntimeFaultFaultMsg {
      Mo mo = runningVm(vm);
      guestProcesses.remove(mo.ref.getValue());
      changed(mo, "guest");
   }

   /**
    * memory and quiesce are ignored and the snapshot keeps the VM's power state either way, so
    * reverting to one taken while running without memory powers the VM on, where the server leaves
    * it off.
    */
   @Override
   public synchronized ManagedObjectReference createSnapshotTask(ManagedObjectReference vm, String name,
         String description, boolean memory, boolean quiesce) throws RuntimeFaultFaultMsg {
      Mo snap = snapshot(mo(vm), name, description);
      return task("CreateSnapshot_Task", vm, snap.ref);
   }

   @Override
   public synchronized ManagedObjectReference revertToSnapshotTask(ManagedObjectReference snapshot,
         ManagedObjectReference host, Boolean suppressPowerOn) throws RuntimeFaultFaultMsg {
      Mo snap = mo(snapshot);
      revert(mo(((ManagedObjectReference) snap.props.get("vm")).getValue()), snap, suppressPowerOn);
      return task("RevertToSnapshot_Task", snapshot, null);
   }

   @Override
   public synchronized ManagedObjectReference revertToCurrentSnapshotTask(ManagedObjectReference vm,
         ManagedObjectReference host, Boolean suppressPowerOn) throws RuntimeFaultFaultMsg {
      Mo mo = mo(vm);
      Object current = mo.props.get("snapshot.currentSnapshot");
      if (!(current instanceof ManagedObjectReference)) {
         return task("RevertToCurrentSnapshot_Task", vm, fault(new InvalidState(), "The VM has no snapshot."));
      }
      revert(mo, mo((ManagedObjectReference) current), suppressPowerOn);
      return task("RevertToCurrentSnapshot_Task", vm, null);
   }

   /**
    * consolidate is ignored; no delta disks exist to merge here.
    */
   @Override
   public synchronized ManagedObjectReference removeAllSnapshotsTask(ManagedObjectReference vm,
         Boolean consolidate) throws RuntimeFaultFaultMsg {
      Mo mo = mo(vm);
      for (ManagedObjectReference snap : snapshots(mo)) {
         objects.remove(snap.getValue());
      }
      mors(mo, "rootSnapshot").clear();
      ((ArrayOfVirtualMachineFileLayoutSnapshotLayout) mo.props.get("layout.snapshot"))
            .getVirtualMachineFileLayoutSnapshotLayout().clear();
      set(mo, "snapshot", null);
      set(mo, "snapshot.currentSnapshot", null);
      changed(mo, "rootSnapshot");
      return task("RemoveAllSnapshots_Task", vm, null);
   }

   /**
    * host is ignored and the option holds only a hardware version read from the key, three guest
    * ids and one default SCSI controller, where the server returns the full set of options for
    * that host.
    */
   @Override
   public synchronized VirtualMachineConfigOption queryConfigOption(ManagedObjectReference environmentBrowser,
         String key, ManagedObjectReference host) throws RuntimeFaultFaultMsg {
      mo(environmentBrowser);
      VirtualMachineConfigOption option = new VirtualMachineConfigOption();
      option.setVersion(key != null ? key : "vmx-19");
      VirtualHardwareOption hardware = new VirtualHardwareOption();
      hardware.setHwVersion(Integer.parseInt(option.getVersion().replaceAll("\\D", "")));
      option.setHardwareOptions(hardware);
      for (String id : new String[] { "windows9_64Guest", "windows2019srv_64Guest", "ubuntu64Guest" }) {
         GuestOsDescriptor os = new GuestOsDescriptor();
         os.setId(id);
         option.getGuestOSDescriptor().add(os);
      }
      VirtualSCSIController controller = new VirtualSCSIController();
      controller.setKey(1000);
      option.getDefaultDevice().add(controller);
      return option;
   }

   // ======================================================================
   // Clusters, datastores, switches and files
   // ======================================================================

   @Override
   public synchronized ManagedObjectReference reconfigureComputeResourceTask(ManagedObjectReference cluster,
         ClusterConfigSpecEx spec, boolean modify) throws RuntimeFaultFaultMsg {
      // modify is ignored: changes always merge into the existing configuration, where with modify
      // false the server replaces it with the spec. Only the HA settings and the per-VM HA and DRS
      // entries are applied.
      Mo mo = mo(cluster);
      ClusterConfigInfo config = (ClusterConfigInfo) mo.props.get("configuration");
      if (spec.getDasConfig() != null) {
         config.setDasConfig(copy(spec.getDasConfig()));
         ((ClusterConfigInfoEx) mo.props.get("configurationEx")).setDasConfig(config.getDasConfig());
      }
      for (ClusterDasVmConfigSpec das : spec.getDasVmConfigSpec()) {
         config.getDasVmConfig().removeIf(i -> i.getKey().getValue().equals(das.getInfo().getKey().getValue()));
         if (das.getOperation() != ArrayUpdateOperation.REMOVE) {
            config.getDasVmConfig().add(copy(das.getInfo()));
         }
      }
      for (ClusterDrsVmConfigSpec drs : spec.getDrsVmConfigSpec()) {
         config.getDrsVmConfig().removeIf(i -> i.getKey().getValue().equals(drs.getInfo().getKey().getValue()));
         if (drs.getOperation() != ArrayUpdateOperation.REMOVE) {
            config.getDrsVmConfig().add(copy(drs.getInfo()));
         }
      }
      changed(mo, "configuration");
      changed(mo, "configurationEx");
      return task("ReconfigureComputeResource_Task", cluster, null);
   }

   /**
    * Only checks that the datastore exists; free space and files are not reread, as they are on
    * the server.
    */
   @Override
   public synchronized void refreshDatastore(ManagedObjectReference datastore) throws RuntimeFaultFaultMsg {
      mo(datastore);
   }

   /** The browser lists the files directly in a datastore folder. */
   @Override
   public synchronized ManagedObjectReference searchDatastoreTask(ManagedObjectReference browser,
         String datastorePath, HostDatastoreBrowserSearchSpec searchSpec) throws RuntimeFaultFaultMsg {
      Mo ds = mo(((ManagedObjectReference) mo(browser).props.get("datastore")).getValue());
      String folder = path(datastorePath)[1];
      folder = folder.isEmpty() || folder.endsWith("/") ? folder : folder + "/";
      // Results carry only names: size, modification time and the other details the spec asks for
      // stay unset, and only the disk query changes the info type, where the server also answers
      // its other queries with their own types.
      HostDatastoreBrowserSearchResults results = new HostDatastoreBrowserSearchResults();
      results.setDatastore(ds.ref);
      boolean disks = searchSpec != null && searchSpec.getQuery().stream().anyMatch(q -> q instanceof VmDiskFileQuery);
      for (String file : files.getOrDefault(String.valueOf(ds.props.get("name")), Set.of())) {
         String rest = file.startsWith(folder) ? file.substring(folder.length()) : null;
         if (rest == null || rest.isEmpty() || rest.indexOf('/') >= 0 && rest.indexOf('/') != rest.length() - 1) {
            continue;
         }
         String name = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
         if (searchSpec != null && !searchSpec.getMatchPattern().isEmpty() && searchSpec.getMatchPattern().stream()
               .noneMatch(p -> name.matches(p.replace(".", "\\.").replace("*", ".*").replace("?", ".")))) {
            continue;
         }
         FileInfo info = rest.endsWith("/") ? new FolderFileInfo()
               : disks && name.endsWith(".vmdk") ? new VmDiskFileInfo() : new FileInfo();
         info.setPath(name);
         results.getFile().add(info);
      }
      ManagedObjectReference dc = ds.ref;
      for (Object parent = ds.props.get("parent"); parent instanceof ManagedObjectReference;) {
         dc = (ManagedObjectReference) parent;
         parent = mo(dc.getValue()) == null || "Datacenter".equals(dc.getType()) ? null
               : mo(dc.getValue()).props.get("parent");
      }
      return task("SearchDatastore_Task", dc, results);
   }

   /**
    * dvs does not narrow the search and only the criteria's portgroup keys are honoured; its other
    * terms, such as connected or active, are ignored, where the server filters on them.
    */
   @Override
   public synchronized List<String> fetchDVPortKeys(ManagedObjectReference dvs,
         DistributedVirtualSwitchPortCriteria criteria) throws RuntimeFaultFaultMsg {
      mo(dvs);
      List<String> keys = new ArrayList<>();
      for (Mo mo : objects.values()) {
         if ("DistributedVirtualPortgroup".equals(mo.ref.getType())
               && (criteria == null || criteria.getPortgroupKey().isEmpty()
                     || criteria.getPortgroupKey().contains(String.valueOf(mo.props.get("key"))))) {
            Object ports = mo.props.get("config.numPorts");
            for (int i = 0; ports instanceof Integer && i < (Integer) ports; i++) {
               keys.add(String.valueOf(i));
            }
         }
      }
      return keys;
   }

   /** "[datastore] folder/file" into its datastore name and path. */
   private static String[] path(String datastorePath) {
      int close = datastorePath.indexOf(']');
      if (!datastorePath.startsWith("[") || close < 0) {
         return new String[] { "", datastorePath.trim() };
      }
      return new String[] { datastorePath.substring(1, close), datastorePath.substring(close + 1).trim() };
   }

   private void addFile(String datastorePath) {
      String[] p = path(datastorePath);
      Set<String> set = files.computeIfAbsent(p[0], k -> new TreeSet<>());
      String[] parts = p[1].split("/");
      StringBuilder prefix = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
         if (parts[i].isEmpty()) {
            continue;
         }
         prefix.append(parts[i]);
         set.add(i < parts.length - 1 || p[1].endsWith("/") ? prefix + "/" : prefix.toString());
         prefix.append('/');
      }
   }

   private void removeFile(String datastorePath) {
      String[] p = path(datastorePath);
      Set<String> set = files.get(p[0]);
      if (set != null) {
         set.removeIf(f -> f.equals(p[1]) || p[1].endsWith("/") && f.startsWith(p[1]));
      }
   }

   /**
    * Parent folders are always made and an existing directory is no error, where the server fails
    * on a missing parent without createParentDirectories and on a directory that already exists.
    */
   @Override
   public synchronized void makeDirectory(ManagedObjectReference fileManager, String name,
         ManagedObjectReference datacenter, Boolean createParentDirectories) {
      addFile(name.endsWith("/") ? name : name + "/");
   }

   private MethodFault transfer(String source, String destination, boolean move) {
      String[] src = path(source);
      String[] dst = path(destination);
      Set<String> from = files.getOrDefault(src[0], Set.of());
      List<String> matched = new ArrayList<>();
      for (String f : from) {
         if (f.equals(src[1]) || f.startsWith(src[1] + "/")) {
            matched.add(f);
         }
      }
      if (matched.isEmpty()) {
         FileNotFound fault = fault(new FileNotFound(), "File " + source + " was not found");
         return fault;
      }
      for (String f : matched) {
         addFile("[" + dst[0] + "] " + dst[1] + f.substring(src[1].length()));
         if (move) {
            from.remove(f);
         }
      }
      return null;
   }

   /**
    * force and fileType are ignored, so an existing destination never fails, where the server
    * refuses it unless force is true.
    */
   @Override
   public synchronized ManagedObjectReference copyTask(ManagedObjectReference fileManager,
         ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter,
         String destinationName, Boolean force, String fileType) {
      return task("CopyDatastoreFile_Task", sourceDatacenter, transfer(sourceName, destinationName, false));
   }

   /**
    * As with copies, force is ignored and an existing destination is no error, unlike the server.
    */
   @Override
   public synchronized ManagedObjectReference moveTask(ManagedObjectReference fileManager,
         ManagedObjectReference sourceDatacenter, String sourceName, ManagedObjectReference destinationDatacenter,
         String destinationName, Boolean force, String fileType) {
      return task("MoveDatastoreFile_Task", sourceDatacenter, transfer(sourceName, destinationName, true));
   }

   // ======================================================================
   // Authorization, alarms, custom fields, events, customization specs
   // ======================================================================

   @Override
   public synchronized List<EntityDisabledMethodInfo> enableMethods(ManagedObjectReference authorizationManager,
         List<ManagedObjectReference> entity, List<String> method, String sourceId) throws RuntimeFaultFaultMsg {
      // sourceId is ignored, so any caller re-enables methods that another source disabled, where
      // the server keeps each source's disablements apart.
      for (ManagedObjectReference ref : entity) {
         Mo mo = mo(ref);
         ((ArrayOfString) mo.props.get("disabledMethod")).getString().removeAll(method);
         changed(mo, "disabledMethod");
      }
      return new ArrayList<>();
   }

   @Override
   public synchronized void disableMethods(ManagedObjectReference authorizationManager,
         List<ManagedObjectReference> entity, List<DisabledMethodRequest> method, String sourceId, Boolean scope)
         throws RuntimeFaultFaultMsg {
      for (ManagedObjectReference ref : entity) {
         Mo mo = mo(ref);
         List<String> disabled = ((ArrayOfString) mo.props.get("disabledMethod")).getString();
         for (DisabledMethodRequest request : method) {
            if (!disabled.contains(request.getMethod())) {
               disabled.add(request.getMethod());
            }
         }
         changed(mo, "disabledMethod");
      }
   }

   /**
    * entity is ignored: every Alarm object is returned, where the server returns only the alarms
    * defined on that entity.
    */
   @Override
   public synchronized List<ManagedObjectReference> getAlarm(ManagedObjectReference alarmManager,
         ManagedObjectReference entity) {
      List<ManagedObjectReference> alarms = new ArrayList<>();
      for (Mo mo : objects.values()) {
         if ("Alarm".equals(mo.ref.getType())) {
            alarms.add(mo.ref);
         }
      }
      return alarms;
   }

   @Override
   public synchronized void disableAlarm(ManagedObjectReference alarmManager, ManagedObjectReference alarm,
         ManagedObjectReference entity) throws RuntimeFaultFaultMsg {
      Mo mo = mo(alarm);
      mors(mo, "disabledOn").add(entity);
   }

   /**
    * moType and both policies are ignored, so the definition's managedObjectType stays unset,
    * where the server records the type given.
    */
   @Override
   public synchronized CustomFieldDef addCustomFieldDef(ManagedObjectReference customFieldsManager, String name,
         String moType, Object fieldDefPolicy, Object fieldPolicy) throws DuplicateNameFaultMsg, RuntimeFaultFaultMsg {
      List<CustomFieldDef> fields = ((ArrayOfCustomFieldDef) mo(customFieldsManager).props.get("field"))
            .getCustomFieldDef();
      for (CustomFieldDef def : fields) {
         if (def.getName().equals(name)) {
            throw new DuplicateNameFaultMsg("The name '" + name + "' already exists.",
                  fault(new DuplicateName(), "The name '" + name + "' already exists."));
         }
      }
      CustomFieldDef def = new CustomFieldDef();
      def.setKey(fields.size() + 101);
      def.setName(name);
      fields.add(def);
      changed(mo("CustomFieldsManager"), "field");
      return def;
   }

   @Override
   public synchronized void setField(ManagedObjectReference customFieldsManager, ManagedObjectReference entity,
         int key, String value) throws RuntimeFaultFaultMsg {
      Mo mo = mo(entity);
      if (!(mo.props.get("value") instanceof ArrayOfCustomFieldValue)) {
         mo.props.put("value", new ArrayOfCustomFieldValue());
      }
      List<CustomFieldValue> values = ((ArrayOfCustomFieldValue) mo.props.get("value")).getCustomFieldValue();
      values.removeIf(v -> v.getKey() == key);
      CustomFieldStringValue field = new CustomFieldStringValue();
      field.setKey(key);
      field.setValue(value);
      values.add(field);
      changed(mo, "value");
   }

   /** The server keeps no event history. */
   @Override
   public List<Event> queryEvents(ManagedObjectReference eventManager, EventFilterSpec filter) {
      return new ArrayList<>();
   }

   /**
    * A missing spec gives a plain RuntimeFault here, where the server answers with a NotFound
    * fault.
    */
   @Override
   public synchronized CustomizationSpecItem getCustomizationSpec(ManagedObjectReference customizationSpecManager,
         String name) throws RuntimeFaultFaultMsg {
      Object item = mo(customizationSpecManager).props.get("spec." + name);
      if (!(item instanceof CustomizationSpecItem)) {
         throw new RuntimeFaultFaultMsg("The customization spec " + name + " was not found",
               fault(new RuntimeFault(), "The customization spec " + name + " was not found"));
      }
      return copy((CustomizationSpecItem) item);
   }

   // ======================================================================
   // Content based read cache and key management
   // ======================================================================

   private ArrayOfCbrcDigestConfigureResult digest(List<CbrcDeviceSpec> deviceSpec) throws RuntimeFaultFaultMsg {
      ArrayOfCbrcDigestConfigureResult results = new ArrayOfCbrcDigestConfigureResult();
      for (CbrcDeviceSpec spec : deviceSpec) {
         mo(spec.getVm());
         CbrcDigestConfigureResult result = new CbrcDigestConfigureResult();
         result.setSpec(spec);
         results.getCbrcDigestConfigureResult().add(result);
      }
      return results;
   }

   /**
    * No digest is computed and the enable flags are ignored: each result only echoes its spec once
    * its VM is found.
    */
   @Override
   public synchronized ManagedObjectReference configureDigestTask(ManagedObjectReference cbrcManager,
         List<CbrcDeviceSpec> deviceSpec, boolean enable, boolean cbrcEnabled, boolean digestEnabled)
         throws RuntimeFaultFaultMsg {
      return task("ConfigureDigest_Task", cbrcManager, digest(deviceSpec));
   }

   @Override
   public synchronized ManagedObjectReference recomputeDigestTask(ManagedObjectReference cbrcManager,
         List<CbrcDeviceSpec> deviceSpec, boolean full) throws RuntimeFaultFaultMsg {
      return task("RecomputeDigest_Task", cbrcManager, digest(deviceSpec));
   }

   /**
    * Each info is empty, reporting no digest state, where the server reports the digest of each
    * disk.
    */
   @Override
   public synchronized List<CbrcDigestInfoResult> queryDigestInfo(ManagedObjectReference cbrcManager,
         List<CbrcDeviceSpec> deviceSpec) throws RuntimeFaultFaultMsg {
      List<CbrcDigestInfoResult> results = new ArrayList<>();
      for (CbrcDeviceSpec spec : deviceSpec) {
         mo(spec.getVm());
         CbrcDigestInfoResult result = new CbrcDigestInfoResult();
         result.setInfo(new CbrcDigestRuntimeInfo());
         results.add(result);
      }
      return results;
   }

   /** No key servers are configured. */
   @Override
   public List<KmipClusterInfo> listKmipServers(ManagedObjectReference cryptoManager, Integer limit) {
      return new ArrayList<>();
   }

   /**
    * The clusters are ignored and the result is always an empty status list.
    */
   @Override
   public synchronized ManagedObjectReference retrieveKmipServersStatusTask(ManagedObjectReference cryptoManager,
         List<KmipClusterInfo> clusters) {
      return task("RetrieveKmipServersStatus_Task", cryptoManager, new ArrayOfCryptoManagerKmipClusterStatus());
   }

   // ======================================================================
   // Guest operations: processes and files of running guests
   // ======================================================================

   @Override
   public synchronized long startProgramInGuest(ManagedObjectReference processManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, GuestProgramSpec spec) throws RuntimeFaultFaultMsg {
      // Credentials are not checked and no program runs: the process is only recorded and never
      // ends by itself, with no exit code or end time, where the server fails on bad guest
      // credentials and reports exited processes.
      Mo mo = runningVm(vm);
      GuestProcessInfo process = new GuestProcessInfo();
      process.setPid(nextId++);
      process.setName(spec.getProgramPath());
      process.setOwner(auth.getUsername());
      guestProcesses.computeIfAbsent(mo.ref.getValue(), k -> new ArrayList<>()).add(process);
      return process.getPid();
   }

   @Override
   public synchronized List<GuestProcessInfo> listProcessesInGuest(ManagedObjectReference processManager,
         ManagedObjectReference vm, NamePasswordAuthentication auth, List<Long> pids) throws RuntimeFaultFaultMsg {
      List<GuestProcessInfo> result = new ArrayList<>();
      for (GuestProcessInfo p : guestProcesses.getOrDefault(runningVm(vm).ref.getValue(), List.of())) {
         if (pids == null || pids.isEmpty() || pids.contains(p.getPid())) {
            result.add(p);
         }
      }
      return result;
   }

   @Override
   public synchronized void terminateProcessInGuest(ManagedObjectReference processManager,
         ManagedObjectReference vm, NamePasswordAuthentication auth, long pid) throws RuntimeFaultFaultMsg {
      guestProcesses.getOrDefault(runningVm(vm).ref.getValue(), new ArrayList<>()).removeIf(p -> p.getPid() == pid);
   }

   private Set<String> guestFiles(ManagedObjectReference vm) throws RuntimeFaultFaultMsg {
      return guestFiles.computeIfAbsent(runningVm(vm).ref.getValue(), k -> new TreeSet<>());
   }

   /** The file is recorded in the guest; the returned address is where its content would go. */
   @Override
   public synchronized String initiateFileTransferToGuest(ManagedObjectReference fileManager,
         ManagedObjectReference vm, NamePasswordAuthentication auth, String guestFilePath,
         GuestFileAttributes fileAttributes, long fileSize, boolean overwrite) throws RuntimeFaultFaultMsg {
      // Credentials, fileSize and fileAttributes are ignored, and the file is listed at once,
      // before any content arrives, where on the server it appears only after the upload.
      Set<String> set = guestFiles(vm);
      if (!overwrite && set.contains(guestFilePath)) {
         throw new RuntimeFaultFaultMsg("File " + guestFilePath + " exists",
               fault(new RuntimeFault(), "File " + guestFilePath + " exists"));
      }
      set.add(guestFilePath.replace('\\', '/'));
      return uploadAddress() + "?id=" + vm.getValue() + "&path="
            + URLEncoder.encode(guestFilePath, StandardCharsets.UTF_8);
   }

   /**
    * The address on this machine where a guest file's content is put after initiateFileTransferToGuest:
    * it takes the content of a transfer that was initiated (200) and refuses any other (404). Started on
    * first use.
    */
   private synchronized String uploadAddress() {
      if (uploads == null) {
         try {
            uploads = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
         uploads.createContext("/guestFile", exchange -> {
            // Any method is accepted and the body is read and dropped, so no content is kept and
            // none can be read back.
            exchange.getRequestBody().readAllBytes();
            Map<String, String> q = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
               int eq = pair.indexOf('=');
               q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            boolean known;
            synchronized (this) {
               known = guestFiles.getOrDefault(q.get("id"), Set.of()).contains(q.get("path").replace('\\', '/'));
            }
            exchange.sendResponseHeaders(known ? 200 : 404, -1);
            exchange.close();
         });
         uploads.start();
      }
      return "http://" + uploads.getAddress().getHostString() + ":" + uploads.getAddress().getPort() + "/guestFile";
   }

   /**
    * remaining stays unset, so a caller cannot tell that maxResults cut the list, and no sizes,
    * times or attributes are given, as the server would give them.
    */
   @Override
   public synchronized GuestListFileInfo listFilesInGuest(ManagedObjectReference fileManager,
         ManagedObjectReference vm, NamePasswordAuthentication auth, String filePath, Integer index,
         Integer maxResults, String matchPattern) throws RuntimeFaultFaultMsg {
      String dir = filePath.replace('\\', '/');
      dir = dir.endsWith("/") ? dir : dir + "/";
      GuestListFileInfo list = new GuestListFileInfo();
      int skip = index == null ? 0 : index;
      for (String f : guestFiles(vm)) {
         String rest = f.startsWith(dir) ? f.substring(dir.length()) : "";
         String name = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
         if (name.isEmpty() || name.contains("/") || matchPattern != null && !name.matches(matchPattern)
               || skip-- > 0 || maxResults != null && list.getFiles().size() >= maxResults) {
            continue;
         }
         GuestFileInfo info = new GuestFileInfo();
         info.setPath(name);
         info.setType(rest.endsWith("/") ? "directory" : "file");
         list.getFiles().add(info);
      }
      return list;
   }

   /**
    * createParentDirectories is ignored: only the named directory is listed, with no parents and
    * no check that they exist, where the server makes missing parents when asked and fails
    * otherwise.
    */
   @Override
   public synchronized void makeDirectoryInGuest(ManagedObjectReference fileManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, String directoryPath, boolean createParentDirectories)
         throws RuntimeFaultFaultMsg {
      String dir = directoryPath.replace('\\', '/');
      guestFiles(vm).add(dir.endsWith("/") ? dir : dir + "/");
   }

   /**
    * A path that is not listed is ignored without a fault, where the server fails with
    * FileNotFound.
    */
   @Override
   public synchronized void deleteFileInGuest(ManagedObjectReference fileManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, String filePath) throws RuntimeFaultFaultMsg {
      guestFiles(vm).remove(filePath.replace('\\', '/'));
   }

   /**
    * Without recursive, a directory with entries below it loses only its own entry and those
    * entries stay listed, where the server fails on a directory that is not empty.
    */
   @Override
   public synchronized void deleteDirectoryInGuest(ManagedObjectReference fileManager, ManagedObjectReference vm,
         NamePasswordAuthentication auth, String directoryPath, boolean recursive) throws RuntimeFaultFaultMsg {
      String dir = directoryPath.replace('\\', '/');
      String prefix = dir.endsWith("/") ? dir : dir + "/";
      guestFiles(vm).removeIf(f -> f.equals(prefix) || recursive && f.startsWith(prefix));
   }
}
