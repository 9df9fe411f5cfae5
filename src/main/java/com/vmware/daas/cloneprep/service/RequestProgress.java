/*
 * Snapshot of one request, returned by the progress, cancel and list calls. It holds per-clone
 * entries, success and failure counts, start and end times, an overall percentage and a version.
 */
package com.vmware.daas.cloneprep.service;

public class RequestProgress {
   public CloneProgress[] cloneProgress;
   public long endTime;
   public int failureCount;
   public Fault fault;
   public int overallPercentage;
   public PrimeResourcesProgress primeResourcesProgress;
   public String requestId;
   public RequestType requestType;
   public long startTime;
   public RequestProgressState state;
   public int successCount;
   public int version;
   /**
    * Request-level states only; QUEUED and CUSTOMIZING exist only at clone level.
    */
   public static enum RequestProgressState {
      RUNNING,
      SUCCEEDED,
      FAILED,
      CANCELLED
   }
}
