// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.utilities;

import com.vmware.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo;

/**
 * Replication state of the directory instances. The in-memory directory is one instance that
 * replicates from no other, so each instance reports no sources (and so GREEN).
 */
public class ReplicationStatusCollector {
   private static final ReplicationStatusCollector INSTANCE = new ReplicationStatusCollector();

   public static ReplicationStatusCollector getInstance() {
      return INSTANCE;
   }

   public LDAPInstanceReplicationInfo getReplicationStatusForInstance(String instanceName) {
      return new LDAPInstanceReplicationInfo();
   }
}
