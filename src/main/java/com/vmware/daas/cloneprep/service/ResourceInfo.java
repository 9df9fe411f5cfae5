/*
 * Moid-based references to a cluster, a resource pool, networks and datastores, used across the
 * specs. StorageSpec separates one tiering datastore from the list of clone datastores.
 * ComputeSpec also carries the CBRC flag.
 */
package com.vmware.daas.cloneprep.service;

public class ResourceInfo {
   public static class ClusterSpec {
      public String clusterMoId;
   }
   public static class ComputeSpec {
      public boolean enableCBRC;
      public String resourcePoolMoId;
   }
   public static class NetworkSpec {
      public String networkMoId;
      public String nic;
   }
   public static class StorageSpec {
      public String tieringDatastoreMoId;
      public String[] cloneDatastoreMoIds;
   }
}
