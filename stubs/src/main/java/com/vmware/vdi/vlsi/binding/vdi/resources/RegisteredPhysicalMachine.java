// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface RegisteredPhysicalMachine extends ManagedObject {
   void delete(MachineId unassignedPhysicalMachineId, Future<Void> f);

   void get(MachineId unassignedPhysicalMachineId, Future<RegisteredPhysicalMachineInfo> f);

   void register(RegisterSpec spec, Future<RegisterResult> f);

   public static class MachineBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String dnsName;
      public String name;
      public String operatingSystem;

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }
   }

   public static class MessageSecurityData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean messageSecurityEnhancedModeSupported;
      public String messageSecurityMode;

      public Boolean getMessageSecurityEnhancedModeSupported() {
         return messageSecurityEnhancedModeSupported;
      }

      public void setMessageSecurityEnhancedModeSupported(Boolean messageSecurityEnhancedModeSupported) {
         this.messageSecurityEnhancedModeSupported = messageSecurityEnhancedModeSupported;
      }

      public String getMessageSecurityMode() {
         return messageSecurityMode;
      }

      public void setMessageSecurityMode(String messageSecurityMode) {
         this.messageSecurityMode = messageSecurityMode;
      }
   }

   public static class RegisterResult extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineId id;
      public String pairingToken;

      public RegisterResult() {
      }

      public RegisterResult(MachineId id, String pairingToken) {
         this.id = id;
         this.pairingToken = pairingToken;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public String getPairingToken() {
         return pairingToken;
      }

      public void setPairingToken(String pairingToken) {
         this.pairingToken = pairingToken;
      }
   }

   public static class RegisterSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;
      public String operatingSystem;
      public String source;

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }
   }

   public static class RegisteredPhysicalMachineInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineId id;
      public MachineBase machineBase;
      public MessageSecurityData messageSecurityData;
      public String refId;
      public String status;

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public MachineBase getMachineBase() {
         return machineBase;
      }

      public void setMachineBase(MachineBase machineBase) {
         this.machineBase = machineBase;
      }

      public MessageSecurityData getMessageSecurityData() {
         return messageSecurityData;
      }

      public void setMessageSecurityData(MessageSecurityData messageSecurityData) {
         this.messageSecurityData = messageSecurityData;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }
}
