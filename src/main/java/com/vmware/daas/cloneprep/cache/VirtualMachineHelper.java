/*
 * Reads a VM's device list to pair each virtual disk with its controller, find the base backing of
 * the system disk, and predict the device list after a reconfigure spec is applied. It also builds
 * reconfigure specs that attach, detach or create disks. addDisks is the main path: it maps
 * controllers by key and records the units each controller already uses. It then places each new
 * disk on a free SCSI unit, adding a controller through newController when that is allowed. All
 * methods are static and keep no state between calls, and the specs are only built here, never
 * applied.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vim25hic.Description;
import com.vmware.vim25hic.VirtualController;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualSCSIController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Works out a VM's virtual disks from its devices, and builds the device changes that add,
 * attach or detach disks.
 */
public final class VirtualMachineHelper {
   /** SCSI unit 7 belongs to the controller itself. */
   private static final int SCSI_CONTROLLER_UNIT = 7;
   /**
    * Units run from 0 to 15, so with unit 7 reserved a controller holds at most 15 disks.
    */
   private static final int SCSI_UNITS = 16;
   /**
    * Highest bus a new controller may take, so buses 0 to 3 are allowed.
    */
   private static final int MAX_SCSI_BUS = 3;

   private VirtualMachineHelper() {
   }

   /**
    * The VM's virtual disks with their controllers, in disk order.
    */
   public static TreeSet<VirtualDisk> getVirtualDisks(final VirtualDevice[] devices) throws CPVirtualDiskException {
      TreeSet<VirtualDisk> ret = new TreeSet<>();
      // A null device list gives an empty set, which also lets getSystemBaseDiskBacking return
      // before it loops over the devices.
      if (devices == null) {
         return ret;
      }
      // Keyed by device key, so each disk's controllerKey can be looked up directly.
      Map<Integer, VirtualController> controllers = controllers(devices);
      for (VirtualDevice d : devices) {
         if (d instanceof com.vmware.vim25hic.VirtualDisk) {
            VirtualController c = controllers.get(d.getControllerKey());
            // A disk whose controllerKey names no controller in the list fails the whole call
            // instead of being skipped.
            if (c == null) {
               throw new CPVirtualDiskException("No controller " + d.getControllerKey() + " for disk " + d.getKey(),
                     CPVirtualDiskException.Reason.DiskControllerNotFound);
            }
            // Order and duplicates follow VirtualDisk's compareTo, and a disk that compares equal
            // to one already added is not kept.
            ret.add(new VirtualDisk((com.vmware.vim25hic.VirtualDisk) d, c));
         }
      }
      return ret;
   }

   /**
    * Returns the raw disk devices in list order with no controller lookup, so it never throws; a
    * null list gives an empty array.
    */
   public static com.vmware.vim25hic.VirtualDisk[] getVcDisks(final VirtualDevice[] devices) {
      List<com.vmware.vim25hic.VirtualDisk> ret = new ArrayList<>();
      if (devices != null) {
         for (VirtualDevice d : devices) {
            if (d instanceof com.vmware.vim25hic.VirtualDisk) {
               ret.add((com.vmware.vim25hic.VirtualDisk) d);
            }
         }
      }
      return ret.toArray(new com.vmware.vim25hic.VirtualDisk[0]);
   }

   /**
    * The backing of the base disk (the end of the delta chain) of the VM's system disk.
    */
   public static VirtualDiskFlatVer2BackingInfo getSystemBaseDiskBacking(final CPVirtualMachine vm)
         throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
      // If this list is null, getVirtualDisks returns an empty set and the method returns null
      // before the loop below touches devices.
      VirtualDevice[] devices = vm.getCurrentDevices();
      TreeSet<VirtualDisk> disks = getVirtualDisks(devices);
      if (disks.isEmpty()) {
         return null;
      }
      // The first disk in the set's order is taken as the system disk.
      int systemDiskKey = disks.first().getDiskKey();
      for (VirtualDevice d : devices) {
         // A system disk with any other backing type falls through, and the method returns null.
         if (d.getKey() == systemDiskKey && d.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
            VirtualDiskFlatVer2BackingInfo backing = (VirtualDiskFlatVer2BackingInfo) d.getBacking();
            // Follows parent links to the last backing, e.g. delta2 to delta1 to base returns
            // base; a disk with no parent returns its own backing.
            while (backing.getParent() != null) {
               backing = backing.getParent();
            }
            return backing;
         }
      }
      return null;
   }

   /**
    * The devices as they will be once the spec's device changes are applied.
    */
   public static VirtualDevice[] getDevices(final VirtualDevice[] devices, final VirtualMachineConfigSpec reconfigSpec) {
      // Copies into a new list so the caller's array is left unchanged.
      List<VirtualDevice> ret = new ArrayList<>();
      if (devices != null) {
         for (VirtualDevice d : devices) {
            ret.add(d);
         }
      }
      if (reconfigSpec != null) {
         // Changes apply in list order. Any change but ADD first removes the device with the same
         // key, and any change but REMOVE then appends the change's device, so an edit replaces
         // the old device. Example: keys {1,2} with REMOVE 2 then ADD -101 give {1,-101}.
         for (VirtualDeviceConfigSpec change : reconfigSpec.getDeviceChange()) {
            VirtualDevice dev = change.getDevice();
            if (change.getOperation() != VirtualDeviceConfigSpecOperation.ADD) {
               ret.removeIf(d -> d.getKey() == dev.getKey());
            }
            if (change.getOperation() != VirtualDeviceConfigSpecOperation.REMOVE) {
               ret.add(dev);
            }
         }
      }
      return ret.toArray(new VirtualDevice[0]);
   }

   public static void addDeviceChanges(final List<VirtualDeviceConfigSpec> deviceChanges,
                                       final VirtualMachineConfigSpec reconfigSpec) {
      // Appends to the spec's existing changes; the spec must not be null.
      reconfigSpec.getDeviceChange().addAll(deviceChanges);
   }

   public static VirtualMachineConfigSpec getAttachDisksSpec(final VirtualDevice[] disks) {
      // One ADD change per device, with no file operation set, unlike addDisks, which sets CREATE.
      return deviceSpec(disks, VirtualDeviceConfigSpecOperation.ADD);
   }

   public static VirtualMachineConfigSpec getDetachDisksSpec(final VirtualDevice[] disks) {
      // One REMOVE change per device, with no file operation set.
      return deviceSpec(disks, VirtualDeviceConfigSpecOperation.REMOVE);
   }

   /**
    * A spec that adds the disks that do not exist yet. Each goes to a free unit of a SCSI
    * controller on bus minBusNumber or above; when none is free, a controller of the VM's kind is
    * added on the next bus if that is allowed.
    */
   public static VirtualMachineConfigSpec addDisks(final CPVirtualMachine vm, final VirtualDisk[] disks,
                                                   final int minBusNumber, final GuestInfo.GuestOsType osType,
                                                   final boolean allowAddController)
         throws CPVirtualDiskException, CPVcSubsystemException, CPVcException {
      // devices is looped over without a null check, so the VM must supply a device list.
      VirtualDevice[] devices = vm.getCurrentDevices();
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      Map<Integer, VirtualController> controllers = controllers(devices);
      // Units taken on each controller, keyed by controller key and filled from every device that
      // has both a controller key and a unit number.
      Map<Integer, Set<Integer>> usedUnits = new HashMap<>();
      for (VirtualDevice d : devices) {
         if (d.getControllerKey() != null && d.getUnitNumber() != null) {
            usedUnits.computeIfAbsent(d.getControllerKey(), k -> new HashSet<>()).add(d.getUnitNumber());
         }
      }
      // New keys count down from -100, and new controllers and new disks share the counter, so
      // every device added in this spec gets a distinct key.
      int nextKey = -100;
      for (VirtualDisk disk : disks) {
         // Disks that already exist are skipped and take no unit.
         if (disk.getAlreadyExists()) {
            continue;
         }
         VirtualController target = null;
         int unit = -1;
         // Takes the first SCSI controller on bus minBusNumber or above that has a free unit, in
         // the map's iteration order, not in bus order.
         for (VirtualController c : controllers.values()) {
            if (c instanceof VirtualSCSIController && c.getBusNumber() >= minBusNumber) {
               unit = freeUnit(usedUnits.computeIfAbsent(c.getKey(), k -> new HashSet<>()));
               if (unit >= 0) {
                  target = c;
                  break;
               }
            }
         }
         // Example: the only SCSI controller is on bus 0 with units 0-6 and 8-15 taken, and
         // minBusNumber is 0. freeUnit gives -1, so a controller of the same class is added on bus
         // 1 and the disk takes its unit 0.
         if (target == null) {
            if (!allowAddController) {
               throw new CPVirtualDiskException("No free SCSI slot for disk " + disk.getFullDiskPath(),
                     CPVirtualDiskException.Reason.DiskControllerNotFound);
            }
            // newController throws if there is no SCSI controller to copy or no bus up to
            // MAX_SCSI_BUS is free.
            target = newController(controllers, minBusNumber, nextKey--);
            VirtualDeviceConfigSpec add = new VirtualDeviceConfigSpec();
            add.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            add.setDevice(target);
            spec.getDeviceChange().add(add);
            // Registering the new controller lets later disks in this call fill its other units
            // before another controller is added.
            controllers.put(target.getKey(), target);
            unit = freeUnit(usedUnits.computeIfAbsent(target.getKey(), k -> new HashSet<>()));
         }
         // Marking the unit as taken keeps the next disk off the same slot.
         usedUnits.get(target.getKey()).add(unit);

         VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
         backing.setFileName(disk.getFullDiskPath());
         backing.setDiskMode("persistent");
         // Sparse disks are created thin provisioned.
         backing.setThinProvisioned(disk.getIsSparse());

         Description info = new Description();
         info.setLabel(disk.getDiskLabel());
         info.setSummary(disk.getDiskSummary());

         com.vmware.vim25hic.VirtualDisk vcDisk = new com.vmware.vim25hic.VirtualDisk();
         vcDisk.setKey(nextKey--);
         vcDisk.setControllerKey(target.getKey());
         vcDisk.setUnitNumber(unit);
         // A disk size of 2048 becomes 2097152 KB, and the long multiply keeps large sizes from
         // overflowing int.
         vcDisk.setCapacityInKB(disk.getDiskSize() * 1024L);
         vcDisk.setBacking(backing);
         vcDisk.setDeviceInfo(info);

         VirtualDeviceConfigSpec add = new VirtualDeviceConfigSpec();
         add.setOperation(VirtualDeviceConfigSpecOperation.ADD);
         // CREATE makes a new disk file at the backing's file name.
         add.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
         add.setDevice(vcDisk);
         spec.getDeviceChange().add(add);
      }
      return spec;
   }

   private static VirtualMachineConfigSpec deviceSpec(final VirtualDevice[] disks,
                                                      final VirtualDeviceConfigSpecOperation op) {
      VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
      for (VirtualDevice disk : disks) {
         VirtualDeviceConfigSpec change = new VirtualDeviceConfigSpec();
         change.setOperation(op);
         change.setDevice(disk);
         spec.getDeviceChange().add(change);
      }
      return spec;
   }

   /**
    * devices must not be null, and every VirtualController subtype is collected, not only SCSI
    * controllers.
    */
   private static Map<Integer, VirtualController> controllers(final VirtualDevice[] devices) {
      Map<Integer, VirtualController> ret = new HashMap<>();
      for (VirtualDevice d : devices) {
         if (d instanceof VirtualController) {
            ret.put(d.getKey(), (VirtualController) d);
         }
      }
      return ret;
   }

   private static int freeUnit(final Set<Integer> used) {
      // Returns the lowest free unit and skips the controller's own unit 7, e.g. used {0,1,2}
      // gives 3, used 0-6 gives 8, and all 15 used gives -1.
      for (int u = 0; u < SCSI_UNITS; u++) {
         if (u != SCSI_CONTROLLER_UNIT && !used.contains(u)) {
            return u;
         }
      }
      return -1;
   }

   /**
    * A new SCSI controller of the same kind as the VM's first one, on the lowest free bus.
    */
   private static VirtualController newController(final Map<Integer, VirtualController> controllers,
                                                  final int minBusNumber, final int key)
         throws CPVirtualDiskException {
      // Collects every SCSI bus in use and copies the first SCSI controller met in map order.
      VirtualController model = null;
      Set<Integer> buses = new HashSet<>();
      for (VirtualController c : controllers.values()) {
         if (c instanceof VirtualSCSIController) {
            buses.add(c.getBusNumber());
            if (model == null) {
               model = c;
            }
         }
      }
      // Example: buses {0,1} with minBusNumber 0 give bus 2, while buses {0,1,2,3} give 4, which
      // is above MAX_SCSI_BUS and throws.
      int bus = minBusNumber;
      while (buses.contains(bus)) {
         bus++;
      }
      if (model == null || bus > MAX_SCSI_BUS) {
         throw new CPVirtualDiskException("Cannot add a SCSI controller", CPVirtualDiskException.Reason.DiskControllerNotFound);
      }
      try {
         // Only the class is copied, through its no-argument constructor, and the new controller
         // gets just the given key and bus.
         VirtualController c = model.getClass().getDeclaredConstructor().newInstance();
         c.setKey(key);
         c.setBusNumber(bus);
         return c;
      } catch (ReflectiveOperationException e) {
         throw new CPVirtualDiskException("Cannot add a SCSI controller: " + e.getMessage(),
               CPVirtualDiskException.Reason.InvalidDiskControllerType);
      }
   }
}
