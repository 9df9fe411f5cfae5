// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares a managed object for physical machines: registering one yields a MachineId and pairing
 * token, and get and delete take that id. Results arrive through a Future, and the nested records
 * use public fields.
 */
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
   }

   public static class MessageSecurityData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean messageSecurityEnhancedModeSupported;
      public String messageSecurityMode;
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
   }

   public static class RegisterSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String dnsName;
      public String operatingSystem;
      public String source;
   }

   public static class RegisteredPhysicalMachineInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineId id;
      public MachineBase machineBase;
      public MessageSecurityData messageSecurityData;
      public String refId;
      public String status;

      public void setId(MachineId id) {
         this.id = id;
      }
   }
}
