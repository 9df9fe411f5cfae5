// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.model.Snapshot;

import java.util.List;

/** The snapshots of a VM. */
public class Snapshots {
   private List<Snapshot> entities;

   public void setEntities(List<Snapshot> entities) {
      this.entities = entities;
   }

   public static class Snapshot {
      private String uuid;
      private String name;

      public String getUuid() {
         return uuid;
      }

      public void setUuid(String uuid) {
         this.uuid = uuid;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      @Override
      public String toString() {
         return "Snapshot[" + uuid + ", " + name + "]";
      }
   }
}
