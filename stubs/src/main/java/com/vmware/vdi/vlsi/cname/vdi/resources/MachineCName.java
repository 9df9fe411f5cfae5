// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastorePathId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Machine;
import com.vmware.vdi.vlsi.cname.CName;

import java.util.Calendar;

/**
 * Holds a typed name builder for each kind of machine record; each nested class extends CName for
 * one Machine type. Every constructor hands its prefix to the superclass and then makes one CName
 * per property from child with that property's name. For a nested record such as agentUpgradeInfo,
 * base, managedMachineData, messageSecurityData or data, the outer builder instead creates the
 * inner builder and passes child of the property name as its prefix, so inner properties are named
 * beneath the outer one. The no-argument constructors start from an empty prefix, so names built
 * from them begin at the top-level record. MachineDetailsViewCName builds two separate
 * DesktopDataCName trees, one under data and one under desktopData.
 */
public class MachineCName {
   public static class DeleteSpecCName extends CName<Machine.DeleteSpec> {
      public final CName<DatastorePathId> archiveDatastorePath;
      public final CName<Boolean> archivePersistentDisk;
      public final CName<Boolean> deleteFromDisk;

      public DeleteSpecCName() {
         this("");
      }

      public DeleteSpecCName(String prefix) {
         super(prefix);
         this.archiveDatastorePath = new CName<>(child("archiveDatastorePath"));
         this.archivePersistentDisk = new CName<>(child("archivePersistentDisk"));
         this.deleteFromDisk = new CName<>(child("deleteFromDisk"));
      }
   }

   public static class DesktopDataCName extends CName<Machine.DesktopData> {
      public final CName<AccessGroupId> accessGroup;
      public final CName<String> agentBuildNumber;
      public final MachineAgentUpgradeInfoCName agentUpgradeInfo;
      public final CName<String> agentVersion;
      public final CName<String> aliases;
      public final CName<UserOrGroupId> assignedUser;
      public final CName<UserOrGroupId[]> assignedUsers;
      public final CName<String> basicState;
      public final CName<String> dnsName;
      public final CName<Boolean> held;
      public final CName<DesktopId> id;
      public final CName<String> name;
      public final CName<String> source;
      public final CName<String> type;

      public DesktopDataCName() {
         this("");
      }

      public DesktopDataCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.agentBuildNumber = new CName<>(child("agentBuildNumber"));
         this.agentUpgradeInfo = new MachineAgentUpgradeInfoCName(child("agentUpgradeInfo"));
         this.agentVersion = new CName<>(child("agentVersion"));
         this.aliases = new CName<>(child("aliases"));
         this.assignedUser = new CName<>(child("assignedUser"));
         this.assignedUsers = new CName<>(child("assignedUsers"));
         this.basicState = new CName<>(child("basicState"));
         this.dnsName = new CName<>(child("dnsName"));
         this.held = new CName<>(child("held"));
         this.id = new CName<>(child("id"));
         this.name = new CName<>(child("name"));
         this.source = new CName<>(child("source"));
         this.type = new CName<>(child("type"));
      }
   }

   public static class MachineAgentUpgradeInfoCName extends CName<Machine.MachineAgentUpgradeInfo> {
      public final CName<String> agentUpgradeErrorMessage;
      public final CName<String> agentUpgradeResult;
      public final CName<String> agentUpgradeState;

      public MachineAgentUpgradeInfoCName() {
         this("");
      }

      public MachineAgentUpgradeInfoCName(String prefix) {
         super(prefix);
         this.agentUpgradeErrorMessage = new CName<>(child("agentUpgradeErrorMessage"));
         this.agentUpgradeResult = new CName<>(child("agentUpgradeResult"));
         this.agentUpgradeState = new CName<>(child("agentUpgradeState"));
      }
   }

   public static class MachineBaseCName extends CName<Machine.MachineBase> {
      public final CName<AccessGroupId> accessGroup;
      public final CName<String> agentBuildNumber;
      public final MachineAgentUpgradeInfoCName agentUpgradeInfo;
      public final CName<String> agentVersion;
      public final CName<String> aliases;
      public final CName<String> basicState;
      public final CName<DesktopId> desktop;
      public final CName<String> dnsName;
      public final CName<String> name;
      public final CName<String> refId;
      public final CName<String> remoteExperienceAgentBuildNumber;
      public final CName<String> remoteExperienceAgentVersion;
      public final CName<String> session;
      public final CName<String> type;
      public final CName<UserOrGroupId> user;
      public final CName<UserOrGroupId[]> users;

      public MachineBaseCName() {
         this("");
      }

      public MachineBaseCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.agentBuildNumber = new CName<>(child("agentBuildNumber"));
         this.agentUpgradeInfo = new MachineAgentUpgradeInfoCName(child("agentUpgradeInfo"));
         this.agentVersion = new CName<>(child("agentVersion"));
         this.aliases = new CName<>(child("aliases"));
         this.basicState = new CName<>(child("basicState"));
         this.desktop = new CName<>(child("desktop"));
         this.dnsName = new CName<>(child("dnsName"));
         this.name = new CName<>(child("name"));
         this.refId = new CName<>(child("refId"));
         this.remoteExperienceAgentBuildNumber = new CName<>(child("remoteExperienceAgentBuildNumber"));
         this.remoteExperienceAgentVersion = new CName<>(child("remoteExperienceAgentVersion"));
         this.session = new CName<>(child("session"));
         this.type = new CName<>(child("type"));
         this.user = new CName<>(child("user"));
         this.users = new CName<>(child("users"));
      }
   }

   public static class MachineDetailsViewCName extends CName<Machine.MachineDetailsView> {
      public final DesktopDataCName data;
      public final DesktopDataCName desktopData;
      public final CName<UserOrGroupId> groupId;
      public final CName<String> refId;

      public MachineDetailsViewCName() {
         this("");
      }

      public MachineDetailsViewCName(String prefix) {
         super(prefix);
         this.data = new DesktopDataCName(child("data"));
         this.desktopData = new DesktopDataCName(child("desktopData"));
         this.groupId = new CName<>(child("groupId"));
         this.refId = new CName<>(child("refId"));
      }
   }

   public static class MachineInfoCName extends CName<Machine.MachineInfo> {
      public final MachineBaseCName base;
      public final ManagedMachineDataCName managedMachineData;
      public final MessageSecurityDataCName messageSecurityData;

      public MachineInfoCName() {
         this("");
      }

      public MachineInfoCName(String prefix) {
         super(prefix);
         this.base = new MachineBaseCName(child("base"));
         this.managedMachineData = new ManagedMachineDataCName(child("managedMachineData"));
         this.messageSecurityData = new MessageSecurityDataCName(child("messageSecurityData"));
      }
   }

   public static class MachineNamesViewCName extends CName<Machine.MachineNamesView> {
      public final MachineBaseCName base;
      public final MessageSecurityDataCName messageSecurityData;

      public MachineNamesViewCName() {
         this("");
      }

      public MachineNamesViewCName(String prefix) {
         super(prefix);
         this.base = new MachineBaseCName(child("base"));
         this.messageSecurityData = new MessageSecurityDataCName(child("messageSecurityData"));
      }
   }

   public static class MachineStateViewCName extends CName<Machine.MachineStateView> {
      public final CName<String> agentId;
      public final CName<String> basicState;
      public final CName<DesktopId> desktop;
      public final CName<String> dnsName;
      public final CName<String> ipV4;
      public final CName<String> ipV6;
      public final CName<String> machinePowerState;

      public MachineStateViewCName() {
         this("");
      }

      public MachineStateViewCName(String prefix) {
         super(prefix);
         this.agentId = new CName<>(child("agentId"));
         this.basicState = new CName<>(child("basicState"));
         this.desktop = new CName<>(child("desktop"));
         this.dnsName = new CName<>(child("dnsName"));
         this.ipV4 = new CName<>(child("ipV4"));
         this.ipV6 = new CName<>(child("ipV6"));
         this.machinePowerState = new CName<>(child("machinePowerState"));
      }
   }

   public static class MachineSummaryViewCName extends CName<Machine.MachineSummaryView> {
      public final MachineBaseCName base;
      public final MessageSecurityDataCName messageSecurityData;

      public MachineSummaryViewCName() {
         this("");
      }

      public MachineSummaryViewCName(String prefix) {
         super(prefix);
         this.base = new MachineBaseCName(child("base"));
         this.messageSecurityData = new MessageSecurityDataCName(child("messageSecurityData"));
      }
   }

   public static class ManagedMachineDataCName extends CName<Machine.ManagedMachineData> {
      public final CName<String> cloneErrorMessage;
      public final CName<Calendar> cloneErrorTime;
      public final CName<Boolean> inMaintenanceMode;

      public ManagedMachineDataCName() {
         this("");
      }

      public ManagedMachineDataCName(String prefix) {
         super(prefix);
         this.cloneErrorMessage = new CName<>(child("cloneErrorMessage"));
         this.cloneErrorTime = new CName<>(child("cloneErrorTime"));
         this.inMaintenanceMode = new CName<>(child("inMaintenanceMode"));
      }
   }

   public static class MessageSecurityDataCName extends CName<Machine.MessageSecurityData> {
      public final CName<Boolean> messageSecurityEnhancedModeSupported;
      public final CName<String> messageSecurityMode;

      public MessageSecurityDataCName() {
         this("");
      }

      public MessageSecurityDataCName(String prefix) {
         super(prefix);
         this.messageSecurityEnhancedModeSupported = new CName<>(child("messageSecurityEnhancedModeSupported"));
         this.messageSecurityMode = new CName<>(child("messageSecurityMode"));
      }
   }

   public static class ViewComposerDataCName extends CName<Machine.ViewComposerData> {
      public final CName<String> autoRefreshLogOffSetting;
      public final CName<String> baseImagePath;
      public final CName<String> baseImageSnapshotPath;
      public final CName<Calendar> lastMaintenanceTime;
      public final CName<String> operation;
      public final CName<String> operationState;
      public final CName<String> pendingBaseImagePath;
      public final CName<String> pendingBaseImageSnapshotPath;
      public final CName<String[]> persistentDiskRefIds;
      public final CName<String> persistentDisks;

      public ViewComposerDataCName() {
         this("");
      }

      public ViewComposerDataCName(String prefix) {
         super(prefix);
         this.autoRefreshLogOffSetting = new CName<>(child("autoRefreshLogOffSetting"));
         this.baseImagePath = new CName<>(child("baseImagePath"));
         this.baseImageSnapshotPath = new CName<>(child("baseImageSnapshotPath"));
         this.lastMaintenanceTime = new CName<>(child("lastMaintenanceTime"));
         this.operation = new CName<>(child("operation"));
         this.operationState = new CName<>(child("operationState"));
         this.pendingBaseImagePath = new CName<>(child("pendingBaseImagePath"));
         this.pendingBaseImageSnapshotPath = new CName<>(child("pendingBaseImageSnapshotPath"));
         this.persistentDiskRefIds = new CName<>(child("persistentDiskRefIds"));
         this.persistentDisks = new CName<>(child("persistentDisks"));
      }
   }

   public static class VirtualCenterDataCName extends CName<Machine.VirtualCenterData> {
      public final CName<String> inHoldCustomization;
      public final CName<String> missingInVCenter;
      public final CName<String> path;
      public final CName<String> viewStorageAcceleratorState;
      public final CName<VirtualCenterId> virtualCenter;

      public VirtualCenterDataCName() {
         this("");
      }

      public VirtualCenterDataCName(String prefix) {
         super(prefix);
         this.inHoldCustomization = new CName<>(child("inHoldCustomization"));
         this.missingInVCenter = new CName<>(child("missingInVCenter"));
         this.path = new CName<>(child("path"));
         this.viewStorageAcceleratorState = new CName<>(child("viewStorageAcceleratorState"));
         this.virtualCenter = new CName<>(child("virtualCenter"));
      }
   }
}
