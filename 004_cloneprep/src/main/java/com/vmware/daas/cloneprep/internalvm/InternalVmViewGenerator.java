package com.vmware.daas.cloneprep.internalvm;

public class InternalVmViewGenerator {
   public static class ExistingInternalVmView {
      public static class DatastoreLinkEnd {
      }
      public static class HostLinkEnd {
      }
      public static class InternalVmLink {
      }
   }
   public static class LinkFilter {
      public boolean maxPerformance;
      public Integer ramThreshold;
      public boolean useTiered;
      public boolean useVgpu;
      public String vGpuProfileId;
   }
   public static class ProposedInternalVmView {
      public static class InternalVmModificationSpec {
      }
      public static class InternalVmPlacementSpec {
      }
      public static class ProposedInternalVmLink {
         public ProposedInternalVmSpec proposedReplicaVmSpec;
      }
      public static class ProposedInternalVmSpec {
         public InternalVmModificationSpec modSpec;
         public InternalVmPlacementSpec placementSpec;
      }
   }
   public static enum PRIME_BEHAVIOR {
      NO_OP,
      PRIME,
      UNPRIME
   }
}
