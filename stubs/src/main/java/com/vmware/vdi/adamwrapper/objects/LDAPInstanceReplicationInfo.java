// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The replication state of a directory instance, overall and by source instance.
 */
public class LDAPInstanceReplicationInfo {
   public enum ReplicationStatus {
      GREEN, YELLOW, RED
   }

   public static class ReplicationStatusFromSource {
      private final String srcInstanceName;
      private final ReplicationStatus status;
      private final String message;

      public ReplicationStatusFromSource(String srcInstanceName, ReplicationStatus status, String message) {
         this.srcInstanceName = srcInstanceName;
         this.status = status;
         this.message = message;
      }

      public String getSrcInstanceName() {
         return srcInstanceName;
      }

      public ReplicationStatus getStatus() {
         return status;
      }

      public String getMessage() {
         return message;
      }
   }

   private final List<ReplicationStatusFromSource> replicationStatusBySrcList =
      new ArrayList<ReplicationStatusFromSource>();

   /** RED when a source is RED, else YELLOW when one is YELLOW, else GREEN. */
   public ReplicationStatus getStatus() {
      ReplicationStatus worst = ReplicationStatus.GREEN;
      for (ReplicationStatusFromSource s : replicationStatusBySrcList) {
         if (s.getStatus().ordinal() > worst.ordinal()) {
            worst = s.getStatus();
         }
      }
      return worst;
   }

   public List<ReplicationStatusFromSource> getReplicationStatusBySrcList() {
      return replicationStatusBySrcList;
   }
}
