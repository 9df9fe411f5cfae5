/*
 * Holds the constants shared by the VC subsystem: customization flag bits, property paths read
 * from virtual machines and datastores, file extensions and datastore path pieces, fault and
 * method names, lists of method names to disable when protecting VMs, retry and host limits,
 * versions, and enums for extraConfig keys, VM roles, digest algorithms and customization and
 * debug states. Most members are plain values. The logic sits in ExtraConfigKey, which maps each
 * constant to its raw key and builds a property path for it, and in
 * INTERNAL_VM_DEBUG_STATE.fromString, which turns free text into a debug state without throwing.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.vimclient.VcVersion;

import org.apache.commons.lang3.StringUtils;

/**
 * VC Constants class.
 */
public final class VcConstants {
   /**
    * Used by INTERNAL_VM_DEBUG_STATE.fromString below to report input it cannot parse and to trace
    * its result.
    */
   private static final CPLogger logger = new CPLogger(VcConstants.class);

   /**
    * Each customization flag is a distinct single bit (0x01, 0x08, 0x40, 0x80, 0x200, 0x800,
    * 0x1000, 0x2000), so flags combine with bitwise OR and are tested with AND; for example
    * SYSPREP | SYSPREP_DOMAIN_JOIN is 0x80 | 0x800 = 0x880. A new flag needs a bit none of these
    * already takes.
    */
   public static final int CUSTOMIZATION_FLAG_SHUTDOWN = 0x01;
   public static final int CUSTOMIZATION_FLAG_REBOOT = 0x08;
   /*
    * Set this flag if you want the resync customization to be performed on the 
    * guest OS.
    */
   public static final int CUSTOMIZATION_FLAG_RESYNC = 0x40;
   /*
    * This flag is set for Sysprep customization.
    */
   public static final int CUSTOMIZATION_FLAG_SYSPREP = 0x80;
   public static final int CUSTOMIZATION_FLAG_FAST_REFRESH = 0x200;
   /*
    * Joining an Active Directory domain using a generalized image.
    */
   public static final int CUSTOMIZATION_FLAG_SYSPREP_DOMAIN_JOIN = 0x0800;
   public static final int CUSTOMIZATION_FLAG_RESYNC_CLEANUP = 0x1000;
   /**
    * Set this flag when persistent disks are enabled.
    */
   public static final int CUSTOMIZATION_FLAG_PERSISTENT_DISKS_ENABLED = 0x2000;

   /**
    * Equal to the name of CUSTOMIZATION_TYPE.sysprep, so comparing this string with that
    * constant's name() gives true.
    */
   public static final String CUSTOMIZATION_TYPE_SYSPREP = "sysprep";

   /**
    * Dotted property paths relative to a virtual machine, naming its memory size in MB, its CPU
    * count and its cores per socket.
    */
   public static final String PROP_VM_CONFIG_HARDWARE_MEMORY = "config.hardware.memoryMB";
   public static final String PROP_VM_CONFIG_HARDWARE_CPU = "config.hardware.numCPU";
   public static final String PROP_VM_CONFIG_HARDWARE_CORES_PER_SOCKET = "config.hardware.numCoresPerSocket";

   /**
    * Each extension carries its leading dot, so it can be appended straight to a base file name.
    */
   public static final String VIRTUAL_DISK_FILE_EXTENSION = ".vmdk";
   public static final String VIRTUAL_MACHINE_FILE_EXTENSION = ".vmx";
   public static final String VM_SNAPSHOT_DESCRIPTION_EXTENSTION = ".vmsd";
   /**
    * Pieces for building and splitting datastore paths of the form "[datastore] folder/file.vmdk":
    * the brackets enclose the datastore name and the slash separates folders.
    */
   public static final String VMFS_PATH_SEPARATOR = "/";
   public static final String VMFS_PATH_UNDERSCORE = "_";
   public static final String VMFS_PATH_HYPHEN = "-";
   public static final String DS_PATH_OPENING_BRACKET = "[";
   public static final String DS_PATH_CLOSING_BRACKET = "]";

   /**
    * Property names read from datastores and hosts; the dotted ones are paths into nested
    * properties, such as the file system type that is compared with DATASTORE_FILESYSTEM_VSAN.
    */
   public static final String DATASTORE_BROWSER = "browser";
   public static final String DATASTORE_MULTIPLE_HOST_ACCESS = "summary.multipleHostAccess";
   public static final String INFO = "info";
   public static final String SYSTEM_NAME_PROPERTY = "info.systemName";
   public static final String DATASTORE_FILESYSTEM_VOL_TYPE = "summary.type";
   public static final String DATASTORE_FILESYSTEM_VSAN = "vsan";
   public static final String DATASTORE_NATIVE_SNAPSHOT_SUPPORT = "capability.nativeSnapshotSupported";
   /**
    * Same value as DS_PATH_CLOSING_BRACKET; the bracket marks where the datastore name ends in a
    * datastore path.
    */
   public static final String DATASTORE_NAME_END = "]";

   /**
    * Names of server fault types. Some keep the "Fault" suffix and some do not, and
    * METHOD_ALREADY_DIABLED_FAULT ends in "FaultFault", so each value has to stay exactly as
    * written to match a fault name.
    */
   public static final String FILE_NOT_FOUND_FAULT = "FileNotFound";
   public static final String INVALID_LOGIN_FAULT = "InvalidLoginFault";
   public static final String MO_NOT_FOUND_FAULT = "ManagedObjectNotFoundFault";
   public static final String CBRC_DEVICE_BACKING_NOT_SUPPORTED_FAULT =
         "CbrcDeviceBackingNotSupported";
   public static final String DEVICE_NOT_FOUND_FAULT = "DeviceNotFound";
   public static final String HOST_NOT_SUPPORTED_FAULT = "NotSupported";
   public static final String INVALID_POWER_STATE_FAULT = "InvalidPowerState";
   public static final String CBRC_VMDK_LOCK_FAIL_FAULT = "CbrcVmdkLockFailure";
   public static final String METHOD_ALREADY_DIABLED_FAULT = "MethodAlreadyDisabledFaultFault";
   public static final String CANNOT_CREATE_FILE_FAULT = "CannotCreateFileFault";
   /**
    * Names of property collector methods: creating and destroying filters, waiting for updates and
    * cancelling that wait.
    */
   public static final String CANCEL_WAIT_FOR_UPDATES = "CancelWaitForUpdates";
   public static final String CREATE_FILTER = "CreateFilter";
   public static final String DESTROY_PROPERTY_FILTER = "DestroyPropertyFilter";
   public static final String WAIT_FOR_UPDATES = "WaitForUpdates";
   public static final String QUERY_CONFIG_OPTION = "QueryConfigOption";
   /**
    * Source identifier and reason text to go with the method-disable and VM protection calls that
    * use the lists below.
    */
   public static final String DISABLE_METHODS_SOURCE_ID = "horizon.daas";
   public static final String PROTECT_VM_REASON = "ClonePrepInternalVm";
   /**
    * Minimum NTFS disk size in MB; KILOBYTES is the factor of 1024 between units, so 10 MB is 10 *
    * 1024 = 10240 KB.
    */
   public static final int NTFS_MIN_DISKSIZE_IN_MB = 10;
   public static final int KILOBYTES = 1024;
   public static final String IC_VERSION_GEN_3 = "GEN3";
   /**
    * Restart priority value and the advanced option key with its "false" value, both as strings
    * because they are passed as text.
    */
   public static final String DISABLE_DAS_RESTART_PRIORITY = "disabled";
   public static final String DAS_REREGISTER_RESTART_KEY = "das.reregisterRestartDisabledVMs";
   public static final String DAS_REREGISTER_RESTART_VALUE_FALSE = "false";

   /**
    * The internal template and replica lists hold the same 13 method names in a different order,
    * PowerOnVM_Task among them.
    */
   public static final String[] PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS =
         { "Destroy_Task", "RelocateVM_Task", "RemoveAllSnapshots_Task", "ReconfigVM_Task",
               "MarkAsTemplate", "Rename_Task", "CreateSnapshot_Task", "CustomizeVM_Task", "Reload",
               "reloadVirtualMachineFromPath_Task", "UnregisterVM", "PowerOnVM_Task",
               "RevertToCurrentSnapshot_Task" };
   public static final String[] PROTECT_REPLICA_VM_DISABLED_METHODS =
         { "Destroy_Task", "RelocateVM_Task", "RemoveAllSnapshots_Task", "ReconfigVM_Task",
               "UnregisterVM", "PowerOnVM_Task", "MarkAsTemplate", "Rename_Task",
               "CreateSnapshot_Task", "CustomizeVM_Task", "Reload",
               "reloadVirtualMachineFromPath_Task", "RevertToCurrentSnapshot_Task" };
   /**
    * This parent VM list of 21 names adds migration, power-off, reset, suspend, guest shutdown,
    * reboot and standby, TerminateVM and PromoteDisks_Task to the template set, and leaves
    * PowerOnVM_Task out.
    */
   public static final String[] PROTECT_PARENT_VM_DISABLED_METHODS =
         { "Destroy_Task", "RelocateVM_Task", "MigrateVM_Task", "RemoveAllSnapshots_Task",
               "ReconfigVM_Task", "UnregisterVM", "PowerOffVM_Task", "MarkAsTemplate",
               "Rename_Task", "CreateSnapshot_Task", "CustomizeVM_Task", "Reload",
               "reloadVirtualMachineFromPath_Task", "PromoteDisks_Task", "RebootGuest", "ResetVM_Task",
               "ShutdownGuest", "StandbyGuest", "SuspendVM_Task", "TerminateVM",
               "RevertToCurrentSnapshot_Task" };
   /**
    * The empty-folder list repeats the first two folder names and leaves Rename_Task out.
    */
   public static final String[] FOLDER_DISABLED_METHODS =
         { "Destroy_Task", "UnregisterAndDestroy_Task", "Rename_Task" };
   public static final String[] EMPTY_FOLDER_ENABLED_METHODS =
         { "Destroy_Task", "UnregisterAndDestroy_Task" };
   /**
    * Both retry limits are 5 and the retry step is 7 seconds; they are separate constants, so
    * changing one leaves the others as they are.
    */
   public static final int MAX_RETRIES = 5;
   public static final int MAX_VC_ACTION_RETRIES = 5;
   public static final int VC_RETRY_STEP_SEC = 7;
   /**
    * Host limits per base disk: 8 in general, 32 for the VMFS 5 case.
    */
   public static final int MAX_HOSTS_PER_BASE_DISK = 8;
   public static final int MAX_HOSTS_PER_VMFS5_BASE_DISK = 32;
   /**
    * The VIM and SIM tag strings differ only in their vendor segment; the tag values are matched
    * as exact strings.
    */
   public static final String VIM_REPLICA_FOLDER_TAG =
         "system/com.vmware.vim.svimanagedobject";
   public static final String SIM_REPLICA_FOLDER_TAG =
         "system/com.vmware.sim.svimanagedobject";
   public static final String SIM_REPLICA_TAG =
         "system/com.vmware.sim.svireplica";
   public static final String SIM_CLONE_TAG =
         "system/com.vmware.sim.svilinkedclone";
   /**
    * Both hardware version constants are 7.
    */
   public static final int MIN_HARDWARE_VER_FOR_ADD_CONTROLLER = 7;
   public static final int HW_VERSION_IN_VC40 = 7;

   /**
    * Key name for the request ID slot in per-thread data.
    */
   public static final String THREAD_DATA_SLOT_REQUEST_ID = "RequestId";
   public static final int MAX_SESPARSE_GRAIN_SIZE = 1000;

   /**
    * Fixed version values built from three numeric parts each, to compare against reported
    * versions.
    */
   public static final VcVersion VMFS_5_VERSION = new VcVersion(5, 0, 0);
   public static final VcVersion ESX_4_1_VERSION = new VcVersion(4, 1, 0);
   public static final VcVersion ESX_5_1_VERSION = new VcVersion(5, 1, 0);
   public static final String VM_MEMORY_USAGE_ALARM = "alarm.VmMemoryUsageAlarm";

   /**
    * Each constant carries the raw extraConfig key. toString returns that key, not the enum name,
    * so CP_PRIMED prints as "cloneprep.primed"; Enum.valueOf still needs the constant name, not
    * the raw key.
    */
   public static enum ExtraConfigKey {
      CP_CLIENT_UUID("cloneprep.client.uuid"),
      CP_INTERNAL_TEMPLATE_UUID("cloneprep.internal.template.uuid"),
      CP_REPLICA_UUID("cloneprep.replica.uuid"),
      CP_MASTER_META_DATA("cloneprep.master.metadata"),
      CP_PRIMED("cloneprep.primed"),
      CP_CLONE_UUID("guestinfo.cloneprep.clone.uuid"),
      /*
       * Target of resync. 
       */
      CP_RESYNC_TO_NAME("cloneprep.resync.to.name"),
      CP_RESYNC_TO_FOLDER("cloneprep.resync.to.folder"),
      CP_RESYNC_TO_BIOS_UUID("cloneprep.resync.to.bios.uuid"),
      /*
       * Origination host is original host an instant clone is created
       */
      CP_ORIGINATION_HOST("cloneprep.origination.host"),
      /*
       * Horizon built AD computer account
       */
      CP_IT_PRIMING_COMPUTER_ACCOUNT("cloneprep.it.priming.computer.account"),
      /*
       * NIC count
       */
      GUESTINFO_NIC_COUNT("guestinfo.snapshot.nic.count"),
      /*
       * A string ID indicating where the primed template went.
       * For example, for a Windows domain join, this is going to be the domain name of the AD.
       */
      GUESTINFO_PRIMED_DOMAIN("guestinfo.primed.fqdn"),
      /*
       * Mac Address for this VM
       */
      GUESTINFO_RESYNC_MAC_ADDR("guestinfo.resync.mac.addr"),
      GUESTINFO_MAC_ADDR("guestInfo.fork.ethernet0.address"),
      GUESTINFO_IT("guestinfo.it"),
      GUESTINFO_IT_ERROR_CATEGORY("guestinfo.it.CustomizationErrorCategory"),
      GUESTINFO_IT_ERROR_CODE("guestinfo.it.CustomizationErrorCode"),
      GUESTINFO_IT_ERROR_DESCRIPTION("guestinfo.it.CustomizationErrorDesc"),
      GUESTINFO_NGAFORK("guestinfo.ngaFork"),
      GUESTINFO_PARENT("guestinfo.parent"),
      GUESTINFO_REPLICA("guestinfo.replica"),
      GUESTINFO_FORKED("guestinfo.forked"),
      GUESTINFO_SURROGATE("guestinfo.surrogate"),
      GUESTINFO_INSTANT_CLONE_VERSION("guestinfo.ic.version"),
      /*
       * Guest [un]customization related
       */
      GUESTINFO_MACHINE_PW("guestinfo.machinePasswd"),
      GUESTINFO_MACHINE_PW_CHKSUM("guestinfo.machinePasswdChecksum"), 
      GUESTINFO_ACTIVATE_KMS("guestinfo.activateKms"), 
      GUESTINFO_HOSTNAME("guestinfo.hostName"),
      /*
       * Daas useful information
       */
      GUESTINFO_DAAS_TENANT_ENDPOINTS("guestinfo.inter-agent.daas.tenant-endpoints"),
      GUESTINFO_AV_MGR_ENDPOINTS("guestinfo.inter-agent.av.avmgr-endpoints"),
      GUESTINFO_VIEW_MANAGED("guestinfo.inter-agent.view.managed"),
      GUESTINFO_VM_PATH("guestinfo.inter-agent.vmpath"),
     
      GUESTINFO_IT_CUSTOMIZE_STATE("guestinfo.it.customizationState"),
      GUESTINFO_PARENT_CUSTOMIZE_STATE("guestinfo.parent.customizationState"),
      GUESTINFO_REPLICA_CUSTOMIZE_STATE("guestinfo.replica.customizationState"),
      GUESTINFO_DIGEST_ALGO_TYPE("guestinfo.digest.algo.type"),
      GUESTINFO_CLONE_CUSTOMIZE_STATE("guestinfo.clone.customizationState"),
      GUESTINFO_SHUTDOWN_CLEANUP("guestinfo.shutdown.cleanup"),
      GUESTINFO_AGENT_CUSTOMIZATION_FLAGS("guestinfo.AgentCustomizationFlags"),
      MACHINE_ID("machine.id"),
      GUESTINFO_POST_SYNC_SCRIPT("guestinfo.scripts.PostCustomization"),
      GUESTINFO_POWER_OFF_SCRIPT("guestinfo.scripts.PreShutdown"),
      /*
       * Set on a non persistent disk's if not to be deleted
       */
      WRITABLE_DISK_NO_DELETE("disk.writableNonDeletable"),
      /*
       * Metadata exported by Citrix about VM Properties 
       */
      CITRIX_SURROUND_PROPERTIES("ctrx.prop"),
      /*
       * These values are set on the internal template VM.
       */
      INTERNAL_VM_DEBUG_STATE("cloneprep.debug.state"),
      MASTER_VM_DEBUG_MODE("cloneprep.debug.mode"),
      /*
       * The GRID vGPU Profile to use for the Master VM. Only valid when using GRID vGPU devices.
       */
      MASTER_VM_VGPU_PROFILE_ID("cloneprep.master.vgpu.profile"),
      /*
       * Preferred domain controller and site
       */
      GUESTINFO_PREFERRED_DC("guestinfo.preferredDC"),
      GUESTINFO_PREFERRED_SITE("guestinfo.preferredSite"),
      /*
       * Hotplug settings and OS disk keys
       */
      DEVICES_HOTPLUG("devices.hotplug"),
      DEVICES_OSDISKKEYS("devices.osDiskKeys"),
      
      GUESTINFO_CLONE_VES_VMHUBCONFIG("guestinfo.clone.ves.vmhubconfig"),
      GUESTINFO_CLONE_TEMPLATE_ID("guestinfo.clone.template.id"),
      /**
       * Maps to the same raw key as GUESTINFO_CLONE_CUSTOMIZE_STATE, so both constants address the
       * same extraConfig entry.
       */
      GUESTINFO_CLONE_CUSTOMIZATION_STATE("guestinfo.clone.customizationState"),
      
      CTK_ENABLED("ctkEnabled"),
      SCSI_0_CTK_ENABLED("scsi0:0.ctkEnabled"),
      GUESTINFO_VM_CUSTOMIZATION_SPEC("guestinfo.VmCustomizationSpec"),
      /*
       *  Indicates whether fast refresh is enabled for instant cloning.
       */
      GUESTINFO_FAST_REFRESH_ENABLED("guestinfo.fastRefresh.enabled"),
      /*
       * Extra configs for VMs with large memory.
       */
      PCI_PASSTHROUGH0_CFG_ENABLE_LARGE_SYS_MEM("pciPassthru0.cfg.enable_large_sys_mem"),
      PCI_PASSTHROUGH0_CFG_TLB_INVALIDATE_ENABLED("pciPassthru0.cfg.tlb_invalidate_enabled"),
      /*
       * Clone Prep indicate form factor os type of its VMs
       */
      LINUX_VM("cloneprep.os.linux"),
      /*
       * Replication properties
       */
      HPET0_PRESENT("hpet0.present", true),
      SVGA_ENABLE_SCREEN_DMA("svga.enableScreenDMA", true),
      SVGA_NUM_DISPLAYS("svga.numDisplays", true),
      SVGA_VRAM_SIZE("svga.vramSize", true),
      SVGA_GRAPHICS_MEMORY_KB("svga.graphicsMemoryKB", true),
      SVGA_AUTO_DETECT("svga.autodetect", true),
      MKS_ENABLE_3D("mks.enable3d", true),
      MKS_USE_3D_RENDERER("mks.use3dRenderer", true),
      GUESTINFO_IS_LC("guestinfo.linkedclone"),
      GUESTINFO_CLONE_PERSISTENT_DISKS("guestInfo.clone.persistentDisks"),
      
      /*
       * Values stored in Master for differencing disks logic
       */
      CP_MASTER_VM_DD_DEVICE_LABEL("cloneprep.master.dd.devicelabel"),
      CP_MASTER_VM_DD_DEVICE_IDS("cloneprep.master.dd.deviceids");
      
      private final String rawKey;
      private final boolean isReplicaProp;
      
      /**
       * Keys built with one argument are not replica properties; this constructor delegates with
       * false.
       */
      ExtraConfigKey(String rawKey) {
         this(rawKey, false);
      }
      
      /**
       * Only the eight constants under "Replication properties" (hpet0, the five svga keys and the
       * two mks keys) pass true here, so isReplicaProp returns true for just those.
       */
      ExtraConfigKey(String rawKey, boolean isReplicaProp) {
         this.rawKey = rawKey;
         this.isReplicaProp = isReplicaProp;
      }
      
      public boolean isReplicaProp() {
         return isReplicaProp;
      }
      
      /**
       * A fixed "-1" string for a missing or failed value; it is the same for every key.
       */
      public static String getDefaultErrorValue() {
         return "-1";
      }
      
      /**
       * String.join puts the delimiter, a double quote, between each pair of the three parts, so
       * CP_PRIMED gives config.extraConfig["cloneprep.primed"].value, with the raw key quoted
       * inside the brackets.
       */
      public String getExtraConfigValueProperty() {
         return String.join(
               "\"",
               "config.extraConfig[",
               rawKey,
               "].value");
      }
      
      @Override
      public String toString() {
         return rawKey;
      }
   }

   public static enum VM_TYPE {

      /*
       * Internal template virtual machine from which the golden image originates.
       */
      InternalTemplate,
      /*
       * Virtual machine that represents the master replica disk; not a usable desktop.
       */
      Replica,
      /*
       * The parent (also referred to as a Master VM) whose disk is chained to the replica.
       */
      Parent,

      /**
       * Regular clone
       */
      Clone
   };

   /**
    * Different Digests versions.
    */
   public static enum DigestAlgoType {

      /**
       * The numbers are stored explicitly rather than taken from ordinal(): CBRC_V1.ordinal() is 0
       * but getDigestAlgoType() returns 1.
       */
      CBRC_V1(1), CBRC_V2(2);

      private int digestAlgoType;

      DigestAlgoType(int digestAlgoType) {
         this.digestAlgoType = digestAlgoType;
      }

      public int getDigestAlgoType() {
         return digestAlgoType;
      }
   };

   /**
    * The constant names are lower case and camel case, so valueOf only accepts text in exactly
    * that case: "success" parses, while "SUCCESS" throws IllegalArgumentException.
    */
   public static enum GUEST_CUSTOMIZATION_STATE {
      pending, running, error, success, customizationBegin, customizingSysprep, snapshotting, postSnapshotting;
   };


   /**
    * The lower-case names match their text forms, so name() gives "cloneprep" or "sysprep"
    * directly.
    */
   public static enum CUSTOMIZATION_TYPE {
      cloneprep, sysprep
   };  

   public static enum INTERNAL_VM_DEBUG_STATE {  
      ON, OFF, NA;
      /**
       * Null or blank input returns NA without a lookup. Other input is upper-cased first, so "on"
       * gives ON and "na" gives NA. Unknown text such as "maybe" makes valueOf throw
       * IllegalArgumentException, which is caught and logged, and NA is returned, so the method
       * never throws for bad text.
       */
      public static INTERNAL_VM_DEBUG_STATE fromString(final String input) {
         INTERNAL_VM_DEBUG_STATE state = NA;
         try {
            if (!StringUtils.isBlank(input)) {
               state = valueOf(input.toUpperCase());
            }
         } catch (IllegalArgumentException e) {
            logger.error("Invalid debug input: " + input + ". Use NA as debug input");
         }
         // The check skips building the message string when debug logging is off.
         if (logger.isDebugEnabled()) {
            logger.debug("debug input is " + input + ". Returning " + state);
         }
         return state;  
      }
   }; 

   /**
    * Two API levels; their declaration order, VC25 before VC40, sets their ordinal values.
    */
   public static enum VcApiLevel {

      /**
       * VC 2.5 api level
       */
      VC25,

      /**
       * VC 4.0 api level
       */
      VC40,
   };
   
   /**
    * The two kinds of fork child VM, persistent and nonpersistent.
    */
   public static enum VMForkChildType {
      PERSISTENT,
      NONPERSISTENT
   };
}
