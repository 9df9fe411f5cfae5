// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.base.model;

/**
 * CPU and memory of a new VM.
 */
public class VmCustomization {
   private int numVcpusPerSocket;
   private int numSockets;
   private Long memorySizeMib;
   private int numThreadsPerCore;

   public void setNumVcpusPerSocket(int numVcpusPerSocket) {
      this.numVcpusPerSocket = numVcpusPerSocket;
   }

   public void setNumSockets(int numSockets) {
      this.numSockets = numSockets;
   }

   public void setMemorySizeMib(Long memorySizeMib) {
      this.memorySizeMib = memorySizeMib;
   }

   public void setNumThreadsPerCore(int numThreadsPerCore) {
      this.numThreadsPerCore = numThreadsPerCore;
   }
}
