/*
 * Per-clone progress record held in RequestProgress.cloneProgress, with a status, a percentage,
 * the version at which it last changed, an optional fault and a context. CloneContext groups one
 * optional sub-context per operation kind. The provision and resync contexts carry the VM moid,
 * its networks and AD data; refresh carries only AD data, and finalize carries only a snapshot id.
 */
package com.vmware.daas.cloneprep.service;

public class CloneProgress {
   public CloneContext cloneContext;
   public String cloneUUID;
   public Fault fault;
   public int lastUpdatedVersion;
   public int percentage;
   public CloneProgressState status;
   public static class CloneContext {
      public FinalizeCloneContext finalizeCloneCxt;
      public ProvisionCloneContext provisionCloneCxt;
      public RefreshCloneContext refreshCloneContext;
      public ResyncCloneContext resyncCloneContext;
      /**
       * Shared by the provision, refresh and resync contexts.
       */
      public static class AdContext {
         public String machinePassword;
         public String preferredDcName;
      }
      public static class FinalizeCloneContext {
         public String snapshotId;
      }
      public static class Network {
         public String mac;
         public String nwMoid;
      }
      public static class ProvisionCloneContext {
         public AdContext adContext;
         public String moid;
         public Network[] networks;
      }
      public static class RefreshCloneContext {
         public AdContext adContext;
      }
      public static class ResyncCloneContext {
         public AdContext adContext;
         public String moid;
         public Network[] networks;
      }
   }
   /**
    * Unlike RequestProgressState, this adds QUEUED and CUSTOMIZING at clone level.
    */
   public static enum CloneProgressState {
      QUEUED,
      RUNNING,
      CUSTOMIZING,
      SUCCEEDED,
      FAILED,
      CANCELLED
   }
}
