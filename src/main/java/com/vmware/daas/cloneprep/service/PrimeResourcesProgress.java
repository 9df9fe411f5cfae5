/*
 * Progress of a priming request, held in RequestProgress.primeResourcesProgress. It has the same
 * percentage, version and fault fields as CloneProgress. ResourceContext describes the internal
 * template: its name, computer name, moid and networks, plus AD data.
 */
package com.vmware.daas.cloneprep.service;

public class PrimeResourcesProgress {
   public Fault fault;
   public int lastUpdatedVersion;
   public int percentage;
   public ResourceContext resourceContext;
   public ResourceProgressState resourceProgressState;
   public static class ResourceContext {
      public String internalTemplateComputerName;
      public String internalTemplateMoid;
      public String internalTemplateName;
      public Network[] internalTemplateNetworks;
      public String machinePassword;
      public String preferredDcName;
      public static class Network {
         public String mac;
         public String moid;
      }
   }
   /**
    * The success state here is SUCCESS, not SUCCEEDED as in the clone and request enums.
    */
   public static enum ResourceProgressState {
      CUSTOMIZING,
      QUEUED,
      RUNNING,
      SUCCESS,
      FAILED,
      CANCELLED
   }
}
