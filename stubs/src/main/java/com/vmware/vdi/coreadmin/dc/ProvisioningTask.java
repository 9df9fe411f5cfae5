// Stand-in for the product's desktop controller tasks (no registry serves it): the desktop controller is a host; written from its callers.
package com.vmware.vdi.coreadmin.dc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A request to the desktop controller to provision named machines of a pool. */
public class ProvisioningTask {
   private static final List<ProvisioningTask> SUBMITTED = new CopyOnWriteArrayList<>();

   private final String poolDn;
   private final List<ProvisioningTaskBuilder.VM> vms;

   private ProvisioningTask(String poolDn, List<ProvisioningTaskBuilder.VM> vms) {
      this.poolDn = poolDn;
      this.vms = vms;
   }

   public static class ProvisioningTaskException extends Exception {

      public ProvisioningTaskException(String message) {
         super(message);
      }
   }

   public static class ProvisioningTaskBuilder {
      private final String poolDn;
      private final List<VM> vms = new ArrayList<>();

      /** One machine to provision. */
      public static class VM {
         private String name;
         private String sid;
         private boolean postCloneStateMaintenance;

         public VM withName(String name) {
            this.name = name;
            return this;
         }

         public VM withSID(String sid) {
            this.sid = sid;
            return this;
         }

         public VM withPostCloneStateMaintenance() {
            this.postCloneStateMaintenance = true;
            return this;
         }
      }

      private ProvisioningTaskBuilder(String poolDn) {
         this.poolDn = poolDn;
      }

      public static ProvisioningTaskBuilder build(String poolDn) {
         return new ProvisioningTaskBuilder(poolDn);
      }

      public static VM buildVM() {
         return new VM();
      }

      public ProvisioningTaskBuilder addVM(VM vm) {
         vms.add(vm);
         return this;
      }

      /** Queues the task for the desktop controller. */
      public void submit() throws ProvisioningTaskException {
         if (vms.isEmpty()) {
            throw new ProvisioningTaskException("No machines to provision for " + poolDn);
         }
         SUBMITTED.add(new ProvisioningTask(poolDn, new ArrayList<>(vms)));
      }
   }
}
